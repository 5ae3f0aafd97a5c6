package org.cydarel.paicalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The error paths of ExportManager and ImportManager. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates the directory if needed and writes UTF-8 text, replacing any earlier file of that
     * name.
     */
    private File file(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void export_missingFolderWritesNothing_emptySourcesAreSkipped_sameNamesAreReplaced() throws Exception {
        File sources = new File(context.getCacheDir(), "sources");
        // There are three sources: one with rows, one empty and one never created. Only the first
        // is expected at the destination.
        File[] csv = {file(sources, "hr_A.csv", "TIMESTAMP,HEART_RATE\n1,60\n"), file(sources, "rhr_A.csv", ""),
                new File(sources, "gone.csv")};
        ExportManager manager = new ExportManager(context);

        ExportManager.ExportResult missing = manager.exportAllCsvFiles(Uri.fromFile(new File(context.getCacheDir(), "none")), csv);
        assertFalse(missing.isSuccess());
        assertEquals("Cannot access destination directory", missing.getMessage());
        // An empty source array fails even though this folder exists.
        assertFalse(manager.exportAllCsvFiles(Uri.fromFile(sources), new File[0]).isSuccess());

        File folder = new File(context.getCacheDir(), "folder");
        // The stale copy is longer than the new file, so equal contents afterwards prove the old
        // bytes were truncated, not partly overwritten.
        file(folder, "hr_A.csv", "stale contents that are longer than the new file");
        ExportManager.ExportResult result = manager.exportAllCsvFiles(Uri.fromFile(folder), csv);
        assertTrue(result.isSuccess());
        // The empty and the missing source count neither as exported nor as failed, which gives 1
        // of 3 with 0 failures.
        assertEquals("Exported 1 of 3 files", result.getMessage());
        assertEquals(Arrays.asList("hr_A.csv"), result.getExportedFiles());
        assertEquals(0, result.getFailedCount());
        assertEquals(read(csv[0]), read(new File(folder, "hr_A.csv")));
        // A single entry means there is no renamed copy beside the replaced file and nothing for
        // the empty source.
        assertEquals(Arrays.asList("hr_A.csv"), Arrays.asList(folder.list()));
    }

    @Test
    public void import_copiesReadableFilesUnderTheirNames_andCountsUnreadableOnes() throws Exception {
        File picked = new File(context.getCacheDir(), "picked");
        File good = file(picked, "pai_days_A.csv", "date,pai_day,pai_7_day\n2024-01-01,3,3\n");
        // An older internal file of the same name, which the import must overwrite.
        file(context.getFilesDir(), "pai_days_A.csv", "old");
        ImportManager manager = new ImportManager(context);

        ImportManager.ImportResult result = manager.importCsvFiles(new Uri[]{
                Uri.fromFile(new File(picked, "missing.csv")), Uri.fromFile(good)});
        assertTrue(result.isSuccess());
        assertEquals(1, result.getImportedCount());
        assertEquals(1, result.getFailedCount());
        assertEquals(Arrays.asList("pai_days_A.csv"), result.getImportedFiles());
        assertEquals(read(good), read(new File(context.getFilesDir(), "pai_days_A.csv")));
        // A failed pick leaves no empty file behind.
        assertFalse(new File(context.getFilesDir(), "missing.csv").exists());

        // A content URI with no matching provider counts as a failure. With nothing imported, the
        // result is not a success.
        ImportManager.ImportResult none = manager.importCsvFiles(new Uri[]{Uri.parse("content://nobody/x.csv")});
        assertFalse(none.isSuccess());
        assertEquals(1, none.getFailedCount());
    }
}
