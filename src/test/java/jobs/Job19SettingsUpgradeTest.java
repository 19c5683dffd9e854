/*
 * Tests the migration of stored settings when the version saved with them is older than the
 * running plug-in. It drives the migration through the host's upgrade task, through the
 * config-status page's actions, through KssoUpgradeManager directly, and through a restart of a
 * separate host on its own home. storedBy changes only the saved version, which is enough to mark
 * the settings as needing migration. After each test the CSRF origin check is turned off, the
 * saved version is updated and the snapshots directory is deleted.
 */
package jobs;

import static jobs.OpsPages.adminPost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SnapshotService;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.obredor.atlaskerb.utils.Version;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import hoststub.Launcher;
import testsupport.Host;

@DisplayName("Job 19: upgrade of stored settings")
class Job19SettingsUpgradeTest {
    private static final String STATUS = "/rest/ksso/1.0/status";
    private final KerbConfManager conf = Host.bean(KerbConfManager.class);
    private final Host.Client admin = Host.client().login("admin", "admin");
    /**
     * Version of the running plug-in; each upgrade or confirmation below must leave this as the
     * saved version.
     */
    private final String running = KerbConfManager.getRunningKssoVersion().get().stringValue;

    @AfterEach
    void reset() throws Exception {
        conf.setCsrfOriginCheckEnabled(false);
        // Undoes storedBy so the next test doesn't start with a pending migration.
        conf.updateKssoVersionInConfig();
        FileUtils.deleteDirectory(Host.bean(SnapshotService.class).getSnapshotsDirectory());
    }

    @Test
    void hostsUpgradeTaskMigratesSettingsStoredByAnOlderVersion() throws Exception {
        storedBy("5.0.0"); // before the CSRF origin check of 5.5.2
        // With an older saved version, both the status endpoint and the config-status page report
        // that a migration is needed.
        assertTrue(admin.get(STATUS).body().contains("\"isKssoConfigUpdateNeeded\":true"), admin.get(STATUS).body());
        assertTrue(admin.get(Host.PLUGIN + "/config-status").body().contains("<td>needsUpgrade</td><td>true"));

        // The task is made by class name through the host's module factory, the way the host would
        // run it.
        PluginUpgradeTask task = (PluginUpgradeTask) Host.get().modules.create("org.obredor.atlaskerb.upgrade.KssoUpgradeTask");
        assertEquals("no.obredor.kerberosauth.kerberosauth-plugin", task.getPluginKey());
        Collection<Message> messages = task.doUpgrade();
        // Each message the task returns must report success.
        assertTrue(messages.stream().allMatch(m -> ((UpgradeMessage) m).isSuccess()), messages.toString());

        assertTrue(conf.isCsrfOriginCheckEnabled(), "settings now in the form the running version reads");
        assertEquals(running, conf.getSavedKssoVersion().get().stringValue);
        assertTrue(admin.get(STATUS).body().contains("\"isKssoConfigUpdateNeeded\":false"));
        // The task made a backup snapshot first, whose description names both versions.
        assertTrue(Host.bean(SnapshotService.class).getSnapshots().stream()
                .anyMatch(s -> s.getDescription().equals("Backup before upgrade of config from version 5.0.0 to " + running)));
        assertTrue(admin.get(Host.PLUGIN + "/config-status").body().contains("<td>upgradeOk</td><td>true"));
    }

    @Test
    void statusPageRunsTheUpgradeOrOnlyConfirmsTheVersion() throws Exception {
        storedBy("4.2.0");
        Properties before = new Properties();
        before.putAll(conf.getSettings());
        Properties version4 = (Properties) before.clone();
        // A version 4 address entry given as a prefix; the migration turns it into the regex
        // checked below.
        version4.setProperty("ipblacklist", "10.0."); // a version 4 prefix entry
        conf.restoreSettings(version4);
        HttpResponse<String> upgraded = adminPost(admin, "config-status", "action", "doUpgrade");
        assertTrue(upgraded.body().contains("<td>upgradedFrom</td><td>4.2.0"), upgraded.body());
        assertTrue(upgraded.body().contains("Updated version in config"), upgraded.body());
        assertTrue(conf.isCsrfOriginCheckEnabled());
        // Worked example: prefix "10.0." becomes an anchored regex with escaped dots and a
        // trailing [\d\.]* for the rest of the address.
        assertEquals("^10\\.0\\.[\\d\\.]*$", conf.getSettings().get("version5ipBlockedlist"));
        conf.restoreSettings(before);

        conf.setCsrfOriginCheckEnabled(false);
        storedBy("5.1.0");
        // Confirming only writes the running version as saved: the result is OK but the origin
        // check stays off.
        HttpResponse<String> confirmed = adminPost(admin, "config-status", "action", "confirmVersionChange");
        assertTrue(confirmed.body().contains("<td>upgradeOk</td><td>true"), confirmed.body());
        assertEquals(running, conf.getSavedKssoVersion().get().stringValue);
        assertFalse(conf.isCsrfOriginCheckEnabled(), "confirming skips the migration");
    }

    @Test
    void versionRulesAndAdminOnlyStatus() {
        storedBy(running);
        // When saved and running versions match, no migration is needed and doUpgrade reports it
        // is already up to date.
        assertFalse(Host.bean(KssoUpgradeManager.class).isKssoConfigMigrationNeeded(), "same version");
        assertTrue(Host.bean(KssoUpgradeManager.class).doUpgrade().get(0).getMessage().endsWith("Configuration is already up to date."));

        // 4.3.0 to 5.0.0 counts as having old API tokens; 4.3.1 to 5.0.0 and 4.2.0 to 4.3.0 do
        // not.
        assertTrue(KssoUpgradeManager.versionBeforeUpgradeHasOldApiTokens(new Version("4.3.0"), new Version("5.0.0")));
        assertFalse(KssoUpgradeManager.versionBeforeUpgradeHasOldApiTokens(new Version("4.3.1"), new Version("5.0.0")));
        assertFalse(KssoUpgradeManager.versionBeforeUpgradeHasOldApiTokens(new Version("4.2.0"), new Version("4.3.0")));

        // The non-admin bob gets 401 from the status endpoint.
        assertEquals(401, Host.client().login("bob", "bob").get(STATUS).statusCode());
    }

    /**
     * The host keeps settings and entities in its home: after a restart on the same home a setting saved on a page and
     * an API token are there, and the upgrade task at start converts the settings an older version stored. A host on
     * another home (the shared one) has none of it.
     */
    @Test
    void restartOnTheSameHomeKeepsWhatWasStored() throws Exception {
        // A separate home, so the restarts don't touch the shared host's stored state.
        File home = Files.createTempDirectory("host-home-restart").toFile();
        String tokens = Host.PLUGIN + "/api-tokens-user";
        Launcher host = Host.start("jira", false, home);
        try {
            Host.licensed(host, true);
            // Turns API tokens on for all users so alice can create one that must survive the
            // restart.
            assertEquals(200, adminPost(new Host.Client(host.baseUrl).login("admin", "admin"), "api-tokens-main",
                    "setApiTokens", "1", "apiTokens", "on", "apiTokenUserPermission", "ALL_USERS").statusCode());
            assertEquals(200, new Host.Client(host.baseUrl).login("alice", "alice").post(tokens, Map.of("tokenName", "kept", "validFor", "-1")).statusCode());
            // Saved as if by 5.0.0, so the upgrade task runs when the host starts again on this
            // home.
            host.spring.getBean(KerbConfManager.class).setCsrfOriginCheckEnabled(false);
            host.spring.getBean(KerbConfManager.class).setKssoVersion("5.0.0"); // before the CSRF origin check of 5.5.2
        } finally {
            // Stopped in finally, so a failed assertion does not leave the host running.
            Host.stop(host);
        }
        host = Host.start("jira", false, home);
        try {
            Host.licensed(host, true);
            String listed = new Host.Client(host.baseUrl).login("alice", "alice").get(tokens).body();
            assertTrue(listed.contains(">kept<"), listed);
            // Origin check on and running version saved, showing the migration ran at start.
            assertTrue(host.spring.getBean(KerbConfManager.class).isCsrfOriginCheckEnabled());
            assertEquals(running, host.spring.getBean(KerbConfManager.class).getSavedKssoVersion().get().stringValue);
            // The shared host, on another home, has no token named kept.
            assertTrue(Host.bean(ApiTokenService.class).findAllTokens().stream().noneMatch(t -> t.getAlias().equals("kept")));
        } finally {
            Host.stop(host);
        }
    }

    /**
     * Only the saved version changes; the settings themselves stay as they are.
     */
    private void storedBy(String version) {
        conf.setKssoVersion(version);
    }
}
