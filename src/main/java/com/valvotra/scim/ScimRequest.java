package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.collection.List;
import io.vavr.control.Option;

/**
 * One parsed SCIM request: tenant, version, resource and optional id from the path, the copied
 * HTTP request data and the optional JSON body.
 */
public class ScimRequest {
    private final ScimVersion scimVersion;
    private final String tenantId;
    private final ScimResource resource;
    private final Option<String> resourceId;
    private final HttpRequestInfo requestInfo;
    private final Option<JSONObject> jsonBody;
    private final ScimQueryParams queryParams;
    private final ScimHeaders scimHeaders;
    /**
     * Set when the request object is built, so getTs measures from parsing rather than from
     * arrival.
     */
    private final long ts = System.nanoTime();

    public ScimRequest(ScimVersion scimVersion, String tenantId, ScimResource resource, Option<String> resourceId,
                       HttpRequestInfo requestInfo, Option<JSONObject> jsonBody) {
        this.scimVersion = scimVersion;
        this.tenantId = tenantId;
        this.resource = resource;
        this.resourceId = resourceId;
        this.requestInfo = requestInfo;
        this.jsonBody = jsonBody;
        // Query parameters and headers are wrapped once, at construction, from the copied request
        // data.
        this.queryParams = new ScimQueryParams(requestInfo.getParameterMap());
        this.scimHeaders = new ScimHeaders(requestInfo);
    }

    public ScimVersion getScimVersion() {
        return scimVersion;
    }

    public String getTenantId() {
        return tenantId;
    }

    public ScimResource getResource() {
        return resource;
    }

    public Option<String> getResourceId() {
        return resourceId;
    }

    public HttpRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public Option<JSONObject> getJsonBody() {
        return jsonBody;
    }

    public String getRequestURI() {
        return requestInfo.getRequestURI();
    }

    /**
     * @throws IllegalArgumentException for a method SCIM does not use, such as HEAD
     */
    public HttpMethod getMethod() {
        // valueOf is case-sensitive, so a lowercase "get" also throws.
        return HttpMethod.valueOf(requestInfo.getMethod());
    }

    public ScimQueryParams getQueryParams() {
        return queryParams;
    }

    public ScimHeaders getScimHeaders() {
        return scimHeaders;
    }

    /**
     * Creation time in nanoseconds (System.nanoTime), to measure the time to the response.
     */
    public long getTs() {
        return ts;
    }

    @Override
    public String toString() {
        // An absent id prints as empty.
        return "ScimRequest{" + requestInfo.getMethod() + " " + requestInfo.getRequestURI() + ", tenant=" + tenantId
               + ", version=" + scimVersion + ", resource=" + resource + ", id=" + resourceId.getOrElse("") + '}';
    }

    /**
     * The request headers SCIM reads; header names in the map are lowercased.
     */
    public static class ScimHeaders {
        private final HttpRequestInfo requestInfo;

        ScimHeaders(HttpRequestInfo requestInfo) {
            this.requestInfo = requestInfo;
        }

        public Option<String> getIfMatch() {
            // Only the first If-Match value is used, and the result is none when the header is
            // absent.
            return requestInfo.getHeaderMap().get("if-match").flatMap(List::headOption);
        }
    }
}
