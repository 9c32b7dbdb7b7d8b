// Stand-in for Google Play services' Tasks: await returns the task's result or throws its failure.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class Tasks {
  private Tasks() {
  }

  /**
   * Timeout ignored; real await throws TimeoutException.
   */
  public static <T> T await(Task<T> task, long timeout, TimeUnit unit) throws ExecutionException {
    if (task.failure != null) throw new ExecutionException(task.failure);
    return task.result;
  }
}
