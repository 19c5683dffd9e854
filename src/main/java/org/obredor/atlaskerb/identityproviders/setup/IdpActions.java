/*
 * Handles the JSON actions of the identity-provider setup wizard. Each method takes the request
 * and the parsed action object and returns an IdpActionResult with a success flag, a message, a
 * data map and an HTTP status. The two create methods fill in a username attribute from the
 * provider kind, validate through OidcValidator or SamlValidator, apply ConfigJit, build the
 * configuration, store it through the bucket's IdpConfManager and wrap it for the response.
 * Metadata imports go to SamlMetadataParserWrapper and scope lookup goes to OidcLibWrapper
 * discovery. The draft actions store, remove and find wizard drafts keyed by
 * commonWizardState.idp_id.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.OidcData;

import io.vavr.API;
import io.vavr.Value;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.Predicates.isIn;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
class IdpActions {
    /**
     * Used only by getStaticData, to compute the OIDC callback URL sent to the frontend.
     */
    private final ApplicationProperties applicationProperties;
    /**
     * Shared access to IdpConfManager for ids, configurations and drafts, and to the OIDC and SAML
     * wrapping of built configurations.
     */
    private final Bucket bucket;
    private final OidcLibWrapper oidcLibWrapper;
    private final OidcValidator oidcValidator;
    private final SamlValidator samlValidator;
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Inject
    public IdpActions(
            @ComponentImport ApplicationProperties applicationProperties,
            Bucket bucket,
            OidcValidator oidcValidator,
            SamlValidator samlValidator
    ) {
        this.applicationProperties = applicationProperties;
        this.bucket = bucket;
        // Read from the bucket once, here; if the bucket later returns a different wrapper, this
        // instance keeps the one it got at construction.
        this.oidcLibWrapper = bucket.getOidcLibWrapper();
        this.oidcValidator = oidcValidator;
        this.samlValidator = samlValidator;
    }

    /**
     * Fallback for an unrecognised action name. It answers 400 and echoes the offending "action"
     * value next to every LegalActions name, e.g. action "FOO" comes back with legal_actions
     * ["GET_STATIC_DATA", ...].
     */
    IdpActionResult _undefined(
            HttpServletRequest req,
            JSONObject actionObject
    ) {
        return new IdpActionResult(
                false,
                "Unrecognized action. Pass a valid JSONObject, with a legal 'action'-value.",
                HashMap.of(
                        "action", actionObject.get("action"),
                        "legal_actions", new JSONArray(LegalActions.values())
                ),
                HttpServletResponse.SC_BAD_REQUEST
        );
    }

    /**
     * Data that is needed by the frontend to build the form, that can be determined from the backend
     * A list of the different kinds of idps, available SSO protocols, username attributes and policies
     */
    IdpActionResult getStaticData(HttpServletRequest req, JSONObject actionObject) {
        // Each legal_* entry lists every constant of its enum, so adding a constant to one of
        // these enums changes what the form offers without changing this method.
        return new IdpActionResult(
                true,
                null,
                HashMap.ofEntries(
                        API.Tuple("legal_actions", new JSONArray(LegalActions.values())),
                        API.Tuple("legal_kinds", new JSONArray(IdpConfiguration.Kind.values())),
                        API.Tuple("legal_sso_protocols", new JSONArray(IdpConfiguration.SSOProtocol.values())),
                        API.Tuple("legal_user_activate_policies", new JSONArray(IdpConfiguration.UserActivatePolicy.values())),
                        API.Tuple("legal_user_update_policies", new JSONArray(IdpConfiguration.UserUpdatePolicy.values())),
                        API.Tuple("legal_user_not_found_policies", new JSONArray(IdpConfiguration.UserNotFoundPolicy.values())),
                        API.Tuple("legal_username_attributes", new JSONArray(IdpConfiguration.UsernameAttribute.values())),
                        API.Tuple("legal_username_policies", new JSONArray(IdpConfiguration.UsernamePolicy.values())),
                        API.Tuple("legal_user_lookup_attributes", new JSONArray(IdpConfiguration.UserLookupAttribute.values())),
                        API.Tuple("oidc_callback_url", ResumeOidcLoginServlet.getCallbackUrl(applicationProperties))
                ),
                HttpServletResponse.SC_OK
        );
    }

    IdpActionResult oidcCreate(HttpServletRequest req, JSONObject actionObject) {
        // optJSONObject gives null when "idp" is absent or not an object. The kind lookup below
        // dereferences it, so the request must carry an "idp" object.
        JSONObject idp = actionObject.optJSONObject("idp");
        ConfigJit configJit = new ConfigJit(idp);
        // A missing or unknown "kind" leaves kind null, the defaults below fall to their catch-all
        // cases and the validator reports the kind.
        IdpConfiguration.Kind kind = Option.of(idp.optString("kind", null))
                .flatMap(k -> Try.of(() -> IdpConfiguration.Kind.valueOf(k)).toOption())
                .getOrNull();
        // A username_attribute in the request wins; it is read from the top-level action object,
        // not from idp, and an unknown name makes valueOf throw outside any Try. Otherwise the
        // kind picks the default: for example ADFS gives UPN, AUTH0 gives USERNAME, OKTA gives
        // PREFERRED_USERNAME, and GITHUB gives CUSTOM_SAML_ATTRIBUTE_NAME.
        IdpConfiguration.UsernameAttribute usernameAttribute = Option.of(actionObject.optString("username_attribute", null))
                .map(IdpConfiguration.UsernameAttribute::valueOf)
                .getOrElse(
                        API.Match(kind).of(
                                Case($(isIn(IdpConfiguration.Kind.ADFS)), IdpConfiguration.UsernameAttribute.UPN),
                                Case($(isIn(
                                        IdpConfiguration.Kind.WSO2,
                                        IdpConfiguration.Kind.AUTH0,
                                        IdpConfiguration.Kind.AWS_COGNITO
                                )), IdpConfiguration.UsernameAttribute.USERNAME),
                                Case($(isIn(
                                        IdpConfiguration.Kind.AZURE_AD,
                                        IdpConfiguration.Kind.ONELOGIN,
                                        IdpConfiguration.Kind.KEYCLOAK,
                                        IdpConfiguration.Kind.OKTA,
                                        IdpConfiguration.Kind.PINGFEDERATE,
                                        IdpConfiguration.Kind.SALESFORCE
                                )), IdpConfiguration.UsernameAttribute.PREFERRED_USERNAME),
                                Case($(isIn(
                                        IdpConfiguration.Kind.GITHUB,
                                        IdpConfiguration.Kind.GITLAB,
                                        IdpConfiguration.Kind.GOOGLE
                                )), IdpConfiguration.UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME),
                                // Custom IdPs will always just have sub as default.
                                Case($(), IdpConfiguration.UsernameAttribute.SUB)
                        )
                );
        // Pairs with the CUSTOM_SAML_ATTRIBUTE_NAME default above: GITHUB falls back to the claim
        // "login", GITLAB to "nickname" and GOOGLE to "email". Every other kind, including a null
        // kind, gets an empty name unless the request supplies one.
        String customUsernameAttributeName = Option.of(actionObject.optString("custom_username_attribute_name", null))
                .getOrElse(API.Match(kind).of(
                        Case($(IdpConfiguration.Kind.GITHUB), "login"),
                        Case($(IdpConfiguration.Kind.GITLAB), "nickname"),
                        Case($(IdpConfiguration.Kind.GOOGLE), "email"),
                        Case($(), "")
                ));
        // The validator yields either errors or a Try of a builder. On the Try path, ConfigJit's
        // result is turned into a Try, the two username settings are applied last, the
        // configuration is built and added to IdpConfManager, and only then wrapped with the
        // bucket. Because the add happens before wrapping, nothing here removes the stored
        // configuration if wrapping fails; such a failure is logged and kept in the Try.
        var config = oidcValidator.validateAndCreateOidcConfig(idp)
                .map(maybeOidcConfigBuilder -> maybeOidcConfigBuilder
                        .map(configJit::applyToIdpConfigBuilder)
                        .flatMap(Value::toTry)
                        .map(idpConfigurationBuilder -> idpConfigurationBuilder.setUsernameAttribute(usernameAttribute))
                        .map(idpConfigurationBuilder -> idpConfigurationBuilder.setCustomUsernameAttributeName(customUsernameAttributeName))
                        .map(IdpConfigurationBuilder::build)
                        .onSuccess(bucket.getIdpConfManager()::addIdpConfiguration)
                        .mapTry(bucket::wrapWithOidcConfig)
                        .onFailure(throwable -> log.error(throwable.getMessage()))
                );
        // Validation errors become an error result; a Try, whether it holds a success or a
        // failure, is handed whole to fromOidcIdpConfigWithBucketTry.
        return config.fold(
                IdpActionResult::fromValidationErrors,
                IdpActionResult::fromOidcIdpConfigWithBucketTry
        );

    }


    /**
     * Runs OIDC discovery against the given URL, with the provider-specific workaround derived
     * from "kind", and returns the advertised scopes. A missing discovery_url becomes an empty
     * string. A missing "kind" makes getString throw before discovery starts. Any failure in the
     * chain carries an error message, which is returned with status 500.
     */
    IdpActionResult oidcScopesSupported(HttpServletRequest req, JSONObject actionObject) {
        /*
            actionObject:
            {
                "discovery_url": String
                "kind": Kind-enum name
            }
         */

        return oidcLibWrapper.createOidcData(HashMap.of(
                "discovery_url", actionObject.optString("discovery_url"),
                "workaround", OidcIdpConfiguration.extractOidcWorkaround(actionObject.getString("kind"))
        ))
                .flatMap(oidcLibWrapper::discover)
                .map(OidcData::getScopesSupported)
                .map(Value::toJavaList)
                .map(JSONArray::new)
                .map(scopeArray -> HashMap.of("scopes_supported", scopeArray))
                .fold(
                        errorMsg -> new IdpActionResult(false, errorMsg, null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR),
                        scopeData -> new IdpActionResult(true, null, scopeData, HttpServletResponse.SC_OK)
                );
    }

    /**
     * Follows the same steps as oidcCreate, but with SAML defaults, SamlValidator and
     * wrapWithSamlConfig.
     */
    IdpActionResult samlCreate(HttpServletRequest req, JSONObject actionObject) {
        // Same null handling as in oidcCreate: "idp" must be present; a missing or unknown "kind"
        // leaves kind null.
        JSONObject idp = actionObject.optJSONObject("idp");
        ConfigJit configJit = new ConfigJit(idp);
        IdpConfiguration.Kind kind = Option.of(idp.optString("kind", null))
                .flatMap(k -> Try.of(() -> IdpConfiguration.Kind.valueOf(k)).toOption())
                .getOrNull();
        // SAML defaults differ from the OIDC ones. Most named kinds, and any unknown or null kind,
        // use NAME_ID; AZURE_AD uses NAME; GITHUB, GITLAB and AWS_COGNITO read a custom attribute.
        // For example, OKTA gives NAME_ID here but PREFERRED_USERNAME in oidcCreate.
        IdpConfiguration.UsernameAttribute usernameAttribute = Option.of(actionObject.optString("username_attribute", null))
                .map(IdpConfiguration.UsernameAttribute::valueOf)
                .getOrElse(
                        API.Match(kind).of(
                                Case($(isIn(IdpConfiguration.Kind.ADFS)), IdpConfiguration.UsernameAttribute.UPN),
                                Case($(isIn(
                                        IdpConfiguration.Kind.WSO2,
                                        IdpConfiguration.Kind.AUTH0,
                                        IdpConfiguration.Kind.KEYCLOAK,
                                        IdpConfiguration.Kind.OKTA,
                                        IdpConfiguration.Kind.PINGFEDERATE,
                                        IdpConfiguration.Kind.PINGONE,
                                        IdpConfiguration.Kind.BITIUM,
                                        IdpConfiguration.Kind.ONELOGIN,
                                        IdpConfiguration.Kind.SALESFORCE,
                                        IdpConfiguration.Kind.GOOGLE
                                )), IdpConfiguration.UsernameAttribute.NAME_ID),
                                Case($(isIn(IdpConfiguration.Kind.AZURE_AD)), IdpConfiguration.UsernameAttribute.NAME),
                                Case($(isIn(
                                        IdpConfiguration.Kind.GITHUB,
                                        IdpConfiguration.Kind.GITLAB,
                                        IdpConfiguration.Kind.AWS_COGNITO
                                        )), IdpConfiguration.UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME),
                                Case($(), IdpConfiguration.UsernameAttribute.NAME_ID)
                        )
                );
        // GOOGLE has no custom name in this table, unlike oidcCreate, because its SAML default is
        // NAME_ID. AWS_COGNITO with no request value gets "username".
        String customUsernameAttributeName = Option.of(actionObject.optString("custom_username_attribute_name", null))
                .getOrElse(API.Match(kind).of(
                        // Cognito defaults to the "username" SAML Attribute
                        Case($(IdpConfiguration.Kind.AWS_COGNITO), "username"),
                        Case($(IdpConfiguration.Kind.GITHUB), "login"),
                        Case($(IdpConfiguration.Kind.GITLAB), "nickname"),
                        Case($(), "")
                ));

        // As in oidcCreate, the configuration is added to IdpConfManager before wrapWithSamlConfig
        // runs, and a failure at any step is only logged inside the Try.
        var config = samlValidator.validateAndCreateSamlConfig(idp)
                .map(maybeSamlConfigBuilder -> maybeSamlConfigBuilder
                        .map(configJit::applyToIdpConfigBuilder)
                        .flatMap(Value::toTry)
                        .map(idpConfigurationBuilder -> idpConfigurationBuilder.setUsernameAttribute(usernameAttribute))
                        .map(idpConfigurationBuilder -> idpConfigurationBuilder.setCustomUsernameAttributeName(customUsernameAttributeName))
                        .map(IdpConfigurationBuilder::build)
                        .onSuccess(bucket.getIdpConfManager()::addIdpConfiguration)
                        .mapTry(bucket::wrapWithSamlConfig)
                        .onFailure(throwable -> log.error(throwable.getMessage()))
                );
        return config.fold(
                IdpActionResult::fromValidationErrors,
                IdpActionResult::fromSamlIdpConfigWithBucketTry
        );

    }


    IdpActionResult samlImportMetadataFromPaste(HttpServletRequest req, JSONObject actionObject) {

        // Parses metadata pasted into the form; a missing "metadata" field is parsed as an empty
        // string. A parse failure becomes a generic error result.
        return SamlMetadataParserWrapper
                .fromPaste(actionObject.optString("metadata"))
                .fold(
                        IdpActionResult::fromThrowable,
                        IdpActionResult::fromSamlMetadataParserWrapper
                );
    }

    IdpActionResult samlImportMetadataFromUrl(HttpServletRequest req, JSONObject actionObject) {
        // Kept in a local so that a failure result can name the URL it tried to fetch.
        String metadataUrl = actionObject.optString("metadata_url");
        return SamlMetadataParserWrapper
                .fromUrl(metadataUrl)
                .fold(
                        throwable -> IdpActionResult.fromThrowableMetadataImport(throwable, metadataUrl),
                        IdpActionResult::fromSamlMetadataParserWrapper
                );
    }

    IdpActionResult samlImportMetadataFromSelfSignedUrl(HttpServletRequest req, JSONObject actionObject) {
        String metadataUrl = actionObject.optString("metadata_url");
        // Fetches metadata from a URL whose TLS certificate is checked against the given
        // fingerprint instead of normal trust. A missing fingerprint is passed as an empty string.
        return SamlMetadataParserWrapper
                .fromUrl(metadataUrl, actionObject.optString("fingerprint"))
                .fold(
                        throwable -> IdpActionResult.fromThrowableMetadataImport(throwable, metadataUrl),
                        IdpActionResult::fromSamlMetadataParserWrapper
                );
    }

    IdpActionResult idpId(
            HttpServletRequest req,
            JSONObject actionObject
    ) {
        // Reserves the next IdP id and stores a skeleton draft for it, with an empty display name
        // and the current time. Any exception, from the id source or from storing, becomes an
        // error result instead of an id.
        return Try.of(() -> {
            var idpId = bucket.getIdpConfManager().nextId();
            var newDraft = new JSONObject();
            var commonWizardState = new JSONObject();
            commonWizardState.put("idp_id", idpId);
            commonWizardState.put("display_name", "");
            // An ISO-8601 timestamp with offset, for example 2020-01-02T03:04:05.678+01:00;
            // storeDraft overwrites it on each save.
            var timestamp = OffsetDateTime
                    .now()
                    .format((DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            commonWizardState.put("timestamp", timestamp);
            newDraft.put("commonWizardState", commonWizardState);
            // Storing the draft right away lets loadDraft find this id before the client ever
            // calls storeDraft.
            bucket.getIdpConfManager().addDraft(newDraft);
            return HashMap.of("idp_id", idpId);
        }).fold(
                IdpActionResult::fromThrowable,
                data -> new IdpActionResult(true, "", data, HttpServletResponse.SC_OK)
        );
    }

    /**
     * Saves the whole "data" object as a draft after stamping the current time into its
     * commonWizardState. A missing "data", commonWizardState or idp_id makes the org.json getters
     * throw, and the Try turns that into an error result.
     */
    IdpActionResult storeDraft(HttpServletRequest req, JSONObject actionObject) {
        return Try.of(() -> {
            var data = Option
                    .of(actionObject.getJSONObject("data"))
                    .getOrElseThrow(
                        () -> new IllegalArgumentException("data missing from request")
                    );
            var idp_id = Option
                    .of(data.getJSONObject("commonWizardState").getString("idp_id"))
                    .getOrElseThrow(
                            () -> new IllegalArgumentException("idp_id invalid")
                    );
            var timestamp = OffsetDateTime
                    .now()
                    .format((DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            // JSONObject.put returns the same object it changed, so this updates data's
            // commonWizardState in place; the next line puts that same object back.
            var newCommonState = data.getJSONObject("commonWizardState").put("timestamp", timestamp);
            data.put("commonWizardState", newCommonState);
            bucket.getIdpConfManager().addDraft(data);
            return "Stored draft with id: " + idp_id;
        }).fold(
                IdpActionResult::fromThrowable,
                message -> new IdpActionResult(true, message, null, HttpServletResponse.SC_OK)
        );
    }

    /**
     * Removes the draft whose id is given in data.id. Missing fields throw inside the Try and
     * become an error result.
     */
    IdpActionResult deleteDraft(HttpServletRequest req, JSONObject actionObject) {
        return Try.of(() -> {
            var data = Option
                    .of(actionObject.getJSONObject("data"))
                    .getOrElseThrow(
                            () -> new IllegalArgumentException("data missing from request")
                    );
            var id = Option
                    .of(data.getString("id"))
                    .getOrElseThrow(
                            () -> new IllegalArgumentException("id invalid")
                    );
            bucket.getIdpConfManager().removeDraft(id);

            return "Deleted draft with id: " + id;
        }).fold(
                IdpActionResult::fromThrowable,
                message -> new IdpActionResult(true, message, null, HttpServletResponse.SC_OK)
        );
    }

    IdpActionResult loadDraft(HttpServletRequest req, JSONObject actionObject) {
        return Try.of(() -> {
            var data = Option
                    .of(actionObject.getJSONObject("data"))
                    .getOrElseThrow(
                            () -> new IllegalArgumentException("data missing from request")
                    );
            var id = Option
                    .of(data.getString("id"))
                    .getOrElseThrow(
                            () -> new IllegalArgumentException("id invalid")
                    );
            // Matches on commonWizardState.idp_id, which idpId and storeDraft both write. The
            // first matching draft wins, and no match raises "Draft does not exist".
            var drafts = bucket.getIdpConfManager().getDrafts();

            var draft = List.ofAll(drafts)
                    .find(_draft -> _draft.getJSONObject("commonWizardState").getString("idp_id").equals(id))
                    .getOrElseThrow(() -> new IllegalArgumentException("Draft does not exist"));

            // The draft goes back as a JSON string under "draft", not as a nested object, so the
            // client has to parse it again.
            return draft.toString();
        }).fold(
                IdpActionResult::fromThrowable,
                (draft) -> new IdpActionResult(true, "Loaded draft", HashMap.ofEntries(
                        API.Tuple("draft", draft)
                ), HttpServletResponse.SC_OK)
        );
    }


    /**
     *  The values of this enum are the legal values of the "action" field of the request JSONObject
     */
    enum LegalActions {
        /**
         * These names are returned as legal_actions by _undefined and getStaticData, so every
         * constant here is shown to the client.
         */
        GET_STATIC_DATA,
        OIDC_CREATE,
        OIDC_SCOPES_SUPPORTED,
        SAML_CREATE,
        SAML_IMPORT_METADATA_FROM_PASTE,
        SAML_IMPORT_METADATA_FROM_URL,
        SAML_IMPORT_METADATA_FROM_SELF_SIGNED_URL,
        IDP_ID,
        STORE_DRAFT,
        DELETE_DRAFT,
        LOAD_DRAFT
    }

}
