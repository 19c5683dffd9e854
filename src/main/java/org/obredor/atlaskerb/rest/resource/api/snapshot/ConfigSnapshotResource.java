/*
 * Offers REST endpoints to list, create and restore configuration snapshots through
 * SnapshotService. Each handler runs inside ResponseUtils.sysadminOnly(userManager).wrap. Clients
 * see a snapshot as an id, which the response models derive from the zip file name through
 * SnapshotRestUtils, and restore turns an id back into a file name by appending ".zip". Listing
 * returns a SnapshotInfoModel for each snapshot, creation returns the new id, and restore returns
 * the restored id.
 */
package org.obredor.atlaskerb.rest.resource.api.snapshot;

import com.atlassian.plugin.PluginException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.control.Option;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONObject;
import org.obredor.atlaskerb.SnapshotInfo;
import org.obredor.atlaskerb.SnapshotService;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/config/snapshot/")
public class ConfigSnapshotResource {
    private final Logger log = LoggerFactory.getLogger(ConfigSnapshotResource.class);

    private final UserManager userManager;
    private final SnapshotService snapshotService;

    @Inject
    public ConfigSnapshotResource(@ComponentImport UserManager userManager, SnapshotService snapshotService) {
        this.userManager = userManager;
        this.snapshotService = snapshotService;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response doGet() {
        return ResponseUtils.sysadminOnly(userManager)
                .wrap(user -> {
                    List<SnapshotInfo> snapshots = snapshotService.getSnapshots();

                    List<SnapshotInfoModel> snapshotInfoModelList = snapshots.stream().map(SnapshotInfoModel::new).collect(Collectors.toList());
                    // This JSONObject exists only for the debug log line; the response body is the
                    // model list itself.
                    JSONObject debugJson = new JSONObject();
                    debugJson.put("snapshotInfo", snapshotInfoModelList);
                    log.info("Obredor SSO API Retrieving configuration snapshots");
                    log.debug(String.format("Obredor SSO API Listing available snapshots %s", debugJson.toString(4)));

                    return Response.ok(snapshotInfoModelList).build();
                });
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response doPost(
            @Context HttpServletRequest request,
            @DefaultValue("") @QueryParam("description") String snapshotInput
    ) {

        return ResponseUtils.sysadminOnly(userManager)
                .wrap(user -> {
                    // An absent description arrives as "" through @DefaultValue, and an empty one
                    // is replaced by snapshotService.filename().
                    String snapshotDescription = snapshotInput.isEmpty() ? snapshotService.filename() : snapshotInput;
                    File snapshot = snapshotService.createSnapshot(snapshotDescription);
                    log.info(String.format("Obredor SSO API Created snapshot via REST api %s", snapshot.getName()));
                    // The returned id comes from the created file's name, so it matches what the
                    // restore endpoint expects.
                    return Response.ok(new SnapshotCreatedResponseModel(snapshot.getName())).build();
                });
    }

    @Path("/restore/{id}")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response doPost(
            @Context HttpServletRequest request,
            @PathParam("id") String snapshotInput,
            @QueryParam("makeSnapshot") boolean makeSnapshot
    ) {
        return ResponseUtils.sysadminOnly(userManager)
                .wrap(user -> {
                    // For example, id "abc" looks up "abc.zip".
                    String snapshotFullName = snapshotInput + ".zip"; // full name as in the id + .zip suffix
                    JSONObject jsonObject = new JSONObject();
                    // The metadata may be null here; that case is handled only after the file
                    // checks below.
                    SnapshotInfo snapshot = snapshotService.findSnapshot(snapshotFullName);

                    jsonObject.put("snapshot", snapshot);

                    log.info(String.format("Obredor SSO API restoring snapshot %s", jsonObject.toString(4)));

                    // Checks run in order: a missing file returns 404, and an unreadable file
                    // throws a PluginException rather than returning a status.
                    Option<File> maybeSnapshotFile = snapshotService.getSnapshotFile(snapshotFullName);
                    if (maybeSnapshotFile.isEmpty()) {
                        log.error(String.format("Obredor SSO API restoring snapshot failed, file not found %s", snapshotFullName));
                        return Response.status(Status.NOT_FOUND).build();
                    }

                    File snapshotFile = maybeSnapshotFile.get();
                    if (!snapshotFile.canRead()) {
                        log.error(String.format("Obredor SSO API restoring snapshot failed, file not readable %s", snapshotFullName));
                        throw new PluginException(String.format("Can't read snapshot file %s", snapshotFullName));
                    }

                    // With no metadata found, the restore is not attempted and the call
                    // returns 404.
                    if (snapshot == null) {
                        log.error(String.format("Obredor SSO API restoring snapshot failed, metadata not found %s", snapshotFullName));
                        return Response.status(Status.NOT_FOUND).build();
                    }
                    // makeSnapshot is false when the query parameter is absent, since JAX-RS gives
                    // primitive booleans that default.
                    snapshotService.restoreFromFile(snapshotFile, makeSnapshot);

                    log.info(String.format("Obredor SSO API successfully restored snapshot %s", snapshotFullName));
                    return Response.ok(new SnapshotRestoredResponseModel(snapshotFile.getName())).build();
                });
    }
}
