/*
 * Holds the state of one OIDC login flow as a key/value map: user configuration, the generated
 * state and nonce, and nested objects for discovery, userinfo, ID token claims and the token
 * response. Lookups search the top-level map first and then fall through into those nested
 * objects, so a caller can ask for a discovery field or a claim by its bare key. update never
 * changes an instance; it returns a new one in which existing keys keep their values. Custom
 * serialization turns the nested JSON objects into strings and parses them back, and the sanitized
 * view replaces sensitive values before anything is printed.
 */
package com.obtetro.oidc;

import com.obtetro.jsonmapping.JsonMapping;

import io.jsonwebtoken.Claims;
import io.vavr.CheckedFunction1;
import io.vavr.Predicates;
import io.vavr.Tuple2;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.obtetro.oidc.OidcStringLiterals.*;
import static io.vavr.API.*;

public class OidcData implements Serializable {
    private static final long serialVersionUID = -6966987274688868726L;
    private static final String NOT_DEFINED = "<NOT_DEFINED>";
    private static final String REDACTED = "<REDACTED>";

    /**
     * Transient so default serialization skips it; writeObject and readObject carry it by hand
     * instead.
     */
    private final transient HashMap<String, Object> data;

    protected OidcData(HashMap<String, Object> data, SecureRandom secureRandom) {
        // Keys which should not be set by the user
        final HashMap<String, Object> entropy = HashMap.of(
                // Should be high entropy, but not necessarily random
                STATE, Util.UUID(),
                // Must be high entropy
                NONCE, Actions.Util.cryptoString(secureRandom));
        // The generated entries are the receiver of merge, so a state or nonce passed in by the
        // caller is dropped in favour of the generated ones. Caller entries with a null key or
        // value are removed first.
        this.data = entropy.merge(Util.nullSafe(data));
    }

    /**
     * Used by update: the state and nonce already in the map are carried over rather than
     * generated again.
     */
    private OidcData(HashMap<String, Object> data) {
        this.data = Util.nullSafe(data);
    }

    /**
     * Values of these keys are replaced by REDACTED in the sanitized representation.
     */
    private boolean isSensitive(String key) {
        return Predicates.isIn(CLIENT_SECRET, ACCESS_TOKEN, "refresh_token", ID_TOKEN, NONCE, AUTHORIZATION_URL, AUTHORIZATION_CODE).test(key);
    }

    /**
     * The single-key overload wraps its key in a one-element list and calls this same helper.
     */
    Either<String, OidcData> require(List<String> requirement) {
        return Actions.Util.require(this, requirement);
    }

    Either<String, OidcData> require(String requirement) {
        return Actions.Util.require(this, List.of(requirement));
    }

    /**
     * Returns a new {@link OidcData} instance that contains all the elements of this and the provided
     * data. On key collisions this object's values are kept.
     */
    public OidcData update(HashMap<String, Object> otherConfig) {
        // Because existing values win, update("state", "x") on a fresh instance leaves the
        // generated state in place; only new keys are added.
        return new OidcData(data.merge(Util.nullSafe(otherConfig)));
    }

    /**
     * Convenient overload of the update method for single values.
     * {@link OidcData#update(HashMap)}
     */
    public OidcData update(String key, Object value) {
        // A null value is filtered out by nullSafe, so update(key, null) returns an instance with
        // the same entries.
        return update(HashMap.of(key, value));
    }

    /**
     * Each key is looked up through get, so it may resolve from any nested source. A missing key
     * shows as NOT_DEFINED and a sensitive key as REDACTED. If building the JSON fails, the result
     * is {"empty":["<NOT_DEFINED>"]}, because JSONObject.append wraps its value in an array.
     */
    private JSONObject sanitizeData(List<String> keys) {
        return Try.of(() -> new JSONObject(
                keys.toMap(k -> k, k -> get(k, Object.class).getOrElse(OidcData.NOT_DEFINED))
                        .map((k, v) -> (isSensitive(k))
                                ? Tuple(k, OidcData.REDACTED)
                                : Tuple(k, v)).toJavaMap()
        )).getOrElse(new JSONObject().append("empty", OidcData.NOT_DEFINED));
    }

    /**
     * Builds one JSON object with six sections. The configuration and callback sections use fixed
     * key lists; the others use whatever keys the nested objects hold at the time. Since
     * sanitizeData resolves through get, a userinfo key that also exists at top level or in
     * discovery shows the earlier source's value. Any failure becomes a Left with an error code.
     */
    public Either<String, String> sanitizedStringRepresentation() {
        return Try.of(() -> new JSONObject(
                HashMap.of(
                                OidcStringLiterals.CONFIG, List.of(CLIENT_ID, CLIENT_SECRET, DISCOVERY_URL, WORKAROUND, REDIRECT_URI, LOGOUT_URI, AUTHORIZATION_URL, AUTH_METHOD_USED),
                                OidcStringLiterals.DISCOVERY, List.ofAll(getDiscovery().map(JSONObject::keySet).getOrElse(HashSet::new)),
                                OidcStringLiterals.CALLBACK_DATA, List.of(STATE, AUTHORIZATION_CODE),
                                OidcStringLiterals.TOKEN_RESPONSE, List.ofAll(getTokenResponse().map(JSONObject::keySet).getOrElse(HashSet::new)),
                                OidcStringLiterals.CLAIMS, List.ofAll(getClaims().map(Map::keySet).getOrElse(HashSet::new)),
                                OidcStringLiterals.USERINFO, List.ofAll(getUserinfo().map(JSONObject::keySet).getOrElse(HashSet::new))
                        ).mapValues(this::sanitizeData).toJavaMap()
        ).toString()).fold(
                throwable -> Either.left(
                        Util.createErrorMessage("OIDC-7PXMHRGIUI", "Failed to parse String representation.")
                ),
                Either::right);
    }

    /**
     * Search order is the top-level map, then discovery, userinfo, claims and token response; the
     * first non-null hit wins. A missing or wrongly typed container, or a missing JSON key
     * (JSONObject.get throws), is caught and skipped. The type cast comes last, so a hit of the
     * wrong type yields None even if a later source holds a value of the right type.
     */
    public <T> Option<T> get(String key, Class<T> type) {
        return data
                .get(key)
                .orElse(
                        Try.of(() -> (JSONObject) data.get(OidcStringLiterals.DISCOVERY).get())
                                .mapTry(d -> d.get(key))
                                .filter(Objects::nonNull)
                                .toOption()
                )
                .orElse(
                        Try.of(() -> (JSONObject) data.get(OidcStringLiterals.USERINFO).get())
                                .mapTry(d -> d.get(key))
                                .filter(Objects::nonNull)
                                .toOption()
                )
                .orElse(
                        Try.of(() -> (Claims) data.get(OidcStringLiterals.CLAIMS).get())
                                .mapTry(d -> d.get(key))
                                .filter(Objects::nonNull)
                                .toOption()
                )
                .orElse(
                        Try.of(() -> (JSONObject) data.get(OidcStringLiterals.TOKEN_RESPONSE).get())
                                .mapTry(d -> d.get(key))
                                .filter(Objects::nonNull)
                                .toOption()
                )
                .flatMap(CheckedFunction1.lift(type::cast));
    }

    /**
     * Only String values qualify: a number stored under the key gives None, and a value of "  " is
     * trimmed to empty and then rejected.
     */
    public Option<String> get(String key) {
        return get(key, String.class).map(StringUtils::trim).filter(StringUtils::isNotBlank);
    }

    Option<JSONObject> getUserinfo() {
        return get(OidcStringLiterals.USERINFO, JSONObject.class);
    }

    Option<JSONObject> getDiscovery() {
        return get(OidcStringLiterals.DISCOVERY, JSONObject.class);
    }

    /**
     * The workaround value is trimmed but compared exactly with the lowercase "github", so
     * "GitHub" takes the discovery branch. Any failure there, such as no discovery document or no
     * scopes_supported array, gives an empty list, and each array element is converted with
     * toString.
     */
    public List<String> getScopesSupported() {
        return Match(get(WORKAROUND).getOrElse("")).of(
                Case($(GITHUB), s -> List.of("read:user", "user:email")),
                Case($(), () -> getDiscovery()
                        .toTry()
                        .mapTry(jsonObject -> jsonObject.getJSONArray(SCOPES_SUPPORTED))
                        .mapTry(JSONArray::toList)
                        .mapTry(List::ofAll)
                        .mapTry(listOfObjects -> listOfObjects.map(Object::toString))
                        .getOrElse(List.empty())
                )
        );
    }

    public Option<Claims> getClaims() {
        return get(OidcStringLiterals.CLAIMS, Claims.class);
    }

    public Option<JSONObject> getTokenResponse() {
        return get(TOKEN_RESPONSE, JSONObject.class);
    }

    public Option<JSONObject> getProfile() {
        return get(PROFILE, JSONObject.class);
    }

    public Option<String> getLogoutUri() {
        return get(LOGOUT_URI);
    }

    public Option<String> getAuthorizationUrl() {
        return get(AUTHORIZATION_URL);
    }

    /**
     * Checks the same sources as get but ignores value types, so it can be true where get(key,
     * type) returns None.
     */
    public boolean containsKey(String key) {
        return data.containsKey(key) ||
                getDiscovery().map(json -> json.has(key)).getOrElse(false) ||
                getUserinfo().map(json -> json.has(key)).getOrElse(false) ||
                getClaims().map(claims -> claims.containsKey(key)).getOrElse(false) ||
                getTokenResponse().map(json -> json.has(key)).getOrElse(false);
    }

    /**
     * Collects keys only from the four nested sources; top-level map keys are not included, even
     * though containsKey counts them.
     */
    public io.vavr.collection.HashSet<String> keys() {
        return List.of(
                getDiscovery().map(JSONObject::keys),
                getUserinfo().map(JSONObject::keys),
                getClaims().map(Map::keySet).map(Set::iterator),
                getTokenResponse().map(JSONObject::keys)
        )
                // Turn into Iterator
                .map(maybeIterator -> maybeIterator.getOrElse(Collections.emptyIterator()))
                // Turn into io.vavr.collection.HashSet
                .map(stringIterator -> {
                    // The iterators differ in element type, so each one is drained into a
                    // java.util.Set before becoming a vavr set.
                    Set<String> keySet = new HashSet<>();
                    stringIterator.forEachRemaining(keySet::add);
                    return io.vavr.collection.HashSet.ofAll(keySet);
                })
                // Combine into one big set
                .fold(io.vavr.collection.HashSet.empty(), io.vavr.collection.HashSet::addAll);
    }

    /**
     * @return Simple JSON string representation of the auth data.
     */
    public Either<String, String> dataAsJsonString() {
        // Serializes the raw map without redaction; a mapping failure becomes a Left with its own
        // error code.
        return JsonMapping.Write.mapAsJson(
                data.toJavaMap()
        ).map(JSONObject::toString).fold(
                throwable -> Either.left(
                        Util.createErrorMessage("OIDC-CISI9BYQJB", "Failed to parse json string")
                ),
                Either::right
        );
    }

    @Override
    public String toString() {
        return "OidcProcedureData{" +
                "data=" + data.toJavaMap() +
                '}';
    }

    /**
     * org.json's JSONObject is not Serializable, so these three values are written as their JSON
     * text; claims are left as they are.
     */
    private Tuple2<String, Object> serializeJsonValues(Tuple2<String, Object> kvPair) {
        return (Predicates.isIn(
                OidcStringLiterals.DISCOVERY,
                OidcStringLiterals.USERINFO,
                OidcStringLiterals.TOKEN_RESPONSE
        ).test(kvPair._1()))
                ? Tuple(kvPair._1(), kvPair._2().toString())
                : kvPair;
    }

    @SuppressWarnings("PMD.SignatureDeclareThrowsException")
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Converts the values on a copy, so the live map keeps its JSONObject values.
        final HashMap<String, Object> dataToSerialize = data.map((k, v) -> serializeJsonValues(Tuple(k, v)));
        out.writeObject(dataToSerialize);
    }

    @SuppressWarnings({"PMD.SignatureDeclareThrowsException", "unchecked", "Java:S3011"})
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Mirrors serializeJsonValues: the three JSON keys are expected to hold strings and are
        // parsed back into JSONObject.
        final HashMap<String, Object> dataIn = ((HashMap<String, Object>) in.readObject())
                .map((String k, Object v) -> (Predicates.isIn(OidcStringLiterals.DISCOVERY, OidcStringLiterals.USERINFO, OidcStringLiterals.TOKEN_RESPONSE).test(k))
                        ? Tuple(k, new JSONObject((String) v))
                        : Tuple(k, v)
                );
        try {
            // The field is final and readObject is not a constructor, so reflection is the only
            // way to assign it; access is switched off again afterwards.
            final Field dataField = OidcData.class.getDeclaredField("data");
            dataField.setAccessible(true);
            dataField.set(this, dataIn);
            dataField.setAccessible(false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Reflection failures are not IOExceptions, so they are wrapped in an unchecked
            // exception.
            throw new RuntimeException("Could not deserialize OIDC data ", e);
        }
        in.defaultReadObject();
    }
}
