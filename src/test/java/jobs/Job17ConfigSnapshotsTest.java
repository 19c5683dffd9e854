/*
 * Tests config snapshots of the plug-in's settings and home files, made from the snapshots pages
 * and from the REST API. Snapshot file names are taken from the list page with OpsPages.first and
 * a regex on the table cell. Restoring from the page takes two posts: one with only the file name
 * renders a confirmation, and one with "restore" performs it and redirects. After each test the
 * disabled user agents and REST restriction are reset, the snapshots directory is emptied and the
 * marker file in the host's home is deleted.
 */
package jobs;

import static jobs.OpsPages.adminPost;
import static jobs.OpsPages.first;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SnapshotService;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;

import testsupport.Host;

@DisplayName("Job 17: config snapshots")
class Job17ConfigSnapshotsTest {
    /**
     * REST base for listing, creating (POST) and restoring (POST /restore/{id}) snapshots.
     */
    private static final String REST = "/rest/ksso/1.0/config/snapshot";
    private final Host.Client admin = Host.client().login("admin", "admin");
    private final KerbConfManager conf = Host.bean(KerbConfManager.class);
    /**
     * A file in the host's home directory, used to check that a restore brings home files back as
     * well as settings.
     */
    private final File marker = new File(Host.bean(HostAppFactory.class).getInstance().getHomeDirectory(), "snapshot-marker.txt");

    @AfterEach
    void reset() throws Exception {
        conf.setCustomDisabledUserAgents(new String[0]);
        conf.setRestApiRestrictedToApiTokens(false, false);
        FileUtils.cleanDirectory(Host.bean(SnapshotService.class).getSnapshotsDirectory());
        Files.deleteIfExists(marker.toPath());
    }

    @Test
    void snapshotFromThePageIsListedAndRestoresSettingsAndHomeFiles() throws Exception {
        conf.setCustomDisabledUserAgents(new String[] {"SnapBot"});
        FileUtils.writeStringToFile(marker, "kept", StandardCharsets.UTF_8);

        assertEquals(302, adminPost(admin, "create-snapshot", "create", "Create", "description", "before change").statusCode());
        String list = admin.get(Host.PLUGIN + "/snapshots").body();
        assertTrue(list.contains("<td>before change</td>"), list);
        // Captures the zip name shown in the list, e.g. "sso-snapshot-….zip", for the restore
        // posts.
        String filename = first(list, "<td>(sso-snapshot-[^<]+\\.zip)</td>");

        // Settings and file are both changed after the snapshot, so the asserts below pass only if
        // the restore brought them back.
        conf.setCustomDisabledUserAgents(new String[] {"Other"});
        Files.delete(marker.toPath());

        // Posting only the file name shows the confirmation with the snapshot's description and a
        // restore button; nothing is restored yet.
        HttpResponse<String> confirm = adminPost(admin, "restore-snapshot", "filename", filename);
        assertTrue(confirm.body().contains("Description: before change") && confirm.body().contains("name=\"restore\""), confirm.body());
        HttpResponse<String> restored = adminPost(admin, "restore-snapshot", "filename", filename, "restore", "Restore");
        assertEquals(302, restored.statusCode());
        assertTrue(restored.headers().firstValue("Location").orElse("").endsWith("snapshots?restored"));

        assertArrayEquals(new String[] {"SnapBot"}, conf.getIpRestrictionConfig().getCustomDisabledUserAgents());
        assertEquals("kept", FileUtils.readFileToString(marker, StandardCharsets.UTF_8));
    }

    @Test
    void restoringASnapshotOfAnEmptyHomeKeepsTheHomeDirectory() throws Exception {
        File home = marker.getParentFile();
        // The home is copied aside and emptied so the snapshot holds no files; the finally block
        // copies it back and removes the copy.
        File aside = new File(home.getParentFile(), home.getName() + "_aside");
        home.mkdirs();
        FileUtils.copyDirectory(home, aside);
        try {
            FileUtils.cleanDirectory(home);
            adminPost(admin, "create-snapshot", "create", "Create", "description", "empty home");
            String filename = first(admin.get(Host.PLUGIN + "/snapshots").body(), "<td>(sso-snapshot-[^<]+\\.zip)</td>");
            assertEquals(302, adminPost(admin, "restore-snapshot", "filename", filename, "restore", "Restore").statusCode());
            // A snapshot of an empty home still leaves the home directory in place when it is
            // restored.
            assertTrue(home.isDirectory(), "the home directory is still there");
        } finally {
            FileUtils.copyDirectory(aside, home);
            FileUtils.deleteDirectory(aside);
        }
    }

    @Test
    void restoringASnapshotChangesTheRestRestrictionsAtOnce() {
        // REST is restricted to API tokens and the snapshot is taken while no token endpoint is
        // listed.
        conf.setRestApiRestrictedToApiTokens(true, false);
        adminPost(admin, "create-snapshot", "create", "Create", "description", "no endpoints");
        // Listing ping as a token-only endpoint makes alice's session call fail with 403.
        Host.bean(TokenEndpointService.class).addRestApiTokenEndpoint("/ksso/1.0/ping");
        Host.Client alice = Host.client().login("alice", "alice");
        assertEquals(403, alice.get("/rest/ksso/1.0/ping").statusCode());

        String filename = first(admin.get(Host.PLUGIN + "/snapshots").body(), "<td>(sso-snapshot-[^<]+\\.zip)</td>");
        assertEquals(302, adminPost(admin, "restore-snapshot", "filename", filename, "restore", "Restore").statusCode());
        // Right after the restore, without a restart, the endpoint list from the snapshot applies
        // and ping answers 200.
        assertEquals(200, alice.get("/rest/ksso/1.0/ping").statusCode());
    }

    @Test
    void restApiCreatesListsAndRestoresForSystemAdminsOnly() throws Exception {
        conf.setCustomDisabledUserAgents(new String[] {"RestBot"});
        HttpResponse<String> created = admin.send("POST", REST + "?description=via%20rest", null, null);
        assertEquals(200, created.statusCode(), created.body());
        assertTrue(created.body().contains("sso-snapshot-"), created.body());

        HttpResponse<String> listed = admin.get(REST);
        assertEquals(200, listed.statusCode(), listed.body());
        // The listing is a JSON array, and its first entry is the only snapshot made so far.
        JSONObject snapshot = new JSONArray(listed.body()).getJSONObject(0);
        assertEquals("via rest", snapshot.getString("description"));

        conf.setCustomDisabledUserAgents(new String[0]);
        Thread.sleep(1100); // snapshot names have a resolution of one second
        // makeSnapshot=true takes a safety snapshot before restoring; without the pause it could
        // get the same name as the snapshot being restored.
        HttpResponse<String> restored = admin.send("POST", REST + "/restore/" + snapshot.getString("id") + "?makeSnapshot=true", "application/json", "{}");
        assertEquals(200, restored.statusCode(), restored.body());
        assertArrayEquals(new String[] {"RestBot"}, conf.getIpRestrictionConfig().getCustomDisabledUserAgents());
        // Two entries: the one made through REST and the safety snapshot.
        assertEquals(2, new JSONArray(admin.get(REST).body()).length(), "the safety snapshot taken before restoring");

        // An id that is not listed gets 404; the non-admin alice gets 401 on listing, creating and
        // the list page.
        assertEquals(404, admin.send("POST", REST + "/restore/sso-snapshot-none", "application/json", "{}").statusCode());
        Host.Client alice = Host.client().login("alice", "alice");
        assertEquals(401, alice.get(REST).statusCode());
        assertEquals(401, alice.send("POST", REST, null, null).statusCode());
        assertEquals(401, alice.get(Host.PLUGIN + "/snapshots").statusCode());
    }

    @Test
    void onlyListedSnapshotNamesAreRestoredOrDeleted() {
        adminPost(admin, "create-snapshot", "create", "Create", "description", "x");
        String filename = first(admin.get(Host.PLUGIN + "/snapshots").body(), "<td>(sso-snapshot-[^<]+\\.zip)</td>");
        // A name with a path prefix and a changed suffix is not a listed snapshot, so the page
        // redirects back to the list instead of confirming.
        HttpResponse<String> outside = adminPost(admin, "restore-snapshot", "filename", "../../" + filename + ".other");
        assertEquals(302, outside.statusCode());
        assertTrue(outside.headers().firstValue("Location").orElse("").endsWith("snapshots"));

        // The "../" prefix is dropped, so the delete removes the listed file of that name.
        assertEquals(302, adminPost(admin, "snapshots", "filename", "../" + filename, "delete", "Delete").statusCode());
        assertFalse(admin.get(Host.PLUGIN + "/snapshots").body().contains(filename), "getName keeps only the listed file name");
    }
}
