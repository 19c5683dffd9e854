// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package hoststub.crowd;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A directory instance over the users of one directory in the UserStore. The host's directory
 * kinds (internal, caching, delegated, remote Crowd) all read the same store here; a remote Crowd
 * directory's users are the ones its last synchronisation fetched from its server.
 */
public abstract class StoreBackedDirectory implements RemoteDirectory {
    protected final UserStore store;
    protected final Directory directory;
    private Map<String, String> attributes;

    protected StoreBackedDirectory(UserStore store, Directory directory) {
        this.store = store;
        this.directory = directory;
        this.attributes = new HashMap<>(directory.getAttributes());
    }

    @Override
    public long getDirectoryId() {
        return directory.getId();
    }

    @Override
    public User findUserByName(String name) throws UserNotFoundException, OperationFailedException {
        try {
            return store.findUser(directory.getId(), name);
        } catch (DirectoryNotFoundException e) {
            throw new OperationFailedException(e.getMessage(), e);
        }
    }

    @Override
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(attributes.keySet());
    }

    @Override
    public String getValue(String key) {
        return attributes.get(key);
    }

    @Override
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = new HashMap<>(attributes);
    }
}
