/*
 * Static helpers convert between PEM text and X509Certificate objects, plus fingerprint and key
 * size helpers for the certificate pages. unwrapCert strips the PEM markers and line breaks to
 * leave the base64 body. parse decodes that body into a certificate. formatCertificate wraps a
 * body back between the markers at 50 characters per line. Both fingerprint helpers return ""
 * instead of throwing.
 */
package org.obredor.atlaskerb.saml;

import io.vavr.control.Try;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;

public class CertTool {


  private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
  private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

  /**
   * When a marker is absent, start or end falls back to the string's bounds, so bare base64 passes
   * through with only its line breaks removed; spaces and tabs are kept.
   */
  public static String unwrapCert(String certString) {

    int start = 0;
    int end = certString.length();

    if(certString.contains(BEGIN_CERTIFICATE)) {
        start = certString.indexOf(BEGIN_CERTIFICATE) + BEGIN_CERTIFICATE.length();
    }

    if(certString.contains(END_CERTIFICATE)) {
        end = certString.indexOf(END_CERTIFICATE);
    }
    // "\r\n" is removed before "\n" so Windows line ends leave no stray "\r"; a lone "\r" stays.
    return certString.substring(start, end)
        .replace("\r\n", "")
        .replace("\n", "");
  }

  public static X509Certificate parse(String base64) {
    return parse(Base64.decodeBase64(base64));
  }

  public static X509Certificate parse(byte[] certBytes) {
    try {
      // Both a missing factory and unparsable bytes surface as an unchecked RuntimeException.
      var factory = CertificateFactory.getInstance("X509");
      return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
    } catch (CertificateException e) {
      throw new RuntimeException(e);
    }
  }

  public static String fingerPrint(byte[] certBytes) {
    // Try turns any exception thrown by Fingerprint into "", so callers never see a failure here.
    return Try.of(() -> Fingerprint.formatSsha1Fingerprint(certBytes)).getOrElse("");
  }

  public static String sha256FingerPrint(byte[] certBytes) {
    return Try.of(() -> Fingerprint.sha256Fingerprint(certBytes)).getOrElse("");
  }


  /**
   * Gets keysize of certificate, derived from the length of its signature.
   *
   * @param x509Certificate certificate
   * @return keysize in bits
   */
  public int getKeySize(X509Certificate x509Certificate){

    byte[] signature = x509Certificate.getSignature();
    if(signature == null) {
      return 0;
    }
    // The signature length in bytes times 8; for example, a 256-byte signature gives 2048.
    return signature.length*8;

  }

  /**
   * formats the certificate to pem string
   * @param signingCert base64 encoded certificate body
   * @return the certificate in PEM format
   */
  public String formatCertificate(String signingCert) {

      StringBuilder sb = new StringBuilder();
      sb.append(BEGIN_CERTIFICATE).append("\n");

      int lineLength = 50;

      int i = 0;
      // A 120-character body gives lines of 50, 50 and 20 characters; an empty body gives only the
      // two marker lines.
      while (i < signingCert.length()) {
          var line = signingCert.substring(i, Math.min(signingCert.length(), i + lineLength));
          sb.append(line).append("\n");
          i+= lineLength;
      }

      sb.append(END_CERTIFICATE).append("\n");

      return sb.toString();
  }




}
