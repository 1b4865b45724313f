import org.junit.jupiter.api.Test;

/** Job 6: quit from the main menu. */
class QuitTest {
    @Test
    void quitDestroysTheMidletAndEndsTheGameLoop() {
        Game.start();
        Game.open(4);
        Game.awaitQuit();
    }
}
