// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.scheduler.config;

import java.util.Objects;

/** Immutable: each with-method returns a new config. The run mode is accepted; the stand-in host is one node. */
public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;

    private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule) {
        this.jobRunnerKey = Objects.requireNonNull(jobRunnerKey);
        this.schedule = schedule;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, Schedule.forInterval(0, null));
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, Objects.requireNonNull(schedule));
    }

    public JobConfig withRunMode(RunMode runMode) {
        Objects.requireNonNull(runMode);
        return this;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
