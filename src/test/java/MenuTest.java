/*
 * Checks the main menu and the screens its entries open by pressing keys on the shared headless
 * game and reading the screen's fields through Game. The emulator starts once for the class, so
 * every test must end back on the main menu, which backToMenu awaits after each one; a test that
 * opens a screen presses fire ('5') at its end to get back.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The main menu and the screens it opens: jobs 1 to 5 and 7. */
class MenuTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void backToMenu() {
        Game.awaitState(Game.MAIN_MENU);
    }

    @Test
    void startFillsTheLoadingBarAndShowsTheMainMenu() {
        // The loading states in the order they must come; seen may skip some but must keep this
        // order.
        List<Integer> loading = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 30, 40);
        List<Integer> seen = Game.startStates;
        // The host may paint once more on its own at the start, so a step can pass unseen.
        assertEquals(loading.stream().filter(seen::contains).toList(), seen);
        // Whatever steps went unseen, the last ones must show.
        assertTrue(seen.containsAll(List.of(8, 10, 30, 40)), "the last bar segments and the menu " + seen);
        for (Image entry : (Image[]) Game.object("digitImages")) {
            assertNotNull(entry);
        }
    }

    @Test
    void leftAndRightMoveThroughTheFiveEntriesAndWrap() {
        // The previous test may leave any entry selected, so the expected values are counted from
        // here.
        int from = (int) Game.get("mainMenuSelection");
        int[] right = new int[5];
        int[] left = new int[5];
        for (int i = 0; i < 5; i++) {
            Game.key('6');
            right[i] = (int) Game.get("mainMenuSelection");
        }
        for (int i = 0; i < 5; i++) {
            Game.key('4');
            left[i] = (int) Game.get("mainMenuSelection");
        }
        for (int i = 0; i < 5; i++) {
            // With from 2, right gives 3, 4, 0, 1, 2; left then gives (2+9-0)%5 = 1, then 0, 4, 3,
            // 2.
            assertEquals((from + i + 1) % 5, right[i]);
            assertEquals((from + 9 - i) % 5, left[i]);
        }
        // Ends on the screen of entry 1, whose fire press leaves the game on the menu for
        // backToMenu.
        Game.open(1);
        Game.awaitState(85);
        Game.key('5');
    }

    @Test
    void helpShowsTheKeysAndFireGoesBack() {
        Game.open(1);
        Game.awaitState(85);
        assertTrue(Game.painted().contains("#:声音开关 9:暂停"));
        Game.key('5');
    }

    @Test
    void recordsShowTheStoredScoreAndComboSum() throws Exception {
        Game.select(2);
        // The first frame of Records on a new store, between two passes of the game loop.
        synchronized (Game.screen) {
            Game.key('5');
            assertEquals(List.of("得点数记录: 0", "连击数记录: 0"), Game.painted());
            assertArrayEquals(new int[6], Game.records());
        }

        // Passing false requires the store that entering Records made.
        RecordStore store = RecordStore.openRecordStore("myRecord", false);
        for (int[] record : new int[][] {{3, 700}, {4, 6}}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(record[1]);
            // Record ids 3 and 4 are what records() returns at indexes 2 and 3, and the next paint
            // shows them.
            store.setRecord(record[0], bytes.toByteArray(), 0, 4);
        }
        store.closeRecordStore();
        assertEquals(List.of("得点数记录: 700", "连击数记录: 6"), Game.painted());
        Game.key('5');
    }

    @Test
    void aboutShowsTheVersionAndFireGoesBack() {
        Game.open(3);
        Game.awaitState(75);
        assertTrue(Game.painted().contains("Version 1.0"));
        Game.key('5');
    }

    @Test
    void newGameOpensStageSelectOnAdeptAndBackReturns() {
        Game.open(0);
        Game.awaitState(Game.STAGE_SELECT);
        // Stage select opens on stage 1, not 0.
        assertEquals(1, Game.get("stage"));
        int[] left = new int[3];
        for (int i = 0; i < 3; i++) {
            Game.key('4');
            left[i] = (int) Game.get("stage");
        }
        // From 1, left goes 0, then wraps to 2, then 1.
        assertArrayEquals(new int[] {0, 2, 1}, left);
        int[] right = new int[3];
        for (int i = 0; i < 3; i++) {
            Game.key('6');
            right[i] = (int) Game.get("stage");
        }
        assertArrayEquals(new int[] {2, 0, 1}, right);
        // Fire on index 2 goes back to the main menu.
        Game.key('6');
        Game.key('5');
        Game.awaitState(Game.MAIN_MENU);
    }
}
