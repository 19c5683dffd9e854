/*
 * Web-item condition that shows its item only on the repository list page filtered to public
 * visibility, judged from the current request supplied by the injected HttpContext rather than
 * from the render context map.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.web.context.HttpContext;

import io.vavr.control.Option;

import java.util.Map;

@Scanned
public class BitBucketPublicReposCondition implements Condition {

    private final HttpContext httpContext;

    public BitBucketPublicReposCondition(@ComponentImport HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // Nothing to do
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay();
    }

    /**
     * The context path is cut off before comparing, so with context "/bitbucket" the URI
     * "/bitbucket/repos" plus parameter visibility=public gives "/repos" and true; when no request
     * is bound, the empty Option makes the result false.
     */
    public boolean shouldDisplay() {
        return Option.of(httpContext.getRequest())
                .map(req ->
                        req.getRequestURI().substring(req.getContextPath().length()).equals("/repos")
                        && "public".equals(req.getParameter("visibility"))
                ).getOrElse(false);
    }
}
