/*
 * JSON body returned after a restore, carrying only the id that SnapshotRestUtils derives from the
 * restored snapshot file's name.
 */
package org.obredor.atlaskerb.rest.resource.api.snapshot;

import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.util.SnapshotRestUtils;

public class SnapshotRestoredResponseModel {

    private final String id;

    public SnapshotRestoredResponseModel(String snapshotFilename) {
        this.id = SnapshotRestUtils.getIdFromZipFilename(snapshotFilename);
    }

    @JsonProperty
    public String getId() {
        return id;
    }

}
