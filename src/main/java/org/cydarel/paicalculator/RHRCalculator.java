package org.cydarel.paicalculator;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Robuster RHR-Berechnungsalgorithmus mit intelligentem Fallback-System
 */
public class RHRCalculator {
    // RHR-Berechnungsparameter
    private static final int MAX_SLEEP_HR = 100;
    /**
     * Readings outside MIN_SLEEP_HR..MAX_SLEEP_HR are dropped by both the sleep strategy and
     * calculateDailyRHR before counting, so they never count toward a night's or day's minimum.
     */
    private static final int MIN_SLEEP_HR = 38;
    /**
     * The sleep strategy uses this via Math.max with MIN_SLEEP_WINDOW_MINUTES, so with the current
     * values a night needs at least 180 readings, not 90.
     */
    private static final int MIN_SLEEP_READINGS = 90;          // 3 Stunden bei 2-Minuten-Intervallen
    /**
     * A reading joins a stable period only if it is within this many BPM of the median of the
     * period so far.
     */
    private static final int MAX_HR_DIFF_FOR_STABLE = 10;
    /**
     * Lists larger than this are reduced to SAMPLE_SIZE entries before any strategy runs; a list
     * of exactly 20000 is not sampled.
     */
    private static final int LARGE_DATASET_THRESHOLD = 20000;
    private static final int SAMPLE_SIZE = 5000; // Sample size for large datasets

    //Mindestens 3 Stunden Schlafdauer erforderlich für bessere Datenqualität
    private static final int MIN_SLEEP_WINDOW_MINUTES = 180;

    // Minimale Schlafdauer für bessere Datenqualität (3 Stunden)
    private static final int MIN_SLEEP_DURATION_SECONDS = 3 * 3600;

    // Standardisiertes Schlafzeitfenster (lokale Zeit)
    private final int sleepStartHour;
    private final int sleepStartMinute;
    private final int sleepEndHour;
    private final int sleepEndMinute;

    // Optimierte Felder für bessere Performance
    private final int sleepStartTotalMinutes;
    /**
     * Cached as minutes since midnight so isDuringSleepTime needs only integer comparisons; 22:30
     * becomes 1350.
     */
    private final int sleepEndTotalMinutes;

    private final SleepSettingsProvider sleepSettingsProvider;

    // Logger für Debug-Ausgaben
    private final Logger logger;

    /**
     * Konstruktor mit Sleep Settings Provider und Logger
     */
    public RHRCalculator(SleepSettingsProvider sleepSettingsProvider, Logger logger) {
        // The sleep window is read from the provider once, here; later changes in the provider do
        // not reach this instance.
        this.sleepSettingsProvider = sleepSettingsProvider;
        this.logger = logger;

        // Initialize fields from the sleep settings provider
        this.sleepStartHour = sleepSettingsProvider.getSleepStartHour();
        this.sleepStartMinute = sleepSettingsProvider.getSleepStartMinute();
        this.sleepEndHour = sleepSettingsProvider.getSleepEndHour();
        this.sleepEndMinute = sleepSettingsProvider.getSleepEndMinute();
        this.sleepStartTotalMinutes = sleepStartHour * 60 + sleepStartMinute;
        this.sleepEndTotalMinutes = sleepEndHour * 60 + sleepEndMinute;
    }

    /**
     * Konstruktor mit Sleep Settings Provider (Standard-Android Logger)
     */
    public RHRCalculator(SleepSettingsProvider sleepSettingsProvider) {
        this(sleepSettingsProvider, new AndroidLogger());
    }

    /**
     * Konstruktor mit Standard-Werten
     */
    public RHRCalculator() {
        this(new DefaultSleepSettingsProvider(), new AndroidLogger());
    }

    /**
     * Calculate resting heart rate with strategy selection based on data quality
     * @param heartRateData List of HR data points
     * @return Resting heart rate in BPM, or -1 if cannot be calculated
     */
    public int calculateRHR(List<Map<String, String>> heartRateData) {
        // Strategies run in a fixed order: percentile, then sleep, then lowest stable periods. The
        // first acceptable result is returned.
        long startTime = System.currentTimeMillis();

        // Grundlegende Datenvalidierung
        if (heartRateData == null || heartRateData.size() < 100) {
            return -1;
        }

        // Schnelle Plausibilitätsprüfung
        int validEntries = 0;
        for (Map<String, String> entry : heartRateData) {
            try {
                // An entry counts only if both fields parse and the rate lies in 30..220. A
                // missing key makes the parse throw, and the entry is skipped.
                int hr = Integer.parseInt(entry.get("HEART_RATE"));
                Long.parseLong(entry.get("TIMESTAMP"));
                if (hr >= 30 && hr <= 220) {
                    validEntries++;
                }
            } catch (Exception e) {
                // Ignore invalid entries
            }
        }

        // Bei weniger als 70% gültigen Einträgen sofort abbrechen
        if (validEntries < heartRateData.size() * 0.7) {
            // At least 70% must be valid: with 200 entries, 140 valid ones pass and 139 return -1.
            return -1;
        }

        // Für große Datensätze Sample verwenden
        List<Map<String, String>> processingData = heartRateData;
        if (heartRateData.size() > LARGE_DATASET_THRESHOLD) {
            // With 25000 entries the step is 5, so every fifth entry is kept.
            processingData = createQuickSample(heartRateData, SAMPLE_SIZE);
            logger.debug("RHRCalculator", "Sampled from " + heartRateData.size() + " to " + processingData.size() + " records");
        }

        // Versuche verschiedene Strategien basierend auf Datenqualität
        int result = calculateRHRFromPercentile(processingData);
        // A percentile result above 70 BPM is discarded, not used as a fallback. If the sleep
        // strategy also gives -1, the stable-period result is returned as is, including -1.
        if (result != -1 && result <= 70) {
            long duration = System.currentTimeMillis() - startTime;
            logger.debug("RHRCalculator", "Percentile strategy completed in " + duration + "ms: " + result);
            return result;
        }

        result = calculateRHRFromSleep(processingData);
        if (result != -1) {
            long duration = System.currentTimeMillis() - startTime;
            logger.debug("RHRCalculator", "Sleep strategy completed in " + duration + "ms: " + result);
            return result;
        }

        // Fallback zur vollständigen Berechnung
        int fullResult = calculateRHRFromLowestStablePeriods(processingData);
        long duration = System.currentTimeMillis() - startTime;
        logger.debug("RHRCalculator", "Full calculation completed in " + duration + "ms: " + fullResult);
        return fullResult;
    }

    /**
     * Erstellt zeitbasierte Samples für große Datensätze
     * @param sourceData Ursprungsdaten
     * @param sampleSize Zielgröße
     * @return Gesampelte Daten
     */
    private List<Map<String, String>> createQuickSample(List<Map<String, String>> sourceData, int sampleSize) {
        // Always returns a new list, never the source itself; null gives an empty list.
        if (sourceData == null || sourceData.size() <= sampleSize) {
            return sourceData != null ? new ArrayList<>(sourceData) : new ArrayList<>();
        }

        List<Map<String, String>> sample = new ArrayList<>(sampleSize);
        // Step is at least 1 here because size exceeds sampleSize. With 12000 entries and 5000
        // wanted, step is 2 and the loop stops at index 9998 with 5000 entries.
        int step = sourceData.size() / sampleSize;

        for (int i = 0; i < sourceData.size() && sample.size() < sampleSize; i += step) {
            sample.add(sourceData.get(i));
        }

        return sample;
    }

    /**
     * Führt eine schnelle Datenvalidierung durch
     * @param heartRateData Zu prüfende Daten
     * @return true wenn Daten gültig sind
     */
    private boolean isValidHeartRateData(List<Map<String, String>> heartRateData) {
        if (heartRateData == null || heartRateData.size() < 100) {
            return false;
        }

        int validEntries = 0;
        for (Map<String, String> entry : heartRateData) {
            try {
                int hr = Integer.parseInt(entry.get("HEART_RATE"));
                Long.parseLong(entry.get("TIMESTAMP"));
                if (hr >= 30 && hr <= 220) { // Plausibler Bereich
                    validEntries++;
                }
            } catch (Exception e) {
                // Ignore invalid entries
            }
        }

        return validEntries >= heartRateData.size() * 0.7; // Mindestens 70% gültige Daten
    }

    /**
     * Calculate RHR using sleep data analysis
     * @param heartRateData List of heart rate data points
     * @return RHR in BPM or -1 if insufficient data
     */
    private int calculateRHRFromSleep(List<Map<String, String>> heartRateData) {
        // Validate sleep time configuration
        if (!isValidSleepTimeConfiguration()) {
            // An identical start and end, or a window under 180 minutes, returns -1 without
            // scanning the data.
            return -1;
        }

        List<Integer> sleepHRs = new ArrayList<>();
        Map<LocalDate, List<Integer>> nightlyHRs = new HashMap<>();

        // Process data in single pass
        for (Map<String, String> entry : heartRateData) {
            try {
                long epochSeconds = Long.parseLong(entry.get("TIMESTAMP"));
                int hr = Integer.parseInt(entry.get("HEART_RATE"));

                ZonedDateTime time = convertToUserTimezone(epochSeconds);
                LocalDate date = nightOf(time);

                if (isDuringSleepTime(time) && hr >= MIN_SLEEP_HR && hr <= MAX_SLEEP_HR) {
                    nightlyHRs.computeIfAbsent(date, k -> new ArrayList<>()).add(hr);
                }
            } catch (Exception e) {
                // Ignore invalid entries
            }
        }

        // Process each night's data
        for (List<Integer> nightlyData : nightlyHRs.values()) {
            // Nights with too few in-window readings are skipped entirely and add nothing to the
            // pool.
            if (nightlyData.size() >= Math.max(MIN_SLEEP_WINDOW_MINUTES, MIN_SLEEP_READINGS)) {
                Collections.sort(nightlyData);
                // Only the lowest quarter of each qualifying night is pooled; with 200 readings,
                // indices 0..49 are added.
                int quartileIndex = nightlyData.size() / 4;
                for (int i = 0; i < quartileIndex; i++) {
                    sleepHRs.add(nightlyData.get(i));
                }
            }
        }

        if (sleepHRs.isEmpty()) {
            return -1;
        }

        Collections.sort(sleepHRs);
        // For an even count this takes the upper middle value: 50 pooled values give index 25.
        return sleepHRs.get(sleepHRs.size() / 2); // Use median for accuracy
    }

    /**
     * Calculate RHR using lowest stable heart rate periods
     * @param heartRateData List of heart rate data points
     * @return RHR in BPM or -1 if insufficient data
     */
    private int calculateRHRFromLowestStablePeriods(List<Map<String, String>> heartRateData) {
        List<Integer> candidateRHRs = new ArrayList<>();
        List<Integer> currentPeriod = new ArrayList<>();
        long lastTimestamp = -1;

        // Sort by timestamp
        List<Map<String, String>> sortedData = new ArrayList<>(heartRateData);
        // Entries are processed in timestamp order so the gap to the previous reading can be
        // measured. Entries without a numeric timestamp are skipped, as in the loop below.
        sortedData.removeIf(entry -> {
            try {
                Long.parseLong(entry.get("TIMESTAMP"));
                return false;
            } catch (NumberFormatException e) {
                return true;
            }
        });
        sortedData.sort(Comparator.comparing(entry -> Long.parseLong(entry.get("TIMESTAMP"))));

        for (Map<String, String> entry : sortedData) {
            try {
                long timestamp = Long.parseLong(entry.get("TIMESTAMP"));
                int hr = Integer.parseInt(entry.get("HEART_RATE"));

                // Check for continuous data (max 5 minutes gap)
                boolean isContinuous = lastTimestamp != -1 && (timestamp - lastTimestamp) <= 300;
                // Stability is judged against the running median, not the previous reading. An
                // empty period accepts any value. The first entry always starts a new period
                // because lastTimestamp is still -1.
                boolean isStable = currentPeriod.isEmpty() || Math.abs(hr - getMedian(currentPeriod)) <= MAX_HR_DIFF_FOR_STABLE;

                // A gap over 300 seconds or a jump of more than 10 BPM closes the period. It
                // becomes a candidate only with at least 10 readings, and the reading that broke
                // it starts the next period.
                if (isContinuous && isStable) {
                    currentPeriod.add(hr);
                } else {
                    if (currentPeriod.size() >= 10) { // Minimum period length
                        candidateRHRs.add(getMedian(currentPeriod));
                    }
                    currentPeriod.clear();
                    currentPeriod.add(hr);
                }

                // Only updated for entries that parsed, so a skipped entry does not reset the gap
                // measurement.
                lastTimestamp = timestamp;
            } catch (Exception e) {
                // Ignore invalid entries
            }
        }

        // Add final period if valid
        if (currentPeriod.size() >= 10) {
            candidateRHRs.add(getMedian(currentPeriod));
        }

        if (candidateRHRs.isEmpty()) {
            return -1;
        }

        // Return the lowest stable RHR candidate
        Collections.sort(candidateRHRs);
        // The lowest period median wins, so one long calm stretch outweighs any number of higher
        // ones.
        return candidateRHRs.get(0);
    }

    /**
     * Calculate RHR using percentile approach (5th percentile)
     * @param heartRateData List of heart rate data points
     * @return RHR in BPM or -1 if insufficient data
     */
    private int calculateRHRFromPercentile(List<Map<String, String>> heartRateData) {
        List<Integer> allHRs = new ArrayList<>(heartRateData.size()/2);

        // Sammle alle HR-Werte in vernünftigem Bereich
        for (Map<String, String> entry : heartRateData) {
            try {
                int hr = Integer.parseInt(entry.get("HEART_RATE"));
                // These bounds are narrower than the 30..220 plausibility check in calculateRHR.
                if (hr >= 40 && hr <= 120) { // Rohe, vernünftige Grenzen
                    allHRs.add(hr);
                }
            } catch (Exception ignored) {}
        }

        if (allHRs.size() < 50) {
            return -1;
        }

        Collections.sort(allHRs);

        // 5. Perzentil als Schätzung für den niedrigsten ruhigen Ruhepuls
        int percentileIndex = (allHRs.size() * 5) / 100;
        // The index rounds down: 1000 values give index 50, and 50 values give index 2.
        return allHRs.get(percentileIndex);
    }

    /**
     * Calculate daily RHR values for each day in the dataset
     * @param heartRateData List of heart rate data points
     * @return Map of LocalDate to RHR value
     */
    public Map<LocalDate, Integer> calculateDailyRHR(List<Map<String, String>> heartRateData) {
        // Unlike calculateRHR, this method has no size or validity gate. A null list throws
        // NullPointerException.
        Map<LocalDate, List<Integer>> dailySleepHRs = new HashMap<>();

        // Group sleep heart rates by day
        for (Map<String, String> entry : heartRateData) {
            try {
                long epochSeconds = Long.parseLong(entry.get("TIMESTAMP"));
                int hr = Integer.parseInt(entry.get("HEART_RATE"));

                ZonedDateTime time = convertToUserTimezone(epochSeconds);
                LocalDate date = nightOf(time);

                // Only consider sleep time heart rates
                if (isDuringSleepTime(time) && hr >= MIN_SLEEP_HR && hr <= MAX_SLEEP_HR) {
                    dailySleepHRs.computeIfAbsent(date, k -> new ArrayList<>()).add(hr);
                }
            } catch (Exception e) {
                // Ignore invalid entries
            }
        }

        // Calculate RHR for each day that has sufficient data
        Map<LocalDate, Integer> dailyRHR = new TreeMap<>();

        // The HashMap is iterated in no particular order, but the TreeMap returns dates in
        // ascending order.
        for (Map.Entry<LocalDate, List<Integer>> entry : dailySleepHRs.entrySet()) {
            List<Integer> hrs = entry.getValue();
            // Days with fewer than 30 in-window readings are left out of the result map rather
            // than mapped to -1.
            if (hrs.size() >= 30) { // Minimum 30 readings for daily calculation
                Collections.sort(hrs);

                // Use 25th percentile for daily RHR (more robust than lowest value)
                int quartileIndex = hrs.size() / 4;
                // This is a single value at the lower quartile: 40 readings give index 10.
                dailyRHR.put(entry.getKey(), hrs.get(quartileIndex));
            }
        }

        return dailyRHR;
    }

    /**
     * Calculate median value of a list of numbers
     * @param values List of integer values
     * @return Median value or -1 if list is empty
     */
    public int getMedian(List<Integer> values) {
        if (values.isEmpty()) {
            return -1;
        }

        // The list is copied so that the caller's order is preserved. An even count returns the
        // upper middle: [60, 62, 64, 66] gives 64.
        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        return sorted.get(sorted.size() / 2);
    }

    /**
     * Validate sleep time configuration
     * @return true if configuration is valid
     */
    private boolean isValidSleepTimeConfiguration() {
        // Sleep end time cannot be the same as sleep start time
        if (sleepStartHour == sleepEndHour && sleepStartMinute == sleepEndMinute) {
            // Identical times are rejected instead of being read as a 24-hour window.
            return false;
        }

        // Check if sleep window is at least 3 hours (to ensure sufficient data)
        int startMinutes = sleepStartHour * 60 + sleepStartMinute;
        int endMinutes = sleepEndHour * 60 + sleepEndMinute;

        // Handle overnight sleep (e.g., 22:00 to 06:00)
        int sleepWindow;
        // If start is after end, the window crosses midnight: 22:00 to 06:00 gives 120 + 360 = 480
        // minutes.
        if (startMinutes > endMinutes) {
            sleepWindow = (24 * 60 - startMinutes) + endMinutes;
        } else {
            sleepWindow = endMinutes - startMinutes;
        }

        return sleepWindow >= MIN_SLEEP_WINDOW_MINUTES;
    }

    /**
     * Vereinfachte Validierungsmethode ohne User-String
     */
    public boolean isValidSleepTimeConfiguration(int startHour, int startMinute, int endHour, int endMinute) {
        // Sleep end time cannot be the same as sleep start time
        if (startHour == endHour && startMinute == endMinute) {
            // This applies the same rules as the private check, but to the given values instead of
            // the configured ones.
            return false;
        }

        // Check if sleep window is at least 3 hours
        int startMinutes = startHour * 60 + startMinute;
        int endMinutes = endHour * 60 + endMinute;

        // Handle overnight sleep (e.g., 22:00 to 06:00)
        int sleepWindow;
        if (startMinutes > endMinutes) {
            sleepWindow = (24 * 60 - startMinutes) + endMinutes;
        } else {
            sleepWindow = endMinutes - startMinutes;
        }

        return sleepWindow >= MIN_SLEEP_WINDOW_MINUTES; // 3 hours minimum
    }

    /**
     * Validiert die Schlaf-Konfiguration mit präzisierten Fehlermeldungen
     * @return String mit Validierungsergebnis
     */
    public String validateSleepConfiguration() {
        // Sleep end time cannot be the same as sleep start time
        if (sleepStartHour == sleepEndHour && sleepStartMinute == sleepEndMinute) {
            return "Sleep start and end times cannot be identical";
        }

        // Check if sleep window is at least 3 hours
        int startMinutes = sleepStartHour * 60 + sleepStartMinute;
        int endMinutes = sleepEndHour * 60 + sleepEndMinute;

        // Handle overnight sleep (e.g., 22:00 to 06:00)
        int sleepWindow;
        // The messages follow the same two rules as isValidSleepTimeConfiguration, so a "Valid"
        // message here matches a true result there.
        if (startMinutes > endMinutes) {
            sleepWindow = (24 * 60 - startMinutes) + endMinutes;
        } else {
            sleepWindow = endMinutes - startMinutes;
        }

        if (sleepWindow < MIN_SLEEP_WINDOW_MINUTES) { // 3 hours minimum
            return "Sleep window too short (" + sleepWindow + " minutes). Minimum: " + MIN_SLEEP_WINDOW_MINUTES + " minutes";
        }

        return "Valid sleep configuration: " + sleepWindow + " minutes";
    }

    /**
     * Prüft optimiert, ob eine Zeit im Schlafzeitfenster liegt
     */
    public boolean isDuringSleepTime(ZonedDateTime time) {
        int hour = time.getHour();
        int minute = time.getMinute();
        int currentMinutes = hour * 60 + minute;

        // Handle overnight sleep
        if (sleepStartTotalMinutes <= sleepEndTotalMinutes) {
            // Both ends are inclusive and only hour and minute are compared. For 22:00-06:00, both
            // 06:00:59 and 22:00 match, while 06:01 does not.
            return currentMinutes >= sleepStartTotalMinutes && currentMinutes <= sleepEndTotalMinutes;
        } else {
            return currentMinutes >= sleepStartTotalMinutes || currentMinutes <= sleepEndTotalMinutes;
        }
    }

    /**
     * The date on which the sleep window holding this time ends, so a window crossing midnight
     * keeps its evening and morning parts in one night.
     */
    private LocalDate nightOf(ZonedDateTime time) {
        return time.plusMinutes(1439 - sleepEndTotalMinutes).toLocalDate();
    }

    /**
     * Convert epoch seconds to user's timezone
     * @param epochSeconds Time in epoch seconds
     * @return ZonedDateTime in user's timezone
     */
    private ZonedDateTime convertToUserTimezone(long epochSeconds) {
        // Dates follow the device's default zone at call time, so the same data can group
        // differently after a zone change.
        try {
            // Use system default timezone
            return Instant.ofEpochSecond(epochSeconds)
                    .atZone(ZoneId.systemDefault());
        } catch (Exception e) {
            // Fallback to UTC if timezone conversion fails
            return Instant.ofEpochSecond(epochSeconds)
                    .atZone(ZoneId.of("UTC"));
        }
    }

    /**
     * Optimierter RHR-Algorithmus mit Sampling für große Datensätze
     * @param heartRateData Volle HR-Daten
     * @return RHR oder -1
     */
    public int calculateRHRForLargeDataset(List<Map<String, String>> heartRateData) {
        long startTime = System.currentTimeMillis();

        // Up to 20000 entries go straight to calculateRHR. Larger lists are cut to 5000 here
        // first, so calculateRHR does not sample them again.
        if (heartRateData == null || heartRateData.size() <= LARGE_DATASET_THRESHOLD) {
            return calculateRHR(heartRateData);
        }

        logger.debug("RHRCalculator", "Processing large dataset: " + heartRateData.size() + " records");

        // Für große Datensätze: Sample verwenden
        List<Map<String, String>> sampleData = createQuickSample(heartRateData, SAMPLE_SIZE);
        int result = calculateRHR(sampleData);

        long duration = System.currentTimeMillis() - startTime;
        logger.debug("RHRCalculator", "Large dataset processed in " + duration + "ms");

        return result;
    }

    /**
     * Erstellt ein Sample optimierter für Genauigkeit
     * @param sourceData Volle Datensätze
     * @param sampleSize Zielgröße
     * @return Repräsentatives Sample
     */
    public List<Map<String, String>> createDistributedSample(List<Map<String, String>> sourceData, int sampleSize) {
        List<Map<String, String>> sampleData = new ArrayList<>(sampleSize);

        // Returns a copy when no sampling is needed, never the source list.
        if (sourceData.size() <= sampleSize) {
            return new ArrayList<>(sourceData);
        }

        // Gleichmäßiges Sampling für bessere Repräsentativität
        int step = sourceData.size() / sampleSize;

        for (int i = 0; i < sourceData.size() && sampleData.size() < sampleSize; i += step) {
            sampleData.add(sourceData.get(i));
        }

        // Falls nicht genug Samples, fülle mit zufälligen nutzen
        if (sampleData.size() < sampleSize) {
            Random random = new Random();
            while (sampleData.size() < sampleSize) {
                int randomIndex = random.nextInt(sourceData.size());
                sampleData.add(sourceData.get(randomIndex));
            }
        }

        return sampleData;
    }

    /**
     * Erstellt ein zeitlich ausbalanciertes Sample
     * @param sourceData Volle Datensätze
     * @param sampleSize Zielgröße
     * @return Zeitlich ausgewogenes Sample
     */
    private List<Map<String, String>> createTimeAwareSample(List<Map<String, String>> sourceData, int sampleSize) {
        if (sourceData == null || sourceData.size() <= sampleSize) {
            return new ArrayList<>(sourceData);
        }

        logger.debug("RHRCalculator", "Creating time-aware sample from " + sourceData.size() + " records");

        // Gruppiere Daten nach Tag
        Map<LocalDate, List<Map<String, String>>> byDate = new TreeMap<>();
        for (Map<String, String> entry : sourceData) {
            try {
                long timestamp = Long.parseLong(entry.get("TIMESTAMP"));
                LocalDate date = Instant.ofEpochSecond(timestamp).atZone(ZoneId.systemDefault()).toLocalDate();
                byDate.computeIfAbsent(date, k -> new ArrayList<>()).add(entry);
            } catch (Exception e) {
                // Ignore invalid entries
            }
        }

        // Bestimme Samples pro Tag
        List<Map<String, String>> sample = new ArrayList<>();
        int remainingSampleSize = sampleSize;
        int totalDataPoints = sourceData.size();

        // Sammle Stichproben pro Tag
        for (Map.Entry<LocalDate, List<Map<String, String>>> entry : byDate.entrySet()) {
            List<Map<String, String>> dayData = entry.getValue();
            int dayDataSize = dayData.size();

            // Berechne Samplegröße für diesen Tag
            int daySampleSize = Math.max(1, (int)Math.round((double)dayDataSize / totalDataPoints * sampleSize));
            daySampleSize = Math.min(daySampleSize, remainingSampleSize);
            daySampleSize = Math.min(daySampleSize, dayDataSize);

            if (daySampleSize > 0) {
                // Gleichmäßiges Sampling innerhalb des Tages
                int step = Math.max(1, dayDataSize / daySampleSize);
                for (int i = 0; i < dayDataSize && sample.size() < sampleSize; i += step) {
                    sample.add(dayData.get(i));
                    if (sample.size() >= sampleSize) break;
                }
            }

            remainingSampleSize = sampleSize - sample.size();
            if (remainingSampleSize <= 0) break;
        }

        logger.debug("RHRCalculator", "Time-aware sample created: " + sample.size() + " records from " + byDate.size() + " days");
        return sample;
    }
}
