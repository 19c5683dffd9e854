/*
 * Lazily loads the build version from the classpath resource build-info.properties and serves it
 * from a single shared instance.
 */
package org.obredor.atlaskerb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildInfoUtils {
    private final String version;

    private static BuildInfoUtils instance = null;

    /**
     * An IOException while loading is rethrown as unchecked, so that getInstance call fails, no
     * instance is stored, and the next call tries again.
     */
    private BuildInfoUtils() {
        try(InputStream is = getClass().getResourceAsStream("/build-info.properties")) {
            Properties buildInfo = new Properties();
            buildInfo.load(is);
            this.version = buildInfo.getProperty("build.version");
        } catch (IOException e) {
            throw new RuntimeException("Unable to read build info", e);
        }
    }

    public static BuildInfoUtils getInstance() {
        if(instance == null) {
            instance = new BuildInfoUtils();
        }

        return instance;
    }

    public String getVersion() {
        return this.version;
    }
}
