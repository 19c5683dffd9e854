// Stand-in for the host's user directory, written for this project from the plug-in's callers.
package hoststub.crowd;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.exception.DirectoryNotFoundException;

import java.util.List;

/** The host's CrowdDirectoryService over the UserStore. */
public class StoreCrowdDirectoryService implements CrowdDirectoryService {
    private final UserStore store;

    public StoreCrowdDirectoryService(UserStore store) {
        this.store = store;
    }

    @Override
    public List<Directory> findAllDirectories() {
        return store.getDirectories();
    }

    @Override
    public Directory findDirectoryById(long directoryId) {
        try {
            return store.getDirectory(directoryId);
        } catch (DirectoryNotFoundException e) {
            return null;
        }
    }

    @Override
    public Directory addDirectory(Directory directory) {
        return store.addDirectory(directory);
    }

    @Override
    public Directory updateDirectory(Directory directory) {
        try {
            return store.updateDirectory(directory);
        } catch (DirectoryNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public DirectorySynchronisationInformation getDirectorySynchronisationInformation(long directoryId)
            throws DirectoryNotFoundException {
        return store.getSynchronisationInformation(directoryId);
    }

    @Override
    public void synchroniseDirectory(long directoryId) {
        try {
            store.synchronise(directoryId);
        } catch (DirectoryNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
