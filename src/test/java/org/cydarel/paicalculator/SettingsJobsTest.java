/*
 * Opens SettingsActivity and SleepSettingsActivity from MainActivity's menu and drives their
 * widgets directly, checking derived fields, validation errors and whether a save or a back press
 * finishes with a result. After AppHost.returnFromChild hands that result back to MainActivity,
 * the tests check its toasts and the values read through the activities' static getters. They also
 * check that a change starts a recalculation, which clears hasSettingsChanged. Tests that expect a
 * recalculation call firstStartWithSample first so that a device is selected.
 */
package org.cydarel.paicalculator;

import static org.cydarel.paicalculator.AppFlowTest.menuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Error and toast texts are compared exactly, and the 22-row count depends on the sample
 * database's contents.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Each test starts from a freshly launched MainActivity; only some add a device and data.
     */
    @Before
    public void launch() {
        controller = AppHost.launchMain();
        main = controller.get();
    }


    /**
     * Clicks the menu item, then gets the started child activity of the given type through
     * AppHost.startChild on the parent controller.
     */
    private <T extends Activity> T open(int menuId, Class<T> type) {
        main.onOptionsItemSelected(menuItem(main, menuId));
        return AppHost.startChild(controller, type).get();
    }

    /**
     * Derived fields such as zone ranges and max HR are asserted right after this call, so it
     * idles for 600 rather than using the plain idle().
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        AppHost.idle(600);
    }

    /**
     * Takes a row index into intensity_table; column 1 of each row holds the range as "low -
     * high".
     */
    private static String zone(Activity settings, int row) {
        TableRow zone = (TableRow) ((TableLayout) settings.findViewById(R.id.intensity_table)).getChildAt(row);
        return ((TextView) zone.getChildAt(1)).getText().toString();
    }

    @Test
    public void heartRateSettings_savedChangeIsStoredAndRecalculated() throws Exception {
        AppHost.firstStartWithSample(controller);
        SettingsActivity settings = open(R.id.menu_heart_zones, SettingsActivity.class);
        // With nothing stored, the fields default to age 30, RHR 60 and max HR 190. Both 190 here
        // and the 180 expected at age 40 below equal 220 minus the age.
        assertEquals("30", AppHost.text(settings, R.id.input_age));
        assertEquals("60", AppHost.text(settings, R.id.input_rhr));
        assertEquals("190", AppHost.text(settings, R.id.input_max_hr));
        assertEquals(7, ((TableLayout) settings.findViewById(R.id.intensity_table)).getChildCount());
        // Both expected ranges for row 2 equal RHR plus 50% and 60% of (max HR - RHR), since both
        // reserves are 130. Before the edit that is 60+65=125 and 60+78=138; after it, 50+65=115
        // and 50+78=128.
        assertEquals("125 - 138", zone(settings, 2));

        ((CheckBox) settings.findViewById(R.id.manual_max_hr_checkbox)).setChecked(true);
        // Manual max HR enables the max-HR field and disables age, so the typed 180 is what the
        // zones use.
        assertTrue(settings.findViewById(R.id.input_max_hr).isEnabled());
        assertFalse(settings.findViewById(R.id.input_age).isEnabled());
        type(settings, R.id.input_rhr, "50");
        type(settings, R.id.input_max_hr, "180");
        assertEquals("115 - 128", zone(settings, 2));

        settings.findViewById(R.id.fab_save).performClick();
        // Save finishes with RESULT_OK. MainActivity's toasts are checked only after
        // returnFromChild delivers the result.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        AppHost.returnFromChild(controller, settings);
        AppHost.awaitWork(main);
        assertTrue(ShadowToast.showedToast("Settings saved"));
        assertTrue(ShadowToast.showedToast("Heart rate settings changed - recalculating"));
        assertEquals(50, SettingsActivity.getRHR());
        assertEquals(180, SettingsActivity.getMaxHR());
        // The recalculation clears the changed flag, and for the sample data the device's day file
        // has 22 rows.
        assertFalse(SettingsActivity.hasSettingsChanged());
        assertEquals(22, new CSVHandler().readCSV(new File(context.getFilesDir(), "pai_days_AmazfitBand7.csv")).size());
    }

    @Test
    public void heartRateSettings_backDiscardsChanges() throws Exception {
        AppHost.firstStartWithSample(controller);
        SettingsActivity settings = open(R.id.menu_heart_zones, SettingsActivity.class);
        type(settings, R.id.input_rhr, "45");
        settings.onBackPressed();
        // Back finishes with RESULT_CANCELED, and the stored RHR keeps its default of 60.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        AppHost.returnFromChild(controller, settings);
        assertTrue(ShadowToast.showedToast("Changes discarded"));
        assertEquals(60, SettingsActivity.getRHR());
    }

    @Test
    public void maxHeartRateFormulas_followAgeGenderAndFormula() {
        SettingsActivity settings = open(R.id.menu_heart_zones, SettingsActivity.class);
        RadioGroup formula = settings.findViewById(R.id.radio_group_formula);
        Spinner gender = settings.findViewById(R.id.spinner_gender);
        type(settings, R.id.input_age, "40");
        assertEquals("180", AppHost.text(settings, R.id.input_max_hr));
        gender.setSelection(1);
        AppHost.idle();
        // Spinner item 1 raises the age-40 result from 180 to 186.
        assertEquals("186", AppHost.text(settings, R.id.input_max_hr));
        // Each pair gives a radio id and the max HR expected at age 40. The field updates on
        // check() without an extra idle.
        int[][] expected = {{R.id.radio_tanaka, 180}, {R.id.radio_gulati, 170}, {R.id.radio_trained, 185}};
        for (int[] pair : expected) {
            formula.check(pair[0]);
            assertEquals(String.valueOf(pair[1]), AppHost.text(settings, R.id.input_max_hr));
            assertFalse("gender counts only with the standard formula", gender.isEnabled());
        }
    }

    @Test
    public void heartRateSettings_saveRefusesInvalidValuesWithAnErrorOnTheField() {
        SettingsActivity settings = open(R.id.menu_heart_zones, SettingsActivity.class);
        ((CheckBox) settings.findViewById(R.id.manual_max_hr_checkbox)).setChecked(true);
        // Each case gives age, RHR, max HR and the one error expected. The out-of-range values sit
        // one step past a bound (121, 29, 251), and the last case shows that max HR equal to RHR
        // is refused.
        String[][] cases = {
                {"", "60", "190", "Age is required"},
                {"121", "60", "190", "Age must be between 1 and 120"},
                {"30", "", "190", "Resting Heart Rate is required"},
                {"30", "29", "190", "RHR must be between 30 and 150 bpm"},
                {"30", "60", "", "Maximum Heart Rate is required"},
                {"30", "60", "251", "Max HR must be between 80 and 250 bpm"},
                {"30", "100", "100", "Max HR must be greater than Resting Heart Rate"},
        };
        int[] fields = {R.id.input_age, R.id.input_rhr, R.id.input_max_hr};
        for (String[] c : cases) {
            for (int i = 0; i < 3; i++) {
                EditText field = settings.findViewById(fields[i]);
                field.setText(c[i]);
                // Clears the previous case's error, so the joined text below holds only this
                // case's messages.
                field.setError(null);
            }
            settings.findViewById(R.id.fab_save).performClick();
            assertFalse(settings.isFinishing());
            StringBuilder errors = new StringBuilder();
            for (int id : fields) {
                CharSequence error = ((EditText) settings.findViewById(id)).getError();
                if (error != null) errors.append(error);
            }
            // Exactly one field may carry an error: the joined errors of all three must equal the
            // single expected message.
            assertEquals(c[3], errors.toString());
        }
        // No refused save may store anything, so the age key is still absent.
        assertFalse(context.getSharedPreferences(SettingsActivity.PREFS_PAI, Context.MODE_PRIVATE).contains(SettingsActivity.KEY_AGE));
    }

    @Test
    public void sleepWindow_refusesShortOrEmptyWindows_resetDoesNotStore_andSaveRecalculates() throws Exception {
        AppHost.firstStartWithSample(controller);
        SleepSettingsActivity sleep = open(R.id.menu_sleep_time, SleepSettingsActivity.class);
        TimePicker start = sleep.findViewById(R.id.timePickerSleepStart);
        TimePicker end = sleep.findViewById(R.id.timePickerSleepEnd);
        assertEquals(22, (int) start.getHour());
        assertEquals(6, (int) end.getHour());

        // 23:00 to 01:30 crosses midnight and spans 2 h 30 min, under the 3-hour minimum.
        start.setHour(23);
        end.setHour(1);
        end.setMinute(30);
        sleep.findViewById(R.id.btnSaveSleepTime).performClick();
        assertEquals("Sleep window must be at least 3 hours (currently 2 hours 30 minutes)", ShadowToast.getTextOfLatestToast());
        // A start of 01:30 now equals the end, which has its own refusal message.
        start.setHour(1);
        start.setMinute(30);
        sleep.findViewById(R.id.btnSaveSleepTime).performClick();
        assertEquals("Sleep start and end times cannot be the same", ShadowToast.getTextOfLatestToast());
        assertFalse(sleep.isFinishing());

        // Reset restores 22:00 to 06:00 on the pickers, end minute 0 included, without writing
        // preferences.
        sleep.findViewById(R.id.btnResetDefault).performClick();
        assertEquals(22, (int) start.getHour());
        assertEquals(0, (int) end.getMinute());
        assertFalse(context.getSharedPreferences("SleepSettings", Context.MODE_PRIVATE).contains("sleep_start_hour"));

        // With the end minute back at 0, 23:00 to 02:00 is exactly three hours.
        start.setHour(23);
        end.setHour(2);
        sleep.findViewById(R.id.btnSaveSleepTime).performClick();
        assertTrue("a window of exactly three hours is kept", sleep.isFinishing());
        assertEquals(23, SleepSettingsActivity.getSleepStartHour());
        assertEquals(2, SleepSettingsActivity.getSleepEndHour());
        AppHost.returnFromChild(controller, sleep);
        // The toast appears once the result reaches MainActivity, and the flag clears after the
        // awaited work.
        assertTrue(ShadowToast.showedToast("sleep settings changed - recalculating"));
        AppHost.awaitWork(main);
        assertFalse(SleepSettingsActivity.hasSettingsChanged());
    }

    @Test
    public void sleepWindowChangeWithoutDevice_asksForADatabase() {
        // Without firstStartWithSample there is no device to recalculate for.
        SleepSettingsActivity sleep = open(R.id.menu_sleep_time, SleepSettingsActivity.class);
        ((TimePicker) sleep.findViewById(R.id.timePickerSleepStart)).setHour(21);
        sleep.findViewById(R.id.btnSaveSleepTime).performClick();
        AppHost.returnFromChild(controller, sleep);
        assertEquals("sleep settings changed - please select a database first", ShadowToast.getTextOfLatestToast());
        // No device preference is written while no database has been picked.
        assertNull(context.getSharedPreferences("paicalculator_prefs", Context.MODE_PRIVATE).getString("device", null));
    }
}
