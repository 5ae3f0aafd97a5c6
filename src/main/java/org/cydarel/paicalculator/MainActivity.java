/*
 * Drives the app's main screen. It opens a database chosen through the system document picker,
 * lists the devices that database holds, and runs a five-step heart-rate pipeline on a single
 * background thread: load new heart rates, compute rolling PAI, store heart rates, derive resting
 * heart rate, and save the results through AppCache. Each step posts a callback to the UI thread,
 * where a CalculationProgressListener advances the progress panel and redraws the PAI and RHR
 * summary cards and their SVG charts. The database handle, the selected device string and the
 * running Future are shared between the UI thread and the worker. readDevices must run before
 * startPaiCalculation, and a new run or a database switch cancels the previous run first.
 * Preferences keep the database URI, the selected device and the export directory, so a restart
 * resumes without the pickers.
 */
package org.cydarel.paicalculator;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MainActivity extends AppCompatActivity {

	/**
	 * Sentinel stored under KEY_DEVICE in place of a real device entry. When it is selected,
	 * calculatePAI takes every device ID from deviceNames, and getDeviceName returns the sentinel
	 * unchanged, so cached files for merged data are keyed by this string.
	 */
	public static final String CURRENT_DEVICE_ALL_MERGED = "MERGED_ALL";
	private static final String TAG = "DBHelper";
	/**
	 * Preferences file holding the database URI, the selected device and the export directory URI;
	 * the heart-rate settings checked by hasSetHeartRates live in SettingsActivity.PREFS_PAI
	 * instead.
	 */
	private static final String PREFS_NAME = "paicalculator_prefs";
	private static final String KEY_DB_PATH = "db_path";
	private static final String KEY_DEVICE = "device";
	private static final int PICK_DB_FILE = 1;
	private static final String KEY_EXPORT_DIR = "export_dir";
	/**
	 * Device entries returned by GadgetbridgeDB.readDevices, in the "id - name" form that
	 * extractDeviceIds, getDeviceName and setActionBarTitle parse. Null until a database has been
	 * read.
	 */
	private ArrayList<String> deviceNames;
	/**
	 * Open database handle. readDevices replaces and closes it, onDestroy closes it, and
	 * calculatePAIWithProgress reads from it on the worker thread.
	 */
	private GadgetbridgeDB gadgetbridgeDB;
	private ActivityResultLauncher<Intent> importActivityLauncher;
	private ActivityResultLauncher<Intent> importHeartRatesLauncher;
	/**
	 * Either one entry of deviceNames or CURRENT_DEVICE_ALL_MERGED. It is written on the UI thread
	 * and read by the background calculation, which is why calculatePAIWithProgress copies it into
	 * runDevice at its start.
	 */
	private String currentDevice;
	private ExportManager exportManager;
	// Background calculation management
	private Future<?> paiCalculationFuture;
	/**
	 * One worker thread runs calculations, exports and file processing in submission order, so an
	 * export submitted during a calculation waits until that run ends.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Written from both the UI thread and the worker; volatile makes each write visible to the
	 * other thread without locking.
	 */
	private volatile boolean isCalculationRunning = false;
	private LinearLayout paiSummaryCard;
	private LinearLayout paiChartsContainer;
	private ImageView iconPaiExpand;
	private LinearLayout rhrSummaryCard;
	private LinearLayout rhrChartsContainer;
	private ImageView iconRhrExpand;
	private LinearLayout progressIndicator;
	private ProgressBar progressCalculation;
	private TextView textProgressTitle;
	private TextView textProgressStatus;
	/**
	 * Handles the result of the menu's database picker. A persistable read grant lets the saved
	 * URI be reopened after a restart; the devices are then read and a calculation begins.
	 * Launchers are registered as field initializers because AndroidX requires registration before
	 * the activity is started.
	 */
	private final ActivityResultLauncher<Intent> pickDbFileLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> {
				if (result.getResultCode() == RESULT_OK && result.getData() != null) {
					Intent data = result.getData();
					Uri uri = data.getData();
					if (uri != null) {
						Log.d(TAG, "Selected DB Uri: " + uri.toString());
						try {
							// Throws SecurityException when the picker did not grant a persistable
							// permission; in that case neither readDevices nor the calculation
							// runs, and only a toast is shown.
							getContentResolver().takePersistableUriPermission(
									uri,
									Intent.FLAG_GRANT_READ_URI_PERMISSION
							);
							readDevices(uri);
							startPaiCalculation();
						} catch (SecurityException e) {
							Log.e(TAG, "Failed to take persistent permission: " + e.getMessage());
							Toast.makeText(this, "Failed to get file permission", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Log.d(TAG, "File picker canceled or failed");
				}
			}
	);
	/**
	 * Only shows a toast. Recalculation after changed settings is triggered from onResume through
	 * SettingsActivity.hasSettingsChanged, not from here.
	 */
	private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getResultCode() == RESULT_OK) {
					// Settings were saved successfully
					Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
				} else if (result.getResultCode() == RESULT_CANCELED) {
					// User cancelled without saving
					Toast.makeText(this, "Changes discarded", Toast.LENGTH_SHORT).show();
				}
			}
	);
	/**
	 * Receives a directory tree chosen for export. Read and write grants are persisted and the URI
	 * is saved under KEY_EXPORT_DIR, so exportData offers that directory directly next time; an
	 * export then starts at once.
	 */
	private final ActivityResultLauncher<Intent> exportDirectoryLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getResultCode() == RESULT_OK && result.getData() != null) {
					Uri treeUri = result.getData().getData();
					if (treeUri != null) {
						try {
							getContentResolver().takePersistableUriPermission(
									treeUri,
									Intent.FLAG_GRANT_READ_URI_PERMISSION |
											Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							);

							// Save the URI
							SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(KEY_EXPORT_DIR, treeUri.toString());
							editor.apply();

							// Now export
							performExport(treeUri);

						} catch (SecurityException e) {
							Log.e(TAG, "Failed to take persistent permission: " + e.getMessage());
							Toast.makeText(this, "Failed to get directory permission", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
	);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		// Initialize SharedPreferences in SleepSettingsActivity
		SleepSettingsActivity.init(getApplicationContext());
		// Initialize the cache manager with app context
		AppCache.init(getApplicationContext());
		// The static settings and cache helpers are initialised with the application context
		// before setContentView and before any calculation calls SettingsActivity.getRHR,
		// getRHRCalculated or new AppCache().
		SettingsActivity.init(getApplicationContext());
		setContentView(R.layout.activity_main);
		// Pads the root view by the system bar insets, since edge-to-edge drawing lets content
		// extend under the status and navigation bars.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return insets;
		});
		// The progress panel views are cached here for showProgressIndicator and updateProgress,
		// which post to the UI thread and so can be called from any thread.
		progressIndicator = findViewById(R.id.progress_indicator);
		progressCalculation = findViewById(R.id.progress_calculation);
		textProgressTitle = findViewById(R.id.text_progress_title);
		textProgressStatus = findViewById(R.id.text_progress_status);

		// Initialize activity launcher
		importActivityLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// ImportActivity, shown on first launch, returns a database URI the same way
					// the picker does, so the same persist, read and calculate sequence follows.
					if (result.getResultCode() == RESULT_OK && result.getData() != null) {
						Uri fileUri = result.getData().getData();
						if (fileUri != null) {
							try {
								getContentResolver().takePersistableUriPermission(
										fileUri,
										Intent.FLAG_GRANT_READ_URI_PERMISSION
								);

								readDevices(fileUri);
								// Start background calculation (non-blocking)
								startPaiCalculation();
							} catch (SecurityException e) {
								Log.e(TAG, "Failed to take persistent permission: " + e.getMessage());
								Toast.makeText(this, "Failed to get file permission", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
		);

		// Initialize file picker launcher for heart rates
		importHeartRatesLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Heart-rate CSV import. Several files arrive in ClipData and a single file
					// arrives in getData; both paths hand the URIs to one
					// ImportManager.importCsvFiles call and report its counts in a toast.
					if (result.getResultCode() == RESULT_OK && result.getData() != null) {
						Intent data = result.getData();
						// Create ImportManager instance and use it
						ImportManager importManager = new ImportManager(this);

						// Handle multiple file selection
						if (data.getClipData() != null) {
							// Multiple files selected
							ClipData clipData = data.getClipData();
							int fileCount = clipData.getItemCount();

							Log.d(TAG, "Multiple files selected: " + fileCount);

							// Collect all file URIs
							List<Uri> fileUris = new ArrayList<>();
							// Items without a URI are skipped, so fileUris may be shorter than
							// fileCount; a selection whose URIs are all null shows no toast at
							// all.
							for (int i = 0; i < fileCount; i++) {
								Uri fileUri = clipData.getItemAt(i).getUri();
								if (fileUri != null) {
									fileUris.add(fileUri);
								}
							}

							// Process files in a single batch
							if (!fileUris.isEmpty()) {
								ImportManager.ImportResult importResult =
										importManager.importCsvFiles(fileUris.toArray(new Uri[0]));

								if (importResult.isSuccess()) {
									Log.d(TAG, "Import successful: " + importResult.getMessage());
									// Example: 3 imported and 1 failed gives "Imported 3 files to
									// internal storage (1 failed)".
									String message = "Imported " + importResult.getImportedCount() +
											" files to internal storage";
									if (importResult.getFailedCount() > 0) {
										message += " (" + importResult.getFailedCount() + " failed)";
									}
									Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
								} else {
									Log.e(TAG, "Import failed: " + importResult.getMessage());
									Toast.makeText(this, "Import failed: " + importResult.getMessage(),
											Toast.LENGTH_LONG).show();
								}
							}
						} else if (data.getData() != null) {
							// Single file selected
							Uri fileUri = data.getData();
							ImportManager.ImportResult importResult =
									importManager.importCsvFiles(new Uri[]{fileUri});

							if (importResult.isSuccess()) {
								// Falls back to "the file" when the result lists no imported file
								// names.
								String fileName = importResult.getImportedFiles().isEmpty() ?
										"the file" : importResult.getImportedFiles().get(0);
								Toast.makeText(this, "File imported to internal storage: " + fileName,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(this, "Import failed: " + importResult.getMessage(),
										Toast.LENGTH_LONG).show();
							}
						} else {
							Log.d(TAG, "No file URI returned");
							Toast.makeText(this, "No files selected", Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.d(TAG, "Heart rates import canceled or failed");
						Toast.makeText(this, "Import canceled", Toast.LENGTH_SHORT).show();
					}
				}
		);

		// Initialize PAI charts UI components
		paiSummaryCard = findViewById(R.id.pai_summary_card);
		paiChartsContainer = findViewById(R.id.pai_charts_container);
		iconPaiExpand = findViewById(R.id.icon_pai_expand);

		// Initialize RHR charts UI components
		rhrSummaryCard = findViewById(R.id.rhr_summary_card);
		rhrChartsContainer = findViewById(R.id.rhr_charts_container);
		iconRhrExpand = findViewById(R.id.icon_rhr_expand);

		// Set click listeners for expand/collapse functionality
		paiSummaryCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each summary card toggles only its own chart container and arrow icon.
				toggleSection(paiChartsContainer, iconPaiExpand);
			}
		});

		rhrSummaryCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSection(rhrChartsContainer, iconRhrExpand);
			}
		});

		// Check if we have a saved database
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A saved URI means a persistable grant was taken earlier, so the database is reopened and
		// recalculated without any picker. Without one, the import screen is shown and its result
		// arrives in importActivityLauncher.
		String dbPath = prefs.getString(KEY_DB_PATH, null);
		if (dbPath != null) {
			Uri uri = Uri.parse(dbPath);
			readDevices(uri);
			// Start background calculation (non-blocking)
			startPaiCalculation();
		} else {
			// First time use - launch activity
			showImportPage();
		}
		// Created after the first calculation is submitted; performExport is its only user, and it
		// runs later from a menu action.
		exportManager = new ExportManager(this);
	}


	/**
	 * Shows or hides the progress indicator panel
	 */
	private void showProgressIndicator(boolean show) {
		// Posted to the UI thread so that callers on any thread can use it; bringToFront keeps the
		// panel drawn above the cards in the same parent.
		runOnUiThread(() -> {
			if (show) {
				progressIndicator.setVisibility(View.VISIBLE);
				progressIndicator.bringToFront();
			} else {
				progressIndicator.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Updates the progress indicator
	 */
	private void updateProgress(int step, int totalSteps, String status) {
		runOnUiThread(() -> {
			// Integer percentage. Step 2 of 5 gives 200 / 5 = 40, and step 0 gives 0; totalSteps
			// must be non-zero.
			int progress = (step * 100) / totalSteps;
			progressCalculation.setProgress(progress);
			textProgressTitle.setText("Step " + step + " of " + totalSteps);
			textProgressStatus.setText(status);
		});
	}

	private void toggleSection(LinearLayout section, ImageView icon) {
		// Collapsing fades the section to transparent over 300 ms and only then sets it to GONE in
		// the end action, so the fade is seen before layout closes the space. The icon rotates
		// back to 0 degrees.
		if (section.getVisibility() == View.VISIBLE) {
			section.animate()
					.alpha(0f)
					.setDuration(300)
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							section.setVisibility(View.GONE);
						}
					});
			icon.animate()
					.rotation(0f)
					.setDuration(300)
					.start();
		} else {
			// Alpha is reset to 0 before the section becomes visible, so expansion fades in from
			// transparent instead of appearing at full opacity first. The icon turns 180 degrees
			// to mark the open state.
			section.setAlpha(0f);
			section.setVisibility(View.VISIBLE);
			section.animate()
					.alpha(1f)
					.setDuration(300)
					.start();
			icon.animate()
					.rotation(180f)
					.setDuration(300)
					.start();
		}
	}

	private void showImportPage() {
		Intent intent = new Intent(this, ImportActivity.class);
		// The result comes back through importActivityLauncher, which onCreate registers.
		importActivityLauncher.launch(intent);
	}

	private void showMessage(String msg) {
	}

	// Open file picker
	private void openFilePicker() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");

		pickDbFileLauncher.launch(intent);
	}

	private void openSettings() {
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		settingsLauncher.launch(settingsIntent);
	}


	/**
	 * Lists every device and, when there are two or more, a trailing merged option. Picking an
	 * item saves it, closes the dialog and restarts the calculation for that choice.
	 */
	private void showDeviceSelectionDialog() {
		if (deviceNames == null || deviceNames.isEmpty()) {
			Toast.makeText(this, "No devices found", Toast.LENGTH_SHORT).show();
			return;
		}

		// Load current device from preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Reloads the selection from preferences, so the checked radio item matches what was last
		// saved rather than an unsaved fallback.
		currentDevice = prefs.getString(KEY_DEVICE, null);

		// Create a copy of deviceNames to avoid modifying the original list
		List<String> dialogItems = new ArrayList<>(deviceNames);

		// Add "Merged Data" option only if there are multiple devices
		boolean showMergedOption = deviceNames.size() > 1;
		if (showMergedOption) {
			dialogItems.add("Merged Data (All Devices)");
		}

		// Find checked item
		int checkedItem = -1;
		if (currentDevice != null) {
			if (currentDevice.equals(CURRENT_DEVICE_ALL_MERGED)) {
				checkedItem = dialogItems.size() - 1; // Merged option is always last
			} else {
				checkedItem = deviceNames.indexOf(currentDevice);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Device");
		builder.setSingleChoiceItems(dialogItems.toArray(new String[0]), checkedItem, (dialog, which) -> {
			// Example with devices A and B: the items are A, B and merged. Position 2 selects the
			// merged sentinel, while 0 or 1 selects the device at that index.
			if (showMergedOption && which == dialogItems.size() - 1) {
				// Merged data selected
				currentDevice = CURRENT_DEVICE_ALL_MERGED;
				saveDeviceSelection(currentDevice);
			} else if (which >= 0 && which < deviceNames.size()) {
				// Regular device selected
				currentDevice = deviceNames.get(which);
				saveDeviceSelection(currentDevice);
			} else {
				Log.e(TAG, "Invalid device selection index: " + which);
			}
			dialog.dismiss();
			// Runs after dismissal for every tap. startPaiCalculation cancels any earlier run
			// before starting the new one.
			startPaiCalculation();
		});

		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * Persists the choice immediately; calculatePAIWithProgress writes KEY_DEVICE again at the end
	 * of a successful run.
	 */
	private void saveDeviceSelection(String device) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_DEVICE, device);
		editor.apply();
		Toast.makeText(this, "Device selected: " + device, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Switches to the database at uri. Any running calculation is cancelled and the old handle
	 * closed, the device list is loaded, a current device is chosen, and the URI is saved for the
	 * next launch. Callers start the calculation themselves afterwards.
	 */
	private void readDevices(Uri uri) {
		Log.d(TAG, "readDevices called with URI: " + uri);

		if (uri != null) {
			// The previous database is closed once no run reads it any more; the callers start
			// the calculation again on the new one.
			if (gadgetbridgeDB != null) {
				// The run is cancelled before the old handle is closed. cancel(true) only
				// interrupts the worker and does not wait for it to finish.
				stopPaiCalculation();
				gadgetbridgeDB.close();
			}
			gadgetbridgeDB = new GadgetbridgeDB(this, uri);
			deviceNames = gadgetbridgeDB.readDevices();

			// With no devices, the method returns before saving the URI, so KEY_DB_PATH keeps its
			// previous value and currentDevice is left as it was.
			if (deviceNames == null || deviceNames.isEmpty()) {
				showToastOnUiThread("No devices found in database");
				return;
			}

			// Load saved current device from preferences
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			currentDevice = prefs.getString(KEY_DEVICE, null);

			// If no device is selected, or the saved one is not in this database, select the first one
			if ((currentDevice == null || (!deviceNames.contains(currentDevice)
					&& !currentDevice.equals(CURRENT_DEVICE_ALL_MERGED))) && !deviceNames.isEmpty()) {
				currentDevice = deviceNames.get(0);
			}

			// The fallback device is not written back here. It reaches preferences when a run
			// completes or when the user picks from the dialog.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(KEY_DB_PATH, uri.toString());
			editor.apply();
		}
	}

	private void showToastOnUiThread(String message) {
		runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
	}

	/**
	 * Shows the text that starts two characters after the first dash: "12 - Band" has its dash at
	 * index 3 and yields "Band" from index 5. Merged mode shows the device count instead, and the
	 * subtitle hint appears only when there is more than one device.
	 */
	private void setActionBarTitle() {
		if (currentDevice != null && deviceNames != null) {
			if (currentDevice.equals(CURRENT_DEVICE_ALL_MERGED)) {
				getSupportActionBar().setTitle("All " + deviceNames.size() + " Devices Merged");
			} else {
				String name = currentDevice.substring(currentDevice.indexOf("-") + 2);
				getSupportActionBar().setTitle(name);
			}

			if (deviceNames.size() > 1) {
				getSupportActionBar().setSubtitle("Use the menu to select another device.");
			}
		} else {
			getSupportActionBar().setTitle("PAI Calculator");
			getSupportActionBar().setSubtitle("Consult the help to import data.");
		}
	}

	/**
	 * Key used for AppCache files: the text after "id - " for a single device, the sentinel for
	 * merged data, and the whole string when there is no dash or nothing follows it. Example: "12
	 * - Band" gives "Band", while "12-" is returned unchanged because the dash index plus 2
	 * reaches its length.
	 */
	private String getDeviceName() {
		if (currentDevice == null) return "Unknown Device";
		if (currentDevice.equals(CURRENT_DEVICE_ALL_MERGED)) return currentDevice;
		int dashIndex = currentDevice.indexOf("-");
		if (dashIndex == -1 || dashIndex + 2 >= currentDevice.length()) return currentDevice;
		return currentDevice.substring(dashIndex + 2);
	}


	// -------------------- NON-BLOCKING BACKGROUND CALCULATION --------------------

	/**
	 * Starts PAI calculation in background thread
	 */
	private void startPaiCalculation() {
		// Two guards: a database must be open, and a resting heart rate must have been set.
		// Without the rate, the settings screen opens and no run is submitted.
		if (gadgetbridgeDB == null || !gadgetbridgeDB.isOpened()) {
			Log.d(TAG, "startPaiCalculation: gadgetbridgeDB is null or not opened");
			return;
		}

		if (!hasSetHeartRates()) {
			Log.d(TAG, "startPaiCalculation: heart rates not set, opening settings");
			openSettings();
			return;
		}

		// Stop any running calculation
		stopPaiCalculation();

		Log.d(TAG, "startPaiCalculation: starting calculation");
		showToast("PAI calculation started");
		showProgressIndicator(true);
		// The bar starts at 0 here; the listener callbacks then advance it through five steps.
		updateProgress(0, 4, "Starting calculation...");

		// Mark calculation as running
		isCalculationRunning = true;

		// Submit calculation to background thread
		paiCalculationFuture = executor.submit(() -> {
			try {
				Log.d(TAG, "Background thread: starting calculatePAI()");

				// Perform the actual calculation in background
				calculatePAI();

				// Only update UI if we're still running and not cancelled
				if (!Thread.currentThread().isInterrupted()) {
					runOnUiThread(() -> {
						Log.d(TAG, "UI thread: all calculations complete");
						isCalculationRunning = false;

						// All UI updates are handled by the progress listener

						Log.d(TAG, "Calculation finished successfully");
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "Background thread: calculation failed", e);
				if (!Thread.currentThread().isInterrupted()) {
					runOnUiThread(() -> {
						showToast("Calculation failed: " + e.getMessage());
						isCalculationRunning = false;
					});
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check if any settings have changed while paused
		boolean settingsChanged = false;
		String changeMessage = "";

		if (SettingsActivity.hasSettingsChanged()) {
			settingsChanged = true;
			changeMessage = "Heart rate settings changed";
		}

		if (SleepSettingsActivity.hasSettingsChanged()) {
			settingsChanged = true;
			if (!changeMessage.isEmpty()) {
				changeMessage += " and ";
			}
			changeMessage += "sleep settings changed";
		}

		if (settingsChanged) {
			// Clean up cache and recalculate
			AppCache cache = new AppCache();
			if (currentDevice != null) {
				String deviceName = getDeviceName();
				cache.cleanupInternalFiles(deviceName);
				markAllSettingsAsProcessed();
				startPaiCalculation();
				Toast.makeText(this, changeMessage + " - recalculating", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, changeMessage + " - please select a database first", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Stops any running PAI calculation
	 */
	private void stopPaiCalculation() {
		// Only an unfinished Future is cancelled. cancel(true) interrupts the worker thread, and
		// each of the five steps in calculatePAIWithProgress checks that flag before it begins.
		if (paiCalculationFuture != null && !paiCalculationFuture.isDone()) {
			paiCalculationFuture.cancel(true);
			isCalculationRunning = false;
			showToastOnUiThread("Calculation cancelled");
		}
	}

	// Stop the calculation and release resources
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The calculation is cancelled and the executor interrupted before the database is closed,
		// so no queued task starts on a closed handle.
		stopPaiCalculation();
		if (executor != null) {
			executor.shutdownNow();
		}
		if (gadgetbridgeDB != null) {
			gadgetbridgeDB.close();
		}
	}

	/**
	 * Extracts only the device IDs from the deviceNames list
	 * Returns a list of all device IDs parsed from the format "id - name"
	 */
	public List<String> extractDeviceIds() {
		// Example: ["12 - Band", "7 - Watch"] gives ["12", "7"]. Entries without " - " are
		// skipped, and a null list gives an empty result. calculatePAI uses this list for merged
		// calculations.
		List<String> deviceIds = new ArrayList<>();

		// Check if deviceNames is null
		if (deviceNames == null) {
			return deviceIds;
		}

		// Iterate through each device name entry
		for (String deviceName : deviceNames) {
			// Find the position of " - " separator
			int dashIndex = deviceName.indexOf(" - ");

			// If separator is found, extract the ID part
			if (dashIndex != -1) {
				String idString = deviceName.substring(0, dashIndex).trim();
				deviceIds.add(idString);
			}
		}

		return deviceIds;
	}


	// -------------------- HELPER METHODS FOR NON-BLOCKING UI --------------------


	private CalculationResult calculatePAI() {
		CalculationResult result = new CalculationResult();

		Log.d(TAG, "calculatePAI: started");
		// Returns an empty result when no device is chosen or the run was cancelled before it
		// started.
		if (currentDevice == null || Thread.currentThread().isInterrupted()) {
			Log.w(TAG, "calculatePAI: currentDevice is null or thread interrupted");
			return result;
		}

		List<String> deviceIds = new ArrayList<>();
		if (currentDevice != null && !currentDevice.trim().isEmpty()) {
			// The ID is the first space-separated token, so "12 - Band" gives "12". For the merged
			// sentinel that token is replaced just below by every device ID.
			String deviceID = currentDevice.split(" ")[0];
			deviceIds.add(deviceID);
		}
		if (currentDevice.equals(CURRENT_DEVICE_ALL_MERGED)) {
			deviceIds = extractDeviceIds();
		}
		String deviceName = getDeviceName();
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.PREFS_PAI, MODE_PRIVATE);

		// Create callback implementation
		CalculationProgressListener uiCallback = createProgressListener();

		// Exceptions rethrown by calculatePAIWithProgress end here, so they never reach the
		// submitted task's own catch block.
		try {
			calculatePAIWithProgress(uiCallback, result, deviceIds, deviceName, prefs);
		} catch (Exception e) {
			Log.e(TAG, "calculatePAI: overall calculation failed", e);
			runOnUiThread(() -> uiCallback.onError("Calculation failed: " + e.getMessage()));
		}


		Log.d(TAG, "calculatePAI: FINISHED");
		return result;
	}


	/**
	 * Five sequential steps, each posting one listener callback: load new heart rates, compute and
	 * merge rolling PAI, store heart rates, compute RHR, then store RHR and per-point PAI. Storage
	 * failures are collected in result.errorMessages and shown as warnings at the end. An
	 * exception posts onError and is rethrown to calculatePAI.
	 */
	private void calculatePAIWithProgress(CalculationProgressListener uiCallback, CalculationResult result,
										  List<String> deviceIds, String deviceName, SharedPreferences prefs) {
		// Interruption is checked only between steps. A cancelled run returns without calling
		// onAllCalculationsComplete or onError, so hiding the progress panel is left to whichever
		// run replaced it.
		// The device this run reads; the UI thread may select another one meanwhile.
		String runDevice = currentDevice;
		try {
			// Step 1: Load data
			if (Thread.currentThread().isInterrupted()) return;
			Log.d(TAG, "Step 1: Loading heart rates");

			// The last cached PAI date for this device name bounds the database read, so what is
			// loaded depends on what AppCache already holds. The cleanup in onResume changes that
			// starting point.
			long dateLastPAI = new AppCache().getDateLastPAI(deviceName, 16);
			List<Map<String, String>> heartRates = gadgetbridgeDB.readHeartRates(deviceIds, dateLastPAI);

			// heartRates is effectively final, so the posted lambda sees exactly this list even
			// after the worker moves on.
			runOnUiThreadWithListener(() -> uiCallback.onHeartRatesLoaded(heartRates));

			// Step 2: Calculate PAI
			if (Thread.currentThread().isInterrupted()) return;
			Log.d(TAG, "Step 2: Calculating PAI");

			int restingHR = SettingsActivity.getRHR();
			int maxHR = SettingsActivity.getMaxHR();

			// The resting and maximum heart rates come from settings; startPaiCalculation has
			// already required a non-zero resting rate.
			PAICalculator paiCalculator = new PAICalculator(restingHR, maxHR, false);
			List<Map<String, String>> rollingPAI = paiCalculator.calculateRollingPAI(heartRates);
			Log.d(TAG, "Step 2: Raw PAI calculation result entries: " + (rollingPAI != null ? rollingPAI.size() : "null"));

			// Store rolling PAI and get the complete dataset
			AppCache cache = new AppCache();
			// storeRollingPAI returns the stored dataset after merging, and that is what the UI
			// shows. When it returns null, the raw result of this run is shown instead and a
			// warning is recorded.
			List<Map<String, String>> completeRollingPAI = cache.storeRollingPAI(rollingPAI, deviceName);
			Log.d(TAG, "Step 2: Stored PAI data entries: " + (completeRollingPAI != null ? completeRollingPAI.size() : "null"));

			if (completeRollingPAI != null) {
				result.rollingPAI = completeRollingPAI;
				// Notify UI with the COMPLETE storage result
				Log.d(TAG, "Step 2: Notifying UI with stored PAI data");
				runOnUiThreadWithListener(() -> uiCallback.onPaiCalculated(completeRollingPAI));
			} else {
				result.errorMessages.add("Failed to store rolling PAI data");
				// Fallback to raw data for UI
				Log.w(TAG, "Step 2: Storage failed, using raw PAI data for UI");
				result.rollingPAI = rollingPAI; // This is already List<Map<String, String>>
				runOnUiThreadWithListener(() -> uiCallback.onPaiCalculated(rollingPAI)); // Pass raw data
			}


			// Step 3: Store heart rates
			if (Thread.currentThread().isInterrupted()) return;

			// Heart rates are stored before getAllHeartRates is called, so the RHR summary in step
			// 4 covers both the cached history and the readings just loaded.
			if (!cache.storeHeartRates(heartRates, deviceName)) {
				result.errorMessages.add("Failed to store heart rates");
			}
			Log.d(TAG, "Step 3: get complete set of heart rates");

			List<Map<String, String>> allStoredHeartRates = cache.getAllHeartRates();
			runOnUiThreadWithListener(() -> uiCallback.onHrStored());

			// Step 4: Calculate RHR
			if (Thread.currentThread().isInterrupted()) return;
			Log.d(TAG, "Step 4: Calculating RHR");
			RHRService rhrService = new RHRService();
			RHRService.RHRSummary rhrSummary = rhrService.calculateRHRSummary(allStoredHeartRates);

			// The saved per-device RHR only goes down. With a saved 58 and a new 62, 58 is
			// reported and nothing is saved. With a saved 60 and a new 55, or with no saved value
			// (0), the new value is saved. runDevice ties this to the device the run started with.
			RHRCalculator rhrCalculator = new RHRCalculator();
			int newRHR = rhrCalculator.calculateRHR(heartRates);
			int oldRHR = SettingsActivity.getRHRCalculated(runDevice);
			if (oldRHR < newRHR && oldRHR > 0) {
				newRHR = oldRHR;
			} else {
				SettingsActivity.setRHRCalculated(newRHR, runDevice);
			}
			// Daily RHR uses the full stored history, whereas newRHR above used only the newly
			// loaded readings.
			Map<LocalDate, Integer> dailyNewRhr = rhrCalculator.calculateDailyRHR(allStoredHeartRates);

			// Store RHR results
			result.rhrValue = newRHR;
			result.dailyRHR = dailyNewRhr;
			result.lastWeekRHR = rhrSummary.lastWeekRHR;
			result.lastMonthRHR = rhrSummary.lastMonthRHR;
			result.currentBaselineRHR = rhrSummary.currentBaselineRHR;
			// Bundles the summary, the daily map and the single value into one object, so the UI
			// callback receives a consistent snapshot.
			RhrResult rhrResult = new RhrResult(rhrSummary, dailyNewRhr, newRHR);

			runOnUiThreadWithListener(() -> uiCallback.onRhrCalculated(rhrResult));

			// Step 5: Store data
			if (Thread.currentThread().isInterrupted()) return;
			Log.d(TAG, "Step 5: Storing data");

			if (!cache.storeRHR(dailyNewRhr, deviceName)) {
				result.errorMessages.add("Failed to store RHR data");
			}

			// getPaiPoints reads state kept by this calculator instance from calculateRollingPAI,
			// so it must follow that call on the same object.
			List<Map<String, String>> paiPoints = paiCalculator.getPaiPoints();
			if (!cache.storePAIdata(paiPoints, deviceName)) {
				result.errorMessages.add("Failed to store PAI data (fine grained)");
			}
			// Both posts run in order on the UI thread after all storage calls, so
			// onAllCalculationsComplete sees every error message that was added.
			runOnUiThreadWithListener(() -> uiCallback.onStorageComplete());
			runOnUiThreadWithListener(() -> uiCallback.onAllCalculationsComplete(result));

			// Save device name to preferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(KEY_DEVICE, currentDevice);
			editor.apply();

		} catch (Exception e) {
			Log.e(TAG, "calculatePAIWithProgress: error in step", e);
			String errorMessage = e.getMessage();
			runOnUiThreadWithListener(() -> uiCallback.onError(errorMessage));
			throw e;
		}
	}

	/**
	 * Helper method to run a task on the UI thread
	 */
	private void runOnUiThreadWithListener(Runnable task) {
		// Activity.runOnUiThread runs the task at once when called on the main thread and posts it
		// otherwise.
		runOnUiThread(task);
	}


	/**
	 * Copies the PAI data (list and each entry map) for UI updates.
	 */
	private List<Map<String, String>> deepCopyPAIData(List<Map<String, String>> originalData) {
		// The listener sorts and displays this copy, so reordering never touches the list held in
		// CalculationResult or returned by AppCache. Null entries become empty maps rather than
		// being dropped.
		if (originalData == null) return null;
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> entry : originalData) {
			Map<String, String> entryCopy = new HashMap<>();
			if (entry != null) {
				entryCopy.putAll(entry);
			}
			copy.add(entryCopy);
		}
		return copy;
	}

	/**
	 * Every callback arrives on the UI thread through runOnUiThreadWithListener. Steps are
	 * reported as 1 to 5 of 5, and each callback sets the bar and title, then the status line for
	 * the next step. The two final callbacks hide the panel.
	 */
	private CalculationProgressListener createProgressListener() {
		return new CalculationProgressListener() {
			@Override
			public void onHeartRatesLoaded(List<Map<String, String>> heartRates) {
				updateProgress(1, 5, "Heart rate data loaded " + (heartRates != null ? heartRates.size() : "0") + " records");
				Log.d(TAG, "onHeartRatesLoaded: " + (heartRates != null ? heartRates.size() : "null") + " records");
				// setActionBarTitle reads currentDevice and deviceNames, which readDevices filled
				// before any run was submitted.
				setActionBarTitle();
				updateProgressStatus("Calculating PAI scores...");
			}

			@Override
			public void onPaiCalculated(List<Map<String, String>> rollingPAI) {
				updateProgress(2, 5, "PAI calculation complete");
				Log.d(TAG, "onPaiCalculated: " + (rollingPAI != null ? rollingPAI.size() : "null") + " days");
				List<Map<String, String>> safeData = deepCopyPAIData(rollingPAI);
				// sort these entries by date
				new DateSorter().sortPointsByDate(safeData, false);
				updatePaiSummary(safeData);
				displayPaiCharts(safeData);

				// Update status for next step
				updateProgressStatus("Preparing heart rates for RHR calculations...");
			}

			@Override
			public void onHrStored() {
				updateProgress(3, 5, "Preparing heart rates for resting heart rates calculations complete");
				Log.d(TAG, "onHrStored: finished preparing heart rates for resting heart rates calculations");
				updateProgressStatus("Calculating resting heart rates...");
			}

			@Override
			public void onRhrCalculated(RhrResult rhrResult) {
				updateProgress(4, 5, "RHR calculation complete");
				Log.d(TAG, "onRhrCalculated: RHR data ready");
				displayRHRSummary(rhrResult.lastWeekRHR, rhrResult.lastMonthRHR, rhrResult.currentBaselineRHR);
				// The map from LocalDate to RHR becomes date-sorted string maps, the format the
				// RHR chart generators take.
				List<Map<String, String>> rhrChartData = convertDailyRHRToChartFormat(rhrResult.dailyRHR);
				displayRHRCharts(rhrChartData);
				updateProgressStatus("Saving data...");
			}

			@Override
			public void onStorageComplete() {
				updateProgress(5, 5, "Saving data complete");
				Log.d(TAG, "onStorageComplete: Data saved successfully");
				updateProgressStatus("Complete!");
			}

			@Override
			public void onAllCalculationsComplete(CalculationResult result) {
				Log.d(TAG, "onAllCalculationsComplete: All calculations finished");
				updateProgressStatus("Ready");
				showProgressIndicator(false);

				// Handle any error messages from the result
				if (result.errorMessages != null && !result.errorMessages.isEmpty()) {
					for (String error : result.errorMessages) {
						if (error != null && !error.trim().isEmpty()) {
							showToast("Warning: " + error);
						}
					}
				}
			}

			@Override
			public void onError(String errorMessage) {
				showProgressIndicator(false);
				Log.e(TAG, "onError: " + errorMessage);
				showToast("\u274c Error: " + errorMessage);
				updateProgressStatus("Calculation failed");
				// The title is refreshed here too, because a run that fails in step 1 never
				// reaches onHeartRatesLoaded.
				setActionBarTitle();
			}
		};
	}

	/**
	 * Shows a toast on the UI thread
	 */
	private void showToast(String message) {
		runOnUiThread(() -> {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		});
	}


	/**
	 * Update progress status text
	 */
	private void updateProgressStatus(String status) {
		runOnUiThread(() -> {
			// Looks the view up again instead of using textProgressStatus; both refer to
			// R.id.text_progress_status.
			TextView progressStatus = findViewById(R.id.text_progress_status);
			if (progressStatus != null) {
				progressStatus.setText(status);
			}
		});
	}

	/**
	 * Clean method to display RHR data in the summary card
	 */
	private void displayRHRSummary(int lastWeekRHR, int lastMonthRHR, int currentBaselineRHR) {
		TextView lastWeekView = findViewById(R.id.value_last_week_rhr);
		TextView lastMonthView = findViewById(R.id.value_last_month_rhr);
		TextView baselineView = findViewById(R.id.value_current_baseline_rhr);
		TextView trendView = findViewById(R.id.text_rhr_trend);

		// Display values with default handling
		setRHRValue(lastWeekView, lastWeekRHR, "Last Week");
		setRHRValue(lastMonthView, lastMonthRHR, "Last Month");
		setRHRValue(baselineView, currentBaselineRHR, "Current Baseline");

		// Calculate and display trend
		if (lastWeekRHR != -1 && currentBaselineRHR != -1) {
			int weeklyChange = lastWeekRHR - currentBaselineRHR;

			String trendText = getTrendText(weeklyChange);
			trendView.setText(trendText);
			trendView.setTextColor(getTrendColor(weeklyChange));

		} else {
			trendView.setText("Trend: Need more data");
			trendView.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
		}
	}

	/**
	 * Helper method to set RHR value and color
	 */
	private void setRHRValue(TextView textView, int value, String timeframe) {
		if (value != -1) {
			textView.setText(String.valueOf(value));
			setRHRColor(textView, value);
		} else {
			textView.setText("--");
			textView.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
		}
	}

	/**
	 * Get descriptive trend text
	 */
	private String getTrendText(int change) {
		// Bands: above 5, 3 to 5, -3 to -5, below -5, and -2 to 2 at baseline. getTrendColor uses
		// the same thresholds, so the text and its colour always agree.
		if (change > 5) {
			return "Current week \u2191 above baseline";
		} else if (change > 2) {
			return "Current week \u2197 above baseline";
		} else if (change < -5) {
			return "Current week \u2193 below baseline";
		} else if (change < -2) {
			return "Current week \u2198 below baseline";
		} else {
			return "Current week \u2192 at baseline level";
		}
	}

	/**
	 * Set color based on RHR value
	 */
	private void setRHRColor(TextView textView, int rhrValue) {
		// Bands: under 60 green, 60 to 69 blue, 70 to 79 yellow, 80 and above red.
		if (rhrValue < 60) {
			textView.setTextColor(ContextCompat.getColor(this, R.color.excellent_green));
		} else if (rhrValue < 70) {
			textView.setTextColor(ContextCompat.getColor(this, R.color.good_blue));
		} else if (rhrValue < 80) {
			textView.setTextColor(ContextCompat.getColor(this, R.color.average_yellow));
		} else {
			textView.setTextColor(ContextCompat.getColor(this, R.color.high_red));
		}
	}

	/**
	 * Get trend direction for a change value
	 */
	private String getTrendDirection(int change) {
		if (change > 3) return "IMPROVING";
		if (change < -3) return "DECLINING";
		return "STABLE";
	}

	/**
	 * Get color for current week vs baseline (inverted RHR logic)
	 */
	private int getTrendColor(int currentMinusBaseline) {
		if (currentMinusBaseline > 5) {
			return ContextCompat.getColor(this, R.color.high_red); // HR above baseline (bad)
		} else if (currentMinusBaseline > 2) {
			return ContextCompat.getColor(this, R.color.average_yellow); // Slightly above baseline
		} else if (currentMinusBaseline < -5) {
			return ContextCompat.getColor(this, R.color.excellent_green); // HR below baseline (good)
		} else if (currentMinusBaseline < -2) {
			return ContextCompat.getColor(this, R.color.good_blue); // Slightly below baseline
		} else {
			return ContextCompat.getColor(this, android.R.color.white); // At baseline
		}
	}

	/**
	 * Convert daily RHR values to the format needed for charts
	 */
	private List<Map<String, String>> convertDailyRHRToChartFormat(Map<LocalDate, Integer> dailyRHR) {
		// Whatever order the map yields, the list is sorted by DateSorter before it is returned.
		// LocalDate.toString writes each key in ISO form.
		List<Map<String, String>> chartData = new ArrayList<>();

		for (Map.Entry<LocalDate, Integer> entry : dailyRHR.entrySet()) {
			Map<String, String> dayData = new HashMap<>();
			dayData.put("date", entry.getKey().toString());

			// Use "resting_heart_rate" as the key
			dayData.put("resting_heart_rate", String.valueOf(entry.getValue()));
			chartData.add(dayData);
		}

		// Sort by date using DateSorter
		return new DateSorter().sortPointsByDate(chartData, false);
	}

	/**
	 * Generate dummy 7-day PAI data for testing
	 * @param numDays Number of days of data to generate
	 * @return List of maps containing date and pai_7_day
	 */
	private List<Map<String, String>> getDummyPaiData(int numDays) {
		List<Map<String, String>> data = new ArrayList<>();
		Random random = new Random();

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// Generate data going backwards from yesterday
		for (int i = 0; i < numDays; i++) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			String date = dateFormat.format(calendar.getTime());

			// Random 7-day PAI value
			int pai7Day = random.nextInt(201); // 0-200

			Map<String, String> dataPoint = new HashMap<>();
			dataPoint.put("date", date);
			dataPoint.put("pai_7_day", String.valueOf(pai7Day));

			data.add(dataPoint);

		}

		return data;
	}

	// MENU


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true to consume the event; unknown IDs fall through to the
		// superclass.
		int itemId = item.getItemId();

		if (itemId == R.id.menu_select_database) {
			openFilePicker();
			return true;
		} else if (itemId == R.id.menu_reload_database) {
			reloadDatabase();
			return true;
		} else if (itemId == R.id.menu_export) {
			exportData();
			return true;
		} else if (itemId == R.id.menu_import_heart_rates) {
			importHeartRates();
			return true;
		} else if (itemId == R.id.menu_delete_all) {
			showDeleteConfirmation();
			return true;
		} else if (itemId == R.id.menu_help) {
			openHelp();
			return true;
		} else if (itemId == R.id.menu_select_device) {
			showDeviceSelectionDialog();
			return true;
		} else if (itemId == R.id.menu_heart_zones) {
			openSettings();
			return true;
		} else if (itemId == R.id.menu_sleep_time) {
			// Sleep settings open without a result launcher; any changes there are picked up in
			// onResume.
			Intent intent = new Intent(this, SleepSettingsActivity.class);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reloads the currently selected database
	 */
	private void reloadDatabase() {
		// Get the saved database path from shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Reopening the saved URI through readDevices closes the old handle and rereads the device
		// list before recalculating. Without a saved URI, the picker opens instead.
		String dbPath = prefs.getString(KEY_DB_PATH, null);

		if (dbPath != null) {
			// If we have a saved path, reload it
			Uri uri = Uri.parse(dbPath);
			readDevices(uri);
            // Start background calculation (non-blocking)
            startPaiCalculation();
			Toast.makeText(this, "Database reloaded", Toast.LENGTH_SHORT).show();
		} else {
			// If no path is saved (first time use), inform the user
			Toast.makeText(this, "No database selected. Please select a database first.", Toast.LENGTH_LONG).show();
			// Open the file picker
			openFilePicker();
		}
	}

	private void openHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	private void exportData() {

		// Export requires a selected device. After the first directory choice, the saved tree URI
		// is reused through the options dialog.
		if (currentDevice == null) {
			Toast.makeText(this, "Please select a database first", Toast.LENGTH_SHORT).show();
			return;
		}
		// Check if we already have an export directory
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String exportDir = prefs.getString(KEY_EXPORT_DIR, null);

		if (exportDir != null) {
			// Already have directory - show options dialog
			showExportOptions(Uri.parse(exportDir));
		} else {
			// First time - ask for directory
			openExportDirectoryPicker();
		}
	}

	private void showExportOptions(Uri currentDirUri) {
		String[] options = {"Export CSV Files", "Change Export Directory"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Export Data");
		// Positions match options: 0 exports to the saved directory, and 1 picks a new one, which
		// then exports immediately through exportDirectoryLauncher.
		builder.setItems(options, (dialog, which) -> {
			switch (which) {
				case 0: // Export CSV Files
					performExport(currentDirUri);
					break;
				case 1: // Change Export Directory
					openExportDirectoryPicker();
					break;
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	private void openExportDirectoryPicker() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// The persistable flag is requested alongside read and write, so the returned tree URI can
		// be kept across restarts via takePersistableUriPermission.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
				Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

		exportDirectoryLauncher.launch(intent);
	}

	private void performExport(Uri directoryUri) {
		// Runs on the same single-thread executor as calculations, so it waits behind a running
		// calculation. All toasts are posted back to the UI thread.
		executor.submit(() -> {
			try {
				AppCache cache = new AppCache();
				File[] csvFiles = cache.getInternalCsvFiles();

				if (csvFiles == null || csvFiles.length == 0) {
					runOnUiThread(() -> Toast.makeText(this, "No CSV files to export", Toast.LENGTH_SHORT).show());
					return;
				}

				// Use the ExportManager to export all CSV files
				ExportManager.ExportResult result = exportManager.exportAllCsvFiles(directoryUri, csvFiles);

				runOnUiThread(() -> {
					if (result.isSuccess()) {
						String message = "Exported " + result.getExportedCount() + " CSV files";
						if (result.getFailedCount() > 0) {
							message += " (" + result.getFailedCount() + " failed)";
						}
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});

			} catch (Exception e) {
				Log.e(TAG, "Export failed", e);
				runOnUiThread(() -> Toast.makeText(this, "Export error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
			}
		});
	}

	private void importHeartRates() {
		Log.d(TAG, "importHeartRates() called");

		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");

			// Add MIME types for CSV files
			String[] mimeTypes = {"text/csv", "text/comma-separated-values", "application/csv"};
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			Log.d(TAG, "Launching file picker intent");
			importHeartRatesLauncher.launch(intent);
		} catch (Exception e) {
			Log.e(TAG, "Error launching file picker: " + e.getMessage());
			Toast.makeText(this, "Error opening file picker", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows a confirmation dialog before deleting all app data
	 */
	private void showDeleteConfirmation() {
		new AlertDialog.Builder(this)
				.setTitle("Delete All Data?")
				.setMessage("This will delete all internal application data including heart rate records and PAI calculations. This action cannot be undone.")
				.setPositiveButton("Delete", (dialog, which) -> deleteAllData())
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Deletes all internal app data and cached files
	 * Does NOT delete external Gadgetbridge database
	 */
	private void deleteAllData() {

		// Calls AppCache.cleanupInternalFiles without a device name. The database handle, its URI
		// and the preferences in PREFS_NAME are not touched here.
		AppCache cache = new AppCache();
		cache.cleanupInternalFiles();
	}

	// ===== UI DISPLAY METHODS =====

	/**
	 * Display RHR charts using the RestingHeartRateChartSvgGenerator
	 */
	private void displayRHRCharts(List<Map<String, String>> chartData) {
		// Any failure in generation, parsing or view lookup is logged and leaves the RHR charts as
		// they were; unlike the PAI charts, no error image is drawn.
		try {
			// Generate SVG strings using the generator classes for RHR
			String week7AvgSvg = RestingHeartRateChartSvgGenerator.generate7DayRhrSvg(chartData);
			String month30AvgSvg = RestingHeartRateChartSvgGenerator.generate30DayRhrSvg(chartData);
			String allTimeSvg = RestingHeartRateChartSvgGenerator.generateAllTimeRhrSvg(chartData);

			// Get the SVGImageView instances from the layout
			SVGImageView weekChart = findViewById(R.id.svg_week_chart_rhr);
			SVGImageView monthChart = findViewById(R.id.svg_month_chart_rhr);
			SVGImageView allTimeChart = findViewById(R.id.svg_alltime_chart_rhr);


			// Load and display each chart
			weekChart.setSVG(SVG.getFromString(week7AvgSvg));
			monthChart.setSVG(SVG.getFromString(month30AvgSvg));
			allTimeChart.setSVG(SVG.getFromString(allTimeSvg));

		} catch (Exception e) {
			Log.e(TAG, "Error displaying RHR charts", e);
		}
	}

	/**
	 * Fills today's PAI, the 7-day PAI, the 0 to 100 bar and a status line from the first entry.
	 * Example: a pai_7_day of 135 sets the bar to 100 with "Excellent! Target achieved", 85 gives
	 * "Good progress", and a non-numeric value gives 0 with "Calculating...".
	 */
	private void updatePaiSummary(List<Map<String, String>> paiData) {
		runOnUiThread(() -> {
			try {
				TextView todayPai = findViewById(R.id.value_today_pai);
				TextView sevenDayPai = findViewById(R.id.value_7day_pai);
				ProgressBar progressPai = findViewById(R.id.progress_pai);
				// The PAI card's own status line, apart from the progress panel's.
				TextView progressStatus = findViewById(R.id.text_pai_progress_status);

				// A missing view stops the update before any partial writes.
				if (todayPai == null || sevenDayPai == null || progressPai == null || progressStatus == null) {
					Log.e(TAG, "One or more PAI summary views not found");
					return;
				}

				if (paiData != null && !paiData.isEmpty()) {
					// Assuming paiData is already sorted newest to oldest by the DateSorter
					// Use the first entry (index 0) which is the most recent
					Map<String, String> latestPaiData = paiData.get(0);

					// Update today PAI (using pai_day field)
					String todayPaiValue = latestPaiData.get("pai_day");
					todayPai.setText(todayPaiValue != null ? todayPaiValue : "0");

					// Update 7-day progress
					String sevenDayValue = latestPaiData.get("pai_7_day");
					String progressTextValue = sevenDayValue != null ? sevenDayValue : "0";
					sevenDayPai.setText(progressTextValue);

					// Update progress bar (0-100) and status based on 7-day PAI
					if (sevenDayValue != null) {
						try {
							int progress7Day = Integer.parseInt(sevenDayValue);
							int progressPercentage = Math.min(progress7Day, 100);
							progressPai.setProgress(progressPercentage);

							// Update status based on 7-day PAI value
							if (progress7Day >= 100) {
								progressStatus.setText("Excellent! Target achieved");
								progressStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light));
							} else if (progress7Day >= 70) {
								progressStatus.setText("Good progress");
								progressStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_orange_light));
							} else if (progress7Day >= 40) {
								progressStatus.setText("Making progress");
								progressStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_light));
							} else {
								progressStatus.setText("Keep going!");
								progressStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
							}

						} catch (NumberFormatException e) {
							progressPai.setProgress(0);
							progressStatus.setText("Calculating...");
							progressStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
						}
					}
				} else {
					// Set default values when no data is available
					todayPai.setText("0");
					sevenDayPai.setText("0");
					progressPai.setProgress(0);
					progressStatus.setText("No data available");
					progressStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
				}

				// Update colors after setting text
				updatePaiValueColors();

			} catch (Exception e) {
				Log.e(TAG, "Error updating PAI summary", e);
			}
		});
	}

	/**
	 * Reads back the displayed numbers. Today's value is green from 10, orange from 5 to 9 and red
	 * below 5; the 7-day value uses the same 100, 70 and 40 thresholds as the status line. Text
	 * that does not parse as an integer, such as a decimal, falls back to white.
	 */
	private void updatePaiValueColors() {
		runOnUiThread(() -> {
			try {
				TextView todayPai = findViewById(R.id.value_today_pai);
				TextView sevenDayPai = findViewById(R.id.value_7day_pai);

				if (todayPai == null || sevenDayPai == null) {
					Log.e(TAG, "PAI value views not found for color update");
					return;
				}

				try {
					int todayValue = Integer.parseInt(todayPai.getText().toString());
					int sevenDayValue = Integer.parseInt(sevenDayPai.getText().toString());

					if (todayValue >= 10) {
						todayPai.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light));
					} else if (todayValue >= 5) {
						todayPai.setTextColor(ContextCompat.getColor(this, android.R.color.holo_orange_light));
					} else {
						todayPai.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
					}

					if (sevenDayValue >= 100) {
						sevenDayPai.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light)); // EXCELLENT
					} else if (sevenDayValue >= 70) {
						sevenDayPai.setTextColor(ContextCompat.getColor(this, android.R.color.holo_orange_light)); // GOOD
					} else if (sevenDayValue >= 40) {
						sevenDayPai.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_light)); // AVERAGE
					} else {
						sevenDayPai.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light)); // LOW
					}

				} catch (NumberFormatException e) {
					Log.e(TAG, "Invalid PAI value format", e);
					// Set default colors using ContextCompat
					todayPai.setTextColor(ContextCompat.getColor(this, android.R.color.white));
					sevenDayPai.setTextColor(ContextCompat.getColor(this, android.R.color.white));
				}

			} catch (Exception e) {
				Log.e(TAG, "Error updating PAI value colors", e);
			}
		});
	}

	/**
	 * Main method to display all PAI charts at once
	 */
	private void displayPaiCharts(List<Map<String, String>> paiData) {

		// Update PAI summary cards FIRST (this handles no-data case)
		updatePaiSummary(paiData); // This already handles null/empty paiData

		// Step 1: Generate all SVG strings (DATA PROCESSING)
		String week7AvgSvg = PaiChartSvgGenerator.generate7DayPaiSvg(paiData);
		// All three generators read the same sorted list. Because displaySvgChart catches errors
		// per chart, a failure in one chart does not stop the others.
		String month30AvgSvg = PaiChartSvgGenerator.generate30DayPaiSvg(paiData);
		String allTimeSvg = PaiChartSvgGenerator.generateAllTimePaiSvg(paiData);

		// Step 2: Display each chart
		displaySvgChart(R.id.svg_week_chart_pai, week7AvgSvg, "7-Day PAI");
		displaySvgChart(R.id.svg_month_chart_pai, month30AvgSvg, "30-Day PAI");
		displaySvgChart(R.id.svg_alltime_chart_pai, allTimeSvg, "All-Time PAI");
	}

	/**
	 * Helper method to display a single SVG chart
	 */
	private void displaySvgChart(int viewId, String svgString, String chartName) {
		// A parse failure shows "<name> Error", and any other exception shows "Display Error",
		// both through showErrorChart in the same view.
		Log.d(TAG, "Displaying chart: " + chartName);

		try {
			// Parse the SVG string
			SVG svg = SVG.getFromString(svgString);

			// Get the SVGImageView and set the SVG
			SVGImageView svgImageView = findViewById(viewId);
			if (svgImageView != null) {
				svgImageView.setSVG(svg);
				Log.d(TAG, chartName + " chart displayed successfully");
			} else {
				Log.e(TAG, "SVGImageView not found for ID: " + viewId);
			}

		} catch (SVGParseException e) {
			Log.e(TAG, "Error parsing " + chartName + " SVG: " + e.getMessage());
			showErrorChart(viewId, chartName + " Error");
		} catch (Exception e) {
			Log.e(TAG, "Unexpected error displaying " + chartName + " chart: " + e.getMessage());
			showErrorChart(viewId, "Display Error");
		}
	}

	/**
	 * Show error message in chart view
	 */
	private void showErrorChart(int viewId, String errorMessage) {
		// Builds a 200 by 100 dark SVG with the message centred. A failure here is only logged,
		// and the view keeps its previous image.
		try {
			// Create a simple error SVG
			String errorSvg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">" +
					"<rect width=\"100%\" height=\"100%\" fill=\"#1A1A1A\"/>" +
					"<text x=\"100\" y=\"50\" text-anchor=\"middle\" fill=\"white\" font-size=\"12\">" +
					errorMessage +
					"</text></svg>";

			SVG svg = SVG.getFromString(errorSvg);
			SVGImageView svgImageView = findViewById(viewId);
			if (svgImageView != null) {
				svgImageView.setSVG(svg);
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not display error chart: " + e.getMessage());
		}
	}

	/**
	 * A stored resting heart rate of 0, or no stored value at all, counts as not set.
	 */
	private boolean hasSetHeartRates() {
		SharedPreferences pref = getSharedPreferences(SettingsActivity.PREFS_PAI, MODE_PRIVATE);
		int restingHeartRate = pref.getInt(SettingsActivity.KEY_RHR, 0);
		return restingHeartRate != 0;
	}

	/**
	 * Updates the all-time chart subtitle with the full date range
	 */
	private void updateAllTimeChartSubtitle(List<Map<String, String>> paiData) {
		if (paiData == null || paiData.isEmpty()) {
			return;
		}

		String oldestDate = paiData.get(0).get("date");
		String newestDate = paiData.get(paiData.size() - 1).get("date");

		String formattedOldest = formatDateForDisplay(oldestDate, "MMM yyyy");
		String formattedNewest = formatDateForDisplay(newestDate, "MMM yyyy");

		TextView subtitle = findViewById(R.id.subtitle_alltime_date_range);
		subtitle.setText(String.format("%s - %s", formattedOldest, formattedNewest));
	}

	/**
	 * Helper method to format dates for display
	 */
	private String formatDateForDisplay(String dateString, String outputFormat) {
		// Parses yyyy-MM-dd and reformats the result with the given pattern in the default locale;
		// input that does not parse is returned unchanged.
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat, Locale.getDefault());

			Date date = inputFormat.parse(dateString);
			return outputFormatter.format(date);
		} catch (Exception e) {
			Log.e(TAG, "Error parsing date: " + dateString, e);
			return dateString; // Fallback to original string
		}
	}


	/**
	 * Mark all settings as processed
	 */
	private void markAllSettingsAsProcessed() {
		// Clears both change flags, so onResume does not recalculate again for the same change.
		SettingsActivity.markSettingsAsProcessed();
		SleepSettingsActivity.markSettingsAsProcessed();
	}


	/**
	 * Process imported heart rate file
	 */
	private void processImportedHeartRates(Uri fileUri) {
		runOnUiThread(() -> {
			Toast.makeText(this, "Processing: " + fileUri.getLastPathSegment(), Toast.LENGTH_LONG).show();
		});

		executor.submit(() -> {
			try {
				// Read the file content
				String fileContent = readFileContent(fileUri);
				Log.d(TAG, "File content length: " + fileContent.length());

				runOnUiThread(() -> {
					Toast.makeText(this, "Successfully processed heart rate file", Toast.LENGTH_SHORT).show();
				});

			} catch (Exception e) {
				Log.e(TAG, "Error processing heart rates file", e);
				runOnUiThread(() -> {
					Toast.makeText(this, "Error processing file: " + e.getMessage(), Toast.LENGTH_LONG).show();
				});
			}
		});
	}


	/**
	 * Read file content from URI
	 */
	private String readFileContent(Uri uri) throws IOException {
		// Each line is appended with "\n", so the result ends with a newline even when the file
		// did not. The reader decodes bytes with the platform default charset.
		StringBuilder content = new StringBuilder();
		try (java.io.InputStream is = getContentResolver().openInputStream(uri);
			 java.io.BufferedReader reader = new java.io.BufferedReader(
					 new java.io.InputStreamReader(is))) {

			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line).append("\n");
			}
		}
		return content.toString();
	}


	private static class SafeHandler extends Handler {
		private final WeakReference<MainActivity> activityReference;

		public SafeHandler(MainActivity activity) {
			activityReference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityReference.get();
			if (activity != null) {
				switch (msg.what) {
					case 1:
						activity.showMessage((String) msg.obj);
						break;
				}
			}
		}
	}
}
