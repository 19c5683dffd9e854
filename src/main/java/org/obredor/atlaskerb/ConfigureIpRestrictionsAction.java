/*
 * Admin page for IP restrictions: a restriction type plus unblocked and blocked address lists,
 * once for all requests and once for REST. GET fills the model through doCommonModelSetup and
 * renders ip_restrict.vm. POST handles either the restriction form, validating each list with
 * InternetAddressUtils and saving each valid part at once, or the proxy header choice. When any
 * list is rejected, the page is rendered again from a model that already holds the rejected text
 * and error flags, and putIfAbsent keeps stored values from overwriting them. Upgrade failures
 * recorded for the four lists are shown until a valid list is saved for that key.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.upgrade.data.UpgradeConfigEntryResult;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;

@Scanned
public class ConfigureIpRestrictionsAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public ConfigureIpRestrictionsAction(final RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager       = bucket.getKerbConfManager();
        this.renderer              = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    /**
     * Fills the form fields from the stored configuration: restriction types as enum names and
     * each list as newline-joined text, where trimToNull turns an empty list into null.
     * putIfAbsent leaves any value already in the model, which is how a rejected submission stays
     * visible instead of the stored list.
     */
    static void populateModel(final Map<String, Object> model, final IpRestrictionConfig restrictionCfg) {
        model.putIfAbsent("globalIpRestrictionType", restrictionCfg.getGlobalRestrictionType().name());
        model.putIfAbsent("globalIpUnblockedlist", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(restrictionCfg.getGlobalIpUnblockedList())));
        model.putIfAbsent("globalIpBlockedlist", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(restrictionCfg.getGlobalIpBlockedList())));
        model.putIfAbsent("restIpRestrictionType", restrictionCfg.getRestRestrictionType().name());
        model.putIfAbsent("restIpUnblockedlist", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(restrictionCfg.getRestIpUnblockedList())));
        model.putIfAbsent("restIpBlockedlist", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(restrictionCfg.getRestIpBlockedList())));
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws IOException {

        // GET shows the stored configuration, because a fresh model has no submitted values for
        // putIfAbsent to keep.
        final Map<String, Object> model = newModel(req);
        doCommonModelSetup(req, model);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/ip_restrict.vm", model, resp.getWriter());
    }

    /**
     * True when any upgrade failure recorded by KerbConfManager concerns one of the four IP list
     * keys; failures for other keys are ignored here.
     */
    private boolean hasUpgradeFailures() {
        return kerbConfManager.getUpgradeFailures()
                .exists(upgradeConfigResult -> upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST
                        || upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST
                        || upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST
                        || upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.REST_IP_BLOCKEDLIST

                );
    }

    /**
     * Shared by GET and by a POST that failed validation. enforceIP is the address KerbConfManager
     * derives for enforcement, which can differ from the socket address in userIP when a proxy
     * header is set. The raw X-Forwarded-For header and whether a RemoteIpValve is configured are
     * added so the page can show them side by side. isIpValidGlobal and isIpValidRest tell whether
     * the current admin's own address would pass the stored filters.
     */
    protected void doCommonModelSetup(final HttpServletRequest req, final Map<String, Object> model) {
        final String enforceIP = kerbConfManager.getRemoteIpAddress(req);
        final IpRestrictionConfig restrictionCfg = kerbConfManager.getIpRestrictionConfig();
        model.putIfAbsent("isIpValidGlobal", restrictionCfg.globalIpFilter().isRemoteAddressEnabled(enforceIP));
        model.putIfAbsent("isIpValidRest", restrictionCfg.restIpFilter().isRemoteAddressEnabled(enforceIP));
        populateModel(model, restrictionCfg);
        model.putIfAbsent("restAuthEnabled", kerbConfManager.isRestAuthEnabled());
        model.putIfAbsent("isProxied", kerbConfManager.getPreferredProxyHeader() != null);
        model.putIfAbsent("enforceIP", enforceIP);
        model.putIfAbsent("userIP", req.getRemoteAddr());
        model.putIfAbsent("xForwardedFor", req.getHeader("X-Forwarded-For"));
        model.putIfAbsent("hasRemoteIpValve", HttpUrlUtils.isRemoteIpValveConfigured());
        model.putIfAbsent("displayName", applicationProperties.getDisplayName());
        model.putIfAbsent("hasUpgradeFailures", hasUpgradeFailures());
        if (hasUpgradeFailures()) {
            addDataFromUpgrade(model);
        }
    }

    /**
     * Uses put rather than putIfAbsent, so these entries always reflect the current failure list;
     * for each of the four keys it adds the failed data with its messages, and the messages alone
     * joined by commas.
     */
    private void addDataFromUpgrade(Map<String, Object> model) {
        List<UpgradeConfigEntryResult> upgradeFailures = kerbConfManager.getUpgradeFailures();

        model.put("upgradedGlobalUnblockedListWithErrorMessages", KerbConfManager.dataWithErrorMessages(upgradeFailures, KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST));
        model.put("globalUnblockedListUpgradeErrors", KerbConfManager.onlyErrorMessagesCommaSeparated(upgradeFailures, KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST));

        model.put("upgradedGlobalBlockedListWithErrorMessages", KerbConfManager.dataWithErrorMessages(upgradeFailures, KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST));
        model.put("globalBlockedListUpgradeErrors", KerbConfManager.onlyErrorMessagesCommaSeparated(upgradeFailures, KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST));

        model.put("upgradedRestUnblockedListWithErrorMessages", KerbConfManager.dataWithErrorMessages(upgradeFailures, KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST));
        model.put("restUnblockedListUpgradeErrors", KerbConfManager.onlyErrorMessagesCommaSeparated(upgradeFailures, KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST));

        model.put("upgradedRestBlockedListWithErrorMessages", KerbConfManager.dataWithErrorMessages(upgradeFailures, KerbConfManager.KEYS.REST_IP_BLOCKEDLIST));
        model.put("restBlockedListUpgradeErrors", KerbConfManager.onlyErrorMessagesCommaSeparated(upgradeFailures, KerbConfManager.KEYS.REST_IP_BLOCKEDLIST));
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {

        // The iprestrict parameter marks the restriction form; any other post is treated as the
        // proxy header form.
        if (req.getParameter("iprestrict") != null) {
            Map<String, Object> model = newModel(req);

            final String globalType           = req.getParameter("global_type");
            final String globalUnblockedList  = req.getParameter("global_unblockedlist");
            final String globalBlockedList    = req.getParameter("global_blockedlist");

            // An absent type gives an empty Option, whose toTry fails, and a name that
            // getValueByNameOrAlias rejects by throwing fails inside mapTry; in both cases peek is
            // skipped, the stored type stays as it was, and no error is added to the model.
            Option.of(globalType)
                .toTry()
                .mapTry(KerbConfManager.IpRestrictionType::getValueByNameOrAlias)
                .peek(kerbConfManager::setGlobalIpRestrictionType);

            // A missing or invalid list leaves the Option empty, and each onEmpty adds one piece
            // of the error state: the section flag, the submitted text to show again, a marker for
            // which list failed, and the invalid entries parsed per line with their messages. A
            // valid list first clears any upgrade failure recorded for this key and is then saved
            // at once, whether or not the other lists pass.
            Option<String> globalUnblockedPermissions =
                Option.of(globalUnblockedList)
                    .filter(InternetAddressUtils::isValidPermissionList)
                    .onEmpty(() -> model.put("globalRegexError", "true"))
                    .onEmpty(() -> model.put("globalIpUnblockedlist", globalUnblockedList))
                    .onEmpty(() -> model.put("globalRegexFailedUnblockedList", true))
                    .onEmpty(() -> model.put("invalidDataInGlobalIpUnblockedlist", Option.of(globalUnblockedList)
                        .map(ListParseUtils::parseListFromNewlines)
                        .map(KerbConfManager::onlyErrorMessagesCommaSeparated)
                        .getOrNull()
                    ))
                    .peek(list -> {
                        // hasUpgradeFailures is checked first, so removeUpgradeFailureAfterFix
                        // runs only while some IP list failure is still recorded.
                        if (hasUpgradeFailures()) {
                            kerbConfManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST);
                        }
                    })
                    .peek(kerbConfManager::setGlobalIpUnblockedList);

            // Same handling for the global blocked list; the failure marker here is a descriptive
            // string rather than true.
            Option<String> globalBlockedPermissions =
                Option.of(globalBlockedList)
                    .filter(InternetAddressUtils::isValidPermissionList)
                    .onEmpty(() -> model.put("globalRegexError", "true"))
                    .onEmpty(() -> model.put("globalIpBlockedlist", globalBlockedList))
                    .onEmpty(() -> model.put("globalRegexFailedBlockedList", "global blocked list"))
                    .onEmpty(() -> model.put("invalidDataInGlobalIpBlockedlist", Option.of(globalBlockedList)
                        .map(ListParseUtils::parseListFromNewlines)
                        .map(KerbConfManager::onlyErrorMessagesCommaSeparated)
                        .getOrNull())
                    )
                    .peek(list -> {
                        if (hasUpgradeFailures()) {
                            kerbConfManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST);
                        }
                    })
                    .peek(kerbConfManager::setGlobalIpBlockedList);

            final String restType           = req.getParameter("rest_type");
            final String restUnblockedList  = req.getParameter("rest_unblockedlist");
            final String restBlockedList    = req.getParameter("rest_blockedlist");

            // The REST section repeats the global pattern with its own keys and rest-prefixed
            // model entries.
            Option.of(restType)
                .toTry()
                .mapTry(KerbConfManager.IpRestrictionType::getValueByNameOrAlias)
                .peek(kerbConfManager::setRestIpRestrictionType);

            final Option<String> restUnblockedPermissions =
                Option.of(restUnblockedList)
                    .filter(InternetAddressUtils::isValidPermissionList)
                    .onEmpty(() -> model.put("restRegexError", "true"))
                    .onEmpty(() -> model.put("restIpUnblockedlist", restUnblockedList))
                    .onEmpty(() -> model.put("invalidDataInRestIpUnblockedlist", Option.of(restUnblockedList)
                        .map(ListParseUtils::parseListFromNewlines)
                        .map(KerbConfManager::onlyErrorMessagesCommaSeparated)
                        .getOrNull())
                    )
                    .onEmpty(() -> model.put("restRegexFailedUnblockedList", true))
                    .peek(list -> {
                        if (hasUpgradeFailures()) {
                            kerbConfManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST);
                        }
                    })
                    .peek(kerbConfManager::setRestIpUnblockedList);

            final Option<String> restBlockedPermissions =
                Option.of(restBlockedList)
                    .filter(InternetAddressUtils::isValidPermissionList)
                    .onEmpty(() -> model.put("restRegexError", "true"))
                    .onEmpty(() -> model.put("restIpBlockedlist", restBlockedList))
                    .onEmpty(() -> model.put("restRegexFailedBlockedList", true))
                    .onEmpty(() -> model.put("invalidDataInRestIpBlockedlist", Option.of(restBlockedList)
                        .map(ListParseUtils::parseListFromNewlines)
                        .map(KerbConfManager::onlyErrorMessagesCommaSeparated)
                        .getOrNull())
                    )
                    .peek(list -> {
                        if (hasUpgradeFailures()) {
                            kerbConfManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST);
                        }
                    })
                    .peek(kerbConfManager::setRestIpBlockedlist);


            // Success needs all four lists to be valid; the restriction types do not count, and
            // lists that passed were already saved even when this is false.
            final boolean success =
                    List.of(
                                        globalBlockedPermissions,
                                        globalUnblockedPermissions,
                                        restBlockedPermissions,
                                        restUnblockedPermissions
                                        ).forAll(Option::isDefined);

            if (success) {
                resp.sendRedirect("iprestrict");
            }
            else {
                // Rendering directly instead of redirecting keeps the rejected text and flags in
                // the model; the setup then fills only entries not set above.
                doCommonModelSetup(req, model);
                resp.setContentType("text/html");
                renderer.render("templates/atlaskerb/ip_restrict.vm", model, resp.getWriter());
            }
        }
        else {
            final String forwarded = req.getParameter("forwarded");

            if (forwarded != null) {
                // "YES" selects the x-forwarded-for header, and any other value clears the
                // preference to null, which isProxied then reports as not proxied.
                kerbConfManager.setPreferredProxyHeader("YES".equals(forwarded) ? "x-forwarded-for" : null);
                resp.sendRedirect("iprestrict");
            }
        }
    }
}
