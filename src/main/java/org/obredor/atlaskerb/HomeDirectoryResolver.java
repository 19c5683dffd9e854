package org.obredor.atlaskerb;

import java.io.File;

/**
 * Tells where the host keeps its home directory, in which the uploaded keytab and the switch files
 * live. {@link org.obredor.atlaskerb.hostapp.HostAppFactory} sets one from the host adapter.
 */
public interface HomeDirectoryResolver {

    /**
     * The keytab and switch files are located under this directory.
     */
    File getHomeDirectory();
}
