// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    /** Renders the template (a class path resource) with the context's entries as its variables. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
