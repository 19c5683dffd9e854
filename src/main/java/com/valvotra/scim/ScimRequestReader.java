/*
 * Turns a raw servlet request into a ScimRequest. It wraps the request in HttpRequestInfo, splits
 * the internal path into tenant, SCIM version, resource and optional resource id, and reads an
 * optional JSON body capped at 4 MiB. A path with too few segments yields a Left message, while a
 * declared length over the cap throws IOException.
 */
package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONObject;
import com.google.common.base.Charsets;

import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimRequestReader {
    private static final Logger log = LoggerFactory.getLogger(ScimRequestReader.class);
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. The limit is applied both to the declared Content-Length
     * and to the bytes actually read.
     */
    private static final int MAX_PAYLOAD_LIMIT = 4 * 1024 * 1024;

    private final HttpServletRequest req;

    public ScimRequestReader(HttpServletRequest req) {
        this.req = req;
    }

    /**
     * Parses a SCIM request into a ScimRequest object.
     *
     * @return Return Left if parsing failed, Right otherwise
     * @throws IOException if body read fails
     */
    public Either<String, ScimRequest> parseRequest() throws IOException {

        HttpRequestInfo requestInfo = new HttpRequestInfo(req);

        log.debug(">>> {} {}, parameterMap:({}), headerMap:({})",
                requestInfo.getMethod(),
                requestInfo.getRequestURI(),
                requestInfo.getParameterMap(),
                requestInfo.getHeaderMap());

        // StringUtils.split drops empty tokens. So "/acme/v2/Users/42" gives ["acme", "v2",
        // "Users", "42"], and a doubled slash does not shift the positions.
        String[] parts = StringUtils.split(requestInfo.getInternalRequestURI(), "/");
        if ((parts != null && parts.length >= 3) || req.getRequestURI() == null) {
            String tenantId = parts[0];
            ScimVersion scimVersion = ScimVersion.fromString(parts[1]);
            ScimResource scimResource = ScimResource.fromEndpointValue(parts[2]);
            // Only the fourth segment becomes the resource id; any further segments are ignored.
            Option<String> resourceId = parts.length > 3 ? Option.of(parts[3]) : Option.none();
            // The body is read for every method, GET and DELETE included. A blank or unparsable
            // body yields an empty Option rather than a failure.
            Option<JSONObject> jsonBody = parseJsonBody(req);
            ScimRequest scimRequest = new ScimRequest(
                    scimVersion,
                    tenantId,
                    scimResource,
                    resourceId,
                    requestInfo,
                    jsonBody);
            return Either.right(scimRequest);
        } else {
            // The character class strips runs of carriage returns, question marks and newlines so
            // that the logged URI stays on one line.
            log.warn("Bad request URI: {}", req.getRequestURI().replaceAll("[\\r?\n]+",""));
            return Either.left("Bad request URI: " + req.getRequestURI());
        }
    }

    private static Option<JSONObject> parseJsonBody(HttpServletRequest request) throws IOException {
        // getContentLength() is -1 when the length is unknown. That value passes this check and
        // leaves the bounded stream as the only cap.
        if (request.getContentLength() > MAX_PAYLOAD_LIMIT) {
            throw new IOException("Content-length " + request.getContentLength() + " exceeds maximum payload limit: " + MAX_PAYLOAD_LIMIT);
        }
        // Reading stops at the payload limit, whatever the declared content length
        BoundedInputStream boundedInputStream = new BoundedInputStream(request.getInputStream(), MAX_PAYLOAD_LIMIT);
        String encoding = Option.of(request.getCharacterEncoding()).getOrElse(Charsets.ISO_8859_1.displayName());
        return Option.of(IOUtils.toString(boundedInputStream, encoding))
                .filter(StringUtils::isNotBlank)
                .peek(body -> log.debug("Request body: {}", body))
                .map(body -> Try.of(() -> new JSONObject(body))
                        .onFailure(t -> log.warn("Ignoring invalid JSON request body: {}", t.getMessage()))
                        .toOption())
                .flatMap(o -> o);
    }

}
