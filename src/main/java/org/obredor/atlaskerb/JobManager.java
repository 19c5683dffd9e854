/*
 * Spring bean that, once its properties are set, registers two job runners with the Atlassian
 * scheduler and schedules each on a fixed interval, then undoes both on destroy. Job ids and
 * runner keys are recorded in copy-on-write lists as they are created, so destroy() removes
 * exactly what was scheduled and registered. Both jobs run in local mode and first fire about 20
 * seconds after startup.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.obredor.atlaskerb.apiserver.ApiServerConfigJobRunner;
import org.obredor.atlaskerb.saml.cert.UpdateCertMetadataJobRunner;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class JobManager implements InitializingBean, DisposableBean {
  private final SchedulerService schedulerService;

  private final ApiServerConfigJobRunner apiServerConfigJobRunner;

  private final UpdateCertMetadataJobRunner updateCertMetadataJobRunner;

  private final List<JobId> scheduledJobIds = new CopyOnWriteArrayList<>();

  private final List<JobRunnerKey> registeredJobRunnerKeys = new CopyOnWriteArrayList<>();

  @Inject
  public JobManager(ApiServerConfigJobRunner apiServerConfigJobRunner, UpdateCertMetadataJobRunner updateCertMetadataJobRunner) {
    // The scheduler comes from the static component locator rather than injection, so it must
    // already be available when this bean is constructed.
    this.schedulerService = (SchedulerService) ComponentLocator.getComponent(SchedulerService.class);
    this.apiServerConfigJobRunner = apiServerConfigJobRunner;
    this.updateCertMetadataJobRunner = updateCertMetadataJobRunner;
  }

  @Override
  public void afterPropertiesSet() {
    scheduleApiServerConfigJob();
    scheduleSamlCertMetadataJob();
  }

  private void scheduleApiServerConfigJob() {
    JobRunnerKey jobRunnerKey = ApiServerConfigJobRunner.JOB_RUNNER_KEY;
    // The job runs every two minutes (120000 ms), with its first run 20000 ms after scheduling.
    Schedule schedule = Schedule.forInterval(TimeUnit.MINUTES.toMillis(2), new Date(System.currentTimeMillis() + 20_000L));

    scheduleJob(jobRunnerKey, schedule, apiServerConfigJobRunner);
  }

  private void scheduleSamlCertMetadataJob() {
    // 24 × 60 × 60 × 1000 = 86400000 ms, which is one day between runs.
    long twentyFourHoursInMillis = 86400000;
    Schedule schedule = Schedule.forInterval(twentyFourHoursInMillis, new Date(System.currentTimeMillis() + 20_000L));

    scheduleJob(UpdateCertMetadataJobRunner.JOB_RUNNER_KEY, schedule, updateCertMetadataJobRunner);
  }

  private void scheduleJob(JobRunnerKey jobRunnerKey, Schedule schedule, JobRunner jobRunner) {
    JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKey)
            .withSchedule(schedule)
            .withRunMode(RunMode.RUN_LOCALLY);

    // The key is recorded as soon as the runner is registered and before scheduling is attempted,
    // so destroy() still unregisters the runner even if scheduling then throws.
    schedulerService.registerJobRunner(jobRunnerKey, jobRunner);
    registeredJobRunnerKeys.add(jobRunnerKey);
    try {
      scheduledJobIds.add(schedulerService.scheduleJobWithGeneratedId(jobConfig));
    } catch (SchedulerServiceException e) {
      // A scheduling failure is rethrown unchecked, which aborts afterPropertiesSet and with it
      // the bean's startup.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void destroy() {
    // Jobs are unscheduled first and their runners unregistered afterwards, which reverses the
    // setup order.
    for(JobId scheduledJobId : scheduledJobIds) {
      schedulerService.unscheduleJob(scheduledJobId);
    }

    for(JobRunnerKey registeredJobRunnerKey : registeredJobRunnerKeys) {
      schedulerService.unregisterJobRunner(registeredJobRunnerKey);
    }
  }
}
