/*
 * Writes the saved update state straight into preferences, as a process that ended during an
 * install would leave it, together with a small game.apk. It then checks that creating and
 * starting MainActivity opens nothing, and that resume alone opens the installer for the saved
 * file.
 */
package com.example.chengyujielong;

import static com.example.chengyujielong.UpdateServer.updateFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A new process: an install that an earlier one left pending waits for the activity's foreground. */
@RunWith(RobolectricTestRunner.class)
public class PendingInstallRestoreTest {
    @Test
    public void pendingInstallOpensTheInstallerOnlyWhenTheActivityIsResumed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the grant in place, launchInstaller goes straight to ACTION_VIEW instead of the
        // settings screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = updateFile("game.apk");
        apk.getParentFile().mkdirs();
        // The contents are never checked; only the file itself is needed.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // commit writes synchronously, so the state is on disk before the activity is built.
        app.getSharedPreferences("chengyu-update-state-v1", 0).edit()
            .putBoolean("active", true)
            .putString("state", "installing")
            .putString("sourceUrl", "http://127.0.0.1:9/game.apk")
            .putString("fileName", "game.apk")
            .putBoolean("pendingInstall", true)
            .commit();

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create().start();
        // After create and start, nothing has been launched yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        activity.resume();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The URI's last segment is the file name, as uriFor builds it.
        assertEquals("game.apk", installer.getData().getLastPathSegment());
    }
}
