package org.cydarel.paicalculator;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The reverse of ExportManager: copies picked CSV documents into the app's files folder under the
 * document's own name, replacing a file of that name, so AppCache finds them again.
 */
public class ImportManager {

    private static final String TAG = "ImportManager";
    private final Context context;

    public ImportManager(Context context) {
        this.context = context;
    }

    public static class ImportResult {
        private boolean success;
        private String message;
        private final List<String> importedFiles = new ArrayList<>();
        private int failedCount;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public int getImportedCount() {
            return importedFiles.size();
        }

        public int getFailedCount() {
            return failedCount;
        }

        public List<String> getImportedFiles() {
            return importedFiles;
        }
    }

    /**
     * Never throws. Success means at least one file was copied; a document that cannot be read or
     * written counts as failed.
     */
    public ImportResult importCsvFiles(Uri[] uris) {
        ImportResult result = new ImportResult();
        for (Uri uri : uris) {
            String name = getDisplayName(uri);
            if (name != null && copyToFilesDir(uri, name)) {
                result.importedFiles.add(name);
            } else {
                result.failedCount++;
            }
        }
        result.success = !result.importedFiles.isEmpty();
        result.message = "Imported " + result.importedFiles.size() + " of " + uris.length + " files";
        return result;
    }

    private boolean copyToFilesDir(Uri uri, String name) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return false;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
            Log.d(TAG, "Imported: " + name);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error importing " + uri, e);
            return false;
        }
    }

    /**
     * The document's display name from its provider, or the Uri's last path segment.
     */
    private String getDisplayName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
            } catch (Exception e) {
                Log.e(TAG, "Error reading name of " + uri, e);
            }
        }
        return uri.getLastPathSegment();
    }
}
