/*
 * Robolectric starts the app from its own manifest and checks the packaged name, version code and
 * name, the FileProvider mapping of the update cache directory, and the launcher drawable.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.Uri;
import androidx.core.content.FileProvider;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its own manifest and reads the resources aapt packaged. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
  @Test public void manifestAndResourcesLoad() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals("Altavan AI", app.getString(R.string.app_name));
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    assertEquals(26, info.versionCode);
    assertEquals("0.2.18-development", info.versionName);
    // The expected content URI shows that the authority maps the native-updates cache folder to
    // the path segment of the same name.
    File apk = new File(new File(app.getCacheDir(), "native-updates"), "ai-update-1.apk");
    Uri uri = FileProvider.getUriForFile(app, "com.altavan.ai.native-update-files", apk);
    assertEquals("content://com.altavan.ai.native-update-files/native-updates/ai-update-1.apk", uri.toString());
    assertTrue(app.getResources().getDrawable(R.drawable.ic_launcher_foreground, null) != null);
  }
}
