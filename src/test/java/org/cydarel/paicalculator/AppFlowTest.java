/*
 * Drives the whole app under Robolectric through AppHost, as a user would on a device: a first
 * launch opens the import page, and a picked sample database is calculated, shown on the main
 * screen and stored. The second test works out the expected figures from the same database with
 * the calculators, so the screen is checked against them rather than against fixed numbers. It
 * then reloads to check that the stored daily file gains no duplicate dates.
 */
package org.cydarel.paicalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import org.robolectric.RuntimeEnvironment;

import com.caverock.androidsvg.SVGImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    /**
     * The Robolectric application, used for the assets and the app's files folder.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartOpensImportPageWithItsPageAndButton_andMenuHasNineItems() throws Exception {
        ActivityController<MainActivity> main = AppHost.launchMain();
        // startChild fails unless the activity MainActivity started on launch is ImportActivity,
        // so this line also checks that a first start goes to the import page.
        ActivityController<ImportActivity> importPage = AppHost.startChild(main, ImportActivity.class);

        assertEquals("file:///android_asset/gadgetbridge_import.html",
                shadowOf((android.webkit.WebView) importPage.get().findViewById(R.id.webview_import)).getLastLoadedUrl());
        try (InputStream page = context.getAssets().open("gadgetbridge_import.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Export"));
        }
        Button button = importPage.get().findViewById(R.id.fab_choose_db);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.getText().length() > 0);

        // A PopupMenu only supplies an empty Menu; onCreateOptionsMenu fills it as it would the
        // action bar's.
        Menu menu = new PopupMenu(main.get(), main.get().findViewById(R.id.main)).getMenu();
        main.get().onCreateOptionsMenu(menu);
        assertEquals(9, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getTitle().length() > 0);
        }
    }

    @Test
    public void pickedDatabaseIsCalculatedAndShown_andSecondRunKeepsOneRowADay() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launchMain();
        // Builds the sample database, picks it on the import page, saves the settings and waits
        // for the calculation.
        File database = AppHost.firstStartWithSample(controller);
        MainActivity main = controller.get();

        // The expected values are read from the same database for device 1, so these asserts
        // follow the sample data.
        GadgetbridgeDB db = new GadgetbridgeDB(context, Uri.fromFile(database));
        db.readDevices();
        List<Map<String, String>> rates = db.readHeartRates(Collections.singletonList("1"), 0);
        List<Map<String, String>> pai = new PAICalculator(60, 190, false).calculateRollingPAI(rates);
        // The last rolling row is taken as today's.
        Map<String, String> today = pai.get(pai.size() - 1);
        RHRService.RHRSummary rhr = new RHRService().calculateRHRSummary(rates);

        assertEquals("Amazfit Band 7", main.getActionBar().getTitle());
        assertEquals(today.get("pai_day"), AppHost.text(main, R.id.value_today_pai));
        assertEquals(today.get("pai_7_day"), AppHost.text(main, R.id.value_7day_pai));
        assertEquals("Excellent! Target achieved", AppHost.text(main, R.id.text_pai_progress_status));
        assertEquals(String.valueOf(rhr.lastWeekRHR), AppHost.text(main, R.id.value_last_week_rhr));
        assertEquals(String.valueOf(rhr.lastMonthRHR), AppHost.text(main, R.id.value_last_month_rhr));
        assertEquals(String.valueOf(rhr.currentBaselineRHR), AppHost.text(main, R.id.value_current_baseline_rhr));
        // The progress indicator is hidden once the calculation has finished.
        assertEquals(View.GONE, main.findViewById(R.id.progress_indicator).getVisibility());
        for (int id : new int[]{R.id.svg_week_chart_pai, R.id.svg_alltime_chart_pai, R.id.svg_month_chart_rhr}) {
            assertNotNull(((SVGImageView) main.findViewById(id)).getDrawable());
        }

        View charts = main.findViewById(R.id.pai_charts_container);
        // Each click on the summary card flips the charts' visibility, and 500 ms of frames let
        // the change settle before it is read.
        main.findViewById(R.id.pai_summary_card).performClick();
        AppHost.idle(500);
        assertEquals(View.VISIBLE, charts.getVisibility());
        main.findViewById(R.id.pai_summary_card).performClick();
        AppHost.idle(500);
        assertEquals(View.GONE, charts.getVisibility());

        main.onOptionsItemSelected(menuItem(main, R.id.menu_reload_database));
        AppHost.awaitWork(main);
        // After the reload, every stored date must be unique and their count must equal the rows
        // calculated once, so the merge added no duplicate and lost no day.
        List<Map<String, String>> days = new CSVHandler().readCSV(new File(context.getFilesDir(), "pai_days_AmazfitBand7.csv"));
        Set<String> dates = new HashSet<>();
        for (Map<String, String> day : days) assertTrue("one row a day: " + day, dates.add(day.get("date")));
        assertEquals(pai.size(), dates.size());
        assertEquals(today.get("pai_7_day"), AppHost.text(main, R.id.value_7day_pai));
    }

    /**
     * Gives a real MenuItem for the id by inflating the options into a fresh menu, so
     * onOptionsItemSelected can be called directly.
     */
    static MenuItem menuItem(MainActivity main, int id) {
        Menu menu = new PopupMenu(main, main.findViewById(R.id.main)).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }
}
