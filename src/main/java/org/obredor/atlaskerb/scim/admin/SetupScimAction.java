/*
 * Runs a three-step setup wizard (network, tenant, idp) that creates a SCIM directory with
 * bearer-token auth. The wizard state for each tenantId lives in four session attributes. GET
 * loads that state, or starts it, and renders the current step. POST dispatches on the stored
 * step, then either re-renders with errors or stores a new state and redirects back to setup-scim.
 * The tenant config is saved when leaving the tenant step and deleted when going back from idp or
 * cancelling on network. SetupScimWizardState is immutable, and its with*, nextStep and prevStep
 * methods return copies.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;

import io.vavr.API;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.scim.ScimTenantConfig;

public class SetupScimAction extends RequireAdminServlet {

    /**
     * Fixed step order. The head is the starting step, and getNextStep and getPreviousStep move by
     * index within this list.
     */
    private static final List<String> steps = API.List("network", "tenant", "idp");
    private final TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;
    private final ScimConfManager scimConfManager;

    public SetupScimAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.templateRenderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.scimConfManager = bucket.getScimConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Without a tenantId parameter a fresh id is generated, so a bare GET begins a new wizard.
        String tenantId = Option.of(req.getParameter("tenantId")).getOrElse(() -> scimConfManager.nextId());
        // The new-state supplier runs only when the session holds no state for this tenant. It
        // then needs a valid kind parameter, or ScimProviderKind.valueOf throws. The initial name
        // is the kind's name and the secret a generated password.
        SetupScimWizardState scimWizardState = SetupScimWizardState.loadFromSession(req.getSession(), tenantId)
                .getOrElse(() -> SetupScimWizardState.newWizardState(tenantId, scimConfManager.nextPassword(), ScimProviderKind.valueOf(req.getParameter("kind"))));
        // Stored on every GET so that the following POST for the same tenantId can load it.
        SetupScimWizardState.storeInSession(req.getSession(), scimWizardState);
        Map<String, Object> model = newModel(req, scimWizardState);

        renderPage(req, resp, model);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        super.doPost(req, resp);
        String tenantId = req.getParameter("tenantId");

        // POST only works after a GET for the same tenantId in this session; otherwise it throws
        // IllegalStateException.
        SetupScimWizardState wizardState = SetupScimWizardState.loadFromSession(req.getSession(), tenantId)
                .getOrElseThrow(() -> new IllegalStateException("No wizard state is stored in session"));

        String currentStep = wizardState.step;

        Map<String, Object> model = newModel(req, wizardState);

        if(currentStep.equals("network")) {
            if (hasParameter(req, "cancel")) {
                SetupScimWizardState.removeFromSession(req.getSession(), wizardState.tenantId);
                try {
                    // The directory may not have been saved yet at this step, so a
                    // RuntimeException from the delete is ignored and the cancel still redirects.
                    scimConfManager.deleteScimDirectoryAndTenantConfig(tenantId);
                } catch (RuntimeException ignore) {
                }
                resp.sendRedirect(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/dashboard");
            } else if (hasParameter(req, "next")) {
                // A checked checkbox submits "on" and an unchecked one submits nothing, which
                // yields false.
                boolean scimBaseUrlEndpointEnabled = "on".equals(req.getParameter("scimBaseUrlEndpointEnabled"));
                scimConfManager.setscimBaseUrlEndpointEnabled(scimBaseUrlEndpointEnabled);
                SetupScimWizardState next = wizardState.nextStep();
                SetupScimWizardState.storeInSession(req.getSession(), next);
                reload(resp, tenantId);
            }

        } else if(currentStep.equals("tenant")) {

            // The trimmed name and the secret are applied first, so every outcome below, including
            // a re-render, shows the values just entered; a null parameter becomes "".
            SetupScimWizardState updatedState = wizardState
                    .withName(StringUtils.trim(req.getParameter("directoryName")))
                    .withSecret(req.getParameter("applicationSecret"));
            updateModel(model, updatedState);


            // Validation runs before the cancel and back checks, so an invalid form can neither be
            // cancelled nor stepped back until it is fixed.
            if (updatedState.validate().size() > 0) {
                addValidation(model, updatedState);
                renderPage(req, resp, model);
            } else if (hasParameter(req, "cancel")) {
                SetupScimWizardState.removeFromSession(req.getSession(), updatedState.tenantId);
                resp.sendRedirect(scimConfManager.getSCIMConfigUrl(req));
            } else if (hasParameter(req, "back")) {
                SetupScimWizardState next = updatedState.prevStep();
                SetupScimWizardState.storeInSession(req.getSession(), next);
                reload(resp, tenantId);
            } else {
                // The advanced state is stored before the duplicate-name check; if a duplicate is
                // found, the state is overwritten with updatedState so the wizard stays on the
                // tenant step.
                SetupScimWizardState next = updatedState.nextStep();
                SetupScimWizardState.storeInSession(req.getSession(), next);
                String salt = scimConfManager.nextId();
                BearerTokenCredentials saltedSecret = BearerTokenCredentials.createHash(salt, updatedState.secret);
                ScimTenantConfig cfg = new ScimTenantConfig(tenantId, updatedState.directoryName, saltedSecret, ScimAuthMethod.BEARER, updatedState.kind);
                // Compares the name case-insensitively against every existing directory and takes
                // the first match or null. Going back from idp deletes this tenant's config first,
                // so resubmitting the same name does not collide with itself.
                ScimDirectory existsAlready = scimConfManager.getScimDirectories()
                        .filter(d -> updatedState.directoryName.equalsIgnoreCase(d.getTenantName()))
                        .getOrNull();
                if(existsAlready != null) {
                    model.put("nameExistsAlready", true);
                    model.put("step", currentStep);
                    SetupScimWizardState.storeInSession(req.getSession(), updatedState);
                    renderPage(req, resp, model);
                    return;
                }
                // Saved only after the uniqueness check; the idp step relies on this config
                // existing.
                scimConfManager.saveOrUpdate(cfg);
                reload(resp, tenantId);
            }

        } else {

            // Going back from idp deletes the saved config, so it can be recreated from the tenant
            // step. Any other submit finishes the wizard by clearing the session state and opening
            // the directory page.
            if (hasParameter(req, "back")) {
                scimConfManager.deleteScimDirectoryAndTenantConfig(wizardState.tenantId);
                SetupScimWizardState next = wizardState.prevStep();
                SetupScimWizardState.storeInSession(req.getSession(), next);
                reload(resp, tenantId);
            } else {
                SetupScimWizardState.removeFromSession(req.getSession(), wizardState.tenantId);
                resp.sendRedirect("directory/" + tenantId);
            }
        }
    }

    private Map<String, Object> newModel(HttpServletRequest req, SetupScimWizardState state) {
        Map<String, Object> model = newModel(req);
        // The wizard page drops the topMenu entry that the base model provides.
        model.remove("topMenu");
        return updateModel(model, state);
    }

    private Map<String, Object> updateModel(Map<String, Object> model, SetupScimWizardState state) {
        // The provider kind picks the SCIM version used to build both endpoint URLs shown to the
        // user.
        ScimVersion version = getScimVersion(state.kind);
        model.put("tenantId", state.tenantId);
        model.put("kind", state.kind);
        model.put("directoryName", state.directoryName);
        model.put("applicationSecret", state.secret);
        model.put("step", state.step);
        model.put("scimApiServerEndpoint", scimConfManager.getApiServerEndpoint(state.tenantId, version));
        model.put("scimBaseUrlEndpoint", scimConfManager.getBaseUrlEndpoint(state.tenantId, version));
        model.put("scimBaseUrlEndpointEnabled", scimConfManager.isScimBaseUrlEndpointEnabled());

        return model;
    }

    private ScimVersion getScimVersion(ScimProviderKind kind) {
        // Only OKTA_V1 uses SCIM 1.1; every other kind gets 2.0.
        if(kind == ScimProviderKind.OKTA_V1) {
            return ScimVersion.V1_1;
        }
        return ScimVersion.V2_0;
    }

    private Map<String, Object> addValidation(Map<String, Object> model, SetupScimWizardState state) {
        // Calls validate again, so the map holds the same field-to-reason entries that caused the
        // re-render.
        model.put("missingFields", state.validate());
        return model;
    }

    private boolean hasParameter(HttpServletRequest req, String param) {
        return req.getParameter(param) != null;
    }

    private void reload(HttpServletResponse resp, String tenantId) throws IOException {
        // Relative redirect back to the wizard; the following GET finds the stored state by
        // tenantId and renders its step.
        resp.sendRedirect("setup-scim?tenantId=" + tenantId);
    }

    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        model.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        model.put("displayName", applicationProperties.getDisplayName());
        resp.setContentType("text/html");
        templateRenderer.render("templates/atlaskerb/scim/setup-scim.vm", model, resp.getWriter());
    }

    @Override
    protected boolean expectsMultipart() {
        return false;
    }


    static class SetupScimWizardState {
        public final String tenantId;
        public final String directoryName;
        public final String secret;
        public final ScimProviderKind kind;
        public final String step;

        SetupScimWizardState(String tenantId, String directoryName, String secret, ScimProviderKind kind, String step) {
            this.tenantId = tenantId;
            this.directoryName = directoryName;
            this.secret = secret;
            this.kind = kind;
            this.step = step;
        }

        /**
         * Keys are prefixed with the tenantId, so several wizards can run in one session. The kind
         * is stored by enum name and must not be null.
         */
        public static void storeInSession(HttpSession session, SetupScimWizardState state) {
            session.setAttribute(state.tenantId + ".name", state.directoryName);
            session.setAttribute(state.tenantId + ".secret", state.secret);
            session.setAttribute(state.tenantId + ".step", state.step);
            session.setAttribute(state.tenantId + ".kind", state.kind.name());
        }

        public static Option<SetupScimWizardState> loadFromSession(HttpSession session, String tenantId) {
            Option<String> maybeName = Option.of((String) session.getAttribute(tenantId + ".name"));
            Option<String> maybeSecret = Option.of((String) session.getAttribute(tenantId + ".secret"));
            Option<ScimProviderKind> maybeKind = Option.of((String) session.getAttribute(tenantId + ".kind")).map(ScimProviderKind::valueOf);
            Option<String> maybeStep = Option.of((String) session.getAttribute(tenantId + ".step"));

            // Yields a state only when all four attributes are present; if any one is missing the
            // result is empty.
            return API.For(maybeName, maybeSecret, maybeKind, maybeStep)
                    .yield((name, secret, kind, step) -> new SetupScimWizardState(tenantId, name, secret, kind, step));
        }

        /**
         * Removes the same four keys that storeInSession writes.
         */
        public static void removeFromSession(HttpSession session, String tenantId) {
            session.removeAttribute(tenantId + ".name");
            session.removeAttribute(tenantId + ".secret");
            session.removeAttribute(tenantId + ".kind");
            session.removeAttribute(tenantId + ".step");
        }

        public static SetupScimWizardState newWizardState(String tenantId, String applicationSecret, ScimProviderKind kind) {
            // Every new wizard starts at the first step, named after its provider kind.
            return new SetupScimWizardState(tenantId, kind.getName(), applicationSecret, kind, steps.head());
        }

        public SetupScimWizardState withName(String name) {
            return new SetupScimWizardState(tenantId, Option.of(name).getOrElse(""), secret, kind, step);
        }

        public SetupScimWizardState withSecret(String secret) {
            return new SetupScimWizardState(tenantId, directoryName, Option.of(secret).getOrElse(""), kind, step);
        }

        public SetupScimWizardState nextStep() {
            return new SetupScimWizardState(tenantId, directoryName, secret, kind, getNextStep(step));
        }

        public SetupScimWizardState prevStep() {
            return new SetupScimWizardState(tenantId, directoryName, secret, kind, getPreviousStep(step));
        }

        /**
         * The TreeMap keeps field keys in sorted order. The length check runs after the blank
         * check and overwrites its entry. An empty secret or "abc" ends as "tooshort", while six
         * spaces stay "missing".
         */
        public Map<String, String> validate() {
            Map<String, String> validationInfo = new TreeMap<>();
            if (StringUtils.isBlank(directoryName)) {
                validationInfo.put("directoryName", "missing");
            }
            if (StringUtils.isBlank(secret)) {
                validationInfo.put("applicationSecret", "missing");
            }
            if (StringUtils.length(secret) < 6) {
                validationInfo.put("applicationSecret", "tooshort");
            }

            return validationInfo;

        }

        private String getPreviousStep(String step) {
            // Clamped at the start: the step before "network" is "network".
            return steps.head().equals(step) ? steps.head() : steps.get(steps.indexOf(step) - 1);
        }

        private String getNextStep(String step) {
            // Clamped at the end: the step after "idp" is "idp".
            return steps.last().equals(step) ? steps.last() : steps.get(steps.indexOf(step) + 1);
        }
    }
}
