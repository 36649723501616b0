/*
 * Serves one cached APK file, read-only, at a single fixed content URI. Every entry point goes
 * through file(uri), so any other URI throws IllegalArgumentException. query gives one row with a
 * display name and size. Insert, update and delete are refused.
 */
package com.alrilia.simon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    static final Uri URI = Uri.parse("content://com.alrilia.cromivio.wear.updates/update.apk");

    private File file(Uri uri) {
        if (!URI.equals(uri)) throw new IllegalArgumentException("Invalid update URI");
        // The file lives in the app's cache directory under a fixed name.
        return new File(getContext().getCacheDir(), "update.apk");
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        // file is called only to reject unknown URIs before returning the package MIME type.
        file(uri); return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "w", "rw" and "rwt" all fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        // Opening a file that is absent throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String order) {
        File file = file(uri);
        // A null projection defaults to the two openable columns. Requested columns other than
        // these stay null in the row.
        String[] columns = projection != null ? projection : new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(OpenableColumns.DISPLAY_NAME))
                row[i] = "cromivio-wear-update.apk";
            else if (columns[i].equals(OpenableColumns.SIZE)) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}
