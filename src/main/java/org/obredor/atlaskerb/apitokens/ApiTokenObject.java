/*
 * Active Objects entity for a stored API token whose fields also carry JSON property names. The
 * same key (alias, validFor, createdAt, hashed, salt, userKey) is set on the getter and the setter
 * of each field. It holds the same fields as the deprecated ApiToken entity, but with the hash and
 * salt as strings.
 */
package org.obredor.atlaskerb.apitokens;

import com.obtetro.jsonmapping.JsonMapping;

import net.java.ao.Entity;

@JsonMapping.JsonMapper
public interface ApiTokenObject extends Entity {

    @JsonMapping.JsonProperty("alias")
    String getAlias();

    @JsonMapping.JsonProperty("alias")
    void setAlias(String alias);

    @JsonMapping.JsonProperty("validFor")
    long getValidFor();

    @JsonMapping.JsonProperty("validFor")
    void setValidFor(long validFor);

    @JsonMapping.JsonProperty("createdAt")
    long getCreatedAt();

    @JsonMapping.JsonProperty("createdAt")
    void setCreatedAt(long createdAt);

    @JsonMapping.JsonProperty("hashed")
    String getHashed();

    @JsonMapping.JsonProperty("hashed")
    void setHashed(String hashed);

    @JsonMapping.JsonProperty("salt")
    String getSalt();

    @JsonMapping.JsonProperty("salt")
    void setSalt(String salt);

    @JsonMapping.JsonProperty("userKey")
    String getUserKey();

    @JsonMapping.JsonProperty("userKey")
    void setUserKey(String userKey);
}
