/*
 * Bundles a parsed request with its tenant's SPI and a URL builder made from that same request, so
 * a handler can reach all three through one object.
 */
package com.valvotra.scim;

import com.valvotra.scim.spi.ScimServerSpi;

/**
 * A request together with the SPI of its tenant.
 */
public class ScimRequestContext {
    private final ScimRequest scimRequest;
    private final ScimServerSpi spi;
    private final MetaUrlBuilder metaUrlBuilder;

    public ScimRequestContext(ScimRequest scimRequest, ScimServerSpi spi) {
        this.scimRequest = scimRequest;
        this.spi = spi;
        // Built here, so the base URL is computed once, when the context is created.
        this.metaUrlBuilder = new MetaUrlBuilder(scimRequest);
    }

    public ScimRequest getScimRequest() {
        return scimRequest;
    }

    public ScimServerSpi getSpi() {
        return spi;
    }

    public MetaUrlBuilder getMetaUrlBuilder() {
        return metaUrlBuilder;
    }
}
