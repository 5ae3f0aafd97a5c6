package org.cydarel.paicalculator;

import java.util.List;
import java.util.Map;

/**
 * Interface for reporting progress and results of PAI calculations.
 */
public interface CalculationProgressListener {
    /**
     * Called when heart rate data has been loaded.
     * @param heartRates The loaded heart rate data
     */
    void onHeartRatesLoaded(List<Map<String, String>> heartRates);
    
    /**
     * Called when Resting Heart Rate (RHR) has been calculated.
     * @param result The calculated RHR result
     */
    void onRhrCalculated(RhrResult result);
    
    /**
     * Called when PAI calculations are complete.
     * @param paiData The calculated PAI data
     */
    void onPaiCalculated(List<Map<String, String>> paiData);
    
    /**
     * Called when all calculations are complete.
     * @param result The final calculation result containing all derived data
     */
    void onAllCalculationsComplete(CalculationResult result);
    
    /**
     * Called when an error occurs during calculation.
     * @param errorMessage The error message
     */
    void onError(String errorMessage);
    
    /**
     * Called when heart rate data has been stored.
     */
    void onHrStored();
    
    /**
     * Called when the full calculation process and storage is complete.
     */
    void onStorageComplete();
}
