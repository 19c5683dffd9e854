/*
 * Lets an admin switch a default-groups flag on each active user directory that is neither a Crowd
 * nor an internal directory. doGet lists the directories for defaultGroupsFromLdap.vm and passes
 * the attribute name so the form can read each directory's current flag. doPost writes the flag
 * back as a directory attribute through the host application's Crowd directory service, then
 * redirects to the GET page.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class DefaultGroupsFromLdapAction extends RequireAdminServlet {

    private final TemplateRenderer  renderer;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    /**
     * Directory attribute name whose value this servlet sets to the text "true" or "false".
     */
    protected static final String DEFAULT_GROUPS_STRING = "ksso.default.groups.enabled";
    private final HostApp hostApp;
    private final Logger log = LoggerFactory.getLogger(getClass());

    public DefaultGroupsFromLdapAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        this.hostApp = bucket.getHostAppFactory().getInstance();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String,Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "defaultGroupsFromLdap");
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("displayName", this.applicationProperties.getDisplayName());
        model.put("directories", userLookupService.getActiveUserDirectories());
        model.put("DEFAULT_GROUPS_STRING", DEFAULT_GROUPS_STRING);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/defaultGroupsFromLdap.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            // Crowd and internal directories are skipped, so their attributes are never rewritten
            // here.
            if (directory.getType() != DirectoryType.CROWD && directory.getType() != DirectoryType.INTERNAL) {
                // A checked checkbox named with the directory id, e.g. defaultGroupsEnable42,
                // submits "on". An unchecked one sends nothing, which leads to the false branch.
                String enableButton = req.getParameter("defaultGroupsEnable" + directory.getId());
                try {
                    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                    // Edits go into a copy of the attribute map. The builder uses that copy to
                    // produce the new directory passed to updateDirectory.
                    HashMap<String, String> attrs = new HashMap<String, String>(directory.getAttributes());

                    // The flag becomes true only if the box is checked and the directory already
                    // has a non-blank autoAddGroups attribute. A checked box on a directory
                    // without that attribute still stores "false".
                    if ("on".equals(enableButton) && StringUtils.isNotBlank(directory.getAttributes().get("autoAddGroups"))) {
                        attrs.put(DEFAULT_GROUPS_STRING,"true");
                    } else {
                        attrs.put(DEFAULT_GROUPS_STRING, "false");
                    }

                    builder.setAttributes(attrs);
                    hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
                } catch (UnsupportedOperationException u) {
                    log.error("Unable to update directory " + directory.getName(), u);
                }
            }
        }
        // The relative redirect sends the browser back to the GET view, so reloading the page does
        // not resubmit the form.
        resp.sendRedirect("defaultGroupsFromLdap");
    }
}
