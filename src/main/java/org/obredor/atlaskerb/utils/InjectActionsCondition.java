/*
 * Decides whether a web fragment is shown: the plugin framework passes the "products" and
 * "urlEndsWith" parameters to init, and shouldDisplay then checks the current request. Display
 * requires a configured product matching the host application and a request URI ending with the
 * configured suffix, so init must run before shouldDisplay gives true.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.web.context.HttpContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;

/**
 * Web condition matching on the configured products and request URL suffix
 */
@Scanned
public class InjectActionsCondition implements Condition {
    private final HostApp hostApp;
    private Set<String> products;
    private final HttpContext httpContext;

    private String urlEndsWith;

    @Inject
    public InjectActionsCondition(@ComponentImport HttpContext httpContext, HostAppFactory hostAppFactory) {

        this.hostApp = hostAppFactory.getInstance();
        this.httpContext = httpContext;
    }

    public void init (Map<String,String> params) {
        urlEndsWith = params.get("urlEndsWith");
        String products = params.get("products");
        if (products !=null) {
            // Splits on commas with any surrounding whitespace, so "jira , confluence" gives
            // {"jira", "confluence"}; without this parameter products stays null and nothing is
            // displayed.
            this.products = new HashSet<>(Arrays.asList(products.trim().split("\\s*,\\s*")));
        }
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDoInject(httpContext.getRequest());
    }

    /**
     * True when any of the configured products matches the host application
     */
    private boolean isProductMatch() {
        return products != null && products.stream().anyMatch(hostApp::isProductMatch);
    }

    public boolean shouldDoInject(HttpServletRequest request) {
        // Also false when there is no current request or no suffix was configured.
        return isProductMatch() && request != null && urlEndsWith != null && request.getRequestURI().endsWith(urlEndsWith);
    }
}
