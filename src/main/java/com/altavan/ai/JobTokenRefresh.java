/*
 * Token callbacks for one read run, sharing single-element arrays with the code that created them:
 * refreshed allows one refresh per run, and currentToken receives the verified token. verified
 * stores the token, owner fingerprint and time in jobs under jobs.lock, only while the run is
 * still current.
 */
package com.altavan.ai;

import java.io.IOException;

class JobTokenRefresh implements DriveReaderProtocol.TokenRefresh {
      private final DriveReaderJobs jobs;
      private final boolean[] refreshed;
      private final String id, expectedOwner;
      private final long runOwner;
      private final String[] currentToken;
      JobTokenRefresh(DriveReaderJobs jobs, boolean[] refreshed, String id, long runOwner, String expectedOwner, String[] currentToken) {
        this.jobs = jobs;
        this.refreshed = refreshed; this.id = id; this.runOwner = runOwner;
        this.expectedOwner = expectedOwner; this.currentToken = currentToken;
      }
      // Only one refresh is attempted per read run.
      @Override public String refresh(String failedToken) throws Exception {
        // The flag is set before calling, so a refresh that fails still uses up the run's single
        // attempt.
        if (refreshed[0]) return null; refreshed[0] = true;
        return jobs.refreshForRead(id, runOwner, failedToken);
      }
      // Accepts the token only while the same run is still active for the expected account.
      @Override public void verified(String token, String owner) throws Exception {
        synchronized (jobs.lock) {
          // A closed or cancelled job, a newer epoch, another operation id or another account
          // throws IOException and leaves jobs unchanged.
          if (jobs.closed || jobs.cancel || runOwner != jobs.epoch || !jobs.running()
              || !id.equals(jobs.operation().get("id")) || !expectedOwner.equals(owner)) {
            throw new IOException();
          }
          jobs.token = token;
          jobs.tokenOwnerFingerprint = owner; jobs.tokenAt = jobs.clock.now(); currentToken[0] = token;
          jobs.connection = "ready"; jobs.message = "Google photo reading is ready.";
        }
      }
    }
