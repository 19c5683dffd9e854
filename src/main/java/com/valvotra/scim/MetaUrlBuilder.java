/*
 * Computes the scheme, host, port, servlet base, tenant and version prefix once per request, then
 * appends an endpoint segment and, optionally, a resource id to build each URL.
 */
package com.valvotra.scim;

/**
 * Builds the absolute resource URLs of meta.location and member "$ref", for example
 * "https://host:443/app/scim/t1/v2/Users/42".
 */
public class MetaUrlBuilder {
    private final String baseUrl;
    private final ScimVersion version;

    public MetaUrlBuilder(ScimRequest request) {
        HttpRequestInfo info = request.getRequestInfo();
        this.version = request.getScimVersion();
        // The port is always written, even the default 443. For tenant t1 under V2_0 the prefix
        // ends in "/t1/v2".
        this.baseUrl = info.getScheme() + "://" + info.getServerName() + ":" + info.getServerPort()
                       + info.getServletBase() + "/" + request.getTenantId() + "/" + version.pathValue();
    }

    public String url(ScimResource resource) {
        // Uses the version stored here, so SERVICE_PROVIDER_CONFIG becomes
        // "ServiceProviderConfigs" under v1.
        return baseUrl + "/" + resource.endpointValue(version);
    }

    public String url(ScimResource resource, String id) {
        return url(resource) + "/" + id;
    }
}
