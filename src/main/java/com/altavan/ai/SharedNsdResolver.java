/*
 * Runs NSD resolves one at a time through a FIFO queue. All state changes run as scheduler tasks,
 * which in production are on the main looper, so waiting and active need no locks. Each attempt
 * gets a number, and a stored attempt count lets stale timeouts and callbacks from earlier
 * attempts be ignored. Callers tag requests with an owner so they can be cancelled. Their Current
 * check is repeated at enqueue, dequeue, start, callback and delivery, and once it is false the
 * listener is not called.
 */
package com.altavan.ai;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Serializes NSD resolve requests process-wide, one at a time, and bounds
 * each admitted attempt with a 10 s timeout.
 */
final class SharedNsdResolver {
  /**
   * Lets submit take any resolve function; the static resolve passes NsdManager.resolveService.
   */
  interface Resolver {
    void resolve(NsdServiceInfo service, NsdManager.ResolveListener listener);
  }
  interface Current { boolean valid(); }
  /**
   * waiting, active and each Request's fields must only be touched inside runnables given to this
   * scheduler.
   */
  interface Scheduler { void post(Runnable runnable); void later(Runnable runnable, long delayMs); }

  private final Scheduler scheduler;
  private final ArrayDeque<Request> waiting = new ArrayDeque<>();
  private Request active;

  SharedNsdResolver(Scheduler scheduler) { this.scheduler = scheduler; }

  static void resolve(
      NsdManager nsd,
      Object owner,
      NsdServiceInfo service,
      Current current,
      NsdManager.ResolveListener listener
  ) {
    // The shared instance is created on first use through the Holder class.
    Holder.instance.submit(owner, service, nsd::resolveService, current, listener);
  }

  static void cancel(Object owner) { Holder.instance.remove(owner); }

  void submit(
      Object owner,
      NsdServiceInfo service,
      Resolver resolver,
      Current current,
      NsdManager.ResolveListener listener
  ) {
    scheduler.post(() -> {
      if (!current.valid()) return;
      // Only queued requests count toward the cap of 32, so a 33rd waiting request fails at once
      // with FAILURE_MAX_LIMIT.
      if (waiting.size() >= 32) {
        listener.onResolveFailed(service, NsdManager.FAILURE_MAX_LIMIT);
        return;
      }
      waiting.add(new Request(owner, service, resolver, current, listener));
      pump();
    });
  }

  void remove(Object owner) {
    scheduler.post(() -> {
      Iterator<Request> queued = waiting.iterator();
      while (queued.hasNext()) if (queued.next().owner == owner) queued.remove();
      // The active slot is only marked done, not freed; it stays busy until its callback or
      // timeout runs finish, which then skips the listener.
      if (active != null && active.owner == owner) active.done = true;
    });
  }

  private void pump() {
    if (active != null) return;
    while (!waiting.isEmpty()) {
      Request next = waiting.remove();
      // Requests whose Current turned false while queued are dropped without any callback.
      if (next.current.valid()) { active = next; start(next); return; }
    }
  }

  private void start(Request request) {
    // A delayed retry may run after the request was finished or replaced; then it does nothing.
    if (active != request) return;
    if (request.done || !request.current.valid()) {
      active = null;
      pump();
      return;
    }
    int attempt = ++request.attempts;
    // Each attempt has its own 10 s timeout, which is ignored if a later attempt has started or
    // the request already finished.
    scheduler.later(() -> {
      if (active == request && request.attempts == attempt) finish(request, request.service, NsdManager.FAILURE_INTERNAL_ERROR);
    }, 10_000);
    try {
      request.resolver.resolve(request.service, new NsdManager.ResolveListener() {
        @Override public void onResolveFailed(NsdServiceInfo service, int errorCode) {
          scheduler.post(() -> {
            // Callbacks from an older attempt or for a request no longer active are discarded.
            if (active != request || request.attempts != attempt) return;
            if (request.done || !request.current.valid()
                || (errorCode != NsdManager.FAILURE_ALREADY_ACTIVE || attempt >= 4)) {
              finish(request, service, errorCode);
              return;
            }
            // Another resolve is still active; retry with a growing delay.
            scheduler.later(() -> start(request), 250L * attempt);
          });
        }
        @Override public void onServiceResolved(NsdServiceInfo service) {
          scheduler.post(() -> {
            if (active == request && request.attempts == attempt) finish(request, service, null);
          });
        }
      });
    } catch (RuntimeException ignored) {
      // A resolver that throws synchronously is reported as an internal error, and the queue moves
      // on.
      finish(request, request.service, NsdManager.FAILURE_INTERNAL_ERROR);
    }
  }

  private void finish(Request request, NsdServiceInfo service, Integer errorCode) {
    if (active != request) return;
    // active is cleared before the listener runs, so a listener that submits again is queued
    // behind, not blocked.
    active = null;
    try {
      if (!request.done && request.current.valid()) {
        if (errorCode == null) request.listener.onServiceResolved(service);
        else request.listener.onResolveFailed(service, errorCode);
      }
    } finally {
      // Even if the listener throws, the request is marked done and the next one starts.
      request.done = true;
      pump();
    }
  }

  private static final class Request {
    final Object owner;
    final NsdServiceInfo service;
    final Resolver resolver;
    final Current current;
    final NsdManager.ResolveListener listener;
    boolean done;
    /**
     * Counts started attempts; it is read by the timeout and callbacks to tell current from stale.
     */
    int attempts;
    Request(
        Object owner,
        NsdServiceInfo service,
        Resolver resolver,
        Current current,
        NsdManager.ResolveListener listener
    ) {
      this.owner = owner; this.service = service; this.resolver = resolver;
      this.current = current; this.listener = listener;
    }
  }

  private static final class Holder {
    static final Handler ui = new Handler(Looper.getMainLooper());
    static final SharedNsdResolver instance = new SharedNsdResolver(new Scheduler() {
      @Override public void post(Runnable runnable) { ui.post(runnable); }
      @Override public void later(Runnable runnable, long delayMs) { ui.postDelayed(runnable, delayMs); }
    });
  }
}
