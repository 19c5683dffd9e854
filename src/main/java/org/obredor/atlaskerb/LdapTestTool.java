package org.obredor.atlaskerb;

/**
 * Helpers for the LDAP test pages on values read from Active Directory.
 */
public class LdapTestTool {

    /**
     * Whether a domain functional level (the root DSE's domainFunctionality: 0 = 2000, 2 = 2003,
     * 3 = 2008, 4 = 2008 R2, ...) supports AES Kerberos keys, which came with the 2008 level.
     * A missing or unreadable level counts as not supporting AES.
     */
    public boolean functionalLevelSupportsAES(String domainFunctionality) {
        if (domainFunctionality == null) {
            return false;
        }
        try {
            // Levels of 3 and above count. Surrounding whitespace is ignored, and any non-numeric
            // text gives false.
            return Integer.parseInt(domainFunctionality.trim()) >= 3;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
