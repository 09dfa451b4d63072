/*
 * Runs one background APK update download and hands the finished file to the installer, with all
 * progress kept in a single shared DownloadState guarded by LOCK. start() builds a DownloadRequest
 * and queues download() on a one-thread scheduled executor. download() streams the body into a
 * .part file while hashing it with SHA-256, reports progress through updateProgress(), and on
 * success renames the file and marks it pending install. Each lasting state change is saved to
 * SharedPreferences so restoreLocked() can resume after the process restarts. Activity lifecycle
 * calls and service callbacks decide when UpdateDownloadService runs and when a pending install is
 * launched.
 */
package com.example.chengyujielong;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members; the private constructor prevents instances, so every field below is
 * shared across the whole process.
 */
final class UpdateManager {
    /**
     * persistLocked() writes this preferences file and restoreLocked() reads it; clearing it wipes
     * every saved key at once.
     */
    private static final String PREFS_NAME = "chengyu-update-state-v1";
    /**
     * scheduleRetry() refuses once retryCount reaches this value; updateProgress() resets
     * retryCount whenever bytes arrive, so the limit counts consecutive failures that received no
     * data.
     */
    private static final int MAX_NETWORK_RETRIES = 5;
    /**
     * Guards every mutable static field; methods whose names end in Locked assume the caller
     * already holds it.
     */
    private static final Object LOCK = new Object();
    /**
     * A single thread means two download() runs never overlap, and delayed retries queue on the
     * same thread.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(
        runnable -> new Thread(runnable, "chengyu-apk-update")
    );

    /**
     * Stays null until an activity binds or the service reports ready; persist, clear and restore
     * do nothing while it is null.
     */
    private static Context applicationContext;
    /**
     * Weak so a destroyed activity can be collected; dispatchSnapshot() and the install path skip
     * UI work when it is cleared.
     */
    private static WeakReference<MainActivity> activityReference = new WeakReference<>(null);
    /**
     * Replaced wholesale by start() and restoreLocked(); code outside the lock reads it only
     * through copy().
     */
    private static DownloadState state = new DownloadState();
    /**
     * True from start(), restore or a scheduled retry until the download succeeds or fails for
     * good; start() uses it to refuse a second concurrent download.
     */
    private static boolean taskRunning;
    /**
     * Makes restoreLocked() run once per process, even when nothing was saved.
     */
    private static boolean restored;
    /**
     * Gate for maybeLaunchPendingInstall(): the installer is opened only while a bound activity is
     * in the foreground.
     */
    private static boolean foreground;

    private UpdateManager() {}

    /**
     * Binds without setting foreground, so no installer launch happens here; it only pushes the
     * current state to the new activity.
     */
    static void attach(MainActivity activity) {
        bind(activity, false);
        dispatchSnapshot();
    }

    /**
     * Marks the activity foreground, keeps the service alive while work remains, then pushes state
     * before trying a pending install so the UI sees the state first.
     */
    static void onForeground(MainActivity activity) {
        bind(activity, true);
        boolean shouldKeepService;
        synchronized (LOCK) {
            shouldKeepService = taskRunning || state.pendingInstall;
        }
        if (shouldKeepService) {
            UpdateDownloadService.start(activity);
        }
        dispatchSnapshot();
        maybeLaunchPendingInstall(activity);
    }

    /**
     * The service can come up before any activity binds, so its context is taken to allow restore;
     * unlike the lifecycle calls, a waiting-for-permission state also keeps the service here.
     */
    static void onServiceReady(Context context) {
        boolean shouldKeepService;
        synchronized (LOCK) {
            if (applicationContext == null && context != null) {
                applicationContext = context.getApplicationContext();
            }
            restoreLocked();
            shouldKeepService = taskRunning
                || state.pendingInstall
                || STATE_WAITING_PERMISSION.equals(state.state);
        }
        // Nothing is downloading or waiting, so the service stops itself.
        if (!shouldKeepService) {
            UpdateDownloadService.stop(context);
        }
        dispatchSnapshot();
    }

    /**
     * Clears foreground only when this is the bound activity, so a stale activity pausing after a
     * newer one attached changes nothing; the service keeps the download alive in the background.
     */
    static void onBackground(MainActivity activity) {
        boolean shouldKeepService;
        synchronized (LOCK) {
            if (activityReference.get() == activity) {
                foreground = false;
            }
            shouldKeepService = taskRunning || state.pendingInstall;
        }
        if (shouldKeepService) {
            UpdateDownloadService.start(activity);
        }
    }

    /**
     * Only the currently bound activity can unbind; the download itself keeps running.
     */
    static void detach(MainActivity activity) {
        synchronized (LOCK) {
            if (activityReference.get() == activity) {
                activityReference = new WeakReference<>(null);
                foreground = false;
            }
        }
    }

    /**
     * Returns false only for a blank URL; returns true both when a new download is queued and when
     * one is already running, in which case the new arguments are ignored.
     */
    static boolean start(
        MainActivity activity,
        String downloadUrl,
        String apkFileName,
        String expectedSha256,
        String versionName
    ) {
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            return false;
        }

        final DownloadRequest request;
        synchronized (LOCK) {
            bindLocked(activity, true);
            restoreLocked();
            if (taskRunning) {
                UpdateDownloadService.start(activity);
                return true;
            }

            // Both the .part file and the final APK are named from the sanitized name, matching
            // what download() builds from the request.
            String safeName = safeApkFileName(apkFileName);
            File updateDirectory = updateDirectoryLocked();
            File partFile = new File(updateDirectory, safeName + ".part");
            File completedApk = new File(updateDirectory, safeName);
            // Resumes only when URL and name match the saved state and partial bytes exist;
            // otherwise leftovers are deleted so download() starts from byte zero, for example
            // when a newer version's URL arrives.
            boolean canResume = state.sourceUrl != null
                && state.sourceUrl.equals(downloadUrl)
                && safeName.equals(state.fileName)
                && partFile.exists();

            if (!canResume) {
                deleteQuietly(partFile);
                deleteQuietly(completedApk);
            }

            // Progress fields start at zero even when resuming; download() reads the real offset
            // from the .part file length.
            state = new DownloadState();
            state.state = STATE_DOWNLOADING;
            state.sourceUrl = downloadUrl;
            state.fileName = safeName;
            state.expectedSha256 = expectedSha256 == null ? "" : expectedSha256.trim();
            state.versionName = versionName == null ? "" : versionName.trim();
            state.pendingInstall = false;
            state.retryCount = 0;
            taskRunning = true;
            // Saved before the task is queued so a process restart mid-download can resume it.
            persistLocked();
            // Snapshot taken under the lock; download() and its retries work from these fixed
            // values, never from the mutable state.
            request = new DownloadRequest(
                applicationContext,
                state.sourceUrl,
                state.fileName,
                state.expectedSha256,
                state.versionName
            );
        }

        // Service start and dispatch happen outside the lock, since they call into other
        // components.
        UpdateDownloadService.start(activity);
        dispatchSnapshot();
        EXECUTOR.execute(() -> download(request));
        return true;
    }

    /**
     * Saves the waiting state so a restart keeps it, sets pendingInstall only when a file was
     * given, and stops the service because nothing downloads while settings are open.
     */
    static void onInstallPermissionRequired(MainActivity activity, File apkFile) {
        synchronized (LOCK) {
            if (apkFile != null) {
                state.pendingInstall = true;
            }
            state.state = STATE_WAITING_PERMISSION;
            state.message = "请允许“成语填空”安装未知来源应用，然后返回继续安装。";
            state.errorCode = "install_permission";
            persistLocked();
        }
        dispatchSnapshot();
        stopDownloadService();
        activity.openInstallPermissionSettings();
    }

    /**
     * Clears saved state, so after a restart nothing is restored and the user must start the
     * update again.
     */
    static void onInstallerError(String message) {
        synchronized (LOCK) {
            state.state = STATE_ERROR;
            state.pendingInstall = false;
            state.errorCode = "installer";
            state.message = "无法打开安装程序，请稍后重试。";
            clearPersistedLocked();
        }
        dispatchSnapshot();
        stopDownloadService();
    }

    private static void bind(MainActivity activity, boolean isForeground) {
        synchronized (LOCK) {
            bindLocked(activity, isForeground);
            restoreLocked();
        }
    }

    /**
     * Only ever sets foreground to true; onBackground() and detach() are the places that clear it.
     */
    private static void bindLocked(MainActivity activity, boolean isForeground) {
        applicationContext = activity.getApplicationContext();
        activityReference = new WeakReference<>(activity);
        if (isForeground) {
            foreground = true;
        }
    }

    /**
     * Runs once per process. If saved state is active and has a file name, it replaces the
     * in-memory state; an interrupted download is resumed, while a pending install or a
     * waiting-permission state is only restored for later handling.
     */
    private static void restoreLocked() {
        if (restored || applicationContext == null) {
            return;
        }
        restored = true;
        SharedPreferences preferences = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!preferences.getBoolean("active", false)) {
            return;
        }

        DownloadState restoredState = new DownloadState();
        // A missing state key is treated as an interrupted download.
        restoredState.state = preferences.getString("state", STATE_DOWNLOADING);
        restoredState.sourceUrl = preferences.getString("sourceUrl", "");
        restoredState.fileName = preferences.getString("fileName", "");
        restoredState.expectedSha256 = preferences.getString("expectedSha256", "");
        restoredState.versionName = preferences.getString("versionName", "");
        restoredState.pendingInstall = preferences.getBoolean("pendingInstall", false);
        restoredState.percent = preferences.getInt("percent", 0);
        restoredState.downloaded = preferences.getLong("downloaded", 0L);
        restoredState.total = preferences.getLong("total", 0L);
        restoredState.retryCount = preferences.getInt("retryCount", 0);
        // Without a file name the saved data is unusable, so the default idle state is kept.
        if (restoredState.fileName.isEmpty()) {
            return;
        }
        state = restoredState;

        // Saved names are already sanitized, so safeApkFileName() leaves them unchanged here.
        File apkFile = new File(updateDirectoryLocked(), safeApkFileName(state.fileName));
        // A finished APK awaiting install must not trigger a new download;
        // maybeLaunchPendingInstall() picks it up once an activity is in the foreground.
        if (state.pendingInstall && apkFile.exists()) {
            return;
        }
        // Resumes an interrupted download; download() continues from the existing .part file
        // length.
        if (STATE_DOWNLOADING.equals(state.state) && !state.sourceUrl.isEmpty()) {
            taskRunning = true;
            DownloadRequest request = new DownloadRequest(
                applicationContext,
                state.sourceUrl,
                state.fileName,
                state.expectedSha256,
                state.versionName
            );
            EXECUTOR.execute(() -> download(request));
        }
    }

    /**
     * getExternalFilesDir() returns null when external storage is unavailable, so the cache
     * directory is used instead; download() makes the same choice with the request's context.
     */
    private static File updateDirectoryLocked() {
        File directory = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return directory == null ? applicationContext.getCacheDir() : directory;
    }

    /**
     * Copies state under the lock and calls out without it. Idle state is never sent, so neither
     * the notification nor the UI sees the initial default state.
     */
    private static void dispatchSnapshot() {
        MainActivity activity;
        DownloadState copy;
        synchronized (LOCK) {
            activity = activityReference.get();
            copy = state.copy();
        }
        if (STATE_IDLE.equals(copy.state)) {
            return;
        }
        // The notification is updated even with no activity bound, which keeps background progress
        // visible.
        UpdateDownloadService.updateNotification(copy.state, copy.percent, copy.downloaded, copy.total);
        if (activity == null) {
            return;
        }
        activity.postUpdateEvent(
            copy.state,
            copy.percent,
            copy.downloaded,
            copy.total,
            copy.message,
            copy.errorCode,
            copy.versionName
        );
    }

    /**
     * Clamps percent to 0..99 so 100 appears only after the file is verified and renamed.
     * receivedData resets the retry count, and each call persists, so callers throttle it.
     */
    private static void updateProgress(int percent, long downloaded, long total, boolean receivedData) {
        synchronized (LOCK) {
            state.state = STATE_DOWNLOADING;
            state.percent = Math.max(0, Math.min(99, percent));
            state.downloaded = Math.max(0L, downloaded);
            state.total = Math.max(0L, total);
            if (receivedData) {
                state.retryCount = 0;
            }
            state.message = "";
            state.errorCode = "";
            persistLocked();
        }
        dispatchSnapshot();
    }

    /**
     * Performs one download attempt: resume from the .part file, verify the hash, rename to the
     * final APK, then try to install. Network and timeout failures go through scheduleRetry();
     * other failures end in the error state.
     */
    private static void download(DownloadRequest request) {
        HttpURLConnection connection = null;
        File partFile = null;
        File completedApk = null;
        try {
            // Repeats updateDirectoryLocked()'s choice without taking the lock, using the context
            // captured in the request.
            File directory = request.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) {
                directory = request.context.getCacheDir();
            }
            if (!directory.exists() && !directory.mkdirs()) {
                throw new UpdateException("file", "无法创建更新下载目录");
            }

            partFile = new File(directory, request.fileName + ".part");
            completedApk = new File(directory, request.fileName);
            // Bytes already on disk are hashed first, so the final digest covers the whole file
            // and not just this session's part.
            long downloaded = partFile.exists() ? partFile.length() : 0L;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (downloaded > 0L) {
                updateDigest(partFile, digest);
            }

            // A second pass happens only after a 416 reset, and by then the offset is zero.
            for (int attempt = 0; attempt < 2; attempt++) {
                long total = 0L;
                boolean appendToFile = false;
                connection = (HttpURLConnection) new URL(request.sourceUrl).openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "ChengYuTianKong/3.6");
                if (downloaded > 0L) {
                    // Asks the server for the rest of the file; with 1,048,576 bytes on disk the
                    // header is "bytes=1048576-".
                    connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                }

                int status = connection.getResponseCode();
                // Range not satisfiable: drop the partial file and start over.
                if (status == 416 && downloaded > 0L) {
                    // The connection is nulled so the finally block does not disconnect it again;
                    // the hash restarts along with the file.
                    connection.disconnect();
                    connection = null;
                    deleteQuietly(partFile);
                    downloaded = 0L;
                    digest = MessageDigest.getInstance("SHA-256");
                    continue;
                }
                // Any other non-2xx status maps to the server code, which isRetryable() does not
                // retry.
                if (status < 200 || status >= 300) {
                    throw new UpdateException("server", "更新服务器暂时不可用");
                }

                // Appends only on a 206 reply; a 200 to a range request carries the whole body, so
                // the offset resets and FileOutputStream truncates the file.
                appendToFile = downloaded > 0L && status == HttpURLConnection.HTTP_PARTIAL;
                if (!appendToFile) {
                    downloaded = 0L;
                    digest = MessageDigest.getInstance("SHA-256");
                }
                // For a 206 the content length counts only the remaining bytes: 4,000,000 on disk
                // plus 6,000,000 remaining gives total 10,000,000 and a starting percent of 40. An
                // unknown length (-1) leaves total at 0 and percent at 0.
                long remaining = connection.getContentLengthLong();
                if (remaining > 0L) {
                    total = remaining + (appendToFile ? downloaded : 0L);
                }

                int percent = total > 0L ? (int) Math.min(99L, downloaded * 100L / total) : 0;
                // Passes false so reconnecting alone does not reset the retry count.
                updateProgress(percent, downloaded, total, false);
                try (
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    FileOutputStream output = new FileOutputStream(partFile, appendToFile)
                ) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    int lastPercent = -1;
                    long lastProgressTime = 0L;
                    while ((read = input.read(buffer)) != -1) {
                        // Write failures become the file code and are not retried, while read
                        // IOExceptions later map to network and are.
                        try {
                            output.write(buffer, 0, read);
                        } catch (IOException exception) {
                            throw new UpdateException("file", "无法写入安装包");
                        }
                        digest.update(buffer, 0, read);
                        downloaded += read;
                        percent = total > 0L ? (int) Math.min(99L, downloaded * 100L / total) : 0;
                        long now = System.currentTimeMillis();
                        // Throttles progress and persistence to percent changes or every 250 ms,
                        // instead of once per 16 KiB chunk.
                        if (percent != lastPercent || now - lastProgressTime >= 250L) {
                            updateProgress(percent, downloaded, total, true);
                            lastPercent = percent;
                            lastProgressTime = now;
                        }
                    }
                    output.flush();
                }

                // Compared ignoring case; an empty expected checksum skips verification entirely.
                String actualChecksum = toHex(digest.digest());
                if (!request.expectedSha256.isEmpty()
                    && !actualChecksum.equalsIgnoreCase(request.expectedSha256)) {
                    deleteQuietly(partFile);
                    deleteQuietly(completedApk);
                    throw new UpdateException("checksum", "安装包校验失败");
                }

                // The old APK is removed first because renameTo() can fail when the target exists.
                if (completedApk.exists() && !completedApk.delete()) {
                    deleteQuietly(partFile);
                    deleteQuietly(completedApk);
                    throw new UpdateException("file", "无法替换旧的安装包");
                }
                if (!partFile.renameTo(completedApk)) {
                    deleteQuietly(partFile);
                    deleteQuietly(completedApk);
                    throw new UpdateException("file", "无法保存安装包");
                }

                // taskRunning becomes false but pendingInstall stays true, so persistLocked()
                // still saves the state and a restart can install the file.
                synchronized (LOCK) {
                    taskRunning = false;
                    state.state = STATE_INSTALLING;
                    state.percent = 100;
                    state.downloaded = downloaded;
                    state.total = total;
                    state.pendingInstall = true;
                    state.retryCount = 0;
                    state.message = "下载完成，正在打开安装程序。";
                    state.errorCode = "";
                    persistLocked();
                }
                dispatchSnapshot();

                // The install attempt needs a bound activity; maybeLaunchPendingInstall() also
                // requires it to be in the foreground.
                MainActivity activity;
                synchronized (LOCK) {
                    activity = activityReference.get();
                }
                maybeLaunchPendingInstall(activity);
                stopDownloadService();
                return;
            }

            throw new UpdateException("network", "网络连接中断");
        } catch (Exception exception) {
            // Walks the exception's cause chain to classify the failure.
            String errorCode = errorCode(exception);
            // Only network and timeout failures are retried, and only while scheduleRetry()
            // accepts the request.
            if (isRetryable(errorCode) && scheduleRetry(request)) {
                return;
            }
            synchronized (LOCK) {
                taskRunning = false;
                state.state = STATE_ERROR;
                state.percent = 0;
                // Reports the bytes still on disk; the .part file is kept here, so a later start()
                // with the same URL and name resumes from it.
                state.downloaded = partFile != null && partFile.exists() ? partFile.length() : 0L;
                state.total = 0L;
                state.pendingInstall = false;
                state.errorCode = errorCode;
                state.message = messageForCode(errorCode);
                // An error is not saved, so a restart does not restore it.
                clearPersistedLocked();
            }
            dispatchSnapshot();
            stopDownloadService();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Feeds an existing file into the digest in 16 KiB chunks, continuing the same hash the
     * download then extends.
     */
    private static void updateDigest(File apkFile, MessageDigest digest) throws IOException {
        try (InputStream input = new BufferedInputStream(new FileInputStream(apkFile))) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
    }

    /**
     * Installs only when an activity is in the foreground and a named file is pending. A missing
     * file becomes an error; missing permission moves to the waiting state; otherwise pending
     * state is cleared and the installer is launched.
     */
    private static void maybeLaunchPendingInstall(MainActivity activity) {
        if (activity == null) {
            return;
        }
        File apkFile;
        boolean openSettings = false;
        synchronized (LOCK) {
            if (!foreground || !state.pendingInstall || state.fileName.isEmpty()) {
                return;
            }
            apkFile = new File(updateDirectoryLocked(), state.fileName);
            // The APK vanished after the download, so the pending install is abandoned and saved
            // state cleared.
            if (!apkFile.exists()) {
                state.state = STATE_ERROR;
                state.pendingInstall = false;
                state.errorCode = "file";
                state.message = messageForCode("file");
                clearPersistedLocked();
                dispatchSnapshot();
                stopDownloadService();
                return;
            }
            // Settings open only on the first move into the waiting state, so each later
            // foreground call does not reopen them.
            if (!activity.canInstallPackages()) {
                openSettings = !STATE_WAITING_PERMISSION.equals(state.state);
                state.state = STATE_WAITING_PERMISSION;
                state.errorCode = "install_permission";
                state.message = messageForCode("install_permission");
                persistLocked();
                dispatchSnapshot();
            } else {
                // Pending state and saved prefs are cleared before launching, so a restart does
                // not launch the installer again.
                state.pendingInstall = false;
                state.state = STATE_INSTALLING;
                state.message = "下载完成，正在打开安装程序。";
                state.errorCode = "";
                clearPersistedLocked();
            }
        }

        if (openSettings) {
            activity.openInstallPermissionSettings();
            stopDownloadService();
            return;
        }
        // Permission is checked again outside the lock; this is also how the already-waiting case
        // returns without opening settings or the installer.
        if (!activity.canInstallPackages()) {
            return;
        }
        dispatchSnapshot();
        activity.launchInstaller(apkFile);
        stopDownloadService();
    }

    /**
     * Uses the same active rule as hasActiveWork(); inactive state clears the file, so
     * restoreLocked() finds active false.
     */
    private static void persistLocked() {
        if (applicationContext == null) {
            return;
        }
        boolean active = taskRunning
            || state.pendingInstall
            || STATE_WAITING_PERMISSION.equals(state.state);
        SharedPreferences.Editor editor = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (!active) {
            editor.clear().apply();
            return;
        }
        editor
            .putBoolean("active", true)
            .putString("state", state.state)
            .putString("sourceUrl", state.sourceUrl)
            .putString("fileName", state.fileName)
            .putString("expectedSha256", state.expectedSha256)
            .putString("versionName", state.versionName)
            .putBoolean("pendingInstall", state.pendingInstall)
            .putInt("percent", state.percent)
            .putLong("downloaded", state.downloaded)
            .putLong("total", state.total)
            .putInt("retryCount", state.retryCount)
            .apply();
    }

    /**
     * Wipes every saved key regardless of the current state.
     */
    private static void clearPersistedLocked() {
        if (applicationContext == null) {
            return;
        }
        applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply();
    }

    /**
     * The context is read under the lock, then passed to UpdateDownloadService.stop() as is, even
     * when null.
     */
    private static void stopDownloadService() {
        Context context;
        synchronized (LOCK) {
            context = applicationContext;
        }
        UpdateDownloadService.stop(context);
    }

    /**
     * True while downloading, holding a finished APK, or waiting for install permission.
     */
    static boolean hasActiveWork() {
        synchronized (LOCK) {
            return taskRunning
                || state.pendingInstall
                || STATE_WAITING_PERMISSION.equals(state.state);
        }
    }

    /**
     * Server, file, checksum and unknown failures are final; only network and timeout are retried.
     */
    private static boolean isRetryable(String errorCode) {
        return "network".equals(errorCode) || "timeout".equals(errorCode);
    }

    /**
     * Refuses when the request no longer matches the current state's URL and name, when a file
     * awaits install, or when the retry limit is reached; otherwise it keeps the task running and
     * schedules a new pass.
     */
    private static boolean scheduleRetry(DownloadRequest request) {
        long delayMs;
        synchronized (LOCK) {
            if (request == null
                || !request.sourceUrl.equals(state.sourceUrl)
                || !request.fileName.equals(state.fileName)
                || state.pendingInstall
                || state.retryCount >= MAX_NETWORK_RETRIES) {
                return false;
            }
            state.retryCount++;
            taskRunning = true;
            state.state = STATE_DOWNLOADING;
            state.message = "网络暂时中断，正在继续下载。";
            state.errorCode = "network";
            persistLocked();
            // The delay doubles per retry: retries 1 to 5 give 1, 2, 4, 8 and 16 seconds, since
            // the shift stops at 4.
            delayMs = Math.min(30_000L, 1_000L << Math.min(state.retryCount - 1, 4));
        }
        dispatchSnapshot();
        EXECUTOR.schedule(() -> download(request), delayMs, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Null becomes a default name; every character outside letters, digits, dot, underscore and
     * hyphen becomes an underscore, and .apk is added unless already present in any case, so "My
     * Game v2" becomes "My_Game_v2.apk".
     */
    private static String safeApkFileName(String fileName) {
        String value = fileName == null ? "chengyu-tiankong-update.apk" : fileName;
        value = value.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!value.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            value += ".apk";
        }
        return value;
    }

    /**
     * UpdateException is checked first. FileNotFoundException and SocketTimeoutException must
     * precede the IOException test because they are subclasses of it; every other IOException maps
     * to network, and anything else moves on to its cause.
     */
    private static String errorCode(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor != null) {
            if (cursor instanceof UpdateException) {
                return ((UpdateException) cursor).code;
            }
            if (cursor instanceof FileNotFoundException) {
                return "file";
            }
            if (cursor instanceof SocketTimeoutException) {
                return "timeout";
            }
            if (cursor instanceof UnknownHostException
                || cursor instanceof ConnectException
                || cursor instanceof SocketException
                || cursor instanceof IOException) {
                return "network";
            }
            cursor = cursor.getCause();
        }
        return "unknown";
    }

    /**
     * Unlisted codes, including unknown, get the generic failure message.
     */
    private static String messageForCode(String code) {
        switch (code) {
            case "timeout":
                return "下载超时，请检查网络后重试。";
            case "network":
                return "网络连接中断，请返回应用后继续下载。";
            case "checksum":
                return "安装包校验失败，请重新下载。";
            case "server":
                return "更新服务器暂时不可用，请稍后重试。";
            case "file":
                return "更新文件保存失败，请稍后重试。";
            case "install_permission":
                return "请允许“成语填空”安装未知来源应用，然后返回继续安装。";
            case "installer":
                return "无法打开安装程序，请稍后重试。";
            default:
                return "更新下载失败，请稍后重试。";
        }
    }

    /**
     * Writes two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64 characters;
     * a byte of -1 formats as "ff".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value));
        }
        return builder.toString();
    }

    /**
     * The result of delete() is ignored; callers carry on whether or not removal worked.
     */
    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * These strings are sent to the activity and the notification and saved in the preferences.
     */
    private static final String STATE_IDLE = "idle";
    private static final String STATE_DOWNLOADING = "downloading";
    private static final String STATE_INSTALLING = "installing";
    private static final String STATE_ERROR = "error";
    private static final String STATE_WAITING_PERMISSION = "permission_required";

    /**
     * Mutable record of the current update; only touched under LOCK, with copy() used for reads
     * outside it.
     */
    private static final class DownloadState {
        String state = STATE_IDLE;
        int percent;
        long downloaded;
        long total;
        String message = "";
        String errorCode = "";
        String sourceUrl = "";
        String fileName = "";
        String expectedSha256 = "";
        String versionName = "";
        boolean pendingInstall;
        int retryCount;

        /**
         * A field-by-field copy is enough because every field is a primitive or an immutable
         * String.
         */
        DownloadState copy() {
            DownloadState copy = new DownloadState();
            copy.state = state;
            copy.percent = percent;
            copy.downloaded = downloaded;
            copy.total = total;
            copy.message = message;
            copy.errorCode = errorCode;
            copy.sourceUrl = sourceUrl;
            copy.fileName = fileName;
            copy.expectedSha256 = expectedSha256;
            copy.versionName = versionName;
            copy.pendingInstall = pendingInstall;
            copy.retryCount = retryCount;
            return copy;
        }
    }

    /**
     * errorCode() reads code; the text shown to the user comes from messageForCode(code).
     */
    private static final class UpdateException extends Exception {
        final String code;

        UpdateException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Immutable inputs for one download; scheduleRetry() compares its URL and name against the
     * current state to detect a superseded request.
     */
    private static final class DownloadRequest {
        final Context context;
        final String sourceUrl;
        final String fileName;
        final String expectedSha256;
        final String versionName;

        DownloadRequest(
            Context context,
            String sourceUrl,
            String fileName,
            String expectedSha256,
            String versionName
        ) {
            this.context = context;
            this.sourceUrl = sourceUrl;
            this.fileName = fileName;
            this.expectedSha256 = expectedSha256;
            this.versionName = versionName;
        }
    }
}
