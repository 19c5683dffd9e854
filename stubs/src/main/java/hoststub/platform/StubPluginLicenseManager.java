// Stand-in for the host's app licence service, written for this project: answers that there is no licence.
package hoststub.platform;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * The plug-in has no licence. Only a test's own call to setLicense gives it one; nothing in the stand-ins
 * or the launcher calls it.
 */
public class StubPluginLicenseManager implements PluginLicenseManager {
    private final String pluginKey;
    private volatile PluginLicense license;

    public StubPluginLicenseManager(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    /** For tests only: sets the licence returned from now on (null takes it away again). */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
