/*
 * JSON body for a created snapshot, exposing only the id that SnapshotRestUtils derives from the
 * new zip file's name.
 */
package org.obredor.atlaskerb.rest.resource.api.snapshot;

import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.util.SnapshotRestUtils;

public class SnapshotCreatedResponseModel {

    private final String id;

    public SnapshotCreatedResponseModel(String createdSnapshotFilename) {
        this.id = SnapshotRestUtils.getIdFromZipFilename(createdSnapshotFilename);
    }

    @JsonProperty
    public String getId() {
        return id;
    }
}
