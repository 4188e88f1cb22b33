/*
 * Shuts an executor down and waits in one-day slices until it terminates, leaving the common pool
 * and already-terminated pools alone. An interrupt during waiting triggers one shutdownNow,
 * waiting continues, and the interrupt flag is restored afterwards.
 */
package com.altavan.ai;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorCloser {
  public static void close(ExecutorService pool) {
    if (pool == ForkJoinPool.commonPool()) return;
    if (pool.isTerminated()) return;
    pool.shutdown();
    boolean done = false; boolean stopped = false;
    while (!done) {
      try { done = pool.awaitTermination(1, TimeUnit.DAYS); }
      catch (InterruptedException interrupted) {
        if (!stopped) { pool.shutdownNow(); stopped = true; }
      }
    }
    if (stopped) Thread.currentThread().interrupt();
  }
}
