/*
 * MainActivity shows a single TextView as its whole screen and hands the launch Intent's download
 * extras to UpdateManager. It forwards create, resume, pause and destroy to UpdateManager as
 * attach, onForeground, onBackground and detach. postUpdateEvent, openInstallPermissionSettings
 * and launchInstaller have no caller in this class; they are package-private so code in the same
 * package can reach them. launchInstaller uses canInstallPackages to choose between reporting that
 * permission is missing and opening the system installer on a UpdateFileProvider URI.
 */
package com.example.chengyujielong;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;

public final class MainActivity extends Activity {
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        setContentView(statusView);
        // attach runs before start reads the Intent, and detach in onDestroy is its pair.
        UpdateManager.attach(this);

        Intent intent = getIntent();
        // Only a launch that carries a downloadUrl extra starts an update, so a plain launch
        // leaves the screen empty. The other extras may be absent and then arrive as null. When
        // start returns false, as the blank "  " address in UpdateFlowTest shows, the status line
        // reports the missing address.
        if (intent.hasExtra("downloadUrl")
            && !UpdateManager.start(
                this,
                intent.getStringExtra("downloadUrl"),
                intent.getStringExtra("apkFileName"),
                intent.getStringExtra("expectedSha256"),
                intent.getStringExtra("versionName")
            )) {
            statusView.setText("缺少更新下载地址，无法开始更新。");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateManager.onForeground(this);
    }

    @Override
    protected void onPause() {
        // onBackground runs before super.onPause, while the activity is still resumed.
        UpdateManager.onBackground(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        UpdateManager.detach(this);
        super.onDestroy();
    }

    /**
     * Builds a line such as "版本 3.7：downloading 0%（0 / 200000 字节）". message and errorCode must not
     * be null: an empty one is left out, and a non-empty one goes on its own line. Posting to the
     * view sets the text on the UI thread, whichever thread calls.
     */
    void postUpdateEvent(
        String state,
        int percent,
        long downloaded,
        long total,
        String message,
        String errorCode,
        String versionName
    ) {
        StringBuilder text = new StringBuilder()
            .append("版本 ").append(versionName).append("：").append(state)
            .append(" ").append(percent).append("%（")
            .append(downloaded).append(" / ").append(total).append(" 字节）");
        if (!message.isEmpty()) {
            text.append("\n").append(message);
        }
        if (!errorCode.isEmpty()) {
            text.append("\n错误代码：").append(errorCode);
        }
        statusView.post(() -> statusView.setText(text));
    }

    boolean canInstallPackages() {
        // Reads the per-app unknown-sources grant, which launchInstaller checks before every
        // install.
        return getPackageManager().canRequestPackageInstalls();
    }

    void openInstallPermissionSettings() {
        // The data URI names this package, for example "package:com.example.chengyujielong", so
        // the settings screen opens on this app's toggle.
        startActivity(new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getPackageName())
        ));
    }

    /**
     * Without the grant, the APK goes back to UpdateManager and nothing is started. With it,
     * ACTION_VIEW carries a content URI plus a read grant, so the installer can read the file
     * through the provider. If no activity handles the Intent, the exception message is passed to
     * onInstallerError.
     */
    void launchInstaller(File apkFile) {
        if (!canInstallPackages()) {
            UpdateManager.onInstallPermissionRequired(this, apkFile);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(UpdateFileProvider.uriFor(apkFile), UpdateFileProvider.APK_MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            UpdateManager.onInstallerError(exception.getMessage());
        }
    }
}
