/*
 * Serves the admin page for turning off traditional login and Basic auth and for choosing which
 * users or directories are still allowed it. GET either answers a group search with JSON when a
 * query parameter is present, or renders the disableLogin template from KerbConfManager settings
 * and the active user directories. POST writes the submitted flags, the group list for the chosen
 * mode and a per-directory attribute, then redirects back to the page. The static helper folds the
 * same settings into one yes-or-no check.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.saml.IdpGroupsServlet;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class DisableLoginAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(DisableLoginAction.class);

    /**
     * Takes its three collaborators from the dependency bucket that is also handed to the
     * superclass; userManager, userLookupService and hostApp used below are not declared in this
     * class and so come from RequireAdminServlet.
     */
    @Inject
    public DisableLoginAction(RequireAdminServletDependencyBucket bucket, @ComponentImport PluginAccessor pluginAccessor) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // Any non-null query parameter, even an empty one, turns the GET into a group lookup that
        // writes JSON instead of the page.
        String query = req.getParameter("query");
        if (query != null) {
            IdpGroupsServlet.printGroupsAsJson(resp, query, userManager);
        }
        else {
            Map<String, Object> model = newModel(req);
            model.put("topMenu", "dashboard");
            model.put("menuItem", "disableLogin");
            model.put("traditionalLoginDisabled", kerbConfManager.isTraditionalLoginDisabled());
            model.put("traditionalLoginDisabledJSD", kerbConfManager.isTraditionalLoginDisabledJSD());
            model.put("isBasicAuthDisabled", kerbConfManager.isBasicAuthDisabled());

            String contextPath = req.getContextPath();
            model.put("contextPath", contextPath);
            model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("isJsdInstalled", kerbConfManager.isJsdInstalled());
            model.put("directories", userLookupService.getActiveUserDirectories());
            // Hands the template the directory attribute key that doPost writes for each
            // directory, so both places must use the same string.
            model.put("KSSO_TRADITIONAL_LOGIN_ALLOWED", "ksso.traditional.login.allowed");
            // A non-empty disallow list puts the page in the "users without groups" mode;
            // otherwise, including when both lists are empty, the allow mode and its list are
            // shown.
            if (kerbConfManager.getDisallowTraditionalLoginGroups().size() > 0) {
                model.put("allowGroupsSelected", false);
                model.put("groups", kerbConfManager.getDisallowTraditionalLoginGroups());
            }
            else {
                model.put("allowGroupsSelected", true);
                model.put("groups", kerbConfManager.getAllowTraditionalLoginGroups());
            }

            StringBuilder sb = new StringBuilder();
            for (String path : kerbConfManager.getPreemptiveAuthExcludedPaths()) {
                sb.append(path).append("\n");
            }

            resp.setContentType("text/html");
            this.renderer.render("templates/atlaskerb/disableLogin.vm", model, resp.getWriter());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The superclass handling runs before any setting is written; if it throws, nothing below
        // is saved.
        super.doPost(req, resp);
        // Checkboxes send a parameter only when ticked, so presence alone means true and an
        // unticked box saves false.
        kerbConfManager.setTraditionalLoginDisabled(req.getParameter("traditionalLoginDisabled") != null,
                req.getParameter("isBasicAuthDisabled") != null,
                req.getParameter("traditionalLoginDisabledJSD") != null);

        // Only addGroup is trimmed; removeGroup is used as sent. The isNotBlank checks below make
        // null, empty or whitespace-only values a no-op.
        String addGroup = StringUtils.trim(req.getParameter("addGroup"));
        String removeGroup = req.getParameter("removeGroup");

        // Any other usersInGroups value, including a missing one, takes the disallow branch.
        if ("usersInGroupsSelected".equals(req.getParameter("usersInGroups"))) {
            // users in groups
            if (kerbConfManager.getDisallowTraditionalLoginGroups().size() > 0) {
                // On switching into allow mode, whatever emptyDisallowTraditionalLoginGroups
                // returns becomes the allow list before the add and remove are applied.
                kerbConfManager.setAllowTraditionalLoginGroups(kerbConfManager.emptyDisallowTraditionalLoginGroups());
            }

            if (StringUtils.isNotBlank(addGroup)) {
                kerbConfManager.addAllowTraditionalLoginGroups(addGroup);
            }

            // Removal is applied after the add within the same request.
            if (StringUtils.isNotBlank(removeGroup)) {
                kerbConfManager.removeAllowTraditionalLoginGroups(removeGroup);
            }
        }
        else {
            // users without groups
            if (kerbConfManager.getAllowTraditionalLoginGroups().size() > 0) {
                // Mirror of the switch above: leaving allow mode hands the result of
                // emptyAllowTraditionalLoginGroups to the disallow list.
                kerbConfManager.setDisallowTraditionalLoginGroups(kerbConfManager.emptyAllowTraditionalLoginGroups());
            }

            if (StringUtils.isNotBlank(addGroup)) {
                kerbConfManager.addDisallowTraditionalLoginGroups(addGroup);
            }

            if (StringUtils.isNotBlank(removeGroup)) {
                kerbConfManager.removeDisallowTraditionalLoginGroups(removeGroup);
            }
        }

        // Every active directory is rewritten on each POST, not only changed ones, so a directory
        // whose traditionalLoginEnable<id> box is absent is set to false.
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            String enableButton = req.getParameter("traditionalLoginEnable" + directory.getId());

            try {
                ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                // Copies the attributes into a new map so the flag can be set while all other
                // attributes carry over unchanged.
                HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());

                if ("on".equals(enableButton)) {
                    attrs.put("ksso.traditional.login.allowed", "true");
                }
                else {
                    attrs.put("ksso.traditional.login.allowed", "false");
                }
                builder.setAttributes(attrs);

                hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
            }
            catch (UnsupportedOperationException u) {
                // A directory that rejects the update is logged and skipped, and the loop goes on
                // to the remaining directories.
                log.error(ErrorUtils.createErrorMessage("KSSO-X7O8L3EC10", "Unable to update directory " + directory.getName()), u);
            }
        }

        // Redirects to the page so the browser reloads it with a GET instead of resubmitting the
        // form.
        resp.sendRedirect("disableLogin");
    }

    /**
     * True only when traditional login is disabled and no directory or group exception applies.
     */
    public static boolean isTraditionalLoginDisabledForAll(KerbConfManager kerbConfManager, UserLookupService userLookupService) {
        // Example: with the flag on but one entry in either group list, or one directory allowing
        // traditional login, this returns false.
        return kerbConfManager.isTraditionalLoginDisabled() && userLookupService.getDirectoriesAllowingTraditionalLogin().size() == 0 && kerbConfManager.getAllowTraditionalLoginGroups().size() == 0 && kerbConfManager.getDisallowTraditionalLoginGroups().size() == 0;
    }
}
