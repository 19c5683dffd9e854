// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import java.util.Date;

public interface JobRunnerRequest {
    JobId getJobId();

    JobConfig getJobConfig();

    Date getStartTime();
}
