/*
 * Renders PAI history as complete SVG bar-chart strings from lists of maps keyed "date"
 * (yyyy-MM-dd), "pai_7_day" and "pai_day", whose values are integer text. The 7-day and 30-day
 * paths build an unbroken run of days ending today. The all-time path first sorts the data and, by
 * the span between its earliest and latest dates, either fills daily gaps or buckets the data by
 * week or by month. generateSvgChart then places the list on a fixed 800 by 400 canvas, scales
 * bars against a ceiling of at least 120, and writes axes, bars, dashed grid lines, a target line
 * at 100 and date labels in that order. Bar and label positions are recomputed from the same width
 * and spacing in separate methods, so those calculations must stay in step; all fields are static
 * constants and each date format is created inside the method that uses it.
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
 * Each public method returns a whole SVG document as a String built in memory; nothing is kept
 * between calls.
 */
public class PaiChartSvgGenerator {

    private static final String TAG = "PaiChartSvgGenerator";

    // Chart dimensions
    private static final int CHART_WIDTH = 800;
    private static final int CHART_HEIGHT = 400;
    /**
     * PADDING is kept on every side, and generateSvgChart also takes 30 px off the height for the
     * title. That leaves a 660 by 230 plot band whose baseline is at y = 400 - 70 = 330 and whose
     * top is at y = 100.
     */
    private static final int PADDING = 70;
    /**
     * Floor for computed bar widths, and the fixed width used when an all-time chart has more than
     * 100 bars.
     */
    private static final int MIN_BAR_WIDTH = 2;

    // Colors
    private static final String BACKGROUND_COLOR = "#000000";
    private static final String TEXT_COLOR = "#CCCCCC";
    private static final String AXIS_COLOR = "#444444";
    /**
     * Drawn at the value 100 by drawTargetLine, on top of the bars.
     */
    private static final String TARGET_LINE_COLOR = "#FF1744";

    // PAI bar colors
    private static final String NO_PAI_COLOR = "#666666";
    /**
     * Chosen by getBarColor: exactly 0 is grey, below 50 is this colour, 50 to 99 is the medium
     * colour, and 100 or more is the high colour.
     */
    private static final String LOW_PAI_COLOR = "#FF5252";
    private static final String MEDIUM_PAI_COLOR = "#FFA726";
    private static final String HIGH_PAI_COLOR = "#4CAF50";

    /**
     * Gap in pixels between bars. drawBars, draw7DayDataLabels and drawDateLabels each add it to
     * the bar width to find a slot's x, so all three must use the same value.
     */
    private static final int BAR_SPACING = 3;
    /**
     * Used for the y-axis value labels and the 7-day weekday labels.
     */
    private static final int LABEL_FONT_SIZE_DEFAULT = 36;

    /**
     * Shows the 7 days ending today. The true flag switches on weekday labels under the bars and
     * "+pai_day" gain labels above wide bars.
     */
    public static String generate7DayPaiSvg(List<Map<String, String>> data) {
        return generateSvgChart(data, 7, "7-Day PAI Trend", true, false);
    }

    /**
     * Shows the 30 days ending today, with rotated date labels and no gain labels.
     */
    public static String generate30DayPaiSvg(List<Map<String, String>> data) {
        return generateSvgChart(data, 30, "30-Day PAI Trend", false, false);
    }

    /**
     * A null or empty list still yields a chart with one zero-height bar for today, because
     * getDataForTimeWindow adds that entry, so the no-data page is not produced here.
     */
    public static String generateAllTimePaiSvg(List<Map<String, String>> data) {
        if (data == null || data.isEmpty()) {
            return generateSvgChart(Collections.emptyList(), -1, "All-Time PAI Trend", false, true);
        }

        // The maxDays of -1 has no effect, because all-time charts skip the fixed window.
        List<Map<String, String>> aggregatedData = aggregateAllTimeData(data);
        return generateSvgChart(aggregatedData, -1, "All-Time PAI Trend", false, true);
    }

    /**
     * Sorts a copy by parsed date to find the earliest and latest dates, then picks the
     * granularity from the whole days between them. Up to 90 days keeps one bar per day, 91 to 730
     * gives one per week, and beyond that one per month. Each helper receives the original
     * unsorted list and does its own ordering or bucketing. If either endpoint fails to parse, it
     * falls back to daily filling.
     */
    private static List<Map<String, String>> aggregateAllTimeData(List<Map<String, String>> data) {
        // Guards the get(0) below; the public caller already sends empty input down its own path.
        if (data.isEmpty()) return data;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        List<Map<String, String>> sortedData = new ArrayList<>(data);
        // An entry whose date fails to parse compares as equal to every other entry, so its place
        // in the sorted copy is not set by date.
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

        String earliestDate = sortedData.get(0).get("date");
        String latestDate = sortedData.get(sortedData.size() - 1).get("date");

        try {
            Date startDate = dateFormat.parse(earliestDate);
            Date endDate = dateFormat.parse(latestDate);

            // Divides the milliseconds by 86,400,000 and truncates. Endpoints 91 calendar days
            // apart give 91 and pick weekly buckets. If a daylight-saving change falls between
            // them, the gap is one hour short and truncates to 90, which keeps daily bars.
            long daysBetween = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24);

            if (daysBetween <= 90) {
                // Passes the latest data date as the end of the range, so daily filling stops
                // there; today is added afterwards by getDataForTimeWindow if it is missing.
                return fillGapsInAllTimeData(data, latestDate);
            } else if (daysBetween <= 730) {
                return aggregatePaiByWeeks(data, startDate, endDate);
            } else {
                return aggregatePaiByMonths(data, startDate, endDate);
            }

        } catch (ParseException e) {
            return fillGapsInAllTimeData(data, latestDate);
        }
    }

    /**
     * Groups entries by week-year and week number, then walks from the first day of the week
     * holding startDate, one week at a time, up to endDate. It emits one entry per week, including
     * weeks without data. A week with data gets the truncated mean of its pai_7_day values, the
     * sum of its pai_day values, its earliest entry date, "aggregated" set to "week" and its entry
     * count in "data_points". An empty week gets zeros dated at its first day, and entries with a
     * bad date or non-integer values are logged and left out.
     */
    private static List<Map<String, String>> aggregatePaiByWeeks(List<Map<String, String>> data,
                                                                 Date startDate, Date endDate) {
        List<Map<String, String>> weeklyData = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Uses the week-based year (Y), not the calendar year, so a late-December day that the
        // default locale counts in week 1 gets the next year's key. The same formatter keys both
        // the buckets and the walk below, so their keys match.
        SimpleDateFormat weekFormat = new SimpleDateFormat("YYYY-'W'ww", Locale.getDefault());

        Map<String, List<Integer>> weeklyPaiValues = new HashMap<>();
        Map<String, List<Integer>> weeklyPaiGainedValues = new HashMap<>();
        Map<String, String> weekStartDates = new HashMap<>();

        for (Map<String, String> entry : data) {
            try {
                Date entryDate = dateFormat.parse(entry.get("date"));
                int paiValue = Integer.parseInt(entry.get("pai_7_day"));
                int paiGained = Integer.parseInt(entry.get("pai_day"));

                String weekKey = weekFormat.format(entryDate);

                // Both lists of a bucket grow together, after both values have parsed, so the
                // pai_day list exists whenever the pai_7_day list does.
                weeklyPaiValues.computeIfAbsent(weekKey, k -> new ArrayList<>()).add(paiValue);
                weeklyPaiGainedValues.computeIfAbsent(weekKey, k -> new ArrayList<>()).add(paiGained);

                // The input is unsorted, so the earliest date per bucket is kept by comparing each
                // later hit against the stored one.
                if (!weekStartDates.containsKey(weekKey)) {
                    weekStartDates.put(weekKey, entry.get("date"));
                } else {
                    String currentStart = weekStartDates.get(weekKey);
                    Date currentStartDate = dateFormat.parse(currentStart);
                    if (entryDate.before(currentStartDate)) {
                        weekStartDates.put(weekKey, entry.get("date"));
                    }
                }
            } catch (Exception e) {
                // Catches parse failures, NumberFormatException from missing or non-numeric
                // values, and any other exception, so one bad entry does not stop the aggregation.
                Log.e(TAG, "Error processing entry for weekly PAI aggregation: " + e.getMessage());
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Resets to the locale's first day of the week holding startDate. The time of day stays at
        // the midnight parsed from startDate, which keeps the comparison with endCal exact to the
        // day.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);

        // Visits every week whose first day is on or before endDate, so the week containing
        // endDate is included.
        while (!calendar.after(endCal)) {
            String weekKey = weekFormat.format(calendar.getTime());

            List<Integer> weekPaiValues = weeklyPaiValues.get(weekKey);
            List<Integer> weekPaiGainedValues = weeklyPaiGainedValues.get(weekKey);

            Map<String, String> weekEntry = new HashMap<>();

            String weekStartDate = weekStartDates.get(weekKey);
            if (weekStartDate != null) {
                weekEntry.put("date", weekStartDate);
            } else {
                weekEntry.put("date", dateFormat.format(calendar.getTime()));
            }

            if (weekPaiValues != null && !weekPaiValues.isEmpty()) {
                // Example: values 40, 45 and 52 average 45.67, and the int cast stores 45; pai_day
                // values 5, 7 and 0 sum to 12.
                int avgPai = (int) weekPaiValues.stream().mapToInt(Integer::intValue).average().orElse(0);
                int totalPaiGained = weekPaiGainedValues.stream().mapToInt(Integer::intValue).sum();
                weekEntry.put("pai_7_day", String.valueOf(avgPai));
                weekEntry.put("pai_day", String.valueOf(totalPaiGained));
                weekEntry.put("aggregated", "week");
                weekEntry.put("data_points", String.valueOf(weekPaiValues.size()));
            } else {
                // Empty weeks carry no "aggregated" key, so drawBars draws no W marker for them
                // and formatDateForDisplay labels them with the daily "dd MM" pattern.
                weekEntry.put("pai_7_day", "0");
                weekEntry.put("pai_day", "0");
            }

            weeklyData.add(weekEntry);
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }

        return weeklyData;
    }

    /**
     * Follows the same scheme as aggregatePaiByWeeks but keys by "yyyy-MM". Each month with data
     * gets its truncated mean pai_7_day, summed pai_day, earliest entry date, "aggregated" set to
     * "month" and "data_points". Months without data get zeros dated on the 1st.
     */
    private static List<Map<String, String>> aggregatePaiByMonths(List<Map<String, String>> data,
                                                                  Date startDate, Date endDate) {
        List<Map<String, String>> monthlyData = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());

        Map<String, List<Integer>> monthlyPaiValues = new HashMap<>();
        Map<String, List<Integer>> monthlyPaiGainedValues = new HashMap<>();
        Map<String, String> monthStartDates = new HashMap<>();

        for (Map<String, String> entry : data) {
            try {
                Date entryDate = dateFormat.parse(entry.get("date"));
                int paiValue = Integer.parseInt(entry.get("pai_7_day"));
                int paiGained = Integer.parseInt(entry.get("pai_day"));

                String monthKey = monthFormat.format(entryDate);

                monthlyPaiValues.computeIfAbsent(monthKey, k -> new ArrayList<>()).add(paiValue);
                monthlyPaiGainedValues.computeIfAbsent(monthKey, k -> new ArrayList<>()).add(paiGained);

                if (!monthStartDates.containsKey(monthKey)) {
                    monthStartDates.put(monthKey, entry.get("date"));
                } else {
                    String currentStart = monthStartDates.get(monthKey);
                    Date currentStartDate = dateFormat.parse(currentStart);
                    if (entryDate.before(currentStartDate)) {
                        monthStartDates.put(monthKey, entry.get("date"));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error processing entry for monthly PAI aggregation: " + e.getMessage());
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Starting on the 1st means adding one month never clamps to a shorter month's last day.
        // Every month whose 1st is on or before endDate, including the month of endDate, is
        // visited.
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);

        while (!calendar.after(endCal)) {
            String monthKey = monthFormat.format(calendar.getTime());

            List<Integer> monthPaiValues = monthlyPaiValues.get(monthKey);
            List<Integer> monthPaiGainedValues = monthlyPaiGainedValues.get(monthKey);

            Map<String, String> monthEntry = new HashMap<>();

            String monthStartDate = monthStartDates.get(monthKey);
            if (monthStartDate != null) {
                monthEntry.put("date", monthStartDate);
            } else {
                monthEntry.put("date", dateFormat.format(calendar.getTime()));
            }

            if (monthPaiValues != null && !monthPaiValues.isEmpty()) {
                int avgPai = (int) monthPaiValues.stream().mapToInt(Integer::intValue).average().orElse(0);
                int totalPaiGained = monthPaiGainedValues.stream().mapToInt(Integer::intValue).sum();
                monthEntry.put("pai_7_day", String.valueOf(avgPai));
                monthEntry.put("pai_day", String.valueOf(totalPaiGained));
                monthEntry.put("aggregated", "month");
                monthEntry.put("data_points", String.valueOf(monthPaiValues.size()));
            } else {
                monthEntry.put("pai_7_day", "0");
                monthEntry.put("pai_day", "0");
            }

            monthlyData.add(monthEntry);
            calendar.add(Calendar.MONTH, 1);
        }

        return monthlyData;
    }

    /**
     * Returns one entry per calendar day from the earliest data date to the later of the last data
     * date and the given date. Days with a matching date string get the real entry; all other days
     * get a zero entry. When a date appears twice, the entry later in sorted order replaces the
     * earlier one in dataMap. In the day-by-day path, entries whose dates cannot be parsed stay in
     * dataMap under their raw text but never match a generated day.
     */
    private static List<Map<String, String>> fillGapsInAllTimeData(List<Map<String, String>> data, String today) {
        List<Map<String, String>> result = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // With no data, the result is a single zero entry for the given date.
        if (data.isEmpty()) {
            Map<String, String> todayEntry = createEmptyPaiEntry(today);
            result.add(todayEntry);
            return result;
        }

        List<Map<String, String>> sortedData = new ArrayList<>(data);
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

        String earliestDate = sortedData.get(0).get("date");
        String latestDate = sortedData.get(sortedData.size() - 1).get("date");

        try {
            Date todayDate = dateFormat.parse(today);
            Date latestDataDate = dateFormat.parse(latestDate);
            // Extends the range to the given date when it is later. If either date fails to parse,
            // the range keeps ending at the last data date.
            if (todayDate.after(latestDataDate)) {
                latestDate = today;
            }
        } catch (ParseException e) {
        }

        Map<String, Map<String, String>> dataMap = new HashMap<>();
        for (Map<String, String> entry : sortedData) {
            dataMap.put(entry.get("date"), entry);
        }

        try {
            Date startDate = dateFormat.parse(earliestDate);
            Date endDate = dateFormat.parse(latestDate);

            Calendar day = Calendar.getInstance();
            day.setTime(startDate);

            // This steps one calendar day at a time, so a 23 or 25 hour day neither repeats nor
            // drops a date. Each day in the range gets its entry from dataMap or a zero entry.
            for (; !day.getTime().after(endDate); day.add(Calendar.DAY_OF_MONTH, 1)) {
                String currentDateStr = dateFormat.format(day.getTime());

                if (dataMap.containsKey(currentDateStr)) {
                    result.add(dataMap.get(currentDateStr));
                } else {
                    result.add(createEmptyPaiEntry(currentDateStr));
                }
            }

            // After the loop, appends a zero entry for the given date only when dataMap has no
            // entry for it and the range did not end on it.
            if (!dataMap.containsKey(today) && !latestDate.equals(today)) {
                result.add(createEmptyPaiEntry(today));
            }

            return result;

        } catch (ParseException e) {
            // Reached when the earliest or end date fails to parse. The sorted copy is returned
            // without gap filling, with a zero entry for the given date appended if no entry has
            // that date; since it is a copy, the caller's list is not changed.
            result = sortedData;
            boolean hasToday = false;
            for (Map<String, String> entry : result) {
                if (today.equals(entry.get("date"))) {
                    hasToday = true;
                    break;
                }
            }
            if (!hasToday) {
                result.add(createEmptyPaiEntry(today));
            }
            return result;
        }
    }

    /**
     * Zero placeholder with no "aggregated" key, so it is drawn as an unlabelled zero-height bar
     * in NO_PAI_COLOR.
     */
    private static Map<String, String> createEmptyPaiEntry(String date) {
        Map<String, String> entry = new HashMap<>();
        entry.put("date", date);
        entry.put("pai_7_day", "0");
        entry.put("pai_day", "0");
        return entry;
    }

    /**
     * Builds the whole document in one StringBuilder. maxDays sets the window for fixed-length
     * charts and is ignored when isAllTimeChart is true.
     */
    private static String generateSvgChart(List<Map<String, String>> data, int maxDays, String title,
                                           boolean is7DayChart, boolean isAllTimeChart) {
        List<Map<String, String>> chartData = getDataForTimeWindow(
                data == null ? new ArrayList<>() : data, maxDays, isAllTimeChart);

        // The "No PAI data available" page is returned whenever the windowed list has no entries.
        if (chartData.isEmpty()) {
            return generateEmptyChart(title);
        }

        // Shared vertical scale: every draw method maps a value v to y = 330 - (int)(v / maxValue
        // * 230).
        int maxValue = calculateMaxValue(chartData);
        StringBuilder svgBuilder = new StringBuilder();

        svgBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<svg xmlns=\"http://www.w3.org/2000/svg\" ")
                .append("width=\"").append(CHART_WIDTH).append("\" ")
                .append("height=\"").append(CHART_HEIGHT).append("\">");

        svgBuilder.append("<rect x=\"0\" y=\"0\" width=\"").append(CHART_WIDTH)
                .append("\" height=\"").append(CHART_HEIGHT)
                .append("\" fill=\"").append(BACKGROUND_COLOR).append("\"/>");

        svgBuilder.append("<text x=\"").append(CHART_WIDTH / 2)
                .append("\" y=\"30\" text-anchor=\"middle\" fill=\"").append(TEXT_COLOR).append("\"")
                .append(" font-size=\"16\" font-weight=\"bold\">")
                .append(escapeXml(title))
                .append("</text>");

        // 800 - 2 * 70 = 660 px wide and 400 - 140 - 30 = 230 px high.
        int chartAreaWidth = CHART_WIDTH - 2 * PADDING;
        int chartAreaHeight = CHART_HEIGHT - 2 * PADDING - 30;

        // SVG paints in document order, so the grid lines and target line appended after the bars
        // are drawn over them, and the labels come last.
        drawAxes(svgBuilder, chartAreaWidth, chartAreaHeight, maxValue);
        drawBars(svgBuilder, chartData, chartAreaWidth, chartAreaHeight, maxValue, is7DayChart, isAllTimeChart);
        drawGridLines(svgBuilder, chartAreaWidth, chartAreaHeight, maxValue);
        drawTargetLine(svgBuilder, chartAreaWidth, chartAreaHeight, maxValue);

        // 7-day charts get a short weekday name under every bar; other charts get rotated date
        // labels under a subset of bars.
        if (is7DayChart) {
            draw7DayDataLabels(svgBuilder, chartData, chartAreaWidth, chartAreaHeight);
        } else {
            drawDateLabels(svgBuilder, chartData, chartAreaWidth, chartAreaHeight, is7DayChart, isAllTimeChart);
        }

        svgBuilder.append("</svg>");

        return svgBuilder.toString();
    }

    /**
     * For all-time charts, the list is copied and a zero entry for today (default time zone) is
     * appended at the end if no entry has exactly that date string. In weekly or monthly lists
     * this happens unless a bucket's date is today. Fixed windows are rebuilt by
     * generateCompleteDateRange, so entries outside the window are dropped.
     */
    private static List<Map<String, String>> getDataForTimeWindow(List<Map<String, String>> data,
                                                                  int maxDays, boolean isAllTimeChart) {
        List<Map<String, String>> result = new ArrayList<>();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        if (isAllTimeChart) {
            if (!data.isEmpty()) {
                result = new ArrayList<>(data);

                boolean hasToday = false;
                for (Map<String, String> map : result) {
                    if (today.equals(map.get("date"))) {
                        hasToday = true;
                        break;
                    }
                }

                if (!hasToday) {
                    result.add(createEmptyPaiEntry(today));
                }
            } else {
                result.add(createEmptyPaiEntry(today));
            }
        } else {
            result = generateCompleteDateRange(maxDays, data);
        }

        return result;
    }

    /**
     * Produces exactly maxDays entries, oldest first and ending today; for maxDays 7 that is today
     * minus 6 through today. A maxDays of zero or less gives an empty list. A matching data entry
     * is used as is, otherwise a zero entry is made, and for duplicate dates the last one in
     * existingData wins.
     */
    private static List<Map<String, String>> generateCompleteDateRange(int maxDays, List<Map<String, String>> existingData) {
        List<Map<String, String>> result = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        Map<String, Map<String, String>> dataMap = new HashMap<>();
        for (Map<String, String> entry : existingData) {
            dataMap.put(entry.get("date"), entry);
        }

        for (int i = maxDays - 1; i >= 0; i--) {
            // Counts back i calendar days, so a daylight-saving change neither skips nor repeats
            // a date.
            Calendar day = Calendar.getInstance();
            // Subtracting days keeps the current time of day; only the date part is formatted
            // below.
            day.add(Calendar.DAY_OF_MONTH, -i);
            Date date = day.getTime();
            String dateStr = dateFormat.format(date);

            if (dataMap.containsKey(dateStr)) {
                result.add(dataMap.get(dateStr));
            } else {
                result.add(createEmptyPaiEntry(dateStr));
            }
        }

        return result;
    }

    /**
     * Starts from 100 so the target line always fits, takes the largest parsable pai_7_day, then
     * adds 20 of headroom with a floor of 120. A highest value of 85 gives 120, and 150 gives 170.
     * Values that fail to parse, including missing ones, are logged and ignored.
     */
    private static int calculateMaxValue(List<Map<String, String>> data) {
        int max = 100;
        for (Map<String, String> map : data) {
            try {
                int value = Integer.parseInt(map.get("pai_7_day"));
                if (value > max) {
                    max = value;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error parsing PAI value: " + e.getMessage());
            }
        }
        return Math.max(max + 20, 120);
    }

    /**
     * Draws the x-axis along the baseline from x = 70 to 730 and the y-axis from the baseline up
     * to y = 100. It then places right-aligned value labels 8 px left of the y-axis at each
     * multiple of step from 0 up to maxValue.
     */
    private static void drawAxes(StringBuilder svgBuilder, int width, int height, int maxValue) {
        int x = PADDING;
        int y = CHART_HEIGHT - PADDING;

        // Draw X and Y axes
        svgBuilder.append("<line x1=\"").append(x).append("\" y1=\"").append(y)
                .append("\" x2=\"").append(x + width).append("\" y2=\"").append(y)
                .append("\" stroke=\"").append(AXIS_COLOR).append("\" stroke-width=\"2\"/>");

        svgBuilder.append("<line x1=\"").append(x).append("\" y1=\"").append(y)
                .append("\" x2=\"").append(x).append("\" y2=\"").append(y - height)
                .append("\" stroke=\"").append(AXIS_COLOR).append("\" stroke-width=\"2\"/>");

        // Y-axis labels - dynamic step calculation
        int step = calculateOptimalStep(height, maxValue);

        for (int value = 0; value <= maxValue; value += step) {
            // Example with maxValue 120 and step 20: label 60 lands at 330 - (int)(0.5 * 230) =
            // 215, and the text baseline is written 4 px lower.
            int labelY = y - (int) ((double) value / maxValue * height);
            if (labelY >= y - height && labelY <= y) {
                svgBuilder.append("<text x=\"").append(x - 8).append("\" y=\"").append(labelY + 4)
                        .append("\" text-anchor=\"end\" fill=\"").append(TEXT_COLOR)
                        .append("\" font-size=\"").append(LABEL_FONT_SIZE_DEFAULT).append("\">") // 36px font
                        .append(value)
                        .append("</text>");
            }
        }
    }

    /**
     * Starts at one step rather than 0, because the x-axis already marks zero. It uses the same
     * step as drawAxes, so each dashed line lines up with a label.
     */
    private static void drawGridLines(StringBuilder svgBuilder, int width, int height, int maxValue) {
        int x = PADDING;
        int y = CHART_HEIGHT - PADDING;

        // Match the step calculation from drawAxes
        int step = calculateOptimalStep(height, maxValue);

        for (int value = step; value <= maxValue; value += step) {
            int gridY = y - (int) ((double) value / maxValue * height);
            if (gridY >= y - height && gridY <= y) {
                svgBuilder.append("<line x1=\"").append(x).append("\" y1=\"").append(gridY)
                        .append("\" x2=\"").append(x + width).append("\" y2=\"").append(gridY)
                        .append("\" stroke=\"").append(AXIS_COLOR).append("\" stroke-width=\"2\" ")
                        .append("stroke-dasharray=\"4,3\" opacity=\"0.8\"/>");
            }
        }
    }

    /**
     * Picks a label step of 10, 20, 50 or 100. It allows one label per 40 px of height with a
     * minimum of 3, divides maxValue by that count rounding up, and rounds up to the next of those
     * steps; if fewer than 3 steps fit in maxValue, it retries from maxValue / 3. With height 230,
     * maxValue 120 allows 5 labels, gives a raw step of 24 and rounds to 20. The step is capped at
     * 100, so maxValue 600 gives seven labels, 0 through 600.
     */
    private static int calculateOptimalStep(int height, int maxValue) {
        // Calculate optimal step to ensure at least 3 labels are shown
        int maxLabels = Math.max(3, height / 40); // Aim for labels every ~40px minimum

        // Calculate ideal step size
        int rawStep = (int) Math.ceil((double) maxValue / maxLabels);

        // Round to nice numbers (10, 20, 50, 100)
        int step;
        if (rawStep <= 15) {
            step = 10;
        } else if (rawStep <= 30) {
            step = 20;
        } else if (rawStep <= 75) {
            step = 50;
        } else {
            step = 100;
        }

        // Ensure we don't go below 3 labels total
        if (maxValue / step < 3) {
            step = Math.max(10, (int) Math.ceil((double) maxValue / 3));
            // Round to nice numbers
            if (step <= 15) step = 10;
            else if (step <= 30) step = 20;
            else if (step <= 75) step = 50;
            else step = 100;
        }

        return step;
    }

    /**
     * Draws a 4 px line across the plot at the value 100. With maxValue 120 it sits at 330 -
     * (int)(100 / 120 * 230) = 330 - 191 = 139. calculateMaxValue never returns less than 120, so
     * the line stays inside the plot band.
     */
    private static void drawTargetLine(StringBuilder svgBuilder, int width, int height, int maxValue) {
        int x = PADDING;
        int y = CHART_HEIGHT - PADDING;
        int targetY = y - (int) ((100.0 / maxValue) * height);

        svgBuilder.append("<line x1=\"").append(x).append("\" y1=\"").append(targetY)
                .append("\" x2=\"").append(x + width).append("\" y2=\"").append(targetY)
                .append("\" stroke=\"").append(TARGET_LINE_COLOR)
                .append("\" stroke-width=\"4\" opacity=\"0.9\"/>");
    }

    /**
     * Lays bars left to right, one slot per entry, each slot barWidth plus spacing wide. Normally
     * the 660 px width is shared out after the gaps: 7 bars give (660 - 18) / 7 = 91 px, and 30
     * bars give (660 - 87) / 30 = 19 px. All-time charts with more than 100 bars use 2 px bars
     * with 1 px gaps, and no gaps past 200 bars. drawDateLabels repeats this calculation and must
     * stay identical.
     */
    private static void drawBars(StringBuilder svgBuilder, List<Map<String, String>> data,
                                 int width, int height, int maxValue, boolean is7DayChart, boolean isAllTimeChart) {
        int x = PADDING;
        int y = CHART_HEIGHT - PADDING;
        int totalBars = data.size();

        int actualBarSpacing = BAR_SPACING;
        int barWidth;

        if (isAllTimeChart && totalBars > 100) {
            barWidth = MIN_BAR_WIDTH;
            actualBarSpacing = totalBars > 200 ? 0 : 1;
        } else {
            barWidth = Math.max(MIN_BAR_WIDTH, (width - (totalBars - 1) * actualBarSpacing) / totalBars);
        }

        // Half the bar width, at least 10: 91 px bars give 45, and 19 px bars give 10.
        int fontSize = calculateFontSize(barWidth);

        for (int i = 0; i < totalBars; i++) {
            Map<String, String> entry = data.get(i);

            try {
                int value = Integer.parseInt(entry.get("pai_7_day"));
                int valueGained = Integer.parseInt(entry.get("pai_day"));

                // A value equal to maxValue fills the full 230 px, and a zero value gives a
                // zero-height bar.
                int barHeight = (int) ((double) value / maxValue * height);
                // Position comes from the list index, not the date, so list order is left-to-right
                // order.
                int barX = x + (barWidth + actualBarSpacing) * i;
                int barY = y - barHeight;

                String barColor = getBarColor(value);

                svgBuilder.append("<rect x=\"").append(barX).append("\" y=\"").append(barY)
                        .append("\" width=\"").append(barWidth).append("\" height=\"").append(barHeight)
                        .append("\" fill=\"").append(barColor).append("\" rx=\"3\"/>");

                // Aggregated bars wider than 15 px get a small "W" for weekly entries, or "M" for
                // any other aggregation value, 8 px above the bar top.
                String aggregated = entry.get("aggregated");
                if (aggregated != null && barWidth > 15) {
                    String indicator = aggregated.equals("week") ? "W" : "M";
                    svgBuilder.append("<text x=\"").append(barX + barWidth / 2).append("\" y=\"").append(barY - 8)
                            .append("\" text-anchor=\"middle\" fill=\"").append(TEXT_COLOR)
                            .append("\" font-size=\"").append(10).append("\" font-weight=\"bold\">")
                            .append(indicator).append("</text>");
                }

                // Gain labels appear only on 7-day charts, and only on bars taller than 1 px and
                // wider than 20 px.
                if (is7DayChart && barHeight > 1 && barWidth > 20) {
                    svgBuilder.append("<text x=\"").append(barX + barWidth / 2).append("\" y=\"").append(barY - 5)
                            .append("\" text-anchor=\"middle\" fill=\"").append(TEXT_COLOR)
                            .append("\" font-size=\"").append(fontSize).append("\" font-weight=\"bold\">+")
                            .append(valueGained).append("</text>");
                }
            } catch (NumberFormatException e) {
                // A bar whose values fail to parse is skipped but keeps its slot, since positions
                // come from i.
                Log.e(TAG, "Error parsing PAI value: " + e.getMessage());
            }
        }
    }

    /**
     * A width of 30 px gives 15; anything under 20 px gives 10.
     */
    private static int calculateFontSize(int width) {
        return Math.max((int)(width * 0.5), 10);
    }

    private static String getBarColor(int paiValue) {
        if (paiValue == 0) {
            return NO_PAI_COLOR;
        } else if (paiValue < 50) {
            return LOW_PAI_COLOR;
        } else if (paiValue < 100) {
            return MEDIUM_PAI_COLOR;
        } else {
            return HIGH_PAI_COLOR;
        }
    }

    /**
     * Writes one weekday label per bar, 36 px below the baseline at y = 366 and centred on the
     * bar. It recomputes barWidth from BAR_SPACING without the MIN_BAR_WIDTH floor, which matches
     * drawBars for 7 bars at 91 px; bar 2 is centred at 70 + 94 * 2 + 45 = 303.
     */
    private static void draw7DayDataLabels(StringBuilder svgBuilder, List<Map<String, String>> data, int width, int height) {
        int x = PADDING;
        int y = CHART_HEIGHT - PADDING + 36;
        int totalBars = data.size();
        int barWidth = (width - (totalBars - 1) * BAR_SPACING) / totalBars;

        for (int i = 0; i < totalBars; i++) {
            Map<String, String> entry = data.get(i);
            String dateStr = entry.get("date");
            String dayAbbreviation = getDayAbbreviationFromDate(dateStr);

            int labelX = x + (barWidth + BAR_SPACING) * i + barWidth / 2;

            svgBuilder.append("<text x=\"").append(labelX).append("\" y=\"").append(y)
                    .append("\" text-anchor=\"middle\" fill=\"").append(TEXT_COLOR)
                    .append("\" font-size=\"").append(LABEL_FONT_SIZE_DEFAULT).append("\">") // 36px font
                    .append(dayAbbreviation)
                    .append("</text>");
        }
    }

    /**
     * Formats the short weekday name in the default locale and keeps its first two characters. Any
     * failure, including an unparsable date or a name shorter than two characters, returns "??".
     */
    private static String getDayAbbreviationFromDate(String dateStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("E", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date).substring(0, 2);
        } catch (Exception e) {
            return "??";
        }
    }

    /**
     * Reuses the width rules from drawBars, so each label sits under the centre of its bar. Only
     * every labelInterval-th bar is labelled: total / 10 for all-time charts and total / 7
     * otherwise, at least 1. With 30 bars the interval is 4, labelling bars 0, 4 and so on up to
     * 28. Labels are rotated 45 degrees around their own anchor, 36 px below the baseline.
     */
    private static void drawDateLabels(StringBuilder svgBuilder, List<Map<String, String>> data,
                                       int width, int height, boolean is7DayChart, boolean isAllTimeChart) {
        int x = PADDING;
        int y = CHART_HEIGHT - PADDING + 36;
        int totalBars = data.size();

        int actualBarSpacing = BAR_SPACING;
        int barWidth;

        if (isAllTimeChart && totalBars > 100) {
            barWidth = MIN_BAR_WIDTH;
            actualBarSpacing = totalBars > 200 ? 0 : 1;
        } else {
            barWidth = Math.max(MIN_BAR_WIDTH, (width - (totalBars - 1) * actualBarSpacing) / totalBars);
        }

        int labelInterval = Math.max(1, totalBars / (isAllTimeChart ? 10 : 7));

        for (int i = 0; i < totalBars; i += labelInterval) {
            Map<String, String> entry = data.get(i);
            String dateStr = entry.get("date");
            String displayDate = formatDateForDisplay(dateStr, entry);

            int labelX = x + (barWidth + actualBarSpacing) * i + barWidth / 2;

            svgBuilder.append("<text x=\"").append(labelX).append("\" y=\"").append(y)
                    .append("\" text-anchor=\"middle\" fill=\"").append(TEXT_COLOR)
                    .append("\" font-size=\"").append(25.2).append("\" transform=\"rotate(45, ")
                    .append(labelX).append(", ").append(y).append(")\">")
                    .append(displayDate)
                    .append("</text>");
        }
    }

    /**
     * Chooses a pattern from the entry's "aggregated" value. No value gives day and month numbers;
     * "week" and "month" give the short month name and two-digit year, where the doubled quote is
     * a literal apostrophe; any other value gives the day and short month name. If parsing fails,
     * strings longer than 7 characters lose their first 5, so a yyyy-MM-dd shaped string keeps its
     * MM-dd part; shorter strings come back unchanged.
     */
    private static String formatDateForDisplay(String dateStr, Map<String, String> entry) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);

            String aggregationLevel = entry.get("aggregated");

            if (aggregationLevel == null) {
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MM", Locale.getDefault());
                return outputFormat.format(date);
            } else if ("week".equals(aggregationLevel)) {
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMM ''yy", Locale.getDefault());
                return outputFormat.format(date);
            } else if ("month".equals(aggregationLevel)) {
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMM ''yy", Locale.getDefault());
                return outputFormat.format(date);
            } else {
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
                return outputFormat.format(date);
            }
        } catch (Exception e) {
            return dateStr.length() > 7 ? dateStr.substring(5) : dateStr;
        }
    }

    /**
     * Replaces & first, so the ampersands in entities added by the later replacements are not
     * escaped again. Null becomes an empty string. Used for chart titles.
     */
    private static String escapeXml(String input) {
        if (input == null) return "";

        return input.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Uses the same 800 by 400 black canvas, with a centred "No PAI data available" message and
     * the title at the top, built as one concatenated string.
     */
    private static String generateEmptyChart(String title) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + CHART_WIDTH + "\" height=\"" + CHART_HEIGHT + "\">" +
                "<rect x=\"0\" y=\"0\" width=\"" + CHART_WIDTH + "\" height=\"" + CHART_HEIGHT + "\" fill=\"" + BACKGROUND_COLOR + "\"/>" +
                "<text x=\"" + (CHART_WIDTH / 2) + "\" y=\"" + (CHART_HEIGHT / 2) + "\" text-anchor=\"middle\" fill=\"" + TEXT_COLOR + "\" font-size=\"14\">" +
                "No PAI data available</text>" +
                "<text x=\"" + (CHART_WIDTH / 2) + "\" y=\"30\" text-anchor=\"middle\" fill=\"" + TEXT_COLOR + "\" font-size=\"16\" font-weight=\"bold\">" +
                escapeXml(title) + "</text></svg>";
    }
}
