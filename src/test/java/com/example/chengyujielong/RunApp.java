/*
 * Copies the update extras from system properties into a launch Intent, then loops until no work
 * and no service remain, 60 seconds pass, or the installer opens. Each pass idles the main looper
 * and delivers queued service starts and stops to a ServiceController. It then drains started
 * activities, answering the settings screen and the installer. Output is deduplicated per source.
 */
package com.example.chengyujielong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app in Robolectric, its host, and plays the device's part: it starts and stops the
 * service that the app asks for, stands in for the user on the unknown-sources screen and for the
 * system installer, and prints what the screen and the notification show and each activity the app
 * starts. Run by the README's command with -Dtest=RunApp; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication device = shadowOf(app);
    /**
     * Null while no service exists. It is created on the first start request and destroyed on a
     * stop request.
     */
    private ServiceController<UpdateDownloadService> service;
    /**
     * Holds the last line printed for each source, so repeats are suppressed.
     */
    private final Map<String, String> shown = new HashMap<>();

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(app, MainActivity.class);
        // Only properties that are set become extras. Without downloadUrl, nothing starts and the
        // screen stays empty.
        for (String name : new String[] {"downloadUrl", "apkFileName", "expectedSha256", "versionName"}) {
            if (System.getProperty(name) != null) {
                launch.putExtra(name, System.getProperty(name));
            }
        }
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).create();
        // The status view is the only child of the content frame, because MainActivity sets it as
        // the whole content view.
        TextView status = (TextView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        // The first text is printed before the listener exists, so it is not lost.
        print("屏幕", status.getText());
        status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable text) {
                print("屏幕", text);
            }
        });
        // A service requested during onCreate is created before the activity resumes.
        runServices();
        activity.start().postCreate(null).resume().visible();
        long end = System.currentTimeMillis() + 60_000L;
        boolean more = true;
        while (more) {
            // more is computed before the pass runs, so one more pass drains the final events
            // after work ends or the deadline passes. The settings branch forces another pass as
            // well.
            more = (UpdateManager.hasActiveWork() || service != null) && System.currentTimeMillis() < end;
            Thread.sleep(10L);
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            for (Intent started; (started = device.getNextStartedActivity()) != null; ) {
                print("启动", started.getAction() + " " + started.getData() + " " + started.getType());
                if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                    print("用户", "允许安装未知来源应用，返回应用");
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                    // Pausing and resuming stands in for returning from settings; onResume is
                    // where MainActivity tells UpdateManager it is in the foreground again.
                    activity.pause().resume();
                    more = true;
                } else if (Intent.ACTION_VIEW.equals(started.getAction())) {
                    install(started);
                    return;
                }
            }
        }
    }

    private void runServices() {
        for (Intent started; (started = device.getNextStartedService()) != null; ) {
            // The first start builds and creates the service. Later starts reuse it with the new
            // Intent, and each start runs onStartCommand.
            service = service == null
                ? Robolectric.buildService(UpdateDownloadService.class, started).create().startCommand(0, 1)
                : service.withIntent(started).startCommand(0, 1);
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            print("通知", Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TEXT), ""));
        }
        // The stop request is taken from the queue even when no service exists, so a stale request
        // cannot stop a later service.
        if (device.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    /**
     * Reads the APK through the content resolver, and so through UpdateFileProvider, as the
     * installer would. It prints the byte count and the lowercase hex SHA-256 for comparison with
     * expectedSha256.
     */
    private void install(Intent installer) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0L;
        try (InputStream input = app.getContentResolver().openInputStream(installer.getData())) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; size += read) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) {
            hex.append(String.format("%02x", value));
        }
        print("安装程序", "读取 " + size + " 字节，SHA-256 " + hex);
    }

    /**
     * Newlines become spaces and empty text is skipped. shown.put returns the previous line, so a
     * line identical to the last one for the same source is not printed, while the map still
     * updates.
     */
    private void print(String source, CharSequence text) {
        String line = text.toString().replace('\n', ' ');
        if (!line.isEmpty() && !line.equals(shown.put(source, line))) {
            System.out.println("[" + source + "] " + line);
        }
    }
}
