// Stand-in for the host's plug-in framework and security services, written for this project.
package hoststub.sal;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;

/** An installed, enabled plug-in. */
public class StubPlugin implements Plugin {
    private final String key;
    private final String name;
    private final PluginInformation information;
    private final boolean userInstalled;

    public StubPlugin(String key, String name, String version, String vendorName, boolean userInstalled) {
        this.key = key;
        this.name = name;
        this.information = new PluginInformation(version, vendorName);
        this.userInstalled = userInstalled;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return information;
    }

    @Override
    public PluginState getPluginState() {
        // Always ENABLED here, whereas the plug-in framework reports each plug-in's current state,
        // such as disabled.
        return PluginState.ENABLED;
    }

    public boolean isUserInstalled() {
        return userInstalled;
    }
}
