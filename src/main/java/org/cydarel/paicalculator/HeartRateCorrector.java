/*
 * Repairs heart-rate values stored as negative numbers by adding 256, editing each row map in
 * place.
 */
package org.cydarel.paicalculator;

import java.util.List;
import java.util.Map;

public class HeartRateCorrector {
    public HeartRateCorrector() {
    }

    public void correctHeartRateRollover(List<Map<String, String>> heartRates) {
        for (Map<String, String> heartRate : heartRates) {
            String hrValueString = heartRate.get("HEART_RATE");
            int hrValue = Integer.parseInt(hrValueString);
            if (hrValue < 0) {
                // Example: -56 becomes 200; a null or non-numeric value makes parseInt throw.
                hrValue = hrValue + 256;
                heartRate.put("HEART_RATE", String.valueOf(hrValue));
            }
        }
    }
}
