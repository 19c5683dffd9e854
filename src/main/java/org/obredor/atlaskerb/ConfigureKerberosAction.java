/*
 * Main Kerberos configuration page. GET redirects to the setup page when no keytab file is
 * configured or the path is not an existing regular file. Otherwise it loads the keytab entries,
 * realms, license and login-scope flags from KerbConfManager and renders configure.vm. POST only
 * acts on resetconfig and always redirects back to config.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class ConfigureKerberosAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public ConfigureKerberosAction(final RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final File file = kerbConfManager.getKeytabFile();

        String keytabFile = file == null ? null : file.getAbsolutePath();

        Map<String, Object> model = newModel(req);

        model.put("menuItem", "config");
        model.put("topMenu", "Kerberos");

        model.put("displayName", applicationProperties.getDisplayName());

        model.put("keytabFile", keytabFile);
        if (file == null || !file.exists() || !file.isFile()) {
            resp.sendRedirect("setup");
        }
        else {
            model.put("keytabFileExists", true);

            // Realms are added only when the keytab yields at least one, so the template sees a
            // missing entry rather than an empty set.
            Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
            model.put("keytab", keytab);
            Set<String> realms = keytab.realms();
            if (!realms.isEmpty()) {
                model.put("realms", realms);
            }
        }

        // The specification version parses as a float: "1.6" gives 1.6 and is flagged as outdated,
        // while "1.8" gives 1.8 and "11" gives 11.0, and neither is flagged.
        float specificationVersion = Float.parseFloat(System.getProperty("java.specification.version"));
        if (specificationVersion < 1.7F) {
            model.put("outdatedJava", System.getProperty("java.specification.version"));
        }
        // getLicense returns an Option, so the license entry appears only when one is defined.
        if (kerbConfManager.getLicenseManager().getLicense().isDefined()) {
            model.put("license", kerbConfManager.getLicenseManager().getLicense().get());
        }

        model.put("kerberosEnabled", kerbConfManager.isKerberosEnabled());
        // The kerberosDisabledForAll flag is true only when no directory allows Kerberos login and
        // both the allow and disallow group lists are empty; userLookupService is inherited from
        // RequireAdminServlet.
        model.put(
                "kerberosDisabledForAll",
                userLookupService.getDirectoriesAllowingKerberosLogin().size() == 0 &&
                kerbConfManager.getAllowKerberosLoginGroups().size() == 0 &&
                kerbConfManager.getDisallowKerberosLoginGroups().size() == 0);

        resp.setContentType("text/html");

        renderer.render("templates/atlaskerb/configure.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        if (req.getParameter("resetconfig") != null) {
            kerbConfManager.resetConfiguration();
        }

        resp.sendRedirect("config");
    }

}
