/*
 * Tracks foreground state for a local health check and lets only one check run at a time. Every
 * resume, pause and close bumps an epoch that each ticket records, so complete can tell whether
 * the app left the foreground while the check ran.
 */
package com.altavan.ai;

final class NativeLocalHealthLifecycle {
  enum Completion { CURRENT, RECHECK, STALE }

  static final class Ticket {
    private final long epoch;

    private Ticket(long epoch) { this.epoch = epoch; }
  }

  private long epoch;
  private boolean foreground;
  private boolean closed;
  private Ticket inFlight;

  boolean resume() {
    if (closed || foreground) return false;
    foreground = true;
    epoch++;
    return true;
  }

  void pause() {
    if (!foreground) return;
    foreground = false;
    epoch++;
  }

  Ticket begin(boolean loopback) {
    if (closed || !foreground || !loopback || inFlight != null) return null;
    inFlight = new Ticket(epoch);
    return inFlight;
  }

  boolean owns(Ticket ticket) { return ticket != null && ticket == inFlight; }

  Completion complete(Ticket ticket) {
    if (!owns(ticket)) return Completion.STALE;
    inFlight = null;
    if (closed || !foreground) return Completion.STALE;
    // For example, begin at epoch 3, then pause (4) and resume (5) before completion, gives
    // RECHECK.
    return ticket.epoch == epoch ? Completion.CURRENT : Completion.RECHECK;
  }

  void close() {
    closed = true;
    foreground = false;
    epoch++;
    inFlight = null;
  }
}
