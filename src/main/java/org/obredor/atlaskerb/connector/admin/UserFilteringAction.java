/*
 * Serves an admin page that shows and edits a connector's user filtering settings. doGet loads the
 * Directory named by the "id" parameter and flattens its user membership, group, user type,
 * username transformation, security group and object type settings into a template model. It then
 * renders the Velocity template. doPost reads the multipart form and fills in defaults for any
 * missing selection fields. It turns the comma-separated group lists into ordered sets, writes new
 * filter objects onto the directory, saves it through ConnectorConfManager and redirects back to
 * the GET page. Both methods use the same comma-joined format for group lists.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.UserLookupTransform;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter.SelectionMode;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;

@Scanned
public class UserFilteringAction extends RequireAdminServlet {
    /**
     * All three collaborators come from the same dependency bucket that is passed to the
     * superclass, and they are fixed at construction.
     */
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    @Inject
    public UserFilteringAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager=  bucket.getConnectorConfManager();
        this.renderer= bucket.getTemplateRenderer();
    }

    /**
     * Starts from newModel(req), which the superclass supplies, and adds the connector's settings.
     * Group sets become single strings, so included groups {"dev","ops"} become "dev,ops". The
     * form posts these strings back, and doPost splits them again.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        String id = req.getParameter("id");
        Directory dir = connectorConfManager.getDirectory(id);
        // A missing or unknown id ends the request with 404 before anything is rendered.
        if(dir == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        model.put("currentConnector", dir);
        model.put("topMenu", "connectors");
        model.put("menuItem", "user-filtering");
        // The connector type is found by looking up the directory's kind in the manager's
        // connector-type map. Map.get yields null if that kind has no entry.
        model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));
        model.put("kind", dir.getKind());
        model.put("connectorId", id);
        model.put("groupSelectionMode", dir.getUserMembershipFilter().getMode());
        // Only the list that matches the current mode is put in the model. In ALL mode neither
        // groupSelection list key is set.
        if (dir.getUserMembershipFilter().getMode() == SelectionMode.INCLUDE_SUBSET) {
            model.put("groupSelectionIncludeKeep", StringUtils.join(dir.getUserMembershipFilter().getIncludedGroups(), ","));
        }
        else if (dir.getUserMembershipFilter().getMode() == SelectionMode.EXCLUDE_SUBSET) {
            model.put("groupSelectionExclude", StringUtils.join(dir.getUserMembershipFilter().getExcludedGroups(), ","));
        }
        // A directory without a group filter is shown as mode "ALL" with both lists empty.
        if (dir.getGroupFilter() != null) {
            model.put("membershipSelectionMode", dir.getGroupFilter().getMode());
            if (dir.getGroupFilter().getMode() == SelectionMode.INCLUDE_SUBSET) {
                model.put("membershipSelectionInclude", StringUtils.join(dir.getGroupFilter().getIncludedGroups(), ","));
            }
            else if (dir.getGroupFilter().getMode() == SelectionMode.EXCLUDE_SUBSET) {
                model.put("membershipSelectionExclude", StringUtils.join(dir.getGroupFilter().getExcludedGroups(), ","));
            }
        }
        else {
            model.put("membershipSelectionMode", "ALL");
            model.put("membershipSelectionInclude", "");
            model.put("membershipSelectionExclude", "");
        }
        model.put("userTypeSelectionMode", dir.getUserTypeSelectionFilter().getMode().name());
        model.put("usernameTransformation", dir.getUsernameTransformation().name());
        // If no security group or object type filter is stored, the page shows
        // SECURITY_GROUPS_ONLY and USERS_ONLY instead.
        model.put("securityGroupFilter",
                dir.getSecurityGroupFilter() == null ? SecurityGroupFilter.SECURITY_GROUPS_ONLY : dir.getSecurityGroupFilter().name());
        model.put("objectTypeFilter", dir.getObjectTypeFilter() == null ? ObjectTypeFilter.USERS_ONLY.name() : dir.getObjectTypeFilter().name());
        model.put("displayName", applicationProperties.getDisplayName());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/connector/user-filtering.vm", model, resp.getWriter());
    }

    /**
     * Returns true, which tells the superclass that this servlet's POST form arrives as multipart
     * data.
     */
    @Override
    protected boolean expectsMultipart() {
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String connectorId = req.getParameter("connectorId");
        String objectTypeFilterStr = req.getParameter("objectTypeFilter");
        String groupSelectionModeStr = req.getParameter("groups");
        String groupSelectionIncludeStr = req.getParameter("includedGroupsKeep");
        String groupSelectionExcludeStr = req.getParameter("excludedGroups");
        // If a selection field is absent, it defaults to ALL mode with empty lists, so null never
        // reaches valueOf or split for these fields.
        if (groupSelectionModeStr == null) {
            groupSelectionModeStr = SelectionMode.ALL.name();
        }
        if (groupSelectionIncludeStr == null) {
            groupSelectionIncludeStr = "";
        }
        if (groupSelectionExcludeStr == null) {
            groupSelectionExcludeStr = "";
        }
        String userTypeFilterStr = req.getParameter("usertype");
        // Only the presence of the parameter matters, not its value: if useNamePart is present the
        // result is NAME_PART, otherwise NONE.
        UserLookupTransform usernameTransformation = req.getParameter("useNamePart") != null
                ? UserLookupTransform.NAME_PART
                : UserLookupTransform.NONE;
        // The security group filter is set only when the form sends isAzure. Otherwise null is
        // stored, and doGet later displays null as SECURITY_GROUPS_ONLY.
        SecurityGroupFilter securityGroupFilter = null;
        if (req.getParameter("isAzure") != null) {
            securityGroupFilter = (req.getParameter("securityGroupFilter") != null)
                    ? SecurityGroupFilter.SECURITY_GROUPS_ONLY
                    : SecurityGroupFilter.ALL_GROUPS;
        }

        String groupMembershipSelectionModeStr = req.getParameter("memberships");
        String groupMembershipSelectionIncludeStr = req.getParameter("includedMembershipInclude");
        String groupMembershipSelectionExcludeStr = req.getParameter("excludedMemberships");
        if (groupMembershipSelectionModeStr == null) {
            groupMembershipSelectionModeStr = SelectionMode.ALL.name();
        }
        if (groupMembershipSelectionIncludeStr == null) {
            groupMembershipSelectionIncludeStr = "";
        }
        if (groupMembershipSelectionExcludeStr == null) {
            groupMembershipSelectionExcludeStr = "";
        }

        // Without an object type, the request ends with no save and no redirect.
        if(objectTypeFilterStr == null) return;
        if(groupSelectionModeStr == null) return;
        // A name that matches no enum constant makes valueOf throw IllegalArgumentException.
        // Because this happens before any setter runs, the directory is left unchanged.
        ObjectTypeFilter objectTypeFilter = ObjectTypeFilter.valueOf(objectTypeFilterStr);
        SelectionMode groupSelectionMode = SelectionMode.valueOf(groupSelectionModeStr);
        // Each token is split on commas, trimmed, and collected into a LinkedHashSet, so
        // duplicates collapse and first-seen order is kept. For example, "dev, ops,dev" gives
        // {dev, ops}, and an empty string gives an empty set.
        Set<String> includedGroups = Arrays.stream(StringUtils.split(groupSelectionIncludeStr, ","))
                .map(StringUtils::trim)
                .collect(Collectors.toCollection(LinkedHashSet::new)); //To maintain order of inserted elements
        Set<String> excludedGroups = Arrays.stream(StringUtils.split(groupSelectionExcludeStr, ","))
                .map(StringUtils::trim)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        SelectionMode groupMembershipSelectionMode = SelectionMode.valueOf(groupMembershipSelectionModeStr);
        Set<String> includedMembershipGroups = Arrays.stream(StringUtils.split(groupMembershipSelectionIncludeStr, ","))
                .map(StringUtils::trim)
                .collect(Collectors.toCollection(LinkedHashSet::new)); //To maintain order of inserted elements
        Set<String> excludedMembershipGroups = Arrays.stream(StringUtils.split(groupMembershipSelectionExcludeStr, ","))
                .map(StringUtils::trim)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // If the connector id is blank, nothing is saved and no redirect is sent.
        if (StringUtils.isNotBlank(connectorId)) {
            Directory dir = connectorConfManager.getDirectory(connectorId);
            // The stored directory is changed in place and then persisted by saveOrEdit. The
            // redirect back to the GET page with the same id then shows the saved state.
            dir.setObjectTypeFilter(objectTypeFilter);
            dir.setUsernameTransformation(usernameTransformation);
            dir.setSecurityGroupFilter(securityGroupFilter);
            dir.setUserMembershipFilter(
                    new UserMembershipFilter(groupSelectionMode, includedGroups, excludedGroups));
            dir.setGroupFilter(
                    new GroupFilter(groupMembershipSelectionMode, includedMembershipGroups, excludedMembershipGroups));
            dir.setUserTypeFilter(
                    new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.valueOf(userTypeFilterStr)));
            connectorConfManager.saveOrEdit(dir);
            resp.sendRedirect("user-filtering?id="+dir.getId());

        }

    }
}
