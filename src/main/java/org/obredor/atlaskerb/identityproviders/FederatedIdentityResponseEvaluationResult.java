/*
 * Holds the outcome of checking one identity provider response: the received attributes, the
 * configured username attribute, and the lookup state that ResponseEvaluator fills in through the
 * setters (domain check, search results, resolved principal, profile, directory, user recipe).
 * getCode then reads that state through a fixed order of checks to pick a single
 * ResponseEvaluationCode, consulting the embedded GroupEvaluation on the creation path.
 * getUsername and getFullname prefer a found user's profile and fall back to a complete recipe.
 * Instances are mutable, so one instance serves one evaluation.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.user.UserProfile;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;

import static org.obredor.atlaskerb.identityproviders.IdpConfiguration.UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;

/**
 * Result object from an evaluation.
 * 
 * Intended to handle both the scenario where interop with identity provider fail and the scenario where
 * the user object can't be resolved.
 * 
 * IdP response failure can be determined by checking for username attributes availability 
 * /groups evaluation
 * <p>
 * User resolution failure can be determined by inspecting the principal entry/directories and domain filters
 *
 */
public abstract class FederatedIdentityResponseEvaluationResult {
    private final IdpConfiguration idpConfiguration;
    /**
     * Name matched by getConfiguredUsernameAttributeInfo for custom attributes; when null, the
     * name match is skipped and only a known attribute can match.
     */
    private final String customUsernameAttributeName;
    @Getter private final List<AttributeInfo> attributeInfos;
    private final IdpConfiguration.UsernameAttribute usernameAttribute;

    @Setter
    private PrincipalEntry resolvedPrincipalEntry;
    @Getter
    private UserRecipe userRecipe;

    /**
     * The primitive default is false, so a result whose domain was never evaluated reports
     * DOMAIN_NOT_ALLOWED from getCode.
     */
    @Setter private boolean domainAllowed;
    @Getter @Setter
    private UserProfile userProfile;
    @Getter @Setter
    private String userDomain;
    @Setter @Getter
    private String searchedUsername;
    /**
     * Every result returned by the lookup, including ones without a principal entry; the chosen
     * entry is stored separately in resolvedPrincipalEntry.
     */
    private List<UsernameSearchResult> searchResult;

    /**
     * True when the found user's directory does not allow group updates; stays false when no user
     * was found.
     */
    @Setter
    private boolean readOnlyDirectory;
    @Setter @Getter
    private Directory resolvedUserDirectory;
    
    /**
     * Created empty with the result; callers fill it through getGroupEvaluation before calling
     * getCode, which passes it to IdpConfManager.hasRequiredGroupsForCreation.
     */
    private final GroupEvaluation groupEvaluation = new GroupEvaluation();

    /**
     * Returns the code describing the outcome of the evaluation
     */
    public ResponseEvaluationCode getCode() {
        // Order matters: under the REJECT policy a missing principal wins over every later check,
        // even a disallowed domain.
        if (getIdpConfiguration().getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.REJECT &&
                getResolvedPrincipalEntry() == null) {
            return ResponseEvaluationCode.USER_NOT_FOUND;
        }

        if (!isDomainAllowed()) {
            return ResponseEvaluationCode.DOMAIN_NOT_ALLOWED;
        }

        // Applies only when a recipe is set.
        if (getIdpConfiguration().getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE &&
                getUserRecipe() != null &&
                !getUserRecipe().isComplete()) {

            return ResponseEvaluationCode.USER_RECIPE_NOT_COMPLETE;
        }

        // An existing user succeeds without any group check; required groups are checked only on
        // the creation path below.
        if (getResolvedPrincipalEntry() != null) {
            return ResponseEvaluationCode.SUCCESS_USER_EXISTS;
        }

        // Example: CREATE policy, no principal, domain allowed, complete recipe, required groups
        // absent gives MISSING_REQUIRED_GROUPS instead of SUCCESS_CAN_CREATE_USER.
        if (getUserRecipe() != null && getUserRecipe().isComplete() &&
                !IdpConfManager.hasRequiredGroupsForCreation(getIdpConfiguration(), groupEvaluation)) {
            return ResponseEvaluationCode.MISSING_REQUIRED_GROUPS;
        }
        
        if (getUserRecipe() != null && getUserRecipe().isComplete()) {
            return ResponseEvaluationCode.SUCCESS_CAN_CREATE_USER;
        }

        // Reached when no principal was found and no complete recipe is set.
        return ResponseEvaluationCode.UNKNOWN;
    }

    public GroupEvaluation getGroupEvaluation() {
        return groupEvaluation;
    }

    public IdpConfiguration getIdpConfiguration() {
        return idpConfiguration;
    }

    /**
     * True as soon as one attribute matches, either a known username attribute by enum identity or
     * an attribute tagged CUSTOM_SAML_ATTRIBUTE_NAME whose name equals the custom name read from
     * idpConfiguration, whereas getConfiguredUsernameAttributeInfo uses the constructor value.
     */
    public boolean isConfiguredUsernameAttributeFound() {
        for (AttributeInfo attributeInfo : attributeInfos) {
            if (usernameAttribute != CUSTOM_SAML_ATTRIBUTE_NAME && attributeInfo.getUsernameAttribute() == usernameAttribute) {
                return true;
            }
            else if (attributeInfo.getUsernameAttribute() == IdpConfiguration.UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME &&
                StringUtils.equals(attributeInfo.getName(), idpConfiguration.getCustomUsernameAttributeName())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns the first match in list order and skips null entries; the custom name is compared
     * against any attribute's name whatever its tag, so an attribute built with the two-argument
     * AttributeInfo constructor can match. Returns null when nothing matches.
     */
    public AttributeInfo getConfiguredUsernameAttributeInfo() {
        for (AttributeInfo attributeInfo : attributeInfos) {
            if (attributeInfo != null) {
                // Check if attribute is one of the known configurations
                if (!usernameAttribute.equals(CUSTOM_SAML_ATTRIBUTE_NAME) && attributeInfo.getUsernameAttribute() == usernameAttribute) {
                    return attributeInfo;
                }
                // Check for custom attribute name
                else if (customUsernameAttributeName != null && StringUtils.equals(attributeInfo.getName(), customUsernameAttributeName)) {
                    return attributeInfo;
                }
            }
        }
        return null;
    }

    public AttributeInfo getConfiguredUsernameAttributeInfo2() {
        for (AttributeInfo attributeInfo : attributeInfos) {
            if (attributeInfo != null) {
                // Check if attribute is one of the known configurations
                if (!usernameAttribute.equals(CUSTOM_SAML_ATTRIBUTE_NAME) && attributeInfo.getUsernameAttribute() == usernameAttribute) {
                    return attributeInfo;
                }
                // Check for custom attribute name
                else if (customUsernameAttributeName != null && StringUtils.equals(attributeInfo.getName(), customUsernameAttributeName)) {
                    return attributeInfo;
                }
            }
        }
        return null;
    }
    
    public void setUserRecipe(UserRecipe userRecipe) {
        this.userRecipe = userRecipe;
    }

    public PrincipalEntry getResolvedPrincipalEntry() {
        return resolvedPrincipalEntry;
    }

    public boolean isDomainAllowed() {
        return domainAllowed;
    }

    public FederatedIdentityResponseEvaluationResult(IdpConfiguration idpConfiguration,
                                          List<AttributeInfo> attributeInfos, 
                                          IdpConfiguration.UsernameAttribute usernameAttribute, 
                                          String customUsernameAttributeName) {
        this.idpConfiguration = idpConfiguration;
        this.attributeInfos = attributeInfos;
        this.usernameAttribute = usernameAttribute;
        this.customUsernameAttributeName = customUsernameAttributeName;
    }

    public void setSearchResult(List<UsernameSearchResult> searchResult) {
        this.searchResult = searchResult;
    }

    public List<UsernameSearchResult> getSearchResult() {
        return searchResult;
    }

    /**
     * Reports a rejection only under the KNOWN_DOMAINS username policy; under other policies this
     * is false even though getCode may still return DOMAIN_NOT_ALLOWED.
     */
    public boolean isUserDomainRejected() {
        return idpConfiguration.getUsernamePolicy() == IdpConfiguration.UsernamePolicy.KNOWN_DOMAINS &&
                !isDomainAllowed();
    }

    public boolean isReadOnlyDirectory() {
        return readOnlyDirectory;
    }

    /**
     * A found user's profile wins; an inactive user has no profile, so the complete recipe's
     * username, which ResponseEvaluator sets to the searched username, is used instead.
     */
    public String getUsername() {
        if (getUserProfile() != null) {
            return getUserProfile().getUsername();
        }
        else if (getUserRecipe() != null && getUserRecipe().isComplete()) {
            return getUserRecipe().getUsername().getValue();
        }

        return null;
    }

    public String getFullname() {
        if (getUserProfile() != null) {
            return getUserProfile().getFullName();
        }
        else if (getUserRecipe() != null && getUserRecipe().isComplete()) {
            return getUserRecipe().getName().getValue();
        }

        return null;
    }
}
