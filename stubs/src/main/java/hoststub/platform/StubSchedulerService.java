// Stand-in for the host's scheduler, written for this project: runs registered job runners on an executor.
package hoststub.platform;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jobs run on a daemon executor at their schedule's first run time, then every interval. A job whose
 * runner is not registered when it fires is skipped for that run.
 */
public class StubSchedulerService implements SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(StubSchedulerService.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "hoststub-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    /**
     * Scheduled jobs live only in these in-memory maps and are lost when the process ends, unlike
     * cluster-wide jobs in the Atlassian scheduler, which the host keeps in its database.
     */
    private final Map<JobId, JobConfig> configs = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public JobId scheduleJobWithGeneratedId(JobConfig jobConfig) throws SchedulerServiceException {
        JobId jobId = JobId.of(UUID.randomUUID().toString());
        Schedule schedule = jobConfig.getSchedule();
        Date first = schedule.getFirstRunTime();
        long delay = first == null ? 0 : Math.max(0, first.getTime() - System.currentTimeMillis());
        Runnable task = () -> runJob(jobId, jobConfig);
        ScheduledFuture<?> future = schedule.getIntervalInMillis() > 0
                ? executor.scheduleAtFixedRate(task, delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS)
                : executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        jobs.put(jobId, future);
        configs.put(jobId, jobConfig);
        return jobId;
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        ScheduledFuture<?> future = jobs.remove(jobId);
        configs.remove(jobId);
        if (future != null) {
            future.cancel(false);
        }
    }

    /** The host's "Run now" of its scheduler page: runs the scheduled job of the runner key at once; null when none ran. */
    public JobRunnerResponse runNow(JobRunnerKey jobRunnerKey) {
        return configs.entrySet().stream().filter(job -> job.getValue().getJobRunnerKey().equals(jobRunnerKey)).findFirst()
                .map(job -> runJob(job.getKey(), job.getValue())).orElse(null);
    }

    private JobRunnerResponse runJob(JobId jobId, JobConfig jobConfig) {
        JobRunner runner = runners.get(jobConfig.getJobRunnerKey());
        if (runner == null) {
            log.warn("No job runner registered for {}, skipping job {}", jobConfig.getJobRunnerKey(), jobId);
            return null;
        }
        // This stub hands the runner an empty request with no job id, job config or start time,
        // unlike the Atlassian scheduler, whose JobRunnerRequest carries all three.
        JobRunnerRequest request = new JobRunnerRequest() {
        };
        try {
            JobRunnerResponse response = runner.runJob(request);
            log.debug("Job {} ({}) finished: {}", jobId, jobConfig.getJobRunnerKey(), response);
            return response;
        } catch (RuntimeException e) {
            log.error("Job " + jobId + " (" + jobConfig.getJobRunnerKey() + ") failed", e);
            return null;
        }
    }
}
