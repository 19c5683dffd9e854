/*
 * Main admin page for API tokens. It switches the feature on or off and sets the token user
 * permission, the allowed groups, the maximum token lifetime, the IP restriction type and the IP
 * allow and block lists. A POST runs each setter in turn; each one stores valid input through
 * KerbConfManager and returns model entries only for warnings or rejected input. buildModel then
 * reads the stored configuration and token list, and those returned entries are laid over it.
 * Upgrade failures recorded for the two IP list keys are shown with the lists, and saving a valid
 * list calls removeUpgradeFailureAfterFix for that list's key.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.upgrade.data.UpgradeConfigEntryResult;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;

/**
 * Servlet just for API tokens
 */
public class ApiTokenMainServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final ApiTokenService apiTokenService;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;

    @Inject
    public ApiTokenMainServlet(RequireAdminServletDependencyBucket dependencyBucket, ApiTokenService apiTokenService) {
        super(dependencyBucket);
        this.userManager = dependencyBucket.getUserManager();
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.applicationProperties = dependencyBucket.getApplicationProperties();
        this.apiTokenService = apiTokenService;
        this.kerbConfManager = dependencyBucket.getKerbConfManager();
        this.hostApp = dependencyBucket.getHostAppFactory().getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        buildModelAndRenderTemplate(req, resp, new HashMap<>());
    }

    /**
     * True when any recorded upgrade failure came from the blocked or unblocked IP list key;
     * failures for other keys are ignored.
     */
    private boolean hasUpgradeFailures() {
        return kerbConfManager.getUpgradeFailures()
            .exists(upgradeConfigResult -> upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST ||
            upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        super.doPost(req, resp);

        io.vavr.collection.HashMap<String, Object> protoModel = io.vavr.collection.HashMap.empty();

        // setApiTokens marks that the form carried the switch. apiTokens equal to on enables
        // tokens, and any other or missing value disables them. Without setApiTokens the setting
        // is left as it is.
        if (req.getParameter("setApiTokens") != null) {
            String apiTokens = req.getParameter("apiTokens");
            kerbConfManager.setApiTokensEnabled("on".equals(apiTokens));
        }

        // All three setters run on every POST, in this order, whatever the others return. Their
        // result keys do not overlap, so the merge order does not change which values are kept.
        buildModelAndRenderTemplate(req, resp,
          protoModel
            .merge(setUserPermissions(req))
            .merge(setIpRestrictions(req))
            .merge(setTimeRestriction(req))
            .toJavaMap());
    }

    private io.vavr.collection.HashMap<String, Object> setTimeRestriction(HttpServletRequest req) {
        // An absent parameter leaves the limit unchanged. An invalid value is not stored and only
        // sets invalidTokenTimeLimitError.
        if (req.getParameter("userMaxValidFor") != null) {
            String maxvalidfor = req.getParameter("userMaxValidFor");
            if (!ApiTokenUtil.Validation.validTokenTimeLimit(maxvalidfor)) {
                return io.vavr.collection.HashMap.of("invalidTokenTimeLimitError", true);
            }
            kerbConfManager.setApiTokensUserMaxTimeRestriction(maxvalidfor);
        }
        return io.vavr.collection.HashMap.empty();
    }

    private io.vavr.collection.HashMap<String, Object> setUserPermissions(HttpServletRequest req) {
        // A name that is not a TokenUserPermission constant makes valueOf throw. The Try catches
        // it, so nothing is stored and no warning is returned.
        if (req.getParameter("apiTokenUserPermission") != null) {
            Try<ApiTokenUtil.TokenUserPermission> userPermission = Try.of(() -> ApiTokenUtil.TokenUserPermission.valueOf(req.getParameter("apiTokenUserPermission")));
            if (userPermission.isSuccess()) {
                kerbConfManager.setApiTokenUserPermission(userPermission.get());
                // Allowed groups are written only for USER_GROUPS; other permissions keep the
                // previously stored groups.
                if (userPermission.get() == ApiTokenUtil.TokenUserPermission.USER_GROUPS) {
                    String commaSeparatedAllowedUserGroups = req.getParameter("apiTokenAllowedUserGroups");
                    // A blank group list is stored as empty and reported through
                    // userGroupsEmptyWarning. The chosen permission name is returned with it so
                    // the form shows the submitted choice.
                    if (commaSeparatedAllowedUserGroups == null || StringUtils.isBlank(commaSeparatedAllowedUserGroups)) {
                        kerbConfManager.setApiTokenAllowedUserGroups("");
                        return io.vavr.collection.HashMap.of("userGroupsEmptyWarning", true, "apiTokenUserPermission", userPermission.get().name());
                    }
                    kerbConfManager.setApiTokenAllowedUserGroups(commaSeparatedAllowedUserGroups);
                }
            }
        }

        return io.vavr.collection.HashMap.empty();
    }

    /**
     * Returns the first group, in list order, for which the host app reports no existing group, or
     * an empty string when all exist or the list is empty. For example, with a, b, c where only b
     * is missing, it returns b.
     */
    private String invalidGroupName(List<String> allowedUserGroups) {
        Option<String> maybeNotExistingGroup =
          io.vavr.collection.List.ofAll(allowedUserGroups)
            .find(g -> !hostApp.isExistingGroup(g));
        return maybeNotExistingGroup.getOrElse("");
    }

    private io.vavr.collection.HashMap<String, Object> setIpRestrictions(HttpServletRequest req) throws IOException {
        // Runs only when setIpRestrictions is present. The type and the two lists are then handled
        // independently, so a rejected list does not stop the type or the other list from being
        // saved.
        if (req.getParameter("setIpRestrictions") != null) {
            String ipRestrictionTypeParam = req.getParameter("ipRestrictionType");
            String ipUnblockedList = req.getParameter("token_ip_unblockedlist");
            String ipBlockedList = req.getParameter("token_ip_blockedlist");

            HashMap<String, Object> protomodel = new HashMap<>();
            // A blank or missing type becomes a failed Try, as does a lookup that throws, so peek
            // never stores it. Neither case adds anything to the model.
            Option.of(ipRestrictionTypeParam)
              .filter(StringUtils::isNotBlank).toTry()
              .mapTry(KerbConfManager.IpRestrictionType::getValueByNameOrAlias)
              .peek(kerbConfManager::setApiTokenIpRestrictionType);

            // A missing or invalid unblocked list is not stored. The model instead gets the
            // submitted text, a failure flag and the error messages parsed from its lines, so the
            // user can correct the input. A missing parameter takes the same path, with null text
            // and null errors.
            Option<String> maybeValidUnblockedList = Option.of(ipUnblockedList)
              .filter(InternetAddressUtils::isValidPermissionList)
              .peek((_list) -> {
                  // hasUpgradeFailures is true if either list has a failure, but only this list's
                  // key is cleared, and that happens before the new list is saved.
                  if(hasUpgradeFailures()) {
                      kerbConfManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST);
                  }
              })
              .peek(kerbConfManager::setApiTokenIpUnblockedList)
              .onEmpty(() -> protomodel.put("tokenIpUnblockedList", ipUnblockedList))
              .onEmpty(() -> protomodel.put("tokenRegexFailedUnblockedList", true))
              .onEmpty(() -> protomodel.put("invalidDataInIpUnblockedlist", Option.of(ipUnblockedList)
                .map(ListParseUtils::parseListFromNewlines).map(KerbConfManager::onlyErrorMessagesCommaSeparated).getOrNull()));

            // Same handling as the unblocked list, applied to the blocked list with its own key
            // and model entries.
            Option<String> maybeValidBlockedList = Option.of(ipBlockedList)
              .filter(InternetAddressUtils::isValidPermissionList)
              .peek((_list) -> {
                  if(hasUpgradeFailures()) {
                      kerbConfManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST);
                  }
              })
              .peek(kerbConfManager::setApiTokenIpBlockedList)
              .onEmpty(() -> protomodel.put("tokenIpBlockedList", ipBlockedList))
              .onEmpty(() -> protomodel.put("tokenRegexFailedBlockedList", true))
              .onEmpty(() -> protomodel.put("invalidDataInIpBlockedlist", Option.of(ipBlockedList)
                .map(ListParseUtils::parseListFromNewlines).map(KerbConfManager::onlyErrorMessagesCommaSeparated).getOrNull()));

            // Success needs both lists accepted; if either was rejected, tokenRegexError is set as
            // well.
            boolean success = io.vavr.collection.List.of(maybeValidUnblockedList, maybeValidBlockedList).forAll(Option::isDefined);

            if(!success) {
                protomodel.put("tokenRegexError", true);
            }

           return io.vavr.collection.HashMap.ofAll(protomodel);
        }

        return io.vavr.collection.HashMap.empty();
    }

    /**
     * additionalData is applied after buildModel, so the submitted text of a rejected list
     * replaces the stored list that buildModel read, and any error flags are added.
     */
    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> additionalData) throws IOException {
        Map<String, Object> model = buildModel(req);
        model.putAll(additionalData);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-main.vm", model, resp.getWriter());
    }

    /**
     * Runs after the POST setters, so it reflects the newly stored configuration. Most keys use
     * putIfAbsent, which keeps any same-named entry already put by newModel; topMenu, menuItem and
     * displayName overwrite.
     */
    private Map<String, Object> buildModel(HttpServletRequest req) {
        Map<String, Object> model = newModel(req);
        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();

        model.put("topMenu", "api-tokens");
        model.put("menuItem", "api-tokens-main");
        model.put("displayName", applicationProperties.getDisplayName());
        model.putIfAbsent("durationOptions", ApiTokenUtil.DatePair.getDurationOptions());
        model.putIfAbsent("isApiTokensEnabled",  kerbConfManager.isApiTokensEnabled());
        model.putIfAbsent("tokenIpRestrictionType", ipRestrictionConfig.getApiTokenRestrictionType().name());
        // Stored list entries are joined with newlines. trimToNull turns an empty or
        // whitespace-only result into null rather than an empty string.
        model.putIfAbsent("tokenIpUnblockedList", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(ipRestrictionConfig.getApiTokenIpUnblockedList())));
        model.putIfAbsent("tokenIpBlockedList",  StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(ipRestrictionConfig.getApiTokenIpBlockedList())));
        model.putIfAbsent("isRestApiRestrictedToToken", kerbConfManager.isRestApiRestrictedToApiTokens());

        ApiTokenUtil.TokenUserPermission tokenUserPermission = kerbConfManager.getApiTokenUserPermission();
        model.putIfAbsent("apiTokenUserPermission", tokenUserPermission);

        String commaSeparatedAllowedGroups = ListParseUtils.iterableToCommaSeparatedString(kerbConfManager.getApiTokenAllowedUserGroups());
        model.putIfAbsent("allowedUserGroups", commaSeparatedAllowedGroups);
        // This warning also appears on GET whenever USER_GROUPS is stored with no groups, not only
        // right after a blank submission.
        if (StringUtils.isBlank(commaSeparatedAllowedGroups) && tokenUserPermission == ApiTokenUtil.TokenUserPermission.USER_GROUPS) {
            model.putIfAbsent("userGroupsEmptyWarning", true);
        }

        model.putIfAbsent("apiTokensUserMaxTimeRestriction", kerbConfManager.getApiTokensUserMaxTimeRestriction());
        // Report the first configured group that does not exist in the host application
        String invalidGroupName = invalidGroupName(kerbConfManager.getApiTokenAllowedUserGroups());
        if (!invalidGroupName.isEmpty()) {
            model.putIfAbsent("invalidGroupName", invalidGroupName);
        }
        // username is added only when a remote user exists. A null from getRemoteUser makes the
        // getUsername reference throw inside mapTry, and the failure is dropped.
        Try.of(() -> userManager.getRemoteUser(req)).mapTry(UserProfile::getUsername).peek(username -> model.putIfAbsent("username", username));
        model.putIfAbsent("tokens", getTokensRepresentation());
        model.putIfAbsent("hasApiTokenIpUpgradeFailures", hasUpgradeFailures());
        // Upgrade details for both list keys are added whenever either key has a failure.
        if(hasUpgradeFailures()) {
            addDataFromUpgrade(model);
        }
        return model;
    }

    /**
     * For each IP list key, adds the upgraded data with its error messages and a comma-separated
     * string of only the errors, both taken from the same failure list.
     */
    private void addDataFromUpgrade(Map<String,Object> model) {
        io.vavr.collection.List<UpgradeConfigEntryResult> upgradeConfigResults = kerbConfManager.getUpgradeFailures();
        model.putIfAbsent("upgradedUnblockedListWithErrorMessages", KerbConfManager.dataWithErrorMessages(upgradeConfigResults, KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST));
        model.putIfAbsent("unblockedListUpgradeErrors", KerbConfManager.onlyErrorMessagesCommaSeparated(upgradeConfigResults, KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST));
        model.putIfAbsent("upgradedBlockedListWithErrorMessages", KerbConfManager.dataWithErrorMessages(upgradeConfigResults, KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST));
        model.putIfAbsent("blockedListUpgradeErrors", KerbConfManager.onlyErrorMessagesCommaSeparated(upgradeConfigResults, KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST));
    }

    /**
     * One representation per stored token, as returned by findAllTokens.
     */
    private List<ApiTokenUtil.ApiTokenRepresentation> getTokensRepresentation() {
        return io.vavr.collection.List.ofAll(apiTokenService.findAllTokens()).map(t -> new ApiTokenUtil.ApiTokenRepresentation(t, userManager, kerbConfManager, apiTokenService)).toJavaList();
    }

}
