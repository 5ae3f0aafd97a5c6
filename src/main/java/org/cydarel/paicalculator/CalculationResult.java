package org.cydarel.paicalculator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data structure for returning calculation results.
 * Contains all calculated data including PAI values, RHR data, and heart rate data.
 */
public class CalculationResult {
    /**
     * All fields are public and mutable. The collections start empty rather than null, and the int
     * fields default to 0 until set.
     */
    public List<Map<String, String>> rollingPAI = new ArrayList<>(); // Calculated PAI results
    public Map<LocalDate, Integer> dailyRHR = new HashMap<>(); // Daily RHR values by date
    public List<Map<String, String>> heartRates = new ArrayList<>(); // Heart rate data
    public int rhrValue = 0; // Current RHR value
    public int lastWeekRHR = 0; // Last week's RHR value
    public int lastMonthRHR = 0; // Last month's RHR value
    public int currentBaselineRHR = 0; // Current baseline RHR
    public List<String> errorMessages = new ArrayList<>(); // Any error messages generated during calculation
}
