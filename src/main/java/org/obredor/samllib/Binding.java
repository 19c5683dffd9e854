/*
 * Lists the two supported SAML 2.0 bindings. Each pairs its standard binding URN with a factory
 * for the matching OpenSAML message decoder.
 */
package org.obredor.samllib;

import org.opensaml.messaging.decoder.servlet.BaseHttpServletRequestXMLMessageDecoder;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPPostDecoder;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPRedirectDeflateDecoder;

public enum Binding {
    HTTP_REDIRECT("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect") {
        @Override
        public BaseHttpServletRequestXMLMessageDecoder<SAMLObject> getDecoder() {
            return new HTTPRedirectDeflateDecoder();
        }
    },
    HTTP_POST("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST") {
        @Override
        public BaseHttpServletRequestXMLMessageDecoder<SAMLObject> getDecoder() {
            return new HTTPPostDecoder();
        }
    };
    private final String uri;


    Binding(String uri) {
        this.uri = uri;
    }

    /**
     * Each call builds a fresh decoder that is not yet initialized, so callers must set it up
     * themselves.
     */
    public abstract BaseHttpServletRequestXMLMessageDecoder<SAMLObject> getDecoder();

    public String getUri() {
        return uri;
    }
}
