/*
 * Holds the outcome of checking one OIDC profile response. It passes the OIDC configuration, the
 * attribute list taken from the profile, the username attribute choice and the custom attribute
 * name to the shared federated result base. It adds no state or behaviour of its own.
 */
package org.obredor.atlaskerb.identityproviders.oidc.evaluation;

import java.util.List;

import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;

public class OidcResponseEvaluationResult extends FederatedIdentityResponseEvaluationResult {
    public OidcResponseEvaluationResult(OidcIdpConfiguration idpConfiguration, List<AttributeInfo> attributeInfos,
            IdpConfiguration.UsernameAttribute usernameAttribute, String customUsernameAttributeName,
            IdpConfiguration.UserLookupAttribute userLookupAttribute, IdpConfiguration.UserLookupTransform userLookupTransform)
    {
        super(idpConfiguration, attributeInfos, usernameAttribute, customUsernameAttributeName);
    }
}
