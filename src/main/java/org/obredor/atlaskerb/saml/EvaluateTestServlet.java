/*
 * Serves the admin page that shows how one recorded SAML or OIDC test login against a configured
 * identity provider would be evaluated. GET evaluates with the provider's stored settings. POST
 * first applies domain, username-policy and managed-group changes. It then either saves the
 * submitted attribute settings and redirects back, or re-evaluates the record with those unsaved
 * settings. runTest either starts a fresh test login or loads the record named by the id parameter
 * and passes it to the protocol-specific evaluateTest. That method fills a template model from the
 * recorded files and properties, runs the matching evaluator, stores the outcome and renders the
 * debug block and the result page.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.API;
import io.vavr.collection.HashMap;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.xml.ParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PrincipalEntry;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.TestKerberosAction;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OidcDataCache;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.SamlResponseValidator;
import org.obredor.samllib.validation.ValidationResult;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.xmlsec.signature.impl.X509CertificateImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin-only servlet. Most collaborators are pulled from the dependency bucket, while the two
 * evaluators, the OIDC data cache and the service provider factory are injected directly. No
 * request data is kept in fields: each call builds its own model map and passes values down as
 * arguments.
 */
@Scanned
public class EvaluateTestServlet extends RequireAdminServlet {


    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    private final SAMLResponseEvaluator samlResponseEvaluator;
    private final OidcResponseEvaluator oidcResponseEvaluator;
    private final PluginLicenseManager licenseManager;
    /**
     * Taken from the OpenSAML registry once, when the servlet is constructed, and shared by every
     * call to parse for unmarshalling recorded request and response files.
     */
    private final ParserPool parserPool = XMLObjectProviderRegistrySupport.getParserPool();
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final OidcDataCache oidcDataCache;
    /**
     * Turns a SAML provider configuration into the ServiceProviderSpi that the recorded response
     * is validated against.
     */
    private final ServiceProviderFactory serviceProviderFactory;

    private final ConnectorConfManager connectorConfManager;
    private final OidcLibWrapper oidcLibWrapper;
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    public EvaluateTestServlet(RequireAdminServletDependencyBucket bucket,
                               SAMLResponseEvaluator samlResponseEvaluator,
                               OidcResponseEvaluator oidcResponseEvaluator,
                               OidcDataCache oidcDataCache,
                               ServiceProviderFactory serviceProviderFactory) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.userManager = bucket.getUserManager();
        this.idpConfManager = bucket.getIdpConfManager();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.licenseManager = bucket.getPluginLicenseManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        // The host application instance is resolved once here and reused for the authenticator
        // check, directory lookup, login check and debug info.
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.samlResponseEvaluator = samlResponseEvaluator;
        this.oidcResponseEvaluator = oidcResponseEvaluator;
        this.oidcDataCache = oidcDataCache;
        this.serviceProviderFactory = serviceProviderFactory;
        this.oidcLibWrapper = bucket.getOidcLibWrapper();

    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // An unknown provider ends the request with 404 before any test logic runs.
        IdpConfiguration idp = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(req));
        if (idp == null) {
            resp.sendError(404);
            return;
        }
        // The effective lookup attribute, not the raw stored one, is used so that a GET page is
        // never marked dirty by the CREATE override; isSettingsDirty applies the same override.
        IdpConfiguration.UserLookupAttribute userLookupAttribute = getUserLookupAttributeFromConfig(idp);
        // Every value here comes from the stored configuration, so the dirty checks compare the
        // configuration with itself and the page opens with dirtySettings false.
        runTest(idp, req, resp,
                idp.getUsernameAttribute(),
                userLookupAttribute,
                idp.getUserLookupTransform(),
                idp.getCustomNameAttribute(),
                idp.getCustomEmailAttribute(),
                idp.getCustomUsernameAttributeName(), idp.getSelectedUsernameAttributeInfo());
    }

    /**
     * When the user-not-found policy is CREATE, lookup is forced to USERNAME whatever is stored;
     * for example a stored EMAIL lookup with policy CREATE yields USERNAME, while any other policy
     * returns the stored value unchanged.
     */
    private IdpConfiguration.UserLookupAttribute getUserLookupAttributeFromConfig(IdpConfiguration idp) {
        IdpConfiguration.UserLookupAttribute userLookupAttribute = idp.getUserLookupAttribute();
        if (idp.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE) {
            userLookupAttribute = IdpConfiguration.UserLookupAttribute.USERNAME;
        }
        return userLookupAttribute;
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Same 404 rule as GET: nothing is changed for an unknown provider.
        IdpConfiguration current = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(req));
        if (current == null) {
            resp.sendError(404);
            return;
        }
        // The builder starts as a copy of the current configuration, so only the fields set below
        // differ from what is stored.
        IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(current);
        // Adding a domain takes precedence: if both addKnownDomain and allowAllDomains are sent,
        // only the domain is added. A domain that is empty after trimming is ignored.
        if (req.getParameter("addKnownDomain") != null) {
            String domain = StringUtils.trim(req.getParameter("domain"));
            if (StringUtils.isNotEmpty(domain)) {
                builder.getKnownDomains().add(domain);
            }
        } else if (req.getParameter("allowAllDomains") != null) {
            builder.setUsernamePolicy(IdpConfiguration.UsernamePolicy.ANY);
        }

        // Existing managed groups are merged with the checked ones in a TreeSet, so duplicates
        // collapse and the list comes out sorted. This path can only add groups, never remove
        // them.
        if (req.getParameter("manageGroups") != null) {
            Set<ManagedGroup> managed = new TreeSet<>(current.getManagedGroups());
            // Each group name from the request parameters is wrapped in a ManagedGroup before
            // being merged.
            getGroupUpdates(req)
                    .stream()
                    .map(ManagedGroup::new)
                    .forEach(managed::add);
            builder.setManagedGroups(new ArrayList<>(managed));
        }
        // The configuration is saved on every POST, before the branch below, so domain and group
        // changes persist even when the request only re-runs the evaluation. Reassigning current
        // makes the later steps see the updated values.
        current = builder.build();
        idpConfManager.updateIdpConfiguration(current);

        // For OIDC this value selects the username attribute and also serves as the custom
        // username attribute name; for SAML it is stored as sent.
        String selectedAttributeInfo = req.getParameter("selectedAttributeInfo");
        // In saml, only username attribute is defined. In oidc, selectedAttributeInfo is defined, and will determine username attribute
        IdpConfiguration.UsernameAttribute usernameAttribute = getUsernameAttribute(req, current, selectedAttributeInfo);
        // Enum.valueOf needs an exact constant name: a missing parameter throws
        // NullPointerException and an unknown name throws IllegalArgumentException, both before
        // anything else is saved.
        IdpConfiguration.UserLookupAttribute userLookupAttribute = IdpConfiguration.UserLookupAttribute.valueOf(req.getParameter("userLookupAttribute"));
        // Blank selectors become null, which the dirty check and the hasCustomUserAttribute flag
        // treat as no custom attribute.
        String customNameAttribute = StringUtils.trimToNull(req.getParameter("customNameAttributeSelector"));
        String customEmailAttribute = StringUtils.trimToNull(req.getParameter("customEmailAttributeSelector"));
        String customUsernameAttributeName = selectedAttributeInfo;
        // SAML replaces the OIDC default with its own request parameter, which may be absent and
        // thus null; the SAML evaluation later falls back to the stored name in that case.
        if(current.getProtocol() == IdpConfiguration.SSOProtocol.SAML) {
            customUsernameAttributeName = req.getParameter("customUsernameAttributeName");
        }


        // With saveSettings the submitted values are stored and the browser is redirected to
        // evaluate-test with the same id, so the follow-up GET evaluates with the saved values.
        // Otherwise the test is re-evaluated with the unsaved values and the page reports
        // dirtySettings.
        if (req.getParameter("saveSettings") != null) {

            // Built from the already-updated configuration, so the domain and group changes made
            // above are carried into this second save.
            IdpConfigurationBuilder<?, ?> b = IdpConfigurationBuilder.ofGeneric(current);
            b.setUsernameAttribute(usernameAttribute);
            b.setUserLookupAttribute(userLookupAttribute);
            b.setCustomNameAttribute(customNameAttribute);
            b.setCustomEmailAttribute(customEmailAttribute);
            b.setCustomUsernameAttributeName(customUsernameAttributeName);
            b.setSelectedUsernameAttributeInfo(selectedAttributeInfo);
            idpConfManager.updateIdpConfiguration(b.build());
            resp.sendRedirect("evaluate-test?id=" + req.getParameter("id"));
        } else {
            runTest(current, req, resp,
                    usernameAttribute,
                    userLookupAttribute,
                    current.getUserLookupTransform(),
                    customNameAttribute,
                    customEmailAttribute,
                    customUsernameAttributeName, selectedAttributeInfo);
        }
    }

    /**
     * For OIDC the username attribute is derived from the selected attribute info; for SAML it is
     * read from the usernameAttribute parameter with the same valueOf rules as the lookup
     * attribute.
     */
    private IdpConfiguration.UsernameAttribute getUsernameAttribute(HttpServletRequest req, IdpConfiguration existingIdp, String selectedAttributeInfo) {
        if(existingIdp.getProtocol() == IdpConfiguration.SSOProtocol.OIDC) {
            return AttributeInfo.getUsernameAttributeOf(selectedAttributeInfo);
        }
        return IdpConfiguration.UsernameAttribute.valueOf(req.getParameter("usernameAttribute"));
    }

    @NotNull
    private Set<String> getGroupUpdates(HttpServletRequest req) {
        Set<String> addGroups = new TreeSet<>();
        final Enumeration<String> parameterNames = req.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String param = parameterNames.nextElement();
            if (param.startsWith("manage_group_")) {
                addGroups.add(param.substring("manage_group_".length()));
            }
        }
        return addGroups;
    }


    /**
     * Decides between starting a new test login and displaying an existing record; every other
     * input is passed through unchanged to the matching evaluateTest.
     */
    private void runTest(IdpConfiguration idp,
                         HttpServletRequest req,
                         HttpServletResponse resp,
                         IdpConfiguration.UsernameAttribute usernameAttribute,
                         IdpConfiguration.UserLookupAttribute userLookupAttribute,
                         IdpConfiguration.UserLookupTransform userLookupTransform,
                         String customNameAttribute,
                         String customEmailAttribute,
                         String customUsernameAttributeName, String selectedUsernameAttributeInfo) throws IOException {
        // A run parameter starts a new test instead of showing a record. SAML redirects to the
        // service provider login URL with a test query string appended, and OIDC builds an
        // authorization request with the callback servlet URL.
        if (req.getParameter("run") != null) {
            if(idp.isSaml()) {
                resp.sendRedirect(idpConfManager.getServiceProviderLoginUrl(req, idp.getId()) + "?test");
            }else if(idp.isOidc()) {
                String callbackUrl = ResumeOidcLoginServlet.getCallbackUrl(applicationProperties);
                // The cast holds because isOidc was checked on the branch above.
                OidcIdpConfiguration oidcIdpConfiguration = (OidcIdpConfiguration) idp;
                InitiateOidcLogin.OidcLoginResult result = InitiateOidcLogin.run(oidcIdpConfiguration, idpConfManager, callbackUrl, null, null, oidcDataCache, null, oidcLibWrapper, TestUtils.isTest(req));
                // On success the browser goes to the provider's authorization URL carried in the
                // result.
                if(result.isSuccess()) {
                    resp.sendRedirect(result.getAuthorizationUrl());
                }else {
                    resp.sendRedirect("");
                }
            }
            // Returning here keeps the record lookup below from writing to a response that has
            // already been redirected.
            return;
        }

        // The id parameter names a recorded test; SAML and OIDC records are looked up through
        // different stores. A missing parameter or an unknown record both give 404.
        String id = req.getParameter("id");
        if (id != null) {
            TestRecord record = idp.isSaml() ? idpConfManager.getRecordedTest(idp.getId(), id) : idpConfManager.getRecordedOIDCTest(idp.getId(), id);
            if (record == null) {
                resp.sendError(404);
                return;
            }
            // The casts match the protocol checks, so each record reaches the evaluateTest
            // overload for its protocol.
            if (idp.isSaml()) {
                evaluateTest(((SamlIdpConfiguration)idp),
                        record, req, resp,
                        usernameAttribute,
                        userLookupAttribute,
                        userLookupTransform,
                        customNameAttribute,
                        customEmailAttribute,
                        customUsernameAttributeName);
            }else if(idp.isOidc()){
                evaluateTest(((OidcIdpConfiguration)idp),
                        record, req, resp,
                        usernameAttribute,
                        userLookupAttribute,
                        userLookupTransform,
                        customNameAttribute,
                        customEmailAttribute,
                        customUsernameAttributeName, selectedUsernameAttributeInfo);
            }
        } else {
            resp.sendError(404);
        }
    }

    /**
     * hasNonStandardAuthenticator gives a class name or null. Both keys are added only when it is
     * non-null, so the template can show the notice by testing whether the keys are present.
     */
    private void checkNonstandardSeraphAuthenticator(Map<String, Object> model) {
        String nonStandardAuthenticator = hostApp.hasNonStandardAuthenticator();
        if (nonStandardAuthenticator != null) {
            model.put("nonStandardSeraphAuthenticator", nonStandardAuthenticator);
            model.put("standardSeraphAuthenticator", hostApp.getStandardAuthenticatorClassName());
        }

    }

    /**
     * Builds the SAML result page. The recorded AuthnRequest and Response are shown as formatted
     * XML, the response is validated again against a fresh service provider, and the validation
     * output is evaluated with the given settings to decide whether the user could log in. The
     * outcome is then stored for the provider.
     */
    private void evaluateTest(SamlIdpConfiguration idp,
                              TestRecord record,
                              HttpServletRequest req,
                              HttpServletResponse resp,
                              IdpConfiguration.UsernameAttribute usernameAttribute,
                              IdpConfiguration.UserLookupAttribute userLookupAttribute,
                              IdpConfiguration.UserLookupTransform userLookupTransform,
                              String customNameAttribute,
                              String customEmailAttribute,
                              String customUsernameAttributeName) throws IOException {
        resp.setContentType("text/html");
        // These headers keep browsers and proxies from reusing a cached copy of this per-record
        // result page.
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        Map<String, Object> model = newModel(req);
        checkNonstandardSeraphAuthenticator(model);
        model.put("validationResult", null);
        model.put("knownAttributeNames", samlResponseEvaluator.getKnownAttributeNames());
        model.put("topMenu", "SAML");
        model.put("menuItem", "providerTest");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("crowdURL", req.getContextPath() + "/plugins/servlet/embedded-crowd/directories/list");
        model.put("userLookupService", userLookupService);
        model.put("idp", idp);
        model.put("record", record);
        model.put("dateTool", new DateTool());
        // True when any submitted setting differs from the stored one, letting the page offer to
        // save the values it was evaluated with.
        model.put("dirtySettings", isSettingsDirty(idp, usernameAttribute, userLookupAttribute, userLookupTransform, customNameAttribute, customEmailAttribute, customUsernameAttributeName));
        model.put("samlConfigURL", idpConfManager.getIdpConfigUrl(req));
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(idp.getKind()));
        model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(idp.getKind()));
        checkLicensing(model);
        model.put("providerUrl", idpConfManager.getProviderAdminUrl(idp.getId(), req));
        model.put("loginUrl", idpConfManager.getServiceProviderLoginUrl(req, idp.getId()));
        model.put("usernameAttribute", usernameAttribute);
        model.put("userLookupAttribute", userLookupAttribute);
        model.put("userLookupTransform", userLookupTransform);
        model.put("userLookupAttributes", IdpConfiguration.UserLookupAttribute.values());
        model.put("customNameAttribute", customNameAttribute);
        model.put("customEmailAttribute", customEmailAttribute);
        model.put("hasCustomUserAttribute", (customNameAttribute != null || customEmailAttribute != null));
        model.put("hasLDAPDirectories", userLookupService.hasActiveLDAPDirectories());

        // When no custom username attribute name was sent, the stored one is used, so the SAML
        // evaluation always has the configured value to fall back on.
        if (customUsernameAttributeName == null) {
            customUsernameAttributeName = idp.getCustomUsernameAttributeName();
        }
        model.put("customUsernameAttributeName", customUsernameAttributeName);
        // The request file is optional; when present it must hold an AuthnRequest root element,
        // otherwise the cast in parseRequestFile throws.
        File requestFile = idpConfManager.getRecordedTestRequestFile(idp.getId(), record.getId());
        if (requestFile.exists()) {
            AuthnRequest authnRequest = parseRequestFile(requestFile);
            model.put("requestXML", AtlSpServletSupport.formatXml(authnRequest.getDOM()));
        }

        // Without a recorded response the page shows only the general model and debug info: no
        // validation, evaluation or result storage happens.
        File responseFile = idpConfManager.getRecordedTestResponseFile(idp.getId(), record.getId());
        if (responseFile.exists()) {
            Response response = parseResponseFile(responseFile);
            model.put("responseXML", AtlSpServletSupport.formatXml(response.getDOM()));

            ServiceProviderSpi instance = serviceProviderFactory.getInstance(idp);
            final Properties props = idpConfManager.getTestProperties(idp.getId(), record);
            // When the record holds a responseTime, it is parsed as ISO date-time and passed to
            // the validation result as its current time. When it is missing, incompleteResponse is
            // flagged and the real current time is used instead.
            DateTime now = Option.of(props.getProperty("responseTime"))
                    .onEmpty(() -> model.put("incompleteResponse", true))
                    .map(responseTime -> ISODateTimeFormat.dateTimeParser().parseDateTime(responseTime))
                    .getOrElse(DateTime.now());

            // A new in-memory cache per request, seeded with one empty AuthnState under the record
            // id, gives the validator a state entry for this record without sharing state across
            // requests.
            AuthnStateCache authnStateCache = new TestPageAuthnStateCache();
            authnStateCache.put(record.getId(), new AuthnState());
            SamlResponseValidationResult result = new SamlResponseValidationResult(req, resp, instance, now);
            SamlResponseValidator responseValidator = new SamlResponseValidator(null, authnStateCache, instance);
            // Validation fills result with the messages, assertions and any decrypted assertions
            // that the rest of this method reads.
            responseValidator.validate(response, result);
            // Decrypted assertions are shown as formatted XML next to the raw response so the
            // admin can read what was encrypted.
            if(result.hasDecryptedAssertions()) {
                model.put("hasDecryptedAssertions", true);

                model.put("decryptedAssertionsXML", result.getDecryptedAssertions().stream()
                        .map(assertion -> AtlSpServletSupport.formatXml(assertion.getDOM()))
                        .collect(Collectors.toList()));
            }

            // A single CertTool is shared by every mapping step below for computing key sizes.
            CertTool certTool = new CertTool();

            // Each validation message is rebuilt with a model holding only the original cert and a
            // parsed JSON summary of it; any other entries in the original model are dropped.
            List<ValidationResult> validationResults = io.vavr.collection.List.ofAll(result.getResults()).map(res -> {
                Map<String, Object> resModel = res.getModel();
                // Any step failing turns into an empty JSON object: no cert key, a value that is
                // not an X509CertificateImpl, a null value, or a value CertTool cannot parse. For
                // example, a message without a cert key gives an empty option, a failed Try, and
                // finally {}.
                JSONObject parsedCert = HashMap.ofAll(resModel).get("cert")
                    .toTry()
                    .mapTry(cert -> (X509CertificateImpl)cert)
                    .mapTry(X509CertificateImpl::getValue)
                    .filterTry(Objects::nonNull)
                    .mapTry(CertTool::parse)
                    .mapTry(cert -> {
                        JSONObject certJson = new JSONObject();
                        certJson.put("subjectDn", cert.getSubjectDN().getName());
                        certJson.put("issuerDn", cert.getIssuerDN().getName());
                        certJson.put("notBefore", cert.getNotBefore().toString());
                        certJson.put("notAfter", cert.getNotAfter().toString());
                        certJson.put("sigAlgName", cert.getSigAlgName());
                        // Key size and fingerprint are stored as strings so that all summary
                        // fields render the same way in the template.
                        certJson.put("keySize", String.valueOf(certTool.getKeySize(cert)));
                        certJson.put("fingerPrint", CertTool.fingerPrint(cert.getEncoded()));
                        return certJson;
                    }).getOrElse(new JSONObject());
                Map<String, Object> parsedModel = API.Map("cert", resModel.get("cert"), "parsedCert", parsedCert).toJavaMap();
                return new ValidationResult(res.getMessage(), res.getType(), parsedModel);
            }).asJava();
            model.put("samlValidationResults", validationResults);
            // The submitted settings, not the stored ones, drive the evaluation, which is what
            // makes a preview of unsaved settings possible.
            SAMLResponseEvaluationResult evaluationResult = samlResponseEvaluator.evaluate(idp, result,
                    usernameAttribute,
                    userLookupAttribute,
                    userLookupTransform,
                    customNameAttribute,
                    customEmailAttribute,
                    customUsernameAttributeName,
                    false);
            model.put("evaluationResult", evaluationResult);
            // The comparison is case-insensitive because of lowerCase; a null login URL gives
            // null, startsWith then returns false, and notHttps is set to true.
            boolean serviceUrlWithHttps = StringUtils.startsWith(StringUtils.lowerCase(idpConfManager.getServiceProviderLoginUrl(req, idp.getId())), "https");
            model.put("notHttps", !serviceUrlWithHttps);
            AttributeInfo configuredAttribute = evaluationResult.getConfiguredUsernameAttributeInfo();
            // Without a configured username attribute, user resolution is skipped and no success
            // key is put, so the template receives no verdict.
            if(configuredAttribute != null) {
                model.put("configuredUsernameAttribute", configuredAttribute);
                boolean userDomainRejected = evaluationResult.isUserDomainRejected();
                model.put("userDomainRejected", userDomainRejected);
                boolean success = false;
                String username = null;
                // There are two routes: an existing user resolved into a principal entry, or only
                // a recipe describing a user that would be created.
                if (evaluationResult.getResolvedPrincipalEntry() != null) {
                    PrincipalEntry pe = evaluationResult.getResolvedPrincipalEntry();
                    UserRecipe userRecipe = evaluationResult.getUserRecipe();
                    if (userRecipe != null) {
                        model.put("userRecipe", userRecipe);
                    }
                    // An incomplete recipe is flagged because the user cannot be created from the
                    // data in the response.
                    if (userRecipe != null && !userRecipe.isComplete()) {
                        model.put("missingUserInfoForJIT", true);
                    }
                    if (pe.getPrincipal().isPresent()) {
                        Principal user = pe.getPrincipal().get();
                        username = user.getName();
                        model.put("usersDirectory", hostApp.getDirectoryForUser(user.getName()));
                        model.put("userPrincipal", user);
                        model.put("userProfile", userManager.getUserProfile(user.getName()));
                        model.put("contextPath", req.getContextPath());
                        boolean canLogin = hostApp.canLogin(user, req);
                        model.put("canLogin", canLogin);

                        // All three must hold: the host app allows login, the domain is accepted,
                        // and the user state is FOUND. For example, a found user whose domain is
                        // rejected gives false even when canLogin is true.
                        success = canLogin && !userDomainRejected && pe.getUserState() == PrincipalEntry.UserState.FOUND;


                    }
                    // Set whenever a principal entry exists, even if it carries no principal, so
                    // the template can show an inactive account.
                    model.put("isActive", pe.getUserState() != PrincipalEntry.UserState.INACTIVE);
                } else if (evaluationResult.getUserRecipe() != null) {
                    UserRecipe userRecipe = evaluationResult.getUserRecipe();
                    model.put("userRecipe", userRecipe);
                    if (userRecipe.isComplete()) {
                        username = userRecipe.getUsername().getValue();
                        success = !userDomainRejected;
                    }
                }

                // Groups are evaluated only when a username is known. The call's result is
                // ignored; the group evaluation object passed in is what
                // hasRequiredGroupsForCreation reads next, so this call must come first.
                if (username != null) {
                            samlResponseEvaluator.evaluateGroups(
                            username,
                            idp.getManagedGroups(),
                            samlResponseEvaluator.findSamlGroups(result.getAssertions()),
                            evaluationResult.getGroupEvaluation(),
                                    idp.isCreateAllIncomingGroups()
                    );

                    // The final verdict also requires the groups needed for user creation; without
                    // a username, success reflects the user checks alone.
                    boolean requiredGroupsForCreation = IdpConfManager.hasRequiredGroupsForCreation(idp, evaluationResult.getGroupEvaluation());
                    model.put("hasRequiredGroupsForCreation", requiredGroupsForCreation);
                    model.put("success", success && requiredGroupsForCreation);

                } else {
                    model.put("success", success);
                }
            }
            // Results are stored for the provider whenever a response was evaluated, whatever the
            // outcome.
            idpConfManager.updateAndStoreTestresults(idp.getId(), result, evaluationResult);

        }
        // The debug template is rendered with the model as built so far into a string, which is
        // then added under debugInfo so the result template can embed it.
        TestKerberosAction.addDebugInfo(req, model, connectorConfManager, idpConfManager, kerbConfManager, applicationProperties, userLookupService, "SAML");
        StringWriter debuginfo = new StringWriter();
        renderer.render("templates/atlaskerb/debuginfo.vm", model, debuginfo);
        model.put("debugInfo", debuginfo);

        // The page is written last, after every model key, including debugInfo, is in place.
        renderer.render("templates/idp-login-test/saml-test-result.vm", model, resp.getWriter());
    }
    /**
     * Builds the OIDC result page. Instead of XML it reads recorded test properties, snapshots of
     * the login procedure before the request and after the response, and the recorded profile
     * JSON. The profile is evaluated with the given settings, and group rules depend on whether
     * all incoming groups are created.
     */
    private void evaluateTest(OidcIdpConfiguration idp,
                              TestRecord record,
                              HttpServletRequest req,
                              HttpServletResponse resp,
                              IdpConfiguration.UsernameAttribute usernameAttribute,
                              IdpConfiguration.UserLookupAttribute userLookupAttribute,
                              IdpConfiguration.UserLookupTransform userLookupTransform,
                              String customNameAttribute,
                              String customEmailAttribute,
                              String customUsernameAttributeName, String selectedUsernameAttributeInfo) throws IOException {
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        Map<String, Object> model = newModel(req);
        checkNonstandardSeraphAuthenticator(model);
        model.put("validationResult", null);
        model.put("topMenu", "SAML");
        model.put("menuItem", "providerTest");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("crowdURL", req.getContextPath() + "/plugins/servlet/embedded-crowd/directories/list");
        model.put("userLookupService", userLookupService);
        model.put("idp", idp);
        model.put("record", record);
        model.put("dateTool", new DateTool());
        model.put("dirtySettings", isOidcSettingsDirty(idp, usernameAttribute, userLookupAttribute, userLookupTransform, customNameAttribute, customEmailAttribute, customUsernameAttributeName, selectedUsernameAttributeInfo));
        // Unlike the SAML page, certificates are not summarised here; the template receives a
        // CertTool to use itself.
        model.put("certTool", new CertTool());
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(idp.getKind()));
        model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(idp.getKind()));
        checkLicensing(model);
        model.put("usernameAttribute", usernameAttribute);
        model.put("selectedAttributeInfo", selectedUsernameAttributeInfo);
        model.put("userLookupAttribute", userLookupAttribute);
        model.put("userLookupTransform", userLookupTransform);
        model.put("userLookupAttributes", IdpConfiguration.UserLookupAttribute.values());
        model.put("customNameAttribute", customNameAttribute);
        model.put("customEmailAttribute", customEmailAttribute);
        model.put("hasCustomUserAttribute", (customNameAttribute != null || customEmailAttribute != null));
        model.put("hasLDAPDirectories", userLookupService.hasActiveLDAPDirectories());

        // No fallback to the stored name: for OIDC the value always comes from the caller as sent.
        model.put("customUsernameAttributeName", customUsernameAttributeName);

        // Loading the properties is wrapped in Try, so a failure only leaves out the error and
        // responseTime keys and the page still renders.
        Try.of(() -> idpConfManager.getTestProperties(idp.getId(), record))
                .onSuccess(testProperties -> {

            // The presence of an error property alone marks an error result; errorCode and
            // errorMessage may be null if they were not recorded.
            boolean isError = Option.of(testProperties.getProperty("error")).isDefined();
            if(isError) {
                model.put("isErrorTestResult", true);
                model.put("errorCode", testProperties.getProperty("errorCode"));
                model.put("errorMessage", testProperties.getProperty("errorMessage"));
                model.put("oidcTestError", testProperties.getProperty("error"));
            }
            model.put("responseTime", testProperties.getProperty("responseTime"));
        });



        // The before-request snapshot is preferred. The started-procedure file is read only when
        // it is missing, and it fills the same key, so at most one of them reaches the page.
        File beforeRequestProcedureFile = idpConfManager.getRecordedTestOidcProcedureFileBeforeRequest(idp.getId(), record.getId());
        File initProcedureFile = idpConfManager.getRecordedTestStartedOIDCProcedureFile(idp.getId(), record.getId());
        if (beforeRequestProcedureFile.exists()) {
            // A file that cannot be read or parsed as JSON just leaves its key out of the model.
            Try<String> oidcProcedureJson = readOidcProcedureJsonRepresentationFromFile(beforeRequestProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> model.put("oidcProcedureJsonBeforeRequest", jsonString));
        }else if (initProcedureFile.exists()) {
            Try<String> oidcProcedureJson = readOidcProcedureJsonRepresentationFromFile(initProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> model.put("oidcProcedureJsonBeforeRequest", jsonString));
        }
        File afterResponseProcedureFile = idpConfManager.getRecordedTestOidcProcedureFileAfterResponse(idp.getId(), record.getId());
        if (afterResponseProcedureFile.exists()) {
            Try<String> oidcProcedureJson = readOidcProcedureJsonRepresentationFromFile(afterResponseProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> model.put("oidcProcedureJsonAfterResponse", jsonString));
        }


        // Without a recorded profile file there is no evaluation, no verdict and nothing stored,
        // only the procedure data and debug info.
        File responseFile = idpConfManager.getRecordedOidcTestResponseFile(idp.getId(), record.getId());
        if (responseFile.exists()) {
            JSONObject profileJson = parseJsonProfile(responseFile);
            model.put("profile", profileJson);
            // The evaluation yields either an error message on the left or a result on the right.
            // A left value is shown as failedEvaluation and nothing is stored.
            Either<String, OidcResponseEvaluationResult> maybeEvaluationResult = oidcResponseEvaluator.evaluate(idp, profileJson, usernameAttribute, userLookupAttribute, userLookupTransform, customNameAttribute, customEmailAttribute, customUsernameAttributeName, false);
            if(maybeEvaluationResult.isLeft()) {
                model.put("failedEvaluation", maybeEvaluationResult.getLeft());
            } else {
                model.put("evaluationResult", maybeEvaluationResult.get());
                boolean serviceUrlWithHttps = StringUtils.startsWith(StringUtils.lowerCase(idpConfManager.getServiceProviderLoginUrl(req, idp.getId())), "https");
                model.put("notHttps", !serviceUrlWithHttps);
                AttributeInfo configuredAttribute = maybeEvaluationResult.get().getConfiguredUsernameAttributeInfo();
                if (configuredAttribute != null) {
                    model.put("configuredUsernameAttribute", configuredAttribute);
                    boolean userDomainRejected = maybeEvaluationResult.get().isUserDomainRejected();
                    model.put("userDomainRejected", userDomainRejected);
                    boolean success = false;
                    String username = null;
                    if (maybeEvaluationResult.get().getResolvedPrincipalEntry() != null) {
                        PrincipalEntry pe = maybeEvaluationResult.get().getResolvedPrincipalEntry();
                        UserRecipe userRecipe = maybeEvaluationResult.get().getUserRecipe();
                        if (userRecipe != null) {
                            model.put("userRecipe", userRecipe);
                        }
                        if (userRecipe != null && !userRecipe.isComplete()) {
                            model.put("missingUserInfoForJIT", true);
                        }
                        if (pe.getPrincipal().isPresent()) {
                            Principal user = pe.getPrincipal().get();
                            username = user.getName();
                            model.put("usersDirectory", hostApp.getDirectoryForUser(user.getName()));
                            model.put("userPrincipal", user);
                            model.put("userProfile", userManager.getUserProfile(user.getName()));
                            model.put("contextPath", req.getContextPath());
                            boolean canLogin = hostApp.canLogin(user, req);
                            model.put("canLogin", canLogin);

                            // Same three conditions as on the SAML page: login allowed, domain
                            // accepted and user state FOUND.
                            success = canLogin && !userDomainRejected && pe.getUserState() == PrincipalEntry.UserState.FOUND;


                        }
                        model.put("isActive", pe.getUserState() != PrincipalEntry.UserState.INACTIVE);
                    } else if (maybeEvaluationResult.get().getUserRecipe() != null) {
                        UserRecipe userRecipe = maybeEvaluationResult.get().getUserRecipe();
                        model.put("userRecipe", userRecipe);
                        if (userRecipe.isComplete()) {
                            username = userRecipe.getUsername().getValue();
                            success = !userDomainRejected;
                        }
                    }
                    if (username != null) {
                        // When all incoming groups are created, the provider's auto groups are
                        // used; otherwise its managed groups are used. The SAML page always passes
                        // the managed groups.
                        List<ManagedGroup> managedOrAutoGroups = idp.isCreateAllIncomingGroups() ? idp.getAutoGroups() : idp.getManagedGroups();
                        oidcResponseEvaluator.evaluateGroups(
                                username,
                                managedOrAutoGroups,
                                oidcResponseEvaluator.findOidcGroups(profileJson, idp.getIdpGroupsAttributes()),
                                maybeEvaluationResult.get().getGroupEvaluation(),
                                idp.isCreateAllIncomingGroups()
                        );

                        boolean requiredGroupsForCreation = IdpConfManager.hasRequiredGroupsForCreation(idp, maybeEvaluationResult.get().getGroupEvaluation());
                        model.put("hasRequiredGroupsForCreation", requiredGroupsForCreation);
                        model.put("isCreateAllIncomingGroups", idp.isCreateAllIncomingGroups());
                        // The auto-create policy key is added only in the create-all-groups mode,
                        // since that is the only case where it applies.
                        if(idp.isCreateAllIncomingGroups()) {
                            model.put("autoCreateUserPolicy", idp.getAutoCreateUserPolicy().getKey());
                        }
                        model.put("success", success && requiredGroupsForCreation);

                    } else {
                        model.put("success", success);
                    }
                }


                // Stored by provider and record id from the evaluation alone, whereas the SAML
                // page also passes its validation result.
                idpConfManager.updateAndStoreTestresults(idp.getId(), record.getId(), maybeEvaluationResult.get());
            }
        }
        TestKerberosAction.addDebugInfo(req, model, connectorConfManager, idpConfManager, kerbConfManager, applicationProperties, userLookupService, "OIDC");
        StringWriter debuginfo = new StringWriter();
        renderer.render("templates/atlaskerb/debuginfo.vm", model, debuginfo);
        model.put("debugInfo", debuginfo);
        renderer.render("templates/idp-login-test/oidc-test-result.vm", model, resp.getWriter());
    }

    /**
     * Returns the file's JSON as a single compact string; a read or parse error comes back as a
     * failed Try instead of being thrown.
     */
    private Try<String> readOidcProcedureJsonRepresentationFromFile(File oidcProcedureFile) {
        return JsonMapping.Read.jsonObjectFromFile(oidcProcedureFile)
                .mapTry(JSONObject::toString);
    }

    /**
     * Enums are compared by identity and strings null-safely. The lookup attribute is compared
     * with the effective value, so under policy CREATE a submitted USERNAME is not dirty even if
     * another attribute is stored.
     */
    private boolean isSettingsDirty(IdpConfiguration idp,
                                     IdpConfiguration.UsernameAttribute usernameAttribute,
                                     IdpConfiguration.UserLookupAttribute userLookupAttribute,
                                     IdpConfiguration.UserLookupTransform userLookupTransform,
                                     String customNameAttribute,
                                     String customEmailAttribute,
                                     String customUsernameAttributeName) {
        return usernameAttribute != idp.getUsernameAttribute() ||
                        userLookupAttribute != getUserLookupAttributeFromConfig(idp) ||
                        userLookupTransform != idp.getUserLookupTransform() ||
                        !StringUtils.equals(idp.getCustomNameAttribute(), customNameAttribute) ||
                        !StringUtils.equals(idp.getCustomEmailAttribute(), customEmailAttribute) ||
                        !StringUtils.equals(idp.getCustomUsernameAttributeName(), customUsernameAttributeName);
    }

    /**
     * Same checks as isSettingsDirty plus the selected username attribute info, which only OIDC
     * submits.
     */
    private boolean isOidcSettingsDirty(IdpConfiguration idp,
                                        IdpConfiguration.UsernameAttribute usernameAttribute,
                                        IdpConfiguration.UserLookupAttribute userLookupAttribute,
                                        IdpConfiguration.UserLookupTransform userLookupTransform,
                                        String customNameAttribute,
                                        String customEmailAttribute,
                                        String customUsernameAttributeName, String selectedUsernameAttributeInfo) {
        return usernameAttribute != idp.getUsernameAttribute() ||
                userLookupAttribute != getUserLookupAttributeFromConfig(idp) ||
                userLookupTransform != idp.getUserLookupTransform() ||
                !StringUtils.equals(idp.getCustomNameAttribute(), customNameAttribute) ||
                !StringUtils.equals(idp.getCustomEmailAttribute(), customEmailAttribute) ||
                !StringUtils.equals(idp.getCustomUsernameAttributeName(), customUsernameAttributeName) ||
                !StringUtils.equals(idp.getSelectedUsernameAttributeInfo(), selectedUsernameAttributeInfo);
    }

    /**
     * The recorded file must hold a Response root element; any other type makes the cast throw
     * ClassCastException.
     */
    private Response parseResponseFile(File responseFile) {
        return (Response) parse(responseFile);
    }

    private AuthnRequest parseRequestFile(File requestFile) {
        return (AuthnRequest) parse(requestFile);
    }

    /**
     * Unmarshals the file with the shared parser pool. The stream is closed by try-with-resources,
     * and parser, unmarshalling and I/O errors are rethrown unchecked so callers need no handling
     * and the request fails.
     */
    private XMLObject parse(File responseFile) {
        try (InputStream is = new FileInputStream(responseFile)) {
            return XMLObjectSupport.unmarshallFromInputStream(parserPool, is);
        } catch (XMLParserException | UnmarshallingException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes the file as UTF-8 one character at a time while the reader reports more input, then
     * parses the text as a JSON object; I/O errors are rethrown unchecked.
     */
    private JSONObject parseJsonProfile(File responseFile) {
        try (FileInputStream stream = new FileInputStream(responseFile);
             InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        ) {
            StringBuilder jsonStringBuilder = new StringBuilder();
            while(inputStreamReader.ready()) {
                jsonStringBuilder.append((char)inputStreamReader.read());
            }
            String jsonString = jsonStringBuilder.toString();
            return new JSONObject(jsonString);
        }catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With a license, the page receives it and its validity; without one, only licenseMissing is
     * set, so the template can tell the two cases apart by key.
     */
    private void checkLicensing(Map<String, Object> model) {
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            model.put("license", license);
            model.put("licenseValid", license.isValid());
        } else {
            model.put("licenseMissing", Boolean.TRUE);
        }
    }

    /**
     * A plain map-backed AuthnStateCache used for one evaluation only: remove hands back a stored
     * state once, and returns null for an id that was never put or was already removed.
     */
    private static class TestPageAuthnStateCache implements AuthnStateCache {

        /**
         * Unsynchronized HashMap; each instance is created and used inside a single request.
         */
        private final Map<String, AuthnState> cache = new java.util.HashMap<>();

        @Override
        public void put(String authnRequestId, AuthnState state) {
            cache.put(authnRequestId, state);
        }

        @Override
        public AuthnState remove(String authnRequestId) {
            return cache.remove(authnRequestId);
        }
    }
}
