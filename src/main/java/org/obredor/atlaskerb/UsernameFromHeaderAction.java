/*
 * Serves an admin page for setting whether a username and/or email is taken from a request header,
 * and from which client IPs. GET renders the template from a model built from KerbConfManager's
 * stored settings. POST runs the superclass's doPost, stores the submitted attribute names, IP
 * unblocked list and X-Forwarded-For flag, then rebuilds the model and overlays any validation
 * entries before rendering. An upgrade failure recorded for the header IP list key adds the
 * upgraded data and its errors to the model, and is removed once a valid list is saved.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.HashMap;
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
public class UsernameFromHeaderAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public UsernameFromHeaderAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/usernameFromHeader.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        super.doPost(req, resp);

        io.vavr.collection.Map<String, Object> protoModel = HashMap.empty();
        // A checked checkbox submits "on"; an absent parameter reads as false.
        boolean usernameEnabled = "on".equals(req.getParameter("enableUsernameFromHeader"));
        boolean emailEnabled = "on".equals(req.getParameter("enableEmailFromHeader"));

        // The merged entries later overwrite matching keys of the rebuilt model. This way an
        // invalid list is shown as the user typed it rather than as the stored value.
        buildModelAndRenderTemplate(req, resp, protoModel
                .merge(setHeaderAttributesAndIpUnblockedList(req, usernameEnabled, emailEnabled))
                .toJavaMap());
    }

    private boolean hasUpgradeFailures() {
        // True when any recorded upgrade failure belongs to the header IP unblocked list key.
        return kerbConfManager.getUpgradeFailures().exists(upgradeConfigResult -> upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST);
    }

    /**
     * A disabled feature stores null for its attribute name; an enabled one stores the submitted
     * name as given. When both are disabled, the list is cleared and X-Forwarded-For use is turned
     * off.
     */
    private io.vavr.collection.Map<String, Object> setHeaderAttributesAndIpUnblockedList(HttpServletRequest req, boolean usernameEnabled, boolean emailEnabled) {
        Map<String, Object> protoModel = new java.util.HashMap<>();
        if (usernameEnabled) {
            kerbConfManager.setHeaderUsernameAttribute(req.getParameter("headerUsernameAttribute"));
        } else {
            kerbConfManager.setHeaderUsernameAttribute(null);
        }
        if (emailEnabled) {
            kerbConfManager.setHeaderEmailAttribute(req.getParameter("headerEmailAttribute"));
        } else {
            kerbConfManager.setHeaderEmailAttribute(null);
        }
        if (usernameEnabled || emailEnabled) {
            String ipUnblockedList = req.getParameter("headerUsernameIpUnblockedlist");
            // filter keeps only a valid list. For a missing or invalid list, the four onEmpty
            // steps put the typed text, an error flag, a label and the comma-separated error
            // messages into the model, and the stored list stays as it was. For a null list, the
            // error messages entry is null.
            Option.of(ipUnblockedList)
                    .filter(InternetAddressUtils::isValidPermissionList)
                    .onEmpty(() ->
                            protoModel
                                    .put("headerUsernameIpUnblockedlist", ipUnblockedList))
                    .onEmpty(() ->
                            protoModel
                                    .put("headerUsernameRegexError", true))
                    .onEmpty(() ->
                            protoModel
                                    .put("headerUsernameRegexFailedUnblockedList", "unblocked list"))
                    .onEmpty(() ->
                            protoModel.put("invalidDataInIpUnblockedlist",
                                    Option.of(ipUnblockedList)
                                    .map(ListParseUtils::parseListFromNewlines)
                                    .map(KerbConfManager::onlyErrorMessagesCommaSeparated)
                                    .getOrNull()))
                    .peek(_list -> {
                        // The upgrade failure is removed before the new list is saved, and only
                        // for a list that passed validation.
                        if (hasUpgradeFailures()) {
                            kerbConfManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST);
                        }
                    })
                    .peek(kerbConfManager::setHeaderUsernameIpUnblockedList);
            // The X-Forwarded-For flag is saved even when the list was rejected.
            kerbConfManager.setHeaderauthUseXForwardedFor("on".equals(req.getParameter("setHeaderauthUseXForwardedFor")));
        } else {
            kerbConfManager.setHeaderUsernameIpUnblockedList(null);
            kerbConfManager.setHeaderauthUseXForwardedFor(false);
        }
        return HashMap.ofAll(protoModel);
    }

    private Map<String, Object> buildModel(HttpServletRequest request) {
        Map<String, Object> model = newModel(request);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "usernameFromHeader");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("hasUpgradeFailures", hasUpgradeFailures());
        if (hasUpgradeFailures()) {
            addDataFromUpgrade(model);
        }

        String usernameAttribute = kerbConfManager.getHeaderUsernameAttribute();
        String emailAttribute = kerbConfManager.getHeaderEmailAttribute();
        String unblockedlist = kerbConfManager.getHeaderUsernameIpUnblockedListAsString();

        boolean usernameEnabled = StringUtils.isNotBlank(unblockedlist) && (StringUtils.isNotBlank(usernameAttribute));
        boolean emailEnabled = StringUtils.isNotBlank(unblockedlist) && (StringUtils.isNotBlank(emailAttribute));

        usernameAttribute = StringUtils.isBlank(usernameAttribute) ? "username-from-header" : usernameAttribute;
        emailAttribute = StringUtils.isBlank(emailAttribute) ? "email-from-header" : emailAttribute;
        unblockedlist = StringUtils.isBlank(unblockedlist) ? "127.0.0.1" : unblockedlist;

        model.put("headerUsernameAttribute", usernameAttribute);
        model.put("headerEmailAttribute", emailAttribute);
        model.put("headerUsernameIpUnblockedlist", unblockedlist);
        model.put("enableUsernameFromHeader", usernameEnabled);
        model.put("enableEmailFromHeader", emailEnabled);
        // The direct peer address is shown, replaced by KerbConfManager.getRemoteIpAddress when
        // X-Forwarded-For use is on.
        model.put("remoteAddr", request.getRemoteAddr());
        if (kerbConfManager.isHeaderauthUseXForwardedFor()) {
            model.put("remoteAddr", kerbConfManager.getRemoteIpAddress(request));
        }
        model.put("hasRemoteIpValve", HttpUrlUtils.isRemoteIpValveConfigured());
        model.put("isJsdInstalled", kerbConfManager.isJsdInstalled());
        model.put("isHeaderauthUseXForwardedFor", kerbConfManager.isHeaderauthUseXForwardedFor());
        return model;
    }

    /**
     * Both entries are filtered to the header IP unblocked list key from the recorded upgrade
     * failures.
     */
    private void addDataFromUpgrade(Map<String, Object> model) {
        List<UpgradeConfigEntryResult> upgradeFailures = kerbConfManager.getUpgradeFailures();
        model.put("upgradedHeaderUnblockedListWithErrorMessages",
                KerbConfManager.dataWithErrorMessages(upgradeFailures, KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST));
        model.put("headerUnblockedUpgradeErrors",
                KerbConfManager.onlyErrorMessagesCommaSeparated(upgradeFailures, KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST));
    }

    /**
     * The model is built after the settings are saved, so it reflects the new stored values; the
     * validation entries are then put on top of it.
     */
    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> protoModel) throws IOException {
        Map<String, Object> model = buildModel(req);
        model.putAll(protoModel);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/usernameFromHeader.vm", model, resp.getWriter());
    }

}
