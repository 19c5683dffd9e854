/*
 * Captures, once per request, the servlet request's method, URI, query string, server address,
 * headers and parameters as immutable fields. It splits the URI at the last "/scim/" into a
 * servlet base and an internal path, which ScimRequestReader later splits into tenant, version,
 * resource and id.
 */
package com.valvotra.scim;

import com.valvotra.scim.util.ServletUtil;

import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class HttpRequestInfo {
    private static final String SCIM_SERVICE_PATH_MARKER = "/scim/";

    private final String method;
    private final String scheme;
    private final int serverPort;
    private final String requestURI;
    private final String internalRequestURI;
    private final Map<String, List<String>> headerMap;
    private final Map<String, List<String>> parameterMap;
    private final String serverName;
    private final String servletBase;
    private final Option<String> queryString;

    public HttpRequestInfo(HttpServletRequest req) {
        this.method = req.getMethod();
        this.scheme = req.getScheme();
        this.requestURI = req.getRequestURI();
        // A missing query string becomes an empty Option rather than null.
        this.queryString = Option.of(req.getQueryString());
        this.serverPort = req.getServerPort();
        this.serverName = req.getServerName();
        this.headerMap = ServletUtil.getHeaderMap(req);
        this.parameterMap = ServletUtil.getParameterMap(req);
        // idx points at the slash that ends the last "/scim/". For "/app/scim/acme/v2/Users",
        // lastIndexOf gives 4, so idx is 4 + 6 - 1 = 9. Without the marker, lastIndexOf gives -1
        // and idx becomes 4.
        int idx = StringUtils.lastIndexOf(requestURI, SCIM_SERVICE_PATH_MARKER) + SCIM_SERVICE_PATH_MARKER.length() - 1;
        // The internal URI keeps its leading slash, here "/acme/v2/Users". The base gets
        // "/app/scim" without a trailing slash.
        internalRequestURI = StringUtils.substring(requestURI, idx, requestURI.length());
        servletBase = StringUtils.substring(requestURI, 0, idx);
    }

    public String getRequestURI() {
        return requestURI;
    }

    public Option<String> getQueryString() {
        return queryString;
    }

    public Map<String, List<String>> getHeaderMap() {
        return headerMap;
    }

    public Map<String, List<String>> getParameterMap() {
        return parameterMap;
    }

    public String getInternalRequestURI() {
        return internalRequestURI;
    }

    public String getServletBase() {
        return servletBase;
    }

    public String getMethod() {
        return method;
    }

    public String getScheme() {
        return scheme;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getServerName() {
        return serverName;
    }

}
