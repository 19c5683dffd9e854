/*
 * Manages per-tenant SCIM configs stored as XML files in a "scim" folder under the host home
 * directory, and pairs each config with the host directory that has the same tenant id. Reads go
 * through an immutable ScimConfigState snapshot cached in an AtomicReference. The snapshot holds
 * the configs, the matched directories and one server SPI per matched tenant, and is tagged with a
 * state id kept in global plugin settings. Writing or deleting a config file puts a new random id
 * into the settings, so the next currentState() call sees a mismatch and reloads from disk and the
 * host app. A provisioning event list registered with ScimLib is pruned to the matched tenants
 * whenever the public readState() runs.
 */
package org.obredor.atlaskerb.scim;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valvotra.scim.ScimLib;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.atlassian.AtlScimServerSpi;
import com.valvotra.scim.atlassian.ScimProvisioningEvents;
import com.valvotra.scim.atlassian.auth.BasicAuthCredentials;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.Credentials;
import com.valvotra.scim.atlassian.auth.NoCredentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;
import com.valvotra.scim.atlassian.hostapp.DefaultScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.atlassian.repository.AtlassianUserRepository;
import com.valvotra.scim.spi.ScimServerSpi;

import io.vavr.Tuple;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.collection.Set;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.DarkFeatureAction;
import org.obredor.atlaskerb.DebugInfo;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Component
public class ScimConfManager implements DebugInfo {

    private static final Logger log = LoggerFactory.getLogger(ScimConfManager.class);

    /**
     * The alphabet has 62 alphanumeric characters, and nextPassword draws each of its 50
     * characters uniformly from it.
     */
    private static final String PASSWORD_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static final String SCIM_CONFIG_ELEMENT = "scim-config";
    private static final String KIND_ATTR = "kind";
    private static final String NAME_ATTR = "name";
    private static final String CREDENTIALS_ATTR = "scim-credentials";
    private static final String AUTH_METHOD_ATTR = "auth-method";
    /**
     * This is only read as a fallback in parseTenantConfig when CREDENTIALS_ATTR is empty;
     * persistScimTenantConfig never writes it.
     */
    @Deprecated
    private static final String APPLICATION_SECRET_ATTR = "application-secret";
    /**
     * This legacy flag only decides the auth method when AUTH_METHOD_ATTR is missing or invalid;
     * it is never written.
     */
    @Deprecated
    private static final String AUTHENTICATE_BEARER_TOKEN_ENABLED_ATTR = "authenticate-bearer-boken-enabled";
    /**
     * One shared generator serves both nextId and nextPassword.
     */
    private static final SecureRandom random = new SecureRandom();
    private final ApplicationProperties applicationProperties;

    private final ApiServerConfManager apiServerConfManager;
    private final HostApp hostApp;
    private final PluginSettings settings;
    private final TransactionTemplate txTemplate;
    private final ScimHostApp scimHostApp;

    /**
     * This is null until the first successful load; afterwards currentState() replaces it only
     * through compareAndSet.
     */
    private AtomicReference<ScimConfigState> state = new AtomicReference<>();

    /**
     * Collects provisioning events per tenant; readState() drops the events of tenants that are no
     * longer matched.
     */
    private ScimProvisioningEvents eventList;

    @Inject
    public ScimConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                           @ComponentImport TransactionTemplate txTemplate,
                           @ComponentImport ApplicationProperties applicationProperties,
                           ApiServerConfManager apiServerConfManager,
                           HostAppFactory hostAppFactory,
                           ScimHostApp scimHostApp) {
        this.applicationProperties = applicationProperties;
        this.apiServerConfManager = apiServerConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.settings = pluginSettingsFactory.createGlobalSettings();
        this.txTemplate = txTemplate;
        this.scimHostApp = scimHostApp;
        this.eventList = new ScimProvisioningEvents();
        ScimLib.registerListener(eventList);
        // A failure here is only logged, so the component is still created. If the load itself
        // failed, state stays null and the first currentState() call retries it.
        try {
            readState();
            fixOldDirectoryPermissions();
        } catch (Exception e) {
            log.warn("Unexpected error: Invalid SCIM configuration", e);
        }
    }

    /**
     * A set system property decides alone: Boolean.parseBoolean gives true only for "true" in any
     * case, so "yes" disables SCIM. Without the property, SCIM is on unless isProductMatch matches
     * either of the two product keys.
     */
    public boolean isScimEnabled() {
        return Option.of(System.getProperty(DarkFeatureAction.KSSO_SCIM_ENABLED)).map(Boolean::parseBoolean)
                .getOrElse(() -> !hostApp.isProductMatch("fecru") && !hostApp.isProductMatch("bamboo"));
    }

    public boolean isScimBaseUrlEndpointEnabled() {
        // A missing setting (null) or any value other than exactly "false" counts as enabled.
        return !StringUtils.equals("false", (String) settings.get(KEYS.SCIM_BASE_URL_SERVLET_ENABLED.key));
    }

    /**
     * The flag is stored as the string "true" or "false", because the getter compares the stored
     * string.
     */
    public void setscimBaseUrlEndpointEnabled(boolean value) {
        settings.put(KEYS.SCIM_BASE_URL_SERVLET_ENABLED.key, String.valueOf(value));
    }

    /**
     * Returns none for a tenant that has a config but no host directory, because spiMap only holds
     * matched pairs.
     */
    public Option<ScimServerSpi> getScimServerSpi(String tenantId) {
        return currentState().getSpi(tenantId);
    }

    public Option<ScimDirectory> getScimDirectoryByInternalId(long internalIdent) {
        // Only matched directories are searched, so a host directory without a config is not found
        // by its id.
        return currentState().getScimDirectories().find(dir -> dir.getDirectoryId() == internalIdent);
    }

    public String getApiServerEndpoint(String tenantId, ScimVersion version) {
        // For example, tenant "t1" gives the API server URL followed by "/scim/t1/" and the
        // version's path value.
        return apiServerConfManager.getServerUrl() + "/scim/" + tenantId + "/" + version.pathValue();
    }

    public String getBaseUrlEndpoint(String tenantId, ScimVersion version) {
        // This is the same path shape as the API server endpoint, but under the host's absolute
        // base URL and the plugin servlet path.
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/ksso/scim/"
               + tenantId + "/" + version.pathValue();
    }

    public Option<ScimDirectory> getScimDirectory(String tenantId) {
        return currentState().getScimDirectories().find(dir -> StringUtils.equals(dir.getConfig().getTenantId(), tenantId));
    }

    /**
     * Finds SCIM directories in the host application that have no corresponding ScimTenantConfig.
     * Such a directory can be deleted using {@link #deleteInternalDirectory(long)}.
     *
     * @return list of directories without corresponding SCIM config
     */
    public List<Directory> findStaleInternalDirectories() {
        // Configs come from the cached snapshot, while the directory map, keyed by tenant id, is
        // queried fresh from the host app on each call.
        List<String> configTenantIds = getTenantConfigs().map(cfg -> cfg.getTenantId());
        return scimHostApp.findScimDirectories()
                .filterKeys(tenantId -> !configTenantIds.contains(tenantId))
                .toList()
                .map(tuple -> (Directory) tuple._2);
    }

    private void fixOldDirectoryPermissions() {
        // Picks the SCIM directories whose allowed operations are missing at least one of
        // DefaultScimHostApp.ALL_OPS.
        List<Directory> oldDirectories = scimHostApp.findScimDirectories()
                .map(t -> (Directory) t._2)
                .filter(directory -> !directory.getAllowedOperations().containsAll(DefaultScimHostApp.ALL_OPS))
                .toList();
        if (!oldDirectories.isEmpty()) {
            log.info("Resetting allowed operations for SCIM directories: {}", oldDirectories.map(dir -> dir.getName()).mkString(","));
        }
        // Each reset runs in its own Try, so one failure is logged and the remaining directories
        // are still reset.
        oldDirectories.forEach(directory ->
                Try.of(() -> scimHostApp.resetAllowedOperations(directory))
                        .onFailure(failure -> log.error("Directory permission reset failed", failure.getCause())));
    }

    /**
     * Finds SCIM configs that have no corresponding directory in the host application.
     *
     * @return List of stale SCIM configs, or no configs.
     */
    public List<ScimTenantConfig> findStaleTenantConfigs() {
        // This is the reverse of findStaleInternalDirectories: the live directory keys are checked
        // against the cached configs.
        Set<String> directoryTenantIds = scimHostApp.findScimDirectories().keySet();
        return getTenantConfigs().filter(config -> !directoryTenantIds.contains(config.getTenantId()));
    }

    public List<ScimDirectory> getScimDirectories() {
        return currentState().getScimDirectories();
    }

    public List<ScimTenantConfig> getTenantConfigs() {
        return currentState().getTenantConfigs();
    }

    /**
     * Returns the cached snapshot while its id equals the id in plugin settings; otherwise it
     * builds a new one. If another thread swapped the reference in the meantime, compareAndSet
     * fails, the fresh build is discarded and the other thread's snapshot is returned. Unlike
     * readState(), this path does not prune the event list.
     */
    ScimConfigState currentState() {
        ScimConfigState cachedState = state.get();
        String currentStateId = currentStateId();
        // A null settings id matches a snapshot whose id is also null, so before the first write
        // the first loaded snapshot keeps being reused.
        if (cachedState == null || !cachedState.isCurrent(currentStateId)) {
            // Load state from disk if it does not match current id
            ScimConfigState nextState = readState(currentStateId);
            if (state.compareAndSet(cachedState, nextState)) {
                return nextState;
            } else {
                return state.get();
            }
        } else {
            return cachedState;
        }
    }

    private String currentStateId() {
        return (String) settings.get(KEYS.SCIM_DIRECTORY_STATE_ID.key);
    }

    private void updateStateId() {
        // A random UUID differs from every cached snapshot's id, so any snapshot taken before the
        // write becomes stale.
        String nextId = UUID.randomUUID().toString();
        settings.put(KEYS.SCIM_DIRECTORY_STATE_ID.key, nextId);
    }

    /**
     * Configs and directories are read when this is called, and the snapshot takes whatever id the
     * caller passes in.
     */
    private ScimConfigState readState(String stateId) {
        List<ScimTenantConfig> tenantConfigs = readTenantConfigs();
        Map<String, Directory> scimDirectories = scimHostApp.findScimDirectories();
        return new ScimConfigState(stateId, tenantConfigs, scimDirectories);
    }

    private List<ScimTenantConfig> readTenantConfigs() {
        File configDir = getConfigHomeDir();
        if (!configDir.exists()) {
            return List.empty();
        } else {
            // listFiles returns null when the folder cannot be listed, and Option turns that into
            // an empty list. Only ".xml" files are read, so "_…tmp" files are skipped. If any one
            // file fails to parse, the exception fails the whole load.
            return Option.of(configDir.listFiles(file -> file.getName().endsWith(".xml")))
                    .map(List::of)
                    .getOrElse(List.empty())
                    .map(this::parseTenantConfig);
        }
    }

    private ScimTenantConfig parseTenantConfig(File xmlFile) {
        try {
            Document document = XmlSecurity.secureDocumentBuilder()
                    .parse(xmlFile);
            Element element = document.getDocumentElement();
            // An unknown or missing kind makes valueOf throw IllegalArgumentException, which the
            // catch below does not handle.
            ScimProviderKind kind = ScimProviderKind.valueOf(element.getAttribute(KIND_ATTR));
            // getAttribute returns "" for a missing attribute, so an empty new credentials
            // attribute falls back to the legacy secret attribute.
            String credentialsSaved = Option.of(element.getAttribute(CREDENTIALS_ATTR))
                    .filter(StringUtils::isNotEmpty)
                    .getOrElse(element.getAttribute(APPLICATION_SECRET_ATTR));
            // The flag defaults to true when absent; Boolean.valueOf gives false for any value
            // other than "true".
            boolean authenticateBearerTokenEnabled = Option.of(element.getAttribute(AUTHENTICATE_BEARER_TOKEN_ENABLED_ATTR))
                    .filter(StringUtils::isNotEmpty)
                    .map(Boolean::valueOf).getOrElse(true);
            // A missing auth-method is "", which makes valueOf throw, so Try falls back to the
            // legacy flag. For example, an old file with the flag set to "false" and no
            // auth-method gets NONE.
            ScimAuthMethod authMethod = Try.of(() -> ScimAuthMethod.valueOf(element.getAttribute(AUTH_METHOD_ATTR)))
                    .getOrElse(authenticateBearerTokenEnabled ? ScimAuthMethod.BEARER : ScimAuthMethod.NONE);
            String directoryName = element.getAttribute(NAME_ATTR);
            // The tenant id comes from the file name, not from the XML; "abc.xml" gives "abc".
            String tenantId = StringUtils.substringBefore(xmlFile.getName(), ".xml");
            Credentials credentials;
            if (authMethod == ScimAuthMethod.BEARER) {
                credentials = BearerTokenCredentials.fromConfig(credentialsSaved);
            } else if (authMethod == ScimAuthMethod.BASIC) {
                credentials = BasicAuthCredentials.fromConfig(credentialsSaved);
            } else {
                credentials = NoCredentials.fromConfig(credentialsSaved);
            }
            return new ScimTenantConfig(tenantId, directoryName, credentials, authMethod, kind);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reloads unconditionally, even when the id is unchanged. The event list is then pruned to
     * matched tenants only, so events of a config without a directory are dropped too.
     */
    public void readState() {
        ScimConfigState state = readState(currentStateId());
        this.state.set(state);

        // update event handler with legal tenantIds
        List<String> tenantIds = state.getScimDirectories().map(d -> d.getTenantId());
        eventList.pruneTenants(tenantIds);
    }

    private File getTenantConfigFile(File configHomeDir, String tenantId) {
        return new File(configHomeDir, tenantId + ".xml");
    }

    private File getConfigHomeDir() {
        return new File(hostApp.getHomeDirectory(), "scim");
    }

    /**
     * The file is written first, which bumps the state id. Then the directory is renamed if it
     * exists, or created if not. Tenant name "Sales" gives "SCIM: Sales".
     */
    public void saveOrUpdate(ScimTenantConfig config) {
        persistScimTenantConfig(config);

        Option<Directory> maybeDirectory = scimHostApp.findDirectoryByTenantId(config.getTenantId());
        String directoryName = "SCIM: " + config.getTenantName();
        if (maybeDirectory.isDefined()) {
            Directory directory = maybeDirectory.get();
            scimHostApp.setDirectoryName(directory, directoryName);
        } else {
            scimHostApp.addDirectory(config.getTenantId(), directoryName, config.getKind());
        }
    }

    private void persistScimTenantConfig(ScimTenantConfig config) {
        File xmlFile = getTenantConfigFile(getConfigHomeDir(), config.getTenantId());
        // Creates the "scim" folder on the first save; the mkdirs result is not checked.
        xmlFile.getParentFile().mkdirs();

        try {
            // Nothing is parsed here; the builder only creates an empty document.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            Element element = document.createElement(SCIM_CONFIG_ELEMENT);
            element.setAttribute(KIND_ATTR, config.getKind().name());

            Credentials credentials = config.getCredentials();
            // Both the credentials string and the auth-method attribute come from the credentials
            // object, not from config.getScimAuthMethod().
            element.setAttribute(CREDENTIALS_ATTR, credentials.toConfig());

            element.setAttribute(NAME_ATTR, config.getTenantName());
            element.setAttribute(AUTH_METHOD_ATTR, credentials.getAuthMethod().toString());

            document.appendChild(element);
            persistDocument(xmlFile, document);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes to a temporary "_" file in the same folder and then moves it over the target. Readers
     * therefore see either the old file or the complete new one, and a temporary file never ends
     * in ".xml", so it is never read as a tenant.
     */
    private void persistDocument(File file, Document document) {
        try {
            // For example, "abc.xml" is written first as "_abc.xml.tmp".
            File tempFile = new File(file.getParentFile(), "_" + file.getName() + ".tmp");

            Transformer transformer = XmlSecurity.secureTransformer();
            OutputStream out = null;
            try {
                out = new FileOutputStream(tempFile);
                transformer.transform(new DOMSource(document), new StreamResult(out));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } finally {
                // The stream is closed before the move below, and a close error is ignored.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // The state id is bumped only after the new file is in place, so a reload triggered by
            // the new id reads the finished file.
            renameFile(tempFile, file);
            updateStateId();
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    private void renameFile(File sourceFile, File destFile) {
        try {
            // REPLACE_EXISTING lets an update overwrite the tenant's existing file.
            Files.move(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String getPluginAdminBase(HttpServletRequest request) {
        return request.getContextPath() + "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin";
    }

    public String getSCIMConfigUrl(HttpServletRequest request) {
        return getPluginAdminBase(request) + "/scim/";
    }

    public void deleteScimDirectoryAndTenantConfig(String tenantId) {
        File file = getTenantConfigFile(getConfigHomeDir(), tenantId);
        try {
            // If this throws FileNotFoundException, the catch only logs it, and neither the state
            // id nor the host directory is changed.
            FileUtils.forceDelete(file);
            updateStateId();
            scimHostApp.removeDirectoryByTenantId(tenantId);
        } catch (FileNotFoundException e) {
            log.info("Could not delete SCIM config file for tenant {}. Reason: {}", tenantId, e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void deleteInternalDirectory(long directoryId) {
        // Removes only the host directory, with no config file or state id change; this suits
        // directories found by findStaleInternalDirectories.
        scimHostApp.removeDirectoryById(directoryId);
    }

    public List<ScimProvisioningEvents.Item> getProvisioningEvents(String tenantId) {
        return eventList.getEvents(tenantId);
    }

    public void clearProvisioningEvents(String tenantId) {
        eventList.clear(tenantId);
    }

    public String nextId() {
        // Returns the remainder of a random long rendered in base 36, using digits 0-9 and letters
        // a-z.
        return Long.toString(random.nextLong() % Long.MAX_VALUE, 36);
    }

    public String nextPassword() {
        // Draws 50 random indexes into the 62-character alphabet and maps each one to its
        // character.
        StringBuilder password = random.ints(50, 0, PASSWORD_CHARS.length())
                .mapToObj(PASSWORD_CHARS::charAt)
                .collect(StringBuilder::new, StringBuilder::append, StringBuilder::append);
        return password.toString();
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("isScimEnabled", isScimEnabled());
        json.put("isScimBaseUrlEndpointEnabled", isScimBaseUrlEndpointEnabled());
        // Each tenant goes through ScimTenantConfig.asJson, which prints a marker instead of the
        // secret.
        json.put("scimTenantConfigs", getTenantConfigs().map(DebugInfo::asJson).toJavaList());
        return json;
    }

    /**
     * Keys into the global plugin settings; the state id key is what ties the cached snapshot to
     * the files on disk.
     */
    enum KEYS {
        SCIM_DIRECTORY_STATE_ID("no.obredor.scimDirectoryStateId"),
        SCIM_BASE_URL_SERVLET_ENABLED("no.obredor.scimServlet.enabled");

        final String key;

        KEYS(String key) {
            this.key = key;
        }
    }

    /**
     * Immutable snapshot built in one go by readState(String); each field is derived from the
     * configs and directories passed to the constructor.
     */
    private class ScimConfigState {

        private final String stateId;
        private final List<ScimTenantConfig> tenantConfigs;
        private final List<ScimDirectory> scimDirectories;
        private final Map<String, ScimServerSpi> spiMap;

        public ScimConfigState(String stateId,
                               List<ScimTenantConfig> tenantConfigs,
                               Map<String, Directory> internalDirectories) {
            this.stateId = stateId;
            this.tenantConfigs = tenantConfigs;
            // A config whose tenant id has no host directory gives none, and flatMap drops it, so
            // scimDirectories holds only matched pairs.
            this.scimDirectories = tenantConfigs.map(cfg ->
                    internalDirectories.get(cfg.getTenantId())
                            .map(dir -> new ScimDirectory(dir, cfg))).flatMap(Function.identity());
            // A new repository and AtlScimServerSpi are built per matched tenant on every snapshot
            // build, keyed by tenant id.
            this.spiMap = scimDirectories
                    .map(dir -> Tuple.of(dir.getConfig(), new AtlassianUserRepository(txTemplate, dir.getDirectory(), scimHostApp))
                            .map2(repository -> new AtlScimServerSpi(repository, dir.getConfig().getCredentials())))
                    .toMap(tup -> tup._1.getTenantId(), tup -> tup._2);
        }

        public Option<ScimServerSpi> getSpi(String tenantId) {
            return spiMap.get(tenantId);
        }

        public boolean isCurrent(String stateId) {
            // A null-aware comparison, so two null ids count as current.
            if (stateId == null) {
                return this.stateId == null;
            } else return stateId.equals(this.stateId);
        }

        public List<ScimDirectory> getScimDirectories() {
            return scimDirectories;
        }

        public List<ScimTenantConfig> getTenantConfigs() {
            return tenantConfigs;
        }
    }
}
