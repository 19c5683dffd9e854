/*
 * Admin page that lists every stored API token and lets an administrator delete one or create one.
 * GET and POST render the same template from buildModel, which wraps each token from
 * ApiTokenService in a representation object. POST applies the delete or create first, so the
 * listed tokens already show its effect. When a create succeeds, the returned token string is
 * added to the model as newApiToken for that response only.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

@Scanned
public class ApiTokenAdminServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final ApiTokenService apiTokenService;
    private final KerbConfManager kerbConfManager;

    @Inject
    public ApiTokenAdminServlet(RequireAdminServletDependencyBucket dependencyBucket,
                                ApiTokenService apiTokenService) {
        super(dependencyBucket);
        this.userManager = dependencyBucket.getUserManager();
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.applicationProperties = dependencyBucket.getApplicationProperties();
        this.apiTokenService = apiTokenService;
        this.kerbConfManager = dependencyBucket.getKerbConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-admin.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        super.doPost(req, resp);

        HashMap<String, Object> protoModel = HashMap.empty();

        if (!protoModel.isEmpty())
            return;

        // Only the exact operation value delete removes a token. Any other value, or a missing
        // one, goes to the create branch.
        if ("delete".equals(req.getParameter("operation"))) {
            // A missing tokenId gives an empty Option. The nonNull filter is needed because vavr's
            // Option.map keeps a null result as Some(null), so an unknown id would otherwise reach
            // delete.
            Option.of(req.getParameter("tokenId"))
                .map(apiTokenService::findTokenById)
                .filter(Objects::nonNull)
                .forEach(apiTokenService::delete);
            buildModelAndRenderTemplate(req, resp, protoModel.toJavaMap());
        }
        else {
            // An empty result re-renders the page without newApiToken and adds no error key.
            Option<String> maybeToken = apiTokenService.createAndPersistToken(req);
            if (maybeToken.isDefined()) {
                buildModelAndRenderTemplate(req, resp, protoModel.merge(protoModel.put("newApiToken", maybeToken.get())).toJavaMap());
                return;
            }
            buildModelAndRenderTemplate(req, resp, protoModel.toJavaMap());
        }
    }

    /**
     * protoModel entries are added after buildModel, so they replace any key of the same name.
     */
    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> protoModel) throws IOException {
        Map<String, Object> model = buildModel(req);
        model.putAll(protoModel);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-admin.vm", model, resp.getWriter());
    }

    private Map<String, Object> buildModel(HttpServletRequest req) {
        Map<String, Object> model = newModel(req);

        model.put("topMenu", "api-tokens");
        model.put("menuItem", "api-tokens");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("durationOptions", ApiTokenUtil.DatePair.getDurationOptions());
        model.put("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());
        model.put("tokens", getTokensRepresentation());
        return model;
    }

    /**
     * Builds one representation per token, in the order findAllTokens returns them. Each
     * representation is handed the user, config and token services it needs.
     */
    private List<ApiTokenUtil.ApiTokenRepresentation> getTokensRepresentation() {
        return io.vavr.collection.List.ofAll(apiTokenService.findAllTokens()).map(t -> new ApiTokenUtil.ApiTokenRepresentation(t, userManager, kerbConfManager, apiTokenService)).toJavaList();
    }

}
