/*
 * Plays stage 1 with a single hit, then moves the stage clock back so results open, and checks the
 * score and combo sum that are shown and saved. Continuing goes to the menu; a second round on
 * stage 0 takes the second results row and quits. It calls Game.start itself.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 11: stage clear after 190 s of play. */
class StageClearTest {
    @Test
    void stageClearShowsAndSavesScoreAndComboSumThenContinuesOrQuits() throws Exception {
        Game.start();
        Game.play(1);
        Game.awaitLane(3, 8, 27);
        Game.key('2');
        // Shifting the start 190000 ms back makes the next pass see 190 s of play.
        Game.set("stageStartMillis", System.currentTimeMillis() - 190000);
        Game.awaitState(Game.RESULTS);
        // painted waits for the game loop's pass, which saves the records, to end.
        List<String> shown = Game.painted();
        assertTrue(shown.containsAll(List.of("战役得点数: 100", "最大连击数: 1")), shown.toString());
        int[] records = Game.records();
        // Indexes 2 and 3 hold record ids 3 and 4.
        assertEquals(100, records[2]);
        assertEquals(1, records[3]);
        assertNull(Game.object("secondPlayer"));
        Game.key('5');
        Game.awaitState(Game.MAIN_MENU);

        Game.play(0);
        Game.set("stageStartMillis", System.currentTimeMillis() - 190000);
        Game.awaitState(Game.RESULTS);
        // Down one row, then fire quits.
        Game.key('8');
        Game.key('5');
        Game.awaitQuit();
    }
}
