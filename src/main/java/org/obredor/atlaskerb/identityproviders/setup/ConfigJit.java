/*
 * Reads just-in-time user provisioning settings from a JSON object once, at construction, and
 * later copies them onto an OIDC or SAML identity provider configuration builder. The three
 * policies are held as Options, so a policy not read from the JSON leaves the builder's current
 * value in place. The default groups are always written over the builder's value.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.control.Option;

import java.util.Set;

import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.utils.JsonUtils;

public class ConfigJit {
    /**
     * An empty Option here means the builder's existing not-found policy is kept when applied.
     */
    private final Option<IdpConfiguration.UserNotFoundPolicy> maybeUserNotFoundPolicy;
    private final Option<IdpConfiguration.UserUpdatePolicy> maybeUserUpdatePolicy;
    private final Option<IdpConfiguration.UserActivatePolicy> maybeUserActivatePolicy;
    /**
     * Unlike the policies, this set has no fallback and replaces the builder's default groups on
     * every apply.
     */
    private final Set<String> defaultGroups;

    public ConfigJit(JSONObject attributeObject) {
        maybeUserNotFoundPolicy = JsonUtils.getEnumFromJSONObject(IdpConfiguration.UserNotFoundPolicy.class, "user_not_found_policy", attributeObject);
        maybeUserUpdatePolicy = JsonUtils.getEnumFromJSONObject(IdpConfiguration.UserUpdatePolicy.class, "user_update_policy", attributeObject);
        maybeUserActivatePolicy = JsonUtils.getEnumFromJSONObject(IdpConfiguration.UserActivatePolicy.class, "user_activate_policy", attributeObject);
        defaultGroups = JsonUtils.getStringSetFromJSONObject("default_groups", attributeObject);
    }

    /**
     * Each map step passes on what the previous setter returned, so the chain relies on the
     * setters returning the builder. A null builder yields an empty Option and no setter runs.
     * Example: if only user_update_policy was read, the other two policies are set back to the
     * builder's own current values and stay unchanged.
     */
    public Option<IdpConfigurationBuilder.Oidc> applyToIdpConfigBuilder(IdpConfigurationBuilder.Oidc idpConfigBuilder) {
        return Option.of(idpConfigBuilder)
                .map(idpConfBuilder -> idpConfBuilder.setUserNotFoundPolicy(maybeUserNotFoundPolicy.getOrElse(idpConfBuilder.getUserNotFoundPolicy())))
                .map(idpConfBuilder -> idpConfBuilder.setUserUpdatePolicy(maybeUserUpdatePolicy.getOrElse(idpConfBuilder.getUserUpdatePolicy())))
                .map(idpConfBuilder -> idpConfBuilder.setUserActivatePolicy(maybeUserActivatePolicy.getOrElse(idpConfBuilder.getUserActivatePolicy())))
                .map(idpConfBuilder -> idpConfBuilder.setDefaultGroups(defaultGroups));
    }

    /**
     * Same steps as the OIDC overload, applied to the SAML builder type.
     */
    public Option<IdpConfigurationBuilder.Saml> applyToIdpConfigBuilder(IdpConfigurationBuilder.Saml idpConfigBuilder) {
        return Option.of(idpConfigBuilder)
                .map(idpConfBuilder -> idpConfBuilder.setUserNotFoundPolicy(maybeUserNotFoundPolicy.getOrElse(idpConfBuilder.getUserNotFoundPolicy())))
                .map(idpConfBuilder -> idpConfBuilder.setUserUpdatePolicy(maybeUserUpdatePolicy.getOrElse(idpConfBuilder.getUserUpdatePolicy())))
                .map(idpConfBuilder -> idpConfBuilder.setUserActivatePolicy(maybeUserActivatePolicy.getOrElse(idpConfBuilder.getUserActivatePolicy())))
                .map(idpConfBuilder -> idpConfBuilder.setDefaultGroups(defaultGroups));
    }
}
