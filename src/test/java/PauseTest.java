import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 9: pause with 9, and the paused time that the chart and the stage clock leave out. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PauseTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @Test
    @Order(1)
    void pausedTimeAddsUpAndANewGameStartsWithoutIt() {
        Game.play(1);
        long paused = pause() + pause();
        // Each pause counts with 100 ms more; the test's own measure of a pause is the longer.
        long counted = Game.get("pauseDuration");
        assertTrue(counted > paused + 100 && counted <= paused + 200, counted + " for " + paused);
        Game.toMenu();
        Game.play(1);
        assertEquals(0, Game.get("pauseDuration"));
        Game.toMenu();
    }

    private static long pause() {
        long from = System.currentTimeMillis();
        Game.key('9');
        Game.await("300 ms of pause", () -> System.currentTimeMillis() - from >= 300, 1000);
        Game.key('5');
        assertEquals(Game.PLAYING, Game.get("state"));
        return System.currentTimeMillis() - from;
    }

    @Test
    @Order(2)
    void pauseResumesGoesBackToTheMenuOrQuits() {
        Game.play(1);
        Player music = (Player) Game.object("secondPlayer");
        Game.key('9');
        assertEquals(Game.PAUSED, Game.get("state"));
        assertTrue(music.getState() < Player.STARTED);
        Game.key('5');
        assertEquals(Game.PLAYING, Game.get("state"));
        assertEquals(Player.STARTED, music.getState());

        Game.key('9');
        Game.key('8');
        Game.key('5');
        Game.awaitState(Game.MAIN_MENU);
        assertNull(Game.object("secondPlayer"));

        Game.play(0);
        Game.key('9');
        // Up from the first row wraps to the last: quit.
        Game.key('2');
        Game.key('5');
        Game.awaitQuit();
    }
}
