/*
 * Builds SVG bar charts of resting heart rate from lists of string maps whose "date" key holds a
 * yyyy-MM-dd day and whose "resting_heart_rate" key holds an integer, with 0 meaning no reading.
 * The 7-day and 30-day charts cover the last N calendar days and fill missing days with zero
 * entries. The all-time chart keeps the whole history, either daily or grouped into weeks or
 * months depending on its span, and keeps the lowest reading of each group. generateSvgChart then
 * scales the y-axis to the values, sizes the canvas, and appends background, title, axes, bars,
 * grid lines and labels to one StringBuilder in that order, so later elements paint over earlier
 * ones. Calls share no mutable state; every method builds its own date formatters in the default
 * locale and time zone.
 */
package org.cydarel.paicalculator;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All members are static and the class holds no instance state. SimpleDateFormat objects are
 * created inside each method rather than kept in fields, so concurrent calls never share a
 * formatter.
 */
public class RestingHeartRateChartSvgGenerator {
    
    // Chart dimensions
    private static final int CHART_WIDTH = 800;
    /**
     * Base canvas height. calculateDynamicHeight adds up to 200 px to it for wide value ranges,
     * while generateEmptyChart uses it unchanged.
     */
    private static final int CHART_HEIGHT = 400;
    /**
     * Margin on every side of the plot area. The axes start at x = PADDING, and the x-axis sits at
     * y = drawing height + PADDING.
     */
    private static final int PADDING = 70;
    private static final int BAR_SPACING = 3;
    /**
     * Floor on bar width. It is also the fixed width used when an all-time chart has more than 100
     * bars.
     */
    private static final int MIN_BAR_WIDTH = 2;
    
    // Resting heart rate category thresholds
    private static final int EXCELLENT_MAX = 50;
    /**
     * Each threshold is an inclusive upper bound checked in ascending order by getBarColor, so 60
     * gets the good colour and 61 the average colour.
     */
    private static final int GOOD_MAX = 60;
    private static final int AVERAGE_MAX = 70;
    private static final int BELOW_AVERAGE_MAX = 80;
    private static final int HIGH_MAX = 90;
    
    // Colors
    private static final String BACKGROUND_COLOR = "#000000";
    private static final String AXIS_COLOR = "#444444";
    private static final String GRID_LINE_COLOR = "#333333";
    private static final String TEXT_COLOR = "#CCCCCC";
    private static final String EXCELLENT_RHR_COLOR = "#4FC3F7";
    private static final String GOOD_RHR_COLOR = "#4DB6AC";
    private static final String AVERAGE_RHR_COLOR = "#81C784";
    private static final String BELOW_AVERAGE_RHR_COLOR = "#DCE775";
    private static final String HIGH_RHR_COLOR = "#FFB74D";
    private static final String VERY_HIGH_RHR_COLOR = "#FF8A65";
    
    // Font sizes
    private static final int LABEL_FONT_SIZE_DEFAULT = 36;  // Base label size
    /**
     * Tag for Log.e messages about entries that fail to parse. The label font size above also sets
     * the 40 px per y-axis label row assumed in calculateOptimalStep.
     */
    private static final String TAG = "RestingHeartRateChartSvgGenerator";
    
    /**
     * Seven daily slots ending today. Passing true for the 7-day flag adds numeric labels above
     * bars and weekday labels below them instead of rotated dates.
     */
    public static String generate7DayRhrSvg(List<Map<String, String>> rhrHistory) {
        return generateSvgChart(rhrHistory, 7, "7-Day Resting Heart Rate", true, false);
    }
    
    /**
     * Thirty daily slots ending today, labelled with rotated dates at every fourth bar.
     */
    public static String generate30DayRhrSvg(List<Map<String, String>> rhrHistory) {
        return generateSvgChart(rhrHistory, 30, "30-Day Resting Heart Rate", false, false);
    }
    
    /**
     * Passing -1 as the day count is harmless here, because the all-time flag makes
     * getDataForTimeWindow ignore it.
     */
    public static String generateAllTimeRhrSvg(List<Map<String, String>> rhrHistory) {
        if (rhrHistory == null || rhrHistory.isEmpty()) {
            // An empty or null history still produces a chart: getDataForTimeWindow adds a single
            // zero entry for today, so this draws one grey placeholder bar rather than the "no
            // data" chart.
            return generateSvgChart(Collections.emptyList(), -1, "All-Time Resting Heart Rate", false, true);
        }
        
        // Aggregate data based on total timespan
        List<Map<String, String>> aggregatedData = aggregateAllTimeData(rhrHistory);
        // The aggregated list may end before today. getDataForTimeWindow appends an empty entry
        // for today when that date is missing.
        return generateSvgChart(aggregatedData, -1, "All-Time Resting Heart Rate", false, true);
    }
    
    /**
     * Picks the granularity from the number of days between the earliest and latest dates. A span
     * of up to 90 days stays daily with gaps filled, up to 730 days becomes weekly, and anything
     * longer becomes monthly. For example, first and last entries 200 days apart give weekly bars.
     */
    private static List<Map<String, String>> aggregateAllTimeData(List<Map<String, String>> rhrHistory) {
        if (rhrHistory.isEmpty()) {
            return rhrHistory;
        }
        
        // The format is strict enough that its "date" strings must be yyyy-MM-dd for parsing to
        // succeed. Other strings fall into the ParseException paths below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        
        // Sort data by date
        List<Map<String, String>> sortedData = new ArrayList<>(rhrHistory);
        // The sort only finds the earliest and latest dates. The aggregation helpers receive the
        // original list and do not depend on its order.
        Collections.sort(sortedData, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                try {
                    Date date1 = dateFormat.parse(o1.get("date"));
                    Date date2 = dateFormat.parse(o2.get("date"));
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    // Unparseable dates compare as equal, so they stay wherever the sort leaves
                    // them instead of aborting it.
                    return 0;
                }
            }
        });
        
        // sortedData is non-empty here because the empty case returned above.
        String earliestDate = sortedData.get(0).get("date");
        String latestDate = sortedData.get(sortedData.size() - 1).get("date");
        
        try {
            Date startDate = dateFormat.parse(earliestDate);
            Date endDate = dateFormat.parse(latestDate);
            
            // Whole days from the millisecond difference, truncated. A 23-hour day across a clock
            // change can make the count one lower, which only matters right at the 90 and 730
            // boundaries.
            long daysBetween = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24);
            
            // Bounds are inclusive: exactly 90 days stays daily, and exactly 730 days is still
            // weekly.
            if (daysBetween <= 90) {
                // Less than 3 months - show daily data (fill gaps)
                return fillGapsInAllTimeData(rhrHistory, latestDate);
            } else if (daysBetween <= 730) {
                // 3 months to 2 years - aggregate by weeks
                return aggregateByWeeks(rhrHistory, startDate, endDate);
            } else {
                // More than 2 years - aggregate by months
                return aggregateByMonths(rhrHistory, startDate, endDate);
            }
        } catch (ParseException e) {
            // Fallback to daily data
            return fillGapsInAllTimeData(rhrHistory, latestDate);
        }
    }
    
    /**
     * Groups positive readings by week and emits one entry per week from the week containing
     * startDate through endDate, including weeks with no readings. Each entry carries the week
     * minimum, the "aggregated" marker "week" and the "data_points" count, or a "0" reading when
     * the week had none.
     */
    private static List<Map<String, String>> aggregateByWeeks(List<Map<String, String>> rhrHistory, Date startDate, Date endDate) {
        List<Map<String, String>> weeklyData = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // "YYYY" is the week-based year paired with "ww", so days around New Year fall into the
        // same key as the rest of their locale week. The key depends on the default locale's first
        // day of week and minimal days.
        SimpleDateFormat weekFormat = new SimpleDateFormat("YYYY-'W'ww", Locale.getDefault());
        
        // Group entries by week
        Map<String, List<Integer>> weeklyValues = new HashMap<>();
        Map<String, String> weekStartDates = new HashMap<>();
        
        // Entries are processed in any order. Any exception, including a missing date or reading,
        // a bad number or a bad date, skips only that entry and is logged.
        for (Map<String, String> entry : rhrHistory) {
            try {
                Date entryDate = dateFormat.parse(entry.get("date"));
                int value = Integer.parseInt(entry.get("resting_heart_rate"));
                
                // Zero or negative readings are placeholders and are left out, so they neither
                // lower the minimum nor count as data points.
                if (value > 0) { // Only include valid values
                    String weekKey = weekFormat.format(entryDate);
                    weeklyValues.computeIfAbsent(weekKey, k -> new ArrayList<>()).add(value);
                    
                    // Track the earliest date in this week for labeling
                    if (!weekStartDates.containsKey(weekKey)) {
                        weekStartDates.put(weekKey, entry.get("date"));
                    } else {
                        // Keeps the earliest actual entry date of the week as the bar's date
                        // label, so a week whose first reading is on its third day is labelled
                        // with that third day.
                        String currentStart = weekStartDates.get(weekKey);
                        Date currentStartDate = dateFormat.parse(currentStart);
                        if (entryDate.before(currentStartDate)) {
                            weekStartDates.put(weekKey, entry.get("date"));
                        }
                    }
                }
            } catch (Exception e) {
                // getMessage can be null, in which case the log line ends in "null".
                Log.e(TAG, "Error processing entry for weekly aggregation: " + e.getMessage());
            }
        }
        
        // Convert to weekly data points using MINIMUM values (best resting heart rate of the week)
        Calendar calendar = Calendar.getInstance();
        // Time of day stays at midnight from the parsed startDate. Moving back to the locale's
        // first weekday puts the walk on week boundaries, so each week key is produced exactly
        // once.
        calendar.setTime(startDate);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        
        // Inclusive walk: the week containing endDate is emitted, because its first day is never
        // after endDate.
        while (!calendar.after(endCal)) {
            String weekKey = weekFormat.format(calendar.getTime());
            List<Integer> weekValues = weeklyValues.get(weekKey);
            
            Map<String, String> weekEntry = new HashMap<>();
            // Weeks without readings fall back to the week's first calendar day, keeping labels in
            // time order.
            String weekStartDate = weekStartDates.get(weekKey);
            if (weekStartDate != null) {
                weekEntry.put("date", weekStartDate);
            } else {
                weekEntry.put("date", dateFormat.format(calendar.getTime()));
            }
            
            // Example: readings 62, 58 and 60 in one week give 58 with data_points 3. The lowest
            // value is used because a lower resting rate is the better reading.
            if (weekValues != null && !weekValues.isEmpty()) {
                int minValue = Collections.min(weekValues);
                weekEntry.put("resting_heart_rate", String.valueOf(minValue));
                weekEntry.put("aggregated", "week");
                weekEntry.put("data_points", String.valueOf(weekValues.size()));
            } else {
                // Empty weeks get no "aggregated" key, so drawBars renders them as grey zero bars
                // and formatDateForDisplay uses the daily label format.
                weekEntry.put("resting_heart_rate", "0");
            }
            
            weeklyData.add(weekEntry);
            // Advancing by WEEK_OF_YEAR keeps the same weekday and rolls over the year end
            // correctly.
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }
        
        return weeklyData;
    }
    
    /**
     * Same algorithm as aggregateByWeeks but keyed by yyyy-MM. It emits one entry per calendar
     * month from the month of startDate through the month of endDate, with the month minimum,
     * "aggregated" = "month" and the data_points count. Months with no readings get "0".
     */
    private static List<Map<String, String>> aggregateByMonths(List<Map<String, String>> rhrHistory, Date startDate, Date endDate) {
        List<Map<String, String>> monthlyData = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        
        // Group entries by month
        Map<String, List<Integer>> monthlyValues = new HashMap<>();
        Map<String, String> monthStartDates = new HashMap<>();
        
        for (Map<String, String> entry : rhrHistory) {
            try {
                Date entryDate = dateFormat.parse(entry.get("date"));
                int value = Integer.parseInt(entry.get("resting_heart_rate"));
                
                // Zero or negative readings are excluded from both the minimum and the count.
                if (value > 0) { // Only include valid values
                    String monthKey = monthFormat.format(entryDate);
                    monthlyValues.computeIfAbsent(monthKey, k -> new ArrayList<>()).add(value);
                    
                    // Track the earliest date in this month for labeling
                    if (!monthStartDates.containsKey(monthKey)) {
                        monthStartDates.put(monthKey, entry.get("date"));
                    } else {
                        String currentStart = monthStartDates.get(monthKey);
                        Date currentStartDate = dateFormat.parse(currentStart);
                        if (entryDate.before(currentStartDate)) {
                            monthStartDates.put(monthKey, entry.get("date"));
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error processing entry for monthly aggregation: " + e.getMessage());
            }
        }
        
        // Convert to monthly data points using MINIMUM values (best resting heart rate of the month)
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Snapping to day 1 makes the walk hit every month; the month of endDate is reached
        // because its first day is not after endDate.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        
        // Example: readings 64 and 59 in one month and none in the next give two entries, 59 and
        // "0".
        while (!calendar.after(endCal)) {
            String monthKey = monthFormat.format(calendar.getTime());
            List<Integer> monthValues = monthlyValues.get(monthKey);
            
            Map<String, String> monthEntry = new HashMap<>();
            String monthStartDate = monthStartDates.get(monthKey);
            if (monthStartDate != null) {
                monthEntry.put("date", monthStartDate);
            } else {
                monthEntry.put("date", dateFormat.format(calendar.getTime()));
            }
            
            if (monthValues != null && !monthValues.isEmpty()) {
                int minValue = Collections.min(monthValues);
                monthEntry.put("resting_heart_rate", String.valueOf(minValue));
                monthEntry.put("aggregated", "month");
                monthEntry.put("data_points", String.valueOf(monthValues.size()));
            } else {
                monthEntry.put("resting_heart_rate", "0");
            }
            
            monthlyData.add(monthEntry);
            // Stepping from day 1 avoids the day-of-month clamping that stepping from a 31st would
            // cause.
            calendar.add(Calendar.MONTH, 1);
        }
        
        return monthlyData;
    }
    
    /**
     * Callers pass the window length, and the flags decide labelling and bar spacing. The steps
     * run in drawing order: grid lines come after bars so they overlay them, and labels come last.
     */
    private static String generateSvgChart(List<Map<String, String>> rhrHistory, int maxDays, String title, boolean is7DayChart, boolean isAllTimeChart) {
        // Ensure we have a valid list
        if (rhrHistory == null) {
            rhrHistory = new ArrayList<>();
        }
        
        // Get data for the specified time window (will generate complete date range for non-all-time)
        List<Map<String, String>> data = getDataForTimeWindow(rhrHistory, maxDays, isAllTimeChart);
        
        // Handle empty data
        if (data.isEmpty()) {
            return generateEmptyChart(title);
        }
        
        // Both bounds ignore zero readings, and the maximum is always greater than the minimum, so
        // the scaling divisions in drawAxes, drawGridLines and drawBars never divide by zero.
        int maxValue = calculateMaxValue(data);
        int minValue = calculateMinValue(data);
        
        // Calculate dynamic chart height based on range of values
        int chartHeight = calculateDynamicHeight(minValue, maxValue);
        // Example: values 58 to 72 give a minimum of 53 and a maximum of 77, a height of 400 + 48
        // = 448, and a drawing height of 448 - 140 - 30 = 278.
        int drawingHeight = chartHeight - 2 * PADDING - 30; // Extra margin for rotated labels
        
        StringBuilder svg = new StringBuilder();
        // The string is built by hand, so only the title goes through escapeXml. Every other piece
        // is a number or a constant colour.
        svg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
           .append("<svg xmlns=\"http://www.w3.org/2000/svg\" ")
           .append("width=\"").append(CHART_WIDTH).append("\" ")
           .append("height=\"").append(chartHeight).append("\">");
        
        // Add background
        svg.append("<rect x=\"0\" y=\"0\" width=\"").append(CHART_WIDTH).append("\" height=\"")
           .append(chartHeight).append("\" fill=\"").append(BACKGROUND_COLOR).append("\"/>");

        // Add centered title with proper styling
        svg.append("<text x=\"").append(CHART_WIDTH / 2).append("\" y=\"30\" text-anchor=\"middle\" fill=\"")
           .append(TEXT_COLOR).append("\" font-size=\"16\" font-weight=\"bold\">")
           .append(escapeXml(title)).append("</text>");
        
        // Calculate chart drawing area
        int drawingWidth = CHART_WIDTH - 2 * PADDING;
        
        // Draw axes
        drawAxes(svg, drawingWidth, drawingHeight, minValue, maxValue);
        
        // Draw bars
        drawBars(svg, data, drawingWidth, drawingHeight, minValue, maxValue, is7DayChart, isAllTimeChart);
        
        // Draw grid lines on top of bars
        drawGridLines(svg, drawingWidth, drawingHeight, minValue, maxValue);
        
        // Add labels based on chart type
        if (is7DayChart) {
            // Only the 7-day chart gets short weekday names under each bar. Other charts get
            // rotated dates at intervals.
            draw7DayDataLabels(svg, data, drawingWidth, drawingHeight);
        } else {
            // is7DayChart is always false on this branch. It is passed only to match the parameter
            // list.
            drawDateLabels(svg, data, drawingWidth, drawingHeight, is7DayChart, isAllTimeChart);
        }
        
        svg.append("</svg>");
        return svg.toString();
    }
    
    /**
     * Two extra pixels per unit of range, capped at 200. A range of 24 adds 48 px, and any range
     * of 100 or more gives 600.
     */
    private static int calculateDynamicHeight(int minValue, int maxValue) {
        int range = maxValue - minValue;
        int additionalHeight = Math.min(range * 2, 200);
        return CHART_HEIGHT + additionalHeight;
    }
    
    /**
     * maxDays is used only for non-all-time charts. For the all-time chart the returned list
     * always contains today's date, so it is never empty.
     */
    private static List<Map<String, String>> getDataForTimeWindow(List<Map<String, String>> rhrHistory, int maxDays, boolean isAllTimeChart) {
        // Today's string comes from the device clock in the default time zone, so it matches dates
        // produced by the same formatter pattern.
        List<Map<String, String>> result = new ArrayList<>();
        
        // Add current day if not present
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        
        // For all-time chart, use the provided history as-is
        if (isAllTimeChart) {
            // The history is copied, and if today is absent a zero entry is appended at the end,
            // even when the history's last date is earlier.
            if (!rhrHistory.isEmpty()) {
                result = new ArrayList<>(rhrHistory);
                // Check if today is already in the data
                boolean hasToday = false;
                for (Map<String, String> map : result) {
                    if (today.equals(map.get("date"))) {
                        hasToday = true;
                        break;
                    }
                }
                // Add today's data if not present
                if (!hasToday) {
                    result.add(createEmptyEntry(today));
                }
                return result;
            } else {
                // Create empty chart with just today
                result.add(createEmptyEntry(today));
                return result;
            }
        }
        
        // For regular charts (7-day, 30-day), generate complete date range
        result = generateCompleteDateRange(maxDays, rhrHistory);
        
        // For 7 and 30 days this always returns exactly maxDays entries, oldest first.
        return result;
    }
    
    /**
     * Turns a history of up to about 90 days into one entry per calendar day from its earliest
     * date to the later of its latest date and latestDate. Existing maps are reused, and zero
     * entries are created for missing days. The list comes back sorted ascending.
     */
    private static List<Map<String, String>> fillGapsInAllTimeData(List<Map<String, String>> rhrHistory, String latestDate) {
        List<Map<String, String>> result = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        
        // Find earliest and latest dates
        if (rhrHistory.isEmpty()) {
            // Callers already guard against an empty history, but this still returns one zero
            // entry so the result is never empty.
            result.add(createEmptyEntry(latestDate));
            return result;
        }
        
        // Sort data by date
        List<Map<String, String>> sortedData = new ArrayList<>(rhrHistory);
        Collections.sort(sortedData, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                try {
                    Date date1 = dateFormat.parse(o1.get("date"));
                    Date date2 = dateFormat.parse(o2.get("date"));
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    return 0;
                }
            }
        });
        
        // After sorting ascending, the first and last elements hold the range ends when all dates
        // parse.
        String earliestDate = sortedData.get(0).get("date");
        String latestDataDate = sortedData.get(sortedData.size() - 1).get("date");
        
        // Use the later of latestDate and latestDataDate
        try {
            // If latestDate is later than every data date, the day walk below extends to it and
            // pads the tail with zero entries.
            Date todayDate = dateFormat.parse(latestDate);
            Date latestDataDateParsed = dateFormat.parse(latestDataDate);
            if (todayDate.after(latestDataDateParsed)) {
                latestDataDate = latestDate;
            }
        } catch (ParseException e) {
            // Use latestDataDate as is
        }
        
        // Map for quick lookup of data by date
        Map<String, Map<String, String>> dataMap = new HashMap<>();
        // Duplicate dates collapse to the last one in sorted order, so each day yields one bar.
        for (Map<String, String> entry : sortedData) {
            dataMap.put(entry.get("date"), entry);
        }
        
        // Generate all dates from earliest to latest
        try {
            Date startDate = dateFormat.parse(earliestDate);
            Date endDate = dateFormat.parse(latestDataDate);
            
            Calendar day = Calendar.getInstance();
            day.setTime(startDate);
            
            // Generate complete date range, one calendar day at a time, so a 23 or 25 hour day
            // neither repeats nor drops a date
            for (; !day.getTime().after(endDate); day.add(Calendar.DAY_OF_MONTH, 1)) {
                // Formatting the walking calendar gives the same yyyy-MM-dd key used in dataMap. A
                // map lookup then decides between real data and a placeholder.
                String currentDateStr = dateFormat.format(day.getTime());
                
                // Entries whose dates do not match the pattern never match a generated key and are
                // dropped from the result.
                if (dataMap.containsKey(currentDateStr)) {
                    // Use existing data
                    result.add(dataMap.get(currentDateStr));
                } else {
                    // Create empty entry
                    result.add(createEmptyEntry(currentDateStr));
                }
            }
            
            // Make sure we have today's date in the results
            if (!dataMap.containsKey(latestDate) && !latestDataDate.equals(latestDate)) {
                // Appended after the walk rather than inserted, so it lands at the end of the
                // list.
                result.add(createEmptyEntry(latestDate));
            }
            
        } catch (ParseException e) {
            // Fallback to original data
            result = sortedData;
            
            // Make sure we have today's date in the results
            boolean hasToday = false;
            // On parse failure the sorted data is returned without gap filling, and latestDate is
            // appended only when it is not already present.
            for (Map<String, String> entry : result) {
                if (latestDate.equals(entry.get("date"))) {
                    hasToday = true;
                    break;
                }
            }
            
            if (!hasToday) {
                result.add(createEmptyEntry(latestDate));
            }
        }
        
        return result;
    }
    
    /**
     * Builds exactly maxDays entries ending today, oldest first, taking data for days present in
     * existingData and zero entries otherwise. Entries outside the window are ignored.
     */
    private static List<Map<String, String>> generateCompleteDateRange(int maxDays, List<Map<String, String>> existingData) {
        List<Map<String, String>> result = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        
        // Map for quick lookup of existing data by date
        Map<String, Map<String, String>> dataMap = new HashMap<>();
        // When a date appears twice, the later entry in the input list replaces the earlier one.
        for (Map<String, String> entry : existingData) {
            dataMap.put(entry.get("date"), entry);
        }
        
        // Generate complete date range from oldest to newest
        for (int i = maxDays - 1; i >= 0; i--) {
            // Counts back i calendar days from now. i = maxDays-1 is the oldest slot, and i = 0
            // is today, the last bar.
            Calendar day = Calendar.getInstance();
            // DAY_OF_MONTH arithmetic rolls over month and year ends, so i = 6 from the 2nd of a
            // month lands on the previous month.
            day.add(Calendar.DAY_OF_MONTH, -i);
            Date date = day.getTime();
            String dateStr = dateFormat.format(date);
            
            // The returned list holds the caller's own maps for days with data, not copies.
            if (dataMap.containsKey(dateStr)) {
                // Use existing data
                result.add(dataMap.get(dateStr));
            } else {
                // Create empty entry
                result.add(createEmptyEntry(dateStr));
            }
        }
        
        return result;
    }
    
    /**
     * A zero reading with no "aggregated" key marks a day without data. drawBars draws such
     * entries as short grey bars.
     */
    private static Map<String, String> createEmptyEntry(String date) {
        Map<String, String> entry = new HashMap<>();
        entry.put("date", date);
        entry.put("resting_heart_rate", "0");
        return entry;
    }
    
    /**
     * Returns the y-axis top: the highest positive reading plus 5, never below 65, so low readings
     * still leave headroom. Example: 72, 0 and 68 give 77; all values under 60 give 65.
     */
    private static int calculateMaxValue(List<Map<String, String>> data) {
        int max = GOOD_MAX; // Start with a minimum reference
        for (Map<String, String> entry : data) {
            try {
                int value = Integer.parseInt(entry.get("resting_heart_rate"));
                // Non-positive values never raise the maximum. Unparseable or missing readings are
                // logged and skipped.
                if (value > 0 && value > max) {
                    max = value;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error parsing resting heart rate value: " + e.getMessage());
            }
        }
        // The second argument matters only when the loop never raised max, and even then both are
        // 65.
        return Math.max(max + 5, GOOD_MAX + 5); // Add some padding
    }
    
    /**
     * Returns the y-axis bottom: the lowest positive reading minus 5, floored at 35, or 40 when no
     * positive readings exist. Example: lowest 58 gives 53; lowest 38 gives 35.
     */
    private static int calculateMinValue(List<Map<String, String>> data) {
        // Readings above 100 never lower this start value, so the result never exceeds 95.
        int min = 100; // Start with a high value to ensure we find a minimum
        boolean hasValidData = false;
        
        for (Map<String, String> entry : data) {
            try {
                int value = Integer.parseInt(entry.get("resting_heart_rate"));
                // Zero placeholders would otherwise drag the axis down to 35.
                if (value > 0) {  // Skip zero values
                    if (value < min) {
                        min = value;
                    }
                    hasValidData = true;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error parsing resting heart rate value: " + e.getMessage());
            }
        }
        
        if (!hasValidData) {
            // 40 paired with the maximum of 65 gives an axis for a chart with only placeholder
            // bars.
            return 40; // Default min value if no valid data
        }
        // The floor of 35 means a reading under 35 ends up below the axis minimum.
        return Math.max(min - 5, 35); // Add padding but ensure not too low
    }
    
    /**
     * Draws the x and y axis lines meeting at (PADDING, height + PADDING) and writes value labels
     * up the y-axis. Labels start at minValue and rise by the computed step, so they need not be
     * round numbers (53, 58, 63...).
     */
    private static void drawAxes(StringBuilder svg, int width, int height, int minValue, int maxValue) {
        int x = PADDING;
        // SVG y grows downward, so the baseline is at the bottom of the drawing area and higher
        // values get smaller y.
        int y = height + PADDING;
        
        // Draw x-axis (dates)
        svg.append("<line x1=\"").append(x).append("\" y1=\"").append(y)
           .append("\" x2=\"").append(x + width).append("\" y2=\"").append(y)
           .append("\" stroke=\"").append(AXIS_COLOR).append("\" stroke-width=\"2\"/>");
        
        // Draw y-axis (RHR values)
        svg.append("<line x1=\"").append(x).append("\" y1=\"").append(y)
           .append("\" x2=\"").append(x).append("\" y2=\"").append(PADDING)
           .append("\" stroke=\"").append(AXIS_COLOR).append("\" stroke-width=\"2\"/>");
        
        // Draw labels for RHR axis using fixed font size
        int step = calculateOptimalStep(height, maxValue - minValue);
        // The step is 5 or 10, never zero, so the loop always ends. The maxValue label is drawn
        // only when it falls exactly on a step.
        for (int value = minValue; value <= maxValue; value += step) {
            // Example: min 53, max 77, height 278, value 63 gives 10 / 24 of 278 = 115, so yPos =
            // 348 - 115 = 233.
            int yPos = y - (int)(((double)(value - minValue) / (maxValue - minValue)) * height);
            // Only draw if the position is within our expected range
            if (yPos >= PADDING && yPos <= y) {
                svg.append("<text x=\"").append(x - 8).append("\" y=\"").append(yPos + 4)
                   .append("\" text-anchor=\"end\" fill=\"").append(TEXT_COLOR).append("\" font-size=\"").append(LABEL_FONT_SIZE_DEFAULT).append("\">")
                   .append(value).append("</text>");
            }
        }
    }
    
    /**
     * Uses the same step and mapping as drawAxes, so each dashed line lines up with a y-axis
     * label. Being drawn after the bars, the lines show across them.
     */
    private static void drawGridLines(StringBuilder svg, int width, int height, int minValue, int maxValue) {
        int x = PADDING;
        int y = height + PADDING;
        
        // Draw horizontal grid lines (RHR ranges)
        int step = calculateOptimalStep(height, maxValue - minValue);
        
        // Lines start at minValue, so the lowest one coincides with the x-axis.
        for (int value = minValue; value <= maxValue; value += step) {
            int yPos = y - (int)(((double)(value - minValue) / (maxValue - minValue)) * height);
            // Only draw if the position is within our expected range
            if (yPos >= PADDING && yPos <= y) {
                svg.append("<line x1=\"").append(x).append("\" y1=\"").append(yPos)
                   .append("\" x2=\"").append(x + width).append("\" y2=\"").append(yPos)
                   .append("\" stroke=\"").append(GRID_LINE_COLOR).append("\" stroke-width=\"1\" stroke-dasharray=\"2,2\" opacity=\"0.6\"/>");
            }
        }
    }
    
    /**
     * Always returns 5 or 10. It picks 5 when spreading the range over the available label rows
     * needs at most 7 units per row, and 10 otherwise. Example: height 278 gives 278 / 40 = 6
     * rows, and range 24 gives ceil(24 / 6) = 4, so the step is 5.
     */
    private static int calculateOptimalStep(int height, int range) {
        // Calculate a reasonable step size based on chart height and range
        int maxLabels = Math.max(3, height / (LABEL_FONT_SIZE_DEFAULT + 4));
        // The 3-row minimum keeps very short charts from dividing the range by zero or one.
        int step;
        
        // Default step of 5, but adjust based on available space
        if (Math.ceil((double)range / maxLabels) <= 7) {
            // A range of 24 with step 5 gives 4 intervals, enough that the recheck below leaves it
            // alone.
            step = 5;
        } else {
            step = 10;
        }
        
        // If the range yields too few labels, recompute the step
        if (range / step < 3) {
            // Example: range 12 with step 10 leaves 1 interval, so ceil(12 / 3) = 4, raised to 5,
            // and the step becomes 5. Any result from this rounding is again only 5 or 10.
            step = Math.max(5, (int)Math.ceil(range / 3.0));
            if (step > 7) {
                step = 10;
            } else {
                step = 5;
            }
        }
        
        return step;
    }
    
    /**
     * Computes every bar's geometry first, then emits the rects. Bar i starts at PADDING + i *
     * (width + spacing), so a skipped entry leaves a gap instead of shifting later bars.
     */
    private static void drawBars(StringBuilder svg, List<Map<String, String>> data, int width, int height, 
                              int minValue, int maxValue, boolean is7DayChart, boolean isAllTimeChart) {
        int x = PADDING;
        int y = height + PADDING;
        
        int totalBars = data.size();
        // Standard widths: 7 bars give (660 - 18) / 7 = 91 px, and 30 bars give (660 - 87) / 30 =
        // 19 px.
        int barWidth, actualBarSpacing = BAR_SPACING;
        
        // For all-time charts with many data points, use tighter spacing
        if (isAllTimeChart && totalBars > 100) {
            // Use thin bars with separation for large datasets
            barWidth = MIN_BAR_WIDTH;
            // Above 100 all-time bars, each is 2 px with a 1 px gap, and above 200 with none. For
            // example, 150 bars take 450 px and 250 bars take 500 px.
            actualBarSpacing = totalBars > 200 ? 0 : 1;
        } else {
            // Standard calculation for smaller datasets
            barWidth = Math.max(MIN_BAR_WIDTH, (width - ((totalBars - 1) * actualBarSpacing)) / totalBars);
        }
        
        // Calculate font size based on bar width
        int fontSize = calculateFontSize(barWidth);
        
        // Pre-calculate all bar positions
        List<BarData> barDataList = new ArrayList<>();
        
        // Each bar index matches the label index used by draw7DayDataLabels and drawDateLabels,
        // which recompute the same positions.
        for (int i = 0; i < totalBars; i++) {
            Map<String, String> entry = data.get(i);
            
            try {
                // A missing or non-numeric reading throws NumberFormatException. That entry gets
                // no bar and is logged.
                int rhr = Integer.parseInt(entry.get("resting_heart_rate"));
                int barHeight, barX, barY;
                String barColor;
                
                // Handle zero values - show minimal bar with grey color
                if (rhr == 0) {
                    // Zero readings get a fixed 5 px grey stub at the baseline, so empty days stay
                    // visible without implying a value.
                    barHeight = 5;
                    barX = (barWidth + actualBarSpacing) * i + x;
                    barY = y - barHeight;
                    barColor = "#CCCCCC"; // Grey color for zero values
                    
                    barDataList.add(new BarData(barX, barY, barWidth, barHeight, barColor, -1, entry));
                } else {
                    // Calculate bar height based on value
                    barHeight = (int)(((double)(rhr - minValue) / (maxValue - minValue)) * height);
                    // Height is proportional to the reading's distance above minValue. Example: 63
                    // on a 53 to 77 axis with height 278 gives 115 px.
                    barX = x + i * (barWidth + actualBarSpacing);
                    barY = y - barHeight;
                    
                    // Determine bar color based on heart rate for valid values
                    barColor = getBarColor(rhr);
                    
                    barDataList.add(new BarData(barX, barY, barWidth, barHeight, barColor, rhr, entry));
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error parsing resting heart rate value: " + e.getMessage());
            }
        }
        
        // Draw all bars
        for (BarData barData : barDataList) {
            // value -1 marks a zero-reading bar. Real readings are never -1 because only 0 is
            // diverted here.
            if (barData.value == -1) {
                // Zero value - grey bar with lower height
                svg.append("<rect x=\"").append(barData.x).append("\" y=\"").append(barData.y)
                   .append("\" width=\"").append(barData.width).append("\" height=\"").append(barData.height)
                   .append("\" fill=\"").append(barData.color).append("\" opacity=\"0.5\" rx=\"1\"/>");
            } else {
                // Normal bars with rounded corners
                svg.append("<rect x=\"").append(barData.x).append("\" y=\"").append(barData.y)
                   .append("\" width=\"").append(barData.width).append("\" height=\"").append(barData.height)
                   .append("\" fill=\"").append(barData.color).append("\" rx=\"2\"/>");
                
                // Add aggregation indicator for aggregated data
                String aggregated = barData.entry.get("aggregated");
                // Aggregated bars get a W or M letter above them only when wider than 15 px. Any
                // marker other than "week" shows M.
                if (aggregated != null && barData.width > 15) { // Only show if bar is wide enough
                    String indicator;
                    if (aggregated.equals("week")) {
                        indicator = "W";
                    } else {
                        indicator = "M";
                    }
                    
                    svg.append("<text x=\"").append(barData.x + barData.width/2).append("\" y=\"")
                       .append(barData.y - 8).append("\" text-anchor=\"middle\" fill=\"").append(TEXT_COLOR)
                       .append("\" font-size=\"10\" font-weight=\"bold\">").append(indicator).append("</text>");
                }
                
                // Add value labels on/above bars for 7-day chart only
                if (is7DayChart && barData.height > 1 && barData.width > 20) {
                    // Bars on a 7-day chart are 91 px wide, so they pass the 20 px width check and
                    // get a bold value label 5 px above their top.
                    svg.append("<text x=\"").append(barData.x + barData.width/2).append("\" y=\"")
                       .append(barData.y - 5).append("\" text-anchor=\"middle\" fill=\"").append(TEXT_COLOR)
                       .append("\" font-size=\"").append(fontSize).append("\" font-weight=\"bold\">")
                       .append(barData.value).append("</text>");
                }
            }
        }
    }
    
    /**
     * Half the bar width with a floor of 14. A 91 px bar gives 45, and a 19 px bar gives 14.
     */
    private static int calculateFontSize(int width) {
        // Scale font size based on bar width, with a minimum size
        return Math.max((int)(width * 0.5), 14);
    }
    
    /**
     * Maps a positive reading to one of six colours. Example: 65 gets the average colour, and 95
     * the very-high colour.
     */
    private static String getBarColor(int restingHeartRate) {
        if (restingHeartRate <= EXCELLENT_MAX) {
            return EXCELLENT_RHR_COLOR;
        } else if (restingHeartRate <= GOOD_MAX) {
            return GOOD_RHR_COLOR;
        } else if (restingHeartRate <= AVERAGE_MAX) {
            return AVERAGE_RHR_COLOR;
        } else if (restingHeartRate <= BELOW_AVERAGE_MAX) {
            return BELOW_AVERAGE_RHR_COLOR;
        } else if (restingHeartRate <= HIGH_MAX) {
            return HIGH_RHR_COLOR;
        } else {
            return VERY_HIGH_RHR_COLOR;
        }
    }
    
    /**
     * Writes one weekday label centred under each bar, one font size below the x-axis. It repeats
     * the standard width formula without the 2 px floor, which gives the same 91 px for seven
     * bars.
     */
    private static void draw7DayDataLabels(StringBuilder svg, List<Map<String, String>> data, int width, int height) {
        int x = PADDING;
        // One font size below the axis places the label baseline so the text sits just under the
        // axis line.
        int y = height + PADDING + LABEL_FONT_SIZE_DEFAULT;
        
        int totalBars = data.size();
        // totalBars is at least 1 here because the data list was checked non-empty before any
        // drawing.
        int barWidth = (width - ((totalBars - 1) * BAR_SPACING)) / totalBars;
        
        // Draw day labels under each bar for 7-day chart
        for (int i = 0; i < totalBars; i++) {
            // Get entry date directly from data
            String dateStr = data.get(i).get("date");
            String dayAbbr = getDayAbbreviationFromDate(dateStr);
            
            // Centring at barWidth / 2 keeps the label under the middle of bar i as placed by
            // drawBars.
            int barX = x + i * (barWidth + BAR_SPACING) + barWidth / 2;
            
            // Draw day labels with proper anchor (middle)
            svg.append("<text x=\"").append(barX).append("\" y=\"").append(y)
               .append("\" text-anchor=\"middle\" fill=\"").append(TEXT_COLOR).append("\" font-size=\"").append(LABEL_FONT_SIZE_DEFAULT).append("\">")
               .append(dayAbbr).append("</text>");
        }
    }
    
    /**
     * Formats the date with the locale's short weekday name and keeps its first two characters.
     * Any failure returns "??".
     */
    private static String getDayAbbreviationFromDate(String dateStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("E", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);
            // Weekday names shorter than two characters make substring throw, and the catch below
            // then returns "??".
            return outputFormat.format(date).substring(0, 2); // Get first 2 characters of day name
        } catch (Exception e) {
            // Catches parse failures, null input and substring errors alike, so a single bad date
            // never stops the chart.
            return "??";
        }
    }
    
    /**
     * Writes rotated date labels under a subset of bars. The width and spacing rules repeat
     * drawBars exactly so each label centres under its bar.
     */
    private static void drawDateLabels(StringBuilder svg, List<Map<String, String>> data, int width, int height, 
                                     boolean is7DayChart, boolean isAllTimeChart) {
        int x = PADDING;
        int y = height + PADDING + LABEL_FONT_SIZE_DEFAULT;
        
        int totalBars = data.size();
        // These widths must stay in step with drawBars, or labels drift away from their bars.
        int barWidth, actualBarSpacing = BAR_SPACING;
        
        // For all-time charts with many data points, use tighter spacing
        if (isAllTimeChart && totalBars > 100) {
            barWidth = MIN_BAR_WIDTH;
            actualBarSpacing = totalBars > 200 ? 0 : 1;
        } else {
            barWidth = Math.max(MIN_BAR_WIDTH, (width - ((totalBars - 1) * actualBarSpacing)) / totalBars);
        }
        
        // Determine step based on chart type and data size
        int step;
        // All-time charts label about 10 bars and others about 7. Example: 30 bars give step 4,
        // labelling bars 0, 4, ..., 28 (8 labels); 250 bars give step 25.
        if (isAllTimeChart) {
            // For all-time charts, show fewer labels to avoid crowding
            step = Math.max(1, totalBars / 10);
        } else {
            // For 30-day chart
            step = Math.max(1, totalBars / 7);
        }
        
        // Font size for date labels
        double dateLabelFontSize = 25.2;
        
        // Labels start at the first bar, so the last bar is labelled only when its index is a
        // multiple of the step.
        for (int i = 0; i < totalBars; i += step) {
            Map<String, String> entry = data.get(i);
            String dateStr = entry.get("date");
            String formattedDate = formatDateForDisplay(dateStr, entry);
            
            // The 45-degree rotation pivots on the label's own anchor point, so each label stays
            // attached to its bar while slanting down to the right.
            int barX = (barWidth + actualBarSpacing) * i + x + barWidth / 2;
            
            // Rotate date text by 45 degrees to avoid overlapping
            String transform = " transform=\"rotate(45, " + barX + ", " + y + ")\">";
            
            svg.append("<text x=\"").append(barX).append("\" y=\"").append(y)
                    .append("\" text-anchor=\"middle\" fill=\"").append(TEXT_COLOR).append("\" font-size=\"").append(dateLabelFontSize).append("\"").append(transform)
                    .append(formattedDate).append("</text>");
        }
    }
    
    /**
     * Picks the label format from the entry's "aggregated" marker. Daily entries show two-digit
     * day and month (day 5 of month 3 becomes "05 03"), and week or month entries show the short
     * month name and two-digit year.
     */
    private static String formatDateForDisplay(String dateStr, Map<String, String> entry) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // On any failure a string longer than 7 characters drops its first five characters,
            // turning yyyy-MM-dd into MM-dd.
            Date date = inputFormat.parse(dateStr);
            
            // Check if this is aggregated data
            String aggregated = entry.get("aggregated");
            
            // Placeholder weeks and months from the aggregators carry no marker and therefore take
            // this daily format.
            if (aggregated == null) {
                // Daily data - show as dd MM
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MM", Locale.getDefault());
                return outputFormat.format(date);
            } else if ("week".equals(aggregated)) {
                // Weekly data - show as MMM 'yy
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMM ''yy", Locale.getDefault());
                return outputFormat.format(date);
            } else if ("month".equals(aggregated)) {
                // Monthly data - show as MMM 'yy
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMM ''yy", Locale.getDefault());
                return outputFormat.format(date);
            } else {
                // Default to daily format
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
                return outputFormat.format(date);
            }
        } catch (Exception e) {
            // Fallback to simple substring - show MM-dd
            return dateStr.length() > 7 ? dateStr.substring(5) : dateStr;
        }
    }
    
    /**
     * Geometry and style of one bar, computed in the first pass of drawBars and emitted in the
     * second.
     */
    private static class BarData {
        int x, y, width, height;
        String color;
        /**
         * The reading for the bar, or -1 for a zero-reading placeholder bar.
         */
        int value;
        /**
         * The source map, kept so the drawing pass can read its "aggregated" marker.
         */
        Map<String, String> entry;
        
        BarData(int x, int y, int width, int height, String color, int value, Map<String, String> entry) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
            this.value = value;
            this.entry = entry;
        }
    }
    
    /**
     * Returns "" for null. Any other text gets the five XML special characters replaced so it can
     * sit inside element content or attributes.
     */
    private static String escapeXml(String input) {
        if (input == null) return "";
        // The ampersand must be replaced first, or the ampersands introduced by the later
        // replacements would be escaped again.
        return input.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
    }

    /**
     * A fixed-height 400 px chart with the title and a centred "no data" message. The escaped
     * title is placed after the message, so it is drawn on top of it.
     */
    private static String generateEmptyChart(String title) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
               "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + CHART_WIDTH + "\" height=\"" + CHART_HEIGHT + "\">" +
               "<rect x=\"0\" y=\"0\" width=\"" + CHART_WIDTH + "\" height=\"" + CHART_HEIGHT + "\" fill=\"" + BACKGROUND_COLOR + "\"/>" +
               "<text x=\"" + (CHART_WIDTH / 2) + "\" y=\"" + (CHART_HEIGHT / 2) + "\" " +
               "text-anchor=\"middle\" fill=\"" + TEXT_COLOR + "\" font-size=\"14\">" +
               "No resting heart rate data available</text>" +
               "<text x=\"" + (CHART_WIDTH / 2) + "\" y=\"30\" text-anchor=\"middle\" " +
               "fill=\"" + TEXT_COLOR + "\" font-size=\"16\" font-weight=\"bold\">" +
               escapeXml(title) + "</text>" +
               "</svg>";
    }
}
