package org.obredor.atlaskerb.connector.okta;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.obredor.atlaskerb.connector.AbstractConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls Okta's API with an API token ("SSWS" authorization). A 429 answer waits until the time in
 * its X-Rate-Limit-Reset header (epoch seconds) and tries again.
 */
public class OktaHttpClient extends AbstractConnectorHttpClient {

    private static final Logger log = LoggerFactory.getLogger(OktaHttpClient.class);
    /**
     * Longest wait for a rate limit to reset, whatever the header says.
     */
    private static final long MAX_WAIT_MILLIS = TimeUnit.MINUTES.toMillis(1);
    private static final int TOO_MANY_REQUESTS = 429;

    private final String token;

    /**
     * The domain is not needed here: the API calls carry full URLs.
     */
    public OktaHttpClient(String domain, String token) {
        this.token = token;
    }

    @Override
    protected AuthContext createAuthContext() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "SSWS " + token);
        headers.put("Accept", "application/json");
        return new ConnectorHttpClient.AuthContext(headers);
    }

    @Override
    protected boolean isRateLimitExceeded(HttpURLConnection conn) throws IOException {
        return conn.getResponseCode() == TOO_MANY_REQUESTS;
    }

    @Override
    protected void waitForRateLimit(HttpURLConnection conn) throws InterruptedException {
        // One second is used when the header is missing or unreadable.
        long wait = 1000;
        String reset = conn.getHeaderField("X-Rate-Limit-Reset");
        if (reset != null) {
            try {
                // The header is in epoch seconds, so convert to milliseconds and add one second.
                // For example, reset 100 s at 95000 ms gives 100000 − 95000 + 1000 = 6000 ms. The
                // extra second keeps the wait from ending inside the reset second.
                wait = Long.parseLong(reset.trim()) * 1000 - System.currentTimeMillis() + 1000;
            } catch (NumberFormatException e) {
                log.debug("Unreadable X-Rate-Limit-Reset header: {}", reset);
            }
        }
        // Clamps the wait to 1 s–60 s. A reset time already past gives a negative value and
        // becomes 1 s; one far ahead becomes 60 s.
        wait = Math.max(1000, Math.min(wait, MAX_WAIT_MILLIS));
        log.debug("Okta rate limit reached, waiting {} ms", wait);
        // An interrupt ends the wait by throwing to the caller, and the thread's interrupt flag is
        // cleared.
        Thread.sleep(wait);
    }
}
