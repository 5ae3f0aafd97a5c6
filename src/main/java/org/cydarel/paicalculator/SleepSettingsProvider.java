package org.cydarel.paicalculator;

/**
 * Interface for providing sleep time configuration.
 */
public interface SleepSettingsProvider {
    
    /**
     * Get the start hour of sleep time (24-hour format)
     * @return hour (0-23)
     */
    int getSleepStartHour();
    
    /**
     * Get the start minute of sleep time
     * @return minute (0-59)
     */
    int getSleepStartMinute();
    
    /**
     * Get the end hour of sleep time (24-hour format)
     * @return hour (0-23)
     */
    int getSleepEndHour();
    
    /**
     * Get the end minute of sleep time
     * @return minute (0-59)
     */
    int getSleepEndMinute();
}
