/*
 * Handles web sudo by making the user log in again at the identity provider recorded in the
 * session. A POST saves the requested webSudoTarget and redirects to that provider's login with
 * ForceAuthn=true, naming this servlet as the return target. The later GET checks the session
 * flags, has the subclass start the elevated session, and redirects to the saved target. If the
 * provider id is not in the session, both steps answer 400.
 */
package org.obredor.atlaskerb.websudo;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.utils.CookieUtil;

public class WebSudoServlet extends HttpServlet {


    public static final String FORCE_AUTH_SESSION_ID = "ForceAuthSessionId";
    public static final String FORCE_AUTH_INITIATED = "ForceAuthInitiated";
    public static final String FORCED_AUTH_URL_PARAMETER = "ForceAuthn=true";
    protected static final String WEB_SUDO_TARGET = "webSudoTarget";

    /**
     * Path segment after plugins/servlet/no.obredor.saml/ that the login returns to; each subclass
     * sets it in its constructor.
     */
    protected String WEB_SUDO_SERVLET_URL;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        initiateWebsudo(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Probe that prints true or false for whether the session holds a provider id;
        // getSession() creates an empty session if none exists, which gives false.
        if (req.getParameter("hasUsedSso") != null) {
            PrintWriter out = resp.getWriter();
            String idpId = (String) req.getSession().getAttribute(FORCE_AUTH_SESSION_ID);
            out.print(idpId != null);
            return;
        }

        finishWebsudo(req, resp);
    }

    protected void initiateWebsudo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        HttpSession session = req.getSession();
        String context = req.getContextPath();

        String username = CookieUtil.getPreviouslyKnownLoginUsername(req).get();
		String encodedUsername = StringUtils.isNotBlank(username) ? URLEncoder.encode(username, "UTF-8") : "";
		// A non-blank username is URL-encoded once and sent twice, as username and login_hint;
		// otherwise nothing is appended.
		String usernameParameter = StringUtils.isNotBlank(username) ? "&username=" + encodedUsername + "&login_hint=" + encodedUsername : "";

        String idpConfigurationId = (String) session.getAttribute(FORCE_AUTH_SESSION_ID);
        if (idpConfigurationId != null) {
            session.setAttribute(WEB_SUDO_TARGET, req.getParameter(WEB_SUDO_TARGET));
            // Example: context /ctx, id 7, the Jira subclass and no username give
            // /ctx/plugins/servlet/no.obredor.saml/sp/7/login?ForceAuthn=true&target=/ctx/plugins/servlet/no.obredor.saml/jiraWebsudo.
            resp.sendRedirect(String.format("%s/plugins/servlet/no.obredor.saml/sp/%s/login?%s&target=%s/plugins/servlet/no.obredor.saml/%s%s", context, idpConfigurationId, FORCED_AUTH_URL_PARAMETER, context, WEB_SUDO_SERVLET_URL, usernameParameter));
        } else {
            sendError(resp);
        }
    }

    protected void finishWebsudo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        HttpSession session = req.getSession();

        if (session.getAttribute(FORCE_AUTH_SESSION_ID) != null && session.getAttribute(FORCE_AUTH_INITIATED) != null) {
            // Clearing the flag lets each forced login complete only once; a repeated GET then
            // fails with 400.
            session.removeAttribute(FORCE_AUTH_INITIATED);
            startWebsudoSession(req, resp);
            String target = (String) req.getSession().getAttribute(WEB_SUDO_TARGET);
            // Only a same-site path is followed; a missing or foreign target falls back to the
            // context root.
            if (!isLocalPath(target)) {
                target = "/";
            }
            resp.sendRedirect(req.getContextPath() + target);
        } else {
            sendError(resp);
        }
    }

    private static boolean isLocalPath(String target) {
        // A leading // or /\ would be read by browsers as a host-relative URL, so these are
        // rejected along with null and paths without a leading slash.
        if (target == null || !target.startsWith("/") || target.startsWith("//") || target.startsWith("/\\")) {
            return false;
        }
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            // Control characters and DEL are refused, so no CR or LF can reach the Location
            // header.
            if (c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        return true;
    }

    private void sendError(HttpServletResponse resp) throws IOException {
        resp.sendError(400, "Could not determine what identity provider was used during your login. Please press Back and try again.");
    }

    /**
     * Does nothing here; subclasses override it to open the platform's elevated session.
     */
    protected void startWebsudoSession(HttpServletRequest req, HttpServletResponse resp) {
    }


    public static void setForcedAuthSessionId(HttpServletRequest request, String idpConfigurationId) {
        request.getSession().setAttribute(FORCE_AUTH_SESSION_ID, idpConfigurationId);
    }
}
