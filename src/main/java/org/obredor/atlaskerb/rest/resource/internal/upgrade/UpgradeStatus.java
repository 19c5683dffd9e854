/*
 * Serves a GET endpoint under the status path that tells a system admin whether a configuration
 * migration is still pending and whether any upgrade step failed. The handler runs inside the
 * request-less sysadminOnly wrapper, so callers who fail the admin check get a bare 401, and an
 * exception from either manager becomes a logged 500.
 */
package org.obredor.atlaskerb.rest.resource.internal.upgrade;

import com.atlassian.sal.api.user.UserManager;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;

@Path("/status")
public class UpgradeStatus {
    private final UserManager userManager;
    private final KerbConfManager kerbConfManager;
    private final KssoUpgradeManager kssoUpgradeManager;

    public UpgradeStatus(UserManager userManager, KerbConfManager kerbConfManager, KssoUpgradeManager kssoUpgradeManager) {
        this.userManager = userManager;
        this.kerbConfManager = kerbConfManager;
        this.kssoUpgradeManager = kssoUpgradeManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchUpgradeStatus() {
        // The wrapper hands the block an empty tuple, which is ignored here. Both manager checks
        // run only after the admin check passes.
        return ResponseUtils.sysadminOnly(userManager).wrap(_u -> {
            Map<String, Object> upgradeData = new HashMap<>();
            upgradeData.put("isKssoConfigUpdateNeeded", kssoUpgradeManager.isKssoConfigMigrationNeeded());
            upgradeData.put("hasUpgradeFailures", kerbConfManager.hasUpgradeFailures());

            return Response.ok(upgradeData).build();
        });
    }
}
