/*
 * Serves a page that shows how the client address is seen and lets a form post choose whether the
 * preferred proxy header is x-forwarded-for. GET and a handled POST both render the same Velocity
 * template. The model for it comes from buildModel, which merges the base model from newModel with
 * values from KerbConfManager and the request. A POST stores the setting in KerbConfManager before
 * building the model, so the rendered page reflects the new value.
 */
package org.obredor.atlaskerb.proxy;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

@Scanned
public class ProxyIpRuleServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;


    @Inject
    public ProxyIpRuleServlet(
            RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.kerbConfManager = bucket.getKerbConfManager();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/ip-proxy-rule.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        Map<String, Object> protoModel = new HashMap<>();

        String forwarded = req.getParameter("forwarded");
        if(forwarded != null){
            // "YES" selects x-forwarded-for, and any other value sets the preferred header to
            // null. Without a "forwarded" parameter nothing is stored and nothing is rendered.
            kerbConfManager.setPreferredProxyHeader(("YES".equals(forwarded) ? "x-forwarded-for" : null ));
            buildModelAndRenderTemplate(req, resp, protoModel);
        }

    }


    /**
     * protoModel entries are added last, so they override same-named keys from buildModel; doPost
     * passes an empty map.
     */
    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> protoModel) throws IOException {
        Map<String, Object> model = buildModel(req);
        model.putAll(protoModel);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/ip-proxy-rule.vm", model, resp.getWriter());
    }

    private Map<String, Object> buildModel(HttpServletRequest req) {
        Map<String, Object> model = newModel(req);
        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();


        model.put("topMenu", "dashboard");
        model.put("menuItem", "api-tokens");

        model.put("displayName", applicationProperties.getDisplayName());

        // Puts the address resolved by KerbConfManager beside the raw socket address and the raw
        // X-Forwarded-For header, so the page can show all three.
        String remoteIpAddress = kerbConfManager.getRemoteIpAddress(req);
        model.put("remoteIpAddress", remoteIpAddress);
        model.put("isRemoteAddressEnabled", ipRestrictionConfig.getApiTokenFilter().isRemoteAddressEnabled(remoteIpAddress));
        // True whenever any preferred proxy header is set, not only x-forwarded-for.
        model.put("isProxied", kerbConfManager.getPreferredProxyHeader() != null);
        model.put("userIP", req.getRemoteAddr());
        model.put("xForwardedFor", req.getHeader("X-Forwarded-For"));
        model.put("hasRemoteIpValve", HttpUrlUtils.isRemoteIpValveConfigured());
        return model;
    }

}
