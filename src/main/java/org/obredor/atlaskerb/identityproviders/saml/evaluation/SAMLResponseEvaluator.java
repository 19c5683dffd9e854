/*
 * Turns a validated SAML response into an evaluation result. It collects NameID and attribute
 * values from every assertion and tags each one with the username kind that its attribute name
 * matches. When the configured username attribute is present, it also builds a user recipe of
 * username, display name and email from the same assertions. The attribute-name maps filled in the
 * constructor drive both the tagging and the name and email searches. Group membership is read
 * separately, from group- and role-like attributes, and the final outcome comes from the inherited
 * evaluateResult.
 */
package org.obredor.atlaskerb.identityproviders.saml.evaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.UserProperty;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.springframework.stereotype.Component;

@Component
public class SAMLResponseEvaluator extends ResponseEvaluator {

    /**
     * Maps attribute names, and two NameID format URIs, to readable labels; it is filled once in
     * the constructor and handed out by getKnownAttributeNames.
     */
    private final Map<String, String> knownAttributeNames = new HashMap<>();

    /**
     * Only the keys of these maps are used for matching, and HashMap lookups are case-sensitive,
     * which is why spelling variants such as "DisplayName" and "displayName" are listed
     * separately; the values serve only as labels.
     */
    private final Map<String, String> nameAttrs = new HashMap<>();
    private final Map<String, String> windowsAccountNameAttrs = new HashMap<>();
    private final Map<String, String> emailAttrs = new HashMap<>();
    private final Map<String, String> givenNameAttrs = new HashMap<>();
    private final Map<String, String> surnameAttrs = new HashMap<>();
    private final Map<String, String> upnAttrs = new HashMap<>();

    @Inject
    public SAMLResponseEvaluator(HostAppFactory hostAppFactory, UserLookupService userLookupService) {
        // The factory is used only here, to obtain the host instance passed to the superclass.
        super(userLookupService, hostAppFactory.getInstance());

        nameAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name", "Name");
        nameAttrs.put("name", "Name");
        nameAttrs.put("DisplayName", "Name");
        nameAttrs.put("displayName", "Name");
        nameAttrs.put("cn", "Common Name");
        nameAttrs.put("http://schemas.xmlsoap.org/claims/CommonName", "Common Name");
        nameAttrs.put("http://wso2.org/claims/fullname", "Name");


        givenNameAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname", "GivenName");
        givenNameAttrs.put("givenname", "GivenName");
        givenNameAttrs.put("givenName", "GivenName");

        surnameAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname", "Surname");
        surnameAttrs.put("surname", "Surname");

        emailAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress", "E-Mail");
        emailAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/email", "E-Mail");
        emailAttrs.put("http://schemas.xmlsoap.org/claims/EmailAddress", "E-Mail");
        emailAttrs.put("EmailAddress", "E-Mail");
        emailAttrs.put("emailaddress", "E-Mail");
        emailAttrs.put("email", "E-Mail");
        emailAttrs.put("mail", "E-Mail");
        emailAttrs.put("e-mail", "E-Mail");
        emailAttrs.put("Email", "E-Mail");
        emailAttrs.put("http://wso2.org/claims/emailaddress", "E-Mail");


        // Unlike the other maps, this one is not merged with putAll; its single key is given a
        // literal label further down instead.
        windowsAccountNameAttrs.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/windowsaccountname", IdpConfiguration.UsernameAttribute.WINDOWS_ACCOUNT_NAME.getDisplayName());

        upnAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn", "UPN");
        upnAttrs.put("http://schemas.xmlsoap.org/claims/UPN", "UPN");
        upnAttrs.put("upn", "UPN");
        upnAttrs.put("userPrincipalName", "UPN");

        // None of these key sets overlap, so the order of the putAll calls changes no label; if a
        // key were shared, the label from the last call would win.
        knownAttributeNames.putAll(nameAttrs);
        knownAttributeNames.putAll(givenNameAttrs);
        knownAttributeNames.putAll(surnameAttrs);
        knownAttributeNames.putAll(emailAttrs);
        knownAttributeNames.putAll(upnAttrs);


        knownAttributeNames.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/windowsaccountname", "Windows account name");
        knownAttributeNames.put("http://schemas.microsoft.com/2015/12/devicecontext/claims/tokenbindingid", "Token Binding ID");
        knownAttributeNames.put("http://schemas.xmlsoap.org/claims/Group", "Group");
        knownAttributeNames.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/role", "Role");
        knownAttributeNames.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/groups", "Group");

        // NameID formats, used as attribute names for NameID values
        knownAttributeNames.put("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "Unspecified NameID");
        knownAttributeNames.put("urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "Entity NameID");
    }

    /**
     * Collects the attributes, builds the result from them, adds a user recipe when possible, then
     * lets evaluateResult do the user lookup and any group handling.
     */
    public SAMLResponseEvaluationResult evaluate(SamlIdpConfiguration idpConfiguration, SamlResponseValidationResult samlResult,
                                                 IdpConfiguration.UsernameAttribute usernameAttribute,
                                                 IdpConfiguration.UserLookupAttribute userLookupAttribute,
                                                 IdpConfiguration.UserLookupTransform userLookupTransform, String nameAttribute, String emailAttribute,
                                                 String customUsernameAttributeName, boolean addDefaultGroups) {

        // Only null falls back; an empty string is kept and would match an attribute whose name is
        // empty.
        if (customUsernameAttributeName == null) {
            // fall back to the default from the IdP configuration
            customUsernameAttributeName = idpConfiguration.getCustomUsernameAttributeName();
        }

        // The attributes must be collected first, because the result object picks the configured
        // username attribute and the searched username out of this list.
        List<AttributeInfo> attributeInfos = findAttributes(samlResult, customUsernameAttributeName);
        SAMLResponseEvaluationResult result = new SAMLResponseEvaluationResult(idpConfiguration, attributeInfos, samlResult, usernameAttribute, customUsernameAttributeName, userLookupAttribute, userLookupTransform);

        UserRecipe userRecipe = null;
        // Without the configured username attribute, a null recipe is passed on, so no name or
        // email is derived.
        if (result.isConfiguredUsernameAttributeFound()) {
            userRecipe = findUserRecipe(samlResult.getAssertions(), result.getConfiguredUsernameAttributeInfo(), result.getSearchedUsername(), nameAttribute, emailAttribute);
        }

        // If evaluateResult fails, or its value is not a SAMLResponseEvaluationResult, the cast
        // inside mapTry fails as well and the result built above is returned instead.
        return evaluateResult(idpConfiguration, result, userLookupAttribute, userLookupTransform, userRecipe, addDefaultGroups)
                .mapTry(SAMLResponseEvaluationResult.class::cast)
                .getOrElse(result);
    }


    /**
     * The TreeSet sorts the values and drops duplicates; for example, values "b", "a", "b" under
     * "groups" give {"a", "b"}, and no assertions give an empty set.
     */
    public Set<String> findSamlGroups(List<Assertion> assertions) {
        final Set<String> groups = new TreeSet<>();

        for(Assertion assertion : assertions) {
            for (AttributeStatement statement: assertion.getAttributeStatements()) {
                for (Attribute attribute : statement.getAttributes()) {
                    // Unlike findAttributes, this check ignores case, so "GROUPS" and "roles" also
                    // count as group attributes.
                    if (StringUtils.equalsAnyIgnoreCase(attribute.getName(), "Group", "Groups", "Role", "Roles",
                            "http://schemas.microsoft.com/ws/2008/06/identity/claims/role",
                            "http://schemas.microsoft.com/ws/2008/06/identity/claims/groups",
                            "http://schemas.xmlsoap.org/claims/Group", "geVdsGroupIDmemberOf")) {
                        for(XMLObject value : attribute.getAttributeValues()) {
                            groups.add(value.getDOM().getTextContent());
                        }
                    }
                }
            }
        }

        return groups;
    }

    /**
     * Returns one entry for each bearer NameID occurrence and one for each attribute value, in
     * document order, each tagged with a username kind or with null.
     */
    private List<AttributeInfo> findAttributes(SamlResponseValidationResult result, String customUsernameAttributeName) {
        List<AttributeInfo> attributes = new ArrayList<>();
        List<Assertion> assertions = result.getAssertions();
        for(Assertion assertion : assertions) {

            // NameID of bearer subject confirmations
            if (assertion.getSubject() != null && assertion.getSubject().getSubjectConfirmations() != null) {
                for (SubjectConfirmation subjectConfirmation : assertion.getSubject().getSubjectConfirmations()) {
                    // The NameID is added once per bearer confirmation, so a subject with two
                    // bearer confirmations adds two identical NameID entries.
                    if (subjectConfirmation.getMethod().equals("urn:oasis:names:tc:SAML:2.0:cm:bearer")) {
                        NameID nameID = assertion.getSubject().getNameID();

                        if (nameID != null) {
                            // The NameID format serves as the entry's name, and it matches the
                            // format keys in knownAttributeNames.
                            attributes.add(new AttributeInfo(nameID.getFormat(), nameID.getValue(), IdpConfiguration.UsernameAttribute.NAME_ID));
                        }
                    }
                }
            }


            // Attribute statements
            if (assertion.getAttributeStatements() != null) {
                for (AttributeStatement attributeStatement : assertion.getAttributeStatements()) {
                    if (attributeStatement.getAttributes() != null) {
                        for (Attribute attribute : attributeStatement.getAttributes()) {

                            IdpConfiguration.UsernameAttribute usernameAttribute = null;

                            // The checks run in a fixed order, UPN, then mail, then name, then
                            // Windows account name, and only the first match sets the kind; a name
                            // found in none of these maps leaves the kind null.
                            if (upnAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = IdpConfiguration.UsernameAttribute.UPN;
                            } else if (emailAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = IdpConfiguration.UsernameAttribute.MAIL;
                            } else if (nameAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = IdpConfiguration.UsernameAttribute.NAME;
                            } else if (windowsAccountNameAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = IdpConfiguration.UsernameAttribute.WINDOWS_ACCOUNT_NAME;
                            }

                            // A configured custom name overrides the built-in kind; for example,
                            // if the custom name is "mail", a "mail" attribute is tagged
                            // CUSTOM_SAML_ATTRIBUTE_NAME rather than MAIL.
                            if (customUsernameAttributeName != null && customUsernameAttributeName.equals(attribute.getName())) {
                                usernameAttribute = IdpConfiguration.UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;
                            }

                            // An attribute with no values adds nothing, and a multi-valued
                            // attribute adds one entry per value, all under the same name.
                            for (XMLObject valueObject : attribute.getAttributeValues()) {
                                attributes.add(new AttributeInfo(attribute.getName(), valueObject.getDOM().getTextContent(), usernameAttribute));
                            }
                        }
                    }
                }
            }

        }

        return attributes;
    }

    private UserRecipe findUserRecipe(List<Assertion> assertions, AttributeInfo usernameAttribute,
                                      String searchedUsername, String nameAttribute, String emailAttribute) {

        // The username takes its name from the matched attribute but its value from the searched
        // username, which may differ from the raw attribute value after the lookup transform.
        UserProperty username = new UserProperty(usernameAttribute.getName(), searchedUsername);

        UserProperty name = findNameUserAttribute(assertions, nameAttrs.keySet(), givenNameAttrs.keySet(),
                surnameAttrs.keySet(), nameAttribute);
        // Name and email may each be null when nothing is found; the recipe is built regardless.
        UserProperty email = findEmailAttribute(assertions, emailAttribute);

        return new UserRecipe(username, name, email);

    }

    /**
     * Either return the configured name attribute, or given name and surname combined,
     * or else the first found of name, given name and surname
     */
    private UserProperty findNameUserAttribute(List<Assertion> assertions, Set<String> nameAttrs, Set<String> givenNameAttrs, Set<String> surnameAttrs, String nameAttribute) {
        // A null or empty configured attribute means automatic detection; the enum name "NAME_ID"
        // selects the subject's NameID instead of an attribute.
        if(nameAttribute != null && !"".equals(nameAttribute)) {
            if(IdpConfiguration.UsernameAttribute.NAME_ID.name().equals(nameAttribute)) {
                return findNameId(assertions);
            }

            return findUserAttribute(assertions, Collections.singleton(nameAttribute));

        }

        // All three lookups run before any choice is made, because a given name and surname
        // together take precedence over a single name attribute.
        UserProperty nameProperty = findUserAttribute(assertions, nameAttrs);

        UserProperty givenName = findUserAttribute(assertions, givenNameAttrs);
        UserProperty surname = findUserAttribute(assertions, surnameAttrs);

        if(givenName != null  && surname != null) {
            // For example, givenname "Ada" and surname "Lovelace" give "Ada Lovelace", with both
            // source attribute names recorded.
            return new UserProperty(new String[] {givenName.getAttributeNames()[0], surname.getAttributeNames()[0]}, givenName.getValue() + " " + surname.getValue());
        }

        if(nameProperty != null)
            return nameProperty;

        if(givenName != null)
            return givenName;

        if(surname != null)
            return surname;

        return null;
    }

    /**
     * Returns the first NameID found under a bearer confirmation, scanning the assertions in
     * order, with its format as the property name; returns null if none is found.
     */
    private UserProperty findNameId(List<Assertion> assertions) {
        for (Assertion assertion : assertions) {

            if (assertion.getSubject() != null && assertion.getSubject().getSubjectConfirmations() != null) {
                for (SubjectConfirmation subjectConfirmation : assertion.getSubject().getSubjectConfirmations()) {
                    if (subjectConfirmation.getMethod().equals("urn:oasis:names:tc:SAML:2.0:cm:bearer")) {
                        NameID nameID = assertion.getSubject().getNameID();

                        if (nameID != null) {
                            return new UserProperty(nameID.getFormat(), nameID.getValue());
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Either return the configured email attribute, or the first one found of the known email attributes
     */
    private UserProperty findEmailAttribute(List<Assertion> assertions, String emailAttribute) {
        if(emailAttribute!= null && !"".equals(emailAttribute)) {
            if(IdpConfiguration.UsernameAttribute.NAME_ID.name().equals(emailAttribute)) {
                return findNameId(assertions);
            }

            return findUserAttribute(assertions, Collections.singleton(emailAttribute));

        }
        // No key in emailAttrs is preferred over another; the first matching attribute in document
        // order wins.
        return findUserAttribute(assertions, emailAttrs.keySet());
    }

    /**
     * Returns the first value of the first attribute, in assertion, statement and attribute order,
     * whose name is exactly in attrNames; an attribute with no values is skipped and the search
     * goes on.
     */
    private UserProperty findUserAttribute(List<Assertion> assertions, Set<String> attrNames) {
        for(Assertion assertion: assertions) {
            for(AttributeStatement attributeStatement : assertion.getAttributeStatements()) {
                for(Attribute attribute : attributeStatement.getAttributes()) {
                    if(attrNames.contains(attribute.getName())) {
                        for(XMLObject xmlObject : attribute.getAttributeValues()) {
                            // Returning from inside the loop takes only the first value of a
                            // multi-valued attribute.
                            return new UserProperty(attribute.getName(), xmlObject.getDOM().getTextContent());
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the same map instance that the constructor filled.
     */
    public Map<String, String> getKnownAttributeNames() {
        return knownAttributeNames;
    }
}
