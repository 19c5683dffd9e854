// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.File;
import java.net.URI;
import java.util.Date;

/** The host's settings: base URL, platform id (jira, conf, bitbucket, fisheye, bamboo), home directory, name. */
public class StubApplicationProperties implements ApplicationProperties {
    private final String baseUrl;
    private final String platformId;
    private final File homeDirectory;
    private final String displayName;
    private final String version;
    private final String buildNumber;
    private final Date buildDate;

    public StubApplicationProperties(String baseUrl, String platformId, File homeDirectory, String displayName) {
        this(baseUrl, platformId, homeDirectory, displayName, "1.0.0", "1");
    }

    public StubApplicationProperties(String baseUrl, String platformId, File homeDirectory, String displayName,
                                     String version, String buildNumber) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.platformId = platformId;
        this.homeDirectory = homeDirectory;
        this.displayName = displayName;
        this.version = version;
        this.buildNumber = buildNumber;
        // The build date is the time this object was made, not the date of any real build. The
        // shorter constructor also reports the fixed version "1.0.0" and build number "1".
        this.buildDate = new Date();
    }

    /** ABSOLUTE and CANONICAL give the configured base URL, RELATIVE its path (the context path). */
    @Override
    public String getBaseUrl(UrlMode urlMode) {
        if (urlMode == UrlMode.RELATIVE) {
            String path = URI.create(baseUrl).getPath();
            return path == null ? "" : path;
        }
        return baseUrl;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getPlatformId() {
        return platformId;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    @Override
    public File getHomeDirectory() {
        return homeDirectory;
    }
}
