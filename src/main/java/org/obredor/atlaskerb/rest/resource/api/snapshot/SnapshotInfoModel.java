/*
 * Read-only JSON view of a SnapshotInfo for the snapshot listing. The constructor copies each
 * value from the SnapshotInfo once. It also adds an id derived from the file name, which clients
 * can pass to the restore endpoint, where ".zip" is appended again. Each getter is marked
 * @JsonProperty so that Jackson serialises it, and the models are not changed after construction.
 */
package org.obredor.atlaskerb.rest.resource.api.snapshot;

import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.SnapshotInfo;
import org.obredor.atlaskerb.rest.util.SnapshotRestUtils;

public class SnapshotInfoModel {

    private final String applicationName;
    private final String applicationVersion;
    private final String pluginVersion;
    private final String baseUrl;
    private final long timeMillis;
    private final String description;
    private final String filename;
    private final String id;
    private final boolean readable;

    public SnapshotInfoModel(SnapshotInfo snapshotInfoCreator) {
        this.applicationName = snapshotInfoCreator.getApplicationName();
        this.applicationVersion = snapshotInfoCreator.getApplicationVersion();
        this.pluginVersion = snapshotInfoCreator.getPluginVersion();
        this.baseUrl = snapshotInfoCreator.getBaseUrl();
        this.timeMillis = snapshotInfoCreator.getTimeMillis();
        this.description = snapshotInfoCreator.getDescription();
        this.filename = snapshotInfoCreator.getFilename();
        // readable records the value reported when the model was built, not at the time of
        // serialisation.
        this.readable = snapshotInfoCreator.isReadable();
        // The id is derived from the same file name stored above, so the two fields always agree.
        this.id = SnapshotRestUtils.getIdFromZipFilename(snapshotInfoCreator.getFilename());
    }

    @JsonProperty
    public String getApplicationName() {
        return applicationName;
    }

    @JsonProperty
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @JsonProperty
    public String getPluginVersion() {
        return pluginVersion;
    }

    @JsonProperty
    public String getBaseUrl() {
        return baseUrl;
    }

    @JsonProperty
    public long getTimeMillis() {
        return timeMillis;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getFilename() {
        return filename;
    }

    @JsonProperty
    public String getId() {
        return id;
    }

    @JsonProperty
    public boolean isReadable() {
        return readable;
    }


}
