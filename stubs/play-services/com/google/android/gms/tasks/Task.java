// Stand-in for Google Play services' Task: the result or failure of work the stand-ins finish at
// once.
package com.google.android.gms.tasks;

public class Task<T> {
  final T result;
  final Exception failure;

  Task(T result, Exception failure) {
    this.result = result;
    this.failure = failure;
  }

  public static <T> Task<T> done(T result) { return new Task<>(result, null); }
}
