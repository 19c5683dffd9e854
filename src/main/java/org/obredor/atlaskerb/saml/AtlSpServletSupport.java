/*
 * Helpers shared by the service provider servlets. They take a provider id from a request path,
 * look up enabled provider configurations and their SAML service provider objects, render a 404
 * page from a Velocity template, and serialize DOM elements to UTF-8 strings. The lookups return
 * Optional, so the servlets chain getSpId with flatMap and fall back to renderNotFound when the
 * chain comes out empty.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.springframework.stereotype.Component;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSSerializer;

@Component
class AtlSpServletSupport {

    private final IdpConfManager idpConfManager;
    private final ServiceProviderFactory serviceProviderFactory;
    private final TemplateRenderer renderer;

    @Inject
    AtlSpServletSupport(IdpConfManager idpConfManager, ServiceProviderFactory serviceProviderFactory, TemplateRenderer renderer) {
        this.idpConfManager = idpConfManager;
        this.serviceProviderFactory = serviceProviderFactory;
        this.renderer = renderer;
    }


    /**
     * Pretty-printing is requested unless a DOMConfiguration serializer reports that it cannot set
     * it; the XML declaration is always left out.
     */
    static String formatXml(Element dom){
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        Map<String, Object> serializerParams = new HashMap<>();

        boolean canSetPrettyPrint = true;

        LSSerializer serializer = SerializeSupport.getDOMImplementationLS(dom).createLSSerializer();
        if (serializer instanceof DOMConfiguration) {
            DOMConfiguration conf = (DOMConfiguration) serializer;

            canSetPrettyPrint = conf.canSetParameter("format-pretty-print", Boolean.TRUE);

        }
        if (canSetPrettyPrint) {
            serializerParams.put("format-pretty-print", Boolean.TRUE);
        }
        serializerParams.put("xml-declaration", Boolean.FALSE);

        SerializeSupport.writeNode(dom, os, serializerParams);

        return new String(os.toByteArray(), StandardCharsets.UTF_8);
    }


    /**
     * Uses the serializer defaults, with no pretty-printing parameters, and decodes the bytes as
     * UTF-8.
     */
    static String serializeXml(Element dom) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        SerializeSupport.writeNode(dom, os);
        return new String(os.toByteArray(), StandardCharsets.UTF_8);
    }


    static Optional<String> getSpId(HttpServletRequest req, String pathPrefix, String pathPostfix) {

        String requestURI = req.getRequestURI();

        // The start is computed from lengths, not found by searching. The characters before it are
        // never compared with the context path or the prefix.
        int start = req.getContextPath().length() + pathPrefix.length();
        // If the URI is shorter than start, indexOf returns -1 and the path is rejected.
        int end = requestURI.indexOf(pathPostfix, start);

        if (end == -1){
            // invalid path
            return Optional.empty();
        }

        String id = requestURI.substring(start, end);

        String postfix = requestURI.substring(end);

        // The postfix must be the whole remainder of the path. ".../sp/abc/login" passes, but
        // ".../sp/abc/loginx" leaves "/loginx" and is rejected.
        if (!pathPostfix.equals(postfix)){
            // This is not an /login or /logout call
            return Optional.empty();
        }
        return Optional.of(id);
    }

    Optional<ServiceProviderSpi> getServiceProviderSpi(String id) {
        // A null result for an unknown or disabled id becomes an empty Optional. Otherwise the
        // configuration is cast to SAML and wrapped by the factory.
        return Optional.ofNullable((SamlIdpConfiguration) idpConfManager.getEnabledIdentityProviderById(id))
                .map(serviceProviderFactory::getInstance);
    }

    Optional<IdpConfiguration> getIdpConfig(String id) {
        return Optional.ofNullable(idpConfManager.getEnabledIdentityProviderById(id));
    }

    /**
     * Status, content type and no-cache headers are set before getWriter, so they are in place
     * before the template writes the body.
     */
    public void renderNotFound(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");

        Map<String, Object> model = new HashMap<>();
        model.put("providerURL", req.getRequestURI());

        new PluginKey();
        final String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        // The template model carries the requested URI, the plugin key, and the key with
        // ":entrypoint-atlaskerb" appended as the web resource to load.
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        renderer.render("templates/saml/login-error-not-found.vm", model, resp.getWriter());
    }
}
