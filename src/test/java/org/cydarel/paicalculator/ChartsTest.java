/*
 * Checks the PAI and resting heart rate SVG charts by reading bars back out of the markup with
 * regular expressions. Each bar is a rect whose rx marks its kind: rx 3 for PAI bars, and rx 2 and
 * rx 1 for resting heart rate days with and without a reading; a PAI bar without data is filled
 * #666666. Rows are built for date ranges around the current date or in fixed years, and one test
 * swaps the default time zone to put a clock change inside the charts' window.
 */
package org.cydarel.paicalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The PAI and resting heart rate SVG charts: their windows and their weekly and monthly buckets. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    private static final LocalDate TODAY = LocalDate.now();

    /**
     * One row a day from both ends inclusive, each with a day PAI of 5 and the given seven day
     * value.
     */
    private static List<Map<String, String>> pai(LocalDate from, LocalDate to, int value) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            Map<String, String> row = new HashMap<>();
            row.put("date", d.toString());
            row.put("pai_day", "5");
            row.put("pai_7_day", String.valueOf(value));
            rows.add(row);
        }
        return rows;
    }

    /**
     * One resting heart rate row a day, both ends inclusive.
     */
    private static List<Map<String, String>> rhr(LocalDate from, LocalDate to, int value) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            Map<String, String> row = new HashMap<>();
            row.put("date", d.toString());
            row.put("resting_heart_rate", String.valueOf(value));
            rows.add(row);
        }
        return rows;
    }

    /** The fill colour of every bar with that mark, left to right. */
    private static List<String> bars(String svg, String barMark) {
        List<String> fills = new ArrayList<>();
        // The fill is captured from each rect whose attributes end with the mark just before the
        // closing />.
        Matcher m = Pattern.compile("<rect [^>]*fill=\"([^\"]+)\"[^>]*" + barMark + "/>").matcher(svg);
        while (m.find()) fills.add(m.group(1));
        return fills;
    }

    private static int count(String svg, String text) {
        // A limit of -1 keeps trailing empty parts, so parts minus one is the number of matches:
        // "x>+5<" splits into two parts, one match.
        return svg.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void paiCharts_showTheLastSevenAndThirtyDays_andAllTimeDaily() {
        // Rows run from 39 days ago to yesterday, so today has none.
        List<Map<String, String>> data = pai(TODAY.minusDays(39), TODAY.minusDays(1), 120);
        String week = PaiChartSvgGenerator.generate7DayPaiSvg(data);
        List<String> weekBars = bars(week, "rx=\"3\"");
        // The week chart has seven bars ending at today; six carry a +5 label for their day's PAI,
        // and today has none.
        assertEquals(7, weekBars.size());
        assertEquals("#4CAF50", weekBars.get(0));
        assertEquals("today has no row yet", "#666666", weekBars.get(6));
        assertEquals(6, count(week, ">+5<"));

        // The 30 day chart keeps 30 bars, the all-time chart shows each of the 40 days up to
        // today, and with no data it still draws one bar.
        assertEquals(30, bars(PaiChartSvgGenerator.generate30DayPaiSvg(data), "rx=\"3\"").size());
        assertEquals(40, bars(PaiChartSvgGenerator.generateAllTimePaiSvg(data), "rx=\"3\"").size());
        assertEquals(1, bars(PaiChartSvgGenerator.generateAllTimePaiSvg(null), "rx=\"3\"").size());

        assertFalse("labels above the bars stay readable on the white chart",
                new SVGChartGenerator().generateSVG(data, 7).contains("fill=\"white\""));

        String rhrWeek = RestingHeartRateChartSvgGenerator.generate7DayRhrSvg(rhr(TODAY.minusDays(3), TODAY, 58));
        // Rows from three days ago to today give four bars with a reading; the week's other three
        // days are drawn as bars without one.
        assertEquals(4, bars(rhrWeek, "rx=\"2\"").size());
        assertEquals(3, bars(rhrWeek, "rx=\"1\"").size());
    }

    @Test
    public void allTimeCharts_bucketByWeekPastNinetyDays_andByMonthPastTwoYears() {
        // 3 Mar 2024 is a Sunday and 28 Sep 2024 a Saturday, so these 210 days are exactly 30
        // weeks, each labelled W, with one bar more than the weeks.
        String weekly = PaiChartSvgGenerator.generateAllTimePaiSvg(pai(LocalDate.of(2024, 3, 3), LocalDate.of(2024, 9, 28), 60));
        assertEquals(30 + 1, bars(weekly, "rx=\"3\"").size());
        assertEquals(30, count(weekly, ">W<"));

        // January 2021 to June 2023 spans 30 months, again with one bar more.
        String monthly = PaiChartSvgGenerator.generateAllTimePaiSvg(pai(LocalDate.of(2021, 1, 1), LocalDate.of(2023, 6, 30), 60));
        assertEquals(30 + 1, bars(monthly, "rx=\"3\"").size());
        assertTrue(monthly.contains("Jan '21"));

        String rhrWeekly = RestingHeartRateChartSvgGenerator.generateAllTimeRhrSvg(rhr(LocalDate.of(2024, 3, 3), LocalDate.of(2024, 9, 28), 58));
        // The resting heart rate chart buckets the same 30 weeks into 30 bars.
        assertEquals(30, bars(rhrWeekly, "rx=\"2\"").size());
    }

    @Test
    public void dailyAllTimeCharts_keepEachDateOnceAcrossAClockChange() {
        // A zone whose summer time ended ten days ago, so the charts' last days hold a 25 hour day.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate start = today.minusDays(200);
        LocalDate end = today.minusDays(10);
        TimeZone system = TimeZone.getDefault();
        // Zero offset outside summer time; SimpleTimeZone counts months from 0, 7,200,000 ms puts
        // both changes at 02:00, and its saving defaults to one hour. Today is after the end, so
        // the UTC date is also the local date.
        TimeZone.setDefault(new SimpleTimeZone(0, "Test", start.getMonthValue() - 1, start.getDayOfMonth(), 0, 7_200_000,
                end.getMonthValue() - 1, end.getDayOfMonth(), 0, 7_200_000));
        try {
            // Rows up to yesterday, with none two days ago: each date comes once and in place.
            List<Map<String, String>> paiRows = pai(today.minusDays(39), today.minusDays(3), 120);
            paiRows.addAll(pai(today.minusDays(1), today.minusDays(1), 120));
            List<String> fills = bars(PaiChartSvgGenerator.generateAllTimePaiSvg(paiRows), "rx=\"3\"");
            List<Integer> empty = new ArrayList<>();
            // Index 0 is 39 days ago, so 37 is the day without a row two days ago and 39 is today.
            for (int i = 0; i < fills.size(); i++) if (fills.get(i).equals("#666666")) empty.add(i);
            assertEquals(40, fills.size());
            assertEquals(List.of(37, 39), empty);

            List<Map<String, String>> rhrRows = rhr(today.minusDays(39), today.minusDays(3), 58);
            rhrRows.addAll(rhr(today.minusDays(1), today.minusDays(1), 58));
            // A bar with rx 1 is a day without a reading.
            Matcher bar = Pattern.compile("<rect [^>]*rx=\"([12])\"/>").matcher(RestingHeartRateChartSvgGenerator.generateAllTimeRhrSvg(rhrRows));
            List<Integer> withoutReading = new ArrayList<>();
            for (int i = 0; bar.find(); i++) if (bar.group(1).equals("1")) withoutReading.add(i);
            assertEquals(List.of(37, 39), withoutReading);
        } finally {
            // The default zone is put back so later tests run in the usual one.
            TimeZone.setDefault(system);
        }
    }

    @Test
    public void weeklyBuckets_keepTheFirstWeekOfTheYearInPlace() {
        // Every day from 24 Dec 2023 to 31 Dec 2024 gets 0, except 1 to 6 Jan 2024, which get 100.
        List<Map<String, String>> data = pai(LocalDate.of(2023, 12, 24), LocalDate.of(2024, 12, 31), 0);
        for (Map<String, String> row : data) {
            if (row.get("date").compareTo("2024-01-01") >= 0 && row.get("date").compareTo("2024-01-06") <= 0) {
                row.put("pai_7_day", "100");
            }
        }
        List<String> fills = bars(PaiChartSvgGenerator.generateAllTimePaiSvg(data), "rx=\"3\"");
        // Bar 0 is the week of Sunday 24 Dec 2023, so bar 1 is the week of 31 Dec, the one holding
        // 1 to 6 Jan.
        List<Integer> coloured = new ArrayList<>();
        for (int i = 0; i < fills.size(); i++) if (!fills.get(i).equals("#666666")) coloured.add(i);
        assertEquals("only the week of 31 Dec 2023 - 6 Jan 2024 has PAI", List.of(1), coloured);

        List<Map<String, String>> rates = rhr(LocalDate.of(2023, 12, 24), LocalDate.of(2023, 12, 24), 60);
        rates.addAll(rhr(LocalDate.of(2024, 1, 2), LocalDate.of(2024, 1, 4), 55));
        // Readings on 24 Dec 2023, 2 to 4 Jan 2024 and 31 Dec 2024 fall in bars 0, 1 and 53, since
        // 53 weeks after 24 Dec 2023 is Sunday 29 Dec 2024.
        rates.addAll(rhr(LocalDate.of(2024, 12, 31), LocalDate.of(2024, 12, 31), 60));
        Matcher bar = Pattern.compile("<rect [^>]*rx=\"([12])\"/>").matcher(RestingHeartRateChartSvgGenerator.generateAllTimeRhrSvg(rates));
        List<Integer> withReadings = new ArrayList<>();
        for (int i = 0; bar.find(); i++) if (bar.group(1).equals("2")) withReadings.add(i);
        assertEquals(List.of(0, 1, 53), withReadings);
    }
}
