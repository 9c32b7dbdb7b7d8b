/*
 * Runs PhonePush.refresh per job on the PhonePush.TASKS executor, tracking each task by job id.
 * Results come back on the main thread, and onStopJob cancels the task.
 */
package ru.valviza.remote;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public final class PushRefreshJob extends JobService {
  private final Map<Integer, Future<?>> work = new HashMap<>();

  @Override
  public boolean onStartJob(JobParameters parameters) {
    // put runs on the main thread before the posted removal can, so the task is in the map when
    // its result arrives.
    work.put(parameters.getJobId(), PhonePush.TASKS.submit(() -> {
      // Only the rotation job passes true.
      boolean refreshed = PhonePush.refresh(this, parameters.getJobId() == PhonePush.ROTATION_JOB);
      new Handler(Looper.getMainLooper()).post(() -> {
        Future<?> task = work.remove(parameters.getJobId());
        // A false result asks the scheduler to retry.
        if (task != null && !task.isCancelled()) jobFinished(parameters, !refreshed);
      });
    }));
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    Future<?> task = work.remove(parameters.getJobId());
    if (task != null) task.cancel(true);
    // Asks for rescheduling only while push is enabled.
    return PhonePush.enabled(this);
  }
}
