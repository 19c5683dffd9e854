/*
 * Sends registered Microsoft Graph GET requests through the $batch endpoint, BATCH_SIZE at a time,
 * and reports each request's outcome to the subclass. Callers register requests, each with a
 * client reference, and then call run. run gives every request a random id and maps each response
 * id back to its reference. If a successful item has @odata.nextLink, run saves that page in
 * partialResponses and queues the next page at the head of the queue under the same reference.
 * onSuccess fires once, with all pages merged, when the final page arrives; non-200 items go to
 * onError. Batch-level nextLink pages are fetched by GET before the next batch is taken.
 */
package org.obredor.atlaskerb.connector.azure;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AzureAdBatchHandler {
    private static final Logger log = LoggerFactory.getLogger(AzureAdBatchHandler.class);
    /**
     * Read from the system property connector.azure.batch.size, defaulting to 20. It caps how many
     * requests go into one batch POST.
     */
    private static final int BATCH_SIZE = Integer.getInteger("connector.azure.batch.size", 20);
    /**
     * Grows with each registerRequest call and is not cleared by run, so a second run sends every
     * registered request again.
     */
    private final List<BatchRequest> registeredRequests = new ArrayList<>();
    private final String baseUrl;
    private final AzureGraphHttpClient client;
    /**
     * Both maps are rebuilt by reset at the start of each run. clientReferenceMap maps a batch
     * item id (a UUID) to the caller's reference. partialResponses holds the earlier pages for
     * each reference until its last page arrives.
     */
    private Map<String, String> clientReferenceMap;
    private Map<String, List<JSONArray>> partialResponses;

    AzureAdBatchHandler(String baseUrl, AzureGraphHttpClient client) {
        this.baseUrl = baseUrl;
        this.client = client;
    }

    /**
     * Called when a single request (not a whole batch request) succeeds
     *
     * @param clientReferenceId The client reference id
     * @param values            A json array with the results
     */
    public abstract void onSuccess(String clientReferenceId, JSONArray values);

    /**
     * Called when a single request (not the whole batch) failed
     *
     * @param clientReferenceId The client reference id
     * @param status            The status sent back from AAD
     * @param response          The response data
     */
    public abstract void onError(String clientReferenceId, int status, JSONObject response);

    /**
     * Only records the request; nothing is sent until run is called.
     */
    void registerRequest(String clientRequestReference, String url) {
        BatchRequest br = new BatchRequest(clientRequestReference, url);
        registeredRequests.add(br);
    }

    /**
     * Seeds the id-to-reference map from the registered requests. Ids for follow-up page requests
     * are added later, during run.
     */
    private void reset() {
        clientReferenceMap = new HashMap<>();
        partialResponses = new HashMap<>();
        registeredRequests.forEach(br -> clientReferenceMap.put(br.getRequestId(), br.getClientRequestReferenceId()));

    }

    void run() throws InterruptedException {
        reset();
        log.debug("Starting batch queue of {} requests, batch size is {}", registeredRequests.size(), BATCH_SIZE);
        Deque<BatchRequest> queue = new ArrayDeque<>(registeredRequests);
        while (!queue.isEmpty()) {
            List<BatchRequest> enqueued = take(queue, BATCH_SIZE);
            String nextBatchLink = null;
            do {
                // The interrupt flag is checked before every HTTP call, so a long paginated run
                // stops between requests.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException("AAD Batch interrupted");
                ConnectorHttpClient.Response resp;
                // The first pass for a batch posts its body to baseUrl + "/v1.0/$batch". Later
                // passes follow the batch-level nextLink with a GET.
                if (nextBatchLink == null) {
                    JSONObject postBody = createJsonPostBody(enqueued);
                    ConnectorHttpClient.JsonPostRequest req = new ConnectorHttpClient.JsonPostRequest(String.format("%s/v1.0/$batch",
                            baseUrl), postBody);
                    resp = client.httpPost(req);
                } else {
                    log.info("Getting next partial batch: {}", nextBatchLink);
                    resp = client.httpGet(nextBatchLink);
                }

                JSONObject top = resp.getAsJSONObject();
                JSONArray responses = top.getJSONArray("responses");
                // Taken once per batch response, so a page whose items all failed still ends the loop.
                nextBatchLink = top.optString("nextLink");
                if (log.isTraceEnabled()) log.trace("Batch response: {}", top);
                List<BatchRequest> incomplete = new ArrayList<>();
                for (Object o : responses) {
                    JSONObject response = (JSONObject) o;
                    int status = response.getInt("status");
                    String id = response.getString("id");
                    String clientReferenceId = clientReferenceMap.get(id);
                    if (status != 200) {
                        onError(clientReferenceId, status, response);
                    } else {
                        JSONObject body = response.getJSONObject("body");
                        // A non-blank @odata.nextLink means this list has more pages. The page
                        // just received is stored, and a request for the next page is queued.
                        // Batch item URLs are relative, so the link is cut down to the part after
                        // /v1.0/.
                        String oDataNextLink = body.optString("@odata.nextLink");
                        JSONArray values = (JSONArray) body.get("value");
                        if (StringUtils.isNotBlank(oDataNextLink)) {
                            log.debug("Request {} (clientReference {}) has additional pages: Queuing batch for: {}",
                                    id, clientReferenceId, oDataNextLink);
                            String relativeUrl = toRelativeUrl(oDataNextLink);
                            BatchRequest nextReq = new BatchRequest(clientReferenceId, relativeUrl);
                            incomplete.add(nextReq);
                            // The new UUID is mapped to the same reference, so the response for
                            // the next page still resolves to the caller's reference.
                            clientReferenceMap.put(nextReq.getRequestId(), clientReferenceId);
                            partialResponses.computeIfAbsent(clientReferenceId, k -> new ArrayList<>()).add(values);
                        } else {
                            // The merged array holds the last page's items first, followed by the
                            // earlier pages in the order they arrived.
                            JSONArray merged = new JSONArray();
                            combineJsonArrays(merged, values);
                            //If there are any partial responses pick them up and join them with this result
                            Optional.ofNullable(partialResponses.remove(clientReferenceId))
                                    .ifPresent(fragments -> fragments.forEach(ff -> combineJsonArrays(merged, ff)));
                            onSuccess(clientReferenceId, merged);
                        }
                    }
                }
                // These counts are used only for the debug log line.
                int totalCount = enqueued.size();
                int incompleteCount = incomplete.size();
                int completedCount = totalCount - incompleteCount;
                //Fill queue from the top. We may have partial paginated results for some of these
                incomplete.forEach(queue::addFirst);
                log.debug("{} of {} requests done, {} incomplete added to head of next batch, new queue size: {}",
                        completedCount, totalCount, incompleteCount, queue.size());
            } while (StringUtils.isNotBlank(nextBatchLink)); //At the end of a batch, consume all nextLinks before going into next round
        }
    }

    /**
     * Removes up to BATCH_SIZE requests from the head of the queue. With 45 queued and a size of
     * 20, the batches hold 20, 20 and 5 requests, plus any re-queued follow-up pages.
     */
    private List<BatchRequest> take(Deque<BatchRequest> queue, int n) {
        List<BatchRequest> result = new ArrayList<>();
        for (int i = 0; i < BATCH_SIZE && !queue.isEmpty(); i++) {
            result.add(queue.pop());
        }
        return result;
    }


    /**
     * Appends each source item to target, in order.
     */
    private void combineJsonArrays(JSONArray target, JSONArray source) {
        source.forEach(target::put);
    }

    private String toRelativeUrl(String url) {
        return StringUtils.substringAfter(url, "/v1.0/");
    }

    /**
     * Builds {"requests":[{"id","method":"GET","url"},...]}, the Graph JSON batch shape. The id
     * field is what responses are matched on. A JSONException is rethrown unchecked.
     */
    private static JSONObject createJsonPostBody(List<BatchRequest> requests) {
        try {
            List<JSONObject> jsonReqs = new ArrayList<>();
            for (BatchRequest req : requests) {
                JSONObject jsonReq = new JSONObject();
                jsonReq.put("id", req.getRequestId());
                jsonReq.put("method", "GET");
                jsonReq.put("url", req.getUrl());
                jsonReqs.add(jsonReq);
            }
            JSONObject obj = new JSONObject();
            obj.put("requests", (Object) jsonReqs);
            return obj;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create JSON batch request", e);
        }
    }

    /**
     * Pairs a caller reference and a relative Graph URL with a fresh UUID, which serves as the
     * batch item id.
     */
    private static final class BatchRequest {
        private final String clientRequestReferenceId;
        private final String url;
        private final String requestId;

        BatchRequest(String clientRequestReference, String url) {
            this.clientRequestReferenceId = clientRequestReference;
            this.url = url;
            this.requestId = UUID.randomUUID().toString();
        }

        String getClientRequestReferenceId() {
            return clientRequestReferenceId;
        }

        public String getUrl() {
            return url;
        }

        String getRequestId() {
            return requestId;
        }
    }
}
