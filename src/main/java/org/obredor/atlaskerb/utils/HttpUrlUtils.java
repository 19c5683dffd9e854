/*
 * Static helpers for servlet request handling in a SAL-based plugin: checking and normalizing URLs
 * and request paths, reading HTTP Basic credentials from Authorization headers, making links
 * absolute against the application base URL and building encoded query strings. Most run inside
 * vavr Try or Option chains and fall back to the input, false, an empty value or an empty stream
 * instead of throwing, so callers must check for those fallbacks.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class HttpUrlUtils {

    public static boolean applicationUsesHttps(ApplicationProperties appProps) {
        // Any failure, including a base URL without a scheme, gives false; the scheme test itself
        // ignores case.
        return Try.of(() -> new URI(appProps.getBaseUrl(UrlMode.ABSOLUTE)))
                .mapTry(uri -> uri.getScheme().equalsIgnoreCase("https"))
                .getOrElse(false);
    }

    /**
     * Accepts only URIs with an http or https scheme, so relative paths
     * like test/ and /test are rejected.
     */
    public static boolean validateURL(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return scheme != null && (scheme.equals("https") || scheme.equals("http"));
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    public static boolean isValidURI(String maybeUri) throws URISyntaxException, NullPointerException {
        // Same scheme rule as validateURL, but syntax errors and a null argument propagate to the
        // caller instead of giving false.
        URI uri = new URI(maybeUri);
        String scheme = uri.getScheme();
        return scheme != null && (scheme.equals("https") || scheme.equals("http"));
    }

    public static Try<URI> tryNormalizeURI(String taintedURI) {
        // All whitespace is removed before parsing, then normalize resolves "." and ".." segments,
        // e.g. " /a/./b/../c " becomes "/a/c"; a null input or bad syntax ends as a Failure.
        return Try.of(() -> taintedURI)
                .mapTry(uri -> uri.replaceAll("\\s+", ""))
                .mapTry(URI::new)
                .mapTry(URI::normalize);
    }

    public static String stripPrefixFromUri(String uriPath, String maybePrefix) {
        String prefix = Option.of(maybePrefix).getOrElse("");

        // A null prefix counts as "", which leaves the path as is. Example: "/ksso/x/../y" with
        // prefix "/ksso" becomes "/x/../y", then normalizes to "/y"; if any step fails the
        // untouched uriPath is returned.
        return Try.of(() -> uriPath)
                .mapTry(uri -> uri.startsWith(prefix) ? uri.replaceFirst(prefix, "") : uri)
                .flatMapTry(HttpUrlUtils::tryNormalizeURI)
                .mapTry(URI::getPath)
                .getOrElse(uriPath);
    }

    public static String addPrefixIfNotInPath(String uriPath, String prefix) {
        // One trailing slash is cut before the prefix check, so "/admin/" with prefix "/ksso"
        // gives "/ksso/admin"; failures, such as a null prefix, return the original uriPath.
        return Try.of(() -> uriPath)
                .map(HttpUrlUtils::sanitizeUrlForTrailingSlashes)
                .mapTry(uri -> uri.startsWith(prefix) ? uri : prefix + uri)
                .flatMapTry(HttpUrlUtils::tryNormalizeURI)
                .mapTry(URI::getPath)
                .getOrElse(uriPath);
    }

    public static String extractAuthority(String url) {
        // Only a parse failure gives ""; a parsable URI without an authority part, such as
        // "/path", yields the null that getAuthority returns.
        return Try.of(() -> new URI(url))
                .map(URI::getAuthority)
                .getOrElse("");
    }

    public static boolean isRemoteIpValveConfigured() {
        // Scans the current thread's call stack for a class name containing "RemoteIpValve", so
        // the answer depends on which thread and call chain it is invoked from.
        for(StackTraceElement ste: Thread.currentThread().getStackTrace()) {
            if(ste.getClassName().contains("RemoteIpValve"))
                return true;
        }
        return false;
    }

    public static boolean isSystemAdmin(UserManager userManager, HttpServletRequest request) {
        UserKey remoteUser = userManager.getRemoteUserKey(request);
        return remoteUser != null && userManager.isSystemAdmin(remoteUser);
    }

    public static String getInternalPath(String uri, String contextPath) {
        // Cuts off as many leading characters as contextPath has without comparing them, e.g.
        // "/wiki/admin/x" with "/wiki" gives "/admin/x".
        return uri.substring(contextPath.length());
    }

    public static String getInternalPath(HttpServletRequest req) {
        return getInternalPath(req.getRequestURI(), req.getContextPath());
    }

    private static boolean isAuthHeaderValueBasic(String authzHeaderValue) {
        // Null-safe and case-insensitive, so a null header value is false and "basic ..." also
        // counts.
        return StringUtils.startsWithIgnoreCase(authzHeaderValue, "Basic");
    }

    public static boolean requestHasBasicAuthHeader(HttpServletRequest request) {
        // Scans every Authorization value, not just the first; getBasicAuthHeader repeats the same
        // scan but returns the matching value, or null when there is none.
        Enumeration <String> headers = request.getHeaders("Authorization");
        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            if(isAuthHeaderValueBasic(header)) {
                return true;
            }
        }
        return false;
    }

    public static String getBasicAuthHeader(HttpServletRequest request) {
        Enumeration <String> headers = request.getHeaders("Authorization");
        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            if(isAuthHeaderValueBasic(header)) {
                return header;
            }
        }
        return null;
    }

    public static Option<Tuple2<String, String>> credentialsWithBasicAuthentication (HttpServletRequest req) {
        Enumeration<String> headers = req.getHeaders("Authorization");

        // Handles a Basic header whose scheme and token arrive as two separate values, e.g.
        // "Basic" then "<token>": the pair is rejoined with a space and parsed. A value is only
        // used when another value follows it, and a match consumes both.
        while (headers.hasMoreElements()) {
            String basic = headers.nextElement();
            if (headers.hasMoreElements() && isAuthHeaderValueBasic(basic)) {
                String basicBase64Encoded = basic + " " + headers.nextElement();
                return getCredentialsFromBasicAuthHeader(basicBase64Encoded);
            }
        }

        return Option.none();
    }

    public static Option<Tuple2<String, String>> credentialsWithBasicAuthSingleHeader (HttpServletRequest request) {
        // Only the first Authorization header is read; a missing header gives none.
        return Option.of(request)
                .map(req -> req.getHeader("Authorization"))
                .flatMap(HttpUrlUtils::getCredentialsFromBasicAuthHeader);
    }

    public static Option<String> extractApiTokenFromBasicAuthHeader(HttpServletRequest request) {
        // Keeps the part after the first colon of the decoded credentials.
        return credentialsWithBasicAuthSingleHeader(request)
                .map(Tuple2::_2);
    }

    public static Option<Tuple2<String, String>> getCredentialsFromBasicAuthHeader(String authHeader) {
        // The text after the first space is Base64-decoded as UTF-8 and split at the first colon,
        // so the second part may itself contain colons; both parts are trimmed and a blank first
        // part gives none. Example: decoded "admin : se:cret" gives ("admin", "se:cret").
        return Option.of(authHeader)
                .filter(HttpUrlUtils::isAuthHeaderValueBasic)
                .map(basicAuthHeader -> StringUtils.substringAfter(basicAuthHeader, " "))
                .map(basicAuthBody -> Base64.decodeBase64(basicAuthBody.getBytes(StandardCharsets.UTF_8)))
                .map(bytes -> StringUtils.toEncodedString(bytes, StandardCharsets.UTF_8))
                .filter(credentials -> credentials.contains(":"))
                .map(credentials -> Tuple.of(
                        StringUtils.substringBefore(credentials, ":"),
                        StringUtils.substringAfter(credentials, ":")))
                .map(tuple -> tuple.map(String::trim, String::trim))
                .filter(tuple -> StringUtils.isNotBlank(tuple._1));
    }

    public static String sanitizeUrlForTrailingSlashes(String taintedUrl) {
        // Only one trailing slash is cut, so "a//" becomes "a/"; a null input comes back as null.
        return Try.of(() -> taintedUrl)
                .mapTry(url -> url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                .getOrElse(taintedUrl);
    }

    /**
     * Beware: Rubbish in - Rubbish out. This only checks that the URI uses HTTPS or HTTP.
     */
    public static boolean isValidAndNonEmptyUri(String maybeValidUri) {
        return Option.of(maybeValidUri)
                .filter(StringUtils::isNotBlank)
                .filter(StringUtils::isNotEmpty)
                .map(HttpUrlUtils::validateURL)
                .getOrElse(false);
    }

    /**
     * Prepends the application's base URL if the given url is not already absolute
     */
    public static String transformToAbsoluteUrl(String url, ApplicationProperties applicationProperties) {
        if(StringUtils.isBlank(url)) {
            return url;
        }

        try {
            // Only text with a protocol that also converts to a URI counts as absolute; a relative
            // path like "/secure/page" fails here and takes the base-URL branch.
            new URL(url).toURI();
            return url;
        } catch (MalformedURLException | URISyntaxException e) {
            try {
                return UriBuilder.fromUri(
                        applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)
                        )
                        .path(url)
                        .build()
                        .toURL()
                        .toString();
            } catch (MalformedURLException ee) {
                return null;
            }
        }
    }

    public static InputStream urlToInputStream(String url) {
        // Any parse or open failure gives an empty stream instead of an exception; the caller owns
        // and must close the returned stream.
        return Try.of(() -> url)
                .mapTry(URL::new)
                .mapTry(URL::openStream)
                .orElse(Try.of(IOUtils::getEmptyInputStream))
                .getOrElse(IOUtils.getEmptyInputStream());
    }

    public static String urlEncode(String value) throws UnsupportedEncodingException {
        // Null becomes ""; form encoding in UTF-8 turns "a b&c" into "a+b%26c".
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    public static Try<String> tryUrlEncode(String value) {
        return Try.of(() -> urlEncode(value));
    }

    /**
     * The parameter value is URL-encoded before it is appended. Blank values are skipped; the first
     * parameter gets "?" and later ones "&".
     */
    public static void buildQueryString (StringBuffer queryString, String parameterName, HttpServletRequest req) {
        // The caller's StringBuffer carries state across calls, so call order decides which
        // parameter gets "?"; e.g. a="x y" followed by a blank b leaves "?a=x+y".
        String value = req.getParameter(parameterName);

        if (StringUtils.isNotBlank(value)) {
            queryString.append(queryString.length() == 0 ? "?" : "&");
            queryString.append(parameterName + "=" + tryUrlEncode(value).get());
        }
    }

}
