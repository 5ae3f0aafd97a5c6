/*
 * Implements SleepSettingsProvider by forwarding each of its four getters to the matching static
 * getter on SleepSettingsActivity, reading them at every call rather than caching.
 */
package org.cydarel.paicalculator;

public class DefaultSleepSettingsProvider implements SleepSettingsProvider {
    @Override
    public int getSleepStartHour() {
        return SleepSettingsActivity.getSleepStartHour();
    }

    @Override
    public int getSleepStartMinute() {
        return SleepSettingsActivity.getSleepStartMinute();
    }

    @Override
    public int getSleepEndHour() {
        return SleepSettingsActivity.getSleepEndHour();
    }

    @Override
    public int getSleepEndMinute() {
        return SleepSettingsActivity.getSleepEndMinute();
    }
}
