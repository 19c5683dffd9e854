package org.obredor.atlaskerb.apiserver;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.springframework.stereotype.Component;

@Component
public class ApiServerConfManager {

    private final PluginSettings settings;
    private final HostApp hostApp;

    @Inject
    public ApiServerConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory, HostAppFactory hostAppFactory) {
        settings = pluginSettingsFactory.createGlobalSettings();
        this.hostApp = hostAppFactory.getInstance();
    }

    public ApiServerConfigState getConfig() {
        // The state id is null until setApiServerConfig has run once.
        return new ApiServerConfigState(
                (String)settings.get(KEYS.API_SERVER_STATE.key),
                isApiServerEnabled(),
                getApiServerListenAddress(),
                getApiServerPort()
        );
    }

    boolean isApiServerEnabled() {
        // Only the exact string "true" enables the server; a missing key means disabled.
        return "true".equals(settings.get(KEYS.API_SERVER_ENABLED.key));
    }

    int getApiServerPort() {
        String port = (String) settings.get(KEYS.API_SERVER_PORT.key);
        // A stored port that is not a number makes this throw NumberFormatException.
        return port == null ? hostApp.getDefaultApiServerPort() : Integer.parseInt(port);
    }

    String getApiServerListenAddress() {
        String address = (String) settings.get(KEYS.API_SERVER_ADDRESS.key);
        return address == null ? "0.0.0.0" : address;
    }

    public String getCrowdServerUrl() {
        return getServerUrl() + "/rest/";
    }

    public String getServerUrl() {
        String apiServerAddress = getApiServerListenAddress();
        // The wildcard address cannot be connected to, so the loopback address is used in the URL.
        if("0.0.0.0".equals(apiServerAddress)) {
            apiServerAddress = "127.0.0.1";
        }
        return "http://" + apiServerAddress + ":" + getApiServerPort();
    }

    public ApiServerConfigState setApiServerConfig(boolean enabled, String address, int port) {
        settings.put(KEYS.API_SERVER_ENABLED.key, Boolean.toString(enabled));
        settings.put(KEYS.API_SERVER_PORT.key, Integer.toString(port));
        settings.put(KEYS.API_SERVER_ADDRESS.key, address);

        // A new id is written on every save, even when the values are unchanged, so each save
        // makes ApiServer restart.
        String stateId = UUID.randomUUID().toString();
        settings.put(KEYS.API_SERVER_STATE.key, stateId);

        // Re-read from storage, so the returned state holds the stored strings, not the arguments.
        return getConfig();
    }

    public void restoreSettings(Properties props) {
        // Every key is removed first and written back only if present in props, so a key missing
        // from the backup ends up unset and its default applies.
        List.of(KEYS.values()).forEach((key) -> {
            String k = key.key;
            settings.remove(k);
            Option.of(props.getProperty(k)).peek((value) -> settings.put(k, value));
        });
    }

    public Map<String, String> getSettings() {
        Map<String, String> result = new HashMap<>();

        for (KEYS key : KEYS.values()) {
            Object value = settings.get(key.key);
            // Keys with no value or a non-string value are left out of the map.
            if (value instanceof String) {
                result.put(key.key, (String) value);
            }
        }

        return result;
    }

    private static enum KEYS {
        API_SERVER_ADDRESS("no.obredor.crowdApiServer.address"),
        API_SERVER_PORT("no.obredor.crowdApiServer.port"),
        API_SERVER_ENABLED("no.obredor.crowdApiServer.enabled"),
        API_SERVER_STATE("no.obredor.crowdApiServer.state");

        private final String key;

        KEYS(String key) {
            this.key = key;
        }
    }
}
