/*
 * Keeps the connector directory configurations as one XML file per directory, at
 * user-connectors/<id>/connector.xml under the host application's home directory, and caches the
 * parsed list in memory. Each write builds a DOM, writes it to a sibling temporary file, moves
 * that file over connector.xml and then stores a fresh random state id in the global plugin
 * settings. Reads go through currentState, which compares the cached snapshot's id with the id in
 * settings and reparses every directory from disk when they differ. Kind-specific attributes are
 * written and read by the ConnectorType registered under the directory's kind.
 */
package org.obredor.atlaskerb.connector;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.obredor.atlaskerb.DebugInfo;
import org.obredor.atlaskerb.connector.azure.AzureAdConnectorType;
import org.obredor.atlaskerb.connector.gsuite.GSuiteConnectorType;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.UserLookupTransform;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.obredor.atlaskerb.connector.okta.OktaConnectorType;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

@Component
public class ConnectorConfManager implements DebugInfo {
    /**
     * Element and attribute names of connector.xml. SECURITY_GROUPS_ELEM and
     * SECURITY_GROUPS_FILTER hold the same string, so the security group element carries an
     * attribute with its own name.
     */
    private static final String CONNECTOR_ELEM = "connector";
    private static final String FILTERS_ELEM = "filters";
    private static final String OBJECT_TYPE_FILTER_ELEM = "objectTypeFilter";
    private static final String GROUP_FILTER_ELEM = "groupFilter";
    private static final String GROUP_MEMBERSHIP_FILTER_ELEM = "groupMembershipFilter";
    private static final String USERTYPE_FILTER_ELEM = "userTypeFilter";
    private static final String KIND_ATTR = "kind";
    private static final String PASSWORD_ATTR = "password";
    private static final String USERNAME_TRANSFORMATION = "usernameTransformation";
    private static final String SECURITY_GROUPS_ELEM = "securityGroupFilter";
    private static final String SECURITY_GROUPS_FILTER = "securityGroupFilter";

    /**
     * The GROUP_FILTER_* attributes sit on the groupFilter element and hold the
     * UserMembershipFilter. The GROUP_MEMBERSHIP_FILTER_* attributes sit on the
     * groupMembershipFilter element and hold the GroupFilter.
     */
    private static final String REMOTE_ADDRESSES = "remoteAddresses";
    private static final String GROUP_FILTER_MODE = "groupFilterMode";
    private static final String GROUP_FILTER_INCLUDE_SET = "groupFilterIncludeSet";
    private static final String GROUP_FILTER_EXCLUDE_SET = "groupFilterExcludeSet";
    private static final String GROUP_MEMBERSHIP_FILTER_MODE = "groupMembershipFilterMode";
    private static final String GROUP_MEMBERSHIP_FILTER_INCLUDE_SET = "groupMembershipFilterIncludeSet";
    private static final String GROUP_MEMBERSHIP_FILTER_EXCLUDE_SET = "groupMembershipFilterExcludeSet";
    private static final String USER_TYPE_FILTER = "userTypeFilter";
    private static final String OBJECT_TYPE_FILTER = "objectTypeFilter";

    /**
     * Registered connector types keyed by getKey(), kept in registration order. The kind attribute
     * stored in each file is looked up here on both write and read, so it must be one of these
     * keys.
     */
    private final Map<String, ConnectorType> connectors = new LinkedHashMap<>();
    private final PluginSettings settings;
    private final HostApp hostApp;

    /**
     * Source for both nextId and randomPassword.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Plugin setting keys that getSettings exports and restoreSettings imports; only the directory
     * state id is listed.
     */
    private enum KEYS {
        DIRECTORY_STATE_ID("no.obredor.directoryStateId")
        ;

        private final String key;
        KEYS(String key) {
            this.key = key;
        }
    }

    /**
     * Cached snapshot of the parsed directories, tagged with the state id it was read under. It is
     * never null once the constructor has run.
     */
    private final AtomicReference<DirectoryConfigState> state = new AtomicReference<>();
    private static final Logger log = LoggerFactory.getLogger(IdpConfManager.class);

    /**
     * Registers the three connector types and then seeds the cache with readState. currentState
     * dereferences the cached value without a null check, so the seeding must happen before any
     * other call.
     */
    @Inject
    public ConnectorConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory, HostAppFactory hostAppFactory) {
        List<ConnectorType> connectorTypes = Arrays.asList(
            new AzureAdConnectorType(),
            new GSuiteConnectorType(),
            new OktaConnectorType()
        );
        for (ConnectorType connectorType : connectorTypes) {
            connectors.put(connectorType.getKey(), connectorType);
        }
        settings = pluginSettingsFactory.createGlobalSettings();
        hostApp = hostAppFactory.getInstance();
        readState();
    }


    /**
     * Copies only values stored as Strings; keys that are absent or hold another type are left out
     * of the map.
     */
    public Map<String, String> getSettings() {
        Map<String, String> result = new HashMap<>();
        for (KEYS keys : KEYS.values()) {
            Object value = settings.get(keys.key);
            if (value instanceof String) {
                result.put(keys.key, (String) value);
            }
        }
        return result;
    }


    /**
     * Removes every known key first, so a key missing from props does not survive the restore.
     * updateStateId then replaces any restored state id with a new UUID: props carrying id "a"
     * ends with a fresh id, not "a". That forces currentState to reparse the files from disk.
     */
    public void restoreSettings(Properties props) {
        for (KEYS keys : KEYS.values()) {
            settings.remove(keys.key);
        }
        for (KEYS keys : KEYS.values()) {
            String value = props.getProperty(keys.key);
            if (value != null) {
                settings.put(keys.key, value);
            }
        }
        updateStateId();
        currentState();
    }

    /**
     * Returns a copy, so callers can change the list without affecting the cached snapshot.
     */
    public List<Directory> getDirectories() {
        return new ArrayList<>(currentState().getDirectories());
    }

    /**
     * Creating and editing are the same operation: the file path comes from the directory's id,
     * and an existing file is overwritten.
     */
    public Directory saveOrEdit (Directory directory) {
        persistDirectory(directory);
        return directory;
    }

    private File getConfigHomeDir() {
        return new File(hostApp.getHomeDirectory(), "user-connectors");
    }

    /**
     * The id is used directly as the folder name, and parseDirectory recovers the id from that
     * same folder name.
     */
    public File getConnectorConfigDir(String id) {
        return new File(getConfigHomeDir(), id);
    }

    /**
     * Builds the whole document in memory and writes it once at the end, so nothing reaches disk
     * if any getter or the type-specific persist throws. The mkdirs result is ignored; a failure
     * only shows when the temporary file is opened.
     */
    private void persistDirectory(Directory directory) {
        File xmlFile = getConnectorXmlFile(getConnectorConfigDir(directory.getId()));
        //noinspection ResultOfMethodCallIgnored
        xmlFile.getParentFile().mkdirs();

        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            // Populate element
            Element provider = document.createElement(CONNECTOR_ELEM);
            provider.setAttribute(KIND_ATTR, directory.getKind());
            provider.setAttribute(PASSWORD_ATTR, directory.getPassword());
            // The remote addresses are joined with commas and no escaping, so an address
            // containing a comma would be split when read back.
            provider.setAttribute(REMOTE_ADDRESSES, commaSeparated(directory.getRemoteAddresses()));
            // The username transformation must be non-null here. On read, a blank attribute falls
            // back to NONE.
            provider.setAttribute(USERNAME_TRANSFORMATION, directory.getUsernameTransformation().name());
            
            Element filters = document.createElement(FILTERS_ELEM);
            // Written only when set. On read, a missing element leaves objectTypeFilter null.
            if (directory.getObjectTypeFilter() != null) {
                Element objectTypeFilter = document.createElement(OBJECT_TYPE_FILTER_ELEM);
                objectTypeFilter.setAttribute(OBJECT_TYPE_FILTER, directory.getObjectTypeFilter().name());
                filters.appendChild(objectTypeFilter);
            }

            // Always written, from the directory's UserMembershipFilter, which must be non-null.
            Element groupFilter = document.createElement(GROUP_FILTER_ELEM);
            groupFilter.setAttribute(GROUP_FILTER_MODE, directory.getUserMembershipFilter().getMode().name());
            groupFilter.setAttribute(GROUP_FILTER_INCLUDE_SET, commaSeparated(directory.getUserMembershipFilter().getIncludedGroups()));
            groupFilter.setAttribute(GROUP_FILTER_EXCLUDE_SET, commaSeparated(directory.getUserMembershipFilter().getExcludedGroups()));
            filters.appendChild(groupFilter);

            // The element is created in every case but appended only when a GroupFilter is set.
            // When it is absent, parseDirectory derives the GroupFilter from the user membership
            // filter.
            Element groupMembershipFilter = document.createElement(GROUP_MEMBERSHIP_FILTER_ELEM);
            if (directory.getGroupFilter() != null) {
                groupMembershipFilter.setAttribute(GROUP_MEMBERSHIP_FILTER_MODE, directory.getGroupFilter().getMode().name());
                groupMembershipFilter.setAttribute(GROUP_MEMBERSHIP_FILTER_INCLUDE_SET,
                    commaSeparated(directory.getGroupFilter().getIncludedGroups()));
                groupMembershipFilter.setAttribute(GROUP_MEMBERSHIP_FILTER_EXCLUDE_SET,
                    commaSeparated(directory.getGroupFilter().getExcludedGroups()));
                filters.appendChild(groupMembershipFilter);
            }
            // Omitted when null. Reading a file without this element yields SECURITY_GROUPS_ONLY,
            // not null.
            if (directory.getSecurityGroupFilter() != null) {
                Element securityGroupFilter = document.createElement(SECURITY_GROUPS_ELEM);
                securityGroupFilter.setAttribute(SECURITY_GROUPS_FILTER, directory.getSecurityGroupFilter().name());
                filters.appendChild(securityGroupFilter);    
            }            
            
            // Always written; the user type selection filter must be non-null.
            Element userTypeFilter = document.createElement(USERTYPE_FILTER_ELEM);
            userTypeFilter.setAttribute(USER_TYPE_FILTER, directory.getUserTypeSelectionFilter().getMode().name());
            filters.appendChild(userTypeFilter);

            provider.appendChild(filters);

            // Populate sub element
            getConnectorTypes().get(directory.getKind()).persist(directory, provider);

            document.appendChild(provider);

            // Persist to file
            persistDirectoryDocument(xmlFile, document);

        } catch (ParserConfigurationException e) {
            // Wrapped as an unchecked exception, like every other I/O and XML failure in this
            // class.
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes to _connector.xml beside the target and then moves it into place. If the transform
     * throws, the move and the state id update are skipped, and the previous connector.xml and the
     * cache stay as they were. All in-place edits (add, remove, clear set members) also go through
     * here.
     */
    private void persistDirectoryDocument(File providerXml, Document document) {
        try {
            // The temporary file is in the same folder as the target, so the following move stays
            // within one directory.
            File tempFile = new File(providerXml.getParentFile(), '_'+ providerXml.getName());
            Transformer transformer = XmlSecurity.secureTransformer();
            OutputStream out = null;
            try {
                out = new FileOutputStream(tempFile);
                transformer.transform(new DOMSource(document), new StreamResult(out));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // Suppress
                    }
                }
            }
            renameFile(tempFile, providerXml);
            // The new id makes the next currentState call reparse the directories.
            updateStateId();
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    private void renameFile(File sourceFile, File destFile) {
        try {
            // REPLACE_EXISTING lets the move overwrite the previous connector.xml, which is how
            // edits replace earlier content.
            Files.move(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File getConnectorXmlFile(File connectorDirectory) {
        return new File(connectorDirectory, "connector.xml");
    }

    public String nextId() {
        // A random long reduced modulo Long.MAX_VALUE and written in base 36
        // (Character.MAX_RADIX). Java's % keeps the sign of the dividend, so the text can start
        // with '-'. For example, a draw of 35 gives "z" and a draw of -36 gives "-10".
        return Long.toString(secureRandom.nextLong() % Long.MAX_VALUE, Character.MAX_RADIX);
    }

    public String randomPassword() {
        // Uses the same generator and format as directory ids.
        return nextId();
    }

    public Directory getDirectory(String id) {
        // Linear scan of the current snapshot; id must be non-null because equals is called on it.
        // Returns null when no directory matches.
        for (Directory directory : currentState().getDirectories()) {
            if (id.equals(directory.getId())) {
                return directory;
            }
        }
        log.debug("No Connector with id '{}'", id);
        return null;
    }

    public Map<String, ConnectorType> getConnectorTypes() {
        // Returns the live registration map, not a copy.
        return connectors;
    }

    /* *******************************************************************************************************
     *  Directories include connectors
     **********************************************************************************************************/

    public final void readState() {
        // Reparses unconditionally and tags the result with whatever id is in settings now, null
        // included. It is final because the constructor calls it.
        state.set(readState(currentStateId()));
    }

    private void updateStateId() {
        // A new UUID on every change. Any instance reading the same global settings then sees a
        // mismatch and reloads.
        String nextId = UUID.randomUUID().toString();
        settings.put(KEYS.DIRECTORY_STATE_ID.key, nextId);
    }

    private DirectoryConfigState readState(String stateId) {
        // Copies the parsed list into a new ArrayList before wrapping it in the snapshot.
        return new DirectoryConfigState(stateId, new ArrayList<>(readDirectories()));
    }

    private List<Directory> readDirectories() {
        File providersDir = getConfigHomeDir();
        // No config folder yet means no directories, not an error.
        if (!providersDir.exists()) {
            return Collections.emptyList();
        }

        // Keeps only subfolders that contain connector.xml; other folders and stray files are
        // ignored. listFiles can return null on an I/O error, and the next check treats that as
        // empty.
        File[] providerDirs = providersDir.listFiles(file -> file.isDirectory() && getConnectorXmlFile(getConnectorConfigDir(file.getName())).exists());
        if (providerDirs == null) {
            return Collections.emptyList();
        }

        List<Directory> configurations = new ArrayList<>();
        for (File connectorDirectory : providerDirs) {
            File providerXmlFile = getConnectorXmlFile(connectorDirectory);
            try {
                Directory directory = parseDirectory(providerXmlFile);
                configurations.add(directory);
            } catch (Exception e) {
                log.error("Exception parsing provider xml file: " + providerXmlFile.getAbsolutePath(), e);
            }
        }

        // Order by displayname
        Collections.sort(configurations, new Comparator<Directory>() {
            @Override
            public int compare(Directory o1, Directory o2) {
                // Uses natural String order, which is case-sensitive ("Zeta" sorts before
                // "alpha"). Each directory must return a non-null display name.
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
        return configurations;
    }

    /**
     * Reads the common attributes and the filters element, fills defaults for missing filters,
     * then hands the element to the kind's ConnectorType.parse to build the concrete Directory.
     */
    private Directory parseDirectory(File providerXmlFile) {
        Document doc = parseDirectoryDocument(providerXmlFile);
        Element connectorElement = doc.getDocumentElement();

        String kind = connectorElement.getAttribute(KIND_ATTR);
        String password = connectorElement.getAttribute(PASSWORD_ATTR);
        // Trimmed, with empty entries dropped, and in sorted order through getSetFromAttribute.
        Set<String> remoteAddresses = getSetFromAttribute(connectorElement, REMOTE_ADDRESSES);
        String usernameTransformationStr = connectorElement.getAttribute(USERNAME_TRANSFORMATION);
        
        UserLookupTransform usernameTransformation = UserLookupTransform.NONE;
        if (!StringUtils.isBlank(usernameTransformationStr)) {
            // valueOf needs the exact constant name. An unknown value throws, and readDirectories
            // then skips the whole file.
            usernameTransformation = UserLookupTransform.valueOf(usernameTransformationStr);
        }

        // Null means "not present in the file". The filters that are never left null get their
        // defaults after the loop; the security group filter starts at its default and is
        // overwritten only when its element is present.
        ObjectTypeFilter objectTypeFilter = null;
        UserMembershipFilter userMembershipFilter = null;
        GroupFilter groupFilter = null;
        UserTypeSelectionFilter userTypeFilter = null;
        SecurityGroupFilter securityGroupFilter = SecurityGroupFilter.SECURITY_GROUPS_ONLY;


        // Only direct children named filters are examined here; any other children are left for
        // the connector type's parse.
        for (int i = 0; i < connectorElement.getChildNodes().getLength(); ++i) {
            Node n = connectorElement.getChildNodes().item(i);
            if (StringUtils.equals(n.getNodeName(), FILTERS_ELEM)) {
                for (int j = 0; j < n.getChildNodes().getLength(); ++j) {
                    Node filter = n.getChildNodes().item(j);
                    if (StringUtils.equals(filter.getNodeName(), OBJECT_TYPE_FILTER_ELEM)) {
                        // getNamedItem returns null when the attribute is missing, so a filter
                        // element without its attribute makes the parse fail.
                        objectTypeFilter = ObjectTypeFilter.valueOf(filter.getAttributes().getNamedItem(OBJECT_TYPE_FILTER).getTextContent());
                    } else if (StringUtils.equals(filter.getNodeName(), GROUP_FILTER_ELEM)) {
                        String mode = filter.getAttributes().getNamedItem(GROUP_FILTER_MODE).getTextContent();
                        String includeSetStr = filter.getAttributes().getNamedItem(GROUP_FILTER_INCLUDE_SET).getTextContent();
                        String excludeSetStr = filter.getAttributes().getNamedItem(GROUP_FILTER_EXCLUDE_SET).getTextContent();
                        // StringUtils.split drops empty tokens and does not trim, and
                        // LinkedHashSet keeps the stored order. For example, "a,,b" gives [a, b],
                        // and an empty attribute gives an empty set.
                        Set<String> includeSet = Arrays.stream(StringUtils.split(includeSetStr, ","))
                            .collect(Collectors.toCollection(LinkedHashSet::new));
                        Set<String> excludeSet = Arrays.stream(StringUtils.split(excludeSetStr, ","))
                            .collect(Collectors.toCollection(LinkedHashSet::new));
                        ConnectorFilter.SelectionMode selectionMode = ConnectorFilter.SelectionMode.ofString(mode);
                        userMembershipFilter = new UserMembershipFilter(selectionMode, includeSet, excludeSet);
                    } else if (StringUtils.equals(filter.getNodeName(), GROUP_MEMBERSHIP_FILTER_ELEM)) {
                        String mode = filter.getAttributes().getNamedItem(GROUP_MEMBERSHIP_FILTER_MODE).getTextContent();
                        String includeSetStr = filter.getAttributes().getNamedItem(GROUP_MEMBERSHIP_FILTER_INCLUDE_SET).getTextContent();
                        String excludeSetStr = filter.getAttributes().getNamedItem(GROUP_MEMBERSHIP_FILTER_EXCLUDE_SET).getTextContent();
                        Set<String> includeSet = Arrays.stream(StringUtils.split(includeSetStr, ","))
                            .collect(Collectors.toCollection(LinkedHashSet::new));
                        Set<String> excludeSet = Arrays.stream(StringUtils.split(excludeSetStr, ","))
                            .collect(Collectors.toCollection(LinkedHashSet::new));
                        groupFilter = new GroupFilter(ConnectorFilter.SelectionMode.ofString(mode), includeSet, excludeSet);
                    } else if (StringUtils.equals(filter.getNodeName(), USERTYPE_FILTER_ELEM)) {
                        String mode = filter.getAttributes().getNamedItem(USER_TYPE_FILTER).getTextContent();
                        // The stored mode must be the exact enum constant name.
                        userTypeFilter = new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.valueOf(mode));
                    } else if (StringUtils.equals(filter.getNodeName(), SECURITY_GROUPS_ELEM)) {
                        String securityGroupFilterStr = filter.getAttributes().getNamedItem(SECURITY_GROUPS_FILTER).getTextContent();
                        // Replaces the SECURITY_GROUPS_ONLY default only when the element is
                        // present.
                        securityGroupFilter = SecurityGroupFilter.valueOf(securityGroupFilterStr);
                    }
                }
            }
        }

        if (userMembershipFilter == null) {
            // A file without a groupFilter element selects all users with empty include and
            // exclude sets.
            userMembershipFilter = new UserMembershipFilter(ConnectorFilter.SelectionMode.ALL, Collections.emptySet(), Collections.emptySet());
        }
        if (groupFilter == null) {
            // Without its own element, the GroupFilter mirrors a subset-mode user membership
            // filter. For example, INCLUDE_SUBSET with includes {admins} yields a GroupFilter of
            // INCLUDE_SUBSET {admins}; any other mode yields GroupFilter.ALL.
            if (userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.INCLUDE_SUBSET
                || userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.EXCLUDE_SUBSET) {
                groupFilter = new GroupFilter(userMembershipFilter.getMode(), userMembershipFilter.getIncludedGroups(), userMembershipFilter.getExcludedGroups());
            } else {
                groupFilter = GroupFilter.ALL;
            }
        }
        if (userTypeFilter == null) {
            userTypeFilter = new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.ALL);
        }

        // The id is the folder name, matching getConnectorConfigDir(id).
        String id = providerXmlFile.getParentFile().getName();
        Directory.Common common = new Directory.Common(id, kind, password, remoteAddresses, userMembershipFilter, groupFilter, userTypeFilter, objectTypeFilter, usernameTransformation);
        Directory dir = getConnectorTypes().get(kind).parse(connectorElement, common);
        // The security group filter is not part of Common, so it is set on the built directory
        // afterwards.
        dir.setSecurityGroupFilter(securityGroupFilter);
        return dir;
    }

    private Document parseDirectoryDocument(File directoryFile) {
        try {
            // Parses with the builder from XmlSecurity. SAX, I/O and configuration exceptions are
            // all rethrown unchecked.
            return XmlSecurity.secureDocumentBuilder().parse(directoryFile);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    private String currentStateId() {
        // Null until the first write or restore stores an id.
        return (String) settings.get(KEYS.DIRECTORY_STATE_ID.key);
    }

    /**
     * If the cached id differs from the one in settings, the files are reparsed. compareAndSet
     * makes sure only one of several concurrent reloaders installs its result; a loser returns
     * whatever is now cached. Example: cached "u1", settings "u2" leads to a reload tagged "u2".
     */
    DirectoryConfigState currentState() {
        DirectoryConfigState cachedState = state.get();
        String currentStateId = currentStateId();
        if (!cachedState.isCurrent(currentStateId)) {
            DirectoryConfigState nextState = readState(currentStateId);
            if (state.compareAndSet(cachedState, nextState)) {
                return nextState;
            }
            return state.get();
        }
        return cachedState;
    }

    public void deleteConnector(String deleteConnector) {
        File connectorDirectory = getConnectorConfigDir(deleteConnector);
        try {
            // Removes the whole folder, including any kind-specific files in it, and then changes
            // the state id so the directory drops out of the next snapshot.
            FileUtils.deleteDirectory(connectorDirectory);
            updateStateId();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void addRemoteAddress(String id, String newAddress) {
        // Blank input is ignored, and the address is trimmed before it is stored.
        if (!StringUtils.isBlank(newAddress)) {
            addSetMembers(id, Collections.singletonList(newAddress.trim()), REMOTE_ADDRESSES);
        }
    }

    public void removeRemoteAddress(String id, String removeAddress) {
        if (!StringUtils.isBlank(removeAddress)) {
            removeSetMembers(id, Collections.singletonList(removeAddress.trim()), REMOTE_ADDRESSES);
        }
    }

    public SortedSet<String> getSetMembers(String id, String attributeName) {
        // Reads the file directly, bypassing the cached snapshot, so the result reflects the disk
        // even before a reload.
        File connectorXmlFile = getConnectorXmlFile(getConnectorConfigDir(id));
        Document document = parseDirectoryDocument(connectorXmlFile);
        Element elem =  document.getDocumentElement();
        
        return getSetFromAttribute(elem, attributeName);
    }

    /**
     * Read, modify and write of one attribute on the root element. Because the set is a TreeSet,
     * duplicates are dropped and the attribute is rewritten sorted. For example, "b,a" plus "a" is
     * stored as "a,b".
     */
    void addSetMembers(String id, List<String> newValues, String attributeName) {
        File connectorXmlFile = getConnectorXmlFile(getConnectorConfigDir(id));
        Document document = parseDirectoryDocument(connectorXmlFile);
        Element elem =  document.getDocumentElement();

        Set<String> values = getSetFromAttribute(elem, attributeName);
        values.addAll(newValues);
        
        elem.setAttribute(attributeName, commaSeparated(values));
        persistDirectoryDocument(connectorXmlFile, document);
    }

    /**
     * Values not present are ignored; the remaining members are rewritten sorted and the state id
     * changes.
     */
    void removeSetMembers(String id, List<String> removeValues, String attributeName) {
        File connectorXmlFile = getConnectorXmlFile(getConnectorConfigDir(id));
        Document document = parseDirectoryDocument(connectorXmlFile);
        Element elem =  document.getDocumentElement();

        Set<String> addresses = getSetFromAttribute(elem, attributeName);
        removeValues.forEach(addresses::remove);
        
        elem.setAttribute(attributeName, commaSeparated(addresses));
        persistDirectoryDocument(connectorXmlFile, document);
    }

    void removeAllSetMembers(String id, String attributeName) {
        File connectorXmlFile = getConnectorXmlFile(getConnectorConfigDir(id));
        Document document = parseDirectoryDocument(connectorXmlFile);
        Element elem =  document.getDocumentElement();
        
        // With the attribute removed, getAttribute returns an empty string, so later reads give an
        // empty set.
        elem.removeAttribute(attributeName);
        persistDirectoryDocument(connectorXmlFile, document);
    }
    
    @NotNull
    SortedSet<String> getSetFromAttribute(Element elem, String attributeName) {
        TreeSet<String> addresses = new TreeSet<String>();
        String[] splitAddresses = elem.getAttribute(attributeName).split(",");
        for (String address : splitAddresses) {
            if (!address.trim().isEmpty()) {
                addresses.add(address.trim());
            }
        }
        return addresses;
    }

    /**
     * Joins in the set's iteration order with no surrounding spaces; an empty set gives "".
     */
    private String commaSeparated(Set<String> addresses) {
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(address);
        }
        return sb.toString();
    }
    
    /**
     * Immutable pairing of a state id with the directories parsed under it.
     */
    private class DirectoryConfigState {
        private final String stateId;
        private final Collection<Directory> directories;

        public DirectoryConfigState(String stateId, Collection<Directory> directories) {
            this.stateId = stateId;
            this.directories = directories;
        }

        public Collection<Directory> getDirectories() {
            return directories;
        }

        public boolean isCurrent(String stateId) {
            // Two null ids count as current, so before any id has been stored the cache is never
            // refreshed.
            if (stateId == null) {
                return this.stateId == null;
            }
            return stateId.equals(this.stateId);
        }
    }


    /**
     * Returns the first registered type, in registration order, whose identity provider kind
     * matches, or null if none does.
     */
    public ConnectorType findMatchingConnectorType (IdpConfiguration.Kind kind) {
        for (ConnectorType connectorType: getConnectorTypes().values()) {
            if (connectorType.getIdentityProviderKind() == kind) {
                return connectorType;
            }
        }
        return null;
    }

    public List<Directory> findMatchingConnectors (IdpConfiguration.Kind kind) {
        List<Directory> matches = new ArrayList<>();
        // Checks against the current snapshot, so the result reflects the latest saved files.
        for (Directory directory: getDirectories()) {
            if (getConnectorTypes().get(directory.getKind()).getIdentityProviderKind() == kind) {
                matches.add(directory);
            }
        }
        return matches;

    }

    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        // Exposes only the plugin settings, not the directory configurations.
        json.put("settings", getSettings());
        return json;
    }

}
