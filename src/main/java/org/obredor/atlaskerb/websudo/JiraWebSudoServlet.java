/*
 * Jira variant of the web sudo servlet. It sets the return path segment to "jiraWebsudo". After
 * the forced login completes, it starts Jira's web sudo session through InternalWebSudoManager.
 */
package org.obredor.atlaskerb.websudo;

import com.atlassian.jira.security.websudo.InternalWebSudoManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent

public class JiraWebSudoServlet extends WebSudoServlet {


    private final InternalWebSudoManager webSudoManager;

    @Autowired
    @Inject
    public JiraWebSudoServlet(@JiraImport InternalWebSudoManager webSudoManager) {
        this.webSudoManager = webSudoManager;
        // The base class builds the login return target, ending in /jiraWebsudo, from this value.
        WEB_SUDO_SERVLET_URL = "jiraWebsudo";
    }


    @Override
    protected void startWebsudoSession(HttpServletRequest req, HttpServletResponse resp) {
        // Reached only after finishWebsudo has checked both session flags.
        webSudoManager.startSession(req, resp);
    }

}
