/*
 * Drives one recorded tornado through the game's command script and checks its damage survey from
 * both sides: the track listing, starting a survey, its result, stopping and restarting it, and
 * what the other player sees. Game.run keeps player and storm state between calls, so the four
 * blocks must run in this order, and each returns the printed output that the assertions search.
 */
package com.norvirex.easaddon.survey;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Game;

import org.junit.jupiter.api.Test;

/** A recorded tornado's damage survey, seen by its surveyor and another player. */
class SurveyTest {

    @Test
    void tornadoIsRecordedSurveyedAndEndsWhenTheSurveyorLeaves() {
        String out = Game.run("storm add 0 110000 0");
        // Pulls the numeric storm id out of the "storm N added" line; if that line were missing,
        // the whole output would come back unchanged.
        String id = out.replaceAll("(?s).*storm (\\d+) added.*", "$1");
        // Stage 3, 160 mph and width 40 set the peak and the maximum width that the listing
        // reports, and the removal followed by 20 ticks lets the track show as ENDED before anyone
        // joins.
        out = Game.run("storm set " + id + " stage 3", "storm set " + id + " windspeed 160", "storm set " + id + " width 40",
                "storm set " + id + " velocity 2 0 0", "tick 200", "storm remove " + id, "tick 20",
                "join Watcher11", "join Surveyor11", "/survey");
        assertTrue(out.contains("Tornado " + id + " - peak 160 mph, max width 40, path 360 blocks, 10 points ENDED"), out);

        out = Game.run("/survey start " + id, "/survey result");
        assertTrue(out.contains("Damage survey of tornado §e" + id + " §astarted"), out);
        assertTrue(out.contains("[net] easaddon:survey_update to Watcher11: no client attached"), out);
        assertTrue(out.matches("(?s).*Damage points: [1-9].*Debarked trees \\(EF-3\\+\\): [1-9].*"), out);
        assertTrue(out.contains("Highest wind reached: 160 mph"), out);

        // Stopping and then starting again shows the ended message, and the new survey's surveyor
        // tag appears in the listing Watcher11 sees.
        out = Game.run("/survey stop", "/survey start " + id, "switch Watcher11", "/survey");
        assertTrue(out.contains("Damage survey of tornado §e" + id + " §7ended."), out);
        assertTrue(out.contains("[surveyed by Surveyor11]"), out);

        out = Game.run("leave Surveyor11", "/survey", "/survey start 987654321", "leave Watcher11", "switch Dev");
        // When Surveyor11 leaves, Watcher11 is told the survey ended with a disconnect note, and
        // the surveyed-by tag disappears from the next listing.
        assertTrue(out.contains("[chat to Watcher11] §eSurveyor11§7's damage survey of tornado §e" + id + " §7ended. §8(disconnected)"), out);
        assertFalse(out.contains("surveyed by Surveyor11"), out);
        assertTrue(out.contains("[error to Watcher11] No recorded tornado with ID 987654321."), out);
    }
}
