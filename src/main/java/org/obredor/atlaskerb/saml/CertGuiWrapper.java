/*
 * Captures the display values of one X509 certificate for the certificate pages, all computed once
 * in the constructor. Key size and both fingerprints come from CertTool. The file path names a key
 * store in the signing directory after the SHA-256 fingerprint. getList wraps every certificate of
 * a list.
 */
package org.obredor.atlaskerb.saml;

import java.io.File;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CertGuiWrapper {

    Date notBefore;
    Date notAfter;
    Principal subjectDN;
    String sigAlgName;
    byte[] encoded;
    int keySize;
    String fingerPrint;
    String sha256FingerPrint;
    String filePath;

    public CertGuiWrapper(X509Certificate cert, File signingDirectory) {

        notAfter = cert.getNotAfter();
        subjectDN = cert.getSubjectDN();
        notBefore = cert.getNotBefore();
        sigAlgName = cert.getSigAlgName();

        // getKeySize is an instance method, so an instance is needed here.
        CertTool ct = new CertTool();
        keySize = ct.getKeySize(cert);


        try {
            encoded = cert.getEncoded();
            fingerPrint = CertTool.fingerPrint(encoded);
            sha256FingerPrint = CertTool.sha256FingerPrint(encoded);
            // Spaces are removed for the file name, so fingerprint "AB CD" gives "<dir>/ABCD.jks".
            // The placeholder name is used only if the fingerprint is null. A failed hash comes
            // back as "", which gives a file named just ".jks".
            filePath = signingDirectory + File.separator + (sha256FingerPrint != null ? sha256FingerPrint.replaceAll(" ", "") : "<sha256FingerPrint>") + ".jks";
        } catch (CertificateEncodingException e) {
            // The failure is rethrown unchecked, so the wrapper is never half built.
            throw new RuntimeException("Unable to encode certificate", e);
        }
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public String getSigAlgName() {
        return sigAlgName;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public String getSha256FingerPrint() {
        return sha256FingerPrint;
    }

    public Principal getSubjectDN() {
        return subjectDN;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Input order is kept and an empty list gives an empty list; one certificate that cannot be
     * encoded makes the whole call throw.
     */
    public static List<CertGuiWrapper> getList(List<X509Certificate> certList, File signingDirectory) {
        ArrayList<CertGuiWrapper> certs = new ArrayList<>();
        for (X509Certificate oneCert : certList) {
            certs.add(new CertGuiWrapper(oneCert, signingDirectory));
        }
        return certs;
    }


}
