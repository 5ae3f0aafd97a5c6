/*
 * Drives MainActivity's options menu under Robolectric. Each test clicks a menu item through
 * select(), answers the dialog or document picker it opens, then checks toasts, the action-bar
 * title, shared preferences and files in the app's files directory. Tests that need data first
 * call AppHost.firstStartWithSample on the same controller; before that there are no devices,
 * which several tests check first. Work started by a choice is awaited with AppHost.awaitWork
 * before its results are read.
 */
package org.cydarel.paicalculator;

import static org.cydarel.paicalculator.AppFlowTest.menuItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Toast, dialog and title texts are compared exactly, so rewording any of them in the app breaks
 * these checks.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Each test gets a freshly launched MainActivity with no database picked yet.
     */
    @Before
    public void startWithDatabase() throws Exception {
        controller = AppHost.launchMain();
        main = controller.get();
    }


    /**
     * Passes the menu item found for the id to onOptionsItemSelected, then idles so any dialog,
     * toast or started activity exists before the test looks for it.
     */
    private void select(int id) {
        main.onOptionsItemSelected(menuItem(main, id));
        AppHost.idle();
    }

    @Test
    public void selectDevice_listsDevicesAndMergedData_andRecalculatesForThePick() throws Exception {
        select(R.id.menu_select_device);
        assertEquals("No devices found", ShadowToast.getTextOfLatestToast());

        AppHost.firstStartWithSample(controller);
        select(R.id.menu_select_device);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The two sample devices plus the merged entry, which comes last at position 2.
        assertEquals(3, list.getCount());
        assertEquals("1 - Amazfit Band 7", list.getItemAtPosition(0));
        assertEquals("Merged Data (All Devices)", list.getItemAtPosition(2));
        shadowOf(dialog).clickOnItem(2);
        AppHost.awaitWork(main);
        // The merged choice puts the device count in the title and writes its days to
        // pai_days_MERGED_ALL.csv.
        assertEquals("All 2 Devices Merged", main.getActionBar().getTitle());
        assertFalse(new CSVHandler().readCSV(new File(context.getFilesDir(), "pai_days_MERGED_ALL.csv")).isEmpty());

        select(R.id.menu_select_device);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        AppHost.awaitWork(main);
        assertEquals("HUAWEI WATCH FIT 4 Pro", main.getActionBar().getTitle());
        // The preference keeps the whole list label with its id prefix, while the title shows only
        // the name.
        assertEquals("2 - HUAWEI WATCH FIT 4 Pro",
                context.getSharedPreferences("paicalculator_prefs", Context.MODE_PRIVATE).getString("device", null));
    }

    @Test
    public void selectDatabase_readsThePickedFileAndRecalculates() throws Exception {
        AppHost.firstStartWithSample(controller);
        select(R.id.menu_select_device);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        AppHost.awaitWork(main);
        // A second copy of the sample without device 2, the Huawei just picked; its modification
        // time is set a minute ahead of now.
        File other = AppHost.buildSampleDatabase(new File(context.getCacheDir(), "other.db"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(other.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM DEVICE WHERE _id = 2");
        db.close();
        other.setLastModified(System.currentTimeMillis() + 60_000);
        select(R.id.menu_select_database);
        AppHost.answerPicker(main, Uri.fromFile(other));
        AppHost.awaitWork(main);
        assertEquals(Uri.fromFile(other).toString(),
                context.getSharedPreferences("paicalculator_prefs", Context.MODE_PRIVATE).getString("db_path", null));
        // The pick is copied into the files directory as gadgetbridge.db, and matching lengths
        // confirm the copy.
        assertEquals(other.length(), new File(context.getFilesDir(), "gadgetbridge.db").length());
        // The title falls back to device 1, the first list entry.
        assertEquals("the picked device is not in this database", "Amazfit Band 7", main.getActionBar().getTitle());
    }

    @Test
    public void reloadWithoutDatabase_saysSoAndOpensThePicker() {
        select(R.id.menu_reload_database);
        assertEquals("No database selected. Please select a database first.", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void export_asksForAFolderFirst_thenCopiesEveryCsvAndReplacesSameNamedFiles() throws Exception {
        select(R.id.menu_export);
        assertEquals("Please select a database first", ShadowToast.getTextOfLatestToast());

        AppHost.firstStartWithSample(controller);
        File folder = new File(context.getCacheDir(), "exports");
        folder.mkdirs();
        select(R.id.menu_export);
        // With no folder remembered yet, export opens a folder-tree picker, and answering it
        // starts the copy.
        Intent request = AppHost.answerPicker(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        AppHost.awaitWork(main);
        File[] stored = new AppCache().getInternalCsvFiles();
        // Each of the four internal CSV files must arrive byte for byte under its own name.
        assertEquals(4, stored.length);
        for (File csv : stored) {
            assertArrayEquals(Files.readAllBytes(csv.toPath()), Files.readAllBytes(new File(folder, csv.getName()).toPath()));
        }
        assertEquals("Exported 4 CSV files", ShadowToast.getTextOfLatestToast());

        // One exported file gets different bytes, so the next export must replace it.
        File old = new File(folder, "rhr_AmazfitBand7.csv");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        select(R.id.menu_export);
        // Once a folder is known, export shows a choice instead: item 0 exports to that folder,
        // and item 1 changes it.
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Change Export Directory", options.getListView().getItemAtPosition(1));
        shadowOf(options).clickOnItem(0);
        AppHost.awaitWork(main);
        assertArrayEquals(Files.readAllBytes(new File(context.getFilesDir(), old.getName()).toPath()), Files.readAllBytes(old.toPath()));
        // Still four files: the same-named file was replaced rather than kept beside a renamed
        // copy.
        assertEquals(4, folder.list().length);
    }

    @Test
    public void importHeartRates_copiesPickedCsvFiles_whichTheNextCalculationMerges() throws Exception {
        AppHost.firstStartWithSample(controller);
        File history = new File(context.getCacheDir(), "pai_days_AmazfitBand7.csv");
        Files.write(history.toPath(), "date,pai_day,pai_7_day\n2020-01-01,12,80\n".getBytes(StandardCharsets.UTF_8));
        File other = new File(context.getCacheDir(), "rhr_Other.csv");
        Files.write(other.toPath(), "date,rhr\n2020-01-01,55\n".getBytes(StandardCharsets.UTF_8));

        select(R.id.menu_import_heart_rates);
        // A multi-pick arrives as ClipData with one item per URI, and the request must have
        // allowed multiple selection.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(history));
        picked.addItem(new ClipData.Item(Uri.fromFile(other)));
        Intent result = new Intent();
        result.setClipData(picked);
        Intent request = AppHost.answerPicker(main, Activity.RESULT_OK, result);
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals("Imported 2 files to internal storage", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(context.getFilesDir(), "rhr_Other.csv").exists());

        select(R.id.menu_import_heart_rates);
        // A single pick is reported by file name, not by count. A null answer is reported as
        // canceled.
        AppHost.answerPicker(main, Uri.fromFile(other));
        assertEquals("File imported to internal storage: rhr_Other.csv", ShadowToast.getTextOfLatestToast());
        select(R.id.menu_import_heart_rates);
        AppHost.answerPicker(main, null);
        assertEquals("Import canceled", ShadowToast.getTextOfLatestToast());

        // The imported day file holds one day in 2020. After the reload that day is the first of
        // more than 20 rows, so the recalculation keeps imported days and adds its own.
        select(R.id.menu_reload_database);
        AppHost.awaitWork(main);
        List<Map<String, String>> days = new CSVHandler().readCSV(new File(context.getFilesDir(), history.getName()));
        assertEquals("2020-01-01", days.get(0).get("date"));
        assertTrue(days.size() > 20);
    }

    @Test
    public void deleteAllData_removesCsvFilesAndTheCopiedDatabaseOnlyWhenConfirmed() throws Exception {
        AppHost.firstStartWithSample(controller);
        select(R.id.menu_delete_all);
        // Cancel leaves all four CSV files; only the positive button deletes them together with
        // the copied database.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(4, new AppCache().getInternalCsvFiles().length);

        select(R.id.menu_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(0, new AppCache().getInternalCsvFiles().length);
        assertFalse(new File(context.getFilesDir(), "gadgetbridge.db").exists());
    }

    @Test
    public void help_opensTheHelpPage() {
        select(R.id.menu_help);
        // The help item starts HelpActivity, whose WebView loads help.html from the app's assets.
        HelpActivity help = AppHost.startChild(controller, HelpActivity.class).get();
        assertEquals("Help", help.getTitle());
        assertEquals("file:///android_asset/help.html",
                shadowOf((WebView) help.findViewById(R.id.webview_help)).getLastLoadedUrl());
    }
}
