/*
 * Collects what an LDAP check found about one service account: its principal names, DN, account
 * flags, key version number, supported encryption types, aliases, extra raw attributes, attributes
 * that could not be read and password replication denials per controller. Callers fill it through
 * setters and add methods, then read it back. The collection getters return the live fields, so
 * changes made through them show up here. Three methods derive answers from the stored data: the
 * two encryption type checks build on getSupportedEncryptionTypes, and the location text is cut
 * from the DN.
 */
package org.obredor.atlaskerb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.directory.Attribute;

public class LdapTestResult {

    /**
     * A TreeSet, so aliases come back sorted and an alias added twice is kept once.
     */
    private final Set<String> servicePrincipalAliases = new TreeSet<>();
    private final Map<String, Attribute> additionalAttributes = new HashMap<>();
    /**
     * Keyed by the controller's own result object, and this class does not override equals or
     * hashCode, so two results holding the same data count as different keys. The Boolean holds
     * the explicit flag, and recording the same controller again replaces it.
     */
    private final Map<LdapTestResult, Boolean> passwordReplicationDenials = new HashMap<>();

    public SortedSet<Object> getUnreadableAttributes() {
        return unreadableAttributes;
    }

    /**
     * Sorted in natural order with duplicates dropped; addUnreadableAttribute only adds Strings,
     * which keeps the elements comparable with each other.
     */
    private final SortedSet<Object> unreadableAttributes = new TreeSet<>();

    private String servicePrincipalName;
    private String dn;
    private String servicePrincipalUsername;
    private boolean accountDisabled;
    private boolean accountPasswordNeverExpires;
    private boolean accountPasswordHasExpired;
    private boolean accountDesOnly;
    private Integer ldapKeyVersionNumber;
    private boolean supportedEnctypeDefault;
    /**
     * Starts empty rather than null, so the encryption type checks report nothing supported until
     * a list is set.
     */
    private List<EncryptionType> supportedEncryptionTypes = new ArrayList<>();
    private String userPrincipalName;

    public String getServicePrincipalName() {
        return servicePrincipalName;
    }

    public void setServicePrincipalName(String servicePrincipalName) {
        this.servicePrincipalName = servicePrincipalName;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getServicePrincipalUsername() {
        return servicePrincipalUsername;
    }

    public void setServicePrincipalUsername(String servicePrincipalUsername) {
        this.servicePrincipalUsername = servicePrincipalUsername;
    }

    public boolean isAccountDisabled() {
        return accountDisabled;
    }

    public void setAccountDisabled(boolean accountDisabled) {
        this.accountDisabled = accountDisabled;
    }

    public boolean isAccountPasswordNeverExpires() {
        return accountPasswordNeverExpires;
    }

    public void setAccountPasswordNeverExpires(boolean accountPasswordNeverExpires) {
        this.accountPasswordNeverExpires = accountPasswordNeverExpires;
    }

    public boolean isAccountPasswordHasExpired() {
        return accountPasswordHasExpired;
    }

    public void setAccountPasswordHasExpired(boolean accountPasswordHasExpired) {
        this.accountPasswordHasExpired = accountPasswordHasExpired;
    }

    public boolean isAccountDesOnly() {
        return accountDesOnly;
    }

    public void setAccountDesOnly(boolean accountDesOnly) {
        this.accountDesOnly = accountDesOnly;
    }

    public Integer getLdapKeyVersionNumber() {
        return ldapKeyVersionNumber;
    }

    public void setLdapKeyVersionNumber(Integer ldapKeyVersionNumber) {
        this.ldapKeyVersionNumber = ldapKeyVersionNumber;
    }

    public boolean isSupportedEnctypeDefault() {
        return supportedEnctypeDefault;
    }

    public void setSupportedEnctypeDefault(boolean supportedEnctypeDefault) {
        this.supportedEnctypeDefault = supportedEnctypeDefault;
    }

    public List<EncryptionType> getSupportedEncryptionTypes() {
        return supportedEncryptionTypes;
    }

    public void setSupportedEncryptionTypes(List<EncryptionType> supportedEncryptionTypes) {
        this.supportedEncryptionTypes = supportedEncryptionTypes;
    }

    public void addServicePrincipalAlias(String name) {
        servicePrincipalAliases.add(name);
    }

    public Set<String> getServicePrincipalAliases() {
        return servicePrincipalAliases;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    /**
     * Compares case-insensitively against each listed type's ktpass name, so the letter case of
     * the argument does not matter; an empty list returns false.
     */
    public boolean isEncryptionTypeSupported(String encryptionType) {
        for (EncryptionType type : getSupportedEncryptionTypes()) {
            if (type.getKtpassName().equalsIgnoreCase(encryptionType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the type for enctype 18 and then 17, held in the aes256 and aes128 variables, in that
     * order, and returns the first one listed as supported. If neither is, it returns the type for
     * enctype 23 without checking whether that one is supported.
     */
    public EncryptionType getStrongestEncryptionType() {
        EncryptionType aes256 = EncryptionType.byEncType(18);
        EncryptionType aes128 = EncryptionType.byEncType(17);

        for (EncryptionType type: Arrays.asList(aes256, aes128)) {
            if (this.isEncryptionTypeSupported(type.getKtpassName())) {
                return type;
            }
        }

        return EncryptionType.byEncType(23);
    }

    /**
     * Drops the first RDN and spaces out the rest, e.g. "CN=svc,OU=Services,DC=example,DC=com"
     * becomes "OU=Services, DC=example, DC=com". A DN with no comma comes back whole, because
     * indexOf gives -1 and the cut starts at 0. The DN must be set before this is called.
     */
    public String getHumanReadableLocation() {
        String location = dn.substring(dn.indexOf(",") + 1);
        return location.replace(",", ", ");
    }

    public void addAttribute(String additionalAttribute, Attribute attribute) {
        additionalAttributes.put(additionalAttribute, attribute);
    }

    public Map<String, Attribute> getAdditionalAttributes() {
        return additionalAttributes;
    }

    public void passwordReplicatonDenied(LdapTestResult controller, boolean explicit) {
        passwordReplicationDenials.put(controller, explicit);
    }

    public Map<LdapTestResult, Boolean> getPasswordReplicationDenials() {
        return this.passwordReplicationDenials;
    }

    public void addUnreadableAttribute(String attributename) {
        unreadableAttributes.add(attributename);
    }
}
