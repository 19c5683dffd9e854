/*
 * Builds, lists and restores ZIP snapshots of the host application's home directory, kept in a
 * directory beside it. A snapshot holds a SNAPSHOT/ folder with metadata and with the plugin
 * settings gathered from the conf managers, API tokens and endpoint restrictions, followed by
 * every regular file of the home under its relative path. getSnapshots reopens each ZIP to build
 * SnapshotInfo objects, and the lookup methods search that list by file name, so only files it
 * lists can be found. restoreFromFile unpacks a ZIP beside the home, swaps it in by renaming, then
 * pushes the saved settings back and notifies the API server.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import io.vavr.control.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.springframework.stereotype.Component;

/**
 * Responsible for creating, storing and restoring snapshots of the host application's home directory as ZIP files.
 * All snapshots are stored in a sibling directory named <home directory>_snapshots.
 * <p>
 * The plugin settings of the conf managers, API tokens and endpoint restrictions are stored in the snapshot as well.
 */
@Component
public class SnapshotService {

    /**
     * Entry names starting with this prefix are snapshot bookkeeping, not home files. Restore
     * never unpacks them, and getSnapshots leaves them out of the path list.
     */
    public static final String SNAPSHOT_DIR = "SNAPSHOT/";
    public static final String PLUGIN_SETTINGS_PROPERTIES = SNAPSHOT_DIR + "plugin-settings.properties";
    public static final String SNAPSHOT_PROPERTIES = SNAPSHOT_DIR + "snapshot.properties";

    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ConnectorConfManager connectorConfManager;
    private final ApiServerConfManager apiServerConfManager;
    private final ApiServer apiServer;
    private final ApplicationProperties applicationProperties;
    private final ApiTokenService apiTokenService;
    private final TokenEndpointService tokenEndpointService;

    @Inject
    public SnapshotService(@ComponentImport ApplicationProperties applicationProperties,
                           HostAppFactory hostAppFactory,
                           KerbConfManager kerbConfManager,
                           IdpConfManager idpConfManager,
                           ConnectorConfManager connectorConfManager,
                           ApiServerConfManager apiServerConfManager,
                           ApiServer apiServer, ApiTokenService apiTokenService, TokenEndpointService tokenEndpointService) {

        this.hostApp = hostAppFactory.getInstance();
        this.kerbConfManager = kerbConfManager;
        this.idpConfManager = idpConfManager;
        this.connectorConfManager = connectorConfManager;
        this.apiServerConfManager = apiServerConfManager;
        this.apiServer = apiServer;
        this.applicationProperties = applicationProperties;
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
    }

    public void restoreFromFile(File snapshotFile, boolean makeSnapshot) {
        if (makeSnapshot) {
            // The safety snapshot goes to the snapshots directory, which sits beside the home, so
            // it survives the home being replaced below.
            createSnapshot("Before restore of " + snapshotFile.getName());
        }

        File homeDirectory = hostApp.getHomeDirectory();
        // For a home at /data/home this is /data/home_restore, and the old home is parked at
        // /data/home_oldhome.
        File unpackDir = new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_restore");
        File oldHomeDir = new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_oldhome");

        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(snapshotFile));
            ZipEntry entry = null;
            Properties props = new Properties();
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // The settings entry is read into props and applied only after the files are
                    // in place; snapshot.properties and any other SNAPSHOT/ entry are skipped.
                    if (entry.getName().equals(PLUGIN_SETTINGS_PROPERTIES)) {
                        props.load(in);
                    } else if (!entry.getName().startsWith(SNAPSHOT_DIR)) {
                        File file = new File(unpackDir, entry.getName());
                        // Skip entries that would be written outside the unpack directory
                        if (!file.getCanonicalPath().startsWith(unpackDir.getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        // Parents are created as needed because entries name files, not
                        // directories. Files.copy reads only to the end of the current entry, and
                        // it throws if the target already exists, for instance when the ZIP
                        // repeats a name.
                        file.getParentFile().mkdirs();
                        Files.copy(in, file.toPath());
                    }
                }
            }

            // Clears any leftover _oldhome so the rename below has a free target.
            FileUtils.deleteDirectory(oldHomeDir);
            // If the unpacked directory cannot be moved into place, the old home is moved back and
            // the restore fails.
            unpackDir.mkdirs();
            // The swap is two directory renames within the same parent rather than a copy. Because
            // the unpack directory was created just above, a ZIP with no home entries yields an
            // empty home.
            homeDirectory.renameTo(oldHomeDir);
            if (!unpackDir.renameTo(homeDirectory)) {
                oldHomeDir.renameTo(homeDirectory);
                throw new IOException("Could not move " + unpackDir + " to " + homeDirectory);
            }
            // Only reached once the new home is in place, so the old one can go.
            FileUtils.deleteDirectory(oldHomeDir);

            // Taken before the restoreSettings calls, so it runs while the pre-restore settings
            // are still in effect.
            List<Directory> needsUpdate = apiServer.findConnectorDirectoriesToUpdate();

            // Each receives the whole merged props, because getDbSettings wrote them as one flat
            // set with apiTokens and restrictAPIEndpoints as separate keys.
            kerbConfManager.restoreSettings(props);
            idpConfManager.restoreSettings(props);
            connectorConfManager.restoreSettings(props);
            apiServerConfManager.restoreSettings(props);
            apiTokenService.restoreTokens(props);
            tokenEndpointService.restoreEndpoints(props);

            // Caches and the API server are refreshed only after all settings are restored, so
            // they see the restored values.
            kerbConfManager.flushCaches();
            apiServer.configChanged(apiServerConfManager.getConfig());
            apiServer.updateConnectorDirectories(needsUpdate, apiServerConfManager.getCrowdServerUrl());

            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // On success unpackDir has already been renamed away and nothing is left to delete; on
            // failure this removes a partial extraction.
            try {
                FileUtils.deleteDirectory(unpackDir);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes to a temporary file first and renames it to its timestamped name only after the ZIP
     * is closed, so getSnapshots, which lists only .zip names, doesn't pick up the file while it
     * is being written. Returns the final file, and I/O errors surface as RuntimeException.
     */
    public File createSnapshot(String description) {
        SnapshotInfo snapshotInfo = getSnapshotInfo(description);

        File homeDirectory = hostApp.getHomeDirectory();
        File snapshotsDirectory = getSnapshotsDirectory();
        File tempFile = new File(snapshotsDirectory, "_snapshot_zip.tmp");
        tempFile.getParentFile().mkdirs();
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tempFile));

            writeMetadata(out, snapshotInfo);

            writeDbSettings(out);

            if (homeDirectory.exists()) {
                // Only regular files are visited, so empty directories are not recorded and do not
                // come back on restore. Entry names are paths relative to the home, e.g.
                // conf/app.xml.
                Files.walkFileTree(homeDirectory.toPath(), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                        ZipEntry entry = new ZipEntry(homeDirectory.toPath().relativize(path).toString());
                        out.putNextEntry(entry);
                        Files.copy(path, out);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }

            out.close();
            String filename = filename();
            File snapshotFile = new File(tempFile.getParentFile(), filename);
            tempFile.renameTo(snapshotFile);
            return snapshotFile;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // After a successful rename the temp file no longer exists and this does nothing;
            // otherwise it removes the partial ZIP.
            tempFile.delete();
        }
    }

    @NotNull
    private SnapshotInfo getSnapshotInfo(String description) {
        String displayName = applicationProperties.getDisplayName();
        String version = applicationProperties.getVersion();
        new PluginKey();
        return new SnapshotInfo(displayName,
                version,
                PluginKey.getVersion(),
                applicationProperties.getBaseUrl(UrlMode.ABSOLUTE),
                System.currentTimeMillis(),
                description,
                filename());
    }

    @NotNull
    public String filename() {
        // The name has one-second resolution, for example sso-snapshot-<date>-14_05_09.zip at
        // 14:05:09, so two snapshots taken within the same second get the same name.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss");
        return "sso-snapshot-" + df.format(new Date()) + ".zip";
    }

    private void writeDbSettings(ZipOutputStream out) throws IOException {
        ZipEntry propsFile = new ZipEntry(PLUGIN_SETTINGS_PROPERTIES);
        out.putNextEntry(propsFile);
        Properties props = getDbSettings();
        props.store(out, null);
    }

    private void writeMetadata(ZipOutputStream out, SnapshotInfo snapshotInfo) throws IOException {
        ZipEntry propsFile = new ZipEntry(SNAPSHOT_PROPERTIES);
        out.putNextEntry(propsFile);
        Properties settings = snapshotInfo.getProperties();
        settings.store(out, null);
    }

    /**
     * putAll merges the four managers' maps, so a key present in more than one of them keeps the
     * value from the later manager.
     */
    private Properties getDbSettings() {
        Properties props = new Properties();
        props.putAll(kerbConfManager.getSettings());
        props.putAll(idpConfManager.getSettings());
        props.putAll(connectorConfManager.getSettings());
        props.putAll(apiServerConfManager.getSettings());
        props.put("apiTokens", apiTokenService.getAllTokensAsJsonForBackup());
        props.put("restrictAPIEndpoints", tokenEndpointService.getAllEndpointsAsJson());
        return props;
    }

    public File getSnapshotsDirectory() {
        File homeDirectory = hostApp.getHomeDirectory();
        // For example, a home at /data/home gives /data/home_snapshots.
        return new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_snapshots");
    }

    public List<SnapshotInfo> getSnapshots() {
        // Only .zip names are listed, which excludes the _snapshot_zip.tmp file that
        // createSnapshot writes in the same directory.
        File[] files = getSnapshotsDirectory().listFiles(pathname -> pathname.getName().endsWith(".zip"));
        // listFiles returns null when the directory is missing or can't be read, and that gives an
        // empty list.
        if (files == null) {
            return Collections.emptyList();
        }

        // Sort with newest first
        Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

        List<SnapshotInfo> result = new ArrayList<>();
        for (File file : files) {
            if (!file.canRead()) {
                // Unreadable files still appear, by name only, so lookups by filename find them
                // and the restore page can report them as unreadable.
                result.add(new SnapshotInfo(file.getName(), false));
            } else {
                try (ZipFile zip = new ZipFile(file)) {
                    ZipEntry metaEntry = zip.getEntry(SNAPSHOT_PROPERTIES);
                    ZipEntry settingsEntry = zip.getEntry(PLUGIN_SETTINGS_PROPERTIES);
                    // A ZIP lacking either SNAPSHOT entry is left out of the result entirely, so
                    // no lookup method can find it.
                    if (metaEntry != null && settingsEntry != null) {
                        Properties props = new Properties();
                        props.load(zip.getInputStream(metaEntry));
                        SnapshotInfo info = SnapshotInfo.fromProperties(props, file.getName());
                        result.add(info);

                        Properties settings = new Properties();
                        settings.load(zip.getInputStream(settingsEntry));
                        info.setSettings(settings);

                        // The TreeSet drops duplicate names and sorts the paths before they go
                        // into the info's list.
                        TreeSet<String> paths = new TreeSet<>();
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            if (!entry.isDirectory()
                                    && !entry.getName().startsWith(SNAPSHOT_DIR)
                            ) {
                                paths.add(entry.getName());
                            }
                        }
                        info.getPaths().addAll(paths);
                    }
                } catch (IOException e) {
                    // One ZIP that can't be opened or read aborts the whole listing rather than
                    // just skipping that file.
                    throw new RuntimeException(e);
                }
            }
        }

        return result;
    }


    /**
     * Like findSnapshot and getSnapshotFile, this rebuilds the whole list, reopening every ZIP, on
     * each call.
     */
    public boolean isSnapshot(String filename) {
        return io.vavr.collection.List.ofAll(getSnapshots()).find(snapshotInfo -> snapshotInfo.getFilename().equals(filename)).isDefined();
    }

    /**
     * Returns null when no listed snapshot has exactly this name.
     */
    public SnapshotInfo findSnapshot(String filename) {
        return io.vavr.collection.List.ofAll(getSnapshots()).find(snapshotInfo -> snapshotInfo.getFilename().equals(filename)).getOrNull();
    }

    /**
     * Matches on the exact name and resolves it against the snapshots directory, so only files
     * that getSnapshots returned can come back. A listed but unreadable file is still returned.
     */
    public Option<File> getSnapshotFile(String filename) {
        return io.vavr.collection.List.ofAll(getSnapshots())
                .find(snapshotInfo -> snapshotInfo.getFilename().equals(filename))
                .map(snapshotInfo -> new File(getSnapshotsDirectory(), snapshotInfo.getFilename()));
    }

}
