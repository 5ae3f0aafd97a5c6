/*
 * Checks file storage in the Robolectric application's files folder. It covers CSVHandler
 * appending, writing and reading rows as column-name maps, ListMerger's keyed merge, and
 * AppCache's per-device PAI, heart-rate and resting-heart-rate files. Tests build rows with row(),
 * compare one column at a time with column(), and count raw lines through read(). AppCache.init
 * runs before each test, ahead of any AppCache the test makes.
 */
package org.cydarel.paicalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** CSVHandler, and AppCache with ListMerger, on the app's files folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void initCache() {
        AppCache.init(context);
    }

    /**
     * Pairs the arguments as key then value, so row("a","1","b","x") gives {a=1, b=x}; an odd
     * count throws on the missing value.
     */
    private static Map<String, String> row(String... keysAndValues) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) row.put(keysAndValues[i], keysAndValues[i + 1]);
        return row;
    }

    /**
     * One key's values in row order, with null where a row lacks that key.
     */
    private static List<String> column(List<Map<String, String>> rows, String name) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> row : rows) values.add(row.get(name));
        return values;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void csv_appendKeepsTheHeader_refusesMissingColumns_andQuotesRoundTrip() throws Exception {
        CSVHandler csv = new CSVHandler();
        File file = new File(context.getFilesDir(), "rows.csv");
        // An empty batch reports success yet writes nothing.
        assertTrue(csv.appendToCSV(file, new ArrayList<>()));
        assertFalse("an empty batch makes no file", file.exists());

        assertTrue(csv.appendToCSV(file, Arrays.asList(row("a", "1", "b", "x"))));
        // The first append's header comes from its row's keys; the test keeps the header's text
        // rather than assume a column order.
        String header = read(file).split("\n")[0];
        // Keys come in another order plus an unknown column: the row goes under the existing
        // header, the extra value is dropped, and inner quotes are doubled.
        assertTrue(csv.appendToCSV(file, Arrays.asList(row("b", "he said \"hi\", twice", "a", "2", "extra", "dropped"))));
        // A row missing column b is refused and adds nothing, which leaves the header plus two
        // rows.
        assertFalse(csv.appendToCSV(file, Arrays.asList(row("a", "3"))));
        String text = read(file);
        assertEquals(3, text.split("\n").length);
        assertEquals(header, text.split("\n")[0]);
        assertTrue(text.contains("\"he said \"\"hi\"\", twice\""));
        assertFalse(text.contains("dropped"));

        List<Map<String, String>> rows = csv.readCSV(file);
        assertEquals(Arrays.asList("1", "2"), column(rows, "a"));
        assertEquals("he said \"hi\", twice", rows.get(1).get("b"));

        // writeCSV replaces the whole file, and the quoted newline survives reading back.
        assertTrue(csv.writeCSV(file, Arrays.asList(row("c", "9"), row("c", "two\nlines"))));
        assertEquals(Arrays.asList("9", "two\nlines"), column(csv.readCSV(file), "c"));
        // An empty write reads back as no rows, and a file that does not exist reads as an empty
        // list.
        assertTrue(csv.writeCSV(file, new ArrayList<>()));
        assertTrue("an empty write leaves no rows", csv.readCSV(file).isEmpty());
        assertTrue(csv.readCSV(new File(context.getFilesDir(), "missing.csv")).isEmpty());
    }

    @Test
    public void merger_keepsStoredRows_addsNewKeysInKeyOrder_andReplacesOnlyTheNewestChangedKeys() {
        ListMerger merger = new ListMerger();
        // Key t compares as a number (8, 9, 10, 100, not text order); stored has t=9 twice, and
        // the later row, c, is the one kept.
        List<Map<String, String>> stored = Arrays.asList(row("t", "9", "v", "a"), row("t", "10", "v", "b"), row("t", "9", "v", "c"));
        ListMerger.OptimizedMergeResult result = merger.mergeOptimizedSortedSafe(stored,
                Arrays.asList(row("t", "100", "v", "n"), row("t", "10", "v", "changed"), row("t", "8", "v", "o")), "t");
        // With no value column, an existing key keeps its stored row, so 10 stays b; newEntries
        // holds only keys 100 and 8, in input order.
        assertEquals(Arrays.asList("8", "9", "10", "100"), column(result.mergedList, "t"));
        assertEquals(Arrays.asList("o", "c", "b", "n"), column(result.mergedList, "v"));
        assertEquals(Arrays.asList("100", "8"), column(result.newEntries, "t"));

        List<Map<String, String>> days = Arrays.asList(row("date", "2024-01-01", "pai_day", "5"),
                row("date", "2024-01-02", "pai_day", "6"), row("date", "2024-01-03", "pai_day", "7"));
        List<Map<String, String>> again = Arrays.asList(row("date", "2024-01-01", "pai_day", "0"),
                row("date", "2024-01-02", "pai_day", "9"), row("date", "2024-01-03", "pai_day", "7"),
                row("date", "2024-01-04", "pai_day", "1"));
        // Comparing pai_day with a window of 2, 2024-01-02 takes 9 and joins 2024-01-04 as a new
        // entry. 2024-01-01 is older than the two latest stored days and keeps 5, though it
        // changed to 0.
        result = merger.mergeOptimizedSortedSafe(days, again, "date", "pai_day", 2);
        assertEquals(Arrays.asList("5", "9", "7", "1"), column(result.mergedList, "pai_day"));
        assertEquals(Arrays.asList("2024-01-02", "2024-01-04"), column(result.newEntries, "date"));

        result = merger.mergeOptimizedSortedSafe(null, null, "date", "pai_day", 1);
        assertTrue(result.mergedList.isEmpty() && result.newEntries.isEmpty());
    }

    @Test
    public void cache_storesOnlyNewRows_andReadsFromSixteenDaysBeforeTheNewestDay() throws Exception {
        AppCache cache = new AppCache();
        assertEquals(0, cache.getDateLastPAI("My Watch", 16));
        List<Map<String, String>> first = Arrays.asList(row("date", "2024-03-01", "pai_day", "10", "pai_7_day", "10"),
                row("date", "2024-03-02", "pai_day", "4", "pai_7_day", "14"));
        assertEquals(2, cache.storeRollingPAI(first, "My Watch").size());
        List<Map<String, String>> second = Arrays.asList(row("date", "2024-03-01", "pai_day", "0", "pai_7_day", "0"),
                row("date", "2024-03-02", "pai_day", "20", "pai_7_day", "30"),
                row("date", "2024-03-03", "pai_day", "1", "pai_7_day", "31"));
        // As in the merger: 03-01 changed to 0 yet keeps 10, 03-02 takes 20, and 03-03 is added.
        List<Map<String, String>> merged = cache.storeRollingPAI(second, "My Watch");
        assertEquals(Arrays.asList("10", "20", "1"), column(merged, "pai_day"));
        File file = new File(context.getFilesDir(), "pai_days_MyWatch.csv");
        // The file holds the header, the first two rows and only the two new entries, so 03-02
        // appears twice. A fresh AppCache still reads back the merged three rows, so the later
        // copy wins.
        assertEquals(5, read(file).split("\n").length);
        assertEquals(merged, new AppCache().storeRollingPAI(new ArrayList<>(), "My Watch"));
        // The newest day, 2024-03-03, minus 16 days is 2024-02-16 (29 February counts), given as
        // local midnight in epoch milliseconds.
        assertEquals(LocalDate.of(2024, 2, 16).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                cache.getDateLastPAI("My Watch", 16));

        // TIMESTAMP compares as a number; the later row for 100 with 70 does not replace 60, and
        // reads come back in timestamp order.
        assertTrue(cache.storeHeartRates(Arrays.asList(row("TIMESTAMP", "100", "HEART_RATE", "60"),
                row("TIMESTAMP", "99", "HEART_RATE", "61")), "My Watch"));
        assertTrue(cache.storeHeartRates(Arrays.asList(row("TIMESTAMP", "100", "HEART_RATE", "70"),
                row("TIMESTAMP", "1000", "HEART_RATE", "62")), "My Watch"));
        assertEquals(Arrays.asList("99", "100", "1000"), column(cache.getAllHeartRates(), "TIMESTAMP"));
        assertEquals(Arrays.asList("61", "60", "62"), column(cache.getAllHeartRates(), "HEART_RATE"));

        TreeMap<LocalDate, Integer> rhr = new TreeMap<>();
        rhr.put(LocalDate.of(2024, 3, 1), 55);
        rhr.put(LocalDate.of(2024, 3, 2), 56);
        // Unlike PAI days, storing again replaces the values of both existing dates, and getRHR
        // returns them in date order.
        assertTrue(cache.storeRHR(rhr, "My Watch"));
        rhr.put(LocalDate.of(2024, 3, 1), 50);
        rhr.put(LocalDate.of(2024, 3, 2), 57);
        assertTrue(cache.storeRHR(rhr, "My Watch"));
        assertEquals(Arrays.asList(50, 57), new ArrayList<>(cache.getRHR().values()));

        // Cleanup deletes the PAI file and leaves getInternalCsvFiles empty.
        cache.cleanupInternalFiles("My Watch");
        assertFalse(file.exists());
        assertEquals(0, cache.getInternalCsvFiles().length);
    }
}
