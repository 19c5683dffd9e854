/*
 * Admin page for switching Kerberos login on or off globally, restricting it by group, and
 * allowing it per user directory. Group rules work in one of two modes, an allow list or a
 * disallow list, both stored in KerbConfManager. The per-directory switch is the
 * ksso.kerberos.login.allowed attribute, written through the Crowd directory service. doGet either
 * answers a group search as JSON or renders disable.vm; doPost saves every setting from one form
 * and redirects back.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.saml.IdpGroupsServlet;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class DisableKerberosAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    public DisableKerberosAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String query = req.getParameter("query");
        // A query parameter turns the request into a group lookup that writes JSON and skips the
        // page entirely.
        if (query != null) {
            IdpGroupsServlet.printGroupsAsJson(resp, query, userManager);
        } else {
            Map<String, Object> model = newModel(req);
            model.put("topMenu", "Kerberos");
            model.put("menuItem", "disable");
            // The model holds the inverse of the enabled flag, because the form presents a
            // "disable" checkbox.
            model.put("disable", !kerbConfManager.isKerberosEnabled());
            model.put("directories", userLookupService.getActiveUserDirectories());
            model.put("KSSO_KERBEROS_LOGIN_ALLOWED", "ksso.kerberos.login.allowed");

            // A non-empty disallow list decides the mode: its groups are shown and the allow
            // option is unselected. Otherwise the allow list is shown, even when it is empty.
            if (kerbConfManager.getDisallowKerberosLoginGroups().size() > 0) {
                model.put("allowGroupsSelected", false);
                model.put("groups", kerbConfManager.getDisallowKerberosLoginGroups());
            } else {
                model.put("allowGroupsSelected", true);
                model.put("groups", kerbConfManager.getAllowKerberosLoginGroups());
            }

            if (kerbConfManager.getDisallowKerberosLoginGroups().size() > 0) {
                model.put("allowGroupsSelected", false);
                model.put("groups", kerbConfManager.getDisallowKerberosLoginGroups());
            } else {
                model.put("allowGroupsSelected", true);
                model.put("groups", kerbConfManager.getAllowKerberosLoginGroups());
            }
            resp.setContentType("text/html");

            renderer.render("templates/atlaskerb/disable.vm", model, resp.getWriter());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // An unchecked disable checkbox sends no parameter, so a missing value leaves Kerberos
        // enabled or turns it on.
        kerbConfManager.setKerberosEnabled(req.getParameter("disable") == null);
        // Only the added group name is trimmed; the removal name is used exactly as submitted.
        String addGroup = StringUtils.trim(req.getParameter("addGroup"));
        String removeGroup = req.getParameter("removeGroup");

        // Any other value of usersInGroups, including none at all, selects disallow mode.
        if ("usersInGroupsSelected".equals(req.getParameter("usersInGroups"))) {
            // When allow mode is chosen while disallow groups exist, the value returned by
            // emptyDisallowKerberosLoginGroups is stored as the allow list. This happens before
            // the add and remove steps run.
            if (kerbConfManager.getDisallowKerberosLoginGroups().size() > 0) {
                kerbConfManager.setAllowKerberosLoginGroups(kerbConfManager.emptyDisallowKerberosLoginGroups());
            }
            // Blank names are ignored, so a request can change the mode or the directory switches
            // without touching either list.
            if (StringUtils.isNotBlank(addGroup)) {
                kerbConfManager.addAllowKerberosLoginGroups(addGroup);
            }
            if (StringUtils.isNotBlank(removeGroup)) {
                kerbConfManager.removeAllowKerberosLoginGroups(removeGroup);
            }
        } else {
            // Mirrors the allow branch: the value returned by emptyAllowKerberosLoginGroups
            // becomes the disallow list, and then the add and remove steps are applied to it.
            if (kerbConfManager.getAllowKerberosLoginGroups().size() > 0) {
                kerbConfManager.setDisallowKerberosLoginGroups(kerbConfManager.emptyAllowKerberosLoginGroups());
            }
            if (StringUtils.isNotBlank(addGroup)) {
                kerbConfManager.addDisallowKerberosLoginGroups(addGroup);
            }
            if (StringUtils.isNotBlank(removeGroup)) {
                kerbConfManager.removeDisallowKerberosLoginGroups(removeGroup);
            }
        }

        // Unlike the default-groups page, this loop updates every active directory, including
        // Crowd and internal ones. An unchecked box stores "false" for that directory.
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            String enableButton = req.getParameter("kerberosLoginEnable" + directory.getId());
            try {
                ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                HashMap<String, String> attrs = new HashMap<String, String>(directory.getAttributes());

                if ("on".equals(enableButton)) {
                    attrs.put("ksso.kerberos.login.allowed", "true");
                } else {
                    attrs.put("ksso.kerberos.login.allowed", "false");
                }
                builder.setAttributes(attrs);
                hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
            } catch (UnsupportedOperationException u) {
                // The failure is logged with a fixed error code, and the remaining directories are
                // still updated.
                log.error(ErrorUtils.createErrorMessage("KSSO-X7O8L3EC11", "Unable to update directory " + directory.getName()), u);
            }
        }
        // Redirects to the GET view so a reload does not repeat the POST.
        resp.sendRedirect("disable");
    }

}
