import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts War on MicroEmulator's headless device, gives keys to the GameScreen that the
 * host shows, and reads or moves the screen's static game state. The emulator starts once per JVM,
 * so each test class that uses it runs in a JVM of its own.
 */
final class Game {
    static final int MAIN_MENU = 40;
    static final int STAGE_SELECT = 46;
    static final int RESULTS = 47;
    static final int PLAYING = 55;
    static final int GAME_OVER = 65;
    static final int PAUSED = 100;
    /** The states seen from the first poll after the screen showed up until the main menu. */
    static final List<Integer> startStates = new ArrayList<>();
    static War midlet;
    static GameScreen screen;

    private Game() {
    }

    static void start() {
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "War"}));
        host.setDaemon(true);
        host.start();
        // Display.getDisplay would race the MIDlet's own first call and make a second Display.
        await("the game screen shows", () -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            DisplayAccess display = current instanceof War && MIDletBridge.getMIDletContext(current) != null
                    ? MIDletBridge.getMIDletAccess(current).getDisplayAccess() : null;
            return display != null && display.getCurrent() instanceof GameScreen;
        }, 30000);
        midlet = (War) MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        await("the main menu shows", () -> {
            int state = (int) get("state");
            if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state) {
                startStates.add(state);
            }
            return state == MAIN_MENU;
        }, 10000);
    }

    static void await(String what, BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting until " + what + " (state " + get("state") + ")");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void awaitState(int state) {
        await("the state is " + state, () -> get("state") == state, 10000);
    }

    /** Waits until the note of the lane is at an x in min..max. */
    static void awaitLane(int lane, int min, int max) {
        await("lane " + lane + " is at x " + min + ".." + max, () -> {
            long x = get("lane" + lane + "X");
            return x >= min && x <= max;
        }, 15000);
    }

    /** Presses a key of the phone's keypad ('0'-'9', '#') as the host does. */
    static void key(char key) {
        screen.keyPressed(key);
    }

    /** From the main menu: new game, then the stage (0 elementary, 1 adept), until play starts. */
    static void play(int stage) {
        open(0);
        awaitState(STAGE_SELECT);
        if (stage == 0) {
            key('4');
        }
        key('5');
        awaitState(PLAYING);
    }

    /** From the main menu: moves right to the entry and chooses it. */
    static void open(int entry) {
        select(entry);
        key('5');
    }

    static void select(int entry) {
        awaitState(MAIN_MENU);
        while (get("mainMenuSelection") != entry) {
            key('6');
        }
    }

    /** Back to the main menu from play, pause, results or game over. */
    static void toMenu() {
        if (get("state") == MAIN_MENU) {
            return;
        }
        if (get("state") == PLAYING) {
            key('9');
        }
        boolean paused = get("state") == PAUSED;
        String row = paused ? "pauseSelection" : get("state") == GAME_OVER ? "gameOverSelection" : "resultsSelection";
        while (get(row) != (paused ? 1 : 0)) {
            key('8');
        }
        key('5');
        awaitState(MAIN_MENU);
    }

    /** The number of threads running the game loop. */
    static long loops() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey().isAlive() && Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().equals("GameScreen") && f.getMethodName().equals("run")))
                .count();
    }

    /** Waits until the MIDlet is destroyed and no game loop runs. */
    static void awaitQuit() {
        await("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        await("the game loop ends", () -> loops() == 0, 1000);
    }

    /** The records of "myRecord" as ints, index 0 holding record 1. */
    static int[] records() throws RecordStoreException, IOException {
        RecordStore store = RecordStore.openRecordStore("myRecord", true);
        try {
            int[] values = new int[store.getNumRecords()];
            for (int i = 0; i < values.length; i++) {
                values[i] = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1))).readInt();
            }
            return values;
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Paints the screen once and returns the strings it draws. Holding the screen's monitor keeps
     * the game loop between two passes meanwhile.
     */
    static List<String> painted() {
        List<String> strings = new ArrayList<>();
        synchronized (screen) {
            screen.paint(new Graphics() {
                public void drawString(String text, int x, int y, int anchor) {
                    strings.add(text);
                }

                public void setFont(Font font) {
                }

                public void setColor(int rgb) {
                }

                public void setColor(int red, int green, int blue) {
                }

                public void drawImage(Image image, int x, int y, int anchor) {
                }

                public void drawLine(int x1, int y1, int x2, int y2) {
                }

                public void drawRect(int x, int y, int width, int height) {
                }

                public void fillRect(int x, int y, int width, int height) {
                }
            });
        }
        return strings;
    }

    static long get(String name) {
        Object value = object(name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
    }

    static Object object(String name) {
        try {
            return field(name).get(screen);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(screen, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
