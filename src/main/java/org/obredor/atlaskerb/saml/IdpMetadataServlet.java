/*
 * Serves the admin page that replaces a SAML identity provider's metadata, taken from a URL fetch,
 * an uploaded file or pasted XML. GET shows the stored metadata URL and auto-refresh flag, falling
 * back to "" and false when the provider is not SAML. POST reads a multipart request and starts a
 * builder from the stored SAML configuration. It obtains at most one metadata stream, either from
 * refreshFromMetadata or from the file or paste. It parses the stream, copies the SSO location,
 * binding, logout URL and signing certificates into the builder, saves, and re-renders. Input or
 * fetch errors are placed in the model as flags, and the page re-renders without the
 * parse-and-save step.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

@Scanned
public class IdpMetadataServlet extends RequireAdminServlet {

  private final IdpConfManager idpConfManager;
  private final ApplicationProperties applicationProperties;
  private final MetadataParser metadataParser = new MetadataParser();

  @Inject
  public IdpMetadataServlet (
      RequireAdminServletDependencyBucket bucket) {
    super(bucket);
    this.idpConfManager = bucket.getIdpConfManager();
    this.applicationProperties = bucket.getApplicationProperties();
  }

  /**
   * Keeps only letters and digits, so "AB:cd 12" becomes "ABcd12". Character.isLetter also accepts
   * non-ASCII letters.
   */
  public static String cleanString(String origString) {
    StringBuilder sb = new StringBuilder();
    for (char c : origString.toCharArray()) {
      if (Character.isDigit(c) || Character.isLetter(c)) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  @Override protected void doGet (HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    renderPage(req, resp, newModel(req));
  }

  private void renderPage (HttpServletRequest req, HttpServletResponse resp,
      Map<String, Object> model) throws IOException {

    resp.setContentType("text/html");

    String id = IdpConfManager.IdpServletUtil.getId(req);
    IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);

    if (configuration == null) {
      resp.sendError(404);
      return;
    }

    // The cast fails for a non-SAML configuration, so the Try falls back to false here and to ""
    // for the URL below.
    final boolean autoRefreshMetadataEnabled = Try.of(() -> configuration)
        .mapTry(SamlIdpConfiguration.class::cast)
        .mapTry(SamlIdpConfiguration::isAutoRefreshMetadataEnabled)
        .getOrElse(false);

    final String metadataUrl = Try.of(() -> configuration)
        .mapTry(SamlIdpConfiguration.class::cast)
        .mapTry(SamlIdpConfiguration::getMetadataUrl)
        .getOrElse("");

    model.put("topMenu", "SAML");
    model.put("menuItem", "metadata");
    model.put("idp", configuration);
    model.put("metadataURL", metadataUrl);
    model.put("isAutoRefreshEnabled", autoRefreshMetadataEnabled);
    model.put("displayName", applicationProperties.getDisplayName());

    getTemplateRenderer().render("templates/saml/saml-idp-metadata.vm", model, resp.getWriter());
  }

  @Override protected void doPost (HttpServletRequest request, HttpServletResponse resp)
      throws IOException {

    // The form is multipart, so every parameter, including the file, is read from this wrapper and
    // not from the raw request.
    MultipartHttpRequest req = getMultipartRequest(request, 1000000L);

    String id = IdpConfManager.IdpServletUtil.getId(req);

    final String action = req.getParameter("action");
    final String newFingerprint = req.getParameter("metadataTlsFingerprint");
    String metadataURL = req.getParameter("metadataURL");
    // refreshAuto counts as ticked whenever it is present. A fetch happens only when
    // saveMetadataUrl carries exactly this button label, so any other submit saves the URL
    // settings without fetching.
    final boolean refreshAuto = req.getParameter("refreshAuto") != null;
    final boolean refreshNow = Option.of(req.getParameter("saveMetadataUrl"))
        .map(parameter -> parameter.equals("Save and refresh metadata"))
        .getOrElse(false);

    InputStream metadataStream = null;

    // This fresh model carries the error and success flags set below, and renderPage adds the page
    // fields to it.
    Map<String, Object> model = newModel(req);
    model.put("action", action);

    // The OIDC branch of the fold throws, so this POST works only on SAML providers, and the SAML
    // branch is returned unchanged.
    final SamlIdpConfiguration samlConfig = idpConfManager.getIdentityProviderById(id)
        .fold(oidcConfig -> {throw new RuntimeException("Did not expect OIDC config: " + id);}, Function.identity());

    final IdpConfigurationBuilder.Saml builder = IdpConfigurationBuilder.of(samlConfig);

    if ("updateMetadata".equals(action)) {
      builder.setAutoRefreshMetadataEnabled(refreshAuto);
      builder.setMetadataURL(metadataURL);
      // The assignment runs only when refreshNow is set. A null result means the URL was empty or
      // the fetch failed, so the page re-renders with the flags refreshFromMetadata put in the
      // model and this method saves nothing further.
      if (refreshNow && (metadataStream = refreshFromMetadata(id, model, metadataURL, newFingerprint, builder)) == null) {
          renderPage(req, resp, model);
          return;
      }
    }

    // For updateMetadata neither branch runs, so metadataStream is either the fetched stream or
    // null.
    if ("uploadMetadata".equals(action)) {
      byte[] file = req.getFile("file");
      // An empty upload is treated the same as a missing file.
      if (file == null || file.length <= 0) {
        model.put("missingFile", true);
        renderPage(req, resp, model);
        return;
      }

      metadataStream = new ByteArrayInputStream(file);
    } else if ("pasteMetadata".equals(action)) {
      String xml = req.getParameter("paste");
      if (xml == null || xml.isEmpty()) {
        model.put("missingPaste", true);
        renderPage(req, resp, model);
        return;
      }

      metadataStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    // Parsing runs once, whatever the source. The stream is closed in both outcomes and close
    // errors are ignored, and a parse failure stores the exception and returns before saving.
    if (metadataStream != null) {
      EntityDescriptor metadata;
      try {
        metadata = metadataParser.parse(metadataStream);
      } catch (Exception e) {
        model.put("parseException", e);
        renderPage(req, resp, model);
        return;
      } finally {
        try {
          metadataStream.close();
        } catch (Exception ignored) {

        }
      }

      // The values read from the IDP descriptor overwrite the builder's SSO URL, POST-binding
      // flag, logout URL and signing certificates. Every other field stays as stored.
      IDPSSODescriptor idpDesc = metadataParser.getIDPDescriptorForSaml(metadata);
      List<byte[]> signingCerts = metadataParser.getSigningCerts(idpDesc);
      MetadataParser.IdpSsoLocation idpLocation = metadataParser.getIdpSsoLocation(idpDesc);
      String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpDesc);

      builder.setIdpUrl(idpLocation.getLocation());
      builder.setUsePostBinding(idpLocation.usePostBinding());
      builder.setIdpSingleLogoutServiceURL(idpSingleLogoutServiceURL);
      builder.setSigningCerts(signingCerts);
      model.put("successUpdatedMetadata", true);
    }

    // This is also reached with no stream, for example updateMetadata without refresh, and then
    // only the auto-refresh and URL settings change.
    idpConfManager.updateIdpConfiguration(builder.build());
    renderPage(req, resp, model);
  }

  /**
   * Returns an open stream for the metadata URL, or null after recording the reason in the model.
   * A newly typed fingerprint is normalised and put in the builder, and otherwise the stored
   * fingerprint is used. An empty URL clears the stored URL, saves immediately and returns null.
   */
  private InputStream refreshFromMetadata (String id, Map<String, Object> model,
      String metadataURL, String newFingerprint, IdpConfigurationBuilder.Saml builder) {
    if (idpConfManager.getIdentityProviderById(id) instanceof SamlIdpConfiguration) {
      SamlIdpConfiguration idp = (SamlIdpConfiguration) idpConfManager.getIdentityProviderById(id);

      final String fingerprint;
      if (StringUtils.isNotBlank(newFingerprint)) {
        // Upper-casing before cleaning makes "ab:cd" become "ABCD".
        fingerprint = cleanString(newFingerprint.toUpperCase());
        builder.setTlsFingerprint(fingerprint);
      } else {
        fingerprint = idp.getTlsFingerprint();
      }

      model.put("metadataURL", metadataURL);
      if (metadataURL == null || metadataURL.isEmpty()) {
        builder.setMetadataURL(null);
        idpConfManager.updateIdpConfiguration(builder.build());
        return null;
      }

      metadataURL = metadataURL.trim();
      try {
        URL url = new URI(metadataURL).toURL();
        try {
          HttpURLConnection con = (HttpURLConnection) url.openConnection();

          // Only HTTPS connections get the fingerprint-checking socket factory, and a plain http
          // URL opens without it.
          if (con instanceof HttpsURLConnection) {
            HttpsURLConnection cons = (HttpsURLConnection) con;
            cons.setSSLSocketFactory(new FingerprintSSLSocketFactory(fingerprint));
          }

          return con.getInputStream();
        } catch (SSLHandshakeException e) {
          model.put("metadataSSLHandshakeException", e.getClass().getSimpleName() + ": " + e.getMessage());
          model.put("untrustedServer", url.getProtocol() + "://" + url.getHost());

          // When the handshake failed on the fingerprint check, the subject DN of each certificate
          // the server presented goes into the model for the page to list.
          if (e.getCause() instanceof FingerprintSSLSocketFactory.FingerPrintException) {
            X509Certificate[] certs = ((FingerprintSSLSocketFactory.FingerPrintException) e.getCause()).getX509Certificates();

            List<JSONObject> validationCerts = io.vavr.collection.List.ofAll(Arrays.asList(certs)).map(cert -> {
              JSONObject certJson = new JSONObject();

              certJson.put("subjectDn", cert.getSubjectDN().getName());

              return certJson;
            }).asJava();

            model.put("untrustedCerts", validationCerts);
          }

          // A typed fingerprint that failed is echoed back so the page can show which value was
          // rejected.
          if (StringUtils.isNotBlank(newFingerprint)) {
            model.put("wrongFingerPrint", newFingerprint);
          }

          return null;
        }
        // if anything goes wrong, do not change stored metadata url, or metadata.
      } catch (IOException e) {
        // Connection errors land here, and so does the MalformedURLException from toURL because it
        // is an IOException. A URISyntaxException or IllegalArgumentException falls through to the
        // general catch below.
        model.put("metadataIOException", e.getClass().getSimpleName() + ": " + e.getMessage());
        return null;
      } catch (Exception e) {
        model.put("exceptionBadInput", "Something went wrong validating URI format: " + e);
        return null;
      }
    }
    // For a provider that is not SAML, nothing is fetched and null is returned.
    return null;
  }

  @Override
  protected boolean expectsMultipart() {
    return true;
  }


}
