/*
 * Active Objects entity for one restricted REST endpoint. It stores three forms of the endpoint's
 * path, each exposed to JsonMapping under the property name it carries.
 */
package org.obredor.atlaskerb.restapi.access;

import com.obtetro.jsonmapping.JsonMapping;

import net.java.ao.Entity;

@JsonMapping.JsonMapper
public interface RestrictAPIEndpoint extends Entity {

    /**
     * URL of the REST API endpoint to restrict.
     */
    @JsonMapping.JsonProperty("completeUrl")
    public String getCompleteUrl();

    @JsonMapping.JsonProperty("completeUrl")
    public void setCompleteUrl(String completeUrl);

    /**
     * The admin servlet normalizes this value and compares it to the REST root to decide whether
     * the whole API has been closed.
     */
    @JsonMapping.JsonProperty("internalPathRest")
    public String getInternalPathRest();

    @JsonMapping.JsonProperty("internalPathRest")
    public void setInternalPathRest(String internalPathRest);

    @JsonMapping.JsonProperty("relativePath")
    public String getRelativePath();

    @JsonMapping.JsonProperty("relativePath")
    public void setRelativePath(String relativePath);
}
