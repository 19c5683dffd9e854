/*
 * Contract for API token storage and checks; the servlets use it to list, find, create and delete
 * tokens. @Transactional runs each call within an Active Objects transaction. Lookups by id, or by
 * id and user key, return one object; lookup by user key returns a list. findApiTokenObject
 * resolves a presented secret to its stored token.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

@Transactional
public interface ApiTokenService {
    // Create
    String addToken(String alias, String hashed, long created);

    // Read
    Validation<String,UserProfile> verifyApiToken(HttpServletRequest req);
    List<ApiTokenObject> findAllTokens();
    ApiTokenObject findTokenById(String id);
    List<ApiTokenObject> findTokensByUserKey(String userKey);
    ApiTokenObject findTokenByIdAndUserKey(String id, String userKey);
    boolean isAnyApiTokensConfigured();
    boolean isApiTokenUserInAllowedGroups(String username);
    boolean isTokenActive(String id);

    boolean delete(ApiTokenObject token);

    Option<String> createAndPersistToken(HttpServletRequest req);

    /**
     * Left holds an error message; right holds the created token as JSON.
     */
    Either<String, JSONObject> createAndPersistTokenJson(UserKey userKey, String alias, long createdAt);

    Option<ApiTokenObject> findApiTokenObject(String secret);
    boolean requestHasApiToken(HttpServletRequest request);

    String getAllTokensAsJsonForBackup();

    void restoreTokens(Properties properties);
}
