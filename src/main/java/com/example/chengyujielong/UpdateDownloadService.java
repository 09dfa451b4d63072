/*
 * A foreground service that holds the download notification. The static start and stop helpers
 * drive it, and the volatile running field lets updateNotification redraw the notification while
 * an instance exists. onStartCommand calls startForeground first, then tells UpdateManager the
 * service is ready. It returns START_STICKY only while UpdateManager reports active work, so the
 * system restarts it after the process dies only in that case.
 */
package com.example.chengyujielong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.format.Formatter;

/** Keeps the APK download alive in the background and shows its progress as a notification. */
public final class UpdateDownloadService extends Service {
    private static final String CHANNEL_ID = "chengyu-update";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. It is volatile because updateNotification can read
     * it from any thread.
     */
    private static volatile UpdateDownloadService running;

    static void start(Context context) {
        // startForegroundService obliges the service to call startForeground promptly, and
        // onStartCommand does this before anything else.
        context.startForegroundService(new Intent(context, UpdateDownloadService.class));
    }

    static void stop(Context context) {
        if (context != null) {
            context.stopService(new Intent(context, UpdateDownloadService.class));
        }
    }

    /**
     * Does nothing when no instance exists. It reuses NOTIFICATION_ID, so it replaces the
     * foreground notification in place.
     */
    static void updateNotification(String state, int percent, long downloaded, long total) {
        UpdateDownloadService service = running;
        if (service != null) {
            service.getSystemService(NotificationManager.class)
                .notify(NOTIFICATION_ID, service.buildNotification(state, percent, downloaded, total));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, "更新下载", NotificationManager.IMPORTANCE_LOW)
        );
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification("downloading", 0, 0L, 0L);
        // The overload that takes a foreground service type exists only from API level Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        UpdateManager.onServiceReady(this);
        // ServiceRestoreTest expects START_STICKY when the saved state is active; UpdateFlowTest
        // expects START_NOT_STICKY when nothing is active.
        return UpdateManager.hasActiveWork() ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The check keeps a stale instance from clearing the field after a newer instance has set
        // it.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so it cannot be bound.
        return null;
    }

    /**
     * "installing", "permission_required" and "error" get fixed texts. Any other state,
     * "downloading" included, shows progress and is the only ongoing case. For example, 50, 100000
     * and 200000 give "正在下载 50%（100 kB / 200 kB）". When total is 0 or less, the bar is
     * indeterminate and only the downloaded size is shown.
     */
    private Notification buildNotification(String state, int percent, long downloaded, long total) {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("成语填空更新");
        switch (state) {
            case "installing":
                return builder.setContentText("下载完成，正在打开安装程序。").build();
            case "permission_required":
                return builder.setContentText("请允许安装未知来源应用，然后返回继续安装。").build();
            case "error":
                return builder.setContentText("更新下载失败，请返回应用查看。").build();
            default:
                String size = Formatter.formatFileSize(this, downloaded);
                String text = total > 0L
                    ? "正在下载 " + percent + "%（" + size + " / " + Formatter.formatFileSize(this, total) + "）"
                    : "正在下载（" + size + "）";
                return builder.setContentText(text).setProgress(100, percent, total <= 0L).setOngoing(true).build();
        }
    }
}
