/*
 * End-to-end tests that run the real activity, service and provider in Robolectric against
 * UpdateServer on loopback. Each test sets the install grant on the shadow package manager and
 * launches with the download extras. It then uses waitUntil, which idles the main looper, to wait
 * for status text, service starts or stops, or started activities. The tests cover the normal
 * path, a blank address, checksum failure, resuming after a cut answer, server and network errors,
 * the permission path, completion in the background, a missing installer, and a service with no
 * work.
 */
package com.example.chengyujielong;

import static com.example.chengyujielong.UpdateServer.launch;
import static com.example.chengyujielong.UpdateServer.read;
import static com.example.chengyujielong.UpdateServer.status;
import static com.example.chengyujielong.UpdateServer.updateFile;
import static com.example.chengyujielong.UpdateServer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication device = shadowOf(app);

    /**
     * Needs the install grant, or the first started activity would be the settings screen. The
     * status must show all 200,000 bytes in the installing state, and the installer Intent is
     * taken from the queue.
     */
    private Intent installerAfter(UpdateServer server, String expectedSha256) throws Exception {
        MainActivity activity = launch(server.url(), expectedSha256).get();
        // peek leaves the Intent queued so it can be returned below.
        waitUntil(() -> device.peekNextStartedActivity() != null);
        assertTrue(status(activity).contains("installing 100%（200000 / 200000 字节）"));
        return device.getNextStartedActivity();
    }

    @Test
    public void launchDownloadsWithProgressAndHandsTheApkToTheInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try (UpdateServer server = new UpdateServer()) {
            server.hold = new CountDownLatch(1);
            MainActivity activity = launch(server.url(), server.sha256()).get();
            // The held server has sent headers with a length of 200,000 but no body, so the status
            // stays at 0%.
            waitUntil(() -> status(activity).contains("downloading 0%（0 / 200000 字节）"));
            assertEquals(UpdateDownloadService.class.getName(), device.getNextStartedService().getComponent().getClassName());
            server.hold.countDown();
            waitUntil(() -> device.peekNextStartedActivity() != null);
            Intent installer = device.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("content", installer.getData().getScheme());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The bytes served through the content URI must equal the server's APK.
            assertArrayEquals(server.apk, read(installer.getData()));
            // No .part file may remain once the APK is handed over.
            assertFalse(updateFile("game.apk.part").exists());
        }
    }

    @Test
    public void blankAddressIsRefusedOnScreenAndAPlainLaunchStartsNothing() {
        // A whitespace-only address counts as missing: hasExtra is true, but start returns false.
        Intent blank = new Intent(app, MainActivity.class).putExtra("downloadUrl", "  ");
        assertTrue(status(Robolectric.buildActivity(MainActivity.class, blank).create().get()).contains("缺少更新下载地址"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The single check covers both launches, because neither started a service.
        assertNull(device.getNextStartedService());
    }

    @Test
    public void checksumMismatchDeletesBothFilesAndAnEmptyChecksumChecksNothing() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try (UpdateServer server = new UpdateServer()) {
            // Replacing the first two hex digits changes the expected hash, so verification fails.
            MainActivity activity = launch(server.url(), "00" + server.sha256().substring(2)).get();
            waitUntil(() -> status(activity).contains("错误代码：checksum"));
            waitUntil(() -> device.getNextStoppedService() != null);
            // Both the partial file and the finished file are deleted, and no installer opens.
            assertFalse(updateFile("game.apk.part").exists());
            assertFalse(updateFile("game.apk").exists());
            assertNull(device.getNextStartedActivity());
            // The same server is used again with an empty checksum, so the download is accepted
            // without a check. The empty answer queue now makes the server serve "range".
            assertArrayEquals(server.apk, read(installerAfter(server, "").getData()));
        }
    }

    @Test
    public void answerCutShortIsRetriedAndResumedFromThePartFile() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Each case: the server's answers in turn, then the Range header of each request (R: bytes=<part size>-).
        String[][] cases = {{"cut,range", ",R"}, {"cut,full", ",R"}, {"cut,416,full", ",R,"}};
        for (String[] resume : cases) {
            // "cut" sends half the APK and then fails the exchange, "range" honours the Range
            // header, "full" ignores it and returns 200, and "416" returns that status with no
            // body. In every case the installer must receive the exact APK.
            try (UpdateServer server = new UpdateServer(resume[0].split(","))) {
                assertArrayEquals(server.apk, read(installerAfter(server, server.sha256()).getData()));
                // Any non-zero start such as "bytes=100000-" becomes R, so the check does not
                // depend on how many bytes arrived before the cut. The empty entries mark requests
                // sent without Range, for example the one after the 416.
                assertEquals(resume[1], String.join(",", server.ranges).replaceAll("bytes=[1-9]\\d*-", "R"));
            }
        }
    }

    @Test
    public void serverErrorEndsAtOnceAndNetworkErrorsEndAfterFiveRetries() throws Exception {
        // "500" becomes an HTTP 500 with no body. The test expects error code server after exactly
        // one request, so there is no retry.
        try (UpdateServer server = new UpdateServer("500")) {
            MainActivity activity = launch(server.url(), "").get();
            waitUntil(() -> status(activity).contains("错误代码：server"));
            waitUntil(() -> device.getNextStoppedService() != null);
            assertEquals(1, server.ranges.size());
        }
        int closedPort;
        // Opening and closing a socket on port 0 yields a free port that nothing listens on, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        long started = System.currentTimeMillis();
        MainActivity activity = launch("http://127.0.0.1:" + closedPort + "/game.apk", "").get();
        waitUntil(() -> status(activity).contains("网络连接中断，请返回应用后继续下载。"));
        assertTrue(status(activity).contains("error 0%") && status(activity).contains("错误代码：network"));
        long elapsed = System.currentTimeMillis() - started;
        // The 45-second upper bound leaves 14 seconds for the refused connections and polling, and
        // it stays within waitUntil's 60-second limit.
        assertTrue("five retries wait 1+2+4+8+16 s: " + elapsed, elapsed >= 31_000L && elapsed < 45_000L);
    }

    @Test
    public void withoutPermissionSettingsOpenAndTheInstallerFollowsOnReturn() throws Exception {
        // Without the grant, launchInstaller opens the settings screen instead of the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        try (UpdateServer server = new UpdateServer()) {
            ActivityController<MainActivity> activity = launch(server.url(), server.sha256());
            waitUntil(() -> device.peekNextStartedActivity() != null);
            Intent settings = device.getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:com.example.chengyujielong", settings.getDataString());
            assertTrue(status(activity.get()).contains("permission_required"));
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            // No waitUntil follows, so the installer must start within the resume itself.
            activity.pause().resume();
            assertEquals(Intent.ACTION_VIEW, device.getNextStartedActivity().getAction());
        }
    }

    @Test
    public void downloadEndingInTheBackgroundOpensTheInstallerOnResume() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try (UpdateServer server = new UpdateServer()) {
            server.hold = new CountDownLatch(1);
            ActivityController<MainActivity> activity = launch(server.url(), server.sha256());
            // Pausing before releasing the server makes the download finish while the activity is
            // in the background.
            activity.pause();
            server.hold.countDown();
            waitUntil(() -> device.getNextStoppedService() != null);
            assertTrue(status(activity.get()).contains("installing 100%"));
            // The download has finished, but nothing may open until the activity is resumed.
            assertNull(device.getNextStartedActivity());
            activity.resume();
            assertEquals(Intent.ACTION_VIEW, device.getNextStartedActivity().getAction());
        }
    }

    @Test
    public void missingInstallerEndsInInstallerError() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // checkActivities makes startActivity throw ActivityNotFoundException when nothing
        // resolves the Intent, which reaches MainActivity's catch.
        device.checkActivities(true);
        try (UpdateServer server = new UpdateServer()) {
            MainActivity activity = launch(server.url(), server.sha256()).get();
            waitUntil(() -> status(activity).contains("错误代码：installer"));
            // After the installer error, no work remains active.
            assertFalse(UpdateManager.hasActiveWork());
        }
    }

    @Test
    public void serviceStartedWithNothingActiveGoesForegroundThenStops() {
        ServiceController<UpdateDownloadService> service = Robolectric.buildService(UpdateDownloadService.class).create();
        // With no saved state, onStartCommand still goes foreground, but it returns
        // START_NOT_STICKY and a stop request for the service follows.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(new Intent(), 0, 1));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(UpdateDownloadService.class.getName(), device.getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }
}
