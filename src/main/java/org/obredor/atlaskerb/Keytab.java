/*
 * Read-only view over a list of parsed keytab entries that answers questions about the principals,
 * encryption types, key version numbers and realms it holds. SPN queries compare against the
 * service/host form built by nameWithoutRealm, which leaves the realm out; nameOf adds the realm,
 * and entryKey also adds enc type and kvno to give a per-key identity.
 */
package org.obredor.atlaskerb;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.simplericity.serberuhs.keytab.KeytabInfo;

public class Keytab {
   
    private final List<KeytabInfo> entries;

    public Keytab(List<KeytabInfo> entries) {
        this.entries = entries;
    }

    public List<KeytabInfo> getEntries() {
        return entries;
    }

    public EncryptionType getEncryptionType(KeytabInfo info) {
        return EncryptionType.byEncType(info.getEncType());
    }
    
    /**
     * Only entries whose service part is HTTP, in any case, are considered, and the host
     * comparison ignores case; a null host, or an entry with no host part, never matches.
     */
    public boolean hasEntryForHost(String host) {
        if (host == null) {
            return false;
        }
        for (KeytabInfo entry : entries) {
            if (!"HTTP".equalsIgnoreCase(entry.getServicePart())) {
                continue;
            }
            if (entry.getHostPart() == null) {
                continue;
            }
            if (entry.getHostPart().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAES256() {
        for (KeytabInfo entry : entries) {
            if (entry.getEncType() == 18) {
                return true;
            }
        }
        return false;
    }

    /**
     * The SPN must match exactly and case-sensitively, without a realm; HTTP/web.example.com
     * matches an entry with service HTTP and that host in any realm.
     */
    public boolean supportsEncryptionTypeForSPN(String spn, int encType) {
        for (KeytabInfo entry : entries) {
            String nameWithoutRealm = nameWithoutRealm(entry);
            if (nameWithoutRealm.equals(spn) && encType == entry.getEncType())
                return true;
        }
        return false;
    }

    public boolean supportsKvnoForSPN(String spn, int kvno) {
        for (KeytabInfo entry : entries) {
            String nameWithoutRealm = nameWithoutRealm(entry);
            if (nameWithoutRealm.equals(spn) && kvno == entry.getKvno())
                return true;
        }
        return false;
    }

    /**
     * TreeSet returns the version numbers sorted and without duplicates: entries with kvno 3, 2, 3
     * give [2, 3], and an unknown SPN gives an empty set.
     */
    public Set<Integer> kvnosForSPN(String spn) {
        Set<Integer> kvnos = new TreeSet<Integer>();

        for (KeytabInfo entry : entries) {
            String nameWithoutRealm = nameWithoutRealm(entry);
            if (nameWithoutRealm.equals(spn))
                kvnos.add(entry.getKvno());
        }

        return kvnos;
    }

    public String entryKey(KeytabInfo info) {
        return nameWithoutRealm(info) + "@" + info.getRealm() + ":" + info.getEncType() + ":" + info.getKvno();
    }

    public String nameOf(KeytabInfo info) {
        return nameWithoutRealm(info) + "@" + info.getRealm();
    }

    public String nameWithoutRealm(KeytabInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append(info.getServicePart());
        // An entry with no host part yields just the service name, with no slash.
        if (info.getHostPart() != null)
            sb.append("/").append(info.getHostPart());
        return sb.toString();
    }

    public Set<String> realms() {
        // LinkedHashSet keeps each realm once, in the order of its first appearance among the
        // entries.
        Set<String> realms = new LinkedHashSet<String>();
        for (KeytabInfo entry : entries) {
            realms.add(entry.getRealm());
        }
        return realms;
    }
}
