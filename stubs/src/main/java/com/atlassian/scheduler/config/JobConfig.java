// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.scheduler.config;

import java.util.Objects;

/** Immutable: each with-method returns a new config. */
public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;
    private final RunMode runMode;

    private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule, RunMode runMode) {
        this.jobRunnerKey = Objects.requireNonNull(jobRunnerKey);
        this.schedule = schedule;
        this.runMode = runMode;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, Schedule.forInterval(0, null), RunMode.RUN_ONCE_PER_CLUSTER);
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, Objects.requireNonNull(schedule), runMode);
    }

    public JobConfig withRunMode(RunMode runMode) {
        return new JobConfig(jobRunnerKey, schedule, Objects.requireNonNull(runMode));
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public RunMode getRunMode() {
        return runMode;
    }
}
