/*
 * Checks a JSON draft for an OpenID Connect identity provider and, when every field passes, turns
 * it into an IdpConfigurationBuilder.Oidc. validateAndCreateOidcConfig reads each field from the
 * draft and runs one validator per field. Validation.combine gathers all failures at once instead
 * of stopping at the first. Only when all seven checks pass does oidcCreate run, and its builder
 * result is kept in a Try so that a build failure stays apart from field errors. The discovery URL
 * check goes through OidcLibWrapper, and oidcCreate reads the default JIT directory from HostApp;
 * both collaborators come from the Bucket at construction.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.collection.CharSeq;
import io.vavr.collection.HashMap;
import io.vavr.collection.HashSet;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.util.Set;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.springframework.stereotype.Component;

@SuppressWarnings({"WeakerAccess"})
@Component
public class OidcValidator extends IdpValidator {

    private final OidcLibWrapper oidcLibWrapper;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;

    @Inject
    public OidcValidator(final Bucket bucket) {
        this.hostApp = bucket.getHostApp();
        this.idpConfManager = bucket.getIdpConfManager();
        this.oidcLibWrapper = bucket.getOidcLibWrapper();
    }


    public Validation<Seq<IdpValidationError>, Try<IdpConfigurationBuilder.Oidc>> validateAndCreateOidcConfig(final JSONObject oidcDraft) {
        // A null draft is read as an empty object, so the optString lookups below return null
        // instead of failing on a null reference.
        final JSONObject safeDraft = Option.of(oidcDraft).getOrElse(JSONObject::new);
        // The argument order here must match oidcCreate's parameter order, because ap passes the
        // seven valid values positionally. kind is parsed twice with valueOf. A missing or unknown
        // kind gives null there, so the discovery and scope checks lose their GitHub exemption,
        // while validateKind handles the kind string itself.
        final Validation<Seq<IdpValidationError>, Try<IdpConfigurationBuilder.Oidc>> maybeOidcConfig = Validation
                .combine(
                        validateIdpId(safeDraft.optString("idp_id", null)),
                        validateClientId(safeDraft.optString("client_id", null)),
                        validateClientSecret(safeDraft.optString("client_secret", null)),
                        validateDiscoveryUrl(
                                safeDraft.optString("discovery_url", null),
                                Try.of(() -> IdpConfiguration.Kind.valueOf(safeDraft.optString("kind", null))).getOrNull()),
                        validateName(safeDraft.optString("display_name", null)),
                        validateKind(safeDraft.optString("kind", null)),
                        validateScope(
                                safeDraft.optJSONArray("scope"),
                                Try.of(() -> IdpConfiguration.Kind.valueOf(safeDraft.optString("kind", null))).getOrNull())
                ).ap(this::oidcCreate);

        // On failure the combined errors are returned with MISSING_VALUES appended, in check
        // order. For example, a blank client_id and a scope lacking openid give [OIDC_CLIENT_ID,
        // OIDC_SCOPE, MISSING_VALUES].
        return List.of(maybeOidcConfig)
                .filter(Validation::isValid) // Get valid builder first if there is one
                .getOrElse(Validation.invalid( // Fallback to errors
                        List.of(maybeOidcConfig)
                                .filter(Validation::isInvalid)
                                .map(Validation::getError)
                                .fold(List.empty(), Seq::appendAll)
                                .append(IdpValidationError.MISSING_VALUES)
                ));

    }

    // Rejects null or whitespace-only input and keeps the trimmed value, so "  abc " is stored as
    // "abc".
    private Validation<IdpValidationError, String> validateClientId(final String clientId) {
        return Option.of(clientId)
                .map(CharSeq::of)
                .map(CharSeq::trim)
                .filter(cs -> cs.length() > 0)
                .map(CharSeq::toString)
                .transform(maybeClientId -> maybeClientId.isDefined() ?
                        Validation.valid(maybeClientId.get()) :
                        Validation.invalid(IdpValidationError.OIDC_CLIENT_ID));
    }

    // Unlike the client id, an empty or blank secret passes and becomes "". Only null or a trimmed
    // length of 6000 characters or more is rejected.
    private Validation<IdpValidationError, String> validateClientSecret(final String clientSecret) {
        return Option.of(clientSecret)
                .map(CharSeq::of)
                .map(CharSeq::trim)
                .filter(cs -> cs.length() < 6000)
                .transform(maybeCs -> maybeCs.isDefined() ?
                        Validation.valid(maybeCs.getOrElse(CharSeq.of("")).toString()) :
                        Validation.invalid(IdpValidationError.OIDC_CLIENT_SECRET));
    }

    private Validation<IdpValidationError, String> validateDiscoveryUrl(final String discoveryUrl, final IdpConfiguration.Kind kind) {
        // The URL is valid when the wrapper can build OIDC data from it and discover it, and the
        // discovered data has an authorization_endpoint; any failure along the way counts as
        // false. The lookup runs before the kind check, so it happens even for GITHUB, which is
        // accepted with any URL, including null.
        final boolean discoveryUrlIsValid = oidcLibWrapper
                .createOidcData(HashMap.of("discovery_url", discoveryUrl))
                .flatMap(oidcLibWrapper::discover)
                .map(data -> data.get("authorization_endpoint").isDefined())
                .getOrElse(false)
                // Accept non-discoverable to support github mode
                || kind == IdpConfiguration.Kind.GITHUB;

        return discoveryUrlIsValid ?
                Validation.valid(discoveryUrl) :
                Validation.invalid(IdpValidationError.OIDC_DISCOVERY_URL);
    }

    // Scope entries are turned into strings and collected in a set, so duplicates collapse:
    // ["openid","email","openid"] becomes {openid, email}. A null array fails, and a set without
    // openid fails unless the kind is GITHUB.
    private Validation<IdpValidationError, java.util.Set<String>> validateScope(final JSONArray scope, final IdpConfiguration.Kind kind) {
        return Option.of(scope)
                .map(JSONArray::toList)
                .map(HashSet::ofAll)
                .map(scopeSet -> scopeSet.map(Object::toString))
                .filter(scopeSet -> scopeSet.contains("openid") || kind == IdpConfiguration.Kind.GITHUB)
                .map(io.vavr.collection.Set::toJavaSet)
                .transform(scope1 -> scope1.isDefined() ?
                        Validation.valid(scope1.get()) :
                        Validation.invalid(IdpValidationError.OIDC_SCOPE));
    }

    // Builder exceptions are caught by Try and come back as a Failure inside a valid Validation,
    // so callers must check both layers.
    private Try<IdpConfigurationBuilder.Oidc> oidcCreate(final String id, final String clientId, final String clientSecret, final String discoveryUrl, final String name, final IdpConfiguration.Kind kind, final java.util.Set<String> scope) {
        return Try.of(() -> IdpConfigurationBuilder.oidc(id, kind)
                .setName(name)
                .setOidcDiscoveryUrl(discoveryUrl)
                .setOidcClientId(clientId)
                .setOidcClientSecret(clientSecret)
                .setScopes(scope)
                .setJitDirectoryIfPresent(hostApp.getDefaultJitDirectory())
        );
    }

}
