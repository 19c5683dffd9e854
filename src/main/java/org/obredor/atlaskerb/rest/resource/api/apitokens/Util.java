package org.obredor.atlaskerb.rest.resource.api.apitokens;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenObject;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

public class Util {


    /**
     * Try parsing the given string into a JSON object and retrieving the API token from that object.
     * Otherwise try to extract it from the Basic Auth header of the given request.
     *
     * @param request request carrying the basic auth header
     * @param body json body
     * @return option of API token that can be extracted from the above. None if no API token was found.
     */
    public static Option<String> extractApiToken(HttpServletRequest request, String body) {
        // A body that is not JSON, lacks "apiToken", or holds an empty string falls back to the
        // Basic Auth header; a non-empty body token always wins over the header.
        return JsonMapping.Write.stringAsJson(body)
                .mapTry(json -> json.optString("apiToken", ""))
                .toOption()
                .filter(str -> !str.isEmpty())
                .orElse(HttpUrlUtils.extractApiTokenFromBasicAuthHeader(request));
    }


    /**
     * Builds the JSON view of one token shared by the admin and user listings; the secret itself
     * is never written, only metadata.
     */
    public static JSONObject apiTokenObjectToJson(UserManager userManager, ApiTokenObject apiTokenObject) {
        JSONObject apiTokenObjectJson = new JSONObject();

        apiTokenObjectJson.put("id", apiTokenObject.getID());
        apiTokenObjectJson.put("description", apiTokenObject.getAlias());

        // A negative result leaves out the two countdown fields below, so clients must treat them
        // as optional.
        long timeUntilExpiryMillis = ApiTokenUtil.Time.calculateTimeUntilExpiry(apiTokenObject);

        apiTokenObjectJson.put("createdAtMillis", apiTokenObject.getCreatedAt());
        // Formatted in the JVM's default time zone with no offset in the string, unlike
        // createdAtMillis which is zone-free.
        apiTokenObjectJson.put("createdAt",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .format(new Date(apiTokenObject.getCreatedAt())));
        apiTokenObjectJson.put("expiresAt",
                ApiTokenUtil.Time.getExpiryDateTime(apiTokenObject.getCreatedAt(), apiTokenObject.getValidFor()));
        apiTokenObjectJson.put("userKey", apiTokenObject.getUserKey());

        if(timeUntilExpiryMillis >= 0L) {
            apiTokenObjectJson.put("timeUntilExpiryMillis", timeUntilExpiryMillis);
            apiTokenObjectJson.put("timeUntilExpiryDays", ApiTokenUtil.Time.convertMillisToDays(timeUntilExpiryMillis));
        }

        // Username lookup is best effort: a bad key, a thrown exception or a missing profile or
        // username just leaves "username" out instead of failing the whole listing.
        Try.of(() -> new UserKey(apiTokenObject.getUserKey()))
                .mapTry(userManager::getUserProfile)
                .flatMapTry(userProfile -> Option.of(userProfile.getUsername()).toTry())
                .peek(username -> apiTokenObjectJson.put("username", username));

        return apiTokenObjectJson;
    }

}
