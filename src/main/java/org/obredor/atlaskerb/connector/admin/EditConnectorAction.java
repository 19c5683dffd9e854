/*
 * Serves the admin form for creating or editing a connector and accepts its multipart submission.
 * On GET, a kind parameter selects a connector type for a new connector; otherwise an id loads an
 * existing one. The type fills the model and names its own edit template, which renderPage and
 * renderTemplate render together with the shared menu data. On POST, the body is parsed as
 * multipart up to a size cap, and the common settings are copied from the existing connector or
 * set to defaults for a new one. The connector type then builds the final directory from the form.
 * A built directory is saved and the browser is redirected to it, while a null result re-renders
 * the form with whatever the type put into the model.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.TestKerberosAction;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.UserLookupTransform;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.saml.CertTool;

@Scanned
public class EditConnectorAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;


    @Inject
    public EditConnectorAction(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {
        super(requireAdminServletDependencyBucket);
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
        this.connectorConfManager = requireAdminServletDependencyBucket.getConnectorConfManager();
        this.renderer = requireAdminServletDependencyBucket.getTemplateRenderer();
        this.hostApp = requireAdminServletDependencyBucket.getHostAppFactory().getInstance();
    }


     @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        // Records in the model whether the requesting browser is supported, judged from its
        // User-Agent header, so the page can show that result.
        TestKerberosAction.checkSupportedBrowser(model, req.getHeader("User-Agent"));

        ConnectorType connectorType;
        Directory directory = null;

        String kind = req.getParameter("kind");
        // A kind parameter takes precedence over id, so a request carrying both is treated as
        // creating a new connector of that kind.
        if (kind != null) {
            connectorType = connectorConfManager.getConnectorTypes().get(kind);
        } else {
            String id = req.getParameter("id");
            if (id == null) {
                // Neither kind nor id was given, so there is no connector or type to edit.
                throw new IllegalArgumentException("Missing id or kind parameter");
            }
            directory = connectorConfManager.getDirectory(id);
            connectorType = connectorConfManager.getConnectorTypes().get(directory.getKind());

            model.put("connectorId", directory.getId());
            model.put("currentConnector", directory);
        }

        // The type fills the model with its own form fields. directory is null when creating,
        // which tells the type there are no existing values.
        connectorType.editDirectory(req, directory, model);

        renderPage(connectorType, resp, model);
    }

    private void renderPage(ConnectorType connectorType, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        model.put("kind", connectorType.getKey());
        // Each connector type supplies its own template file name, which is resolved under the
        // shared connector template folder.
        renderTemplate(resp, model, "templates/atlaskerb/connector/" + connectorType.getEditDirectoryTemplate());
    }

    private void renderTemplate(HttpServletResponse resp, Map<String, Object> model, String templateName) throws IOException {
        model.put("topMenu", "connectors");
        model.put("menuItem", "editConnector");
        model.put("displayName", applicationProperties.getDisplayName());
        // A fresh CertTool instance is handed to the template so the page can call its methods.
        model.put("certTool", new CertTool());
        resp.setContentType("text/html");
        renderer.render(templateName, model, resp.getWriter());
    }




    @Override
    protected boolean expectsMultipart() {
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);


        // The upload cap is given in bytes: 10,000,000 bytes, which is about 10 MB.
        long maxSize = 10_000_000;
        MultipartHttpRequest mreq;
        try {
            mreq = hostApp.getMultipartRequest(req, maxSize);
        } catch (IOException e) {
            model.put("uploadException", e);
            // Converted for display by dividing by 1,000, so the error page shows 10,000
            // (kilobytes).
            model.put("maxSize", maxSize / 1_000);
            renderTemplate(resp, model, "templates/atlaskerb/connector/upload-error.vm");
            return;
        }

        // The connector type is chosen from the posted kind field, not from the existing
        // connector's stored kind.
        ConnectorType connectorType = connectorConfManager.getConnectorTypes().get(mreq.getParameter("kind"));

        Directory existingConnector = null;
        String connectorId = mreq.getParameter("connectorId");
        // A blank or missing connectorId means a new connector is being created, and
        // existingConnector stays null.
        if (StringUtils.isNotBlank(connectorId)) {
            existingConnector = connectorConfManager.getDirectory(connectorId);
            model.put("connectorId", existingConnector.getId());
            model.put("currentConnector", existingConnector);
        }

        String id, kind, password;
        Set<String> remoteAddresses;
        UserMembershipFilter userMembershipFilter;
        GroupFilter groupFilter;
        UserTypeSelectionFilter userTypeFilter;
        UserLookupTransform usernameTransformation;
        ObjectTypeFilter objectTypeFilter;

        // If editing, use existing values; otherwise set up defaults
        if (existingConnector != null) {
            id = existingConnector.getId();
            kind = existingConnector.getKind();
            password = existingConnector.getPassword();
            remoteAddresses = existingConnector.getRemoteAddresses();
            userMembershipFilter = existingConnector.getUserMembershipFilter();
            groupFilter = existingConnector.getGroupFilter();
            userTypeFilter = existingConnector.getUserTypeSelectionFilter();
            usernameTransformation = existingConnector.getUsernameTransformation();
            objectTypeFilter = existingConnector.getObjectTypeFilter();
        } else {
            // A fresh id is only allocated for new connectors; edits keep the stored id.
            id = connectorConfManager.nextId();
            kind = connectorType.getKey();
            password = connectorType.getKey();
            // New connectors start with the loopback address as their only allowed remote address.
            remoteAddresses = Collections.singleton("127.0.0.1");
            userMembershipFilter = UserMembershipFilter.ALL;
            groupFilter = GroupFilter.ALL;
            // A new connector starts with member-only user selection, all groups, and users,
            // groups and memberships as its object types.
            userTypeFilter = new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.MEMBERS_ONLY);
            usernameTransformation = UserLookupTransform.NONE;
            objectTypeFilter = ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS;
        }

        Directory.Common commonParams = new Directory.Common(
                id, kind, password, remoteAddresses, userMembershipFilter, groupFilter, userTypeFilter, objectTypeFilter,
                usernameTransformation
        );

        // The type may replace these common values from the form. It returns null when the input
        // cannot be accepted, putting messages for the re-rendered form into the model.
        Directory dir = connectorType.processEditDirectoryPost(mreq, model, existingConnector, commonParams);
        if (dir != null) {
            connectorConfManager.saveOrEdit(dir);
            // A relative redirect, so it resolves against the current servlet path to the saved
            // connector's page.
            resp.sendRedirect("connector/"+dir.getId());
        } else {
            renderPage(connectorType, resp, model);
        }
    }

}
