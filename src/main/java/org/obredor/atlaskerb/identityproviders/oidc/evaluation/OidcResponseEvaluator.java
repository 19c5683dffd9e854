/*
 * Turns a JSON user profile returned by an OIDC provider into an evaluation result or an error
 * message. The profile keys become attribute entries. The entry chosen as the username, plus the
 * optional name and email values, form a user recipe. That recipe and the result go to the
 * inherited evaluateResult, whose output is cast back to the OIDC result type. Errors travel as
 * Either lefts built with fixed error codes rather than as thrown exceptions. A separate method
 * collects group names from chosen profile arrays.
 */
package org.obredor.atlaskerb.identityproviders.oidc.evaluation;

import io.vavr.control.Either;
import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.UserProperty;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OidcResponseEvaluator extends ResponseEvaluator {

    private final Logger log = LoggerFactory.getLogger(OidcResponseEvaluator.class);

    @Inject
    public OidcResponseEvaluator(HostAppFactory hostAppFactory, UserLookupService userLookupService) {
        super(userLookupService, hostAppFactory.getInstance());
    }

    /**
     * Each key other than id_token becomes one entry holding the value's string form. Arrays and
     * objects are kept as their JSON text, and a JSON null as "null". The key is upper-cased and
     * looked up among the username attribute constants, so a key whose upper-case form names no
     * constant is tagged as a custom attribute instead.
     */
    public static List<AttributeInfo> getAttributeInfos(JSONObject profileJson) {
        List<AttributeInfo> attributeInfos = new ArrayList<>();

        for (String key : profileJson.keySet()) {
            if (!key.equals("id_token")) {
                try {
                    attributeInfos.add(new AttributeInfo(
                            key,
                            profileJson.get(key).toString(),
                            IdpConfiguration.UsernameAttribute.valueOf(key.toUpperCase())
                    ));
                } catch (IllegalArgumentException e) {
                    attributeInfos.add(new AttributeInfo(
                            key,
                            profileJson.get(key).toString(),
                            IdpConfiguration.UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME
                    ));
                }
            }
        }
        return attributeInfos;
    }

    /**
     * Each failure returns a Left with an error code string. The result object is built before the
     * recipe search because the username lookup reads its configured attribute info.
     */
    public Either<String, OidcResponseEvaluationResult> evaluate(OidcIdpConfiguration idpConfiguration,
            JSONObject profile, IdpConfiguration.UsernameAttribute usernameAttribute,
            IdpConfiguration.UserLookupAttribute userLookupAttribute,
            IdpConfiguration.UserLookupTransform userLookupTransform, String nameAttribute, String emailAttribute,
            String customUsernameAttributeName, boolean addDefaultGroups)
    {
        List<AttributeInfo> attributeInfos = getAttributeInfos(profile);
        OidcResponseEvaluationResult result =
                new OidcResponseEvaluationResult(idpConfiguration, attributeInfos, usernameAttribute,
                        customUsernameAttributeName, userLookupAttribute, userLookupTransform);
        Either<String, UserRecipe> maybeUserRecipe;
        try {
            // JSON access inside the search can throw, for example reading the first element of an
            // empty email array. Such an exception becomes the same error as a null profile.
            maybeUserRecipe = findUserRecipe(profile, result, nameAttribute, emailAttribute);
        } catch (JSONException e) {
            return Either.left(
                    ErrorUtils.createErrorMessage(
                            "KSSO-Y86V7LN2MP",
                            "Invalid JSON while searching for user recipe."
                    )
            );
        }
        if (maybeUserRecipe.isLeft()) {
            return Either.left(maybeUserRecipe.getLeft());
        }

        // evaluateResult yields a Try. The cast and every failure inside it are folded into a Left
        // that carries the exception message, and a success becomes a Right.
        return evaluateResult(
                idpConfiguration,
                result,
                userLookupAttribute,
                userLookupTransform,
                maybeUserRecipe.get(),
                addDefaultGroups
        ).mapTry(OidcResponseEvaluationResult.class::cast)
         .fold(
             throwable -> Either.left(
                     ErrorUtils.createErrorMessage(
                             "KSSO-R3ZH73DXRH",
                             "Failed to evaluate OIDC response: " + throwable.getMessage()
                     )
             ),
             Either::right
         );
    }

    /**
     * Left when the result or profile is null, or when no configured username attribute is
     * present; name and email stay null unless their attribute is non-blank, present in the
     * profile and not JSON null.
     */
    private Either<String, UserRecipe> findUserRecipe(JSONObject profileJson, OidcResponseEvaluationResult result,
            String nameAttribute, String emailAttribute) {
        if (Option.of(result).isEmpty()) {
            return Either.left(
                    ErrorUtils.createErrorMessage(
                            "KSSO-WO2FBW6GQS",
                            "Could not find response evaluation result."
                    )
            );
        }
        if (Option.of(profileJson).isEmpty()) {
            return Either.left(
                    ErrorUtils.createErrorMessage(
                            "KSSO-Y86V7LN2MP",
                            "Invalid JSON while searching for user recipe."
                    )
            );
        }

        // The username value comes from the result's own searched username, not from the profile,
        // so the profile only supplies name and email.
        Option<AttributeInfo> maybeConfiguredAttributeInfo = Option.of(result.getConfiguredUsernameAttributeInfo());
        String searchedUsername = result.getSearchedUsername();

        if (maybeConfiguredAttributeInfo.isEmpty()) {
            return Either.left(
                    ErrorUtils.createErrorMessage(
                            "KSSO-DI9HFISO0R",
                            "Failed to find configured username attribute."
                    )
            );
        }

        UserProperty username = maybeConfiguredAttributeInfo.map(
                attributeInfo -> new UserProperty(
                        attributeInfo.getId(),
                        searchedUsername
        )).get();

        UserProperty name = null;
        if (StringUtils.isNotBlank(nameAttribute)
                && profileJson.has(nameAttribute)
                && !profileJson.isNull(nameAttribute)) {
            name = new UserProperty(
                    nameAttribute,
                    getFirstInJSONArrayIfKeyContainsEmail(profileJson, nameAttribute)
            );
        }

        UserProperty email = null;
        if (StringUtils.isNotBlank(emailAttribute)
                && profileJson.has(emailAttribute)
                && !profileJson.isNull(emailAttribute)) {
            email = new UserProperty(
                    emailAttribute,
                    getFirstInJSONArrayIfKeyContainsEmail(profileJson, emailAttribute)
            );
        }
        return Either.right(new UserRecipe(username, name, email));
    }

    /**
     * Only for keys containing "email" in any case, with an array value, is the first element
     * used. For example, "emails": ["a@x", "b@x"] gives "a@x". Every other value is returned as
     * its string form, arrays included.
     */
    private static String getFirstInJSONArrayIfKeyContainsEmail(JSONObject profileJson, String key) {
        Object value = profileJson.get(key);
        if (StringUtils.containsIgnoreCase(key, "email")
                && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            value = array.get(0);
        }
        return value.toString();
    }

    /**
     * The returned set is new on each call. Values from several parameters are merged, and
     * duplicates across them collapse into one entry.
     */
    public Set<String> findOidcGroups(JSONObject profileJson, Set<String> groupsParameters) {
        Set<String> result = new HashSet<>();
        for (String param : groupsParameters) {
            try {
                // getJSONArray throws when the key is missing or its value is not an array, so
                // that parameter adds nothing. Each element is stored by its string form.
                List<Object> groups = profileJson.getJSONArray(param).toList();
                for (Object group : groups) {
                    result.add(group.toString());
                }
            } catch (JSONException e) {} // parameter missing or not an array: skip it
        }
        return result;
    }
}
