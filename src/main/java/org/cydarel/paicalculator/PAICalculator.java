package org.cydarel.paicalculator;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns timestamped heart-rate samples into daily PAI and a 7-day rolling total. Intensity is the
 * fraction of heart rate reserve, (hr - restingHR) / (maxHR - restingHR), clamped to 0..1. Each
 * call replaces heartRateData and paiPoints on the instance, and intensityCache is a plain
 * HashMap.
 */
public class PAICalculator {
    private static final String TAG = "PAICalculator";
    private static final int MIN_HR = 30;      // Do not change, it is used in the lookup table
    private static final int MAX_HR = 250;     // Do not change, it is used in the lookup table
    private static final double PAI_THRESHOLD_INTENSITY = 0.5;
    private static final double MAX_DAILY_PAI = 75.0;
    private static final int SECONDS_PER_MINUTE = 60;
    private static final long MAX_INTERPOLATION_SECONDS = 60;
    private static final long MAX_AVERAGING_SECONDS = 300;
    private static final long INTERPOLATION_INTERVAL_SECONDS = 5;

    // Logger for logging messages
    private Logger logger;

    // User's resting heart rate
    private int restingHR;
    // User's maximum heart rate
    private int maxHR;
    // Heart rate data passed to the last calculation
    private List<Map<String, String>> heartRateData;
    // Flag to use experimental time decay for PAI calculation
    private boolean useExperimentalTimeDecay;
    // Lookup table for PAI per second based on heart rate
    private double[] paiPerSecondLUT;
    // Minimum heart rate required to earn PAI
    private double minEarningHR;
    // Formatter for date strings
    private DateTimeFormatter formatter;
    // Cache for heart rate intensities
    private Map<Integer, Double> intensityCache;
    // PAI points recorded during the last calculation
    private List<Map<String, String>> paiPoints;

    /**
     * Constructor for PAICalculator with default Logger
     */
    public PAICalculator(int restingHR, int maxHR, boolean useTimeDecay) {
        this(restingHR, maxHR, useTimeDecay, new AndroidLogger());
    }

    /**
     * Constructor for PAICalculator
     *
     * @param restingHR        user's resting heart rate
     * @param maxHR            user's maximum heart rate
     * @param useTimeDecay     use experimental time decay for PAI calculation
     * @param logger           Logger instance for logging messages
     */
    public PAICalculator(int restingHR, int maxHR, boolean useTimeDecay, Logger logger) {
        // The logger is assigned first because createPAILookupTable logs through it.
        this.logger = logger;

        // Resting HR is raised to at least 30 and max HR lowered to at most 250, the range the
        // lookup table covers.
        this.restingHR = Math.max(restingHR, MIN_HR);
        this.maxHR = Math.min(maxHR, MAX_HR);
        this.useExperimentalTimeDecay = useTimeDecay;
        this.formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        this.intensityCache = new HashMap<>();

        logger.debug(TAG, "Initializing PAICalculator: restingHR=" + restingHR +
                ", maxHR=" + maxHR + ", useTimeDecay=" + useTimeDecay);

        // Minimum earning HR is 50% of the heart rate reserve plus the resting HR
        this.minEarningHR =  this.restingHR + (this.maxHR - this.restingHR) * 0.5;
        logger.debug(TAG, "Minimum earning HR calculated: " + minEarningHR);

        // Must run after restingHR and maxHR are assigned, since every table entry is derived from
        // them.
        createPAILookupTable();
    }

    public int getRestingHR() {
        return restingHR;
    }
    public int getMaxHR() { return maxHR; }

    public boolean isUseExperimentalTimeDecay() { return useExperimentalTimeDecay; }

    public List<Map<String, String>> getPaiPoints() { return paiPoints; }

    /**
     * Calculates the rolling PAI (Personal Activity Intelligence) for the given heart rate data.
     *
     * @param heartRateData The list of heart rate data points, where each map represents a data point.
     * @return A list of maps, where each map contains the date, daily PAI, and 7-day rolling PAI.
     */
    public List<Map<String, String>> calculateRollingPAI(List<Map<String, String>> heartRateData) {
        logger.debug(TAG, "Starting PAI calculation process");

        // A null input returns an empty list and leaves heartRateData and paiPoints from the
        // previous call in place.
        if (heartRateData == null) {
            logger.debug(TAG, "Input heartRateData is null, returning empty list");
            return new ArrayList<>();
        }

        logger.debug(TAG, "Input data size: " + heartRateData.size() + " records");

        long startTime = System.currentTimeMillis();
        // Stores the caller's list itself, which getHeartRateData hands back.
        this.heartRateData = heartRateData;
        // Reset before calculateDailyPAI, because calculatePAIForDay appends to it. It collects
        // points from every day of this call, and getPaiPoints returns null until a non-null call
        // has run.
        this.paiPoints = new ArrayList<>();

        List<HRPoint> hrPoints = parseHRPoints(heartRateData);
        logger.debug(TAG, "Parsed " + hrPoints.size() + " valid HR points");

        Map<LocalDate, Double> dailyPAI = calculateDailyPAI(hrPoints);
        List<Map<String, String>> result = calculate7DayRollingPAI(dailyPAI);

        long duration = System.currentTimeMillis() - startTime;
        logger.debug(TAG, "PAI calculation completed in " + duration + " ms. Result size: " + result.size() + " records");

        return result;
    }

    /**
     * Gets the heart rate data passed to the last calculation
     *
     * @return A list of maps, where each map contains the timestamp and heart rate of a data point.
     */
    public List<Map<String, String>> getHeartRateData() {
        return heartRateData;
    }

    /**
     * Parses a list of heart rates into a list of HRPoint objects sorted by time
     *
     * @param heartRates A list of maps, where each map contains the timestamp and heart rate of a data point.
     * @return A list of HRPoint objects.
     */
    private List<HRPoint> parseHRPoints(List<Map<String, String>> heartRates) {
        logger.debug(TAG, "Parsing HR points from raw data");

        if (heartRates == null) {
            logger.debug(TAG, "heartRates is null, returning empty list");
            return new ArrayList<>();
        }
        List<HRPoint> hrPoints = parseExistingHRPoints(heartRates);
        // Both the redundant-point filter and the interval loop assume ascending time, and the
        // per-day lists keep this order. Equal timestamps end up adjacent and are later skipped as
        // zero-length intervals.
        hrPoints.sort(Comparator.comparing(p -> p.time));

        if (!hrPoints.isEmpty()) {
            logger.debug(TAG, "HR points time range: " +
                    hrPoints.get(0).time + " to " +
                    hrPoints.get(hrPoints.size()-1).time);
        }

        return hrPoints;
    }

    /**
     * Parses existing heart rate data points and converts them to HRPoint objects.
     *
     * @param heartRates A list of maps, where each map contains the timestamp and heart rate of a data point.
     * @return A list of HRPoint objects.
     */
    private List<HRPoint> parseExistingHRPoints(List<Map<String, String>> heartRates) {
        if (heartRates == null) return new ArrayList<>();

        List<HRPoint> hrPoints = new ArrayList<>();
        int skippedInvalid = 0;
        int skippedMalformed = 0;

        for (Map<String, String> entry : heartRates) {
            String timestampStr = entry.get("TIMESTAMP");
            String hrStr = entry.get("HEART_RATE");

            if (timestampStr == null || hrStr == null) {
                skippedMalformed++;
                continue;
            }

            try {
                long epochSeconds = Long.parseLong(timestampStr);
                int hr = Integer.parseInt(hrStr);

                // Dropping rates outside 30..250 keeps every integer HR inside the 221 table
                // slots.
                if (hr < MIN_HR || hr > MAX_HR) {
                    skippedInvalid++;
                    continue;
                }

                // Day boundaries follow the system default zone, so the same samples can fall on
                // different days in another zone.
                ZonedDateTime time = Instant.ofEpochSecond(epochSeconds)
                        .atZone(ZoneId.systemDefault());
                hrPoints.add(new HRPoint(time, hr, entry));
            } catch (NumberFormatException e) {
                skippedMalformed++;
            }
        }

        if (skippedInvalid > 0 || skippedMalformed > 0) {
            logger.debug(TAG, "Parsing stats: " + hrPoints.size() + " valid, " +
                    skippedInvalid + " invalid HR, " +
                    skippedMalformed + " malformed entries");
        }

        return hrPoints;
    }

    /**
     * Calculates the daily PAI for the given heart rate data.
     *
     * @param hrPoints A list of HRPoint objects.
     * @return A map of LocalDate to daily PAI values.
     */
    private Map<LocalDate, Double> calculateDailyPAI(List<HRPoint> hrPoints) {
        logger.debug(TAG, "Grouping HR points by date");

        // TreeMap keeps days in date order. Each day is computed on its own, so the gap between
        // one day's last sample and the next day's first sample earns nothing.
        Map<LocalDate, List<HRPoint>> byDate = new TreeMap<>();
        for (HRPoint point : hrPoints) {
            LocalDate date = point.time.toLocalDate();
            byDate.computeIfAbsent(date, k -> new ArrayList<>()).add(point);
        }

        logger.debug(TAG, "Found data for " + byDate.size() + " unique dates");

        Map<LocalDate, Double> dailyPAI = new TreeMap<>();

        for (Map.Entry<LocalDate, List<HRPoint>> entry : byDate.entrySet()) {
            LocalDate date = entry.getKey();
            int pointCount = entry.getValue().size();

            logger.debug(TAG, "Calculating PAI for " + date + " (" + pointCount + " points)");
            double pai = calculatePAIForDay(entry.getValue());
            dailyPAI.put(date, pai);

            logger.debug(TAG, "Date " + date + ": " + pai + " PAI earned");
        }

        return dailyPAI;
    }

    /**
     * Creates a lookup table for PAI per second based on heart rate.
     */
    private void createPAILookupTable() {
        logger.debug(TAG, "Creating PAI lookup table");

        // 250 - 30 + 1 = 221 entries, indexed by hr - 30.
        paiPerSecondLUT = new double[MAX_HR - MIN_HR + 1];
        int nonZeroEntries = 0;

        for (int hr = MIN_HR; hr <= MAX_HR; hr++) {
            // With restingHR 60 and maxHR 190, 164 bpm gives 104 / 130 = 0.8, i.e. 1.5 PAI per
            // minute or 0.025 per second.
            double intensity = Math.max(0.0, Math.min((hr - restingHR) / (double)(maxHR - restingHR), 1.0));
            double paiPerMinute = getPAIPerMinute(intensity);
            paiPerSecondLUT[hr - MIN_HR] = paiPerMinute / SECONDS_PER_MINUTE;

            if (paiPerSecondLUT[hr - MIN_HR] > 0) {
                nonZeroEntries++;
            }
        }

        logger.debug(TAG, "Lookup table created: " + paiPerSecondLUT.length + " total entries, " +
                nonZeroEntries + " non-zero entries");
    }

    /**
     * Calculates the PAI for a single day, given a list of heart rate points.
     *
     * @param dayPoints A list of HRPoint objects representing the heart rate data for a single day.
     * @return The PAI value for that day.
     */
    private double calculatePAIForDay(List<HRPoint> dayPoints) {
        logger.debug(TAG, "Calculating PAI for day with " + dayPoints.size() + " points");

        // At least two points are needed to form one interval.
        if (dayPoints == null || dayPoints.size() < 2 || paiPerSecondLUT == null) {
            logger.debug(TAG, "Insufficient data for PAI calculation");
            return 0.0;
        }

        // Filter out redundant points from the high-resolution dataset
        dayPoints = filterRedundantPoints(dayPoints);
        logger.debug(TAG, "After filtering: " + dayPoints.size() + " points remaining");

        double totalPAI = 0.0;
        int intervalsProcessed = 0;
        int intervalsSkipped = 0;
        int intervalsWithPAI = 0;

        // Main processing loop using the filtered points
        for (int i = 1; i < dayPoints.size(); i++) {
            HRPoint current = dayPoints.get(i - 1);
            HRPoint next = dayPoints.get(i);
            long secondsBetween = Duration.between(current.time, next.time).getSeconds();

            // Catches same-second duplicates; after sorting the gap cannot be negative.
            if (secondsBetween < 1) {
                intervalsSkipped++;
                continue;
            }

            // Skip intervals where both endpoints are below the earning threshold
            if(current.hr < minEarningHR && next.hr < minEarningHR) {
                intervalsSkipped++;
                continue;
            }

            double paiForThisInterval = 0.0;

            // Logic for short intervals (Interpolation)
            if (secondsBetween <= MAX_INTERPOLATION_SECONDS) {
                paiForThisInterval = calculatePAIByInterpolation(current, next, secondsBetween);
            }
            // Logic for medium intervals (Constant HR Average)
            else if (secondsBetween <= MAX_AVERAGING_SECONDS) {
                double averageHR = (current.hr + next.hr) / 2.0;
                paiForThisInterval = calculatePAIForConstantHR(averageHR, secondsBetween);
            }
            else {
                // Gaps longer than the averaging window earn no PAI
                intervalsSkipped++;
                continue;
            }

            intervalsProcessed++;
            totalPAI += paiForThisInterval;

            // Only intervals above 0.001 are recorded, stamped with the end point's local
            // date-time without zone. Recorded values are before the daily cap.
            if (paiForThisInterval > 0.001) {
                intervalsWithPAI++;
                Map<String, String> paiPoint = new HashMap<>();
                paiPoint.put("timestamp", next.time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                paiPoint.put("heartrate", String.valueOf(next.hr));
                paiPoint.put("pai", String.format("%.6f", paiForThisInterval));
                paiPoints.add(paiPoint);
            }
        }

        // The cap applies per day after summing. At full intensity (2.0 per minute) a day reaches
        // 75 after 37.5 minutes.
        double finalPAI = Math.min(totalPAI, MAX_DAILY_PAI);
        logger.debug(TAG, "Day calculation complete: " + totalPAI + " PAI (capped at " + MAX_DAILY_PAI + ")");
        logger.debug(TAG, "Intervals: " + intervalsProcessed + " processed, " +
                intervalsWithPAI + " with PAI, " +
                intervalsSkipped + " skipped");

        return finalPAI;
    }

    /**
     * Filters out redundant points from a high-resolution data stream.
     *
     * @param originalPoints The raw list of HR points.
     * @return A filtered list containing only significant data points.
     */
    private List<HRPoint> filterRedundantPoints(List<HRPoint> originalPoints) {
        if (originalPoints.isEmpty()) {
            return originalPoints;
        }

        List<HRPoint> filtered = new ArrayList<>();

        // Always add the first point
        HRPoint lastUnique = originalPoints.get(0);
        filtered.add(lastUnique);

        int removedCount = 0;
        for (int i = 1; i < originalPoints.size(); i++) {
            HRPoint current = originalPoints.get(i);

            // A point is kept when its HR differs from the last kept point or more than 30 s have
            // passed since it. Repeats within 30 s are dropped, so the next interval starts at the
            // last kept point.
            if (current.hr != lastUnique.hr
                    || Duration.between(lastUnique.time, current.time).getSeconds() > 30) {
                filtered.add(current);
                lastUnique = current;
            } else {
                removedCount++;
            }
        }

        if (removedCount > 0) {
            logger.debug(TAG, "Filtered out " + removedCount + " redundant HR points");
        }

        return filtered;
    }

    /**
     * Calculates PAI using a hybrid approach for intervals up to 60 seconds.
     * It first checks if the start and end HR map to the same PAI/min. If so,
     * a simple average is used. Otherwise, it performs a detailed loop.
     *
     * @param start The starting HRPoint.
     * @param end The ending HRPoint.
     * @param durationSeconds The duration of the interval in seconds.
     * @return The calculated PAI for this short interval.
     */
    private double calculatePAIByInterpolation(HRPoint start, HRPoint end, long durationSeconds) {
        double startIntensity = calculateCachedIntensity(start.hr);
        double endIntensity = calculateCachedIntensity(end.hr);

        // Check if the PAI rate is the same for both endpoints.
        if (Math.abs(getPAIPerMinute(startIntensity) - getPAIPerMinute(endIntensity)) < 0.01) {
            double avgHR = (start.hr + end.hr) / 2.0;
            return getPAIFromLUT(avgHR) * durationSeconds;
        }

        // If the rates are different, use a 5-second interval for interpolation.
        return calculateDetailedInterpolation(start, end, durationSeconds, INTERPOLATION_INTERVAL_SECONDS);
    }

    /**
     * Performs a detailed PAI calculation by looping at short, fixed intervals.
     *
     * @param start The starting HRPoint.
     * @param end The ending HRPoint.
     * @param durationSeconds The total duration of the interval.
     * @param interval The length of the sub-intervals in seconds (e.g., 5).
     * @return The total interpolated PAI for the duration.
     */
    private double calculateDetailedInterpolation(HRPoint start, HRPoint end, long durationSeconds, long interval) {
        double accumulatedPAI = 0.0;
        int interpolationSteps = 0;

        // Each step uses the HR at its start, and the last step is shortened. For 12 s from 120 to
        // 150 bpm: steps at 0, 5 and 10 s with HR 120, 132.5 and 145 and lengths 5, 5 and 2; the
        // end HR itself is never sampled.
        for (long s = 0; s < durationSeconds; s += interval) {
            double fraction = (double) s / durationSeconds;
            double interpolatedHR = start.hr + (end.hr - start.hr) * fraction;
            long intervalSeconds = Math.min(interval, durationSeconds - s);
            accumulatedPAI += getPAIFromLUT(interpolatedHR) * intervalSeconds;
            interpolationSteps++;
        }

        logger.debug(TAG, "Interpolation: " + interpolationSteps + " steps over " +
                durationSeconds + " seconds, HR " + start.hr + "->" + end.hr);
        return accumulatedPAI;
    }

    /**
     * Calculates the PAI for a period where HR is considered constant.
     *
     * @param heartRate The constant HR for the period.
     * @param durationSeconds The duration of the period.
     * @return The calculated PAI for this period.
     */
    private double calculatePAIForConstantHR(double heartRate, long durationSeconds) {
        double pai = getPAIFromLUT(heartRate) * durationSeconds;
        logger.debug(TAG, "Constant HR calculation: " + heartRate + " bpm for " +
                durationSeconds + " sec = " + pai + " PAI");
        return pai;
    }

    /**
     * Calculates the heart rate intensity, using a cache for performance.
     */
    private double calculateCachedIntensity(int hr) {
        // Keys are HRs that passed the 30..250 check, so the cache holds at most 221 entries.
        return intensityCache.computeIfAbsent(hr, k -> {
            double clampedIntensity = Math.max(0.0, Math.min((hr - restingHR) / (double)(maxHR - restingHR), 1.0));
            if (intensityCache.size() % 50 == 0) {
                logger.debug(TAG, "Intensity cache size: " + intensityCache.size() + " entries");
            }
            return clampedIntensity;
        });
    }

    /**
     * Look up PAI value from the lookup table.  This is a helper method to simplify this common operation.
     *
     * @param heartRate The heart rate to look up
     * @return The PAI value per second for the given heart rate
     */
    private double getPAIFromLUT(double heartRate) {
        // Math.round rounds halves up, so 132.5 reads the entry for 133. The clamp maps rates
        // outside 30..250 to the first or last entry.
        int index = (int)Math.round(heartRate) - MIN_HR;
        index = Math.max(0, Math.min(index, paiPerSecondLUT.length - 1)); // Clamp index
        if (index >= 0 && index < paiPerSecondLUT.length) {
            return paiPerSecondLUT[index];
        } else {
            logger.debug(TAG, "LUT index out of bounds: HR=" + heartRate + ", index=" + index);
            return 0.0;
        }
    }

    /**
     * Gets the PAI per minute based on heart rate intensity.
     *
     * @param intensity The heart rate intensity.
     * @return The PAI per minute.
     */
    private double getPAIPerMinute(double intensity) {
        // Lower bounds are inclusive: 0.5 gives 0.2, 0.6 gives 0.5, 0.7 gives 1.0, 0.8 gives 1.5,
        // and 0.9 or more gives 2.0.
        if (intensity < PAI_THRESHOLD_INTENSITY) return 0.0;
        if (intensity < 0.6) return 0.2;
        if (intensity < 0.7) return 0.5;
        if (intensity < 0.8) return 1.0;
        if (intensity < 0.9) return 1.5;
        return 2.0;
    }

    /**
     * Calculates the 7-day rolling PAI for the given daily PAI values.
     *
     * @param dailyPAI A map of LocalDate to daily PAI values.
     * @return A list of maps, where each map contains the date, daily PAI, and 7-day rolling PAI.
     */
    private List<Map<String, String>> calculate7DayRollingPAI(Map<LocalDate, Double> dailyPAI) {
        logger.debug(TAG, "Calculating 7-day rolling PAI");

        List<Map<String, String>> rollingPAI = new ArrayList<>();

        if (dailyPAI.isEmpty()) {
            logger.debug(TAG, "No daily PAI data available");
            return rollingPAI;
        }

        LocalDate startDate = dailyPAI.keySet().stream()
                .min((date1, date2) -> date1.compareTo(date2))
                .orElse(LocalDate.now());

        // Rows run from the earliest data date through today, with 0 for days without data. Data
        // dated after today appears in no row.
        LocalDate endDate = LocalDate.now(); // Always use today
        List<LocalDate> completeTimeline = new ArrayList<>();
        LocalDate date = startDate;
        while (!date.isAfter(endDate)) {
            completeTimeline.add(date);
            date = date.plusDays(1);
        }

        logger.debug(TAG, "Timeline: " + startDate + " to " + endDate + " (" +
                completeTimeline.size() + " days)");

        for (LocalDate currentDate : completeTimeline) {
            double rollingSum = 0.0;
            double todaysPai = dailyPAI.getOrDefault(currentDate, 0.0);

            // The window is the current day plus the six days before it.
            for (int j = 0; j < 7; j++) {
                LocalDate pastDate = currentDate.minusDays(j);
                double dailyPai = dailyPAI.getOrDefault(pastDate, 0.0);

                if (useExperimentalTimeDecay) {
                    // Weights run 1.0, 0.9 down to 0.4. 1.0 - 6 * 0.1 evaluates slightly below
                    // 0.4, and the max lifts it to exactly 0.4. The weights sum to 4.9, so the
                    // weighted total tops out at 367.5 against 525 without decay.
                    double weight = Math.max(1.0 - j * 0.1, 0.4);
                    rollingSum += dailyPai * weight;
                } else {
                    rollingSum += dailyPai;
                }
            }

            Map<String, String> row = new HashMap<>();
            row.put("date", currentDate.format(formatter));
            // The int cast truncates, so 74.9 is shown as 74; the same applies to pai_7_day.
            row.put("pai_day", String.valueOf((int) todaysPai));
            row.put("pai_7_day", String.valueOf((int) rollingSum));
            rollingPAI.add(row);

            if (rollingSum > 0) {
                logger.debug(TAG, currentDate + ": " + (int)todaysPai +
                        " daily PAI, " + (int)rollingSum + " rolling PAI");
            }
        }

        logger.debug(TAG, "7-day rolling PAI calculation complete: " + rollingPAI.size() + " result records");
        return rollingPAI;
    }

    /**
     * Represents a single heart rate data point with timestamp and value
     */
    static class HRPoint {
        /**
         * originalData refers to the caller's input map for this sample.
         */
        ZonedDateTime time;
        int hr;
        Map<String, String> originalData;

        HRPoint(ZonedDateTime time, int hr, Map<String, String> originalData) {
            this.time = time;
            this.hr = hr;
            this.originalData = originalData;
        }
    }
}
