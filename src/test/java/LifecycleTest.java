import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 13: the host pauses and resumes the MIDlet. */
class LifecycleTest {
    @Test
    void hostPauseStopsTheLoopAndResumeGoesOnWithOne() throws Exception {
        Game.start();
        Game.play(1);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Game.midlet);
        host.pauseApp();
        Game.await("the game loop stops", () -> Game.loops() == 0, 1000);
        long x = Game.get("lane3X");
        host.startApp();
        assertSame(Game.screen, Display.getDisplay(Game.midlet).getCurrent());
        Game.await("the notes move on", () -> Game.get("lane3X") < x, 2000);
        // A thread that startApp has just started may not be inside run yet.
        Game.await("one game loop runs", () -> Game.loops() == 1, 1000);
        assertEquals(Game.PLAYING, Game.get("state"));
    }
}
