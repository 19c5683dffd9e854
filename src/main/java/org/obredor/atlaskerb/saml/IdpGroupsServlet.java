/*
 * Serves the admin page where an identity provider's group handling is configured, along with a
 * JSON group search used by that page. GET either answers a query parameter with at most 100
 * matching group names as JSON, or renders the template for the provider whose id comes from the
 * request, answering 404 when no such provider is stored. POST applies at most one group-list edit
 * plus several independent setting changes to a builder seeded from the stored configuration. It
 * then saves the built result and redirects back to the groups page.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.control.Option;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;

@Scanned
public class IdpGroupsServlet extends RequireAdminServlet {
    private final UserManager userManager;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;


    /**
     * All collaborators come from the shared dependency bucket; the host app instance is resolved
     * once here and reused by every request and every GroupTool this servlet creates.
     */
    @Inject
    public IdpGroupsServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        userManager = bucket.getUserManager();
        idpConfManager = bucket.getIdpConfManager();
        applicationProperties = bucket.getApplicationProperties();
        hostApp = bucket.getHostAppFactory().getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        renderPage(req, resp, newModel(req));
    }

    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {

        // A query parameter turns the request into a group search: the JSON is written instead of
        // the page, and the model prepared in doGet goes unused.
        String query = req.getParameter("query");
        if (query != null) {
            printGroupsAsJson(resp, query, userManager);
        } else {
            resp.setContentType("text/html");

            String id = IdpConfManager.IdpServletUtil.getId(req);
            IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);

            // An unknown or missing provider id ends with 404 before anything is added to the
            // model.
            if (configuration == null) {
                resp.sendError(404);
                return;
            }

            model.put("topMenu", "SAML");
            model.put("menuItem", "managedGroups");
            model.put("idp", configuration);
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("test", req.getParameter("test"));
            model.put("changed", req.getParameter("changed") != null);
            model.put("userTestURL", idpConfManager.getServiceProviderNonAdminTestUrl(req, id));
            // Handed to the view so it can ask the host application whether a group of a given
            // name exists.
            model.put("groupTool", new GroupTool(hostApp));
            // True only when managed groups are required for just-in-time creation and the
            // user-not-found policy is CREATE; under any other policy this reports false even if
            // the flag is stored.
            model.put("managedGroupsRequiredForCreatedUsers",
                    configuration.isManagedGroupsRequiredForJITCreation() &&
                            configuration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE);
            model.put("autoCreateUserPolicy", configuration.getAutoCreateUserPolicy());
            model.put("userNotFoundPolicy", configuration.getUserNotFoundPolicy());
            getTemplateRenderer().render("templates/saml/idp-groups.vm", model, resp.getWriter());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String idpId = IdpConfManager.IdpServletUtil.getId(req);
        String addManagedGroup = req.getParameter("addManagedGroup");
        String removeManagedGroup = req.getParameter("removeManagedGroup");

        String saveRegexDefaultGroup = req.getParameter("saveRegexDefaultGroup");
        String regexValue = req.getParameter("regexValue");
        String addDefaultGroup = req.getParameter("addDefaultGroup");
        String removeDefaultGroup = req.getParameter("removeDefaultGroup");

        String addGroupParameter = req.getParameter("addGroupParameter");
        String removeGroupParameter = req.getParameter("removeGroupParameter");

        String addAutoGroup = req.getParameter("addAutoGroup");
        String removeAutoGroup = req.getParameter("removeAutoGroup");

        IdpConfiguration previousConf = idpConfManager.getIdentityProviderById(idpId);
        IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(previousConf);
        // Applied only when the setAutoCreateUserPolicy flag is sent. Both a missing value (the
        // Option is empty, so toTry fails) and a value that is not an exact constant name (valueOf
        // throws, so mapTry fails) fall back to ALWAYS. For example, autoCreateUserPolicy=never
        // yields ALWAYS because valueOf is case-sensitive.
        if (req.getParameter("setAutoCreateUserPolicy") != null) {
            IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy =
                    Option.of(req.getParameter("autoCreateUserPolicy"))
                            .toTry()
                            .mapTry(IdpConfiguration.AutoCreateUserPolicy::valueOf)
                            .getOrElse(IdpConfiguration.AutoCreateUserPolicy.ALWAYS);
            builder.setAutoCreateUserPolicy(autoCreateUserPolicy);
        }

        // Left unchanged when the parameter is absent; any present value other than true, in any
        // letter case, turns the setting off.
        String createAllIncomingGroups = req.getParameter("createAllIncomingGroups");
        if (createAllIncomingGroups != null) {
            builder.setCreateAllIncomingGroups("true".equalsIgnoreCase(createAllIncomingGroups));
        }
        // An explicit removeNonIdpGroupsFromUser change wins, and the checkbox counts as on only
        // when its value is "on". Without that change, setting createAllIncomingGroups to false
        // also forces removal off, while setting it to true leaves removal as it was.
        boolean changingRemoveNonIdpGroupsFromUser =
                "true".equalsIgnoreCase(req.getParameter("changingRemoveNonIdpGroupsFromUser"));
        if (changingRemoveNonIdpGroupsFromUser) {
            builder.setremoveNonIdpGroupsFromUser(
                    "on".equalsIgnoreCase(req.getParameter("removeNonIdpGroupsFromUser")));
        } else if ("false".equalsIgnoreCase(createAllIncomingGroups)) {
            // Turning off "Create all incoming groups" also turns off removal of non-IdP groups
            builder.setremoveNonIdpGroupsFromUser(false);
        }

        // Group-attribute edits mutate the set the builder returns instead of calling a setter; an
        // add and a remove can both apply in the same request.
        if (addGroupParameter != null) {
            Set<String> existing = builder.getIdpGroupsAttributes();
            existing.add(addGroupParameter);
        }

        if (removeGroupParameter != null) {
            Set<String> existing = builder.getIdpGroupsAttributes();
            existing.remove(removeGroupParameter);
        }
        // Only the first present parameter in this chain is applied, in this order: auto groups,
        // managed groups, default groups, then the managed-groups-required flag. Removal passes a
        // new ManagedGroup built from the name, so it depends on ManagedGroup equality.
        if (addAutoGroup != null) {
            ManagedGroup autoGroup = new ManagedGroup(addAutoGroup);
            builder.getAutoGroups().add(autoGroup);
        } else if (removeAutoGroup != null) {
            ManagedGroup autoGroup = new ManagedGroup(removeAutoGroup);
            builder.getAutoGroups().remove(autoGroup);
        } else if (addManagedGroup != null) {
            ManagedGroup managedGroup = new ManagedGroup(addManagedGroup);
            builder.getManagedGroups().add(managedGroup);
        } else if (removeManagedGroup != null) {
            ManagedGroup managedGroup = new ManagedGroup(removeManagedGroup);
            builder.getManagedGroups().remove(managedGroup);
        } else if (addDefaultGroup != null) {
            builder.getDefaultGroups().add(addDefaultGroup);
        } else if (removeDefaultGroup != null) {
            builder.getDefaultGroups().remove(removeDefaultGroup);
        } else if (StringUtils.equals("true", req.getParameter("changingManagedGroupsRequiredForCreatedUsers"))) {
            boolean isManagedGroupsRequiredForCreatedUsers =
                    "on".equalsIgnoreCase(req.getParameter("managedGroupsRequiredForCreatedUsers"));
            builder.setManagedGroupsRequiredForJITCreation(isManagedGroupsRequiredForCreatedUsers);
        }


        // Regex rules are keyed by group name and handled outside the chain above. A blank
        // regexValue deletes the rule for that group; otherwise the trimmed regex is stored, so "
        // ^dev-.* " becomes "^dev-.*". The rules map is read from the stored configuration and
        // passed whole to the builder.
        if (saveRegexDefaultGroup != null) {
            Map<String, String> rules = previousConf.getDefaultGroupsRules();
            if (StringUtils.isBlank(regexValue)) {
                rules.remove(saveRegexDefaultGroup);
            } else {
                rules.put(saveRegexDefaultGroup, regexValue.trim());
            }
            builder.setDefaultGroupsRules(rules);
        }
        // Every POST saves, even when no recognised parameter was sent, and then redirects
        // relatively to groups.
        idpConfManager.updateIdpConfiguration(builder.build());
        resp.sendRedirect("groups");
    }

    /**
     * Exposes only the host application's group-existence check to the template model.
     */
    public static class GroupTool {
        private final HostApp hostApp;

        public GroupTool(HostApp hostApp) {
            this.hostApp = hostApp;
        }

        public boolean isExistingGroup(String name) {
            return hostApp.isExistingGroup(name);
        }
    }

    /**
     * Asks the user manager for group names starting with query, from offset 0 and at most 100.
     * Each name becomes an object whose id and name are both that name, so query dev might write
     * {"groups":[{"id":"dev-team","name":"dev-team"}]}. The LinkedHashSet keeps the user manager's
     * order and drops equal maps, so a repeated name appears only once.
     */
    static public void printGroupsAsJson(HttpServletResponse resp, String query, UserManager userManager) throws IOException {
        resp.setContentType("application/json");
        PrintWriter w = resp.getWriter();
        JSONObject jsonObject = new JSONObject();
        LinkedHashSet<Map<String, String>> groupNames = new LinkedHashSet<>();
        for (String groupName : userManager.findGroupNamesByPrefix(query, 0, 100)) {
            TreeMap<String, String> group = new TreeMap<>();
            group.put("id", groupName);
            group.put("name", groupName);
            groupNames.add(group);
        }
        jsonObject.put("groups", groupNames);
        w.print(jsonObject);
    }
}
