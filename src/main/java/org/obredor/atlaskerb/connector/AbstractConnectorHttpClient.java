/*
 * Sends GET and POST requests through a lazily created, shared authentication context and retries
 * when a response signals a rate limit or a 401. Each attempt asks readResponse what to do. A 200
 * becomes a Response, a retryable status gives an empty Optional so the loop tries again, and any
 * other status is thrown as a ConnectorApiException. Subclasses supply the context, the wait used
 * for rate limits and, optionally, the rate-limit check. IOExceptions are rethrown unchecked.
 */
package org.obredor.atlaskerb.connector;

import com.atlassian.json.jsonorg.JSONObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base HTTP client that retries requests when the rate limit is exceeded or the
 * authentication context is rejected.
 */
public abstract class AbstractConnectorHttpClient implements ConnectorHttpClient
{
    private static final Logger log = LoggerFactory.getLogger(AbstractConnectorHttpClient.class);

    /**
     * A single counter covers both rate-limit and 401 retries, so each request is sent at most
     * three times, on retries 0, 1 and 2.
     */
    public static final int RETRY_LIMIT = 2;

    /**
     * Holds the context shared by all requests on this client. It is set to null after a 401 so
     * that the next attempt builds a fresh one.
     */
    private final AtomicReference<AuthContext> context = new AtomicReference<AuthContext>();

    protected abstract AuthContext createAuthContext() throws InterruptedException;

    protected void throwJsonException(HttpURLConnection con) throws IOException, InterruptedException
    {
        JSONObject error = null;
        // The error stream can be null. In that case, or when the body is not valid JSON, the
        // exception carries a null error object.
        try (InputStream errorStream = con.getErrorStream()) {
            if (errorStream != null) {
                String body = ConnectorIOUtil.toString(errorStream, StandardCharsets.UTF_8.name());
                try {
                    error = new JSONObject(body);
                }
                catch (RuntimeException e) {
                    log.debug("Error response body is not JSON: {}", body);
                }
            }
        }
        throw new ConnectorApiException(con.getResponseCode(), con.getResponseMessage(), error);
    }

    /**
     * Uses double-checked creation: the lock is taken only while no context exists. The second
     * read inside the lock stops two threads from both calling createAuthContext.
     */
    private AuthContext getAuthenticationContext() throws InterruptedException
    {
        AuthContext ctx = context.get();
        if (ctx == null) {
            synchronized (this) {
                ctx = context.get();
                if (ctx == null) {
                    ctx = createAuthContext();
                    context.set(ctx);
                }
            }
        }
        return ctx;
    }

    @Override
    public Response httpGet(String url) throws ConnectorApiException, InterruptedException
    {
        try {

            // Counts failed attempts and is passed to readResponse, which stops retrying once it
            // reaches RETRY_LIMIT.
            int retries = 0;
            //noinspection InfiniteLoopStatement
            while (true) {
                log.debug("httpGet(): {}", url);

                AuthContext authCtx = getAuthenticationContext();
                HttpURLConnection conn = authCtx.openConnection(url);
                conn.setRequestMethod("GET");
                Optional<Response> maybeResponse = readResponse(conn, authCtx, retries);
                if (maybeResponse.isPresent()) {
                    return maybeResponse.get();
                }

                // For example, a rate-limited first try raises this to 1 and a 401 on the second
                // raises it to 2. After that, any non-200 response throws.
                retries++;
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public Response httpPost(PostRequest postRequest) throws InterruptedException, ConnectorApiException
    {
        try {

            int retries = 0;
            //noinspection InfiniteLoopStatement
            while (true) {
                // The URL and body are read again on every pass, and each attempt opens a new
                // connection that gets the whole body written again.
                String url = postRequest.getUrl();
                log.debug("httpPost(): {}", url);

                AuthContext authCtx = getAuthenticationContext();
                HttpURLConnection conn = authCtx.openConnection(url);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept", postRequest.getAcceptType());
                conn.setRequestProperty("Content-Type", postRequest.getContentType());
                conn.setDoOutput(true);
                String postBody = postRequest.getPostBody();
                log.debug("httpPost() body: {}", postBody);
                // The writer is closed before readResponse, so the body is complete when
                // getResponseCode sends the request.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))) {
                    writer.write(postBody);
                }
                Optional<Response> maybeResponse = readResponse(conn, authCtx, retries);
                if (maybeResponse.isPresent()) {
                    return maybeResponse.get();
                }

                retries++;
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Optional<Response> readResponse(HttpURLConnection conn, AuthContext authCtx, int retries) throws IOException, InterruptedException
    {
        int responseCode = conn.getResponseCode();
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        if (responseCode == HttpURLConnection.HTTP_OK) {

            try (InputStream is = conn.getInputStream()) {
                String responseString = ConnectorIOUtil.toString(is, StandardCharsets.UTF_8.name());
                Response response = new Response(responseCode, responseString, headerFields);
                return Optional.of(response);
            }

        } else if (retries < RETRY_LIMIT && isRateLimitExceeded(conn)) {
            log.debug("Retries: {}", retries);
            // Blocks in the subclass's wait before the empty result makes the caller loop and
            // resend.
            waitForRateLimit(conn);
            return Optional.empty();

        } else if (retries < RETRY_LIMIT && responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Possible that authentication expired
            context.compareAndSet(authCtx, null);
            // compareAndSet clears the context only if it is still the one that got the 401. A
            // context another thread already replaced is left in place.
            log.debug("httpPost() no authorization, re-authing and trying again.");
            return Optional.empty();

        } else {
            // throwJsonException always ends by throwing, so the return after it is there only to
            // satisfy the compiler.
            throwJsonException(conn);
            return Optional.empty();
        }
    }

    protected abstract void waitForRateLimit(HttpURLConnection conn) throws InterruptedException;

    /**
     * Returns false by default, so unless a subclass overrides it, only a 401 leads to a retry.
     */
    protected boolean isRateLimitExceeded(HttpURLConnection conn) throws IOException
    {
        return false;
    }
}
