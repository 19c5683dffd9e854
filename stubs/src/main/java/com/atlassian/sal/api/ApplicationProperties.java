// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api;

import java.io.File;
import java.util.Date;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);

    String getDisplayName();

    String getPlatformId();

    String getVersion();

    Date getBuildDate();

    String getBuildNumber();

    File getHomeDirectory();
}
