/*
 * Derives resting heart rate figures for the last 7 and 30 days from timestamped heart rate maps
 * and bundles them with a baseline in an RHRSummary. Each window keeps the entries whose
 * TIMESTAMP, parsed as epoch seconds, is no older than the cutoff, and hands them to a fresh
 * RHRCalculator. A -1 from the calculator marks a window without enough data. The baseline reruns
 * both window calculations and keeps the lower usable value.
 */
package org.cydarel.paicalculator;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Dedizierter Service für die Berechnung und Bereitstellung von Ruheherzfrequenz-Daten
 */
public class RHRService {

    /**
     * Represents RHR data for different time periods
     */
    public static class RHRSummary {
        public final int lastWeekRHR;
        public final int lastMonthRHR;
        public final int currentBaselineRHR;

        public RHRSummary(int lastWeekRHR, int lastMonthRHR, int currentBaselineRHR) {
            this.lastWeekRHR = lastWeekRHR;
            this.lastMonthRHR = lastMonthRHR;
            this.currentBaselineRHR = currentBaselineRHR;
        }

        /**
         * Calculate deviation from baseline in BPM
         * @return Difference between last week RHR and baseline (negative = better)
         */
        public int getDeviationFromBaseline() {
            // If either value is -1 there is nothing to compare, so the result is 0 rather than a
            // difference; for example, week 62 and baseline 58 give +4.
            return (lastWeekRHR != -1 && currentBaselineRHR != -1)
                    ? lastWeekRHR - currentBaselineRHR
                    : 0;
        }
    }

    /**
     * Berechnet benötigte RHR-Werte aus HR-Daten
     * @param heartRateData Liste der Herzfrequenz-Daten
     * @return Strukturiertes RHR-Ergebnisobjekt
     */
    public RHRSummary calculateRHRSummary(List<Map<String, String>> heartRateData) {
        // RHRCalculator.calculateRHR also rejects lists under 100 entries, so this returns an all
        // -1 summary before doing any filtering.
        if (heartRateData == null || heartRateData.size() < 100) {
            return new RHRSummary(-1, -1, -1);
        }

        int lastWeekRHR = calculateLastWeekRHR(heartRateData);
        int lastMonthRHR = calculateLastMonthRHR(heartRateData);
        // The baseline repeats both window calculations, so each window is filtered and evaluated
        // twice per summary.
        int currentBaselineRHR = calculateSimpleBaselineRHR(heartRateData);

        return new RHRSummary(lastWeekRHR, lastMonthRHR, currentBaselineRHR);
    }

    public int calculateLastWeekRHR(List<Map<String, String>> data) {
        List<Map<String, String>> lastWeekData = filterToLastDays(data, 7);
        return calculateRHRStandard(lastWeekData);
    }

    public int calculateLastMonthRHR(List<Map<String, String>> data) {
        List<Map<String, String>> lastMonthData = filterToLastDays(data, 30);
        return calculateRHRStandard(lastMonthData);
    }

    private int calculateSimpleBaselineRHR(List<Map<String, String>> data) {
        int lastWeek = calculateLastWeekRHR(data);
        int lastMonth = calculateLastMonthRHR(data);

        // A -1 window is ignored; with week 64 and month 60 the baseline is 60.
        if (lastWeek == -1 && lastMonth == -1) return -1;
        if (lastWeek == -1) return lastMonth;
        if (lastMonth == -1) return lastWeek;

        return Math.min(lastWeek, lastMonth);
    }

    private List<Map<String, String>> filterToLastDays(List<Map<String, String>> data, int days) {
        // The cutoff is in epoch seconds and depends on the current time; entries whose TIMESTAMP
        // cannot be parsed are dropped.
        long cutoff = ZonedDateTime.now().minusDays(days).toEpochSecond();
        return data.stream()
                .filter(e -> {
                    try {
                        long timestamp = Long.parseLong(e.get("TIMESTAMP"));
                        return timestamp >= cutoff;
                    } catch (Exception ex) {
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    private int calculateRHRStandard(List<Map<String, String>> heartRateData) {
        // Each call builds a calculator with default sleep settings and logger; it returns -1 when
        // the filtered list has fewer than 100 entries or under 70% plausible readings.
        RHRCalculator rhrCalculator = new RHRCalculator();
        return rhrCalculator.calculateRHR(heartRateData);
    }
}
