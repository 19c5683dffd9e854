/*
 * Serves the API token page for an individual user: GET renders that user's token list and
 * settings, and POST either deletes one of the caller's tokens or creates a new one, then renders
 * the same template again. Every render goes through buildModel, which collects the display name,
 * the duration choices capped by the configured per-user maximum, the feature flags, whether this
 * user may create tokens, and the user's tokens. POST layers its own keys over that model. A
 * system administrator who sends a GET is redirected to the plugin's api-tokens servlet and gets
 * no page rendered here.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.Tuple;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.RequireLoggedInUserServlet;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

@Scanned
public class ApiTokenUserServlet extends RequireLoggedInUserServlet {
    private final ApiTokenService apiTokenService;
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;

    @Inject
    public ApiTokenUserServlet(RequireAdminServletDependencyBucket bucket, ApiTokenService apiTokenService){
        super(bucket.getUserManager(), bucket.getLoginUriProvider());
        this.apiTokenService = apiTokenService;
        this.renderer = bucket.getTemplateRenderer();
        this.userManager = bucket.getUserManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.kerbConfManager = bucket.getKerbConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The return after sendRedirect matters: without it the template would also be written to
        // a response that has already been redirected.
        if (HttpUrlUtils.isSystemAdmin(userManager, req)) {
            resp.sendRedirect(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/api-tokens");
            return;
        }

        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-user.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> protoModel = new HashMap<>();

        // Any other value of operation, including a missing parameter, falls through to the create
        // branch.
        if ("delete".equals(req.getParameter("operation"))) {
            // The token id and the caller's user key are paired and passed to
            // findTokenByIdAndUserKey, so the lookup always receives both. A missing parameter or
            // an absent remote user becomes an empty string rather than null. A null result
            // becomes None, and then nothing is deleted.
            Option<ApiTokenObject> maybeTokenObject = Option.of(Tuple.of(
                    Option.of(req.getParameter("tokenId")).getOrElse(""),
                    Option.of(userManager.getRemoteUserKey(req)).map(UserKey::getStringValue).getOrElse("")
            ).apply(apiTokenService::findTokenByIdAndUserKey));

            // Deletion happens only when a token was found, but the page is re-rendered either way
            // and shows no message.
            maybeTokenObject.forEach(apiTokenService::delete);
            buildModelAndRenderTemplate(req, resp, protoModel);

        } else {
            // create and persist a token; show it if creation succeeded
            Option<String> maybeToken = apiTokenService.createAndPersistToken(req);
            // newApiToken is put in the model only when creation returned a value; a failed
            // creation renders the normal page without it.
            if(maybeToken.isDefined()){
                protoModel.put("newApiToken", maybeToken.get());
            }
            buildModelAndRenderTemplate(req, resp, protoModel);
        }
    }

    /**
     * protoModel is applied after buildModel, so any of its keys replace the model's entries with
     * the same name.
     */
    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> protoModel) throws IOException {
        Map<String, Object> model = buildModel(req);
        model.putAll(protoModel);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-user.vm", model, resp.getWriter());
    }


    private Map<String, Object> buildModel(HttpServletRequest req) {
        Map<String,Object> model = newModel(req);
        model.put("displayName", applicationProperties.getDisplayName());
        // The user maximum is in milliseconds. A value of -1 keeps every option, including
        // Forever; any other value filters the options as described in DatePair.
        model.put("durationOptions", ApiTokenUtil.DatePair.getDurationOptionsRestricted(kerbConfManager.getApiTokensUserMaxTimeRestriction()));
        model.put("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());

        // The username is None when the request has no remote user. The template then receives
        // null through getOrNull.
        Option<String> maybeUsername = Option.of(userManager.getRemoteUser(req))
                .flatMap(Option::of)
                .map(UserProfile::getUsername);

        // Tokens are enabled for everyone under ALL_USERS, and under USER_GROUPS only when a
        // username exists and is in an allowed group. NO_USERS always gives false.
        boolean userApiTokenEnabled = (
                kerbConfManager.getApiTokenUserPermission() == ApiTokenUtil.TokenUserPermission.USER_GROUPS &&
                        maybeUsername.map(apiTokenService::isApiTokenUserInAllowedGroups).getOrElse(false)
        ) || kerbConfManager.getApiTokenUserPermission() == ApiTokenUtil.TokenUserPermission.ALL_USERS;

        model.put("isUserApiTokenEnabled", userApiTokenEnabled);
        model.put("username", maybeUsername.getOrNull());

        model.put("tokens", getTokensRepresentation(req));

        return model;
    }

    /**
     * Everything runs inside a Try, so a throwing getRemoteUserKey, a null key (getStringValue
     * then fails inside map) or a failing findTokensByUserKey all lead to an empty list instead of
     * an error. Each token found is wrapped in an ApiTokenRepresentation.
     */
    private List<ApiTokenUtil.ApiTokenRepresentation> getTokensRepresentation(HttpServletRequest req) {
        return Try.of(() -> userManager.getRemoteUserKey(req))
                .map(UserKey::getStringValue)
                .map(apiTokenService::findTokensByUserKey)
                .map(io.vavr.collection.List::ofAll)
                .getOrElse(io.vavr.collection.List.empty())
                .map(t -> new ApiTokenUtil.ApiTokenRepresentation(t, userManager, kerbConfManager, apiTokenService))
                .toJavaList();
    }

}
