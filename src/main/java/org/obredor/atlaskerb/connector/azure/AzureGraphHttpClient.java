/*
 * Gets an OAuth2 client-credentials token for the Graph scope from the tenant's token endpoint. It
 * turns the token into the default headers, a Bearer authorization and a JSON Accept header, for
 * requests made through the base HTTP client.
 */
package org.obredor.atlaskerb.connector.azure;

import com.atlassian.json.jsonorg.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.obredor.atlaskerb.connector.AbstractConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorIOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureGraphHttpClient extends AbstractConnectorHttpClient {

    private static final Logger log = LoggerFactory.getLogger(AzureGraphHttpClient.class);
    private final String applicationId;
    private final String clientSecret;
    private final String loginService;

    AzureGraphHttpClient(String loginBase, String tenantId, String applicationId, String clientSecret) {
        this.applicationId = applicationId;
        this.clientSecret = clientSecret;
        try {
            // The tenant id is URL-encoded, so an id "a b" yields ".../a+b/oauth2/v2.0/token". The
            // checked exception cannot really occur for UTF-8 and is only rethrown to satisfy the
            // compiler.
            this.loginService = loginBase + "/" + URLEncoder.encode(tenantId, StandardCharsets.UTF_8.name()) + "/oauth2/v2.0/token";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected ConnectorHttpClient.AuthContext createAuthContext() throws InterruptedException {
        try {
            log.debug("Connecting to {}", loginService);
            HttpURLConnection con = ConnectorIOUtil.openConnection(loginService);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setDoOutput(true);
            // Form body of the client-credentials grant; each value is URL-encoded so that a
            // secret containing "&" or "=" cannot split into extra fields.
            StringBuilder sb = new StringBuilder()
                    .append("client_id=").append(URLEncoder.encode(applicationId, StandardCharsets.UTF_8.name()))
                    .append("&scope=").append(URLEncoder.encode("https://graph.microsoft.com/.default", StandardCharsets.UTF_8.name()))
                    .append("&client_secret=").append(URLEncoder.encode(clientSecret, StandardCharsets.UTF_8.name()))
                    .append("&grant_type=").append(URLEncoder.encode("client_credentials", StandardCharsets.UTF_8.name()));
            try (OutputStream outputStream = con.getOutputStream()) {
                IOUtils.write(sb.toString(), outputStream, StandardCharsets.UTF_8.name());
            }

            int responseCode = con.getResponseCode();
            // Only status 200 is parsed for "access_token"; any other status goes to
            // throwJsonException with the open connection.
            if (responseCode == 200) {
                try (InputStream inputStream = con.getInputStream()) {
                    JSONObject tokenJson = new JSONObject(ConnectorIOUtil.toString(inputStream, StandardCharsets.UTF_8.name()));
                    inputStream.close();
                    String accessToken = tokenJson.getString("access_token");

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    headers.put("Accept", "application/json");
                    return new ConnectorHttpClient.AuthContext(headers);
                }
            } else {
                throwJsonException(con);
            }
        } catch (IOException e) {
            // Network and stream failures are rethrown unchecked, so callers of createAuthContext
            // see only RuntimeException or InterruptedException.
            throw new RuntimeException(e);
        }
        return null;
    }

    @Override
    protected void waitForRateLimit(HttpURLConnection conn) {
        // Any code path that asks this client to wait out a rate limit fails at once with a
        // RuntimeException instead of retrying.
        throw new RuntimeException("Rate limiting not supported for Azure connector");
    }
}
