// Stand-in for the host's plug-in framework and security services, written for this project.
package hoststub.sal;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The host's installed plug-ins. */
public class StubPluginAccessor implements PluginAccessor {
    private final List<Plugin> plugins;

    public StubPluginAccessor(Collection<? extends Plugin> plugins) {
        this.plugins = List.copyOf(plugins);
    }

    @Override
    public Collection<Plugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    @Override
    public Plugin getPlugin(String key) {
        for (Plugin plugin : plugins) {
            if (plugin.getKey().equals(key)) {
                return plugin;
            }
        }
        return null;
    }
}
