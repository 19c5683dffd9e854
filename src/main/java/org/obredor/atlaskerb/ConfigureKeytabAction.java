/*
 * Manages the service keytab through an admin page. GET and every error path go through render,
 * which reports whether a keytab is configured, whether it was uploaded or is a server file path,
 * its entries and guessed service accounts. POST reads a multipart form that either removes one
 * entry from an uploaded keytab, or supplies a new keytab as uploaded bytes or as a server path. A
 * new keytab is parsed and must contain an HTTP principal. It is then stored by replacing or
 * merging, keytab caches are flushed, and the admin is redirected.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.keytab.KeytabEntry;
import org.simplericity.serberuhs.keytab.KeytabInfo;
import org.simplericity.serberuhs.keytab.KeytabParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class ConfigureKeytabAction extends RequireAdminServlet {
    private final LdapPrincipalSearcher ldapPrincipalSearcher;
    private final AtlDirectoryManager directoryManager;

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    private final Logger log = LoggerFactory.getLogger(ConfigureKeytabAction.class);

    @Inject
    public ConfigureKeytabAction(RequireAdminServletDependencyBucket bucket,
                                 LdapPrincipalSearcher ldapPrincipalSearcher,
                                 AtlDirectoryManager directoryManager) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.ldapPrincipalSearcher = ldapPrincipalSearcher;
        this.directoryManager = directoryManager;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        render(req, resp, model);
    }


    /**
     * Shared by doGet and renderError, so an error page shows the same form and state as a normal
     * visit, plus the caller's error entry.
     */
    private void render(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");

        model.put("fetchSources", Collections.emptyList());
        model.put("purge", req.getParameter("purge") != null);

        File file = kerbConfManager.getKeytabFile();
        boolean keytabConfigured = kerbConfManager.isKeytabConfigured();
        boolean uploaded = kerbConfManager.isKeytabUploaded();
        // The path is shown only for a keytab configured as a server file: uploaded=false with a
        // file gives its absolute path; uploaded=true gives null, because the stored file is
        // internal rather than one the admin chose.
        String keytabFile = !uploaded && file != null ? file.getAbsolutePath() : null;

        model.put("displayName", applicationProperties.getDisplayName());
        model.put("wizard", req.getParameter("wizard") != null);
        model.put("keytabFile", keytabFile);
        model.put("keytabConfigured", keytabConfigured);
        // True only when the keytab was uploaded and is also configured, which is the case where
        // removing single entries and merging are allowed.
        model.put("existingUploadedKeys", uploaded && keytabConfigured);
        model.put("productName", kerbConfManager.getApplicationProperties().getDisplayName());
        // The searcher receives its own fresh newModel map rather than this page's model, and only
        // its return value is placed under userDirectories.
        model.put("userDirectories", FetchKeysAction.guessServiceAccounts(req, directoryManager, newModel(req), ldapPrincipalSearcher, directoryManager.getActiveMsAdDirectories()));

        // Keytab entries are read only when one is configured, so the template must handle a
        // missing "keytab" entry.
        if (keytabConfigured) {
            Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
            model.put("keytab", keytab);
        }

        renderer.render("templates/atlaskerb/keytab.vm", model, resp.getWriter());
    }

    @Override
    protected boolean expectsMultipart() {
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        super.doPost(req, resp);

        // Captured before anything is stored, so the final redirect can tell a first keytab from a
        // replacement.
        boolean existedBeforeUpload = kerbConfManager.isKeytabConfigured();

        MultipartHttpRequest multipartRequest = getMultipartRequest(req, 100000L);

        // Removal applies only to an uploaded keytab; for a path-configured keytab the parameter
        // is ignored and the upload branch below runs.
        String removeKey = multipartRequest.getParameter("remove-key-entry");
        if (removeKey != null && kerbConfManager.isKeytabUploaded()) {
            org.obredor.atlaskerb.keytab.Keytab keytab = new org.obredor.atlaskerb.keytab.Keytab();
            List<KeytabEntry> existingEntries = keytab.read(kerbConfManager.getKeytabFile());
            List<KeytabEntry> keep = new ArrayList<>();

            for (KeytabEntry existingEntry : existingEntries) {
                if (!removeKey.equals(existingEntry.getEntryKey())) {
                    keep.add(existingEntry);
                }
            }

            // The keytab is rewritten only if some entry matched. For example, with 3 entries and
            // 1 whose entry key equals removeKey, 2 are kept and written back; with no match
            // nothing is written, and the redirect still happens.
            if (keep.size() != existingEntries.size()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                keytab.write(keep, out);
                kerbConfManager.setKeytabContent(out.toByteArray());
            }
            resp.sendRedirect("keytab");
            return;
        }

        // Exactly one of bytes, path or error message is set, with an uploaded file taking
        // precedence over a path.
        KeytabUploadData uploadedKeytab = getKeytabUploadData(multipartRequest);

        if (uploadedKeytab.getErrorMessage() != null) {
            renderError(req, resp, uploadedKeytab.getErrorMessage());
            return;
        }
        if (uploadedKeytab.getBytes() == null && uploadedKeytab.getPath() == null) {
            renderError(req, resp, "No keytab data in request");
            return;
        }
        // Existence and readability are checked first so the admin gets a specific message instead
        // of an IOException from FileInputStream. An empty path after trimming fails the existence
        // check.
        if (uploadedKeytab.getPath() != null) {
            File file = new File(uploadedKeytab.getPath());
            if (!file.exists()) {
                renderError(req, resp, "The specified file could not be found");
                return;
            }

            if (!file.canRead()) {
                renderError(req, resp, applicationProperties.getDisplayName() + " does not have file permissions to read " + file.getAbsolutePath());
                return;
            }
        }

        // Uploaded bytes win over a path, matching the order in getKeytabUploadData.
        InputStream is = uploadedKeytab.getBytes() != null ? new ByteArrayInputStream(uploadedKeytab.getBytes()) : new FileInputStream(uploadedKeytab.getPath());

        String error = validateKeytab(is);

        // validateKeytab catches parse exceptions and returns a message, so the stream is closed
        // before any error page is rendered.
        is.close();

        if (error != null) {
            renderError(req, resp, error);
            return;
        }

        // Uploaded bytes are stored as keytab content, whereas a path is only recorded as the
        // keytab location, so the configured file is read from its own place.
        if (uploadedKeytab.getBytes() != null) {

            // Merging needs both the "merge" choice and an existing uploaded keytab; otherwise the
            // upload replaces the content entirely. Example: existing entry keys A, B and uploaded
            // B, C give the list C, A, B. New entries with unseen keys come first and then all
            // existing ones, so on a duplicate key the existing entry is kept.
            if ("merge".equals(multipartRequest.getParameter("replace_or_merge")) && kerbConfManager.isKeytabUploaded()) {
                File existingFile = kerbConfManager.getKeytabFile();
                try {
                    org.obredor.atlaskerb.keytab.Keytab keytab = new org.obredor.atlaskerb.keytab.Keytab();
                    Set<String> keys = new HashSet<>();
                    List<KeytabEntry> existingEntries = keytab.read(existingFile);
                    for (KeytabEntry existingEntry : existingEntries) {
                        keys.add(existingEntry.getEntryKey());
                    }

                    List<KeytabEntry> newEntries = keytab.read(new ByteArrayInputStream(uploadedKeytab.getBytes()));

                    List<KeytabEntry> merged = new ArrayList<>();

                    for (KeytabEntry newEntry : newEntries) {
                        if (!keys.contains(newEntry.getEntryKey())) {
                            merged.add(newEntry);
                        }
                    }

                    merged.addAll(existingEntries);

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    keytab.write(merged, out);

                    kerbConfManager.setKeytabContent(out.toByteArray());

                } catch (Exception e) {
                    // Any read or write failure aborts the request unchecked, before caches are
                    // flushed and before the redirect.
                    throw new RuntimeException(e);
                }
            } else {
                kerbConfManager.setKeytabContent(uploadedKeytab.getBytes());
            }
        } else if (uploadedKeytab.getPath() != null) {
            kerbConfManager.setKeytabFile(new File(uploadedKeytab.getPath()));
        }

        // Runs after either storage branch, once the new keytab data has been set.
        kerbConfManager.flushKeytabCaches();

        // A first keytab leads to the test page; replacing one returns to this page with "purge",
        // which render exposes to the template as purge=true.
        String configUrl = "test?keytab";
        if (existedBeforeUpload) {
            configUrl = "keytab?purge";
        }

        resp.sendRedirect(configUrl);
    }

    /**
     * Prefers the uploaded "file" part; otherwise uses the "path" parameter. If neither is
     * present, it returns only an error message.
     */
    public KeytabUploadData getKeytabUploadData(MultipartHttpRequest req) {
        final byte[] file = req.getFile("file");

        if (file != null) {
            return new KeytabUploadData(file, null, null);
        } else {
            String path = req.getParameter("path");
            if (path != null) {
                // Trimmed so stray whitespace typed around the path does not make the File lookup
                // fail.
                path = path.trim();

                return new KeytabUploadData(null, path, null);
            } else {
                return new KeytabUploadData(null, null, "Missing keytab file path in request");
            }
        }
    }


    /**
     * Re-renders the keytab page in place of a redirect, with a fresh model carrying the message
     * under "error".
     */
    private void renderError(HttpServletRequest req, HttpServletResponse resp, String error) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("error", error);

        render(req, resp, model);
    }

    /**
     * Returns null when the keytab is acceptable, otherwise a message for the admin. Three rules
     * apply in order: the stream must parse, it must hold at least one entry, and at least one
     * entry's service part must be exactly "HTTP" or "http".
     */
    private String validateKeytab(InputStream is) {
        List<KeytabInfo> infos;

        try {
            infos = new KeytabParser().parse(is);
        } catch (Exception e) {
            log.error("Exception parsing keytab file", e);
            return "Exception parsing keytab file. Are you sure this is a valid keytab file?";
        }

        if (infos.size() == 0) {
            return "Keytab must have at least one entry";
        }

        List<KeytabInfo> httpInfos = new ArrayList<>();
        // A TreeSet keeps the listed names sorted and without duplicates for the error message.
        Set<String> spns = new TreeSet<>();

        // Built with no entries; it is used here only for nameOf, to format each principal name.
        Keytab keytab = new Keytab(Collections.<KeytabInfo>emptyList());

        for (KeytabInfo info : infos) {
            spns.add(keytab.nameOf(info));

            // Only these two spellings count, so a mixed-case service part such as "Http" is not
            // accepted as an HTTP principal.
            if (info.getServicePart().equals("HTTP") || info.getServicePart().equals("http")) {
                httpInfos.add(info);
            }
        }

        if (httpInfos.isEmpty()) {
            return "At least one Service Principal Name in the keytab must start with 'HTTP/'. Found only: " + spns;
        }

        return null;
    }

}
