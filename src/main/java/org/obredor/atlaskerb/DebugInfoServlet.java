/*
 * Builds an admin support page that shows the JSON state of the plugin's configuration managers,
 * host application and user lookup service, with named secret fields masked. doGet collects each
 * component's asJson output into one JSONObject and runs scrambleJson over the whole tree once per
 * sensitive key. It then renders the indented JSON text through debuginfo.vm. A component whose
 * serialisation fails contributes an empty object instead of breaking the page.
 */
package org.obredor.atlaskerb;

import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;
import io.vavr.control.Try;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugInfoServlet extends RequireAdminServlet{
    private final static Logger log = LoggerFactory.getLogger(DebugInfoServlet.class);

    final ConnectorConfManager connectorConfManager;
    final HostApp hostApp;
    final IdpConfManager idpConfManager;
    final KerbConfManager kerbConfManager;
    final ScimConfManager scimConfManager;
    final TemplateRenderer templateRenderer;
    final UserLookupService userLookupService;

    @Inject
    public DebugInfoServlet(RequireAdminServletDependencyBucket bucket){
        super(bucket);
        connectorConfManager = bucket.getConnectorConfManager();
        hostApp = bucket.getHostAppFactory().getInstance();
        idpConfManager = bucket.getIdpConfManager();
        kerbConfManager = bucket.getKerbConfManager();
        scimConfManager = bucket.getScimConfManager();
        templateRenderer = bucket.getTemplateRenderer();
        userLookupService = bucket.getUserLookupService();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject debugInfo = new JSONObject();
        // mapTry catches any exception thrown by asJson, including one caused by a null field, and
        // getOrElse then substitutes an empty object.
        debugInfo.put("connectorConfManager", (Object) Try.of(() -> connectorConfManager).mapTry(ConnectorConfManager::asJson).getOrElse(new JSONObject()));
        debugInfo.put("scimConfManager", (Object) Try.of(() -> scimConfManager).mapTry(ScimConfManager::asJson).getOrElse(new JSONObject()));
        debugInfo.put("idpConfManager", (Object) Try.of(() -> idpConfManager).mapTry(IdpConfManager::asJson).getOrElse(new JSONObject()));
        // Each identity provider is serialised on its own, so one failing configuration becomes an
        // empty object while the others still appear. The provider list itself is read outside any
        // Try, so an exception there ends the request.
        debugInfo.put("idpConfigs", List.ofAll(idpConfManager.getIdentityProviders())
                                        .map(idpConfiguration -> Try.of(idpConfiguration::asJson).getOrElse(JSONObject::new))
                                        .toJavaList());
        debugInfo.put("hostApp", (Object) Try.of(() -> hostApp).mapTry(DebugInfo::asJson).getOrElse(new JSONObject()));
        debugInfo.put("kerbConfManager", (Object) Try.of(() -> kerbConfManager).mapTry(KerbConfManager::asJson).getOrElse(new JSONObject()));
        debugInfo.put("userLookupService", (Object) Try.of(() -> userLookupService).mapTry(UserLookupService::asJson).getOrElse(new JSONObject()));
        // Masking runs only after every component has been collected, so secrets nested in any
        // component's output are covered. If masking throws, the error is logged and the page is
        // still rendered with whatever was masked up to that point.
        try {
            scrambleJson(debugInfo, "ldap.password");
            scrambleJson(debugInfo, "clientSecret");
        } catch (Exception e) {
            log.error("Unable to scramble debug info JSON", e);
        }
        resp.setContentType("text/html");
        Map<String,Object> model = newModel(req);
        model.put("topMenu", "support");
        model.put("menuItem", "debuginfo");
        // An indent of 4 spaces per level keeps the nested dump readable in the template.
        model.put("debugInfo", debugInfo.toString(4));
        templateRenderer.render("templates/debuginfo.vm", model, resp.getWriter());
    }

    // Recursively masks the value of every plain (non-object, non-array) entry named key
    private static void scrambleJson( JSONObject obj, String key) throws Exception {
        // Matching is by exact key name at any depth. An object or array stored under a matching
        // key is not replaced but searched further. Arrays are scanned only for their object
        // elements, so plain strings inside an array are never masked.
        Iterator<String> iterator = obj.keys();
        String currentKey = null;
        while(iterator.hasNext()) {
            currentKey = iterator.next();

            // For example, {"ldap":{"ldap.password":"x"}} has its inner value replaced by
            // asterisks once the recursion reaches the "ldap" object.
            if (obj.optJSONArray(currentKey) == null && obj.optJSONObject(currentKey) == null) {
                if (currentKey.equals(key)) {
                    obj.put(currentKey, "**********");
                    // continue skips the nested checks, which cannot apply to a plain value.
                    continue;
                }
            }

            if(obj.optJSONObject(currentKey) != null)
                scrambleJson(obj.getJSONObject(currentKey), key);

            if (obj.optJSONArray(currentKey) != null) {
                JSONArray jArray = obj.getJSONArray(currentKey);
                for (int i = 0; i < jArray.length(); i++)
                    if (jArray.optJSONObject(i) != null)
                        scrambleJson(jArray.getJSONObject(i), key);
            }
        }
    }

}
