package org.cydarel.paicalculator;

/**
 * Debug output of the calculators, so they can log without Android.
 */
public interface Logger {
    void debug(String tag, String message);
}
