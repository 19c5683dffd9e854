/*
 * Renders and handles the admin page that restricts REST API access to API tokens. GET builds a
 * model from the stored endpoints and configuration and renders one Velocity template. POST
 * applies whichever form parameters are present, in this order: the restriction flags, an endpoint
 * to add, an endpoint id to remove, and the lockdown error message. It then rebuilds the model,
 * merges in per-request messages and renders the same template. The REST root prefix chosen in the
 * constructor feeds the check that warns when a stored endpoint covers the entire API.
 */
package org.obredor.atlaskerb.restapi.access;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.Tuple;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class RestrictApiAccessServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final TokenEndpointService tokenEndpointService;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    /**
     * Holds the REST root for the host product: /rest-service-fecru when the product matches
     * fecru, otherwise /rest.
     */
    private final String REST;
    private final Logger log = LoggerFactory.getLogger(RestrictApiAccessServlet.class);

    @Inject
    public RestrictApiAccessServlet(RequireAdminServletDependencyBucket b, TokenEndpointService tokenEndpointService) {
        super(b);
        this.renderer = b.getTemplateRenderer();
        this.applicationProperties = b.getApplicationProperties();
        this.tokenEndpointService = tokenEndpointService;
        this.kerbConfManager = b.getKerbConfManager();
        this.hostApp = b.getHostAppFactory().getInstance();
        this.REST = hostApp.isProductMatch("fecru") ? "/rest-service-fecru" : "/rest";
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = buildModel(req);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/rest-api-access.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> postModel = new HashMap<>();

        String isRestApiRestrictedToTokens = req.getParameter("isRestApiRestrictedToTokens");
        String isRestApiCompleteLockdown = req.getParameter("isRestApiCompleteLockdown");
        String setRestriction = req.getParameter("setRestriction");
        // setRestriction only signals that the restriction form was sent. Unchecked checkboxes are
        // absent from the request, so any value other than on saves false for that flag.
        if (setRestriction != null) {
            kerbConfManager.setRestApiRestrictedToApiTokens(
                    "on".equals(isRestApiRestrictedToTokens),
                    "on".equals(isRestApiCompleteLockdown)
            );
            // The token flag is echoed to the template under this key. It overrides nothing from
            // buildModel, which uses a different key name.
            postModel.put("isRestApiRestrictedToTokens", "on".equals(isRestApiRestrictedToTokens));
        }

        String addRestrictedRestUrl = req.getParameter("addRestUrl");
        if (addRestrictedRestUrl != null) {
            tokenEndpointService
                    .sanitizeRelativePath(addRestrictedRestUrl)
                    .onFailure(throwable -> {
                        log.error("Could not save REST API token restricted REST API endpoint. Illegal input.", throwable);
                        postModel.put("illegalInput", "Could not save '" + addRestrictedRestUrl + "'. Illegal input.");
                    }).onSuccess(sanitizedRelativePath -> {
                        // The full URL is used only in messages. If building it fails, an empty
                        // string appears in the text.
                        String entireUrl = tokenEndpointService.tryBuildEntireUrlForRestEndpoint(sanitizedRelativePath).getOrElse("");
                        tokenEndpointService.addRestApiTokenEndpoint(sanitizedRelativePath)
                                .mapLeft(throwable -> {
                                    // Each failure becomes a key and message pair. A duplicate
                                    // gets its own wording, and any other error shows the
                                    // exception's message.
                                    if (throwable instanceof TokenEndpointServiceImpl.DuplicateEntryException) {
                                        return Tuple.of(
                                                "addedEndpointError",
                                                "Duplicate entry. The url '" + entireUrl + "' has already been restriced."
                                        );
                                    } else {
                                        return Tuple.of(
                                                "addedEndpointError", "Something went wrong adding token endpoint: " + throwable.getMessage());
                                    }
                                })
                                .map(restrictAPIEndpoint -> "Successfully restricted " + entireUrl)
                                .peekLeft(left -> {
                                    // Only the Left side writes to the model: the error under its
                                    // key, plus the URL that was attempted.
                                    postModel.put(left._1(), left._2());
                                    postModel.put("attemptedToSaveUrl", entireUrl);
                                });
                    });
        }

        // The id is looked up before deletion. An absent parameter or an unknown id gives an empty
        // Option, and nothing is deleted.
        Option.of(req.getParameter("removeRestUrl"))
                .flatMap(tokenEndpointService::findRestApiTokenEndpointById)
                    .peek(tokenEndpointService::deleteRestApiTokenEndpoint);

        String errorPageMessage = req.getParameter("errorPageMessage");
        // Any non-null submitted value replaces the stored message.
        if (errorPageMessage != null) {
            kerbConfManager.setLockedRestApiErrorPageMessage(errorPageMessage);
        }

        // All saves happen before this call, so the rebuilt model already reflects them. Entries
        // in postModel are merged last and overwrite any same-named keys from buildModel.
        buildModelAndRenderTemplate(req, resp, postModel);
    }

    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> additionalModelAttributes) throws IOException {
        Map<String, Object> model = buildModel(req);
        model.putAll(additionalModelAttributes);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/rest-api-access.vm", model, resp.getWriter());
    }

    private Map<String, Object> buildModel(HttpServletRequest req) {
        Map<String, Object> model = newModel(req);

        List<RestrictAPIEndpoint> restApiRestrictAPIEndpoints = tokenEndpointService. findAllRestApiTokenEndpoints();
        // The warning appears only when complete lockdown is on and some stored endpoint's
        // internal path is the REST root or its /api child. The first match supplies the URL
        // shown. The lockdown test ignores the endpoint, so it acts as a gate on the whole search.
        restApiRestrictAPIEndpoints
                .stream()
                .filter(s -> pathIndicatesEntireAPIClosed(s.getInternalPathRest()))
                .filter(s -> kerbConfManager.isRestApiCompleteLockdown())
                .findFirst()
                .ifPresent(restApiRestrictAPIEndpoint -> {
                    model.put("warningClosedDownEntireApi", true);
                    model.put("submittedURIWarningClosedDownEntireApi", restApiRestrictAPIEndpoint.getCompleteUrl());
                });

        model.put("topMenu", "api-tokens");
        model.put("menuItem", "rest-api-access");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("actualBaseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        model.put("isFecru", hostApp.isProductMatch("fecru"));
        model.put("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());
        model.put("isRestApiRestrictedToToken", kerbConfManager.isRestApiRestrictedToApiTokens());
        model.put("isRestApiCompleteLockdown", kerbConfManager.isRestApiCompleteLockdown());
        model.put("restrictionFilename", "restrict_rest_api_to_api_tokens.txt");
        model.put("restrictedRestApiUrls", restApiRestrictAPIEndpoints);
        model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
        model.put("errorPageMessageDefault", kerbConfManager.getTemplateLockedRestApiErrorPageMessage());
        model.put("errorPageMessage", kerbConfManager.getLockedRestApiErrorPageMessage());
        return model;
    }

    /**
     * A null path counts as not closed. Otherwise, after HttpUrlUtils normalizes the path, it must
     * equal REST or REST followed by /api exactly. With REST set to /rest, /rest/api matches and
     * /rest/api/2 does not.
     */
    private boolean pathIndicatesEntireAPIClosed(String restPath) {
        return Option.of(restPath)
                .map(HttpUrlUtils::sanitizeUrlForTrailingSlashes)
                .map(s -> s.equals(REST) || s.equals(REST + "/api"))
                .getOrElse(false);
    }
}
