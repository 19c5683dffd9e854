// Stand-in for the outside SPNEGO library's keytab entry, written for this project from its callers.
package org.simplericity.serberuhs.keytab;

import java.util.Collections;
import java.util.List;

/**
 * One entry of a keytab file: a principal with one key.
 */
public class KeytabInfo {

    private final List<String> components;
    private final String realm;
    private final int kvno;
    private final int encType;

    public KeytabInfo(List<String> components, String realm, int kvno, int encType) {
        this.components = Collections.unmodifiableList(components);
        this.realm = realm;
        this.kvno = kvno;
        this.encType = encType;
    }

    /** The principal name without the realm, components joined by '/'. */
    public String getPrincipal() {
        return String.join("/", components);
    }

    /** The first name component, e.g. "HTTP". */
    public String getServicePart() {
        return components.isEmpty() ? null : components.get(0);
    }

    /** The second name component, e.g. the host name, or null when the principal has just one. */
    public String getHostPart() {
        return components.size() < 2 ? null : components.get(1);
    }

    public String getRealm() {
        return realm;
    }

    public int getKvno() {
        return kvno;
    }

    public int getEncType() {
        return encType;
    }

    @Override
    public String toString() {
        return getPrincipal() + "@" + realm + " (kvno " + kvno + ", enctype " + encType + ")";
    }
}
