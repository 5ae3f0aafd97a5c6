/*
 * Lets the user pick a daily sleep window with two time pickers and keeps it in the
 * "SleepSettings" preferences, defaulting to 22:00–06:00. Saving checks that the window lasts at
 * least three hours and has different start and end times, then writes the times and the changed
 * flag and closes the screen. A failed check shows a toast and writes nothing. The static getters
 * and flag methods read the same preferences through the context set by init, which must run
 * before any of them.
 */
package org.cydarel.paicalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SleepSettingsActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "SleepSettings";
    private static final String KEY_SLEEP_START_HOUR = "sleep_start_hour";
    private static final String KEY_SLEEP_START_MINUTE = "sleep_start_minute";
    private static final String KEY_SLEEP_END_HOUR = "sleep_end_hour";
    private static final String KEY_SLEEP_END_MINUTE = "sleep_end_minute";
    private static final String KEY_SETTINGS_CHANGED = "sleep_settings_changed";
    
    private static Context appContext;
    private TimePicker timePickerSleepStart;
    private TimePicker timePickerSleepEnd;
    private SharedPreferences prefs;
    /**
     * Set by either picker or by reset, and seeded from the stored flag on load; when true, a save
     * writes the stored flag as true.
     */
    private boolean settingsChanged = false;

      
    public static void init(Context context) {
        appContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_settings);

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        timePickerSleepStart = findViewById(R.id.timePickerSleepStart);
        timePickerSleepEnd = findViewById(R.id.timePickerSleepEnd);
        Button btnSave = findViewById(R.id.btnSaveSleepTime);
        Button btnReset = findViewById(R.id.btnResetDefault);
        loadSleepTimeSettings();
        // Attached after loading so the stored times put into the pickers do not count as a
        // change.
        setupChangeListeners();

        btnSave.setOnClickListener(v -> saveSleepTimeSettings());
        btnReset.setOnClickListener(v -> resetToDefault());
    }

    private void setupChangeListeners() {
        timePickerSleepStart.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            settingsChanged = true;
        });
        
        timePickerSleepEnd.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            settingsChanged = true;
        });
    }

    private void loadSleepTimeSettings() {
        int startHour = prefs.getInt(KEY_SLEEP_START_HOUR, 22);
        int startMinute = prefs.getInt(KEY_SLEEP_START_MINUTE, 0);
        int endHour = prefs.getInt(KEY_SLEEP_END_HOUR, 6);
        int endMinute = prefs.getInt(KEY_SLEEP_END_MINUTE, 0);
        
        timePickerSleepStart.setHour(startHour);
        timePickerSleepStart.setMinute(startMinute);
        
        timePickerSleepEnd.setHour(endHour);
        timePickerSleepEnd.setMinute(endMinute);

        // Starting from the stored flag means a save writes true again while an earlier change is
        // still unprocessed; nothing in this class writes it false except markSettingsAsProcessed.
        settingsChanged = prefs.getBoolean(KEY_SETTINGS_CHANGED, false);
    }

    private void saveSleepTimeSettings() {
        // The editor is opened before validation, but on failure nothing is applied, so the stored
        // times stay as they were.
        SharedPreferences.Editor editor = prefs.edit();
        
        int startHour = timePickerSleepStart.getHour();
        int startMinute = timePickerSleepStart.getMinute();
        int endHour = timePickerSleepEnd.getHour();
        int endMinute = timePickerSleepEnd.getMinute();
        
        // Validate sleep duration (minimum 3 hours)
        if (!isValidSleepTimeConfiguration(startHour, startMinute, endHour, endMinute)) {
            showValidationError(startHour, startMinute, endHour, endMinute);
            return;
        }
        
        editor.putInt(KEY_SLEEP_START_HOUR, startHour);
        editor.putInt(KEY_SLEEP_START_MINUTE, startMinute);
        editor.putInt(KEY_SLEEP_END_HOUR, endHour);
        editor.putInt(KEY_SLEEP_END_MINUTE, endMinute);

        if (settingsChanged) {
            editor.putBoolean(KEY_SETTINGS_CHANGED, true);
        }
        
        editor.apply();

        Toast.makeText(this, "Sleep time settings saved!", Toast.LENGTH_SHORT).show();
        // The screen closes only after a successful save; a failed check keeps it open.
        finish();
    }
    
    /**
     * Times become minutes since midnight; when start is later than end the window wraps past
     * midnight. Example: 22:00 (1320) to 06:00 (360) gives 120 + 360 = 480 minutes, which is
     * valid, while 23:30 to 01:00 gives 30 + 60 = 90, which is too short. Accepted durations run
     * from 180 to 1439 minutes.
     */
    private boolean isValidSleepTimeConfiguration(int startHour, int startMinute, int endHour, int endMinute) {
        // Convert to minutes for easier calculation
        int startTotalMinutes = startHour * 60 + startMinute;
        int endTotalMinutes = endHour * 60 + endMinute;
        
        // Handle overnight sleep (start time is later than end time)
        int sleepDurationMinutes;
        if (startTotalMinutes > endTotalMinutes) {
            // Overnight sleep: calculate from start time to midnight, then from midnight to end time
            sleepDurationMinutes = (24 * 60 - startTotalMinutes) + endTotalMinutes;
        } else {
            // Same day sleep (unusual but possible)
            sleepDurationMinutes = endTotalMinutes - startTotalMinutes;
        }
        
        // Also check if start and end times are the same (invalid)
        if (startHour == endHour && startMinute == endMinute) {
            return false;
        }
        
        // Minimum sleep duration: 3 hours = 180 minutes
        return sleepDurationMinutes >= 180;
    }
    
    /**
     * Called only when isValidSleepTimeConfiguration failed, so one of the two branches below
     * always holds and exactly one toast is shown.
     */
    private void showValidationError(int startHour, int startMinute, int endHour, int endMinute) {
        // Calculate the actual duration for the error message
        int startTotalMinutes = startHour * 60 + startMinute;
        int endTotalMinutes = endHour * 60 + endMinute;
        
        int sleepDurationMinutes;
        if (startTotalMinutes > endTotalMinutes) {
            sleepDurationMinutes = (24 * 60 - startTotalMinutes) + endTotalMinutes;
        } else {
            sleepDurationMinutes = endTotalMinutes - startTotalMinutes;
        }
        
        if (startHour == endHour && startMinute == endMinute) {
            Toast.makeText(this, "Sleep start and end times cannot be the same", Toast.LENGTH_LONG).show();
        } else if (sleepDurationMinutes < 180) {
            String duration = formatDuration(sleepDurationMinutes);
            Toast.makeText(this, "Sleep window must be at least 3 hours (currently " + duration + ")", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Splits minutes into whole hours and a remainder, for example 150 → "2 hours 30 minutes" and
     * 120 → "2 hours".
     */
    private String formatDuration(int totalMinutes) {
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        
        if (minutes == 0) {
            return hours + " hours";
        } else {
            return hours + " hours " + minutes + " minutes";
        }
    }

    /**
     * Changes only the pickers; nothing is stored until Save succeeds.
     */
    private void resetToDefault() {
        timePickerSleepStart.setHour(22);
        timePickerSleepStart.setMinute(0);
        timePickerSleepEnd.setHour(6);
        timePickerSleepEnd.setMinute(0);
        
        // Mark settings as changed since default was applied
        settingsChanged = true;
        
        Toast.makeText(this, "Reset to default sleep time", Toast.LENGTH_SHORT).show();
    }

    public static boolean hasSettingsChanged() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_SETTINGS_CHANGED, false);
    }

    public static void markSettingsAsProcessed() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_SETTINGS_CHANGED, false);
        editor.apply();
    }
    
    /**
     * This default and those of the three getters below match loadSleepTimeSettings and
     * resetToDefault: 22:00 to 06:00.
     */
    public static int getSleepStartHour() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_SLEEP_START_HOUR, 22);
    }
    
    public static int getSleepStartMinute() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_SLEEP_START_MINUTE, 0);
    }
    
    public static int getSleepEndHour() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_SLEEP_END_HOUR, 6);
    }
    
    public static int getSleepEndMinute() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_SLEEP_END_MINUTE, 0);
    }
}
