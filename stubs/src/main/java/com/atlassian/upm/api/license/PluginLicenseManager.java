// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    /** The plug-in's licence, or none when it has none. */
    Option<PluginLicense> getLicense();

    String getPluginKey();
}
