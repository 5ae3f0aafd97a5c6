package org.cydarel.paicalculator;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Manages the application's cached CSV data with typed methods
 */
public class AppCache {

    /**
     * The cleanup methods build file names from these same prefixes, so a change here must keep
     * both in step. Existing files under an old prefix would no longer be found.
     */
    public static final String KEY_PREFIX_CSV_PAI = "pai_seconds_";
    public static final String KEY_PREFIX_CSV_ROLLING_PAI = "pai_days_";
    public static final String KEY_PREFIX_CSV_RHR = "rhr_";
    public static final String KEY_PREFIX_CSV_RAW = "hr_";

    /**
     * Shared by all instances. init must run before any file method, or getFilesDir throws
     * NullPointerException.
     */
    private static Context appContext;

    /**
     * These fields hold only the most recent merge made by this instance. They stay null until the
     * matching store method runs, and each store call replaces them.
     */
    private ListMerger.OptimizedMergeResult pai_rolling_cache;
    private ListMerger.OptimizedMergeResult pai_cache;
    private ListMerger.OptimizedMergeResult rhr_cache;
    private ListMerger.OptimizedMergeResult hr_cache;

    /**
     * Initialize the application Context.
     *
     * @param context the application context
     */
    public static void init(Context context) {
        // Only the reference is stored, and a later call replaces it for every instance.
        appContext = context;

    }

    /**
     * Generates a sanitized CSV filename for raw heart rate data.
     * Removes all whitespace from the device name and appends the standard prefix and extension.
     *
     * @param device the device name to sanitize
     * @return formatted filename string with pattern "hr_[sanitized_device].csv"
     */
    private String getFileNameForRAWData(String device) {
        // A null device throws NullPointerException. Names that differ only in whitespace map to
        // the same file, so "My Watch" and "MyWatch" both give "hr_MyWatch.csv".
        String cleanDevice = device.replaceAll("\\s+", ""); // Remove whitespace
        return KEY_PREFIX_CSV_RAW + cleanDevice + ".csv";
    }

    /**
     * Generates a sanitized CSV filename for Personal Activity Intelligence (PAI) data.
     * Removes all whitespace from the device name and appends the standard prefix and extension.
     *
     * @param device the device name to sanitize
     * @return formatted filename string with pattern "pai_seconds_[sanitized_device].csv"
     */
    private String getFileNameForPAIData(String device) {
        String cleanDevice = device.replaceAll("\\s+", ""); // Remove whitespace
        return KEY_PREFIX_CSV_PAI + cleanDevice + ".csv";
    }

    /**
     * Generates a sanitized CSV filename for Rolling Personal Activity Intelligence (PAI) data.
     * Removes all whitespace from the device name and appends the standard prefix and extension.
     *
     * @param device the device name to sanitize
     * @return formatted filename string with pattern "pai_days_[sanitized_device].csv"
     */
    private String getFileNameForRollingPAIData(String device) {
        String cleanDevice = device.replaceAll("\\s+", ""); // Remove whitespace
        return KEY_PREFIX_CSV_ROLLING_PAI + cleanDevice + ".csv";
    }

    /**
     * Generates a sanitized CSV filename for resting heart rate (RHR) data.
     * Removes all whitespace from the device name and appends the standard prefix and extension.
     *
     * @param device the device name to sanitize
     * @return formatted filename string with pattern "rhr_[sanitized_device].csv"
     */
    private String getFileNameForRHRData(String device) {
        String cleanDevice = device.replaceAll("\\s+", ""); // Remove whitespace
        return KEY_PREFIX_CSV_RHR + cleanDevice + ".csv";
    }

    /**
     * Retrieves the timestamp of the most recent stored rolling Personal Activity Intelligence (PAI) date,
     * going back {@code minusDays} days.
     *
     * @param deviceName the identifier of the fitness tracking device
     * @param minusDays  the number of days to go back when searching for recent data
     * @return the timestamp of the resulting date
     * @see #getStoredRollingPAI(String)
     * @see DateUtils#getMostRecentDateMinusDays(List, int)
     * @see DateUtils#dateToTimestamp(String)
     */
    public long getDateLastPAI(String deviceName, int minusDays) {
        // The rolling file is read fresh on every call, not taken from pai_rolling_cache.
        List<Map<String, String>> rollingPAI = getStoredRollingPAI(deviceName);
        DateUtils utils = new DateUtils();
        String day = utils.getMostRecentDateMinusDays(rollingPAI, minusDays);
        return utils.dateToTimestamp(day);
    }

    /**
     * Retrieves stored Personal Activity Intelligence (PAI) data over rolling time periods for a specified device.
     * <p>
     * The data is read from a CSV file specific to the requested device.
     * </p>
     *
     * @param deviceName the unique identifier of the fitness tracking device
     * @return a List of Maps where each Map represents a data entry from the CSV file.
     * Each Map contains column headers as keys and their corresponding values as strings.
     * @see #getFileNameForRollingPAIData(String)
     */
    private List<Map<String, String>> getStoredRollingPAI(String deviceName) {
        String fileName = getFileNameForRollingPAIData(deviceName);
        return readFile(fileName);
    }

    /**
     * Retrieves stored Personal Activity Intelligence (PAI) data for a specified device.
     * <p>
     * This method fetches previously stored PAI data from a CSV file.
     * </p>
     *
     * @param deviceName the unique identifier of the fitness tracking device
     * @return a List of Maps where each Map represents a data entry from the CSV file.
     * Each Map contains column headers as keys and their corresponding values as strings.
     * @see #getFileNameForPAIData(String)
     */
    private List<Map<String, String>> getStoredPAIdata(String deviceName) {
        String fileName = getFileNameForPAIData(deviceName);
        return readFile(fileName);
    }

    /**
     * Retrieves stored heart rate data for a specified device.
     * <p>
     * This method fetches previously stored heart rate measurements from a CSV file.
     * </p>
     *
     * @param deviceName the unique identifier of the fitness tracking device
     * @return a List of Maps where each Map represents a data entry from the CSV file.
     * Each Map contains column headers as keys and their corresponding values as strings.
     * @see #getFileNameForRAWData(String)
     */
    private List<Map<String, String>> getHeartRates(String deviceName) {
        String fileName = getFileNameForRAWData(deviceName);
        return readFile(fileName);
    }

    /**
     * Retrieves stored resting heart rate (RHR) data for a specified device.
     * <p>
     * This method fetches previously stored RHR calculation results from a CSV file.
     * </p>
     *
     * @param deviceName the unique identifier of the fitness tracking device
     * @return a List of Maps where each Map represents a data entry from the CSV file.
     * Each Map contains column headers as keys and their corresponding values as strings.
     * @see #getFileNameForRHRData(String)
     */
    private List<Map<String, String>> getRHRData(String deviceName) {
        String fileName = getFileNameForRHRData(deviceName);
        return readFile(fileName);
    }


    /**
     * Stores Personal Activity Intelligence (PAI) data over rolling time periods for a specified device.
     * <p>
     * The new data is merged with the stored data and only the new entries are appended
     * to the device's CSV file.
     * </p>
     *
     * @param newData    a List of Maps containing the rolling PAI data to store. Each Map represents
     *                   a single data entry with column keys and their corresponding values
     * @param deviceName the unique identifier of the fitness tracking device
     * @return the merged data of this merge operation, or null if writing failed
     */
    public List<Map<String, String>> storeRollingPAI(List<Map<String, String>> newData, String deviceName) {
        // Check against the current list stored in cache
        List<Map<String, String>> existingCache = getStoredRollingPAI(deviceName);

        // Perform a safe merge
        ListMerger merger = new ListMerger();
        // The existing rows come from the same file that is appended to. The column names passed
        // here must therefore match that file's headers.
        pai_rolling_cache = merger.mergeOptimizedSortedSafe(existingCache, newData, "date", "pai_day", 1);

        // Only actually new entries need to be written
        String cacheKey = getFileNameForRollingPAIData(deviceName);
        // pai_rolling_cache is assigned before the append. If the write fails, the field still
        // holds this merge while the file does not.
        if (!appendFile(pai_rolling_cache.newEntries, cacheKey)) return null;
        return pai_rolling_cache.mergedList;
    }

    /**
     * Stores Personal Activity Intelligence (PAI) data for a specified device.
     * <p>
     * The new data is merged with the stored data and only the new entries are appended
     * to the device's CSV file.
     * </p>
     *
     * @param newData    a List of Maps containing the PAI data to store. Each Map represents
     *                   a single data entry with column keys and their corresponding values
     * @param deviceName the unique identifier of the fitness tracking device
     * @return a boolean indicating whether the PAI data was successfully stored
     * @see #getFileNameForPAIData(String)
     */
    public boolean storePAIdata(List<Map<String, String>> newData, String deviceName) {
        // Check against the current list stored in cache
        List<Map<String, String>> existingCache = getStoredPAIdata(deviceName);

        // Perform a safe merge
        ListMerger merger = new ListMerger();
        // The key column is lowercase "timestamp" here but "TIMESTAMP" for heart rates. Each must
        // match the header of its own file, or the merge cannot match stored rows.
        pai_cache = merger.mergeOptimizedSortedSafe(existingCache, newData, "timestamp");

        // Only actually new entries need to be written
        String cacheKey = getFileNameForPAIData(deviceName);
        return appendFile(pai_cache.newEntries, cacheKey);
    }

    /**
     * Stores heart rate data for a specified device.
     * <p>
     * The new data is merged with the stored data and only the new entries are appended
     * to the device's CSV file.
     * </p>
     *
     * @param newData    a List of Maps containing the data to store. Each Map represents
     *                   a single data entry with column keys and their corresponding values
     * @param deviceName the unique identifier of the fitness tracking device
     * @return a boolean indicating whether the data was successfully stored
     * @see #getFileNameForRAWData(String)
     */
    public boolean storeHeartRates(List<Map<String, String>> newData, String deviceName) {
        // Check against the current list stored in cache
        List<Map<String, String>> existingCache = getHeartRates(deviceName);

        // Perform a safe merge
        ListMerger merger = new ListMerger();
        // Uppercase "TIMESTAMP" is also the key that sortHeartRatesByTimestamp reads.
        hr_cache = merger.mergeOptimizedSortedSafe(existingCache, newData, "TIMESTAMP");

        // Only actually new entries need to be written
        String cacheKey = getFileNameForRAWData(deviceName);
        return appendFile(hr_cache.newEntries, cacheKey);
    }

    /**
     * Retrieves the merged list of heart rates to be used as cached data.
     * Only valid after {@link #storeHeartRates(List, String)} has been called.
     *
     * @return the merged heart rates of this merge operation
     */
    public List<Map<String, String>> getAllHeartRates() {
        // Throws NullPointerException if storeHeartRates has not run on this instance. It reflects
        // only the last merge, not later file changes.
        return hr_cache.mergedList;
    }

    /**
     * Stores resting heart rate data for a specified device.
     * <p>
     * The new data is converted, merged with the stored data and only the new entries are
     * appended to the device's CSV file.
     * </p>
     *
     * @param newData    a Map of dates to resting heart rate values to store
     * @param deviceName the unique identifier of the fitness tracking device
     * @return a boolean indicating whether the data was successfully stored
     * @see #getFileNameForRHRData(String)
     */
    public boolean storeRHR(Map<LocalDate, Integer> newData, String deviceName) {
        // Check against the current list stored in cache
        List<Map<String, String>> existingListCache = getRHRData(deviceName);
        // LocalDate.toString writes ISO dates with a four-digit year and zero-padded month and
        // day, which is what getRHR parses back.
        List<Map<String, String>> newListData = convertToMapList(newData, "date", "rhr");

        // Perform a safe merge
        ListMerger merger = new ListMerger();
        rhr_cache = merger.mergeOptimizedSortedSafe(existingListCache, newListData, "date", "rhr", 2);

        // Only actually new entries need to be written
        String cacheKey = getFileNameForRHRData(deviceName);
        return appendFile(rhr_cache.newEntries, cacheKey);
    }

    /**
     * Retrieves the merged list of resting heart rates and
     * converts it to a LocalDate -> Integer data map.
     *
     * @return the merged resting heart rates of this merge operation
     */
    public TreeMap<LocalDate, Integer> getRHR() {
        // The pattern must stay "yyyy-MM-dd" so it parses the dates written by convertToMapList
        // through LocalDate.toString. Throws NullPointerException if storeRHR has not run on this
        // instance.
        return convertListToLocalDateMap(rhr_cache.mergedList, "yyyy-MM-dd", "date", "rhr");
    }

    /**
     * Converts a Map<LocalDate, Integer> to a List<Map<String, String>> where each map entry
     * represents a data point with date and value columns.
     *
     * @param inputMap    The input map with LocalDate keys and Integer values
     * @param dateColumn  The column name for the date field (e.g., "date")
     * @param valueColumn The column name for the value field (e.g., "rhr")
     * @return A List of Maps, each containing the date and its corresponding value
     */
    public List<Map<String, String>> convertToMapList(Map<LocalDate, Integer> inputMap,
                                                     String dateColumn,
                                                     String valueColumn) {
        // A new HashMap per row keeps each row independent of the input map.
        List<Map<String, String>> result = new ArrayList<>();

        // Iterate through each entry in the input map
        for (Map.Entry<LocalDate, Integer> entry : inputMap.entrySet()) {
            // A null value becomes the text "null" through String.valueOf.
            // convertListToLocalDateMap later drops that row with a number-parsing message. A null
            // inputMap throws NullPointerException. Row order follows the input map's iteration
            // order.
            Map<String, String> row = new HashMap<>();

            // Convert LocalDate key to string and add to map
            row.put(dateColumn, entry.getKey().toString());

            // Convert Integer value to string and add to map
            row.put(valueColumn, String.valueOf(entry.getValue()));

            // Add the row to the result list
            result.add(row);
        }

        return result;
    }

    /**
     * Converts a List of Maps to a TreeMap with LocalDate keys and Integer values.
     *
     * @param inputList      The list of maps to convert (can be null or empty)
     * @param dateFormatPattern    to be used for parsing date
     * @param dateColumnName The key name for the date in each map
     * @param valueColumnName The key name for the value in each map
     * @return A TreeMap with LocalDate keys and Integer values. Returns empty map if input is null/empty.
     */
    public TreeMap<LocalDate, Integer> convertListToLocalDateMap(List<Map<String, String>> inputList,
                                                              String dateFormatPattern,
                                                              String dateColumnName,
                                                              String valueColumnName) {
        // TreeMap keeps the dates ascending. If two rows share a date, the later row overwrites
        // the earlier one.
        TreeMap<LocalDate, Integer> resultMap = new TreeMap<>();

        // Handle null list
        if (inputList == null) {
            return resultMap;
        }

        // The formatter is built once and reused for every row.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormatPattern);

        // Iterate through each map in the input list
        for (Map<String, String> row : inputList) {
            // Each row has its own try, so one bad row is logged and skipped without losing the
            // others. Integer.parseInt rejects surrounding spaces and decimals such as "60.0".
            try {
                // Get the date string from the map
                String dateStr = row.get(dateColumnName);

                // Get the value string from the map
                String valueStr = row.get(valueColumnName);

                // Skip if either date or value is null
                if (dateStr == null || valueStr == null) {
                    continue;
                }

                // Parse the date string to LocalDate
                LocalDate date = LocalDate.parse(dateStr, formatter);

                // Parse the value string to Integer
                Integer value = Integer.parseInt(valueStr);

                // Add to the result map
                resultMap.put(date, value);

            } catch (DateTimeParseException e) {
                // Handle date parsing errors
                System.err.println("Error parsing date: " + row.get(dateColumnName) +
                        " - " + e.getMessage());
            } catch (NumberFormatException e) {
                // Handle number parsing errors
                System.err.println("Error parsing value: " + row.get(valueColumnName) +
                        " - " + e.getMessage());
            } catch (Exception e) {
                // Handle any other unexpected errors
                System.err.println("Error parsing row: " + row + " - " + e.getMessage());
            }
        }

        return resultMap;
    }

    /**
     * Retrieves data from the specified CSV file stored in the app's files directory.
     * <p>
     * This method reads the CSV file using the CSVHandler class and returns the data as a
     * List of Maps, where each Map represents a row in the CSV file with column headers
     * as keys and cell values as string values.
     * </p>
     *
     * @param fileName the name of the CSV file to read (without path information)
     * @return a List of Maps where each Map represents a row from the CSV file
     * @see CSVHandler#readCSV(File)
     */
    private List<Map<String, String>> readFile(String fileName) {

        // Only the directory is fixed here. The file name is resolved against it, so the same name
        // always reaches the same file.
        File dir = appContext.getFilesDir(); // /data/data/<appPackageName>/files/
        File f = new File(dir, fileName);

        CSVHandler ch = new CSVHandler();

        return ch.readCSV(f);
    }

    /**
     * Writes data to the specified CSV file in the app's files directory.
     * <p>
     * This method takes a List of Maps representing CSV data and writes it to the specified file
     * using the CSVHandler class. Each Map in the list represents a row in the CSV file, with
     * column headers as keys and cell values as string values.
     * </p>
     *
     * @param data     a List of Maps where each Map represents a row to write to the CSV file
     * @param fileName the name of the CSV file to write to (without path information)
     * @return a boolean indicating whether the data was successfully written
     * @see CSVHandler#writeCSV(File, List)
     */
    private boolean writeFile(List<Map<String, String>> data, String fileName) {

        File dir = appContext.getFilesDir(); // /data/data/<appPackageName>/files/
        File f = new File(dir, fileName);

        CSVHandler ch = new CSVHandler();

        return ch.writeCSV(f, data);
    }

    /**
     * Appends data to the specified CSV file in the app's files directory.
     * <p>
     * This method takes a List of Maps representing CSV data and delegates appending it
     * to the specified file to the CSVHandler class.
     * </p>
     *
     * @param data     a List of Maps where each Map represents a row to append to the CSV file
     * @param fileName the name of the CSV file to append to (without path information)
     * @return a boolean indicating whether the data was successfully appended
     * @see CSVHandler#appendToCSV(File, List)
     */
    private boolean appendFile(List<Map<String, String>> data, String fileName) {
        File dir = appContext.getFilesDir(); // /data/data/<appPackageName>/files/
        File f = new File(dir, fileName);

        CSVHandler ch = new CSVHandler();

        // Only the rows passed in are written. Rows already in the file are not rewritten.
        return ch.appendToCSV(f, data);
    }

    /**
     * Sorts a list of heart rate data maps by timestamp in ascending or descending order.
     * <p>
     * This method sorts the provided list of heart rate data in-place based on the "TIMESTAMP"
     * field of each map. Each timestamp is parsed from string to long format for chronological comparison.
     * </p>
     *
     * @param heartRates a List of Maps where each Map contains heart rate data with a "TIMESTAMP" key.
     *                   The list is modified in-place and remains the same object reference.
     * @param ascending  true for ascending order (oldest to newest), false for descending order (newest to oldest)
     * @see Collections#sort(List, Comparator)
     */
    public void sortHeartRatesByTimestamp(List<Map<String, String>> heartRates, boolean ascending) {
        // A null or empty list is left as it is, and no exception is thrown.
        if (heartRates != null && !heartRates.isEmpty()) {
            Collections.sort(heartRates, new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> o1, Map<String, String> o2) {
                    // A row whose TIMESTAMP is missing or not a number compares equal to every
                    // other row, so where it ends up depends on the sort's handling of equal
                    // elements.
                    try {
                        long timestamp1 = Long.parseLong(o1.get("TIMESTAMP"));
                        long timestamp2 = Long.parseLong(o2.get("TIMESTAMP"));

                        // For ascending order: earlier timestamps first (smaller numbers first)
                        // For descending order: later timestamps first (larger numbers first)
                        if (ascending) {
                            // Long.compare is used instead of subtracting, because the difference
                            // of two long timestamps can overflow and flip the sign. Swapping the
                            // arguments in the else branch reverses the order.
                            return Long.compare(timestamp1, timestamp2);
                        } else {
                            return Long.compare(timestamp2, timestamp1);
                        }
                    } catch (Exception e) {
                        // Handle parsing errors - treat entries as equal
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Cleanup method using direct file operations with filtering
     * for the specified device
     */
    public void cleanupInternalFiles(String deviceName) {
        // Get the files directory
        File targetDirectory = appContext.getFilesDir();

        // Toast needs a thread with a Looper, so this must be called from the main thread. The
        // message appears before any deletion and whatever the outcome. A null deviceName is
        // concatenated as the text "null", both here and in the file names below.
        Toast.makeText(appContext, "Deleting internal data files for " + deviceName, Toast.LENGTH_SHORT).show();

        // Stored file names have whitespace removed from the device name
        String cleanDevice = deviceName != null ? deviceName.replaceAll("\\s+", "") : deviceName;

        // Clean up pai, rhr and hr files for current device
        cleanupFile(targetDirectory, KEY_PREFIX_CSV_PAI +  cleanDevice + ".csv");
        // Each kind of file gets a separate call, so an error on one file does not stop the others
        // from being tried.
        cleanupFile(targetDirectory, KEY_PREFIX_CSV_ROLLING_PAI +  cleanDevice + ".csv");
        cleanupFile(targetDirectory, KEY_PREFIX_CSV_RHR +  cleanDevice + ".csv");
        cleanupFile(targetDirectory, KEY_PREFIX_CSV_RAW +  cleanDevice + ".csv");
    }

    /**
     * Deletes only the file whose name equals fileName exactly, compared case-sensitively. Errors
     * are logged and shown as a toast, not thrown, so the caller cannot tell whether anything was
     * removed.
     */
    private void cleanupFile(File targetDirectory, String fileName) {
        try {
            // A missing files directory is not an error. The method simply returns.
            if (targetDirectory.exists() && targetDirectory.isDirectory()) {
                File[] files = targetDirectory.listFiles();
                int deletedCount = 0;

                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.getName().equals(fileName)) {
                            if (file.delete()) {
                                deletedCount++;
                                Log.d("Cleanup", "Deleted: " + file.getName());
                            } else {
                                Log.w("Cleanup", "Failed to delete: " + file.getName());
                            }
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e("Cleanup", "Permission denied", e);
            Toast.makeText(appContext, "Permission denied for file operations",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("Cleanup", "Error during file cleanup", e);
            Toast.makeText(appContext, "Error cleaning up files",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cleanup method using direct file operations with filtering
     * for databases and all devices
     */
    public void cleanupInternalFiles() {
        // Get the files directory
        File targetDirectory = appContext.getFilesDir();

        Toast.makeText(appContext, "Deleting all internal data files",
                Toast.LENGTH_SHORT).show();

        // Clean up pai, rhr and hr files for all devices
        cleanupFiles(targetDirectory, KEY_PREFIX_CSV_RAW, "csv");
        // The PAI and rolling PAI prefixes do not share a startsWith match, so each needs its own
        // call. "hr_" does not match "rhr_" files, because the name must start with the prefix.
        cleanupFiles(targetDirectory, KEY_PREFIX_CSV_PAI, "csv");
        cleanupFiles(targetDirectory, KEY_PREFIX_CSV_ROLLING_PAI, "csv");
        cleanupFiles(targetDirectory, KEY_PREFIX_CSV_RHR, "csv");

        // Clean up database files
        String filePrefix = GadgetbridgeDB.KEY_DB_NAME.substring(0, GadgetbridgeDB.KEY_DB_NAME.indexOf("."));
        // The prefix is the part of the database file name before the first dot, so
        // "gadgetbridge.db" gives "gadgetbridge". Any file starting with that prefix and ending in
        // ".db" is deleted. Names such as "<prefix>.db-wal" do not end in ".db", so they are kept.
        cleanupFiles(targetDirectory, filePrefix, "db");
    }

    /**
     * The prefix match is case-sensitive, but the extension is compared against the lowercased
     * file name. The extension argument must therefore be lowercase, or nothing will match.
     */
    private void cleanupFiles(File targetDirectory, String prefix, String extension) {
        try {
            if (targetDirectory.exists() && targetDirectory.isDirectory()) {
                File[] files = targetDirectory.listFiles();
                int deletedCount = 0;

                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() &&
                                file.getName().startsWith(prefix) &&
                                file.getName().toLowerCase().endsWith("." + extension)) {

                            // A failed delete is only logged, and the loop moves on to the
                            // remaining files.
                            if (file.delete()) {
                                deletedCount++;
                                Log.d("Cleanup", "Deleted: " + file.getName());
                            } else {
                                Log.w("Cleanup", "Failed to delete: " + file.getName());
                            }
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e("Cleanup", "Permission denied", e);
            Toast.makeText(appContext, "Permission denied for file operations",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("Cleanup", "Error during file cleanup", e);
            Toast.makeText(appContext, "Error cleaning up files",
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Retrieves all CSV files from the app's internal storage directory.
     * <p>
     * This method scans the app's internal files directory and returns an array containing all files with a
     * `.csv` extension (case-insensitive).
     * </p>
     *
     * @return An array of CSV files found in the files directory, or `null` if:
     * <ul>
     *   <li>The files directory doesn't exist</li>
     *   <li>The path exists but is not a directory</li>
     *   <li>An I/O error occurs during directory listing</li>
     * </ul>
     */
    public File[] getInternalCsvFiles() {
        File deviceDir = appContext.getFilesDir();
        // Returns null rather than an empty array when the directory is missing, so callers must
        // check for null.
        if (deviceDir.exists() && deviceDir.isDirectory()) {
            // Matching is case-insensitive and covers every device's files. The order of the
            // returned array is not guaranteed.
            File[] csvFiles = deviceDir.listFiles((dir, name) ->
                    name.toLowerCase().endsWith(".csv")
            );
            // listFiles can return null even when the directory exists. The log then reports 0,
            // but the caller still receives null, not an empty array.
            Log.d("AppCache", "Found " + (csvFiles != null ? csvFiles.length : 0) + " CSV files");
            return csvFiles;
        } else {
            Log.e("AppCache", "Files directory does not exist or is not a directory: " +
                    deviceDir.getAbsolutePath());
            return null;
        }
    }

}
