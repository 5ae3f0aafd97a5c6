/*
 * Unit tests for PAI and resting heart rate on heart rate samples built here around the current
 * date, so each result can be traced by hand. The PAI tests cover the per-minute value of each
 * intensity band, how the length of an interval is treated, the daily cap and the seven day sum.
 * The resting heart rate tests cover the order of strategies, the sleep window rules, the nightly
 * value and the week, month and baseline summary.
 */
package org.cydarel.paicalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** PAICalculator, RHRCalculator and RHRService, on samples made here. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {

    /**
     * Logger that drops all output, for the constructors that take one.
     */
    private static final Logger QUIET = (tag, message) -> { };
    /**
     * Read once from the default clock and zone; samples are dated relative to it, so the tests
     * use the day they run.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Before
    public void initSettings() {
        // Runs before each test to set up SleepSettingsActivity's settings with the test
        // application.
        SleepSettingsActivity.init(RuntimeEnvironment.getApplication());
    }

    /** One sample every stepSeconds from the given local day and time. */
    private static List<Map<String, String>> samples(LocalDate day, LocalTime from, int count, int stepSeconds, int... rates) {
        List<Map<String, String>> list = new ArrayList<>();
        // Local times are placed in the default zone, so noon or midnight falls where named;
        // timestamps are stored as epoch seconds in text.
        long start = ZonedDateTime.of(day, from, ZoneId.systemDefault()).toEpochSecond();
        for (int i = 0; i < count; i++) {
            Map<String, String> row = new HashMap<>();
            row.put("TIMESTAMP", String.valueOf(start + (long) i * stepSeconds));
            // Rates repeat in order, so count 4 with rates 55, 0, 0, 0 gives one 55 and three
            // zeros.
            row.put("HEART_RATE", String.valueOf(rates[i % rates.length]));
            list.add(row);
        }
        return list;
    }

    private static Map<String, String> day(List<Map<String, String>> rolling, LocalDate date) {
        // Dates are matched as yyyy-MM-dd text, the form LocalDate.toString gives.
        for (Map<String, String> row : rolling) if (row.get("date").equals(date.toString())) return row;
        throw new AssertionError("no row for " + date);
    }

    private static PAICalculator pai() {
        return new PAICalculator(60, 190, false, QUIET);
    }

    @Test
    public void pai_intensityBandsOfTheHeartRateReserve() {
        // With 60 and 190 as the first two constructor arguments, 125 is halfway between them and
        // 138, 151, 164 and 177 lie at 60, 70, 80 and 90 per cent of the way; 250 shows that rates
        // above the top band earn no more than 2 a minute.
        String[][] rateAndPaiPerMinute = {{"125", "0.200000"}, {"138", "0.500000"}, {"151", "1.000000"},
                {"164", "1.500000"}, {"177", "2.000000"}, {"250", "2.000000"}};
        PAICalculator calculator = pai();
        for (String[] band : rateAndPaiPerMinute) {
            // Two samples a minute apart make one minute, so the single point's pai is the
            // per-minute value of that band.
            calculator.calculateRollingPAI(samples(TODAY.minusDays(1), LocalTime.NOON, 2, 60, Integer.parseInt(band[0])));
            assertEquals("rate " + band[0], band[1], calculator.getPaiPoints().get(0).get("pai"));
        }
        // 124 is just below halfway, so no point is stored at all.
        calculator.calculateRollingPAI(samples(TODAY.minusDays(1), LocalTime.NOON, 2, 60, 124));
        assertTrue("below half of the reserve earns nothing", calculator.getPaiPoints().isEmpty());
    }

    @Test
    public void pai_interpolatesShortIntervalsAcrossBands_averagesLongerOnes_andSkipsGaps() {
        LocalDate yesterday = TODAY.minusDays(1);
        PAICalculator calculator = pai();
        // 120 and 177 a minute apart earn 0.675, a value between the two ends' own bands rather
        // than either one.
        calculator.calculateRollingPAI(samples(yesterday, LocalTime.NOON, 2, 60, 120, 177));
        assertEquals("0.675000", calculator.getPaiPoints().get(0).get("pai"));

        // 151 twice, two minutes apart, counts both minutes at 1 each.
        calculator.calculateRollingPAI(samples(yesterday, LocalTime.NOON, 2, 120, 151, 151));
        assertEquals("2.000000", calculator.getPaiPoints().get(0).get("pai"));

        // A 301 second gap earns nothing.
        calculator.calculateRollingPAI(samples(yesterday, LocalTime.NOON, 2, 301, 177, 177));
        assertTrue(calculator.getPaiPoints().isEmpty());
    }

    @Test
    public void pai_dayIsCappedAt75_andSevenDaysSumTheDayAndTheSixBefore() {
        LocalDate yesterday = TODAY.minusDays(1);
        // 61 samples at 177 make 60 minutes at 2 each, 120, which the day caps at 75.
        List<Map<String, String>> rolling = pai().calculateRollingPAI(samples(yesterday, LocalTime.NOON, 61, 60, 177));
        assertEquals("75", day(rolling, yesterday).get("pai_day"));

        List<Map<String, String>> week = new ArrayList<>();
        // Eleven samples a minute apart at 151 make ten minutes at 1, so each of the eight past
        // days earns 10.
        for (int back = 8; back >= 1; back--) week.addAll(samples(TODAY.minusDays(back), LocalTime.NOON, 11, 60, 151));
        rolling = pai().calculateRollingPAI(week);
        // Eight sampled days plus today give nine rows: the oldest day's sum is only its own 10,
        // yesterday's covers seven sampled days for 70, and today earns 0 while its window keeps
        // the six days before it for 60.
        assertEquals(9, rolling.size());
        assertEquals("10", day(rolling, TODAY.minusDays(8)).get("pai_7_day"));
        assertEquals("70", day(rolling, TODAY.minusDays(1)).get("pai_7_day"));
        assertEquals("0", day(rolling, TODAY).get("pai_day"));
        assertEquals("60", day(rolling, TODAY).get("pai_7_day"));
    }

    /**
     * A fixed sleep window in place of the stored settings.
     */
    private static SleepSettingsProvider window(int startHour, int startMinute, int endHour, int endMinute) {
        return new SleepSettingsProvider() {
            public int getSleepStartHour() { return startHour; }
            public int getSleepStartMinute() { return startMinute; }
            public int getSleepEndHour() { return endHour; }
            public int getSleepEndMinute() { return endMinute; }
        };
    }

    @Test
    public void rhr_strategiesRunPercentileThenSleepThenStablePeriods() {
        RHRCalculator calculator = new RHRCalculator(window(22, 0, 6, 0), QUIET);
        LocalDate night = TODAY.minusDays(2);
        // 120 readings of 55 give 55 and 99 give -1; 100 readings with only one in four non-zero
        // also give -1, so too few usable readings count as none.
        assertEquals(55, calculator.calculateRHR(samples(night, LocalTime.NOON, 120, 60, 55)));
        assertEquals(-1, calculator.calculateRHR(samples(night, LocalTime.NOON, 99, 60, 55)));
        List<Map<String, String>> mostlyInvalid = samples(night, LocalTime.NOON, 100, 60, 55, 0, 0, 0);
        assertEquals(-1, calculator.calculateRHR(mostlyInvalid));

        // The 5th percentile is 72, above 70, so the sleep strategy decides: the lowest quarter
        // of the night is 72, while the calm stretches have a median of 80.
        List<Map<String, String>> data = samples(night, LocalTime.MIDNIGHT, 240, 60, 72, 80);
        // The ten o'clock readings of 95 lie outside every window used here.
        data.addAll(samples(night, LocalTime.of(10, 0), 240, 60, 95));
        assertEquals(72, calculator.calculateRHR(data));
        // No reading falls inside a 22:00 to 23:00 window, so the night strategy has nothing to
        // work on.
        assertEquals(80, new RHRCalculator(window(22, 0, 23, 0), QUIET).calculateRHR(data));

        // Too few readings before and after midnight alone, enough for the whole night.
        assertEquals(72, new RHRCalculator(window(21, 0, 5, 0), QUIET)
                .calculateRHR(samples(night, LocalTime.of(21, 0), 241, 120, 72, 95)));

        List<Map<String, String>> badTime = samples(night, LocalTime.NOON, 120, 60, 95);
        // One timestamp is made unreadable, and the other 119 readings still give 95.
        badTime.get(5).put("TIMESTAMP", "not a time");
        assertEquals("stable periods skip an entry without a time", 95, calculator.calculateRHR(badTime));
    }

    @Test
    public void rhr_sleepWindowRulesAndMidnightCrossing() {
        RHRCalculator calculator = new RHRCalculator(window(22, 0, 6, 0), QUIET);
        ZonedDateTime day = TODAY.atStartOfDay(ZoneId.systemDefault());
        // The window's end is inclusive, so 06:00 counts and 06:01 does not; 21:59 lies just
        // before the start.
        assertTrue(calculator.isDuringSleepTime(day.withHour(23).withMinute(30)));
        assertTrue(calculator.isDuringSleepTime(day.withHour(6).withMinute(0)));
        assertFalse(calculator.isDuringSleepTime(day.withHour(6).withMinute(1)));
        assertFalse(calculator.isDuringSleepTime(day.withHour(21).withMinute(59)));
        // A window that does not cross midnight excludes 23:00.
        assertFalse(new RHRCalculator(window(1, 0, 5, 0), QUIET).isDuringSleepTime(day.withHour(23)));

        // A three hour window is accepted, one of 2 h 59 min is not, and neither is one that
        // starts where it ends.
        assertTrue(calculator.isValidSleepTimeConfiguration(23, 0, 2, 0));
        assertFalse(calculator.isValidSleepTimeConfiguration(23, 0, 1, 59));
        assertFalse(calculator.isValidSleepTimeConfiguration(1, 30, 1, 30));
        assertTrue(calculator.isValidSleepTimeConfiguration(9, 0, 12, 0));
    }

    @Test
    public void rhr_dailyValueIsTheLowerQuartileOfTheNight_withThirtyReadingsAtLeast() {
        LocalDate first = TODAY.minusDays(3);
        LocalDate second = TODAY.minusDays(2);
        int[] rising = new int[40];
        for (int i = 0; i < rising.length; i++) rising[i] = 50 + i;
        // Forty rising readings from 50 to 89 on the first night.
        List<Map<String, String>> data = samples(first, LocalTime.of(1, 0), 40, 60, rising);
        // Twenty readings alternating between 101 and 30 follow straight after.
        data.addAll(samples(first, LocalTime.of(1, 40), 20, 60, 101, 30));
        // Noon readings lie outside the window and must not lower the value.
        data.addAll(samples(first, LocalTime.NOON, 40, 60, 40));
        // 29 readings on the second night, one short of thirty, so that day gets no value.
        data.addAll(samples(second, LocalTime.of(1, 0), 29, 60, 45));
        // Twenty readings of 40 from 23:00 the evening before join the first day's night and bring
        // its lower quartile to 40.
        data.addAll(samples(first.minusDays(1), LocalTime.of(23, 0), 20, 60, 40));
        Map<LocalDate, Integer> daily = new RHRCalculator(window(22, 0, 6, 0), QUIET).calculateDailyRHR(data);
        assertEquals("the evening joins the night that ends on the first day", 1, daily.size());
        assertEquals(40, (int) daily.get(first));
    }

    @Test
    public void rhrSummary_weekMonthAndBaseline() {
        // 99 readings are too few, so the week's value is -1.
        assertEquals(-1, new RHRService().calculateRHRSummary(samples(TODAY, LocalTime.MIDNIGHT, 99, 60, 60)).lastWeekRHR);
        // With 200 readings of 50 ten days ago and 200 of 60 two days ago, the last week sees only
        // 60, the month and the baseline come out at 50, and the deviation is 60 minus 50.
        List<Map<String, String>> data = samples(TODAY.minusDays(10), LocalTime.NOON, 200, 60, 50);
        data.addAll(samples(TODAY.minusDays(2), LocalTime.NOON, 200, 60, 60));
        RHRService.RHRSummary summary = new RHRService().calculateRHRSummary(data);
        assertEquals(60, summary.lastWeekRHR);
        assertEquals(50, summary.lastMonthRHR);
        assertEquals(50, summary.currentBaselineRHR);
        assertEquals(10, summary.getDeviationFromBaseline());
    }
}
