/*
 * Renders the maxheadersize admin page with details about the running server: application name and
 * version, the local port, whether the server reports itself as Tomcat or Jetty, and the
 * connector's protocol and port where these can be found. doGet fills the template model and then
 * calls determineAJP, which reaches into the container's request by reflection to add the
 * connector details before rendering.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class MaxHeaderSizeAction extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public MaxHeaderSizeAction(RequireAdminServletDependencyBucket bucket){
        super(bucket);
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        resp.setContentType("text/html");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("applicationVersion", applicationProperties.getVersion());
        model.put("localPort", req.getLocalPort());
        model.put("isTomcat", isServerInfo(req, "tomcat"));
        model.put("isJetty", isServerInfo(req, "jetty"));
        // Must run before render, because it adds the protocol, isAJP and connectorPort keys to
        // the same model the template reads.
        determineAJP(req, model);
        renderer.render("templates/atlaskerb/maxheadersize.vm", model, resp.getWriter());
    }

    /**
     * Unwraps filter wrappers down to the container's own request. Only when that object's class
     * is named RequestFacade does it read its request field, then that object's connector field,
     * and call getProtocol and getPort on the connector. Any other request class, or a missing
     * field or method, leaves the model without connector details.
     */
    private boolean determineAJP(HttpServletRequest req, Map<String, Object> model) {
        HttpServletRequest unwrapped = req;
        while(unwrapped instanceof HttpServletRequestWrapper) {
            unwrapped = (HttpServletRequest) ((HttpServletRequestWrapper)unwrapped).getRequest();
        }
        if (unwrapped.getClass().getSimpleName().equals("RequestFacade")) {
            try {
                Field requestField = unwrapped.getClass().getDeclaredField("request");
                requestField.setAccessible(true);
                Object request = requestField.get(unwrapped);
                Field connectorField = request.getClass().getDeclaredField("connector");
                connectorField.setAccessible(true);
                Object connector = connectorField.get(request);
                Method protocolMethod = connector.getClass().getDeclaredMethod("getProtocol");
                protocolMethod.setAccessible(true);
                String protocol = (String) protocolMethod.invoke(connector);
                model.put("protocol", protocol);
                // isAJP is set only when the protocol name contains "ajp" in any letter case, e.g.
                // "AJP/1.3"; otherwise the key is left out of the model.
                if (protocol != null && protocol.toLowerCase().contains("ajp")) {
                    model.put("isAJP", true);
                }
                // The protocol is already in the model by this point, so a failure here still
                // leaves protocol and isAJP set. getMethod also finds a public getPort that is
                // inherited, unlike the getDeclaredMethod lookups above.
                Method portMethod = connector.getClass().getMethod("getPort");
                Integer port = (Integer) portMethod.invoke(connector);
                model.put("connectorPort", port);
            } catch (NoSuchFieldException e) {
                return false;
            } catch (IllegalAccessException e) {
                return false;
            } catch (NoSuchMethodException e) {
                return false;
            } catch (InvocationTargetException e) {
                return false;
            }
        }
        return false;
    }


    /**
     * Only the server info is lowercased, so the text passed in must already be lowercase to
     * match, e.g. "tomcat" matches "Apache Tomcat/9.0".
     */
    private boolean isServerInfo(HttpServletRequest req, String tomcat) {
        return req.getServletContext().getServerInfo().toLowerCase().contains(tomcat);
    }
}
