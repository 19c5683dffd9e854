// Stand-in for the host's plug-in framework and security services, written for this project.
package hoststub.sal;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.metadata.PluginMetadataManager;

/** A plug-in is user-installed when it was made as such (StubPlugin); the host's own are not. */
public class StubPluginMetadataManager implements PluginMetadataManager {
    @Override
    public boolean isUserInstalled(Plugin plugin) {
        return plugin instanceof StubPlugin && ((StubPlugin) plugin).isUserInstalled();
    }
}
