/*
 * Builds an HTML fragment of script tags, stylesheet links and rendered template output for the
 * login page. `prepareInjectScript` first requires two plugin web resources. It then searches the
 * relative-URL markup of all required resources with regexes to find the runtime, context-path,
 * disable-login and SAML login files. Each path that is found is kept in an instance field and
 * reused on later calls without searching again. Disable-login assets are added only when
 * traditional login is disabled. The SAML script and its templates are added only when federated
 * SSO is enabled.
 */
package org.obredor.atlaskerb.saml.util;

import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.util.concurrent.NotNull;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptInjector {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final TemplateRenderer templateRenderer;

    private final KerbConfManager kerbConfManager;
    private final WebResourceManager webResourceManager;
    /**
     * These cache fields stay null until their file is found. After that, the found path is
     * emitted on every later call without checking the current resource markup.
     */
    private String disableJsPath = null;
    private String disableCssPath = null;
    private String samlJsPath = null;
    private String runtime = null;
    private String contextPath = null;

    public ScriptInjector(WebResourceManager webResourceManager, TemplateRenderer templateRenderer, KerbConfManager kerbConfManager) {
        this.templateRenderer = templateRenderer;
        this.kerbConfManager = kerbConfManager;
        this.webResourceManager = webResourceManager;
    }

    @NotNull
    public StringWriter prepareInjectScript(boolean isTraditionalLoginDisabled, boolean enableFederatedSSO, boolean manualLogin, boolean shouldDisableRedirect, int samlRedirectDelay, String
            emailFromHeader) throws IOException {
        // The fragment is written in order: runtime, context path, disable-login JS and CSS, SAML
        // script, then the template output.
        StringWriter inject = new StringWriter();

        log.debug("Writing js and css enhancment. isTraditionalLoginDisabled: " + isTraditionalLoginDisabled + " " +
                "enableFederatedSSO: " + enableFederatedSSO + " manualLogin: " + manualLogin +
                " samlRedirectDelay: " + samlRedirectDelay);

        // These resources must be required before any `appendResource` call, because the lookups
        // search only the markup of resources already required.
        webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-login");
        webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-disable-login");

        // Storing the result back into the field caches a hit. A miss stays null, so the search
        // runs again on the next call.
        runtime = appendResource(inject, runtime, "src=\"(.*no.obredor.kerberosauth.kerberosauth-plugin:runtime.*\\.js).*");
        contextPath = appendResource(inject, contextPath, "src=\"(.*com.atlassian.plugins.atlassian-plugins-webresource-plugin:context-path.*\\.js).*");

        if (isTraditionalLoginDisabled) {
            disableJsPath = appendResource(inject, disableJsPath, "src=\"(.*disable-login.*\\.js).*");
            disableCssPath = appendResource(inject, disableCssPath, "href=\"(.*disable-login.*\\.css).*");
        }

        if (enableFederatedSSO) {
            samlJsPath = appendResource(inject, samlJsPath, "src=\"(.*saml-login.*\\.js).*");
            Map<String, Object> model = new HashMap<>();
            model.put("samlLoginUsernamePlaceholder", kerbConfManager.getSamlLoginUsernamePlaceholder());
            model.put("nextButtonText", kerbConfManager.getNextButtonText());
            model.put("usernameFieldText", kerbConfManager.getUsernameFieldText());
            model.put("idpListTitleText", kerbConfManager.getIdpListTitleText());
            model.put("shouldLoginManually", manualLogin);
            model.put("shouldDisableRedirect", shouldDisableRedirect);
            // The delay is passed as a seconds string, e.g. 3 becomes "3s".
            model.put("redirectProgressDelay", samlRedirectDelay + "s");
            // The email signup template is rendered only for a non-blank header value. It comes
            // before the SAML login template, which then gets the same model including
            // `emailFromHeader`.
            if(StringUtils.isNotBlank(emailFromHeader)) {
                model.put("emailFromHeader", emailFromHeader);
                templateRenderer.render("templates/atlaskerb/jsd-signup-email-signup.vm", model, inject);
            }
            templateRenderer.render("templates/atlaskerb/saml-login.vm", model, inject);
        }
        return inject;
    }

    // Uses the previously found path if given, otherwise looks it up among the required resources.
    private String appendResource(StringWriter inject, String presetValue, String searchGroup) {
        // The required-resource markup is fetched even when a preset value makes the search
        // unnecessary.
        String resources = webResourceManager.getRequiredResources(UrlMode.RELATIVE);
        String src;

        if (presetValue != null) {
            src = presetValue;
        } else {
            src = interpretRegexAndReturnGroup(resources, searchGroup);
        }

        if (src != null) {
            // The tag is chosen by suffix: "/r/disable-login.js" gives a script tag, and anything
            // not ending in ".js", such as a ".css" path, gives a stylesheet link.
            if (src.endsWith(".js")) {
                inject.append("<script src=\"").append(src).append("\"></script>");
            } else {
                inject.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"").append(src).append("\">");
            }
        }
        return src;

    }

    /**
     * Returns capture group 1 of the first match found anywhere in the text, or null when nothing
     * matches. Because `.*` is greedy and stops at line breaks, the capture runs to the last ".js"
     * or ".css" on the matching line.
     */
    private static String interpretRegexAndReturnGroup(String text, String regexPattern) {
        Matcher m = Pattern.compile(regexPattern).matcher(text);
        if (m.find()) {
            return m.group(1);
        } else {
            return null;
        }
    }
}
