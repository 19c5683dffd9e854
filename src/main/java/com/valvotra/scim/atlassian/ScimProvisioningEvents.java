/*
 * Keeps, per tenant, a bounded in-memory log of recent SCIM request and response pairs.
 * onScimResponse appends an Item to that tenant's list inside ConcurrentHashMap.compute, so
 * updates for one tenant are applied one at a time to immutable vavr lists. getEvents reads a
 * tenant's list, while clear and pruneTenants drop tenants. Item turns the stored request and
 * response into display strings, with placeholders for missing parts.
 */
package com.valvotra.scim.atlassian;

import com.valvotra.scim.HttpRequestInfo;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.event.ScimEventListener;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class ScimProvisioningEvents implements ScimEventListener {
    public static final int MAX_SIZE = 35;

    /**
     * The values are immutable vavr lists that get replaced rather than changed, so getEvents can
     * hand out the stored list directly.
     */
    private ConcurrentHashMap<String, List<Item>> tenantEvents = new ConcurrentHashMap<>();

    public List<Item> getEvents(String tenantId) {
        // An unknown tenant gets an empty list instead of null.
        return Option.of(tenantEvents.get(tenantId)).getOrElse(List.empty());
    }

    public void pruneTenants(List<String> tenantIds) {
        // Only tenants named in the given list keep their events.
        tenantEvents.keySet().removeIf(key -> !tenantIds.contains(key));
    }

    @Override
    public void onScimResponse(ScimRequest req, ScimResponse res) {
        final String tenantId = req.getTenantId();
        tenantEvents.compute(tenantId, (key, events) -> {
            // initialize if nothing is found
            if (events == null) {
                events = List.empty();
            }
            // remove oldest events if already at max size
            else if (events.length() >= MAX_SIZE) {
                // Drops enough from the head that the append below leaves exactly MAX_SIZE items:
                // with 35 stored, 35 - 35 + 1 = 1 oldest item is dropped, 34 remain, and the new
                // item makes 35.
                events = events.drop(events.size() - MAX_SIZE + 1);
            }

            // append to the list
            return events.append(new Item(req, res));
        });
    }

    public void clear(String tenantId) {
        tenantEvents.remove(tenantId);
    }

    public static class Item {
        private final ScimRequest request;
        private final ScimResponse response;
        /**
         * Set when the Item is built, which is when the response is recorded, not when the request
         * arrived.
         */
        private final Date timestamp = new Date();

        public Item(ScimRequest request, ScimResponse response) {
            this.request = request;
            this.response = response;
        }

        public Date getTimestamp() {
            // clone the date in case someone tries to mess with it
            return new Date(timestamp.getTime());
        }

        public String getRequestLine() {
            final HttpRequestInfo info = request.getRequestInfo();
            return info.getMethod() + " "
                    + info.getRequestURI()
                    + info.getQueryString().map(qs -> "?" + qs).getOrElse("");
        }

        public String getRequestBody() {
            return request.getJsonBody().map(json -> json.toString(4)).getOrElse("<empty>");
        }

        public String getResponseBody() {
            return response.getResponseJson().map(json -> json.toString(4)).getOrElse("<empty>");
        }

        public int getResponseCode() {
            return response.getStatus().intValue();
        }

        public String getRequestMethod() {
            // Wrapped in Try so that any exception while reading the method yields "<unsupported>"
            // instead of failing the listing.
            return Try.of(() -> request)
                    .mapTry(ScimRequest::getMethod)
                    .mapTry(Enum::name)
                    .getOrElse("<unsupported>");
        }

        public String getInternalRequestURI() {
            //noinspection RedundantTypeArguments
            return Try.of(() -> request)
                    .<HttpRequestInfo>mapTry(ScimRequest::getRequestInfo)
                    .mapTry(HttpRequestInfo::getInternalRequestURI)
                    .getOrElse("<empty>");
        }

        public long getDurationNanos() {
            return response.getTs() - request.getTs();
        }
    }
}
