/*
 * Admin page for the SAML signing certificates: the active one, standby ones, key store upload,
 * promotion, deletion and the private key password. GET first makes sure keys exist for the server
 * name, then puts CertGuiWrapper views into the model and renders the template. POST is multipart.
 * It first tries to import an uploaded JKS key store, then acts on each of addStandby,
 * promoteCert, deleteCert and update_password that is present, possibly several in one request,
 * and redirects back. All key storage goes through idpConfManager and its signing keys directory.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.samllib.tools.SamlKeyGenerator;

@Scanned
public class CertsServlet extends RequireAdminServlet {

    private final TemplateRenderer templateRenderer;
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final SamlKeyGenerator samlKeyGenerator;

    @Inject
    public CertsServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.templateRenderer = bucket.getTemplateRenderer();
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.samlKeyGenerator = new SamlKeyGenerator(new SecureRandom());
        this.hostApp = bucket.getHostAppFactory().getInstance();
     }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Keys are ensured for the request's server name before any certificate is read for the
        // model.
        idpConfManager.ensureKeysExist(request.getServerName());

        response.setContentType("text/html");

        Map<String, Object> model = newModel(request);
        model.put("menuItem", "samlCerts");
        model.put("topMenu", "SAML");
        model.put("displayName", applicationProperties.getDisplayName());

        model.put("dateUtils", new IdpsConfigServlet.DateUtils());
        model.put("activeCert", new CertGuiWrapper(idpConfManager.parseCert(idpConfManager.getSigningCert()), idpConfManager.getSigningKeysDirectory()));
        model.put("standbyCerts", CertGuiWrapper.getList(idpConfManager.getStandbyCertificates(), idpConfManager.getSigningKeysDirectory()));
        model.put("downloadCertURL", idpConfManager.getSAMLRequestCertUrl(request));
        // Exposes only whether a password is set, never its value.
        model.put("keyPasswordSet", idpConfManager.getSamlPrivateKeyPassword() != null);
        checkSigningKeyPassword(model);

        templateRenderer.render("templates/saml/certs.vm", model, response.getWriter());
    }

    @Override
    protected boolean expectsMultipart() {
        return true;
    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // The random name keeps simultaneous uploads from sharing one temporary file.
        final var tempFile = new File(idpConfManager.getSigningKeysDirectory(), UUID.randomUUID() + ".jks.tmp");

        // Uploads are capped at 3,000,000 bytes. A request without a cert_file part becomes a
        // failed Try, which skips the import but still reaches the final delete and the parameter
        // checks below. Import failures are not reported to the user.
        Try.of(() -> hostApp.getMultipartRequest(request, 3000000L))
            .flatMap(multipartHttpRequest -> Option.of(multipartHttpRequest.getFile("cert_file")).toTry())
            .andThenTry(keyStoreBytes -> Try.run(() -> FileUtils.writeByteArrayToFile(tempFile, keyStoreBytes)))
            .mapTry(keyStoreBytes -> {
                // The uploaded store has to open with the fixed store password given here.
                KeyStore ks = KeyStore.getInstance("JKS");
                try (FileInputStream keyStoreStream = new FileInputStream(tempFile)) {
                    ks.load(keyStoreStream, "changeit".toCharArray());
                }
                return ks;
            })
            .filter(ks -> List.of("myKey", "myCert").forAll(alias -> Try.of(() -> ks.containsAlias(alias)).getOrElse(false)))
            .andThenTry(ks -> Try.run(() -> {
                // The stored file is named after the SHA-256 fingerprint of the myCert
                // certificate.
                var sha256 = CertTool.sha256FingerPrint(ks.getCertificate("myCert").getEncoded());
                samlKeyGenerator.writeKeyStore(new File(idpConfManager.getSigningKeysDirectory(), sha256 + ".jks"), ks);
            }))
        .andFinallyTry(() -> FileUtils.forceDelete(tempFile));

        // Each action is checked on its own and in this order, so one request can trigger several
        // actions.
        if (request.getParameter("addStandby") != null) {
            idpConfManager.addStandbyKey(request.getServerName());
        }

        if (request.getParameter("promoteCert") != null) {
            String hash = request.getParameter("hash");
            idpConfManager.promoteActiveCertificate(hash);
        }

        if (request.getParameter("deleteCert") != null) {
            String hash = request.getParameter("hash");
            idpConfManager.deleteCertificate(hash);
        }

        if (request.getParameter("update_password") != null) {
            String currentPassword = idpConfManager.getSamlPrivateKeyPassword();
            // "use_random_password" generates a new password; any other choice gives null. The key
            // is updated with the current password before the new one is saved, so the update can
            // still open the existing key.
            String newPassword = "use_random_password".equals(request.getParameter("encryption")) ? idpConfManager.generateSamlPrivateKeyPassword() : null;
            idpConfManager.updateSigningKeyPassword(currentPassword, newPassword);
            idpConfManager.setSamlPrivateKeyPassword(newPassword);
        }
        response.sendRedirect("certs");
    }

    private void checkSigningKeyPassword(Map<String, Object> model) {
        // True when an active signing key is defined but its credential carries no private key;
        // certsPage is always set for the template.
        model.put("invalidSigningKeyPassword", idpConfManager.isActiveSigningKeyDefined() && idpConfManager.getSpSigningCredential().getPrivateKey() == null);
        model.put("certsPage", true);
    }
}
