/*
 * Static facade over ServerConfig and ClientConfig: getters read their fields or helpers on each
 * call and setters forward straight to them, so nothing is cached here. Radar, cyclone naming and
 * all setters go to ServerConfig; in-game time, alert volume and debug go to ClientConfig. Its own
 * CycloneNamingMode enum mirrors the server one and converts in both directions.
 */
package com.norvirex.easaddon;

import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.config.ServerConfig;

import java.util.List;
import java.util.Map;

/**
 * Configuration handler for the EAS Addon.
 * 
 * Delegates to ServerConfig and ClientConfig for actual configuration storage.
 */
public class Config {
    // ====================
    // Radar Configuration
    // ====================
    public static int getRadarDetectionRange() {
        // Reads the field directly, so the value is whatever ServerConfig last stored, with no
        // range check applied here.
        return ServerConfig.radarDetectionRange;
    }
    
    public static double getRadarDetectionRangeSquared() {
        return ServerConfig.getRadarDetectionRangeSquared();
    }

    public static int getRadarDisplayRange() {
        return ServerConfig.radarDisplayRange;
    }
    
    // ====================
    // Display Configuration
    // ====================
    public static boolean useIngameTime() {
        return ClientConfig.useIngameTime;
    }
    
    // ====================
    // Cyclone Naming Configuration
    // ====================
    public enum CycloneNamingMode {
        AUTOMATIC, MANUAL, DISABLED;
        
        public static CycloneNamingMode fromServerConfig(ServerConfig.CycloneNamingMode mode) {
            // The switch names every constant with no default, so a constant added to
            // ServerConfig.CycloneNamingMode stops this compiling until it is mapped; a null mode
            // throws NullPointerException.
            return switch (mode) {
                case AUTOMATIC -> AUTOMATIC;
                case MANUAL -> MANUAL;
                case DISABLED -> DISABLED;
            };
        }
        
        public ServerConfig.CycloneNamingMode toServerConfig() {
            // Same one-to-one mapping in reverse; setCycloneNamingMode depends on it to store the
            // chosen mode.
            return switch (this) {
                case AUTOMATIC -> ServerConfig.CycloneNamingMode.AUTOMATIC;
                case MANUAL -> ServerConfig.CycloneNamingMode.MANUAL;
                case DISABLED -> ServerConfig.CycloneNamingMode.DISABLED;
            };
        }
    }
    
    public static CycloneNamingMode getCycloneNamingMode() {
        return CycloneNamingMode.fromServerConfig(ServerConfig.cycloneNamingMode);
    }
    
    public static Map<Character, List<String>> getCycloneNamePool() {
        // Returns the same map object ServerConfig holds, not a copy, so callers see later changes
        // ServerConfig makes to it.
        return ServerConfig.cycloneNamePool;
    }
    
    public static List<String> getNamesForLetter(char letter) {
        return ServerConfig.getNamesForLetter(letter);
    }
    
    public static char getLetterForIndex(int index) {
        return ServerConfig.getLetterForIndex(index);
    }
    
    // ====================
    // Sound Configuration
    // ====================
    public static float getAlertVolume() {
        return ClientConfig.getAlertVolume();
    }
    
    // ====================
    // Debug Configuration
    // ====================
    public static boolean isDebugDisabled() {
        return ClientConfig.isDebugDisabled();
    }
    
    // ====================
    // UI Adapter Methods
    // ====================

    public static void setRadarDetectionRange(int value) {
        ServerConfig.setRadarDetectionRange(value);
    }

    public static void setRadarDisplayRange(int value) {
        ServerConfig.setRadarDisplayRange(value);
    }
    
    /**
     * The mode must be non-null, because toServerConfig is called on it before anything reaches
     * ServerConfig.
     */
    public static void setCycloneNamingMode(CycloneNamingMode mode) {
        ServerConfig.setCycloneNamingMode(mode.toServerConfig());
    }
    
    public static void setNamesForLetter(char letter, List<String> names) {
        ServerConfig.setNamesForLetter(letter, names);
    }
    
    public static void addNameToLetter(char letter, String name) {
        ServerConfig.addNameToLetter(letter, name);
    }
    
    public static void removeNameFromLetter(char letter, String name) {
        ServerConfig.removeNameFromLetter(letter, name);
    }
}
