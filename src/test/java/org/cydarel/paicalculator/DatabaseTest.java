/*
 * Builds small SQLite files from raw statements and checks two readers against them:
 * DatabaseHelper for filtered table reads and seconds/milliseconds conversion, and GadgetbridgeDB
 * for the device list and merged heart-rate reads. Each test first calls database(), which
 * recreates the same cache file, then opens that file through the class under test and closes it
 * at the end.
 */
package org.cydarel.paicalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** DatabaseHelper and GadgetbridgeDB on small databases made here. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * A time in epoch seconds; BASE * 1000 is the same moment in milliseconds, which is how the
     * conversion checks and the readHeartRates cutoff use it.
     */
    private static final long BASE = 1_700_000_000L;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Deletes any earlier test.db first, so rows from another test never carry over. The
     * connection is closed so the code under test opens the file itself.
     */
    private File database(String... statements) {
        File file = new File(context.getCacheDir(), "test.db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : statements) db.execSQL(statement);
        db.close();
        return file;
    }

    /**
     * Keeps row order; a row without the key adds null rather than being skipped.
     */
    private static List<String> column(List<Map<String, String>> rows, String name) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> row : rows) values.add(row.get(name));
        return values;
    }

    @Test
    public void helper_castsEachParameterByColumnTypeOrByName() {
        File file = database(
                "CREATE TABLE SAMPLE (TIMESTAMP INTEGER, HEART_RATE INTEGER, NOTE TEXT, LEVEL REAL, MIXED)",
                "INSERT INTO SAMPLE VALUES (1, 25, '5', 1.5, 1), (2, 40, NULL, 2.5, 2), (3, -100, '10', 3.5, 3.5)");
        DatabaseHelper helper = new DatabaseHelper();
        assertTrue(helper.initDatabase(file.getAbsolutePath()));
        String[] columns = {"TIMESTAMP", "NOTE", "LEVEL", "MIXED"};

        // In SQLite any number sorts below any text, so binding "30" as text would make ABS(...) >
        // ? match nothing. Timestamps 2 and 3 (|40| and |-100| exceed 30, |25| does not) need a
        // numeric binding.
        List<Map<String, String>> rows = helper.readDataFromTable("SAMPLE", columns,
                new String[]{"ABS(heart_rate) > ?"}, new String[]{"30"}, "TIMESTAMP ASC");
        assertEquals(Arrays.asList("2", "3"), column(rows, "TIMESTAMP"));
        assertEquals("each cell is read by its own storage class", Arrays.asList(null, "10"), column(rows, "NOTE"));
        assertEquals(Arrays.asList("2.5", "3.5"), column(rows, "LEVEL"));
        // The untyped MIXED column stores 2 as an integer and 3.5 as a real, so the integer reads
        // back as "2", not "2.0".
        assertEquals(Arrays.asList("2", "3.5"), column(rows, "MIXED"));
        assertEquals(Collections.singletonList("3"), column(helper.readDataFromTable("SAMPLE", columns,
                new String[]{"NOTE = ?"}, new String[]{"10"}), "TIMESTAMP"));
        assertEquals(Arrays.asList("2", "3"), column(helper.readDataFromTable("SAMPLE", columns,
                new String[]{"LEVEL > ?", "TIMESTAMP >= ?"}, new String[]{"2", "2"}), "TIMESTAMP"));
        // A clause with one placeholder but two arguments gives an empty list, not an exception,
        // as the missing table does below.
        assertTrue("one argument a clause", helper.readDataFromTable("SAMPLE", columns,
                new String[]{"TIMESTAMP > ?"}, new String[]{"1", "2"}).isEmpty());
        assertTrue(helper.readDataFromTable("MISSING", columns, null, null).isEmpty());
        helper.closeDatabase();
        assertEquals(BASE, helper.ensureSqlSecondsFormatRobust(BASE * 1000));
        assertEquals(BASE, helper.ensureSqlSecondsFormatRobust(BASE));
        assertEquals(BASE, helper.ensureSqlSecondsFormat(BASE * 1000));
        // This is the last second of today in the local zone: tomorrow's start minus one. It must
        // not be taken for milliseconds and divided.
        long endOfToday = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - 1;
        assertEquals("seconds stay seconds", endOfToday, helper.ensureSqlSecondsFormat(endOfToday));
    }

    @Test
    public void heartRates_preciseDevicesFirst_duplicatesDroppedAcrossDevicesAndTables_rolloverCorrected() {
        File file = database(
                "CREATE TABLE DEVICE (_id INTEGER PRIMARY KEY, NAME TEXT, MANUFACTURER TEXT, TYPE_NAME TEXT)",
                "CREATE TABLE HUAMI_EXTENDED_ACTIVITY_SAMPLE (TIMESTAMP INTEGER, DEVICE_ID INTEGER, HEART_RATE INTEGER)",
                "CREATE TABLE HUAWEI_ACTIVITY_SAMPLE (TIMESTAMP INTEGER, DEVICE_ID INTEGER, HEART_RATE INTEGER)",
                "CREATE TABLE HUAWEI_WORKOUT_DATA_SAMPLE (TIMESTAMP INTEGER, HEART_RATE INTEGER)",
                "INSERT INTO DEVICE VALUES (1, 'Amazfit Band 5', 'Amazfit', 'A'), (2, 'Amazfit GTR', 'Amazfit', 'B'),"
                        + " (3, 'HUAWEI WATCH FIT 4 Pro', 'Huawei', 'C'), (4, 'Some Ring', 'Acme', 'D')",
                "INSERT INTO HUAMI_EXTENDED_ACTIVITY_SAMPLE VALUES (" + (BASE + 2) + ", 1, 90), (" + (BASE + 11) + ", 1, 91),"
                        + " (" + (BASE + 21) + ", 1, 92), (" + (BASE + 12) + ", 2, 80), (" + (BASE + 40) + ", 2, 20)",
                "INSERT INTO HUAWEI_WORKOUT_DATA_SAMPLE VALUES (" + (BASE + 1) + ", -96)",
                "INSERT INTO HUAWEI_ACTIVITY_SAMPLE VALUES (" + (BASE + 3) + ", 3, 70), (" + (BASE + 20) + ", 3, 71)");
        GadgetbridgeDB db = new GadgetbridgeDB(context, Uri.fromFile(file));
        // Each DEVICE row is listed as "id - name" in id order, including device 4, which has no
        // samples.
        assertEquals(Arrays.asList("1 - Amazfit Band 5", "2 - Amazfit GTR", "3 - HUAWEI WATCH FIT 4 Pro", "4 - Some Ring"),
                db.readDevices());

        // Device 9 is not in DEVICE, and device 4 has no rows. The workout's -96 is expected as
        // 160, which is -96 + 256. Each device-1 row lies one second from a kept row of another
        // device: 90 at +2, 91 at +11 and 92 at +21. Those kept rows are 160 at +1, 80 at +12 and
        // 71 at +20. The rows 70 at +3 and 20 at +40 are absent too.
        List<Map<String, String>> rates = db.readHeartRates(Arrays.asList("1", "2", "3", "4", "9"), 0);
        assertEquals(Arrays.asList("160", "71", "80"), column(rates, "HEART_RATE"));

        // The cutoff is in milliseconds: (BASE + 2) * 1000 is BASE + 2 seconds. The row at exactly
        // BASE + 2 is left out, so only later rows return.
        List<Map<String, String>> band = db.readHeartRates(Collections.singletonList("1"), (BASE + 2) * 1000);
        assertEquals("one device and one table are read whole", Arrays.asList("91", "92"), column(band, "HEART_RATE"));
        db.close();
    }
}
