/*
 * Scheduler job that re-reads the stored API server settings and passes them to
 * ApiServer.configChanged, so the running server follows whatever was last saved. Because
 * configChanged ignores an unchanged state id, repeated runs do not restart Jetty.
 */
package org.obredor.atlaskerb.apiserver;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApiServerConfigJobRunner implements JobRunner {
    private final static Logger log = LoggerFactory.getLogger(ApiServerConfigJobRunner.class);
    /**
     * Class.toString adds a "class " prefix, so the key reads "class
     * org.obredor.atlaskerb.apiserver.ApiServerConfigJobRunner.job".
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(ApiServerConfigJobRunner.class.toString() + ".job");

    private final ApiServerConfManager apiServerConfManager;
    private final ApiServer apiServer;

    @Inject
    public ApiServerConfigJobRunner(ApiServerConfManager apiServerConfManager, ApiServer apiServer) {
        this.apiServerConfManager = apiServerConfManager;
        this.apiServer = apiServer;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            // A failed Jetty start is returned, not thrown, so it still yields success; only
            // thrown exceptions, such as a stop failure or an unparsable stored port, give a
            // failed response.
            apiServer.configChanged(apiServerConfManager.getConfig());
            return JobRunnerResponse.success();
        } catch (Exception e) {
            log.error("Exception updating API server state", e);
            return JobRunnerResponse.failed("Exception updating API server state: " + e.getClass() + ": " + e.getMessage());
        }
    }
}
