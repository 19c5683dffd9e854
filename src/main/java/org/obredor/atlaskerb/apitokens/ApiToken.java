/*
 * Active Objects entity for a stored API token: its alias, validity length, creation time, owning
 * user key, and a hash and salt held as raw bytes.
 */
package org.obredor.atlaskerb.apitokens;

import net.java.ao.Entity;

@Deprecated
public interface ApiToken extends Entity {

    String getAlias();
    void setAlias(String alias);

    long getValidFor();
    void setValidFor(long validFor);

    long getCreatedAt();
    void setCreatedAt(long createdAt);

    byte[] getHashed();
    void setHashed(byte[] hashed);

    byte[] getSalt();
    void setSalt(byte[] salt);

    String getUserKey();
    void setUserKey(String userKey);
}
