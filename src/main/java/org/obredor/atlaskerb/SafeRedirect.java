package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SafeRedirect {

    private static final Logger log = LoggerFactory.getLogger(SafeRedirect.class);

    private static final String SEND_REDIRECT_ONGOING = "com.atlassian.web.servlet.plugin.request.RedirectInterceptingResponse.sendRedirect";

    private final ApplicationProperties applicationProperties;

    @Inject
    public SafeRedirect(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * Redirects to url, or to the context root if the url is neither local nor under the application's base url.
     */
    public void sendRedirect(String url, HttpServletRequest req, HttpServletResponse res) throws IOException {
        String fallback = (req.getContextPath() + "/");
        // Marks the request as already redirecting, under the attribute key the host's
        // redirect-intercepting response checks.
        req.setAttribute(SEND_REDIRECT_ONGOING, Boolean.TRUE);

        if (isLocal(url)) {
            log.debug("Local redirect to '{}'", url);
            try {
                // Parsing only tests that the url is valid URI syntax; on failure the whole url is
                // form-encoded before redirecting.
                new URI(url);
                res.sendRedirect(url);
            } catch (URISyntaxException e) {
                log.debug("URISyntaxException for '{}'; will url encode before redirecting. Msg: {}", url, e.getMessage());
                res.sendRedirect(URLEncoder.encode(url, StandardCharsets.UTF_8.name()));
            }
        } else {
            // Check whether url is under the baseUrl
            String absoluteUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
            // Any absolute url not under the base url goes to the context root instead.
            boolean isFallback = !isUnder(url, absoluteUrl);
            String redirectUrl = isFallback ? fallback : url;
            log.debug("Non local redirect to '{}' (is fallback: {})", redirectUrl, isFallback);
            res.sendRedirect(redirectUrl);
        }
    }

    /**
     * A prefix check on a path boundary: true for the base url itself and for urls that continue
     * it with "/", "?" or "#", so "http://host.example" is not under "http://host".
     */
    public static boolean isUnder(String url, String baseUrl) {
        if (!StringUtils.startsWith(url, baseUrl)) {
            return false;
        }
        String rest = url.substring(baseUrl.length());
        return rest.isEmpty() || baseUrl.endsWith("/") || "/?#".indexOf(rest.charAt(0)) >= 0;
    }

    /**
     * Treats any string without "://" and not starting with "//" as local, including null, which
     * StringUtils.contains reports as not containing it.
     */
    public boolean isLocal(String uri) {
        // Naive test
        return !StringUtils.contains(uri, "://") && !StringUtils.startsWith(uri, "//");
    }

}
