/*
 * Copies a ScimResponse's headers, status and optional JSON body onto the servlet response, and
 * logs the outgoing status and body at debug level.
 */
package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimResponseWriter {

    private static final Logger log = LoggerFactory.getLogger(ScimResponseWriter.class);
    private final HttpServletResponse response;

    public ScimResponseWriter(HttpServletResponse response) {
        this.response = response;
    }

    private void write(ScimResponseCode status, Option<JSONObject> body, Map<String, List<String>> responseHeaders) throws IOException {
        // The guard avoids serialising the body to a string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("<<< {} {}: {}", status.intValue(), status.name(), body.map(JSONObject::toString).getOrElse("<empty body>"));
        }
        // addHeader keeps every value of a multi-valued header. Headers and status are set before
        // the body because writing to the writer can commit the response, after which they are
        // ignored.
        responseHeaders.forEach((name, values) -> values.forEach(value -> response.addHeader(name, value)));
        response.setStatus(status.intValue());
        if (body.isDefined()) {
            body.get().write(response.getWriter());
        }
    }

    public void write(ScimResponse scimResponse) throws IOException {
        write(scimResponse.getStatus(), scimResponse.getResponseJson(), scimResponse.getResponseHeaders());
    }

}
