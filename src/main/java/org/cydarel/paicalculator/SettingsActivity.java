/*
 * Edits and stores the heart-rate profile used for PAI: age, resting and maximum heart rate,
 * gender, max-HR formula and a manual-entry switch, all kept in the "PREFS_PAI" preferences. Max
 * HR comes from age by the chosen formula unless manual entry is on. The zone table below is
 * rebuilt from the resting and max HR fields whenever either changes. Saving happens only through
 * the button after validation. Static accessors read the same preferences through the context
 * stored by init, so init must run before any of them. The changed flag lets other code know that
 * a save touched the heart rate fields.
 */
package org.cydarel.paicalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SettingsActivity extends AppCompatActivity {

    public static final String PREFS_PAI = "PREFS_PAI";
    public static final String KEY_AGE = "KEY_AGE";
    public static final String KEY_RHR = "KEY_RHR";
    public static final String KEY_MAX_HR = "KEY_MAXHR";
    public static final String KEY_GENDER = "KEY_GENDER";
    public static final String KEY_WEIGHT = "KEY_WEIGHT";
    /**
     * Holds the checked radio button's resource id, not an index; onCreate passes it straight back
     * to check(), so it only means something against the current layout ids.
     */
    public static final String KEY_MAX_HR_FORMULA = "KEY_MAXHR_FORMULAR";
    public static final String KEY_MAXHR_MANUAL = "KEY_MAXHR_MANUAL";
    public static final String KEY_RHR_CALCULATED = "KEY_RHR_CALCULATED";
    /**
     * Written true by saveSettings when settingsChanged is set, read by hasSettingsChanged and
     * reset only by markSettingsAsProcessed.
     */
    private static final String KEY_SETTINGS_CHANGED = "heart_rate_settings_changed";
    /**
     * Default for getMaxHR when nothing is saved.
     */
    public static final int MAX_HR_FALLBACK = 190;
    
    private EditText inputAge, inputRHR, inputMaxHR;
    private Spinner spinnerGender;

    RadioGroup radioGroupFormula;
    private CheckBox checkBoxManualMaxHR;

    /**
     * Set only by init and shared by every static accessor below; it stays null until init has
     * been called.
     */
    private static Context appContext;
    /**
     * The pending delayed table refresh from the max HR watcher, kept so the next keystroke can
     * cancel it before it runs.
     */
    private Runnable updateRunnable;
    /**
     * Set by the change watcher on either heart rate field. calculateMaxHeartRate writes
     * inputMaxHR with setText, so in automatic mode an age, gender or formula change also sets it.
     */
    private boolean settingsChanged = false;
    /**
     * new Handler() binds to the looper of the thread that builds the activity, so the delayed
     * refresh runs on that thread.
     */
    private Handler handler = new Handler();

    public static void init(Context context) {
        appContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        inputAge = findViewById(R.id.input_age);
        inputRHR = findViewById(R.id.input_rhr);
        inputMaxHR = findViewById(R.id.input_max_hr);
        spinnerGender = findViewById(R.id.spinner_gender);
        radioGroupFormula = findViewById(R.id.radio_group_formula);
        checkBoxManualMaxHR = findViewById(R.id.manual_max_hr_checkbox);

        // Position 0 is "Male" and position 1 is "Female"; KEY_GENDER stores this position, while
        // calculateMaxHeartRate compares the selected string.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                new String[]{"Male", "Female"});
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderAdapter);

        SharedPreferences prefs = getSharedPreferences(PREFS_PAI, MODE_PRIVATE);

        // The stored values are restored before any listener is attached, so these setText,
        // setSelection and check calls trigger no recalculation and do not set settingsChanged.
        // Defaults are age 30, resting HR 60, position 0 and the standard formula.
        checkBoxManualMaxHR.setChecked(prefs.getBoolean(KEY_MAXHR_MANUAL, false));
        inputAge.setText(String.valueOf(prefs.getInt(KEY_AGE, 30)));
        inputRHR.setText(String.valueOf(prefs.getInt(KEY_RHR, 60)));
        spinnerGender.setSelection(prefs.getInt(KEY_GENDER, 0));
        radioGroupFormula.check(prefs.getInt(KEY_MAX_HR_FORMULA, R.id.radio_standard));
        // Runs after the checkbox is restored so the enabled state of each input matches the
        // stored mode.
        toggleInputs();


        // A stored 0 means max HR was never saved, so it is derived from age; with the defaults
        // (age 30, standard formula, Male) that gives 220 - 30 = 190. In manual mode
        // calculateMaxHeartRate returns at once and the field stays empty.
        if (prefs.getInt(KEY_MAX_HR, 0) == 0) {
            calculateMaxHeartRate();
        } else {
            inputMaxHR.setText(String.valueOf(prefs.getInt(KEY_MAX_HR, 180)));
        }

        inputMaxHR.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any pending refresh is cancelled first, even when manual mode is off, so at most
                // one refresh is ever queued.
                if (updateRunnable != null) {
                    handler.removeCallbacks(updateRunnable);
                }

                // In automatic mode the text comes from calculateMaxHeartRate, which rebuilds the
                // table itself.
                if (!checkBoxManualMaxHR.isChecked() ) {
                    return;
                }

                updateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Reads s when the runnable runs, so it sees the text as it stands 500 ms
                        // after the last edit, not the text at scheduling time.
                        String newText = s.toString();
                        if (!newText.isEmpty()) {
                            try {
                                // Parses only to check that the text is a number; non-numeric text
                                // skips the refresh instead of letting updateIntensityTable throw.
                                Integer.parseInt(newText);
                                updateIntensityTable();
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                };
                handler.postDelayed(updateRunnable, 500);
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab_save);
        // Save, report RESULT_OK and close only when every check in validateInputs passes;
        // otherwise the field error stays shown and the screen stays open.
        fab.setOnClickListener(v -> {
            if (validateInputs()) {
                saveSettings();
                Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });

        // Back closes with RESULT_CANCELED and writes nothing, so unsaved edits are dropped.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        // calculateMaxHeartRate returns early when the box was just checked, leaving the last
        // value in the field for manual editing; when it is unchecked, the value is recomputed
        // from age.
        checkBoxManualMaxHR.setOnCheckedChangeListener((buttonView, isChecked) -> {
            calculateMaxHeartRate();
            toggleInputs();
        });

        inputAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                // An emptied age field is skipped, so the last computed max HR stays in place
                // until a new age is typed.
                if (!newText.isEmpty()) {
                    calculateMaxHeartRate();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calculateMaxHeartRate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        radioGroupFormula.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Gender is enabled or disabled inside calculateMaxHeartRate rather than by
                // toggleInputs here.
                calculateMaxHeartRate();
            }
        });
        // Builds the first table from the restored values; when max HR was computed above, this
        // rebuilds it a second time.
        updateIntensityTable();
        
        // Track edits to the heart rate fields
        setupChangeListeners();
    }

    /**
     * Called last in onCreate so that restoring the stored values does not count as a change.
     * Edits to age, gender or formula reach settingsChanged only through the max HR text that
     * calculateMaxHeartRate writes.
     */
    private void setupChangeListeners() {
        TextWatcher changeWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                // Mark settings as changed when any field is modified
                settingsChanged = true;
            }
        };
        
        inputRHR.addTextChangedListener(changeWatcher);
        inputMaxHR.addTextChangedListener(changeWatcher);

        // The zones are fractions of the reserve above the resting heart rate, so the table
        // follows every resting heart rate edit.
        inputRHR.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    updateIntensityTable();
                } catch (NumberFormatException e) {
                    // Not a number yet; the table waits for one.
                }
            }
        });

    }


    /**
     * Manual mode enables only the max HR field. Automatic mode enables the age and formula
     * inputs instead, and gender while the standard formula is selected.
     */
    private void toggleInputs() {
        inputMaxHR.setEnabled(checkBoxManualMaxHR.isChecked());
        inputAge.setEnabled(!checkBoxManualMaxHR.isChecked());
        // Gender only counts for the standard formula, as in calculateMaxHeartRate.
        spinnerGender.setEnabled(!checkBoxManualMaxHR.isChecked()
                && radioGroupFormula.getCheckedRadioButtonId() == R.id.radio_standard);
        // Only the RadioButton children are toggled; the group itself stays enabled.
        for (int i = 0; i < radioGroupFormula.getChildCount(); i++) {
            View view = radioGroupFormula.getChildAt(i);
            if (view instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) view;
                radioButton.setEnabled(!checkBoxManualMaxHR.isChecked());
            }
        }

    }

    /**
     * Checks run in order and the first failure sets an error on that field, focuses it and
     * returns false. Accepted ranges: age 1–120, resting HR 30–150, max HR 80–250 and above
     * resting HR. For example resting 60 with max 60 fails only on the last check.
     */
    private boolean validateInputs() {
        inputAge = findViewById(R.id.input_age);
        inputRHR = findViewById(R.id.input_rhr);
        inputMaxHR = findViewById(R.id.input_max_hr);

        String ageStr = inputAge.getText().toString().trim();
        String rhrStr = inputRHR.getText().toString().trim();
        String maxHRStr = inputMaxHR.getText().toString().trim();

        if (ageStr.isEmpty()) {
            inputAge.setError("Age is required");
            inputAge.requestFocus();
            return false;
        }

        int age = Integer.parseInt(ageStr);
        if (age < 1 || age > 120) {
            inputAge.setError("Age must be between 1 and 120");
            inputAge.requestFocus();
            return false;
        }

        if (rhrStr.isEmpty()) {
            inputRHR.setError("Resting Heart Rate is required");
            inputRHR.requestFocus();
            return false;
        }

        int rhr = Integer.parseInt(rhrStr);
        if (rhr < 30 || rhr > 150) {
            inputRHR.setError("RHR must be between 30 and 150 bpm");
            inputRHR.requestFocus();
            return false;
        }

        if (maxHRStr.isEmpty()) {
            inputMaxHR.setError("Maximum Heart Rate is required");
            inputMaxHR.requestFocus();
            return false;
        }

        int maxHR = Integer.parseInt(maxHRStr);
        if (maxHR < 80 || maxHR > 250) {
            inputMaxHR.setError("Max HR must be between 80 and 250 bpm");
            inputMaxHR.requestFocus();
            return false;
        }

        if (maxHR <= rhr) {
            inputMaxHR.setError("Max HR must be greater than Resting Heart Rate");
            inputMaxHR.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Called only after validateInputs succeeds, so every field holds a number in range when it is
     * parsed.
     */
    private void saveSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS_PAI, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(KEY_AGE, Integer.parseInt(inputAge.getText().toString()));
        editor.putInt(KEY_RHR, Integer.parseInt(inputRHR.getText().toString()));
        editor.putInt(KEY_MAX_HR, Integer.parseInt(inputMaxHR.getText().toString()));
        editor.putInt(KEY_GENDER, spinnerGender.getSelectedItemPosition());
        editor.putInt(KEY_MAX_HR_FORMULA, radioGroupFormula.getCheckedRadioButtonId());
        editor.putBoolean(KEY_MAXHR_MANUAL, checkBoxManualMaxHR.isChecked());

        // Mark that settings have changed
        if (settingsChanged) {
            editor.putBoolean(KEY_SETTINGS_CHANGED, true);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the static getters see the new values right away.
        editor.apply();
    }

    private void calculateMaxHeartRate() {
        // Manual mode leaves whatever the user typed in the max HR field.
        if(checkBoxManualMaxHR.isChecked()) {
            return;
        }

        String ageStr = inputAge.getText().toString().trim();
        if (ageStr.isEmpty()) {
            // Empty or non-numeric age clears max HR; in automatic mode the max HR watcher then
            // does nothing, and updateIntensityTable is not reached.
            inputMaxHR.setText("");
            return;
        }

        int age;
        try {
            age = Integer.parseInt(ageStr);
        } catch (NumberFormatException e) {
            inputMaxHR.setText("");
            return;
        }
        String gender = (String) spinnerGender.getSelectedItem();
        double maxHR;

        int selectedId = radioGroupFormula.getCheckedRadioButtonId();

        // Gender matters only with the standard formula: Female gives 226 - age, every other
        // standard case gives 220 - age. Tanaka, Gulati and trained ignore gender.
        if ("Female".equals(gender) && selectedId == R.id.radio_standard) {
            maxHR = 226 - age;
        } else {
            if (selectedId == R.id.radio_tanaka) {
                maxHR = 208.00 - (age * 0.7);
            } else if (selectedId == R.id.radio_gulati) {
                maxHR = 206.00 - (age * 0.88);
            } else if (selectedId == R.id.radio_trained) {
                maxHR = 205.00 - (age * 0.5);
            } else {
                maxHR = 220 - age;
            }
        }

        // The cast truncates rather than rounds: Gulati at age 30 gives 206 - 26.4 = 179.6, shown
        // as 179, and Tanaka gives 208 - 21 = 187.
        inputMaxHR.setText(String.valueOf((int)maxHR));
        spinnerGender.setEnabled(selectedId == R.id.radio_standard);
        updateIntensityTable();
    }

    /**
     * Zones are fractions of the reserve between resting and max HR: a bound is round(rhr + (maxHr
     * - rhr) × fraction). With resting 60 and max 190 the reserve is 130, so 50% is 125 and 60% is
     * 138. The first row reads "Below 125" and the second "125 - 138". Each row's upper value
     * equals the next row's lower value.
     */
    private void updateIntensityTable() {
        TableLayout table = findViewById(R.id.intensity_table);

        // Remove all views except header
        int childCount = table.getChildCount();
        // Row 0 is the header from the layout and is kept; every computed row is removed before
        // the inputs are checked, so invalid input leaves an empty table.
        if (childCount > 1) {
            table.removeViews(1, childCount - 1);
        }
        
        String rhrStr = inputRHR.getText().toString();
        String maxHrStr = inputMaxHR.getText().toString();
        
        if (rhrStr.isEmpty() || maxHrStr.isEmpty()) {
            return;
        }
        
        int rhr = Integer.parseInt(rhrStr);
        int maxHr = Integer.parseInt(maxHrStr);
        
        // Equal or inverted values would give a zero or negative reserve, so the table stays
        // empty.
        if (rhr >= maxHr) {
            return;
        }
        
        // Heart rate intensity zones
        double[] intensityThresholds = {0.50, 0.60, 0.70, 0.80, 0.90, 1.0};
        String[] intensityLabels = {"Very Light (<50%)", "Light (50-59%)", "Moderate (60-69%)", "Hard (70-79%)", "Very Hard (80-89%)", "Maximum (90-100%)"};

        // Get and display PAI per minute for each intensity level
        for (int i = 0; i < intensityThresholds.length; i++) {
            // The first zone starts at 0, which is why its text shows only an upper value.
            final double lowerBound = i == 0 ? 0 : intensityThresholds[i-1];
            final double upperBound = intensityThresholds[i];
            
            final int lowerThreshold = (int) Math.round(rhr + (maxHr - rhr) * lowerBound);
            final int upperThreshold = (int) Math.round(rhr + (maxHr - rhr) * upperBound);
            // With the top fraction at 1.0 the upper bound already equals maxHr; the min only
            // guards against larger fractions.
            final int adjustedUpperThreshold = Math.min(upperThreshold, maxHr);

            String hrRange;
            if (i == 0) {
                hrRange = "Below " + adjustedUpperThreshold;
            } else if (i == intensityThresholds.length - 1) {
                hrRange = lowerThreshold + " - " + adjustedUpperThreshold;
            } else {
                hrRange = lowerThreshold + " - " + adjustedUpperThreshold;
            }

            // Calculate representative PAI value for the middle of the range
            double middleIntensity = (lowerBound + upperBound) / 2;
            double paiPerMin = getPAIPerMinute(middleIntensity);

            TableRow row = new TableRow(this);
            
            TextView intensityText = new TextView(this);
            intensityText.setPadding(8, 16, 8, 16);
            intensityText.setText(intensityLabels[i]);
            // Width 0 with weight 1 gives the three cells of each row equal widths.
            intensityText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
            row.addView(intensityText);

            TextView rangeText = new TextView(this);
            rangeText.setPadding(8, 16, 8, 16);
            rangeText.setText(hrRange);
            rangeText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
            row.addView(rangeText);
            
            TextView paiText = new TextView(this);
            paiText.setPadding(8, 16, 8, 16);
            // String.format uses the default locale, so the decimal separator follows the device
            // language.
            paiText.setText(String.format("%.1f", paiPerMin));
            paiText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
            row.addView(paiText);
            
            table.addView(row);
        }
        
    }

    /**
     * A step function over the fraction of heart rate reserve; each boundary is inclusive on its
     * upper step, so exactly 0.5 returns 0.2.
     */
    private double getPAIPerMinute(double intensity) {
        // PAI per minute based on intensity level
        if (intensity < 0.5) return 0.0;        // No PAI for very low intensity
        if (intensity < 0.6) return 0.2;        // 120 PAI per 10h = 0.2 PAI per min
        if (intensity < 0.7) return 0.5;        // 300 PAI per 10h = 0.5 PAI per min
        if (intensity < 0.8) return 1.0;        // 600 PAI per 10h = 1.0 PAI per min
        if (intensity < 0.9) return 1.5;        // 900 PAI per 10h = 1.5 PAI per min
        return 2.0;                             // 1200 PAI per 10h = 2.0 PAI per min
    }

    /**
     * Defaults to 60, the same value onCreate shows before anything is saved.
     */
    public static int getRHR() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_PAI, MODE_PRIVATE);
        return prefs.getInt(KEY_RHR, 60);
    }

    public static int getMaxHR() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_PAI, MODE_PRIVATE);
        return prefs.getInt(KEY_MAX_HR, MAX_HR_FALLBACK);
    }

    /**
     * The value is stored per device under KEY_RHR_CALCULATED plus the address. It returns 0
     * when nothing is stored for that device.
     */
    public static int getRHRCalculated(String deviceAddress) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_PAI, MODE_PRIVATE);
        return prefs.getInt(KEY_RHR_CALCULATED + deviceAddress, 0);
    }

    /**
     * Writes under the same per-device key that getRHRCalculated reads; this value is kept apart
     * from the KEY_RHR value the user enters.
     */
    public static void setRHRCalculated(int hr, String deviceAddress) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_PAI, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_RHR_CALCULATED + deviceAddress, hr);
        editor.apply();
    }
    
    /**
     * True after a save in which a heart rate field changed, and it stays true until
     * markSettingsAsProcessed runs.
     */
    public static boolean hasSettingsChanged() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_PAI, MODE_PRIVATE);
        return prefs.getBoolean(KEY_SETTINGS_CHANGED, false);
    }
    
    public static void markSettingsAsProcessed() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_PAI, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_SETTINGS_CHANGED, false);
        editor.apply();
    }
}
