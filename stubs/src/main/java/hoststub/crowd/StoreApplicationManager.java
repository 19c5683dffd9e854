// Stand-in for the host's user directory, written for this project from the plug-in's callers.
package hoststub.crowd;

import com.atlassian.crowd.embedded.api.ApplicationFactory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationManagerException;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.model.application.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The host's one application, "crowd-embedded", and which directories it uses with which
 * operations. The internal directory is mapped to it from the start.
 */
public class StoreApplicationManager implements ApplicationManager, ApplicationService, ApplicationFactory {
    public static final String APPLICATION_NAME = "crowd-embedded";

    private final UserStore store;
    private final StoredApplication application = new StoredApplication(APPLICATION_NAME);

    public StoreApplicationManager(UserStore store) {
        this.store = store;
        application.mappings.put(UserStore.INTERNAL_DIRECTORY_ID,
                new DirectoryMapping(true, EnumSet.allOf(OperationType.class)));
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public Application findByName(String name) throws ApplicationNotFoundException {
        if (!APPLICATION_NAME.equals(name)) {
            throw new ApplicationNotFoundException("Application <" + name + "> does not exist");
        }
        return application;
    }

    @Override
    public void addDirectoryMapping(Application app, Directory directory, boolean allowAllToAuthenticate,
                                    OperationType... operationTypes)
            throws ApplicationNotFoundException, DirectoryNotFoundException {
        Set<OperationType> ops = EnumSet.noneOf(OperationType.class);
        ops.addAll(Arrays.asList(operationTypes));
        mapped(app).mappings.put(store.getDirectory(directory.getId()).getId(), new DirectoryMapping(allowAllToAuthenticate, ops));
    }

    @Override
    public void updateDirectoryMapping(Application app, Directory directory, boolean allowAllToAuthenticate,
                                       Set<OperationType> operationTypes)
            throws ApplicationNotFoundException, DirectoryNotFoundException {
        StoredApplication a = mapped(app);
        long id = store.getDirectory(directory.getId()).getId();
        if (!a.mappings.containsKey(id)) {
            throw new DirectoryNotFoundException("Directory <" + id + "> is not mapped to " + a.getName());
        }
        Set<OperationType> ops = EnumSet.noneOf(OperationType.class);
        ops.addAll(operationTypes);
        a.mappings.put(id, new DirectoryMapping(allowAllToAuthenticate, ops));
    }

    @Override
    public void removeDirectoryFromApplication(Directory directory, Application app) throws ApplicationManagerException {
        try {
            mapped(app).mappings.remove(directory.getId());
        } catch (ApplicationNotFoundException e) {
            throw new ApplicationManagerException(e.getMessage(), e);
        }
    }

    private StoredApplication mapped(Application app) throws ApplicationNotFoundException {
        if (app == null || !APPLICATION_NAME.equals(app.getName())) {
            throw new ApplicationNotFoundException("Application <" + (app == null ? null : app.getName()) + "> does not exist");
        }
        return application;
    }

    private static final class StoredApplication implements Application {
        private final String name;
        final Map<Long, DirectoryMapping> mappings = Collections.synchronizedMap(new LinkedHashMap<>());

        StoredApplication(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private static final class DirectoryMapping {
        final boolean allowAllToAuthenticate;
        final Set<OperationType> operations;

        DirectoryMapping(boolean allowAllToAuthenticate, Set<OperationType> operations) {
            this.allowAllToAuthenticate = allowAllToAuthenticate;
            this.operations = operations;
        }
    }
}
