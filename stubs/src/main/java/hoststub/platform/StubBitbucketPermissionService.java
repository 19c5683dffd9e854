// Stand-in for the host's permission service, written for this project; the plug-in calls none of its methods.
package hoststub.platform;

import com.atlassian.bitbucket.permission.PermissionService;

public class StubBitbucketPermissionService implements PermissionService {
}
