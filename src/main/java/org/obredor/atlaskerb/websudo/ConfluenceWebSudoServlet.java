/*
 * Confluence variant of the web sudo servlet. It sets the return path segment to
 * "confluenceWebsudo". After the forced login completes, it starts the Confluence web sudo session
 * through the imported "confWebSudoManager".
 */
package org.obredor.atlaskerb.websudo;

import com.atlassian.confluence.security.websudo.WebSudoManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceWebSudoServlet extends WebSudoServlet {


    private final WebSudoManager webSudoManager;

    @Autowired
    @Inject
    public ConfluenceWebSudoServlet(@ConfluenceImport("confWebSudoManager") WebSudoManager webSudoManager) {
        this.webSudoManager = webSudoManager;
        // The base class builds the login return target from this value, so it has to match the
        // path this servlet is mapped under.
        WEB_SUDO_SERVLET_URL = "confluenceWebsudo";
    }

    @Override
    protected void startWebsudoSession(HttpServletRequest req, HttpServletResponse resp) {
        webSudoManager.startSession(req, resp);
    }

}
