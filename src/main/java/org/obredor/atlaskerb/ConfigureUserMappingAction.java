/*
 * Admin page for how a Kerberos principal maps to user names: either an additional user suffix or
 * a regex lookup/replacement pair, plus a user-name-attribute lookup flag. doGet builds a
 * principal from the logged-in user and the keytab realm and shows the stored settings. doPost has
 * two paths. With "testUserNameAttributeLookup" it previews the submitted settings against a typed
 * principal without storing them. Otherwise it stores them through updateKerbconfManager, and if
 * the regex fails it shows the rejected input again. Every path ends in renderUserMappings, which
 * adds the lookup names for each directory.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.regextranformation.RegexTransformationResult;

@Scanned
public class ConfigureUserMappingAction extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;

    @Inject
    public ConfigureUserMappingAction(final RequireAdminServletDependencyBucket bucket)
    {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.userManager = bucket.getUserManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
    }

    /**
     * Returns true when any submitted value differs from the stored one. StringUtils.equals counts
     * two nulls as equal, so an empty field against an unset setting is not dirty.
     */
    private boolean isSettingsDirty(String additionalUserSuffix, String regexLookup, String regexReplacement) {
        return !StringUtils.equals(additionalUserSuffix, kerbConfManager.getAdditionalUserSuffix()) ||
                !StringUtils.equals(regexLookup , kerbConfManager.getRegexLookup()) ||
                !StringUtils.equals(regexReplacement, kerbConfManager.getRegexReplacement());
    }

    /**
     * Lookup names are built from the stored regex and suffix, never from the submitted ones, even
     * on the test path. The map goes into the model before it is filled; because the model holds
     * the same object, the entries still reach the template. LinkedHashMap keeps the directory
     * order. A directory whose name repeats an earlier one overwrites that entry.
     */
    @SuppressWarnings("WeakerAccess")
    private void generateLookupDirectories(Map<String, Object> model, String kerberosPrincipal) {
        Map<String, Set<String>> lookupMap = new LinkedHashMap<>();
        model.put("lookupMap", lookupMap);
        List<Directory> activeUserDirectories = userLookupService.getActiveUserDirectories();

        for (Directory directory : activeUserDirectories) {
            Set<String> lookupNames = userLookupService.determineLookupNames(kerberosPrincipal, directory,
                    kerbConfManager.getRegexLookup(), kerbConfManager.getRegexReplacement(),
                    kerbConfManager.getAdditionalUserSuffix());
            lookupMap.put(directory.getName(), lookupNames);
        }
    }

    private void renderUserMappings(HttpServletResponse resp, String kerberosPrincipal, Map<String, Object> model) throws IOException {
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("userNameAttributeLookupEnabled", kerbConfManager.isUserNameAttributeLookupEnabled());
        model.put("kerberosPrincipal", kerberosPrincipal);

        // A null principal (no logged-in user) or one without "@" gets no lookup map, only the
        // invalidSpn flag.
        if (kerberosPrincipal != null && kerberosPrincipal.contains("@")) {
            generateLookupDirectories(model, kerberosPrincipal);
        }
        else {
            model.put("invalidSpn", true);
        }
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/usermapping.vm", model, resp.getWriter());
    }

    /**
     * Stores the transform result and its error message next to the two regex fields. It also
     * resets additionalUserSuffix to null, so callers that show a suffix must put it into the
     * model after this call, as doGet does.
     */
    private void addRegexToModel(Map<String, Object> model, String kerberosPrincipal, String regexLookup, String regexReplacement) {
        RegexTransformationResult regexResult = UserMappingUtils.regexTransformPairToResult(kerberosPrincipal, regexLookup, regexReplacement);
        String transformedUsername = regexResult.getResult();
        String regexErrorMessage = regexResult.getErrorMessage();

        model.put("regexLookup", regexLookup);
        model.put("regexReplacement", regexReplacement);
        model.put("transformedUsername", transformedUsername);
        model.put("regexErrorMessage", regexErrorMessage);
        model.put("additionalUserSuffix", null);
    }

    /**
     * Returns false only in regex mode with both fields sent and a transform that reports an
     * error; nothing is stored in that case. In suffix mode without a suffix parameter, suffix and
     * regex are left untouched, but the two flags below are still written.
     */
    private boolean updateKerbconfManager(String kerberosPrincipal, String regexLookup, String regexReplacement, boolean regexEnabled, String additionalUserSuffix, String usernameAttributeLookup) {
        if (!regexEnabled || regexLookup == null || regexReplacement == null) {
            if (additionalUserSuffix != null) {
                // A blank suffix is stored as null.
                additionalUserSuffix = StringUtils.trimToNull(additionalUserSuffix);
                // Only one of suffix and regex is kept; setting one clears the other
                kerbConfManager.setAdditionalUserSuffix(additionalUserSuffix);
                kerbConfManager.setRegexLookup(null);
                kerbConfManager.setRegexReplacement(null);
            }
        }
        else {
            // Blank fields become null before validation, so the values that are checked are the
            // same values that get stored.
            regexLookup = StringUtils.trimToNull(regexLookup);
            regexReplacement = StringUtils.trimToNull(regexReplacement);

            RegexTransformationResult result = UserMappingUtils.regexTransformPairToResult(kerberosPrincipal, regexLookup, regexReplacement);

            // A null or empty error message means the transform succeeded.
            if (!StringUtils.isEmpty(result.getErrorMessage())) {
                return false;
            }

            kerbConfManager.setRegexLookup(regexLookup);
            kerbConfManager.setRegexReplacement(regexReplacement);
            kerbConfManager.setAdditionalUserSuffix(null);
        }

        // The checkbox value is not read; it is sent only when checked, so its presence decides
        // the stored setting.
        kerbConfManager.setUserNameAttributeLookupEnabled(usernameAttributeLookup != null);

        kerbConfManager.setRegexLookupEnabled(regexEnabled);

        return true;
    }

    private String generateKerberosPrincipal(String remoteUsername) {
        return Option.of(remoteUsername)
                .map(username -> {
                    Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
                    String principalSuffix = "@" + keytab.realms().iterator().next();
                    if (username.contains("@")) {
                        final String localPart = username.substring(0, username.indexOf("@"));
                        return localPart + principalSuffix;
                    }
                    return username + principalSuffix;
                })
                .getOrNull();
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Without a logged-in user this stays null, and the page then shows invalidSpn.
        String remoteUsername = Option.of(userManager.getRemoteUser(req)).map(UserProfile::getUsername).getOrNull();
        String kerberosPrincipal = generateKerberosPrincipal(remoteUsername);

        Map<String, Object> model = newModel(req);

        // Must run before the suffix is put into the model, because addRegexToModel resets it.
        addRegexToModel(model, kerberosPrincipal, kerbConfManager.getRegexLookup(), kerbConfManager.getRegexReplacement());
        model.put("additionalUserSuffix", kerbConfManager.getAdditionalUserSuffix());
        model.put("regexEnabled", kerbConfManager.isRegexLookupEnabled());

        renderUserMappings(resp, kerberosPrincipal, model);
    }

    /**
     * Clears the regex keys so the model describes only suffix mode; transformedUsername is not
     * set here.
     */
    private void addAdditionalUserSuffixToModel(Map<String, Object> model, String additionalUserSuffix) {
        model.put("additionalUserSuffix", additionalUserSuffix);
        model.put("regexLookup", null);
        model.put("regexReplacement", null);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final Map<String, Object> model = newModel(req);

        String additionalUserSuffix = req.getParameter("additionalUserSuffix");
        String regexLookup = req.getParameter("regexLookup");
        String regexReplacement = req.getParameter("regexReplacement");
        // Regex mode applies only when the radio value is exactly "regex". The parameter must be
        // present, or equals is called on null.
        boolean regexEnabled = req.getParameter("radiobuttons").equals("regex");
        String userNameAttributeLookup = req.getParameter("userNameAttributeLookup");

        if (req.getParameter("testUserNameAttributeLookup") != null) {
            // The test path uses the principal typed into the form, trimmed, not one derived from
            // the current user.
            String kerberosPrincipal = req.getParameter("kerberosPrincipal").trim();

            // Follows the same branch as updateKerbconfManager, but only fills the model.
            if (!regexEnabled || regexLookup == null || regexReplacement == null) {
                if (additionalUserSuffix != null) {
                    additionalUserSuffix = StringUtils.trimToNull(additionalUserSuffix);
                    addAdditionalUserSuffixToModel(model, additionalUserSuffix);
                }
            }
            else {
                regexLookup = StringUtils.trimToNull(regexLookup);
                regexReplacement = StringUtils.trimToNull(regexReplacement);

                addRegexToModel(model, kerberosPrincipal, regexLookup, regexReplacement);
            }

            model.put("regexEnabled", regexEnabled);
            // Tells the template that the previewed values differ from the stored settings.
            model.put("dirtySettings", isSettingsDirty(additionalUserSuffix, regexLookup, regexReplacement));

            renderUserMappings(resp, kerberosPrincipal, model);
        } else {
            String remoteUsername = Option.of(userManager.getRemoteUser(req)).map(UserProfile::getUsername).getOrNull();
            String kerberosPrincipal = generateKerberosPrincipal(remoteUsername);

            // The principal derived from the current user is the input used to validate the regex
            // before it is stored.
            boolean success = updateKerbconfManager(kerberosPrincipal, regexLookup, regexReplacement, regexEnabled, additionalUserSuffix, userNameAttributeLookup);

            if (success) {
                // On success the model shows the values read back from kerbConfManager, not the
                // raw form values.
                addRegexToModel(model, kerberosPrincipal, kerbConfManager.getRegexLookup(), kerbConfManager.getRegexReplacement());
                model.put("additionalUserSuffix", kerbConfManager.getAdditionalUserSuffix());
                model.put("regexEnabled", kerbConfManager.isRegexLookupEnabled());
            } else {
                // On failure the submitted regex, trimmed the same way as when it was validated,
                // is shown again along with its error.
                if (regexEnabled) {
                    addRegexToModel(model, kerberosPrincipal, StringUtils.trimToNull(regexLookup), StringUtils.trimToNull(regexReplacement));
                } else {
                    addAdditionalUserSuffixToModel(model, additionalUserSuffix);
                }
                model.put("regexEnabled", regexEnabled);
            }

            renderUserMappings(resp, kerberosPrincipal, model);
        }
    }

}
