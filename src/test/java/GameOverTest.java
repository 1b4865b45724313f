import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 12: game over at the stage's damage limit, and what a miss costs on each stage. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameOverTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @Test
    @Order(1)
    void damageLimitsAndMissCostsOfEachStage() {
        // Stage 0 plays on at 34; its first note's miss costs 2 and ends it.
        Game.play(0);
        Game.set("damage", 34);
        Game.awaitLane(11, 8, 27);
        assertEquals(Game.PLAYING, Game.get("state"));
        Game.awaitState(Game.GAME_OVER);
        assertEquals(36, Game.get("damage"));
        Game.toMenu();

        // On stage 1 a miss costs 1 until the chart first starts over, then 2.
        Game.play(1);
        long moved = System.currentTimeMillis() - 89000;
        Game.set("songStartMillis", moved);
        Game.await("the chart restarts", () -> Game.get("songStartMillis") > moved + 89000, 5000);
        Game.awaitLane(3, -100, -1);
        assertEquals(12, Game.get("damage"));
        Game.toMenu();
    }

    @Test
    @Order(2)
    void gameOverRestartsOrQuits() {
        Game.play(1);
        Game.set("damage", 33);
        Game.awaitState(Game.GAME_OVER);
        assertEquals(34, Game.get("damage"));
        assertNull(Game.object("secondPlayer"));
        assertTrue(Game.painted().contains("重新开始"));
        Game.key('5');
        Game.awaitState(Game.MAIN_MENU);

        Game.play(0);
        Game.set("damage", 35);
        Game.awaitState(Game.GAME_OVER);
        Game.key('8');
        Game.key('5');
        Game.awaitQuit();
    }
}
