/*
 * Builds one fixed list of alert sentences and sentence fragments, used between the parts of alert
 * text that come from the alert XML, and hands that list to the cache warmer. The entries are
 * grouped by alert type, but the groups are only comments: the caller gets one flat list in the
 * order of the add calls, with no way to tell which group an entry came from. prewarmAll is the
 * only caller shown, and it passes every entry to TTSCacheWarmer.prewarmPhrases. Each string is
 * passed exactly as written, with its capitals, commas and closing punctuation.
 */
package com.norvirex.easaddon.tts;

import com.norvirex.easaddon.EASAddon;

import java.util.ArrayList;
import java.util.List;

/**
 * List of static phrases that are added between the dynamic phrases
 * parsed from alert XML.
 */
public class TTSStaticPhrases {

    /**
     * Returns ALL static phrases that may be used in full alert texts.
     */
    public static List<String> getAllStaticPhrases() {
        // A new ArrayList is built on every call, so a caller that changes the returned list does
        // not affect later calls or prewarmAll.
        List<String> phrases = new ArrayList<>();

        // --- Tornado Warning ---
        phrases.add("To repeat, a large, extremely dangerous, and potentially deadly tornado is on the ground.");
        // Some entries repeat words from others, such as TAKE COVER NOW here and in the entries
        // below. Each one is still a separate string, because the whole string is what gets passed
        // on.
        phrases.add("To protect your life, TAKE COVER NOW!");
        phrases.add("Move to an interior room on the lowest floor of a sturdy building.");
        phrases.add("Avoid windows.");
        phrases.add("If in a mobile home, a vehicle, or outdoors, move to the closest substantial shelter and protect yourself from flying debris.");
        phrases.add("TAKE COVER NOW!");
        phrases.add("Move to a basement or an interior room on the lowest floor of a sturdy building.");
        phrases.add("This is a PARTICULARLY DANGEROUS SITUATION. TAKE COVER NOW!");
        
        // --- SPC Tornado Warning sections ---
        phrases.add("HAZARD, Deadly tornado.");
        // The section labels HAZARD, SOURCE and IMPACT stay inside the string together with their
        // trailing comma. The label and the sentence after it make up one entry, not two.
        phrases.add("HAZARD, Damaging tornado.");
        phrases.add("SOURCE, Weather spotters confirmed tornado.");
        phrases.add("SOURCE, Radar confirmed tornado.");
        phrases.add("SOURCE, Radar indicated rotation.");
        phrases.add("IMPACT, You are in a life-threatening situation.");
        // Entries with no label, like this one, follow their IMPACT line as separate strings
        // rather than being joined to it.
        phrases.add("Flying debris may be deadly to those caught without shelter.");
        phrases.add("Mobile homes will be destroyed.");
        phrases.add("Considerable damage to homes, businesses, and vehicles is likely and complete destruction is possible.");
        phrases.add("IMPACT, Flying debris will be dangerous to those caught without shelter.");
        phrases.add("Mobile homes will be damaged or destroyed.");
        phrases.add("Damage to roofs, windows, and vehicles will occur.");
        phrases.add("Tree damage is likely.");
        
        // Tornado descriptions
        phrases.add("a confirmed large and extremely dangerous tornado");
        // These are lowercase fragments that start with "a" and have no closing punctuation. They
        // are meant to sit inside a longer sentence, unlike the full sentences around them.
        phrases.add("a large and destructive tornado");
        phrases.add("a confirmed large and dangerous tornado");
        phrases.add("a confirmed tornado");
        phrases.add("a severe thunderstorm capable of producing a tornado");
        // The shortest fragment comes last in this group. Nothing here depends on the order,
        // because every entry is added whatever its length.
        phrases.add("a tornado");

        // These two sentences have no heading of their own and come after the tornado
        // descriptions. They are added like every other entry.
        phrases.add("This is an EXTREMELY DANGEROUS SITUATION.");
        phrases.add("For your protection, move to an interior room on the lowest floor of a building.");

        // --- Severe Thunderstorm ---
        phrases.add("These storms have the potential to cause serious injury and significant property damage.");
        phrases.add("Remain alert for a possible tornado!");
        phrases.add("Tornadoes can develop quickly from severe thunderstorms.");

        // --- SPC Severe Thunderstorm sections ---
        phrases.add("SOURCE, Trained weather spotters reported large hail and damaging winds.");
        phrases.add("SOURCE, Trained weather spotters reported large hail.");
        phrases.add("SOURCE, Trained weather spotters reported damaging winds.");
        phrases.add("SOURCE, Radar indicated.");
        // This is the same string as the tornado IMPACT line above, so the list holds it twice.
        phrases.add("IMPACT, Flying debris will be dangerous to those caught without shelter.");
        phrases.add("Mobile homes will be heavily damaged.");
        phrases.add("Expect considerable damage to roofs, windows, and vehicles.");
        phrases.add("Extensive tree damage and power outages are likely.");
        phrases.add("IMPACT, People and animals outdoors will be injured.");
        phrases.add("Expect hail damage to roofs, siding, windows, and vehicles.");
        phrases.add("Expect considerable tree damage.");
        phrases.add("Wind damage is also likely to mobile homes, roofs, and outbuildings.");
        phrases.add("IMPACT, Hail damage to vehicles is expected.");
        phrases.add("Expect wind damage to roofs, siding, and trees.");

        // --- SPC Combined statements ---
        phrases.add("A CONSIDERABLE DESTRUCTIVE STORM THREAT.");

        // --- Hurricane Warning ---
        phrases.add("A Hurricane Warning means hurricane-force winds are expected somewhere within this area.");
        phrases.add("Structural damage to sturdy buildings, some with complete roof and wall failures.");
        phrases.add("Complete destruction of mobile homes.");
        phrases.add("Damage greatly accentuated by large airborne projectiles.");
        phrases.add("Locations may be uninhabitable for weeks or months.");
        phrases.add("Numerous large trees snapped or uprooted.");
        phrases.add("Many roads impassable from large debris.");
        phrases.add("Widespread power and communications outages.");
        phrases.add("TAKE SHELTER IMMEDIATELY IN AN INTERIOR ROOM.");

        // --- Major Hurricane ---
        phrases.add("Severe structural damage likely.");
        phrases.add("Flying debris extremely dangerous.");
        phrases.add("Extended power outages expected.");
        phrases.add("Many trees snapped or uprooted.");
        phrases.add("Roads impassable from debris.");
        phrases.add("Move immediately to an interior room on the lowest floor of a sturdy building.");

        // --- Hurricane ---
        phrases.add("Some structural damage expected.");
        phrases.add("Dangerous flying debris possible.");
        phrases.add("Power outages likely.");
        phrases.add("Trees may be snapped or uprooted.");
        // This is the same text as the tornado instruction near the top of the list, so it also
        // appears twice.
        phrases.add("Move to an interior room on the lowest floor of a sturdy building.");

        // --- Tropical Storm Warning ---
        phrases.add("A Tropical Storm Warning means tropical storm-force winds are expected somewhere within this area.");
        phrases.add("Minor structural damage possible.");
        phrases.add("Tree damage likely.");
        phrases.add("Power outages possible.");
        phrases.add("Remain indoors in a sturdy structure.");
        phrases.add("Stay away from windows.");

        // --- Hurricane/Tropical statements ---
        phrases.add("Extremely dangerous winds will cause catastrophic damage.");
        phrases.add("Complete destruction of structures possible.");
        phrases.add("Flying debris will be deadly.");
        phrases.add("Power outages lasting weeks to months.");
        phrases.add("All preparations should be rushed to completion IMMEDIATELY.");
        phrases.add("If evacuation is recommended, leave NOW.");

        phrases.add("Damaging winds capable of destroying structures.");
        phrases.add("Life-threatening storm surge flooding.");
        phrases.add("Dangerous debris becoming airborne projectiles.");
        phrases.add("Hurricane preparedness activities should be rushed to completion.");
        phrases.add("Secure loose objects, seek substantial shelter, and monitor for further updates.");

        phrases.add("Strong winds capable of downing trees and power lines.");
        phrases.add("Heavy rainfall causing flooding.");
        phrases.add("Isolated tornadoes possible.");
        phrases.add("Tropical storm preparedness activities should be completed.");
        phrases.add("Secure loose objects and seek shelter in a sturdy structure.");

        // --- Hurricane/Tropical headers ---
        phrases.add("PRECAUTIONARY/PREPAREDNESS ACTIONS,");
        // Header entries end in a comma or a period, and the POTENTIAL IMPACTS lines use a colon.
        // That punctuation is part of each string as passed on.
        phrases.add("HURRICANE WARNING IN EFFECT.");
        phrases.add("TROPICAL STORM WARNING IN EFFECT.");
        phrases.add("HURRICANE WATCH IN EFFECT.");
        phrases.add("TROPICAL STORM WATCH IN EFFECT.");
        phrases.add("POTENTIAL IMPACTS: Devastating to Catastrophic.");
        phrases.add("POTENTIAL IMPACTS: Devastating.");
        phrases.add("POTENTIAL IMPACTS: Significant.");
        phrases.add("POTENTIAL IMPACTS: Limited to Moderate.");

        // The returned size counts entries, not distinct strings, because of the repeated lines
        // noted above.
        return phrases;
    }

    /**
     * Pre-warm all static phrases on the TTS server.
     */
    public static void prewarmAll() {
        // Each call builds a fresh list through getAllStaticPhrases, so calling this again sends
        // the same entries again.
        List<String> phrases = getAllStaticPhrases();
        // The logged count includes the repeated entries.
        EASAddon.LOGGER.info("[TTS-Static] Pre-warming {} static phrases on TTS server", phrases.size());
        TTSCacheWarmer.prewarmPhrases(phrases);
    }
}
