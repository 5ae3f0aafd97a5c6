/*
 * Keeps a private copy of a SQLite database given by a content Uri and reads device names and
 * heart-rate samples from it. copyDbToInternal refreshes the copy only when the source looks newer
 * than the last copied version, staging bytes in a temp file. readDevices runs that copy, opens it
 * through dbHelper and lists devices. readHeartRates opens nothing itself and queries through the
 * helper left open by readDevices, so readDevices has to come first; close is delegated to the
 * helper. Selected devices are ordered by how precise their readings are, and their manufacturer
 * picks the sample tables. Rows pass through a duplicate filter when several sources are queried,
 * and negative rates are corrected at the end.
 */
package org.cydarel.paicalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GadgetbridgeDB {
    private static final String TAG = "GadgetbridgeDB";
    /**
     * File name of the internal copy; the staging file adds a .tmp suffix in the same directory.
     */
    public static final String KEY_DB_NAME = "gadgetbridge.db";
    /**
     * Set only by init, from whether dbHelper could open the copied file.
     */
    private boolean isReady;
    private DatabaseHelper dbHelper;
    private Uri uri;
    /**
     * Name fragments matched case-insensitively by contains. Devices matching the first list are
     * queried first, and those matching the second list are queried last.
     */
    private String[] devicesPrecise = {"HUAWEI WATCH FIT 4 Pro"};
    private String[] devicesNotPrecise = {"Amazfit Band"};
    private Context context;

    public GadgetbridgeDB(Context ctx, Uri u) {
        context = ctx;
        uri = u;
        dbHelper = new DatabaseHelper();
    }

    private void init(String databasePath) {
        isReady = dbHelper.initDatabase(databasePath);
    }

    public boolean isOpened() {
        return isReady;
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Returns the source's modification time, or 0 when it is missing or unreadable. A 0 never
     * exceeds a stored time, so an existing copy is reused. The SecurityException branch returns
     * the current time instead, which exceeds any stored value and forces a recopy.
     */
    private long getLastModifiedFromContentUri() {
        try {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            if (documentFile != null && documentFile.exists()) {
                return documentFile.lastModified();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException when accessing DocumentFile: " + uri, e);
            return System.currentTimeMillis(); // Always treat as updated
        } catch (Exception e) {
            Log.e(TAG, "Error getting last modified time: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns the absolute path of the internal copy, or null when none is usable. The source is
     * copied when its time exceeds the value stored under last_modified or when no copy exists.
     * Example: stored 1000 and source 1500 means a copy, and 1500 is saved; source 0 with a copy
     * present reuses that copy.
     */
    public String copyDbToInternal() {
        SharedPreferences prefs = context.getSharedPreferences("db_prefs", Context.MODE_PRIVATE);
        long lastModified = prefs.getLong("last_modified", 0);
        long currentModified = getLastModifiedFromContentUri();

        try {
            File tempFile = new File(context.getFilesDir(), KEY_DB_NAME + ".tmp");
            File finalFile = new File(context.getFilesDir(), KEY_DB_NAME);
            String databasePath = finalFile.getAbsolutePath();

            boolean fileExists = finalFile.exists();

            if (currentModified > lastModified || !fileExists) {
                InputStream is = context.getContentResolver().openInputStream(uri);
                // Bytes go to the temp file first, so an exception mid-copy is caught below while
                // the previous copy is still intact.
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                } finally {
                    if (is != null) is.close();
                }

                // Replace the final file with the validated temp file
                if (tempFile.exists() && tempFile.length() > 0) {
                    // Delete the old file if it exists
                    if (finalFile.exists()) {
                        // The old copy is removed before renaming, since File.renameTo onto an
                        // existing file fails on some platforms.
                        if (!finalFile.delete()) {
                            Log.w(TAG, "Could not delete old database file");
                        }
                    }

                    // Rename temp file to final file
                    if (tempFile.renameTo(finalFile)) {
                        Log.d(TAG, "Database successfully copied and renamed");
                        // The time is stored only after a successful rename, so any failed attempt
                        // is retried on the next call.
                        prefs.edit().putLong("last_modified", currentModified).apply();
                    } else {
                        Log.e(TAG, "Failed to rename temporary file to final file");
                        // Clean up temp file
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        // Try to use existing file if available
                        if (finalFile.exists()) {
                            Log.w(TAG, "Using existing database file after rename failure");
                            return databasePath;
                        }
                        return null;
                    }
                } else {
                    Log.e(TAG, "Temporary file copy failed");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    return null;
                }
            } else {
                Log.d(TAG, "Database is up to date, using existing file");
            }
            return databasePath;
        } catch (Exception e) {
            // Fallback: drop the partial staging data and keep serving the previous copy if one
            // exists.
            Log.e(TAG, "Error copying database", e);

            // Clean up temp file in error case
            File tempFile = new File(context.getFilesDir(), KEY_DB_NAME + ".tmp");
            if (tempFile.exists()) {
                tempFile.delete();
            }

            // Try to return existing database if available
            File existingFile = new File(context.getFilesDir(), KEY_DB_NAME);
            if (existingFile.exists()) {
                Log.w(TAG, "Using existing database after copy error");
                return existingFile.getAbsolutePath();
            }

            return null;
        }
    }

    /**
     * Returns one "id - name" entry per DEVICE row, or an empty list when the copy or open fails.
     * This is also the call that opens the database used by readHeartRates.
     */
    public ArrayList<String> readDevices() {
        ArrayList<String> devicesList = new ArrayList<>();

        String databasePath = copyDbToInternal();
        if (databasePath == null) {
            return devicesList;
        }

        init(databasePath);

        if (!isReady) {
            return devicesList;
        }

        String tableName = "DEVICE";
        String[] columns = {"_id", "NAME", "TYPE_NAME"};
        // Empty condition arrays read every row.
        String[] whereColumns = {};
        String[] whereValues = {};
        List<Map<String, String>> devices = dbHelper.readDataFromTable(tableName, columns, whereColumns, whereValues);
        for (Map<String, String> device : devices) {
            Log.d(TAG, "device: " + device.toString());
            // Example: a row with _id 7 and NAME Band becomes "7 - Band"; a null column appears as
            // "null".
            String deviceName = device.get("_id") + " - " + device.get("NAME");
            devicesList.add(deviceName);
        }
        return devicesList;
    }


    /**
     * Collects TIMESTAMP and HEART_RATE rows newer than lastTime for the given DEVICE ids.
     * lastTime goes through the helper's conversion before being bound as the lower bound.
     */
    public List<Map<String, String>> readHeartRates(List<String> deviceIds, long lastTime) {
        List<Map<String, String>> heartRates = new ArrayList<>();
        long sqlTimestamp = dbHelper.ensureSqlSecondsFormatRobust(lastTime);
        List<Map<String, String>> devices = sortByPrecision(deviceIds);
        // Ids with no DEVICE row were dropped by sortByPrecision, so this list can be empty even
        // for a non-empty input.
        if (devices.isEmpty()) return heartRates;
        // One filter instance serves every device and table in the loop instead of being recreated
        // per batch, and higher-priority devices feed it first.
        DuplicateFilter duplicateFilter = new DuplicateFilter();
        for (Map<String, String> device : devices) {
            String manufacturer = device.get("MANUFACTURER");
            String deviceID = device.get("id");
            // A manufacturer with no known tables contributes nothing.
            List<String> tableNames = readTableName(manufacturer);
            if (tableNames.isEmpty()) continue;
            for (String tableName : tableNames) {
                String[] columns = {"TIMESTAMP", "HEART_RATE"};
                String[] whereColumns = getWhereClause(tableName);
                String[] whereValues = getArgsClause(tableName, deviceID, String.valueOf(sqlTimestamp));
                String order = "TIMESTAMP ASC";
                // Rows arrive in ascending TIMESTAMP order within each table, and the merged list
                // is these runs joined without resorting. The filter below applies whenever more
                // than one device or table is involved. For example, one device whose manufacturer
                // maps to two tables is filtered, while one device with one table keeps every row.
                List<Map<String, String>> heartRatesDBtemp = dbHelper.readDataFromTable(tableName, columns, whereColumns, whereValues, order);

                // Handle empty data case first
                if (heartRatesDBtemp.isEmpty()) {
                    continue;
                }

                // Handle filtering based on device count and table count
                if (devices.size() > 1 || tableNames.size() > 1) {
                    // Apply filtering for multi-device or multi-table scenarios
                    List<Map<String, String>> heartRatesDBtempFiltered = duplicateFilter.filterAndRemember(heartRatesDBtemp);
                    heartRates.addAll(heartRatesDBtempFiltered);
                } else {
                    // No filtering needed for single device and single table
                    heartRates.addAll(heartRatesDBtemp);
                }
            }
        }
        // Correction runs once over the merged list and edits the row maps in place.
        HeartRateCorrector heartRateCorrector = new HeartRateCorrector();
        heartRateCorrector.correctHeartRateRollover(heartRates);
        return heartRates;
    }


    /**
     * Priority is 1 for names in the precise list, 3 for the imprecise list and 2 for the rest.
     * The precise list is checked first, so a name in both gets 1. List.sort is stable, so devices
     * of equal priority keep their input order.
     */
    private List<Map<String, String>> sortByPrecision(List<String> deviceIds) {
        List<Map<String, String>> devices = new ArrayList<>();
        for (String deviceID : deviceIds) {
            Map<String, String> device = readManufacturer(deviceID);
            if (device == null) continue;
            String deviceName = device.get("NAME");
            Map<String, String> d = new HashMap<>();
            d.put("NAME", deviceName);
            // A missing manufacturer becomes an empty string, which readTableName maps to no
            // tables.
            d.put("MANUFACTURER", device.get("MANUFACTURER") != null ? device.get("MANUFACTURER") : "");
            if (contains(deviceName, devicesPrecise)) {
                d.put("priority", "1");
                d.put("id", deviceID);
            } else if (contains(deviceName, devicesNotPrecise)) {
                d.put("priority", "3");
                d.put("id", deviceID);
            } else {
                d.put("priority", "2");
                d.put("id", deviceID);
            }
            devices.add(d);
        }
        devices.sort(Comparator.comparingInt(map -> Integer.parseInt(map.get("priority"))));
        return devices;
    }

    /**
     * Case-insensitive substring test: a name containing any list entry, in any letter case,
     * matches; a null name never does.
     */
    private boolean contains(String device, String[] list) {
        if (device == null) return false;
        boolean result = false;
        for (String item : list)
            if (device.toLowerCase().contains(item.toLowerCase())) {
                result = true;
                break;
            }
        return result;

    }

    /**
     * Pairs by index with getArgsClause, and both branch on the same table-name test, so each ?
     * gets its value. The rate bounds are exclusive, keeping absolute values 31 to 220. Workout
     * tables carry no DEVICE_ID condition and need one fewer argument.
     */
    private String[] getWhereClause(String tableName) {
        if (!tableName.contains("HUAWEI_WORKOUT"))
            return new String[]{"DEVICE_ID = ?", "ABS(heart_rate) > ?", "ABS(heart_rate) < ?", "TIMESTAMP > ?"};
        return new String[]{"ABS(heart_rate) > ?", "ABS(heart_rate) < ?", "TIMESTAMP > ?"};
    }

    private String[] getArgsClause(String tableName, String deviceID, String lastTimeStamp) {
        if (!tableName.contains("HUAWEI_WORKOUT"))
            return new String[]{deviceID, "30", "221", lastTimeStamp};
        return new String[]{"30", "221", lastTimeStamp};
    }

    private String getLastTimeStamp(List<Map<String, String>> data, String key) {
        String lastTimeStamp = "0";
        if (data.isEmpty())
            return lastTimeStamp;
        try {
            Map<String, String> highestValueMap = data.stream().max(Comparator.comparingLong(map -> Long.parseLong(map.get(key)))).orElse(null);
            lastTimeStamp = highestValueMap.get(key);
        } catch (Exception e) {
            return lastTimeStamp;
        }
        return lastTimeStamp;
    }


    /**
     * Returns the first row matching the id, or null when there is none.
     */
    private Map<String, String> readManufacturer(String deviceID) {
        String tableName = "DEVICE";
        String[] columns = {"NAME", "MANUFACTURER"};
        String[] whereColumns = {"_id = ?"};
        String[] whereValues = {deviceID};
        List<Map<String, String>> devices = dbHelper.readDataFromTable(tableName, columns, whereColumns, whereValues);
        if (devices == null || devices.isEmpty())
            return null;
        return devices.get(0);
    }

    /**
     * Maps a manufacturer, ignoring case, to its sample tables. One manufacturer has one table,
     * the other has a workout table and an activity table, and any other value gives an empty
     * list.
     */
    private List<String> readTableName(String manufacturer) {
        List<String> tableNames = new ArrayList<>();
        if ("Amazfit".equalsIgnoreCase(manufacturer)) {
            tableNames.add("HUAMI_EXTENDED_ACTIVITY_SAMPLE");
        } else if ("Huawei".equalsIgnoreCase(manufacturer)) {
            tableNames.add("HUAWEI_WORKOUT_DATA_SAMPLE");
            tableNames.add("HUAWEI_ACTIVITY_SAMPLE");
        }
        return tableNames;
    }
}
