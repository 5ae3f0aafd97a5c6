/*
 * Works with row maps whose "date" values are ISO yyyy-MM-dd strings. One method scans them for
 * the latest valid date and moves it back by a number of days. The other turns such a string into
 * epoch milliseconds at midnight in the device's default time zone. Bad entries are skipped or
 * mapped to null or 0 rather than thrown.
 */
package org.cydarel.paicalculator;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DateUtils {
    private final String TAG = "DateUtils";
    private final DateTimeFormatter DATE_FORMATTER;

    public DateUtils() {
        // ISO_LOCAL_DATE both parses and formats, so input and output share the same yyyy-MM-dd
        // form.
        this.DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE; // 或使用特定格式如 "yyyy-MM-dd"
    }

    /**
     * 从数据列表中提取最新日期，并返回减去指定天数后的日期字符串
     *
     * @param data 包含日期信息的数据列表，每个元素是一个Map
     * @param days 要减去的天数
     * @return 日期字符串，格式为yyyy-MM-dd，如果找不到有效日期则返回null
     */
    public String getMostRecentDateMinusDays(List<Map<String, String>> data, int days) {
        if (data == null) {
            Log.w(TAG, "data list is null");
            return null;
        }

        if (data.isEmpty()) {
            Log.w(TAG, "data list is empty");
            return null;
        }

        Log.i(TAG, "Processing data list with " + data.size() + " entries");

        LocalDate mostRecentDate = null;
        int processedEntries = 0;
        int skippedEntries = 0;

        try {
            for (int i = 0; i < data.size(); i++) {
                Map<String, String> entry = data.get(i);
                String dateString = entry.get("date");
                if (dateString == null || dateString.trim().isEmpty()) {
                    Log.w(TAG, "Entry at index " + i + " has null or empty date string");
                    skippedEntries++;
                    continue;
                }

                try {
                    LocalDate currentDate = LocalDate.parse(dateString, DATE_FORMATTER);
                    processedEntries++;
                    // isAfter is strict, so among equal dates the first one seen is kept; blank or
                    // unparseable strings only raise the skipped count.
                    if (mostRecentDate == null || currentDate.isAfter(mostRecentDate)) {
                        Log.d(TAG, "New most recent date found: " + dateString);
                        mostRecentDate = currentDate;
                    }
                } catch (DateTimeParseException e) {
                    Log.w(TAG, "Failed to parse date string: '" + dateString + "' at index " + i);
                    skippedEntries++;
                }
            }

            Log.i(TAG, "Processed " + processedEntries + " entries, skipped " + skippedEntries + " entries");
            if (mostRecentDate == null) {
                Log.e(TAG, "No valid dates found in the data list");
                return null;
            }

            // 减去指定天数后的日期
            LocalDate dateMinusDays = mostRecentDate.minusDays(days);
            // A negative days value moves the date forward instead. The outer catch turns other
            // runtime errors, such as a null map in the list, into null.
            String result = dateMinusDays.format(DATE_FORMATTER);
            Log.i(TAG, "Most recent date: " + mostRecentDate + ", minus " + days + " days: " + result);
            return result;

        } catch (Exception e) {
            Log.e(TAG, "Unexpected error while processing dates", e);
            return null;
        }
    }

    public long dateToTimestamp(String dateString) {
        if (dateString == null) {
            return 0;
        }
        try {
            // 创建日期格式化对象（假设格式为 yyyy-MM-dd）
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Null or unparseable input gives 0. SimpleDateFormat is lenient by default, and parse
            // reads only a leading date, so text with trailing characters still parses. A new
            // formatter is built on each call.
            sdf.setTimeZone(TimeZone.getDefault());

            // 解析日期字符串为Date对象
            Date date = sdf.parse(dateString);

            // 获取毫秒时间戳
            return date.getTime();
        } catch (ParseException e) {

            Log.e(TAG, "Unexpected error while processing date string", e);
            return 0;
        }
    }
}
