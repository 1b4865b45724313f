import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 10, and the rules of hits, misses and damage. */
class PlayTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void backToMenu() {
        Game.toMenu();
    }

    @Test
    void elementaryStagePlaysItsChartWithHitsAndMisses() {
        Game.play(0);
        assertEquals(Player.STARTED, ((Player) Game.object("firstPlayer")).getState());
        // Stage 0 opens with a note for key 6 at 0 s and one for key 3 at 2 s.
        Game.awaitLane(11, 8, 27);
        Game.key('6');
        assertEquals(100, Game.get("score"));
        assertEquals(1, Game.get("comboSum"));
        Game.awaitLane(6, -100, -1);
        assertEquals(0, Game.get("score"));
        // The hit takes 2 and the missed note for key 3 adds 2. Key 6's other lane had no note, but
        // with the hit note in the window that press was no stray.
        assertEquals(10 - 2 + 2, Game.get("damage"));

        // 89 s into the chart the first note rests and no note is near the hit zone; at 90 s of
        // play the chart starts over and that note comes in again.
        long moved = System.currentTimeMillis() - 89000;
        Game.set("songStartMillis", moved);
        Game.awaitLane(11, 128, 128);
        Game.await("the chart restarts", () -> Game.get("songStartMillis") > moved + 89000, 5000);
        Game.awaitLane(11, 8, 121);
    }

    @Test
    void soundKeyStopsAndRestartsTheMusic() {
        Game.play(1);
        Player music = (Player) Game.object("secondPlayer");
        Game.key('#');
        assertTrue(music.getState() < Player.STARTED);
        Game.key('#');
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    void hitWrongKeyAndKeyWithNoNote() {
        Game.play(1);
        // No note is in the hit window yet: key 1 finds none on either of its two lanes.
        Game.key('1');
        assertEquals(12, Game.get("damage"));
        assertEquals(0, Game.get("score"));

        // A hit takes 2 from the damage, below 0 is 0, and the same note scores once.
        Game.set("damage", 0);
        Game.awaitLane(3, 8, 27);
        synchronized (Game.screen) {
            Game.key('2');
            Game.key('2');
        }
        assertEquals(100, Game.get("score"));
        assertEquals(1, Game.get("comboSum"));
        Game.await("damage stops at 0", () -> Game.get("damage") == 0, 1000);

        // Key 1 while the note for key 6 is in the window: a wrong key, and none on lanes 1 and 2.
        Game.awaitLane(11, 8, 27);
        synchronized (Game.screen) {
            // Between two passes of the game loop, before paint shows the cross and clears it.
            Game.key('1');
            assertEquals(1, Game.get("missFlash"));
        }
        assertEquals(0, Game.get("score"));
        assertEquals(3, Game.get("damage"));
        assertEquals(0, Game.get("combo"));

        // Seconds after the hit on lane 3, its flag no longer excuses a wrong key on lane 4.
        Game.awaitLane(4, 8, 27);
        synchronized (Game.screen) {
            long score = Game.get("score");
            Game.key('1');
            assertEquals(score - 100, Game.get("score"));
        }

        // A hit on lane 10, while lane 9 of the same key has no note, costs no stray press.
        Game.awaitLane(10, 8, 27);
        synchronized (Game.screen) {
            long damage = Game.get("damage");
            Game.key('5');
            assertEquals(damage - 2, Game.get("damage"));
        }
    }

    @Test
    void noteThatPassesUnhitIsChargedOnce() {
        Game.play(1);
        Game.awaitLane(3, -100, -1);
        assertEquals(-100, Game.get("score"));
        assertEquals(11, Game.get("damage"));
        Game.awaitLane(3, -50, -30);
        assertEquals(-100, Game.get("score"));
        assertEquals(11, Game.get("damage"));
    }
}
