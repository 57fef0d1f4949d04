package com.norvirex.easaddon;

import com.norvirex.easaddon.config.ClientConfig;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.world.level.Level;

/**
 * Helper class for getting formatted time strings for alert display.
 * Handles both in-game time and real-world time based on config settings.
 */
public class AlertTimeHelper {
    
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");
    
    /**
     * Get the current time formatted as HH:mm
     * Uses in-game time if config option is enabled, otherwise real-world time.
     * 
     * @param level The world level (used for in-game time)
     * @return Formatted time string (e.g., "14:35")
     */
    public static String getFormattedTime(Level level) {
        if (Config.useIngameTime()) {
            return getIngameTimeFromLevel(level);
        } else {
            return getRealWorldTime();
        }
    }
    
    /**
     * Get real-world time formatted as HH:mm
     * 
     * @return Formatted time string (e.g., "14:35")
     */
    public static String getRealWorldTime() {
        return LocalTime.now().format(TIME_FORMAT);
    }
    
    /**
     * Get in-game Minecraft time formatted as HH:mm
     * Converts Minecraft ticks to 24-hour time.
     * 
     * In Minecraft:
     * - 0 ticks = 6:00 AM (sunrise)
     * - 6000 ticks = 12:00 PM (noon)
     * - 12000 ticks = 6:00 PM (sunset)
     * - 18000 ticks = 12:00 AM (midnight)
     * 
     * @param level The world level
     * @return Formatted time string (e.g., "14:35")
     */
    public static String getIngameTimeFromLevel(Level level) {
        // With no level, this silently returns wall-clock time, so the caller cannot tell which
        // clock produced the string.
        if (level == null) {
            return getRealWorldTime(); // Fallback to real time if level is null
        }
        
        // Get time of day (0-23999 ticks)
        long dayTime = level.getDayTime() % 24000;
        
        // Convert from Minecraft ticks to 24-hour time
        // Minecraft day starts at 6:00 AM (t=0)
        // Add 6000 ticks to align with real-world midnight (t=0 = 00:00)
        int hours = (int) ((dayTime / 1000 + 6) % 24);
        // 1000 ticks make one hour, so each tick is 60/1000 of a minute. For example, dayTime
        // 13500 gives hours (13 + 6) % 24 = 19 and minutes 500 * 60 / 1000 = 30, so "19:30". 18000
        // gives "00:00".
        int minutes = (int) ((dayTime % 1000) * 60 / 1000);
        
        // The zero padding matches TIME_FORMAT, so both clocks produce the same HH:mm shape.
        return String.format("%02d:%02d", hours, minutes);
    }
    
    /**
     * Get the alert volume from config
     */
    public static float getAlertVolume() {
        return ClientConfig.getAlertVolume();
    }
}
