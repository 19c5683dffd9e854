// Stand-in for pages of the host program, written for this project: the pages the plug-in's page filters and web items act on.
package hoststub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.atlassian.sal.api.user.UserManager;

import hoststub.platform.StubRepository;

/** The host's pages at their paths: a heading each, the repository page with the web items of its clone-URL section. */
class HostPages extends HttpServlet {
    static final String PORTAL_LOGIN = "/servicedesk/customer/user/login";
    private final PluginModules modules;
    private final UserManager userManager;

    private HostPages(PluginModules modules, UserManager userManager) {
        this.modules = modules;
        this.userManager = userManager;
    }

    static void mount(ServletContextHandler context, String platformId, PluginModules modules, UserManager userManager) {
        ServletHolder pages = new ServletHolder(new HostPages(modules, userManager));
        if (platformId.equals("jira")) {
            for (String path : List.of(PORTAL_LOGIN, "/servicedesk/customer/user/signup", "/plugins/servlet/mobile", "/plugins/servlet/mobile/*",
                    "/plugins/servlet/gadgets/ifr")) {
                context.addServlet(pages, path);
            }
        } else if (platformId.equals("bitbucket")) {
            context.addServlet(pages, "/projects/*");
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        String[] repository = path.split("/"); // "", "projects", key, "repos", slug
        if (path.startsWith("/projects/") && (repository.length != 5 || !repository[3].equals("repos"))) {
            resp.sendError(404);
            return;
        }
        // the portal's login page sends a signed-in user on to the start page
        if (path.equals(PORTAL_LOGIN) && userManager.getRemoteUser(req) != null) {
            resp.sendRedirect(req.getContextPath() + "/");
            return;
        }
        StringBuilder page = new StringBuilder("<html><head><title>Host page</title></head><body><h1>").append(StringEscapeUtils.escapeHtml4(path)).append("</h1>");
        if (path.startsWith("/projects/")) {
            page.append("<ul>");
            for (Map.Entry<String, String> item : modules.webItems("bitbucket.repository.clone.urls",
                    Map.of("repository", new StubRepository(repository[2], repository[4])))) {
                page.append("<li><a href=\"").append(StringEscapeUtils.escapeHtml4(item.getValue())).append("\">")
                        .append(StringEscapeUtils.escapeHtml4(item.getKey())).append("</a></li>");
            }
            page.append("</ul>");
        }
        page.append("</body></html>");
        resp.setContentType("text/html;charset=UTF-8");
        // the sign-up page is written as bytes, the others as text: each the way the plug-in's filter on it reads it
        if (path.endsWith("/signup")) {
            resp.getOutputStream().write(page.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            resp.getWriter().append(page);
        }
    }
}
