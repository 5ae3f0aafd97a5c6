/*
 * Copies local CSV files into a directory the user picked through the Storage Access Framework and
 * reports the outcome for each file. exportAllCsvFiles checks the inputs and resolves the tree URI
 * into a DocumentFile. It then hands each non-empty source file to copyFileToDirectory, which
 * replaces any same-named document and streams the bytes through the ContentResolver. The names of
 * copied and failed files go into an ExportResult, so callers read success, counts and a message
 * instead of catching exceptions.
 */
package org.cydarel.paicalculator;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ExportManager {

    private static final String TAG = "ExportManager";
    private final Context context;
    private final ContentResolver contentResolver;

    public ExportManager(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Outcome of one export run. Both lists start empty, so the count getters still work on the
     * early-return paths that never set them.
     */
    public static class ExportResult {
        private boolean success;
        private String message;
        private List<String> exportedFiles = new ArrayList<>();
        private List<String> failedFiles = new ArrayList<>();

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public List<String> getExportedFiles() {
            return exportedFiles;
        }

        public void setExportedFiles(List<String> exportedFiles) {
            this.exportedFiles = exportedFiles;
        }

        public List<String> getFailedFiles() {
            return failedFiles;
        }

        public void setFailedFiles(List<String> failedFiles) {
            this.failedFiles = failedFiles;
        }

        public int getExportedCount() {
            return exportedFiles.size();
        }

        public int getFailedCount() {
            return failedFiles.size();
        }
    }

    /**
     * Always returns a result object; each early return leaves both lists empty and success false.
     */
    public ExportResult exportAllCsvFiles(Uri destinationDirUri, File[] csvFiles) {
        ExportResult result = new ExportResult();

        if (csvFiles == null || csvFiles.length == 0) {
            result.setSuccess(false);
            result.setMessage("No CSV files to export");
            return result;
        }

        try {
            // Get the DocumentFile for the destination
            DocumentFile destinationDir = DocumentFile.fromTreeUri(context, destinationDirUri);
            // Without a resolvable, existing destination, no file is touched.
            if (destinationDir == null || !destinationDir.exists()) {
                result.setSuccess(false);
                result.setMessage("Cannot access destination directory");
                return result;
            }

            List<String> exportedFiles = new ArrayList<>();
            List<String> failedFiles = new ArrayList<>();

            // Copy each file
            for (File sourceFile : csvFiles) {
                // Missing or zero-length sources are skipped and land in neither list.
                if (sourceFile.exists() && sourceFile.length() > 0) {
                    if (copyFileToDirectory(sourceFile, destinationDir)) {
                        exportedFiles.add(sourceFile.getName());
                        Log.d(TAG, "Successfully exported: " + sourceFile.getName());
                    } else {
                        failedFiles.add(sourceFile.getName());
                        Log.e(TAG, "Failed to export: " + sourceFile.getName());
                    }
                }
            }

            result.setExportedFiles(exportedFiles);
            result.setFailedFiles(failedFiles);
            // Success means at least one copy worked, even if others failed. The message divides
            // by every array entry, skipped ones included: three files with one empty, one copied
            // and one failed give success true and "Exported 1 of 3 files".
            result.setSuccess(!exportedFiles.isEmpty());

            // Set appropriate message
            result.setMessage("Exported " + exportedFiles.size() + " of " + csvFiles.length + " files");

        } catch (Exception e) {
            // The lists are attached only after the loop, so an exception here returns empty lists
            // even if some files were already copied.
            Log.e(TAG, "Export failed", e);
            result.setSuccess(false);
            result.setMessage("Export error: " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns true only after every byte has been written and flushed. The old document is deleted
     * first because creating a file under a name that already exists may lead the provider to
     * choose a different name. A failed delete is only logged.
     */
    private boolean copyFileToDirectory(File sourceFile, DocumentFile destinationDir) {
        try {
            // First, check if file already exists and delete it
            DocumentFile existingFile = destinationDir.findFile(sourceFile.getName());
            if (existingFile != null) {
                if (!existingFile.delete()) {
                    Log.w(TAG, "Could not delete existing file: " + sourceFile.getName());
                }
            }

            // Create new file in destination
            DocumentFile destinationFile = destinationDir.createFile("text/csv", sourceFile.getName());
            if (destinationFile == null) {
                Log.e(TAG, "Failed to create file: " + sourceFile.getName());
                return false;
            }

            // Copy content
            try (FileInputStream fis = new FileInputStream(sourceFile);
                 OutputStream fos = contentResolver.openOutputStream(destinationFile.getUri())) {

                // openOutputStream may return null. try-with-resources skips closing a null
                // resource, so this check is the only guard.
                if (fos == null) {
                    Log.e(TAG, "Failed to open output stream for: " + sourceFile.getName());
                    return false;
                }

                // Copies in 8 KB chunks; read returns -1 at end of file, which ends the loop.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
                Log.d(TAG, "Successfully exported: " + sourceFile.getName());
                return true;
            }

        } catch (Exception e) {
            // Any I/O or provider error yields false; a document already made by createFile is
            // left in place.
            Log.e(TAG, "Error exporting file: " + sourceFile.getName(), e);
            return false;
        }
    }
}
