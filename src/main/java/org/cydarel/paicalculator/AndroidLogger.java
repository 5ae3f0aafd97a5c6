package org.cydarel.paicalculator;

import android.util.Log;

/**
 * Writes the calculators' debug output to android.util.Log.
 */
public class AndroidLogger implements Logger {
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
