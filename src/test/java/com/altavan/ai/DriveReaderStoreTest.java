package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.AndroidKeyStoreStandIn;

/** The connection and journal outlive the jobs through the encrypted store, and erase-local removes them. */
@RunWith(RobolectricTestRunner.class)
public class DriveReaderStoreTest {
  @Before public void keystore() { AndroidKeyStoreStandIn.install(); }

  @Test public void keepsTheConnectionAcrossRestartsUntilErased() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    DriveReaderJobsTest.Auth auth = new DriveReaderJobsTest.Auth();
    DriveReaderJobs first = new DriveReaderJobs(new DriveReaderStore(app), auth, new DriveReaderJobsTest.Drive(),
        () -> 0, Executors.newSingleThreadExecutor());
    first.handle("POST", UserAiData.map("action", "start-google"), null);
    DriveReaderStore store = new DriveReaderStore(app);
    Map<String, Object> saved = store.load();
    assertEquals(true, saved.get("connected"));
    DriveReaderJobs second = new DriveReaderJobs(store, auth, new DriveReaderJobsTest.Drive(), () -> 0,
        Executors.newSingleThreadExecutor());
    second.restore();
    assertEquals("[begin true, begin false]", auth.calls.toString());
    assertEquals("ready", second.snapshot(null).get("connection"));
    second.eraseLocal();
    assertNull(store.load());
    assertFalse(new File(app.getNoBackupFilesDir(), "drive-reader-v1.enc").exists());
  }
}
