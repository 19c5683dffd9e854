/*
 * Admin page for the editable login and error texts. doGet puts each stored text into the model
 * next to its default value under a "default" key, and adds whether SAML is enabled. doPost stores
 * five texts exactly as submitted. The traditional-login-disabled message falls back to its
 * default when blank. doPost then redirects to "customizable-texts".
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.saml.IdpConfManager;

@Scanned
public class CustomizableTextsAction extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final IdpConfManager idpConfManager;

    public CustomizableTextsAction(final RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.idpConfManager = bucket.getIdpConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "customizable-texts");

        // Each current text has a matching default entry further down, so the template gets both
        // values for every text.
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        model.put("samlLoginUsernamePlaceholder", kerbConfManager.getSamlLoginUsernamePlaceholder());
        model.put("usernameFieldText", kerbConfManager.getUsernameFieldText());
        model.put("nextButtonText", kerbConfManager.getNextButtonText());
        model.put("idpListTitleText", kerbConfManager.getIdpListTitleText());
        model.put("defaultSamlLoginUsernamePlaceholder", kerbConfManager.getDefaultSamlLoginUsernamePlaceholder());
        model.put("defaultErrorPageMessage", kerbConfManager.getDefaultErrorPageMessage());
        model.put("defaultUsernameFieldText", kerbConfManager.getDefaultUsernameFieldText());
        model.put("defaultNextButtonText", kerbConfManager.getDefaultNextButtonText());
        model.put("defaultIdpListTitleText", kerbConfManager.getDefaultIdpListTitleText());
        // The only value here that comes from IdpConfManager rather than kerbConfManager.
        model.put("samlEnabled", idpConfManager.isSamlEnabled());
        model.put("traditionalLoginDisabledMessage", kerbConfManager.getTraditionalLoginDisabledMessage());
        model.put("defaultTraditionalLoginDisabledMessage", kerbConfManager.getTraditionalLoginDisabledDefaultMessage());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/customizableTexts.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // These five values are neither trimmed nor checked for blanks; an absent field gives
        // null, and null is passed straight to its setter.
        final String errorMessage = req.getParameter("errorMessage");
        final String samlLoginUsernamePlaceholder = req.getParameter("samlLoginUsernamePlaceholder");
        final String usernameFieldText = req.getParameter("usernameFieldText");
        final String nextButtonText = req.getParameter("nextButtonText");
        final String idpListTitleText = req.getParameter("idpListTitleText");
        kerbConfManager.setErrorPageMessage(errorMessage);
        kerbConfManager.setSamlLoginUsernamePlaceholder(samlLoginUsernamePlaceholder);
        kerbConfManager.setUsernameFieldText(usernameFieldText);
        kerbConfManager.setNextButtonText(nextButtonText);
        kerbConfManager.setIdpListTitleText(idpListTitleText);

        final String traditionalLoginDisabledMessage = req.getParameter("traditionalLoginDisabledMessage");
        // A blank value (null, empty or whitespace only) stores the default message explicitly.
        // For example, "   " stores getTraditionalLoginDisabledDefaultMessage().
        kerbConfManager.setTraditionalLoginDisabledMessage(StringUtils.isBlank(traditionalLoginDisabledMessage) ? kerbConfManager.getTraditionalLoginDisabledDefaultMessage() : traditionalLoginDisabledMessage);

        resp.sendRedirect("customizable-texts");
    }
}
