/*
 * Turns SAML metadata XML into OpenSAML objects and pulls identity-provider details out of them.
 * The usual path is parse, then getIDPDescriptorForSaml, then the getters for the single sign-on
 * location, logout URL and signing certificates on that descriptor. The parser pool is taken from
 * the OpenSAML registry when the instance is created and is shared by every parse call.
 * IdpSsoLocation carries the chosen sign-on URL together with the binding to use.
 */
package org.obredor.atlaskerb.saml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.ParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.commons.codec.binary.Base64;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;

public class MetadataParser {
  private final ParserPool parserPool = XMLObjectProviderRegistrySupport.getParserPool();

  public EntityDescriptor parse(InputStream is) {
    try {
      // A single EntityDescriptor root is returned as is; for an EntitiesDescriptor only the first
      // entity is used, and an empty one fails in get(0). Any other root throws
      // IllegalArgumentException, and parse or unmarshalling errors are rethrown unchecked.
      XMLObject xmlObject = XMLObjectSupport.unmarshallFromInputStream(parserPool, is);
      if (xmlObject instanceof EntityDescriptor)
        return (EntityDescriptor) xmlObject;
      else if (xmlObject instanceof EntitiesDescriptor)
        return (((EntitiesDescriptor) xmlObject).getEntityDescriptors()).get(0);
      else
        throw new IllegalArgumentException("Could not parse metadata");
    } catch (XMLParserException e) {
      throw new RuntimeException(e);
    } catch (UnmarshallingException e) {
      throw new RuntimeException(e);
    }

  }

  public IDPSSODescriptor getIDPDescriptorForSaml(EntityDescriptor entityDescriptor) {
    // Looks up the IdP role that supports the SAML 2.0 protocol namespace.
    return entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
  }


  /**
   * The last Redirect and the last POST service seen win, and Redirect is preferred. For example,
   * [POST a, Redirect b] gives (b, false), [POST a] gives (a, true), and no matching service gives
   * (null, false).
   */
  public IdpSsoLocation getIdpSsoLocation(IDPSSODescriptor idp) {
    String locationRedirect = null;
    String locationPost = null;
    for (SingleSignOnService ssoService : idp.getSingleSignOnServices()) {
      String binding = ssoService.getBinding();

      if (binding.equals(SAMLConstants.SAML2_REDIRECT_BINDING_URI)) {
        locationRedirect = ssoService.getLocation();
      }
      if (binding.equals(SAMLConstants.SAML2_POST_BINDING_URI)) {
        locationPost = ssoService.getLocation();
      }
    }

    return new IdpSsoLocation(locationRedirect != null ? locationRedirect : locationPost, locationRedirect == null && locationPost != null);
  }

  /**
   * Only a Redirect-binding logout service is accepted, and the first one found is returned; null
   * means there is none.
   */
  public String getIdpSingleLogoutServiceURL(IDPSSODescriptor idp) {
    for (SingleLogoutService service : idp.getSingleLogoutServices()) {
      String binding = service.getBinding();
      if (binding.equals(SAMLConstants.SAML2_REDIRECT_BINDING_URI)) {
        return service.getLocation();
      }
    }
    return null;
  }

  /**
   * Keys marked for encryption are skipped. Keys with signing use or no use at all are kept, in
   * descriptor order.
   */
  public List<byte[]> getSigningCerts(IDPSSODescriptor idp) {
    List<byte[]> certs = new ArrayList<>();
    for (KeyDescriptor keyDescriptor : idp.getKeyDescriptors()) {
      if (keyDescriptor.getUse() != UsageType.ENCRYPTION) addCerts(certs, keyDescriptor);
    }
    return certs;
  }

  private void addCerts(List<byte[]> certs, KeyDescriptor keyDescriptor) {
    for (X509Data x509Data : keyDescriptor.getKeyInfo().getX509Datas()) {
      for (X509Certificate certificate : x509Data.getX509Certificates()) {
        String base64 = certificate.getValue();
        // Each certificate element holds base64 text; the decoded bytes are what is stored.
        certs.add(Base64.decodeBase64(base64));
      }
    }
  }



  public String getIdpServiceDisplayName(EntityDescriptor entityDescriptor) {
    List<RoleDescriptor> securityTokenServiceType = entityDescriptor.getRoleDescriptors(new QName("http://docs.oasis-open.org/wsfed/federation/200706", "SecurityTokenServiceType"));
    for (RoleDescriptor descriptor : securityTokenServiceType) {

    }
    return null;
  }

  /**
   * Inner, non-static holder for the chosen sign-on URL; usePostBinding is true only when the
   * location came from a POST service.
   */
  public class IdpSsoLocation {
    final String location;
    final boolean usePostBinding;

    public IdpSsoLocation(String location, boolean usePostBinding) {
      this.location = location;
      this.usePostBinding = usePostBinding;
    }

    public String getLocation() {
      return location;
    }

    public boolean usePostBinding() {
      return usePostBinding;
    }
  }
}
