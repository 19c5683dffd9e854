/*
 * Manages API tokens stored through ActiveObjects: it issues random Base32 secrets and stores only
 * a Base64 salted SHA-512 hash and its salt, never the secret itself. Requests are checked by
 * taking Basic-auth credentials, re-hashing the secret with each stored salt of that user, and
 * also testing the IP filter and group permission. A successful check caches the user profile as a
 * request attribute, so later checks on the same request return at once. Token creation from the
 * public methods and from conversion of rows in the older ApiToken table goes through the private
 * addToken. Backup writes every row as JSON, and restore deletes the existing rows only when each
 * backed-up row was imported.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import net.java.ao.ActiveObjectsException;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static org.obredor.atlaskerb.utils.ErrorUtils.createErrorMessage;

@Component
public class ApiTokenServiceImpl implements ApiTokenService {

  /**
   * Request attribute key that holds the UserProfile after a successful verification; only
   * verifyApiToken sets it, and it lets repeated checks within one request skip the database and
   * hashing work.
   */
  private static final String AUTHORIZED_API_TOKEN_PROFILE = "authorized_api_token_profile";

  private final Logger log = LoggerFactory.getLogger(getClass());

  private final ActiveObjects ao;
  /**
   * One generator per instance, shared by secret and salt generation.
   */
  private final SecureRandom secureRandom;
  private final UserManager userManager;
  private final KerbConfManager kerbConfManager;
  private final HostApp hostApp;

  private final TransactionTemplate transaction;

  @Inject
  public ApiTokenServiceImpl(
          @ComponentImport ActiveObjects activeObjects,
          @ComponentImport UserManager userManager,
          @ComponentImport TransactionTemplate transactionTemplate,
          KerbConfManager kerbConfManager,
          HostAppFactory hostAppFactory
  ) {
    this.ao = activeObjects;
    this.userManager = userManager;
    this.secureRandom = new SecureRandom();
    this.kerbConfManager = kerbConfManager;
    // Resolved once here; used only for group membership checks in isInAllowedGroups.
    this.hostApp = hostAppFactory.getInstance();
    this.transaction = transactionTemplate;
  }

  @Override
  public String addToken(String userKey, String alias, long validFor) {
    // Null salt and hash make addToken generate fresh ones. The result is the plain secret, or
    // null when creating or saving the row failed, because getOrNull flattens the failed Try.
    return addTokenAndGetSecret(userKey, alias, validFor, null, null);
  }

  /**
   * Keeps the saved row next to the secret so the JSON response can report its ID and creation
   * time.
   */
  private Try<Tuple2<String,ApiTokenObject>> addTokenAndGetSecretAndObject(String userKey, String alias, long validFor) {
    return addToken(userKey, alias, validFor, null, null);
  }

  private String addTokenAndGetSecret(String userKey, String alias, long validFor, byte[] salt, byte[] hashedSecret) {
    Try<String> maybeSecret = addToken(userKey, alias, validFor, salt, hashedSecret).map(Tuple2::_1);
    return maybeSecret.getOrNull();
  }

  /**
   * When salt and hashedSecret are both given, as during conversion, they are stored unchanged, so
   * the old secret keeps matching. In that case the secret in the result is not the one whose hash
   * is stored, and the caller discards it.
   */
  private Try<Tuple2<String,ApiTokenObject>> addToken(String userKey, String alias, long validFor, byte[] salt, byte[] hashedSecret) {
    int entropyFactor = 16;
    int bitsOfEntropy = 640;
    // 640 bits give 80 random bytes. Since 80 is a multiple of 5, Base32 encodes them into exactly
    // 128 characters with no padding.
    int bytesOfEntropy = bitsOfEntropy / 8;
    // Token is created in a Base32 format. Yields a Base32 string of length 128.
    String secret = BaseEncoding.base32().encode(generateSecret(bytesOfEntropy));
    // A new 16-byte salt is hashed before the UTF-8 secret, giving a 64-byte digest. validateHash
    // must repeat the same order.
    if (salt == null || hashedSecret == null) {
      salt = generateSalt();
      hashedSecret = hash(secret, salt);
    }

    // The row stores strings, so salt and hash are Base64 text: 24 characters for the salt and 88
    // for the hash. validateHash decodes them back.
    String saltBase64 = Base64.getEncoder().encodeToString(salt);
    String hashedSecretBase64 = Base64.getEncoder().encodeToString(hashedSecret);

    // Creation, field setting and save share one Try. Any exception is logged and returned as a
    // failure; on success only the in-memory tuple carries the plain secret.
    return Try.of(
            () -> ao.create(ApiTokenObject.class)
    ).andThenTry(apiTokenObject -> {
      apiTokenObject.setAlias(alias);
      apiTokenObject.setUserKey(userKey);
      // Expiry is measured from this moment. Converted tokens therefore get a new creation time,
      // and their validity period starts again.
      apiTokenObject.setCreatedAt(System.currentTimeMillis());
      apiTokenObject.setValidFor(validFor);
      apiTokenObject.setHashed(hashedSecretBase64);
      apiTokenObject.setSalt(saltBase64);
      apiTokenObject.save();
    }).onFailure(throwable -> log.warn(createErrorMessage(
            "KSSO-QDB8DFQUFO", "Encountered an error during creation of API token: "
    ), throwable)).onSuccess(apiTokenObject ->
            log.info("Successfully created API token with ID " + apiTokenObject.getID() + " and description "
                    + apiTokenObject.getAlias())
    ).map(
            apiTokenObject -> Tuple.of(secret, apiTokenObject)
    );
  }

  @Override
  public boolean isAnyApiTokensConfigured() {
    // A failed query also yields false, because findAllTokens turns errors into an empty list.
    return !findAllTokens().isEmpty();
  }

  @Override
  public List<ApiTokenObject> findAllTokens() {
    // Newest first by ID. Any failure gives an empty list, so callers cannot tell a database error
    // from having no tokens.
    return Try.of(
            () -> Lists.newArrayList(ao.find(ApiTokenObject.class, Query.select().order("ID DESC")))
    ).getOrElse(new ArrayList<>());
  }

  /**
   * Moves rows from the older ApiToken table into ApiTokenObject, keeping user key, alias,
   * validity, salt and hash so existing secrets still verify. Each old row is deleted only after
   * its copy was saved. The first failure stops the loop and returns false: rows already moved
   * stay moved and the rest stay in the old table.
   */
  public boolean convertOldTokens() {
    if (!kerbConfManager.isKssoVersionChangedBreakingApiTokens()) {
      log.info("No need to upgrade Obredor SSO Enterprise API tokens. Skipping conversion.");
      return true;
    }

    // A failing count, for example when the old table is absent, is treated as zero, so there is
    // nothing to convert.
    int count = Try.of(
            () -> transaction.execute(() -> ao.count(ApiToken.class))
    ).getOrElse(0);
    if (count == 0) {
      log.info("No old API tokens to convert");
      return true;
    }

    List<ApiToken> oldTokens = fetchOldTokensForConversion();
    log.info("Upgrading {} tokens to new format.", oldTokens.size());
    try {
      for (ApiToken old : oldTokens) {
        // The result of addToken is a Try; get rethrows a failed insert, so the old row is kept.
        ApiTokenServiceImpl.this.addToken(old.getUserKey(), old.getAlias(), old.getValidFor(), old.getSalt(), old.getHashed()).get();
        // Reached only when get() did not throw, so an old row is never removed without its
        // replacement.
        ao.delete(old);
      }
      log.info("Successfully converted old tokens.");
      return true;
    }
    catch (ActiveObjectsException e) {
      log.error("Unable to convert old API tokens, encountered a database issue: ", e);
    }
    catch (Exception e) {
      log.error("Something went wrong while converting old API tokens: ", e);
    }
    return false;
  }

  /**
   * Rows come back in alphabetical alias order. Any failure, for example a missing table, gives an
   * empty list and no conversion; only ActiveObjectsException failures are logged.
   */
  private List<ApiToken> fetchOldTokensForConversion() {
    return Try.of(
            () -> ao.find(ApiToken.class, Query.select().order("ALIAS ASC"))
    ).map(
            io.vavr.collection.List::of
    ).map(
            io.vavr.collection.List::asJava
    ).onFailure(
            ActiveObjectsException.class,
            t -> log.warn(
                    "Could not find old API tokens." +
                            "This might be because there were no API tokens to convert in a certain version, " +
                            "or that the table does not exist. Stacktrace:", t
            )
    ).getOrElse((Supplier<List<ApiToken>>) java.util.ArrayList::new);
  }

  @Override
  public List<ApiTokenObject> findTokensByUserKey(String userKey) {
    // Runs inside a transaction and lists the user's tokens newest first. A failure gives an empty
    // list, so verification for that user then fails.
    return Try.of(
            () -> Lists.newArrayList(
                    transaction.execute(() -> ao.find(ApiTokenObject.class, Query.select()
                            .where("USER_KEY = ?", userKey)
                            .order("ID DESC")))
            )
    ).getOrElse(new ArrayList<>());
  }

  @Override
  @Nullable
  public ApiTokenObject findTokenByIdAndUserKey(String id, String userKey) {
    // A non-numeric id makes parseInt throw inside the Try, which yields the empty array and so a
    // null result. An array of any length other than one also gives null.
    ApiTokenObject[] apiTokenObjects = Try.of(
            () -> ao.find(ApiTokenObject.class, Query.select()
                    .where("ID = ? AND USER_KEY = ?", Integer.parseInt(id), userKey)
                    .order("ID DESC"))
    ).getOrElse(new ApiTokenObject[0]);

    if (apiTokenObjects.length == 1) {
      return apiTokenObjects[0];
    }

    return null;
  }

  @Override
  @Nullable
  public ApiTokenObject findTokenById(String id) {
    // Null is rejected before any query is built.
    if (id == null) {
      return null;
    }

    ApiTokenObject[] apiTokenObjects = Try.of(
            () -> ao.find(ApiTokenObject.class, Query.select()
                    .where("ID = ?", Integer.parseInt(id))
                    .order("ID DESC"))
    ).getOrElse(new ApiTokenObject[0]);

    if (apiTokenObjects.length == 1) {
      return apiTokenObjects[0];
    }

    return null;
  }

  @Override
  public boolean delete(ApiTokenObject token) {
    // The delete runs in a transaction. Any exception is logged and reported as false, never
    // thrown, which lets deleteTokens continue past failures.
    try {
      return this.transaction.execute(() -> {
        ao.delete(token);
        return true;
      });
    }
    catch (Exception e) {
      log.warn(createErrorMessage("KSSO-3PYAINXRYT", "Encountered an error while deleting API token: "), e);
    }
    return false;
  }

  /**
   * True when the user belongs to at least one listed group. An empty list or a null username
   * gives false.
   */
  private boolean isInAllowedGroups(String username, List<String> allowedUserGroups) {
    if (username == null) {
      return false;
    }
    return allowedUserGroups.stream()
                      .anyMatch(g -> hostApp.isUserInGroup(username, g));
  }

  /**
   * Checks run in this order: cached profile, Basic-auth credentials, user profile lookup, then IP
   * filter, group permission and hash match. All three final checks are evaluated before they are
   * combined. For example, a valid, unexpired token sent from an address the API token filter
   * rejects gets the same invalid result as a wrong secret.
   */
  @Override
  public Validation<String, UserProfile> verifyApiToken(HttpServletRequest request) {
    UserProfile userProfileInRequest = (UserProfile) request.getAttribute(AUTHORIZED_API_TOKEN_PROFILE);
    if (userProfileInRequest != null) {
      return Validation.valid(userProfileInRequest);
    }

    // The null checks below are an additional safeguard.
    Option<Tuple2<String, String>> userNameAndToken = getUserNameAndToken(request);
    if (userNameAndToken.isDefined()) {
      String username = userNameAndToken.get()._1();
      String token = userNameAndToken.get()._2();
      if (username != null && token != null) {
        UserProfile userProfile = userManager.getUserProfile(username);

        if (userProfile != null && userProfile.getUserKey() != null) {
          IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
          String ipAddress = kerbConfManager.getRemoteIpAddress(request);
          boolean requestHasValidIpAddress = ipRestrictionConfig.getApiTokenFilter().isRemoteAddressEnabled(ipAddress);
          boolean isUserInAllowedGroup = isApiTokenUserInAllowedGroups(username);
          // Rows are keyed by user key, not username, so the profile's key is used for the lookup.
          boolean isValidApiToken = verifyApiToken(userProfile.getUserKey().getStringValue(), token);

          boolean isTokenAuthorized = requestHasValidIpAddress && isUserInAllowedGroup && isValidApiToken;

          if (isTokenAuthorized) {
            // Only fully authorized requests are cached; a failed attempt is re-checked on every
            // call.
            request.setAttribute(AUTHORIZED_API_TOKEN_PROFILE, userProfile);
            return Validation.valid(userProfile);
          }
        }
      }
    }

    // One message covers every failure cause, so the response does not reveal which check failed.
    return Validation.invalid("Invalid API token or basic auth with password");
  }

  @Override
  public boolean requestHasApiToken(HttpServletRequest request) {
    // Unlike verifyApiToken, this ignores expiry, the IP filter and group permission. It only
    // tests whether the Basic-auth secret matches any token of that user, so an expired token
    // still counts.
    return getUserNameAndToken(request)
            .map(usernameAndToken -> isApiToken(usernameAndToken._1(), usernameAndToken._2()))
            .getOrElse(false);
  }

  @Override
  public Option<ApiTokenObject> findApiTokenObject(String secret) {
    // Scans every user's tokens and hashes the secret once per row with that row's salt. Cost
    // grows with the total token count; the first match wins and expiry is not checked.
    return io.vavr.collection.List.ofAll(findAllTokens()).find(t -> validateHash(t, secret));
  }

  /**
   * A null token becomes an empty string. A null username, an unknown user or any lookup error
   * fails the Try chain and yields false.
   */
  private boolean isApiToken(String maybeUsername, String maybeToken) {
    String token = Option.of(maybeToken)
            .map(ApiTokenUtil.Validation::removePrefixFromApiToken)
            .getOrElse("");

    return Option.of(maybeUsername)
            .toTry()
            .mapTry(userManager::getUserProfile)
            .mapTry(UserProfile::getUserKey)
            .mapTry(UserKey::getStringValue)
            .mapTry(this::findTokensByUserKey)
            .mapTry(Collection::stream)
            .mapTry(tokens -> tokens.anyMatch(t -> validateHash(t, token)))
            .getOrElse(false);
  }

  private Option<Tuple2<String, String>> getUserNameAndToken(HttpServletRequest request) {
    // The second element of the credential pair, the Basic-auth password, is treated as the token
    // secret.
    return HttpUrlUtils.credentialsWithBasicAuthSingleHeader(request);
  }

  /**
   * ALL_USERS admits everyone; USER_GROUPS admits members of the configured groups. System admins
   * pass in every mode. A failed profile or admin lookup counts as not admin.
   */
  @Override
  public boolean isApiTokenUserInAllowedGroups(String username) {
    ApiTokenUtil.TokenUserPermission tokenUserPermission = kerbConfManager.getApiTokenUserPermission();

    List<String> allowedUserGroups = kerbConfManager.getApiTokenAllowedUserGroups();

    Try<UserProfile> maybeUserProfile = Try.of(() -> userManager.getUserProfile(username));

    boolean isSystemAdmin = maybeUserProfile
                    .mapTry(UserProfile::getUserKey)
                    .mapTry(userManager::isSystemAdmin)
                    .getOrElse(false);

    // && binds tighter than ||. With USER_GROUPS and a user in none of the groups, the result is
    // true only for a system admin.
    return tokenUserPermission == ApiTokenUtil.TokenUserPermission.ALL_USERS ||
                   tokenUserPermission == ApiTokenUtil.TokenUserPermission.USER_GROUPS &&
                           isInAllowedGroups(username, allowedUserGroups) ||
                   isSystemAdmin;
  }

  /**
   * A blank user key or secret is rejected before any query. Otherwise the user's tokens pass only
   * when a row is unexpired and its hash matches.
   */
  private boolean verifyApiToken(String userKey, String secret) {
    if (StringUtils.isBlank(userKey) || StringUtils.isBlank(secret)) {
      return false;
    }

    return findTokensByUserKey(userKey).stream()
                   .anyMatch(
                           t -> !isExpired(t) && validateHash(t, secret)
                   );
  }

  @Override
  public Option<String> createAndPersistToken(HttpServletRequest req) {
    UserKey remoteUserKey = userManager.getRemoteUserKey(req);
    if (remoteUserKey == null || !(req.getParameterMap().containsKey("tokenName") && req.getParameterMap().containsKey("validFor"))) {
      return Option.none();
    }

    else {
      String userKey = remoteUserKey.getStringValue();
      String alias = (req.getParameter("tokenName"));
      Try<Long> maybeValidFor = ApiTokenUtil.Validation.tryParseTokenTimeLimit(req.getParameter("validFor"))
                                        .toTry();

      if (maybeValidFor.isFailure()) {
        return Option.none();
      }

      boolean isSystemAdmin = userManager.isSystemAdmin(remoteUserKey);
      if (!isSystemAdmin) {
        if (!ApiTokenUtil.Validation.isValidDurationRestricted(maybeValidFor.get(), kerbConfManager.getApiTokensUserMaxTimeRestriction())) {
          return Option.none();
        }
      }
      else {
        if (!ApiTokenUtil.Validation.isValidDuration(maybeValidFor.get())) {
          return Option.none();
        }
      }

      // addToken returns null when the row could not be saved, and Option.of turns that into none.
      return Option.of(
              addToken(
                      userKey, alias, maybeValidFor.get()
              )
      );
    }
  }

  @Override
  public boolean isTokenActive(String id) {
    Option<ApiTokenObject> maybeApiTokenObject = Option.of(findTokenById(id));
    // Looks up the owner from the token row itself. Expiry is not considered here, only whether
    // the owner currently has permission.
    Option<UserKey> maybeUserKey = maybeApiTokenObject.map(ApiTokenObject::getUserKey).map(UserKey::new);

    boolean isSystemAdmin = maybeUserKey.toTry()
            .mapTry(userManager::isSystemAdmin)
            .getOrElse(false);

    // When the lookup fails, this placeholder is what the group check receives as the username.
    // With ALL_USERS the method returns true whatever the id.
    String username = maybeUserKey.toTry()
            .mapTry(userManager::getUserProfile)
            .mapTry(UserProfile::getUsername)
            .getOrElse("<not found>");

    boolean isInAllowedGroups = isApiTokenUserInAllowedGroups(username);

    ApiTokenUtil.TokenUserPermission permission = kerbConfManager.getApiTokenUserPermission();

    return permission == ApiTokenUtil.TokenUserPermission.ALL_USERS ||
                   permission == ApiTokenUtil.TokenUserPermission.USER_GROUPS && isInAllowedGroups ||
                   isSystemAdmin;
  }

  /**
   * Gives Left with a message when input is missing, the duration is rejected or creation fails.
   * Otherwise it gives Right with a JSON object holding the row ID, the plain secret (the only
   * time it is returned), validity in days, description and expiry.
   */
  @Override
  public Either<String, JSONObject> createAndPersistTokenJson(
          UserKey remoteUserKey, String description, long validForMillis
  ) {
    if (remoteUserKey != null && description != null) {
      String userKey = remoteUserKey.getStringValue();
      boolean isSystemAdmin = userManager.isSystemAdmin(remoteUserKey);
      if (!isSystemAdmin) {
        if (!ApiTokenUtil.Validation.isValidDurationRestricted(validForMillis, kerbConfManager.getApiTokensUserMaxTimeRestriction())) {
          return Either.left("Invalid duration restricted");
        }
      }
      else {
        if (!ApiTokenUtil.Validation.isValidDuration(validForMillis)) {
          return Either.left("Invalid duration");
        }
      }

      Try<Tuple2<String,ApiTokenObject>> maybeSecretAndObject = addTokenAndGetSecretAndObject(userKey, description, validForMillis);
      return maybeSecretAndObject
              .mapTry(secretAndDataObject -> {
                Tuple2<String, ApiTokenObject> secretAndObject = maybeSecretAndObject.get();
                String token = secretAndObject._1();
                ApiTokenObject dataObject = secretAndObject._2();
                JSONObject json = new JSONObject();
                json.put("id", dataObject.getID());
                json.put("apiToken", token);
                json.put("validForDays", ApiTokenUtil.Time.convertMillisToDays(validForMillis));
                json.put("description", description);
                json.put("expiresAt", ApiTokenUtil.Time.getExpiryDateTime(dataObject.getCreatedAt(), validForMillis));
                // For example, createdAt 1000 and validForMillis 86400000 give expiresAtMillis
                // 86401000. A negative duration leaves the field out.
                if (validForMillis >= 0) {
                  json.put("expiresAtMillis", dataObject.getCreatedAt() + validForMillis);
                }
                return json;
              })
              .fold(throwable -> Either.left(createErrorMessage(
                      "KSSO-GA0P6U5JP2", "Could not create API token: " + throwable.getMessage()
              )), Either::right);
    }

    return Either.left("Missing user key or description");
  }

  /**
   * Salt first, then the UTF-8 secret; creation and validation both call this, so they always use
   * the same order and salt.
   */
  private byte[] hash(String secret, byte[] salt) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-512");
      md.update(salt);
      md.update(secret.getBytes(StandardCharsets.UTF_8));
      return md.digest();
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Could not create hash for token secret");
    }
  }

  /**
   * Every token gets its own 16-byte salt, so equal secrets do not produce equal stored hashes.
   */
  private byte[] generateSalt() {
    return generateSecret(16);
  }

  private byte[] generateSecret(int bytes) {
    byte[] randomBytes = new byte[bytes];
    secureRandom.nextBytes(randomBytes);
    return randomBytes;
  }

  /**
   * validFor of zero or less never expires. For example, createdAt 5000 and validFor 1000 expire
   * once the clock passes 6000; at exactly 6000 the token is still valid.
   */
  private boolean isExpired(ApiTokenObject token) {
    return token.getValidFor() > 0 && System.currentTimeMillis() > token.getCreatedAt() + token.getValidFor();
  }

  /**
   * Strips the prefix from the request secret, decodes the stored Base64 salt and hash, and
   * re-hashes. MessageDigest.isEqual compares without stopping at the first differing byte.
   */
  private boolean validateHash(ApiTokenObject savedToken, String tokenFromRequest) {
    if (savedToken == null || tokenFromRequest == null) {
      return false;
    }
    String tokenToValidate = ApiTokenUtil.Validation.removePrefixFromApiToken(tokenFromRequest);
    byte[] savedHash = Base64.getDecoder().decode(savedToken.getHashed());

    byte[] reqHash = hash(tokenToValidate, Base64.getDecoder().decode(savedToken.getSalt()));

    return MessageDigest.isEqual(savedHash, reqHash);
  }

  @Override
  public String getAllTokensAsJsonForBackup() {

    // Produces {"allTokens": [...]}, where each element is one row's JSON encoded as a string. Any
    // failure is logged and gives an empty string.
    return Try.of(() -> {
      io.vavr.collection.List<String> apiTokensInJson = io.vavr.collection.List.ofAll(findAllTokens())
              .map(
                      token -> JsonMapping.Write.objectAsJson(token, ApiTokenObject.class)
                                       .mapTry(JSONObject::toString)
                                       .onFailure(
                                               throwable -> {
                                                 // Throwing here escapes the map and fails the outer
                                                 // Try, so one unwritable row aborts the whole backup
                                                 // instead of adding an empty entry.
                                                 throw new ErrorUtils.KssoException("Failed to write ApiTokenObject with ID " + token.getID() + " to JSON.", throwable);
                                               }
                                       ).getOrElse("")
              );
      JSONObject allTokens = new JSONObject();
      allTokens.put("allTokens", apiTokensInJson.toJavaList());
      return allTokens.toString();
    }).onFailure(
            throwable -> log.error(createErrorMessage(
                    "KSSO-7NXXWSWKZ1", "Could not transform API tokens to JSON from backup: "
            ), throwable)
    ).getOrElse("");

  }

  @Override
  public void restoreTokens(Properties props) {
    try {
      String json = props.getProperty("apiTokens");
      List<String> apiTokensFromJSON = JsonMapping.Write.stringAsJson(json)
                                               .flatMapTry(JsonMapping.Read::mapFromJsonObject)
                                               .mapTry(jsonMap -> jsonMap.get("allTokens"))
                                               .mapTry(listOfTokens -> (java.util.ArrayList<String>) listOfTokens)
                                               .onFailure(
                                                       (e) -> log.error(
                                                               createErrorMessage(
                                                                       "KSSO-BHEVRY1NP0", "Unable to restore API tokens from backup: "
                                                               ), e
                                                       )
                                               ).get();

      restoreTokens(apiTokensFromJSON);

    }
    catch (Exception e) {
      log.error(createErrorMessage("KSSO-BHEVRY1NP0", "Unable to restore API tokens from backup: "), e);
    }
  }

  private void restoreTokens(List<String> restoredTokens) {
    // The snapshot is taken before importing, so only rows that existed beforehand are deleted and
    // the restored rows survive.
    List<ApiTokenObject> apiTokens = findAllTokens();

    boolean someFailed = false;
    for (String tokenJson : restoredTokens) {
      // addTokenFromJson sits to the left of ||, so every entry is attempted even after an earlier
      // failure.
      someFailed = addTokenFromJson(tokenJson).isFailure() || someFailed;
    }

    if (!someFailed) {
      deleteTokens(apiTokens);
    }
    else {
      // Rows that were restored successfully remain next to the existing ones in this case.
      log.error(createErrorMessage("KSSO-1ETXL3KHST", "Not deleting existing tokens since import of some tokens failed from backup."));
    }
  }

  /**
   * delete reports failures as false, so the loop keeps going and a row that could not be deleted
   * is simply left in place.
   */
  private void deleteTokens(List<ApiTokenObject> apiTokens) {
    try {
      for (ApiTokenObject o : apiTokens) {
        delete(o);
      }
    }
    catch (Exception e) {
      log.error(
              createErrorMessage(
                      "KSSO-UE32MM7DYS", "Could not delete API tokens upon import from backup: "
              ), e
      );
    }
  }

  /**
   * The failure case covers row creation, JSON mapping and saving, and each failure is logged
   * before restoreTokens counts it.
   */
  private Try<Void> addTokenFromJson(String json) {

    return Try.run(() -> {
      // The row is created before its JSON is parsed, so invalid JSON has to remove that row
      // again.
      ApiTokenObject apiTokenObject = ao.create(ApiTokenObject.class);

      // A mapping failure here is logged, the row created above is deleted and the failure is
      // rethrown, so the token counts as not restored.
      JsonMapping.Write.stringAsJson(json)
              .flatMapTry(
                      jsonObject -> JsonMapping.Read.populateInstanceFromJson(
                              jsonObject, apiTokenObject, ApiTokenObject.class
                      )
              ).onFailure(
                      throwable -> log.warn(createErrorMessage(
                              "KSSO-V99Q54K9LP", "Failed to restore data from JSON: "
                      ), throwable)
              ).onFailure(throwable -> ao.delete(apiTokenObject))
              .get();

      // Saved only after mapping succeeded; a failed mapping has already thrown and removed the
      // row.
      apiTokenObject.save();

    }).onFailure(throwable -> log.warn(createErrorMessage(
            "KSSO-ICMNAHI3W7", "Unable to restore token from backup: "
    ), throwable));

  }
}
