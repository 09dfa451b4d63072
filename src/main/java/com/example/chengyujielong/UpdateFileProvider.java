/*
 * A content provider whose only working operation is openFile. openFile maps a URI's last path
 * segment to a file in the app's external Downloads directory, or in the cache directory when that
 * is unavailable. uriFor builds the matching URIs, and the four table operations do nothing.
 */
package com.example.chengyujielong;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the downloaded APKs of the update folder, read-only, to the system installer. */
public final class UpdateFileProvider extends ContentProvider {
    private static final String AUTHORITY = "com.example.chengyujielong.updates";
    static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    static Uri uriFor(File apkFile) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(apkFile.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored and the file is always opened read-only. The directory
        // choice matches UpdateServer.updateFile in the tests.
        File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            directory = getContext().getCacheDir();
        }
        return ParcelFileDescriptor.open(new File(directory, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK type, which is the type launchInstaller sets on the Intent.
        return APK_MIME_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
