/*
 * Seeds the preferences and a .part file holding the first 100,000 bytes of the server's
 * 200,000-byte APK, then starts the service with no activity. The test expects START_STICKY and
 * exactly one request for the remaining bytes. While the server holds the body, the notification
 * must show 50%. After release, the full APK must be in place, the .part file gone, and the
 * notification showing the install text.
 */
package com.example.chengyujielong;

import static com.example.chengyujielong.UpdateServer.updateFile;
import static com.example.chengyujielong.UpdateServer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new process: the state an earlier one kept during a download comes back when Android restarts the sticky service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRestoreTest {
    @Test
    public void restartedServiceFinishesTheKeptDownloadWithRangeAndShowsItsProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (UpdateServer server = new UpdateServer()) {
            // The latch stops the server after it sends headers, so progress stays at 50% long
            // enough to be read.
            server.hold = new CountDownLatch(1);
            File part = updateFile("game.apk.part");
            part.getParentFile().mkdirs();
            // Arrays.copyOf truncates to the first 100,000 bytes, matching the saved "downloaded"
            // value.
            Files.write(part.toPath(), Arrays.copyOf(server.apk, 100_000));
            app.getSharedPreferences("chengyu-update-state-v1", 0).edit()
                .putBoolean("active", true)
                .putString("state", "downloading")
                .putString("sourceUrl", server.url())
                .putString("fileName", "game.apk")
                .putString("expectedSha256", server.sha256())
                .putString("versionName", "3.7")
                .putLong("downloaded", 100_000L)
                .commit();

            UpdateDownloadService service = Robolectric.buildService(UpdateDownloadService.class).create().get();
            // onStartCommand is called directly on the created service, and the saved active flag
            // makes it sticky.
            assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            waitUntil(() -> shadowOf(notifications).getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS) == 50);
            // 100,000 of 200,000 bytes gives 50%, which Formatter shows as 100 kB / 200 kB.
            assertEquals("正在下载 50%（100 kB / 200 kB）",
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
            server.hold.countDown();
            // The stop request marks the end of the download.
            waitUntil(() -> shadowOf(app).getNextStoppedService() != null);

            // One request only, starting at the size of the part file.
            assertEquals(Arrays.asList("bytes=100000-"), server.ranges);
            assertArrayEquals(server.apk, Files.readAllBytes(updateFile("game.apk").toPath()));
            assertFalse(part.exists());
            // Notification 1 is the service's NOTIFICATION_ID, now showing the installing text.
            assertEquals("下载完成，正在打开安装程序。",
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
