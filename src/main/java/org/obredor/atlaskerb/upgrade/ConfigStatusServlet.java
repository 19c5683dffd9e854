/*
 * Renders a configuration status page and lets the user trigger the config migration or confirm a
 * version change. GET renders the page with defaults only. POST reads the "action" parameter: it
 * either runs KssoUpgradeManager.doUpgrade and turns the returned messages into template data, or
 * asks KerbConfManager to record the running version. Both then render the same template. Both
 * paths end in buildModelAndRenderTemplate, where values supplied by POST win over the defaults,
 * because they are put first and the defaults use putIfAbsent.
 */
package org.obredor.atlaskerb.upgrade;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.obredor.atlaskerb.upgrade.data.UpgradeResult;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class ConfigStatusServlet extends RequireAdminServlet
{

    private static final Logger log = LoggerFactory.getLogger(ConfigStatusServlet.class);
    private final TemplateRenderer renderer;
    private final KerbConfManager kerbConfManager;
    private final KssoUpgradeManager kssoUpgradeManager;

    @Inject
    public ConfigStatusServlet(RequireAdminServletDependencyBucket bucket, KssoUpgradeManager kssoUpgradeManager) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.kssoUpgradeManager = kssoUpgradeManager;
    }

    @Override
    protected void doGet( final HttpServletRequest req, final HttpServletResponse resp )
            throws IOException {
        buildModelAndRenderTemplate(req, resp, new HashMap<>());
    }

    @Override
    protected void doPost( final HttpServletRequest req, final HttpServletResponse resp )
            throws IOException {

        // At most one flag can be true; a missing or unknown action (StringUtils.equals returns
        // false for null) leaves both false and only re-renders the page.
        boolean doUpgrade = StringUtils.equals("doUpgrade", req.getParameter("action"));
        boolean confirmVersionChange = StringUtils.equals("confirmVersionChange", req.getParameter("action"));
        Map<String, Object> additionalData = new HashMap<>();

        // Read before doUpgrade runs, because a successful upgrade rewrites the saved version;
        // this lets "upgradedFrom" show the old value, or null when none was saved.
        String savedVersion = kerbConfManager.getSavedKssoVersion().map(Version::stringValue).getOrNull();

        if (doUpgrade) {
            try {
                List<UpgradeMessage> messages = List.ofAll(kssoUpgradeManager.doUpgrade());

                // The manager appends a version-update message after the migration steps, so this
                // branch also requires that the version write succeeded.
                if (messages.forAll(UpgradeMessage::isSuccess)) {
                    additionalData.put("runningKssoVersion", KerbConfManager.getRunningKssoVersion().map(Version::stringValue).getOrNull());
                    additionalData.put("upgradedFrom", savedVersion);
                    // distinctBy gets a comparator that returns 0 only when two results share a
                    // config page URL; that is how entries pointing at the same page are treated
                    // as duplicates.
                    List<? extends UpgradeResult> upgradeResults = messages.flatMap(UpgradeMessage::getUpgradeResults).distinctBy(
                            (a, b) -> StringUtils.equals(a.getConfigPageUrl(), b.getConfigPageUrl()) ? 0 : 1);
                    additionalData.put("upgradeSuccessResults", upgradeResults.toJavaList());
                }
                else if (messages.exists(msg -> msg.getResultCode() == KssoUpgradeManager.ResultCode.VERSION_CHANGE_FAILURE)) {
                    // The manager adds VERSION_CHANGE_FAILURE only after every migration step
                    // succeeded, so this means the config was migrated but its version was not
                    // stored; the confirmVersionChange action retries that write.
                    additionalData.put("versionChangeFailure", true);
                }
                else {
                    // Only the failing entries of failing messages are kept, deduplicated by page
                    // name here rather than by URL.
                    List<? extends UpgradeResult> upgradeResults = messages.filter(UpgradeMessage::isFailure)
                            .flatMap(message -> message.getUpgradeResults().filter(UpgradeResult::isFailure))
                            .distinctBy(
                                    (a, b) -> StringUtils.equals(a.getConfigPageName(), b.getConfigPageName()) ? 0 : 1);

                    additionalData.put("upgradeFailedResults", upgradeResults.toJavaList());
                    // Can be false even though some message failed, when no failing per-entry
                    // result was collected.
                    additionalData.put("upgradeFailed", upgradeResults.size() > 0);
                }

                // Joins every message text with ", ", so messages A, B and C become "A, B, C"; an
                // empty list would give "".
                additionalData.put("upgradeMessage", messages.map(UpgradeMessage::getMessage).intersperse(", ").foldLeft("", String::concat));
            } catch (Exception e) {
                // Rethrown unchecked with the cause attached, so the request fails instead of
                // rendering a half-filled page.
                throw new RuntimeException("Encountered a failure during upgrade. Please contact support.", e);
            }
        } else if (confirmVersionChange) {
            try {
                kerbConfManager.updateKssoVersionInConfig();
            } catch (Exception e) {
                // Unlike the upgrade branch, a failed version write is reported on the page rather
                // than thrown.
                additionalData.put("persistentVersionError", true);
            }
        }

        buildModelAndRenderTemplate(req, resp, additionalData);
    }

    private void buildModelAndRenderTemplate(final HttpServletRequest req, final HttpServletResponse resp, Map<String, Object> additionalData) throws IOException {
        final Map<String, Object> model = newModel( req );
        boolean isKssoUpgradeNeeded = this.kssoUpgradeManager.isKssoConfigMigrationNeeded();
        model.putAll(additionalData);
        // putIfAbsent keeps anything the POST set; for example, after a failed upgrade the POST's
        // failed results are shown instead of the persisted failures.
        model.putIfAbsent("upgradeOk", !isKssoUpgradeNeeded && !kerbConfManager.hasUpgradeFailures());
        model.putIfAbsent("needsUpgrade", isKssoUpgradeNeeded);
        // Uses the same page-name comparator as the POST failure branch, so both sources
        // deduplicate alike.
        model.putIfAbsent("upgradeFailedResults", kerbConfManager.getUpgradeFailures().distinctBy((a, b) -> StringUtils.equals(a.getConfigPageName(), b.getConfigPageName()) ? 0 : 1).toJavaList());
        model.putIfAbsent("upgradeFailed", kerbConfManager.hasUpgradeFailures());

        // Plain put, so these navigation keys always override additionalData.
        model.put("menuItem", "configStatus");
        model.put("topMenu", "dashboard");

        // The content type is set before getWriter is called so the writer is created for HTML.
        resp.setContentType( "text/html" );
        renderer.render( "templates/atlaskerb/config-status.vm", model, resp.getWriter() );
    }

}
