/*
 * Holds a summary's three RHR values, copied field by field at construction, together with a
 * per-date RHR map and an overall RHR; the map reference is kept as passed in.
 */
package org.cydarel.paicalculator;

import java.time.LocalDate;
import java.util.Map;

/**
 * Result data structure for string-based RHR calculation
 */
public class RhrResult {
    public final int lastWeekRHR;
    public final int lastMonthRHR;
    public final int currentBaselineRHR;
    public final Map<LocalDate, Integer> dailyRHR;
    public final int overallRHR;

    public RhrResult(RHRService.RHRSummary summary, Map<LocalDate, Integer> dailyRHR, int overallRHR) {
        this.lastWeekRHR = summary.lastWeekRHR;
        this.lastMonthRHR = summary.lastMonthRHR;
        this.currentBaselineRHR = summary.currentBaselineRHR;
        this.dailyRHR = dailyRHR;
        this.overallRHR = overallRHR;
    }
}
