/*
 * Holds one tenant's SCIM settings: it is parsed from or written to a tenant XML file by
 * ScimConfManager, and mapped from JSON through the constructor's property annotations. The
 * constructor rejects a blank id or name and a null credentials object or kind, but it accepts a
 * null auth method. equals and hashCode use the tenant id, name, credentials and kind, and asJson
 * replaces the secret with a fixed marker.
 */
package org.obredor.atlaskerb.scim;

import com.obtetro.jsonmapping.JsonMapping;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.atlassian.auth.Credentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.DebugInfo;

public class ScimTenantConfig implements DebugInfo {

    private final String tenantId;
    private final String tenantName;

    private final Credentials credentials;
    private final ScimProviderKind kind;

    private final ScimAuthMethod scimAuthMethod;

    public ScimTenantConfig(@JsonMapping.JsonProperty("tenantId") String tenantId,
                            @JsonMapping.JsonProperty("tenantName") String tenantName,
                            @JsonMapping.JsonProperty("credentials") Credentials credentials,
                            @JsonMapping.JsonProperty("authMethod") ScimAuthMethod scimAuthMethod,
                            @JsonMapping.JsonProperty("kind") ScimProviderKind kind) {
        this.tenantId = requireNonBlank(tenantId);
        this.tenantName = requireNonBlank(tenantName);
        this.credentials = Objects.requireNonNull(credentials);
        this.kind = Objects.requireNonNull(kind);
        // This is not null-checked, so a config mapped from JSON without "authMethod" holds null.
        this.scimAuthMethod = scimAuthMethod;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public ScimProviderKind getKind() {
        return kind;
    }

    public ScimAuthMethod getScimAuthMethod() {
        return scimAuthMethod;
    }

    private String requireNonBlank(String value) {
        // Blank covers null, empty and whitespace-only values, so "  " is rejected like null.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("Non-blank value required");
        } else {
            return value;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimTenantConfig that = (ScimTenantConfig) o;
        // scimAuthMethod is not compared, so two configs that differ only in it are equal and
        // share a hash code.
        return Objects.equals(tenantId, that.tenantId) &&
                Objects.equals(tenantName, that.tenantName) &&
                Objects.equals(credentials, that.credentials) &&
                kind == that.kind;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, tenantName, credentials, kind);
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("tenantId", tenantId);
        json.put("tenantName", tenantName);
        // The credentials object is never written out; only this fixed marker appears.
        json.put("applicationSecret", "< REDACTED >");
        json.put("ScimProviderKind", kind.getName());
        return json;
    }
}
