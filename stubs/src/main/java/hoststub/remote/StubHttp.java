// Stand-in for the outside directory services (Microsoft Graph, Okta's API, Google's directory API),
// written for this project: small HTTP helpers the three stand-in servlets share.
package hoststub.remote;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubHttp {

    private StubHttp() {
    }

    static void writeJson(HttpServletResponse resp, int status, Object json) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The absolute URL the servlet is mounted at, e.g. "http://localhost:8080/stubs/graph".
     */
    static String mountUrl(HttpServletRequest req) {
        String url = req.getRequestURL().toString();
        String uri = req.getRequestURI();
        return url.substring(0, url.length() - uri.length()) + req.getContextPath() + req.getServletPath();
    }

    /**
     * Path below the mount point, "" when there is none.
     */
    static String path(HttpServletRequest req) {
        return req.getPathInfo() == null ? "" : req.getPathInfo();
    }

    /**
     * The request's query parameters in the order sent, first value of each.
     */
    static Map<String, String> params(HttpServletRequest req) {
        return parseQuery(req.getQueryString());
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.putIfAbsent(key, value);
        }
        return params;
    }

    static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A non-negative integer parameter, or the default when absent; -1 when malformed.
     */
    static int intParam(Map<String, String> params, String name, int defaultValue) {
        String value = params.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            int n = Integer.parseInt(value);
            return n < 0 ? -1 : n;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String bearerToken(HttpServletRequest req, String scheme) {
        String auth = req.getHeader("Authorization");
        // The scheme must match in exact case here, unlike HTTP, where authentication scheme names
        // are case-insensitive.
        if (auth == null || !auth.startsWith(scheme + " ")) {
            return null;
        }
        return auth.substring(scheme.length() + 1).trim();
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item);
        }
        return array;
    }

    static JSONObject object(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }
}
