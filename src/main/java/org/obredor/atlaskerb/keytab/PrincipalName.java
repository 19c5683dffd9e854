/*
 * Represents a principal as a realm, ordered name components and a numeric name type, and converts
 * between that form and the text form "a/b@REALM".
 */
package org.obredor.atlaskerb.keytab;

import java.util.Arrays;
import java.util.List;

public class PrincipalName {
    private final String realm;
    private final List<String> components;
    private final int nameType;

    public PrincipalName(String realm, List<String> components, int nameType) {
        this.realm = realm;
        this.components = components;
        this.nameType = nameType;
    }

    public static PrincipalName parse(String name, int nameType){
        String realm = name.substring(name.indexOf("@") + 1);
        String names = name.substring(0, name.indexOf("@"));

        return new PrincipalName(realm, Arrays.asList(names.split("/")), nameType);
    }

    /**
     * Rebuilds the text form by joining the components with "/" and then appending "@" and the
     * realm.
     */
    public String getName() {
        StringBuilder sb = new StringBuilder();

        for (String component : components){
            if (sb.length() > 0 ){
                sb.append("/");
            }
            sb.append(component);
        }

        sb.append("@")
          .append(realm);

        return sb.toString();
    }

    public int getNameType() {
        return nameType;
    }

    public List<String> getComponents() {
        return components;
    }

    public String getRealm() {
        return realm;
    }
}
