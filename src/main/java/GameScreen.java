/*
 * Runs a two-song rhythm game on a 128 by 127 canvas, steered by one static state code that run,
 * paint and keyPressed all read and change. The thread from startThread loops about every 70 ms:
 * run does the logic for the state (new-game reset, music start, passed notes, stage end, damage
 * limit), then repaint and serviceRepaints make paint draw it, and paint also steps the loading,
 * menu-setup and stage-start states forward. During play 14 lanes scroll notes leftward through
 * time windows counted from songStartMillis less paused time; keys '1' to '7' each serve a pair of
 * lanes, and hits, wrong presses and passed notes move score, combo, comboSum and damage. Damage
 * reaching the stage's limit leads to game over, while 190 s of play saves score and comboSum to
 * records 3 and 4 through saveScore, which the score screen reads back through readScore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends Canvas implements Runnable {
    /**
     * Owner whose quit() is called from the main menu's last entry and from the results, pause and
     * game-over screens.
     */
    private final War midlet;
    /**
     * Player for the stage 0 song, made by playFirstMusic when stage 0 starts; secondPlayer is the
     * stage 1 one. Both are closed and nulled at stage end, at game over and when pause returns to
     * the menu, and stage select closes the other stage's leftover player before a new start.
     */
    private Player firstPlayer;
    private Player secondPlayer;
    /**
     * bigFont is set at the top of every paint; only the help screen switches to smallFont
     * afterwards, for the rest of that paint.
     */
    private static final Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * volatile, so the null written by stopThread on another thread is seen by run's loop test,
     * which keeps going only while this field still holds the running thread.
     */
    private volatile Thread gameThread;
    /**
     * Open only while readScore or saveScore runs; on their normal path both close it and set it
     * back to null before returning.
     */
    private RecordStore recordStore;
    /**
     * Five main-menu entry labels, loaded from /0.png to /4.png by loadDigitImages(5); the menu
     * draws entry mainMenuSelection. GAME_READY nulls the entries, and STATE_MENU builds a new
     * array before the menu draws one again.
     */
    private Image[] digitImages;
    /**
     * Menu backdrop halves, drawn at y 0 and y 77 by the main menu and by LOAD_GAME; loaded in
     * STATE_MENU and released in GAME_READY.
     */
    private Image startUpImage;
    private Image startDownImage;
    private Image logoImage;
    private Image menuFrameImage;
    /**
     * One note image per key: noteOne for lanes 1 and 2 (key '1') through noteSeven for lanes 13
     * and 14 (key '7'). Loaded in LOAD_GAME and released on the results and game-over screens.
     */
    private Image noteOneImage;
    private Image noteTwoImage;
    private Image noteThreeImage;
    private Image noteFourImage;
    private Image noteFiveImage;
    private Image noteSixImage;
    private Image noteSevenImage;
    /**
     * frameImage and noteAreaImage are loaded by run in its GAME_READY case, before paint's
     * GAME_READY case draws the first play frame with them.
     */
    private Image frameImage;
    private Image noteAreaImage;
    /**
     * bgCrowdImage and lanternImage, like the warrior, woman, chu, han, beat and banner images
     * below, are loaded in paint's GAME_READY case and nulled again on the results and game-over
     * screens.
     */
    private Image bgCrowdImage;
    private Image lanternImage;
    /**
     * Stage-select buttons in pairs: the 'Two' image marks the highlighted choice (elementary for
     * stage 0, adept for stage 1, back for stage 2). GAME_READY drops the elementary and adept
     * images, so the results and game-over screens load all six again.
     */
    private Image elementaryOneImage;
    private Image elementaryTwoImage;
    private Image adeptOneImage;
    private Image adeptTwoImage;
    private Image backOneImage;
    private Image backTwoImage;
    /**
     * Drawn six times across the top by GAME_READY only and nulled right after.
     */
    private Image mountainImage;
    private Image warriorOneImage;
    private Image warriorTwoImage;
    private Image womanOneImage;
    private Image womanTwoImage;
    private Image chuImage;
    private Image hanImage;
    private Image beatOneImage;
    private Image beatTwoImage;
    private Image beatThreeImage;
    private Image bannerOneImage;
    private Image bannerTwoImage;
    /**
     * Backdrop of the life bar at x 107, y 85; each play frame draws the red bar at LIFE_BAR_X
     * over it.
     */
    private Image lifeValueImage;
    private Image gameOverImage;
    private Image aboutImage;
    private Image leftArrowImage;
    private Image rightArrowImage;
    private static final int LANE_RESET = 128;
    private static final int SCREEN_BOTTOM = 127;
    /**
     * State codes share this list with a few tuning values (MAX_DAMAGE_ELEMENTARY, FRAME_MILLIS,
     * LIFE_BAR_X). Only the state codes need to stay distinct from each other.
     */
    private static final int STATE_LOGO = 0;
    private static final int STATE_LOAD_1 = 1;
    private static final int STATE_LOAD_2 = 2;
    private static final int STATE_LOAD_3 = 3;
    private static final int STATE_LOAD_4 = 4;
    private static final int STATE_LOAD_5 = 5;
    private static final int STATE_LOAD_6 = 6;
    private static final int STATE_LOAD_7 = 7;
    private static final int STATE_LOAD_8 = 8;
    private static final int STATE_LOAD_10 = 10;
    private static final int STATE_MENU = 30;
    /**
     * Damage limit for stage 0: run ends the game once damage reaches 35. Stage 1's limit, 34, is
     * written inline in run.
     */
    private static final int MAX_DAMAGE_ELEMENTARY = 35;
    private static final int STATE_MAIN_MENU = 40;
    private static final int STATE_NEW_GAME = 42;
    private static final int STATE_LOAD_GAME = 45;
    private static final int STATE_STAGE_SELECT = 46;
    private static final int STATE_RESULTS = 47;
    private static final int STATE_GAME_READY = 50;
    private static final int STATE_PLAYING = 55;
    private static final int STATE_SCORE = 60;
    private static final int STATE_GAME_OVER = 65;
    /**
     * Target length in ms of one loop pass. Notes move a fixed 6 or 7 px per painted frame, so
     * their real speed follows how closely passes keep to this length.
     */
    private static final int FRAME_MILLIS = 70;
    private static final int STATE_ABOUT = 75;
    private static final int STATE_RESERVED_80 = 80;
    private static final int STATE_HELP = 85;
    private static final int STATE_RESERVED_90 = 90;
    private static final int STATE_RESERVED_95 = 95;
    private static final int STATE_PAUSED = 100;
    /**
     * Left edge of the red life bar; the bar is 6 px wide.
     */
    private static final int LIFE_BAR_X = 110;
    private static final Random random = new Random();
    /**
     * 0 resume, 1 back to menu, 2 quit; wraps at both ends and is set to 0 each time '9' pauses.
     */
    private static int pauseSelection;
    /**
     * 0 new game, 1 help, 2 score screen, 3 about, 4 quit. It also indexes digitImages, so it has
     * to stay in 0..4, which the wraparound in keyPressed keeps.
     */
    private static int mainMenuSelection;
    /**
     * Read and written by the game thread (run and paint) and by the key-event thread
     * (keyPressed); its values are the STATE_ constants. As a static it starts at 0, STATE_LOGO,
     * when the class loads.
     */
    private static int state;
    /**
     * Start time of the current pause, recorded when '9' is pressed; resume adds the pause to
     * pauseDuration.
     */
    private static long pauseStartMillis;
    /**
     * Total paused time of the current game plus 100 ms per resume; resetGame zeroes it. run adds
     * it to its 90 s and 190 s limits, and paint takes it off the clock before placing notes.
     */
    private static long pauseDuration;
    /**
     * Its parity is the music switch: after a '#' press an even value means the player was stopped
     * and an odd one that it was started again.
     */
    private static int soundToggleCount;
    /**
     * x in pixels of each lane's note. 128 is just past the right edge and means idle; while the
     * lane is inside one of its time windows paint takes 7 (stage 1) or 6 (stage 0) off per frame.
     * Lanes pair up by key, 1 and 2 on '1', 3 and 4 on '2', up to 13 and 14 on '7', so one key can
     * have two notes on screen.
     */
    private static int lane1X;
    private static int lane2X;
    private static int lane3X;
    private static int lane4X;
    private static int lane5X;
    private static int lane6X;
    private static int lane7X;
    private static int lane8X;
    private static int lane9X;
    private static int lane10X;
    private static int lane11X;
    private static int lane12X;
    private static int lane13X;
    private static int lane14X;
    /**
     * Judgement code per lane: 0 not yet judged, 1 passed unhit and waiting for paint's miss
     * cross, 2 hit (keyPressed adds 2 to 0), 3 miss cross drawn. Only code 0 can be hit. run puts
     * it back to 0 once the note reaches x 0 or less, and paint does whenever the lane idles at
     * 128.
     */
    private static int lane1Hit;
    private static int lane3Hit;
    private static int lane5Hit;
    private static int lane7Hit;
    private static int lane9Hit;
    private static int lane11Hit;
    private static int lane13Hit;
    private static int lane2Hit;
    private static int lane4Hit;
    private static int lane6Hit;
    private static int lane8Hit;
    private static int lane10Hit;
    private static int lane12Hit;
    private static int lane14Hit;
    /**
     * 0 or 1 picks the song, chart, colors, note speed and damage rules; 2 exists only on the
     * stage-select screen as the back button. resetGame sets 1, so selection opens on the adept
     * button.
     */
    private static int stage;
    /**
     * Origin of the note chart and of every play animation. Set when play begins and again each
     * time 90 s plus pauseDuration have passed, which starts the chart over.
     */
    private static long songStartMillis;
    /**
     * Set once when play begins; run ends the stage 190 s plus pauseDuration later.
     */
    private static long stageStartMillis;
    /**
     * Time of the latest hit; paint times the beat flash and the clearing of all pressed flags
     * from it.
     */
    private static long hitFlashMillis;
    /**
     * Set by a hit on that lane. A set partner flag excuses other-key presses on the paired lane.
     * paint clears them 300 ms after the latest hit, and resetGame clears them too.
     */
    private static boolean pressed1;
    private static boolean pressed3;
    private static boolean pressed5;
    private static boolean pressed7;
    private static boolean pressed9;
    private static boolean pressed11;
    private static boolean pressed13;
    private static boolean pressed2;
    private static boolean pressed4;
    private static boolean pressed6;
    private static boolean pressed8;
    private static boolean pressed10;
    private static boolean pressed12;
    private static boolean pressed14;
    /**
     * Plus 100 per hit, minus 100 per wrong press or passed note, with no floor, so it can go
     * negative.
     */
    private static int score;
    /**
     * Counts up toward game over: misses and wrong or empty presses add to it, hits take 2 off,
     * and run clamps it at 0 on every play pass.
     */
    private static int damage;
    /**
     * Hits in a row; a passed note, a wrong press or an empty press sets it back to 0.
     */
    private static int combo;
    /**
     * Only resetGame zeroes it, so it keeps growing through the whole stage.
     */
    private static int comboSum;
    /**
     * Set by a wrong press; paint draws the blue cross once and clears it in the same frame.
     */
    private static boolean missFlash;
    /**
     * 0 back to menu, 1 quit.
     */
    private static int gameOverSelection;
    private static int resultsSelection;
    /**
     * 0 or 1. Set to 1 when the stage 1 chart first starts over at 90 s, after which stage 1
     * misses, wrong presses and every empty press cost 2 damage instead of 1 until resetGame sets
     * it back to 0.
     */
    private static int bonusStep;
    /**
     * Time origin of the main-menu arrow animation; STATE_MENU sets it, choosing a new game sets
     * it to 0.
     */
    private static long arrowAnimStart;

    /**
     * Keeps only the owner; images, players and the record store are loaded later by the state
     * machine, starting with the logo screen.
     */
    public GameScreen(War midlet) {
        this.midlet = midlet;
    }

    /**
     * run loops only while gameThread is the thread running it, so calling this again replaces the
     * field and the earlier loop leaves at its next check, letting go of the monitor the new loop
     * waits for.
     */
    public final void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void stopThread() {
        // The interrupt frees a loop blocked in serviceRepaints, which a destroyed MIDlet's display
        // never answers.
        Thread thread = this.gameThread;
        this.gameThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Puts every lane back at x 128 with cleared codes and pressed flags, and zeroes score, combo
     * and the paused time. Stage select opens on stage 1, and damage starts at 10 against the
     * 34/35 damage limit. soundToggleCount 1 makes the first '#' press stop the music. The
     * main-menu and game-over selections are not touched, so those screens reopen on the last
     * choice.
     */
    private void resetGame() {
        stage = 1;
        lane1X = 128;
        lane2X = 128;
        lane3X = 128;
        lane4X = 128;
        lane5X = 128;
        lane6X = 128;
        lane7X = 128;
        lane8X = 128;
        lane9X = 128;
        lane10X = 128;
        lane11X = 128;
        lane12X = 128;
        lane13X = 128;
        lane14X = 128;
        pressed1 = false;
        pressed3 = false;
        pressed5 = false;
        pressed7 = false;
        pressed9 = false;
        pressed11 = false;
        pressed13 = false;
        pressed2 = false;
        pressed4 = false;
        pressed6 = false;
        pressed8 = false;
        pressed10 = false;
        pressed12 = false;
        pressed14 = false;
        score = 0;
        damage = 10;
        lane1Hit = 0;
        lane3Hit = 0;
        lane5Hit = 0;
        lane7Hit = 0;
        lane9Hit = 0;
        lane11Hit = 0;
        lane13Hit = 0;
        lane2Hit = 0;
        lane4Hit = 0;
        lane6Hit = 0;
        lane8Hit = 0;
        lane10Hit = 0;
        lane12Hit = 0;
        lane14Hit = 0;
        missFlash = false;
        combo = 0;
        resultsSelection = 0;
        comboSum = 0;
        soundToggleCount = 1;
        bonusStep = 0;
        arrowAnimStart = 0;
        pauseDuration = 0;
    }

    /**
     * Game loop. It holds this object's monitor for its whole life, and wait gives the monitor up
     * between passes. An exception that escapes the body ends the loop, as the catch at the end
     * notes.
     */
    public final void run() {
        try {
            synchronized (this) {
                while (this.gameThread == Thread.currentThread()) {
                    // frameStart is taken before the logic and frameTime measured before painting,
                    // so the wait below does not count paint time: a pass whose logic took 15 ms
                    // waits 55 ms after painting.
                    long frameStart = System.currentTimeMillis();
                    switch (state) {
                        // Set by the main menu's first entry. The reset runs here on the game
                        // thread, and LOAD_GAME then has paint load the stage-select and play
                        // images.
                        case STATE_NEW_GAME -> {
                            resetGame();
                            state = STATE_LOAD_GAME;
                        }
                        // The music starts here; paint's GAME_READY case, run by serviceRepaints
                        // in this same pass, then draws the first scene with frameImage and
                        // noteAreaImage and moves to PLAYING. Stage 0 plays the first MIDI file
                        // and stage 1 the second, each with loop count 2.
                        case STATE_GAME_READY -> {
                            // A failed load is only printed and leaves the image null; the music
                            // still starts.
                            try {
                                frameImage = Image.createImage("/frame.png");
                                noteAreaImage = Image.createImage("/note_area.png");
                            } catch (Exception e) {
                                System.out.println("GAME_READY_MUSIC READ PNG ERR: " + e.getMessage());
                            }

                            if (stage == 0) {
                                this.playFirstMusic("/FirstItem.mid", "audio/midi", 2);
                            } else if (stage == 1) {
                                this.playSecondMusic("/SecondItem.mid", "audio/midi", 2);
                            }
                        }
                        case STATE_PLAYING -> {
                            // Chart restart: once 90 s plus paused time have passed since
                            // songStartMillis, the clock origin moves to now and every lane's
                            // windows count again from zero. On stage 1 this also sets bonusStep
                            // to 1 for the rest of the stage.
                            if (System.currentTimeMillis() - songStartMillis > 90000 + pauseDuration) {
                                songStartMillis = System.currentTimeMillis();
                                if (stage == 1) {
                                    bonusStep = 1;
                                }
                            }

                            // A stage lasts 190 s of played time, and by then the chart has
                            // restarted at 90 s and at 180 s. The score goes to record 3 and the
                            // combo sum to record 4 before both players are released.
                            if (System.currentTimeMillis() - stageStartMillis > 190000 + pauseDuration) {
                                // RESULTS is set first; if damage also reaches the limit further
                                // down in this same pass, the state ends as GAME_OVER instead.
                                state = STATE_RESULTS;
                                // saveScore overwrites whatever records 3 and 4 held, so the score
                                // screen always shows the last completed stage.
                                saveScore(3, score);
                                saveScore(4, comboSum);

                                try {
                                    if (this.firstPlayer != null) {
                                        this.firstPlayer.close();
                                        this.firstPlayer = null;
                                    }

                                    if (this.secondPlayer != null) {
                                        this.secondPlayer.close();
                                        this.secondPlayer = null;
                                    }
                                } catch (Exception e) {
                                    System.out.println("CLOSE MUSIC ERR:" + e.getMessage());
                                }
                            }

                            // A note that scrolled past the hit zone without being hit counts as a miss.
                            if (lane1X >= 1 && lane1X <= 7 && lane1Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    // Damage counts upward. On stage 1 a miss costs 1
                                    // point, or 2 once bonusStep is set; on stage 0 it always
                                    // costs 2.
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                // Code 1 blocks a late hit: a stage 1 note at x 2 (128 − 18 × 7)
                                // is still in the 1..27 hit window, but once this pass marks it,
                                // keyPressed only scores code 0. It also tells paint to draw the
                                // miss cross.
                                lane1Hit = 1;
                            }

                            if (lane2X >= 1 && lane2X <= 7 && lane2Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane2Hit = 1;
                            }

                            if (lane3X >= 1 && lane3X <= 7 && lane3Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane3Hit = 1;
                            }

                            if (lane4X >= 1 && lane4X <= 7 && lane4Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane4Hit = 1;
                            }

                            if (lane5X >= 1 && lane5X <= 7 && lane5Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane5Hit = 1;
                            }

                            if (lane6X >= 1 && lane6X <= 7 && lane6Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane6Hit = 1;
                            }

                            if (lane7X >= 1 && lane7X <= 7 && lane7Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane7Hit = 1;
                            }

                            if (lane8X >= 1 && lane8X <= 7 && lane8Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane8Hit = 1;
                            }

                            if (lane9X >= 1 && lane9X <= 7 && lane9Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane9Hit = 1;
                            }

                            if (lane10X >= 1 && lane10X <= 7 && lane10Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane10Hit = 1;
                            }

                            if (lane11X >= 1 && lane11X <= 7 && lane11Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane11Hit = 1;
                            }

                            if (lane12X >= 1 && lane12X <= 7 && lane12Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane12Hit = 1;
                            }

                            if (lane13X >= 1 && lane13X <= 7 && lane13Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane13Hit = 1;
                            }

                            if (lane14X >= 1 && lane14X <= 7 && lane14Hit == 0) {
                                score -= 100;
                                combo = 0;
                                if (stage == 1) {
                                    damage += 1 + bonusStep;
                                } else if (stage == 0) {
                                    damage += 2;
                                }

                                lane14Hit = 1;
                            }

                            // Once the note is off the left edge its code goes back to 0. paint
                            // keeps moving it left until its window ends, so x stays below 1 and
                            // neither the hit window nor the pass-by check can catch it again
                            // before the lane resets to 128.
                            if (lane1X <= 0) {
                                lane1Hit = 0;
                            }

                            if (lane2X <= 0) {
                                lane2Hit = 0;
                            }

                            if (lane3X <= 0) {
                                lane3Hit = 0;
                            }

                            if (lane4X <= 0) {
                                lane4Hit = 0;
                            }

                            if (lane5X <= 0) {
                                lane5Hit = 0;
                            }

                            if (lane6X <= 0) {
                                lane6Hit = 0;
                            }

                            if (lane7X <= 0) {
                                lane7Hit = 0;
                            }

                            if (lane8X <= 0) {
                                lane8Hit = 0;
                            }

                            if (lane9X <= 0) {
                                lane9Hit = 0;
                            }

                            if (lane10X <= 0) {
                                lane10Hit = 0;
                            }

                            if (lane11X <= 0) {
                                lane11Hit = 0;
                            }

                            if (lane12X <= 0) {
                                lane12Hit = 0;
                            }

                            if (lane13X <= 0) {
                                lane13Hit = 0;
                            }

                            if (lane14X <= 0) {
                                lane14Hit = 0;
                            }

                            // Hits subtract 2 and can push damage below 0. Clamping at 0 limits
                            // the credit hits can build up and keeps the life bar at most 34 px
                            // tall.
                            if (damage <= 0) {
                                damage = 0;
                            }

                            // With damage starting at 10 and clamped at 0, stage 1 ends after a
                            // net 24 more points, for example 24 passed notes before bonusStep is
                            // set or 12 after; stage 0, charging 2 per passed note, after 13 from
                            // the start (10 + 26 = 36 ≥ 35).
                            int maxDamage = 0;
                            if (stage == 0) {
                                maxDamage = MAX_DAMAGE_ELEMENTARY;
                            } else if (stage == 1) {
                                maxDamage = 34;
                            }

                            // Game over releases both players here; paint's GAME_OVER case then
                            // drops the play images and loads its own.
                            if (damage >= maxDamage) {
                                state = STATE_GAME_OVER;

                                try {
                                    if (this.firstPlayer != null) {
                                        this.firstPlayer.close();
                                        this.firstPlayer = null;
                                    }

                                    if (this.secondPlayer != null) {
                                        this.secondPlayer.close();
                                        this.secondPlayer = null;
                                    }
                                } catch (Exception e) {
                                    System.out.println("CLOSE MUSIC ERR:" + e.getMessage());
                                }
                            }
                        }
                    }

                    long frameTime = System.currentTimeMillis() - frameStart;
                    // serviceRepaints returns only after the queued paint has run, so the lane
                    // positions, flags and state changes paint makes are in place before the next
                    // pass reads them.
                    this.repaint();
                    this.serviceRepaints();
                    // A pass whose logic took 70 ms or more does not wait at all.
                    if (FRAME_MILLIS > frameTime) {
                        synchronized (this) {
                            this.wait(FRAME_MILLIS - frameTime);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception escaping a pass ends the loop; only startThread starts a new one. The
            // interrupt of stopThread ends it too, and is no error.
            if (this.gameThread == Thread.currentThread()) {
                System.out.println(" WHILE TRUE ERROR :" + e.getMessage());
            }
        }

    }

    /**
     * Draws the screen for the current state. The loading, MENU, LOAD_GAME and GAME_READY cases
     * also move state on, so each lasts one paint. During PLAYING it advances every lane's note,
     * so note movement is tied to paint calls. Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4),
     * so each drawImage position is the image's top-left corner.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(bigFont);
        switch (state) {
            case STATE_LOGO:
                // Loading screen: the logo and a red outline from x 14 to 114, then ten blue 10 px
                // segments at x 14, 24, … 104, one per state from LOGO to LOAD_10. Each step draws
                // only its own segment and clears nothing.
                logoImage = this.loadImage("logo");
                graphics.drawImage(logoImage, 0, 0, 20);
                graphics.setColor(255, 0, 0);
                graphics.drawRect(14, 115, 100, 6);
                graphics.setColor(0, 128, 255);
                graphics.fillRect(14, 117, 10, 4);
                System.gc();
                state = STATE_LOAD_1;
                break;
            case STATE_LOAD_1:
                graphics.setColor(0, 128, 255);
                graphics.fillRect(24, 117, 10, 4);
                System.gc();
                state = STATE_LOAD_2;
                break;
            case STATE_LOAD_2:
                graphics.setColor(0, 128, 255);
                graphics.fillRect(34, 117, 10, 4);
                System.gc();
                state = STATE_LOAD_3;
                break;
            case STATE_LOAD_3:
                graphics.setColor(0, 128, 255);
                graphics.fillRect(44, 117, 10, 4);
                System.gc();
                state = STATE_LOAD_4;
                break;
            case STATE_LOAD_4:
                graphics.setColor(0, 128, 255);
                graphics.fillRect(54, 117, 10, 4);
                System.gc();
                state = STATE_LOAD_5;
                break;
            case STATE_LOAD_5:
                graphics.setColor(0, 128, 255);
                graphics.fillRect(64, 117, 10, 4);
                System.gc();
                state = STATE_LOAD_6;
                break;
            case STATE_LOAD_6:
                graphics.setColor(0, 128, 255);
                graphics.fillRect(74, 117, 10, 4);
                System.gc();
                state = STATE_LOAD_7;
                break;
            case STATE_LOAD_7:
                graphics.setColor(0, 128, 255);
                graphics.fillRect(84, 117, 10, 4);
                System.gc();
                state = STATE_LOAD_8;
                break;
            case STATE_LOAD_8:
                graphics.setColor(0, 128, 255);
                graphics.fillRect(94, 117, 10, 4);
                System.gc();
                // State 9 is skipped.
                state = STATE_LOAD_10;
                break;
            case STATE_LOAD_10:
                graphics.setColor(0, 128, 255);
                graphics.fillRect(104, 117, 10, 4);
                System.gc();
                state = STATE_MENU;
                break;
            case STATE_MENU:
                // Way back to the main menu from help, score, about, results, game over, pause and
                // stage select. It draws nothing: it drops the logo, builds new menu digit images,
                // loads the menu images, restarts the arrow animation and moves to MAIN_MENU.
                logoImage = null;
                this.loadDigitImages(5);

                try {
                    startUpImage = Image.createImage("/start_up.png");
                    startDownImage = Image.createImage("/start_down.png");
                    menuFrameImage = Image.createImage("/menu_frame.png");
                    leftArrowImage = Image.createImage("/left_arrow.png");
                    rightArrowImage = Image.createImage("/right_arrow.png");
                } catch (Exception e) {
                    System.out.println("LOAD_SEVEN READ PNG ERR: " + e.getMessage());
                }

                state = STATE_MAIN_MENU;
                arrowAnimStart = System.currentTimeMillis();
                System.gc();
                break;
            case STATE_MAIN_MENU:
                // Redrawn every frame: both backdrop halves, the entry frame at x 41, y 105 and
                // the selected entry's digit image inside it.
                graphics.drawImage(startUpImage, 0, 0, 20);
                graphics.drawImage(startDownImage, 0, 77, 20);
                graphics.drawImage(menuFrameImage, 41, 105, 20);
                graphics.drawImage(digitImages[mainMenuSelection], 41, 108, 20);
                // The arrows step one pixel outward every 200 ms of an 800 ms cycle counted from
                // arrowAnimStart: left at x 24, 23, 22, 21 and right at 87, 88, 89, 90. At 450 ms
                // into a cycle they sit at 22 and 89; exactly 200 falls in the first band because
                // that test uses <=.
                if ((System.currentTimeMillis() - arrowAnimStart) % 800L >= 0L && (System.currentTimeMillis() - arrowAnimStart) % 800L <= 200L) {
                    graphics.drawImage(leftArrowImage, 24, 105, 20);
                    graphics.drawImage(rightArrowImage, 87, 105, 20);
                }

                if ((System.currentTimeMillis() - arrowAnimStart) % 800L > 200L && (System.currentTimeMillis() - arrowAnimStart) % 800L <= 400L) {
                    graphics.drawImage(leftArrowImage, 23, 105, 20);
                    graphics.drawImage(rightArrowImage, 88, 105, 20);
                }

                if ((System.currentTimeMillis() - arrowAnimStart) % 800L > 400L && (System.currentTimeMillis() - arrowAnimStart) % 800L <= 600L) {
                    graphics.drawImage(leftArrowImage, 22, 105, 20);
                    graphics.drawImage(rightArrowImage, 89, 105, 20);
                }

                if ((System.currentTimeMillis() - arrowAnimStart) % 800L > 600L && (System.currentTimeMillis() - arrowAnimStart) % 800L <= 800L) {
                    graphics.drawImage(leftArrowImage, 21, 105, 20);
                    graphics.drawImage(rightArrowImage, 90, 105, 20);
                }

                System.gc();
                break;
            case STATE_LOAD_GAME:
                // Runs once after the reset: redraws the menu backdrop, loads the button, note,
                // mountain and life-bar images, and moves to STAGE_SELECT.
                graphics.drawImage(startUpImage, 0, 0, 20);
                graphics.drawImage(startDownImage, 0, 77, 20);
                elementaryOneImage = this.loadImage("elementary_one");
                elementaryTwoImage = this.loadImage("elementary_two");
                adeptOneImage = this.loadImage("adept_one");
                adeptTwoImage = this.loadImage("adept_two");
                backOneImage = this.loadImage("back_one");
                backTwoImage = this.loadImage("back_two");
                noteOneImage = this.loadImage("note_one");
                noteTwoImage = this.loadImage("note_two");
                noteThreeImage = this.loadImage("note_three");
                noteFourImage = this.loadImage("note_four");
                noteFiveImage = this.loadImage("note_five");
                noteSixImage = this.loadImage("note_six");
                noteSevenImage = this.loadImage("note_seven");
                mountainImage = this.loadImage("mountain");
                lifeValueImage = this.loadImage("life_value");
                state = STATE_STAGE_SELECT;
                break;
            case STATE_STAGE_SELECT:
                // The highlighted button uses its 'Two' image: back at x 14 for stage 2,
                // elementary at x 54 for stage 0, adept at x 94 for stage 1, all at y 85. Only the
                // three buttons are drawn here.
                switch (stage) {
                    case 0:
                        graphics.drawImage(elementaryTwoImage, 54, 85, 20);
                        graphics.drawImage(backOneImage, 14, 85, 20);
                        graphics.drawImage(adeptOneImage, 94, 85, 20);
                        break;
                    case 1:
                        graphics.drawImage(elementaryOneImage, 54, 85, 20);
                        graphics.drawImage(adeptTwoImage, 94, 85, 20);
                        graphics.drawImage(backOneImage, 14, 85, 20);
                        break;
                    case 2:
                        graphics.drawImage(backTwoImage, 14, 85, 20);
                        graphics.drawImage(elementaryOneImage, 54, 85, 20);
                        graphics.drawImage(adeptOneImage, 94, 85, 20);
                }
                break;
            case STATE_RESULTS:
                // Shown after a completed stage. On every repaint it nulls the play images and
                // loads the six button images again, since GAME_READY released four of them and
                // the next stage select needs them.
                noteOneImage = null;
                noteTwoImage = null;
                noteThreeImage = null;
                noteFourImage = null;
                noteFiveImage = null;
                noteSixImage = null;
                noteSevenImage = null;
                mountainImage = null;
                lifeValueImage = null;
                frameImage = null;
                noteAreaImage = null;
                bgCrowdImage = null;
                lanternImage = null;
                chuImage = null;
                hanImage = null;
                bannerOneImage = null;
                bannerTwoImage = null;
                warriorOneImage = null;
                warriorTwoImage = null;
                womanOneImage = null;
                womanTwoImage = null;
                beatOneImage = null;
                beatTwoImage = null;
                beatThreeImage = null;

                try {
                    backOneImage = Image.createImage("/back_one.png");
                    backTwoImage = Image.createImage("/back_two.png");
                    elementaryOneImage = Image.createImage("/elementary_one.png");
                    elementaryTwoImage = Image.createImage("/elementary_two.png");
                    adeptOneImage = Image.createImage("/adept_one.png");
                    adeptTwoImage = Image.createImage("/adept_two.png");
                } catch (Exception e) {
                    System.out.println("GAME_PASS READ PNG ERR: " + e.getMessage());
                }

                // setColor with one int takes 0xRRGGBB, so 18 is red 0, green 0, blue 18, a
                // near-black used to clear the whole 128 × 127 screen.
                graphics.setColor(18);
                graphics.fillRect(0, 0, 128, 127);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(3, 3, 121, 121);
                graphics.setColor(0, 255, 0);
                graphics.drawString("战役得点数: " + score, 14, 15, 20);
                graphics.drawString("最大连击数: " + comboSum, 14, 35, 20);
                // Row 0 puts the '>' and a short bar at y 55, row 1 at y 80; keyPressed sends row
                // 0 to the menu and row 1 to quit.
                if (resultsSelection == 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(25, 60, 25, 66);
                    graphics.drawString(">", 25, 55, 20);
                    graphics.drawString("继续游戏", 38, 55, 20);
                    graphics.drawString("退出游戏", 38, 80, 20);
                } else if (resultsSelection == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(25, 85, 25, 91);
                    graphics.drawString(">", 25, 80, 20);
                    graphics.drawString("继续游戏", 38, 55, 20);
                    graphics.drawString("退出游戏", 38, 80, 20);
                }
                break;
            case STATE_GAME_READY:
                // Builds the first play frame. The menu images are released first, then the scene
                // images are loaded; the loads must come before the drawing below, which uses them
                // at once.
                startUpImage = null;
                startDownImage = null;
                elementaryOneImage = null;
                elementaryTwoImage = null;
                adeptOneImage = null;
                adeptTwoImage = null;
                menuFrameImage = null;

                try {
                    bgCrowdImage = Image.createImage("/bg_crowd.png");
                    lanternImage = Image.createImage("/lantern.png");
                    chuImage = Image.createImage("/chu.png");
                    hanImage = Image.createImage("/han.png");
                    bannerOneImage = Image.createImage("/banner_one.png");
                    bannerTwoImage = Image.createImage("/banner_two.png");
                    warriorOneImage = Image.createImage("/warrior_one.png");
                    warriorTwoImage = Image.createImage("/warrior_two.png");
                    womanOneImage = Image.createImage("/woman_one.png");
                    womanTwoImage = Image.createImage("/woman_two.png");
                    beatOneImage = Image.createImage("/beat_one.png");
                    beatTwoImage = Image.createImage("/beat_two.png");
                    beatThreeImage = Image.createImage("/beat_three.png");
                } catch (Exception e) {
                    System.out.println("GAME_READY READ PNG ERR: " + e.getMessage());
                }

                // The menu digit images go as well; STATE_MENU builds a new array before the main
                // menu draws them again.
                for (int i = 0; i < 5; i++) {
                    digitImages[i] = null;
                }

                // These two background colors match the ones PLAYING uses to clear the play area,
                // stage 0 the first, stage 1 the second.
                if (stage == 0) {
                    graphics.setColor(221, 213, 174);
                } else {
                    graphics.setColor(156, 107, 86);
                }

                graphics.fillRect(0, 0, 128, 127);

                // Six mountains at x 3, 23, 43, 63, 83 and 103, y 7.
                for (int i = 0; i < 6; i++) {
                    graphics.drawImage(mountainImage, 3 + i * 20, 7, 20);
                }

                // Stage 0 gets two banners and the chu image at x 100; stage 1 gets five lanterns
                // 19 px apart from x 4 and the han image.
                if (stage == 0) {
                    graphics.setColor(221, 213, 174);
                    graphics.fillRect(5, 14, 120, 2);
                    graphics.drawImage(bannerOneImage, 4, 15, 20);
                    graphics.drawImage(bannerOneImage, 48, 17, 20);
                    graphics.drawImage(chuImage, 100, 7, 20);
                    graphics.drawImage(warriorOneImage, 4, 88, 20);
                } else {
                    graphics.setColor(156, 107, 86);
                    graphics.fillRect(5, 14, 120, 2);
                    graphics.drawImage(lanternImage, 4, 13, 20);
                    graphics.drawImage(lanternImage, 23, 13, 20);
                    graphics.drawImage(lanternImage, 42, 13, 20);
                    graphics.drawImage(lanternImage, 61, 13, 20);
                    graphics.drawImage(lanternImage, 80, 13, 20);
                    graphics.drawImage(hanImage, 100, 7, 20);
                }

                graphics.drawImage(bgCrowdImage, 3, 26, 20);
                // Frame halves at y 0 and y 76, then the note strip at y 46 that the notes scroll
                // along.
                graphics.drawImage(frameImage, 0, 0, 20);
                graphics.drawImage(frameImage, 0, 76, 20);
                graphics.drawImage(noteAreaImage, 0, 46, 20);
                if (stage == 0) {
                    graphics.drawImage(warriorOneImage, 4, 88, 20);
                    graphics.drawImage(warriorOneImage, 34, 88, 20);
                    graphics.drawImage(warriorOneImage, 64, 88, 20);
                } else {
                    graphics.drawImage(womanOneImage, 4, 88, 20);
                    graphics.drawImage(womanOneImage, 34, 88, 20);
                    graphics.drawImage(womanOneImage, 64, 88, 20);
                }

                graphics.drawImage(lifeValueImage, 107, 85, 20);
                // Both timers start at the same instant, so the chart and the 190 s stage clock
                // begin with the first play frame. PLAYING clears only x 4..123, y 11..123 and
                // never draws frameImage or mountainImage, so they are released here.
                state = STATE_PLAYING;
                frameImage = null;
                mountainImage = null;
                songStartMillis = System.currentTimeMillis();
                stageStartMillis = System.currentTimeMillis();
                break;
            case STATE_PLAYING:
                // Each frame clears the inner area with the stage color and redraws the life-bar
                // backdrop. Stage 1 also redraws five unlit lanterns, a red 6 × 11 body at x 8,
                // 27, 46, 65 and 84 with three brown lines, which the chase below paints yellow.
                if (stage == 0) {
                    graphics.setColor(221, 213, 174);
                    graphics.fillRect(4, 11, 120, 113);
                    graphics.drawImage(lifeValueImage, 107, 85, 20);
                } else {
                    graphics.setColor(156, 107, 86);
                    graphics.fillRect(4, 11, 120, 113);
                    graphics.drawImage(lanternImage, 4, 13, 20);
                    graphics.drawImage(lanternImage, 23, 13, 20);
                    graphics.drawImage(lanternImage, 42, 13, 20);
                    graphics.drawImage(lanternImage, 61, 13, 20);
                    graphics.drawImage(lanternImage, 80, 13, 20);
                    graphics.drawImage(lifeValueImage, 107, 85, 20);
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(8, 17, 6, 11);
                    graphics.fillRect(27, 17, 6, 11);
                    graphics.fillRect(46, 17, 6, 11);
                    graphics.fillRect(65, 17, 6, 11);
                    graphics.fillRect(84, 17, 6, 11);
                    graphics.setColor(57, 20, 0);
                    graphics.drawLine(8, 20, 13, 20);
                    graphics.drawLine(8, 23, 13, 23);
                    graphics.drawLine(8, 26, 13, 26);
                    graphics.drawLine(27, 20, 32, 20);
                    graphics.drawLine(27, 23, 32, 23);
                    graphics.drawLine(27, 26, 32, 26);
                    graphics.drawLine(46, 20, 51, 20);
                    graphics.drawLine(46, 23, 51, 23);
                    graphics.drawLine(46, 26, 51, 26);
                    graphics.drawLine(65, 20, 70, 20);
                    graphics.drawLine(65, 23, 70, 23);
                    graphics.drawLine(65, 26, 70, 26);
                    graphics.drawLine(84, 20, 89, 20);
                    graphics.drawLine(84, 23, 89, 23);
                    graphics.drawLine(84, 26, 89, 26);
                }

                // The crowd bobs 2 px every 200 ms (y 26, then 24), and on stage 0 the banners
                // change frames with it.
                if ((System.currentTimeMillis() - songStartMillis) % 400L < 200L) {
                    graphics.drawImage(bgCrowdImage, 3, 26, 20);
                    if (stage == 0) {
                        graphics.drawImage(bannerOneImage, 4, 15, 20);
                        graphics.drawImage(bannerOneImage, 48, 17, 20);
                    }
                } else {
                    graphics.drawImage(bgCrowdImage, 3, 24, 20);
                    if (stage == 0) {
                        graphics.drawImage(bannerTwoImage, 6, 15, 20);
                        graphics.drawImage(bannerTwoImage, 48, 17, 20);
                    }
                }

                // Lantern light chase for the second stage.
                if (stage == 1) {
                    graphics.setColor(255, 255, 0);
                    // Phase is the time since songStartMillis modulo 2800, in 200 ms steps: 0–1000
                    // lights x 8, 27, 46, 65, 84 in turn, 1000–1800 comes back 65, 46, 27, 8,
                    // 1800–2000 lights none, 2000–2200 the middle one, 2200–2400 the middle three,
                    // 2400–2600 all five, and 2600–2800 none. At 2300 ms the lanterns at 27, 46
                    // and 65 are yellow.
                    if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 0L && (System.currentTimeMillis() - songStartMillis) % 2800L < 200L) {
                        graphics.fillRect(8, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(8, 20, 13, 20);
                        graphics.drawLine(8, 23, 13, 23);
                        graphics.drawLine(8, 26, 13, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 200L && (System.currentTimeMillis() - songStartMillis) % 2800L < 400L) {
                        graphics.fillRect(27, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(27, 20, 32, 20);
                        graphics.drawLine(27, 23, 32, 23);
                        graphics.drawLine(27, 26, 32, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 400L && (System.currentTimeMillis() - songStartMillis) % 2800L < 600L) {
                        graphics.fillRect(46, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(46, 20, 51, 20);
                        graphics.drawLine(46, 23, 51, 23);
                        graphics.drawLine(46, 26, 51, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 600L && (System.currentTimeMillis() - songStartMillis) % 2800L < 800L) {
                        graphics.fillRect(65, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(65, 20, 70, 20);
                        graphics.drawLine(65, 23, 70, 23);
                        graphics.drawLine(65, 26, 70, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 800L && (System.currentTimeMillis() - songStartMillis) % 2800L < 1000L) {
                        graphics.fillRect(84, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(84, 20, 89, 20);
                        graphics.drawLine(84, 23, 89, 23);
                        graphics.drawLine(84, 26, 89, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 1000L && (System.currentTimeMillis() - songStartMillis) % 2800L < 1200L) {
                        graphics.fillRect(65, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(65, 20, 70, 20);
                        graphics.drawLine(65, 23, 70, 23);
                        graphics.drawLine(65, 26, 70, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 1200L && (System.currentTimeMillis() - songStartMillis) % 2800L < 1400L) {
                        graphics.fillRect(46, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(46, 20, 51, 20);
                        graphics.drawLine(46, 23, 51, 23);
                        graphics.drawLine(46, 26, 51, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 1400L && (System.currentTimeMillis() - songStartMillis) % 2800L < 1600L) {
                        graphics.fillRect(27, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(27, 20, 32, 20);
                        graphics.drawLine(27, 23, 32, 23);
                        graphics.drawLine(27, 26, 32, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 1600L && (System.currentTimeMillis() - songStartMillis) % 2800L < 1800L) {
                        graphics.fillRect(8, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(8, 20, 13, 20);
                        graphics.drawLine(8, 23, 13, 23);
                        graphics.drawLine(8, 26, 13, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 2000L && (System.currentTimeMillis() - songStartMillis) % 2800L < 2200L) {
                        graphics.fillRect(46, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(46, 20, 51, 20);
                        graphics.drawLine(46, 23, 51, 23);
                        graphics.drawLine(46, 26, 51, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 2200L && (System.currentTimeMillis() - songStartMillis) % 2800L < 2400L) {
                        graphics.fillRect(27, 17, 6, 11);
                        graphics.fillRect(46, 17, 6, 11);
                        graphics.fillRect(65, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(27, 20, 32, 20);
                        graphics.drawLine(27, 23, 32, 23);
                        graphics.drawLine(27, 26, 32, 26);
                        graphics.drawLine(46, 20, 51, 20);
                        graphics.drawLine(46, 23, 51, 23);
                        graphics.drawLine(46, 26, 51, 26);
                        graphics.drawLine(65, 20, 70, 20);
                        graphics.drawLine(65, 23, 70, 23);
                        graphics.drawLine(65, 26, 70, 26);
                    } else if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 2400L && (System.currentTimeMillis() - songStartMillis) % 2800L < 2600L) {
                        graphics.fillRect(8, 17, 6, 11);
                        graphics.fillRect(27, 17, 6, 11);
                        graphics.fillRect(46, 17, 6, 11);
                        graphics.fillRect(65, 17, 6, 11);
                        graphics.fillRect(84, 17, 6, 11);
                        graphics.setColor(57, 20, 0);
                        graphics.drawLine(8, 20, 13, 20);
                        graphics.drawLine(8, 23, 13, 23);
                        graphics.drawLine(8, 26, 13, 26);
                        graphics.drawLine(27, 20, 32, 20);
                        graphics.drawLine(27, 23, 32, 23);
                        graphics.drawLine(27, 26, 32, 26);
                        graphics.drawLine(46, 20, 51, 20);
                        graphics.drawLine(46, 23, 51, 23);
                        graphics.drawLine(46, 26, 51, 26);
                        graphics.drawLine(65, 20, 70, 20);
                        graphics.drawLine(65, 23, 70, 23);
                        graphics.drawLine(65, 26, 70, 26);
                        graphics.drawLine(84, 20, 89, 20);
                        graphics.drawLine(84, 23, 89, 23);
                        graphics.drawLine(84, 26, 89, 26);
                    } else {
                        if ((System.currentTimeMillis() - songStartMillis) % 2800L >= 2600L && (System.currentTimeMillis() - songStartMillis) % 2800L < 2800L) {
                        }
                    }
                }

                // chu and han swap at x 100 every 1000 ms; stage 0 opens each cycle with chu,
                // stage 1 with han.
                if ((System.currentTimeMillis() - songStartMillis) % 2000L < 1000L) {
                    if (stage == 0) {
                        graphics.drawImage(chuImage, 100, 7, 20);
                    } else {
                        graphics.drawImage(hanImage, 100, 7, 20);
                    }
                } else if (stage == 0) {
                    graphics.drawImage(hanImage, 100, 7, 20);
                } else {
                    graphics.drawImage(chuImage, 100, 7, 20);
                }

                // Dancers switch frames every 400 ms: warriors on stage 0, women on stage 1, at x
                // 4, 34 and 64, y 88.
                if ((System.currentTimeMillis() - songStartMillis) % 800L < 400L) {
                    if (stage == 0) {
                        graphics.drawImage(warriorOneImage, 4, 88, 20);
                        graphics.drawImage(warriorOneImage, 34, 88, 20);
                        graphics.drawImage(warriorOneImage, 64, 88, 20);
                    } else {
                        graphics.drawImage(womanOneImage, 4, 88, 20);
                        graphics.drawImage(womanOneImage, 34, 88, 20);
                        graphics.drawImage(womanOneImage, 64, 88, 20);
                    }
                } else if (stage == 0) {
                    graphics.drawImage(warriorTwoImage, 4, 88, 20);
                    graphics.drawImage(warriorTwoImage, 34, 88, 20);
                    graphics.drawImage(warriorTwoImage, 64, 88, 20);
                } else {
                    graphics.drawImage(womanTwoImage, 4, 88, 20);
                    graphics.drawImage(womanTwoImage, 34, 88, 20);
                    graphics.drawImage(womanTwoImage, 64, 88, 20);
                }

                // The strip is drawn before the notes so they appear over it.
                graphics.drawImage(noteAreaImage, 0, 46, 20);
                graphics.setColor(255, 0, 0);
                // The bar is 34 - damage tall with its bottom fixed at y 123. At the starting
                // 10 it spans y 99 to 123 (24 px); at 0 it is the full 34 px, and at 34 it is
                // empty.
                graphics.fillRect(LIFE_BAR_X, 89 + damage, 6, 34 - damage);
                // Each lane's note scrolls in from the right during its scheduled time windows, excluding paused time.
                long realElapsed = System.currentTimeMillis() - pauseDuration;
                // t = realElapsed − songStartMillis is the chart time. Each lane block tests t
                // against its windows: outside all of them the lane idles at 128 with code 0;
                // inside one, the note moves left and is drawn. Stage 1 lane 3's first window
                // opens at 0 ms; at 70 ms frames its note reaches x 23, first spot in the 1..27
                // hit window, on the 15th frame, about 1.05 s later. A short gap between windows,
                // like 7000–7300 on lane 11, still resets x for the next note.
                if (stage == 1) {
                    // Lane 3, key '2': notes enter at 0 s and 67.5 s of the chart.
                    if ((realElapsed - songStartMillis < 0L || realElapsed - songStartMillis > 7000L) && (realElapsed - songStartMillis < 67500L || realElapsed - songStartMillis > 74500L)) {
                        lane3X = 128;
                        if (lane3X == 128) {
                            lane3Hit = 0;
                        }
                    } else {
                        lane3X -= 7;
                        graphics.drawImage(noteTwoImage, lane3X, 48, 20);
                    }

                    // Lane 4, key '2' with lane 3: notes enter at 3.8 s and 37 s.
                    if ((realElapsed - songStartMillis < 3800L || realElapsed - songStartMillis > 9800L) && (realElapsed - songStartMillis < 37000L || realElapsed - songStartMillis > 43000L)) {
                        lane4X = 128;
                        if (lane4X == 128) {
                            lane4Hit = 0;
                        }
                    } else {
                        lane4X -= 7;
                        graphics.drawImage(noteTwoImage, lane4X, 48, 20);
                    }

                    // Lane 11, key '6': notes enter at 1, 7.3, 13.8, 49.5 and 77 s.
                    if ((realElapsed - songStartMillis < 1000L || realElapsed - songStartMillis > 7000L) && (realElapsed - songStartMillis < 7300L || realElapsed - songStartMillis > 13300L) && (realElapsed - songStartMillis < 13800L || realElapsed - songStartMillis > 19800L) && (realElapsed - songStartMillis < 49500L || realElapsed - songStartMillis > 54800L) && (realElapsed - songStartMillis < 77000L || realElapsed - songStartMillis > 84000L)) {
                        lane11X = 128;
                        if (lane11X == 128) {
                            lane11Hit = 0;
                        }
                    } else {
                        lane11X -= 7;
                        graphics.drawImage(noteSixImage, lane11X, 48, 20);
                    }

                    // Lane 12, key '6' with lane 11: windows listed out of order, entering at
                    // 10.4, 17, 27.8, 48.5, 55 and 80 s.
                    if ((realElapsed - songStartMillis < 10400L || realElapsed - songStartMillis > 16400L) && (realElapsed - songStartMillis < 17000L || realElapsed - songStartMillis > 23000L) && (realElapsed - songStartMillis < 48500L || realElapsed - songStartMillis > 54500L) && (realElapsed - songStartMillis < 27800L || realElapsed - songStartMillis > 33800L) && (realElapsed - songStartMillis < 55000L || realElapsed - songStartMillis > 61000L) && (realElapsed - songStartMillis < 80000L || realElapsed - songStartMillis > 87000L)) {
                        lane12X = 128;
                        if (lane12X == 128) {
                            lane12Hit = 0;
                        }
                    } else {
                        lane12X -= 7;
                        graphics.drawImage(noteSixImage, lane12X, 48, 20);
                    }

                    // Lane 5, key '3': notes enter at 1.8, 19, 35.5, 42, 51.5 and 57.5 s.
                    if ((realElapsed - songStartMillis < 1800L || realElapsed - songStartMillis > 7500L) && (realElapsed - songStartMillis < 19000L || realElapsed - songStartMillis > 25000L) && (realElapsed - songStartMillis < 35500L || realElapsed - songStartMillis > 41500L) && (realElapsed - songStartMillis < 42000L || realElapsed - songStartMillis > 48000L) && (realElapsed - songStartMillis < 51500L || realElapsed - songStartMillis > 57000L) && (realElapsed - songStartMillis < 57500L || realElapsed - songStartMillis > 63500L)) {
                        lane5X = 128;
                        if (lane5X == 128) {
                            lane5Hit = 0;
                        }
                    } else {
                        lane5X -= 7;
                        graphics.drawImage(noteThreeImage, lane5X, 48, 20);
                    }

                    // Lane 6, key '3' with lane 5: notes enter at 36.2, 46.5 and 66 s.
                    if ((realElapsed - songStartMillis < 66000L || realElapsed - songStartMillis > 72000L) && (realElapsed - songStartMillis < 46500L || realElapsed - songStartMillis > 52500L) && (realElapsed - songStartMillis < 36200L || realElapsed - songStartMillis > 42200L)) {
                        lane6X = 128;
                        if (lane6X == 128) {
                            lane6Hit = 0;
                        }
                    } else {
                        lane6X -= 7;
                        graphics.drawImage(noteThreeImage, lane6X, 48, 20);
                    }

                    // Lane 1, key '1': notes enter at 8.2 s and 61 s.
                    if ((realElapsed - songStartMillis < 8200L || realElapsed - songStartMillis > 14200L) && (realElapsed - songStartMillis < 61000L || realElapsed - songStartMillis > 67000L)) {
                        lane1X = 128;
                        if (lane1X == 128) {
                            lane1Hit = 0;
                        }
                    } else {
                        lane1X -= 7;
                        graphics.drawImage(noteOneImage, lane1X, 48, 20);
                    }

                    // Lane 2, key '1' with lane 1: notes enter at 30, 47.5, 54 and 62.8 s.
                    if ((realElapsed - songStartMillis < 30000L || realElapsed - songStartMillis > 36000L) && (realElapsed - songStartMillis < 47500L || realElapsed - songStartMillis > 53500L) && (realElapsed - songStartMillis < 54000L || realElapsed - songStartMillis > 61000L) && (realElapsed - songStartMillis < 62800L || realElapsed - songStartMillis > 68800L)) {
                        lane2X = 128;
                        if (lane2X == 128) {
                            lane2Hit = 0;
                        }
                    } else {
                        lane2X -= 7;
                        graphics.drawImage(noteOneImage, lane2X, 48, 20);
                    }

                    // Lane 9, key '5': notes enter at 2.9, 20, 26.5, 44.8 and 60 s.
                    if ((realElapsed - songStartMillis < 2900L || realElapsed - songStartMillis > 8800L) && (realElapsed - songStartMillis < 20000L || realElapsed - songStartMillis > 26000L) && (realElapsed - songStartMillis < 26500L || realElapsed - songStartMillis > 32500L) && (realElapsed - songStartMillis < 44800L || realElapsed - songStartMillis > 50800L) && (realElapsed - songStartMillis < 60000L || realElapsed - songStartMillis > 66000L)) {
                        lane9X = 128;
                        if (lane9X == 128) {
                            lane9Hit = 0;
                        }
                    } else {
                        lane9X -= 7;
                        graphics.drawImage(noteFiveImage, lane9X, 48, 20);
                    }

                    // Lane 10, key '5' with lane 9: notes enter at 5, 11.3, 43.5, 63.8 and 72 s.
                    if ((realElapsed - songStartMillis < 5000L || realElapsed - songStartMillis > 11000L) && (realElapsed - songStartMillis < 11300L || realElapsed - songStartMillis > 17300L) && (realElapsed - songStartMillis < 43500L || realElapsed - songStartMillis > 49500L) && (realElapsed - songStartMillis < 63800L || realElapsed - songStartMillis > 69800L) && (realElapsed - songStartMillis < 72000L || realElapsed - songStartMillis > 79000L)) {
                        lane10X = 128;
                        if (lane10X == 128) {
                            lane10Hit = 0;
                        }
                    } else {
                        lane10X -= 7;
                        graphics.drawImage(noteFiveImage, lane10X, 48, 20);
                    }

                    // Lane 7, key '4': notes enter at 23.7, 42.6, 65.15 and 74.5 s.
                    if ((realElapsed - songStartMillis < 23700L || realElapsed - songStartMillis > 29700L) && (realElapsed - songStartMillis < 42600L || realElapsed - songStartMillis > 48600L) && (realElapsed - songStartMillis < 65150L || realElapsed - songStartMillis > 71150L) && (realElapsed - songStartMillis < 74500L || realElapsed - songStartMillis > 81500L)) {
                        lane7X = 128;
                        if (lane7X == 128) {
                            lane7Hit = 0;
                        }
                    } else {
                        lane7X -= 7;
                        graphics.drawImage(noteFourImage, lane7X, 48, 20);
                    }

                    // Lane 8, key '4' with lane 7: notes enter at 24.5 s and 66.8 s.
                    if ((realElapsed - songStartMillis < 24500L || realElapsed - songStartMillis > 30500L) && (realElapsed - songStartMillis < 66800L || realElapsed - songStartMillis > 72800L)) {
                        lane8X = 128;
                        if (lane8X == 128) {
                            lane8Hit = 0;
                        }
                    } else {
                        lane8X -= 7;
                        graphics.drawImage(noteFourImage, lane8X, 48, 20);
                    }

                    // Lane 13, key '7': notes enter at 28.9, 45.5, 62, 70 and 83 s.
                    if ((realElapsed - songStartMillis < 28900L || realElapsed - songStartMillis > 34900L) && (realElapsed - songStartMillis < 45500L || realElapsed - songStartMillis > 51500L) && (realElapsed - songStartMillis < 62000L || realElapsed - songStartMillis > 69000L) && (realElapsed - songStartMillis < 70000L || realElapsed - songStartMillis > 77000L) && (realElapsed - songStartMillis < 83000L || realElapsed - songStartMillis > 90000L)) {
                        lane13X = 128;
                        if (lane13X == 128) {
                            lane13Hit = 0;
                        }
                    } else {
                        lane13X -= 7;
                        graphics.drawImage(noteSevenImage, lane13X, 48, 20);
                    }

                    // Lane 14, key '7' with lane 13: notes enter at 22, 31, 64.5, 72.6 and 82 s.
                    if ((realElapsed - songStartMillis < 22000L || realElapsed - songStartMillis > 28000L) && (realElapsed - songStartMillis < 31000L || realElapsed - songStartMillis > 37000L) && (realElapsed - songStartMillis < 64500L || realElapsed - songStartMillis > 71500L) && (realElapsed - songStartMillis < 72600L || realElapsed - songStartMillis > 78600L) && (realElapsed - songStartMillis < 82000L || realElapsed - songStartMillis > 88000L)) {
                        lane14X = 128;
                        if (lane14X == 128) {
                            lane14Hit = 0;
                        }
                    } else {
                        lane14X -= 7;
                        graphics.drawImage(noteSevenImage, lane14X, 48, 20);
                    }
                } else if (stage == 0) {
                    // Lane 3, key '2': notes enter at 8, 31, 51.15, 58.82, 68.5 and 79.38 s of the
                    // chart.
                    if ((realElapsed - songStartMillis < 8000L || realElapsed - songStartMillis > 14000L) && (realElapsed - songStartMillis < 31000L || realElapsed - songStartMillis > 37000L) && (realElapsed - songStartMillis < 51150L || realElapsed - songStartMillis > 56150L) && (realElapsed - songStartMillis < 58820L || realElapsed - songStartMillis > 64820L) && (realElapsed - songStartMillis < 68500L || realElapsed - songStartMillis > 74500L) && (realElapsed - songStartMillis < 79380L || realElapsed - songStartMillis > 85380L)) {
                        lane3X = 128;
                        if (lane3X == 128) {
                            lane3Hit = 0;
                        }
                    } else {
                        lane3X -= 6;
                        graphics.drawImage(noteTwoImage, lane3X, 48, 20);
                    }

                    // Lane 4, key '2' with lane 3: notes enter at 20, 38.5, 65 and 73.25 s.
                    if ((realElapsed - songStartMillis < 20000L || realElapsed - songStartMillis > 26000L) && (realElapsed - songStartMillis < 38500L || realElapsed - songStartMillis > 44500L) && (realElapsed - songStartMillis < 65000L || realElapsed - songStartMillis > 71000L) && (realElapsed - songStartMillis < 73250L || realElapsed - songStartMillis > 79250L)) {
                        lane4X = 128;
                        if (lane4X == 128) {
                            lane4Hit = 0;
                        }
                    } else {
                        lane4X -= 6;
                        graphics.drawImage(noteTwoImage, lane4X, 48, 20);
                    }

                    // Lane 11, key '6': notes enter at 0, 11.2, 16.5, 37, 62.25 and 70 s.
                    if ((realElapsed - songStartMillis < 0L || realElapsed - songStartMillis > 6000L) && (realElapsed - songStartMillis < 11200L || realElapsed - songStartMillis > 16200L) && (realElapsed - songStartMillis < 16500L || realElapsed - songStartMillis > 22500L) && (realElapsed - songStartMillis < 37000L || realElapsed - songStartMillis > 42000L) && (realElapsed - songStartMillis < 62250L || realElapsed - songStartMillis > 68250L) && (realElapsed - songStartMillis < 70000L || realElapsed - songStartMillis > 76000L)) {
                        lane11X = 128;
                        if (lane11X == 128) {
                            lane11Hit = 0;
                        }
                    } else {
                        lane11X -= 6;
                        graphics.drawImage(noteSixImage, lane11X, 48, 20);
                    }

                    // Lane 12, key '6' with lane 11: notes enter at 8.5, 13.8, 25.15, 53, 75.12
                    // and 82.45 s.
                    if ((realElapsed - songStartMillis < 8500L || realElapsed - songStartMillis > 13500L) && (realElapsed - songStartMillis < 13800L || realElapsed - songStartMillis > 18800L) && (realElapsed - songStartMillis < 25150L || realElapsed - songStartMillis > 31150L) && (realElapsed - songStartMillis < 53000L || realElapsed - songStartMillis > 59000L) && (realElapsed - songStartMillis < 75120L || realElapsed - songStartMillis > 81120L) && (realElapsed - songStartMillis < 82450L || realElapsed - songStartMillis > 88450L)) {
                        lane12X = 128;
                        if (lane12X == 128) {
                            lane12Hit = 0;
                        }
                    } else {
                        lane12X -= 6;
                        graphics.drawImage(noteSixImage, lane12X, 48, 20);
                    }

                    // Lane 5, key '3': notes enter at 15.5, 21.8, 40, 49 and 60 s.
                    if ((realElapsed - songStartMillis < 15500L || realElapsed - songStartMillis > 21500L) && (realElapsed - songStartMillis < 21800L || realElapsed - songStartMillis > 27800L) && (realElapsed - songStartMillis < 40000L || realElapsed - songStartMillis > 46000L) && (realElapsed - songStartMillis < 49000L || realElapsed - songStartMillis > 54000L) && (realElapsed - songStartMillis < 60000L || realElapsed - songStartMillis > 66000L)) {
                        lane5X = 128;
                        if (lane5X == 128) {
                            lane5Hit = 0;
                        }
                    } else {
                        lane5X -= 6;
                        graphics.drawImage(noteThreeImage, lane5X, 48, 20);
                    }

                    // Lane 6, key '3' with lane 5: notes enter at 2, 12.8, 34.5, 73.35 and 81.15
                    // s.
                    if ((realElapsed - songStartMillis < 2000L || realElapsed - songStartMillis > 8000L) && (realElapsed - songStartMillis < 12800L || realElapsed - songStartMillis > 18800L) && (realElapsed - songStartMillis < 34500L || realElapsed - songStartMillis > 40500L) && (realElapsed - songStartMillis < 73350L || realElapsed - songStartMillis > 79350L) && (realElapsed - songStartMillis < 81150L || realElapsed - songStartMillis > 87150L)) {
                        lane6X = 128;
                        if (lane6X == 128) {
                            lane6Hit = 0;
                        }
                    } else {
                        lane6X -= 6;
                        graphics.drawImage(noteThreeImage, lane6X, 48, 20);
                    }

                    // Lane 1, key '1': seven notes, entering at 4.5, 17.5, 27, 41.15, 55.5, 63.12
                    // and 78 s.
                    if ((realElapsed - songStartMillis < 4500L || realElapsed - songStartMillis > 10000L) && (realElapsed - songStartMillis < 17500L || realElapsed - songStartMillis > 23500L) && (realElapsed - songStartMillis < 27000L || realElapsed - songStartMillis > 33000L) && (realElapsed - songStartMillis < 41150L || realElapsed - songStartMillis > 47150L) && (realElapsed - songStartMillis < 55500L || realElapsed - songStartMillis > 61500L) && (realElapsed - songStartMillis < 63120L || realElapsed - songStartMillis > 69120L) && (realElapsed - songStartMillis < 78000L || realElapsed - songStartMillis > 84000L)) {
                        lane1X = 128;
                        if (lane1X == 128) {
                            lane1Hit = 0;
                        }
                    } else {
                        lane1X -= 6;
                        graphics.drawImage(noteOneImage, lane1X, 48, 20);
                    }

                    // Lane 2, key '1' with lane 1: notes enter at 10, 24, 35, 54.82 and 81 s.
                    if ((realElapsed - songStartMillis < 10000L || realElapsed - songStartMillis > 16000L) && (realElapsed - songStartMillis < 24000L || realElapsed - songStartMillis > 30000L) && (realElapsed - songStartMillis < 35000L || realElapsed - songStartMillis > 41000L) && (realElapsed - songStartMillis < 54820L || realElapsed - songStartMillis > 60820L) && (realElapsed - songStartMillis < 81000L || realElapsed - songStartMillis > 87000L)) {
                        lane2X = 128;
                        if (lane2X == 128) {
                            lane2Hit = 0;
                        }
                    } else {
                        lane2X -= 6;
                        graphics.drawImage(noteOneImage, lane2X, 48, 20);
                    }

                    // Lane 9, key '5': notes enter at 5.5, 23, 32.38, 46.8 and 84 s; the last
                    // window runs to 90 s, where the chart starts over.
                    if ((realElapsed - songStartMillis < 5500L || realElapsed - songStartMillis > 11500L) && (realElapsed - songStartMillis < 23000L || realElapsed - songStartMillis > 29000L) && (realElapsed - songStartMillis < 32380L || realElapsed - songStartMillis > 38380L) && (realElapsed - songStartMillis < 46800L || realElapsed - songStartMillis > 52800L) && (realElapsed - songStartMillis < 84000L || realElapsed - songStartMillis > 90000L)) {
                        lane9X = 128;
                        if (lane9X == 128) {
                            lane9Hit = 0;
                        }
                    } else {
                        lane9X -= 6;
                        graphics.drawImage(noteFiveImage, lane9X, 48, 20);
                    }

                    // Lane 10, key '5' with lane 9: notes enter at 12, 29.25, 45 and 75 s, drawn 2
                    // px lower at y 50.
                    if ((realElapsed - songStartMillis < 12000L || realElapsed - songStartMillis > 17000L) && (realElapsed - songStartMillis < 29250L || realElapsed - songStartMillis > 35250L) && (realElapsed - songStartMillis < 45000L || realElapsed - songStartMillis > 51000L) && (realElapsed - songStartMillis < 75000L || realElapsed - songStartMillis > 81000L)) {
                        lane10X = 128;
                        if (lane10X == 128) {
                            lane10Hit = 0;
                        }
                    } else {
                        lane10X -= 6;
                        graphics.drawImage(noteFiveImage, lane10X, 50, 20);
                    }

                    // Lane 7, key '4': notes enter at 3, 50 and 76.18 s, also drawn at y 50.
                    if ((realElapsed - songStartMillis < 3000L || realElapsed - songStartMillis > 9000L) && (realElapsed - songStartMillis < 50000L || realElapsed - songStartMillis > 56000L) && (realElapsed - songStartMillis < 76180L || realElapsed - songStartMillis > 82180L)) {
                        lane7X = 128;
                        if (lane7X == 128) {
                            lane7Hit = 0;
                        }
                    } else {
                        lane7X -= 6;
                        graphics.drawImage(noteFourImage, lane7X, 50, 20);
                    }

                    // Lane 8, key '4' with lane 7: notes enter at 14.5, 27.8, 72.35 and 79 s.
                    if ((realElapsed - songStartMillis < 14500L || realElapsed - songStartMillis > 20500L) && (realElapsed - songStartMillis < 27800L || realElapsed - songStartMillis > 33800L) && (realElapsed - songStartMillis < 72350L || realElapsed - songStartMillis > 78350L) && (realElapsed - songStartMillis < 79000L || realElapsed - songStartMillis > 85000L)) {
                        lane8X = 128;
                        if (lane8X == 128) {
                            lane8Hit = 0;
                        }
                    } else {
                        lane8X -= 6;
                        graphics.drawImage(noteFourImage, lane8X, 48, 20);
                    }

                    // Lane 13, key '7': windows listed out of order, entering at 5.9, 33.8, 43.5
                    // and 78 s.
                    if ((realElapsed - songStartMillis < 33800L || realElapsed - songStartMillis > 39800L) && (realElapsed - songStartMillis < 43500L || realElapsed - songStartMillis > 49500L) && (realElapsed - songStartMillis < 5900L || realElapsed - songStartMillis > 11900L) && (realElapsed - songStartMillis < 78000L || realElapsed - songStartMillis > 84000L)) {
                        lane13X = 128;
                        if (lane13X == 128) {
                            lane13Hit = 0;
                        }
                    } else {
                        lane13X -= 6;
                        graphics.drawImage(noteSevenImage, lane13X, 48, 20);
                    }

                    // Lane 14, key '7' with lane 13: notes enter at 46.8, 57, 67.25 and 82 s.
                    if ((realElapsed - songStartMillis < 57000L || realElapsed - songStartMillis > 63000L) && (realElapsed - songStartMillis < 46800L || realElapsed - songStartMillis > 52800L) && (realElapsed - songStartMillis < 67250L || realElapsed - songStartMillis > 73250L) && (realElapsed - songStartMillis < 82000L || realElapsed - songStartMillis > 88000L)) {
                        lane14X = 128;
                        if (lane14X == 128) {
                            lane14Hit = 0;
                        }
                    } else {
                        lane14X -= 6;
                        graphics.drawImage(noteSevenImage, lane14X, 48, 20);
                    }
                }

                // The beat flash follows the latest hit. beatOne shows for the first 100 ms and
                // beatTwo at 100–200 ms, with beatThree drawn over it from 100 to 300 ms. After
                // 300 ms all pressed flags are cleared.
                if (pressed1 || pressed3 || pressed5 || pressed7 || pressed9 || pressed11 || pressed13 || pressed2 || pressed4 || pressed6 || pressed8 || pressed10 || pressed12 || pressed14) {
                    if (System.currentTimeMillis() - hitFlashMillis >= 0L && System.currentTimeMillis() - hitFlashMillis <= 100L) {
                        graphics.drawImage(beatOneImage, 3, 41, 20);
                    }

                    if (System.currentTimeMillis() - hitFlashMillis > 100L && System.currentTimeMillis() - hitFlashMillis <= 200L) {
                        graphics.drawImage(beatTwoImage, 3, 38, 20);
                    }

                    if (System.currentTimeMillis() - hitFlashMillis > 100L && System.currentTimeMillis() - hitFlashMillis <= 300L) {
                        graphics.drawImage(beatThreeImage, 3, 38, 20);
                    }

                    if (System.currentTimeMillis() - hitFlashMillis > 300L) {
                        pressed1 = pressed3 = pressed5 = pressed7 = pressed9 = pressed11 = pressed13 = false;
                        pressed2 = pressed4 = pressed6 = pressed8 = pressed10 = pressed12 = pressed14 = false;
                    }
                }

                // A wrong press shows a blue cross at x 11..26, y 60..73 for one frame only; the
                // flag is cleared as soon as it is drawn.
                if (missFlash) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    missFlash = false;
                }

                // A note run marked as passed (code 1) gets the same cross once; code 3 stops it
                // being drawn again until run or the lane reset brings the code back to 0.
                if (lane1Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane1Hit = 3;
                }

                if (lane3Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane3Hit = 3;
                }

                if (lane5Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane5Hit = 3;
                }

                if (lane7Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane7Hit = 3;
                }

                if (lane9Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane9Hit = 3;
                }

                if (lane11Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane11Hit = 3;
                }

                if (lane13Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane13Hit = 3;
                }

                if (lane2Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane2Hit = 3;
                }

                if (lane4Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane4Hit = 3;
                }

                if (lane6Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane6Hit = 3;
                }

                if (lane8Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane8Hit = 3;
                }

                if (lane10Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane10Hit = 3;
                }

                if (lane12Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane12Hit = 3;
                }

                if (lane14Hit == 1) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawLine(11, 60, 26, 73);
                    graphics.drawLine(11, 73, 26, 60);
                    lane14Hit = 3;
                }
                break;
            case STATE_SCORE:
                // On every repaint this opens the record store twice through readScore and shows
                // records 3 and 4, the score and comboSum saved at the end of the last completed
                // stage; on a new store both read 0.
                graphics.setColor(18);
                graphics.fillRect(0, 0, 128, 127);
                int savedScore = this.readScore(3);
                int savedCombo = this.readScore(4);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(3, 3, 121, 121);
                graphics.setColor(0, 255, 0);
                graphics.drawString("得点数记录: " + savedScore, 14, 30, 20);
                graphics.drawString("连击数记录: " + savedCombo, 14, 55, 20);
                break;
            case STATE_GAME_OVER:
                // Mirrors the results screen: on every repaint it nulls the play images and loads
                // the button images again, plus the game-over image, which it draws and nulls at
                // the end of the same paint.
                noteOneImage = null;
                noteTwoImage = null;
                noteThreeImage = null;
                noteFourImage = null;
                noteFiveImage = null;
                noteSixImage = null;
                noteSevenImage = null;
                mountainImage = null;
                lifeValueImage = null;
                frameImage = null;
                noteAreaImage = null;
                bgCrowdImage = null;
                lanternImage = null;
                chuImage = null;
                hanImage = null;
                bannerOneImage = null;
                bannerTwoImage = null;
                warriorOneImage = null;
                warriorTwoImage = null;
                womanOneImage = null;
                womanTwoImage = null;
                beatOneImage = null;
                beatTwoImage = null;

                try {
                    gameOverImage = Image.createImage("/game_over.png");
                    backOneImage = Image.createImage("/back_one.png");
                    backTwoImage = Image.createImage("/back_two.png");
                    elementaryOneImage = Image.createImage("/elementary_one.png");
                    elementaryTwoImage = Image.createImage("/elementary_two.png");
                    adeptOneImage = Image.createImage("/adept_one.png");
                    adeptTwoImage = Image.createImage("/adept_two.png");
                } catch (Exception e) {
                    System.out.println("GAME_OVER READ PNG ERR: " + e.getMessage());
                }

                graphics.setColor(18);
                graphics.fillRect(0, 0, 128, 127);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(3, 3, 121, 121);
                graphics.drawImage(gameOverImage, 7, 20, 20);
                // Same cursor layout as the results screen: row 0 at y 55, row 1 at y 80.
                if (gameOverSelection == 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(25, 60, 25, 66);
                    graphics.drawString(">", 25, 55, 20);
                    graphics.drawString("重新开始", 38, 55, 20);
                    graphics.drawString("退出游戏", 38, 80, 20);
                } else if (gameOverSelection == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(25, 85, 25, 91);
                    graphics.drawString(">", 25, 80, 20);
                    graphics.drawString("重新开始", 38, 55, 20);
                    graphics.drawString("退出游戏", 38, 80, 20);
                }

                gameOverImage = null;
                System.gc();
                break;
            case STATE_ABOUT:
                // Loads the about image on every repaint and draws it at x 44, y 31 between three
                // text lines.
                aboutImage = this.loadImage("about");
                graphics.setColor(18);
                graphics.fillRect(0, 0, 128, 127);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(3, 3, 121, 121);
                graphics.setColor(255, 255, 255);
                graphics.drawString("www.gamemaker.example", 2, 15, 20);
                graphics.drawImage(aboutImage, 44, 31, 20);
                graphics.drawString("Version 1.0", 30, 79, 20);
                graphics.drawString("2003.11", 38, 99, 20);
                break;
            case STATE_HELP:
                // Eight text lines in the small font, 15 px apart from y 5 to 110; bigFont is set
                // again at the start of the next paint.
                graphics.setColor(18);
                graphics.fillRect(0, 0, 128, 127);
                graphics.setFont(smallFont);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(3, 3, 121, 121);
                graphics.setColor(255, 255, 255);
                graphics.drawString("千军万马驰骋在您", 7, 5, 20);
                graphics.drawString("的手掌之中 , 您只", 7, 20, 20);
                graphics.drawString("要认准时机 , 将屏", 7, 35, 20);
                graphics.drawString("幕上的音符数字键", 7, 50, 20);
                graphics.drawString("与您的手机数字键", 7, 65, 20);
                graphics.drawString("相对应 , 在到达左", 7, 80, 20);
                graphics.drawString("边圆形区域内按下 .", 7, 95, 20);
                graphics.drawString("#:声音开关 9:暂停", 5, 110, 20);
                break;
            case STATE_PAUSED:
                // Nothing is cleared, so the three options are drawn over the last play frame; the
                // chosen one is green and the others blue.
                if (pauseSelection == 0) {
                    graphics.setColor(0, 255, 0);
                    graphics.drawString("返回游戏", 38, 35, 20);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("返回菜单", 38, 60, 20);
                    graphics.drawString("退出游戏", 38, 85, 20);
                } else if (pauseSelection == 1) {
                    graphics.setColor(0, 255, 0);
                    graphics.drawString("返回菜单", 38, 60, 20);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("返回游戏", 38, 35, 20);
                    graphics.drawString("退出游戏", 38, 85, 20);
                } else if (pauseSelection == 2) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("返回游戏", 38, 35, 20);
                    graphics.drawString("返回菜单", 38, 60, 20);
                    graphics.setColor(0, 255, 0);
                    graphics.drawString("退出游戏", 38, 85, 20);
                }
        }

    }

    protected final void handleKeyEvent(int keyCode) {
        this.getGameAction(keyCode);
        switch (state) {
        }

    }

    /**
     * Handles all input on the key-event thread. keyAction is the MIDP game action (UP 1, LEFT 2,
     * RIGHT 5, DOWN 6, FIRE 8) and keyCode the key itself, '0' to '9' being 48 to 57 and '#' 35;
     * most tests compare both values against each listed number, so a game action or a digit key
     * works.
     */
    protected final void keyPressed(int keyCode) {
        int keyAction = this.getGameAction(keyCode);
        // '#' toggles the music in any state and does nothing else, so during play it is no wrong
        // press. soundToggleCount is 1 after resetGame, so the first press (count 2) stops the
        // music and the next one restarts it. Player calls that fail are logged and ignored,
        // including on a screen with no player.
        if (keyAction == 35 || keyCode == 35) {
            ++soundToggleCount;
            if (soundToggleCount % 2 == 0) {
                try {
                    if (stage == 0) {
                        this.firstPlayer.stop();
                    }

                    if (stage == 1) {
                        this.secondPlayer.stop();
                    }
                } catch (Exception e) {
                    System.out.println("SoundFlag STOP ERROR:" + e.getMessage());
                }
            } else {
                try {
                    if (stage == 0) {
                        this.firstPlayer.prefetch();
                        this.firstPlayer.start();
                    }

                    if (stage == 1) {
                        this.secondPlayer.prefetch();
                        this.secondPlayer.start();
                    }
                } catch (Exception e) {
                    System.out.println("SoundFlag START ERROR:" + e.getMessage());
                }
            }
            return;
        }

        switch (state) {
            case STATE_MAIN_MENU:
                // FIRE or '5' opens the chosen entry; NEW_GAME is picked up by run on its next
                // pass.
                if (keyAction == 53 || keyCode == 53 || keyAction == 8 || keyCode == 8) {
                    switch (mainMenuSelection) {
                        case 0 -> {
                            state = STATE_NEW_GAME;
                            arrowAnimStart = 0;
                        }
                        case 1 -> state = STATE_HELP;
                        case 2 -> state = STATE_SCORE;
                        case 3 -> state = STATE_ABOUT;
                        case 4 -> this.midlet.quit();
                    }
                }

                // LEFT or '4' moves back and RIGHT or '6' forward through 0..4, wrapping at both
                // ends, so 0 back goes to 4 and 4 forward to 0.
                if (keyAction == 2 || keyCode == 52 || keyAction == 52 || keyCode == 2) {
                    if (mainMenuSelection == 0) {
                        mainMenuSelection = 4;
                    } else {
                        --mainMenuSelection;
                    }
                }

                if (keyAction == 5 || keyCode == 54 || keyAction == 54 || keyCode == 5) {
                    if (mainMenuSelection == 4) {
                        mainMenuSelection = 0;
                    } else {
                        ++mainMenuSelection;
                    }
                }
                break;
            case STATE_HELP:
            case STATE_SCORE:
            case STATE_ABOUT:
                // FIRE or '5' on help, score or about goes back through STATE_MENU, which loads
                // the menu images again before the main menu shows.
                if (keyAction == 53 || keyCode == 53 || keyAction == 8 || keyCode == 8) {
                    state = STATE_MENU;
                }
                break;
            case STATE_STAGE_SELECT:
                // LEFT or '4' cycles 1 → 0 → 2 → 1 and RIGHT or '6' cycles 0 → 1 → 2 → 0, matching
                // the three buttons.
                if (keyAction == 2 || keyAction == 52 || keyCode == 2 || keyCode == 52) {
                    if (stage == 1) {
                        stage = 0;
                    } else if (stage == 0) {
                        stage = 2;
                    } else if (stage == 2) {
                        stage = 1;
                    }
                } else if (keyAction == 5 || keyAction == 54 || keyCode == 5 || keyCode == 54) {
                    if (stage == 0) {
                        stage = 1;
                    } else if (stage == 1) {
                        stage = 2;
                    } else if (stage == 2) {
                        stage = 0;
                    }
                } else if (keyAction == 8 || keyAction == 53 || keyCode == 8 || keyCode == 53) {
                    // FIRE or '5' confirms. Stage 0 first closes any leftover stage 1 player and
                    // stage 1 any leftover stage 0 player, before run creates the new one in
                    // GAME_READY; stage 2 goes back to the menu.
                    switch (stage) {
                        case 0:
                            if (this.secondPlayer != null) {
                                try {
                                    this.secondPlayer.close();
                                    this.secondPlayer = null;
                                } catch (Exception e) {
                                    System.out.println("playSecondItem CLOSE ERROR:" + e.getMessage());
                                }
                            }

                            state = STATE_GAME_READY;
                            return;
                        case 1:
                            if (this.firstPlayer != null) {
                                try {
                                    this.firstPlayer.close();
                                    this.firstPlayer = null;
                                } catch (Exception e) {
                                    System.out.println("playFirstItem CLOSE ERROR:" + e.getMessage());
                                }
                            }

                            state = STATE_GAME_READY;
                            return;
                        case 2:
                            state = STATE_MENU;
                            return;
                    }
                }
                break;
            case STATE_RESULTS:
                // UP or '2' and DOWN or '8' both just flip between the two rows; FIRE or '5' then
                // goes to the menu on row 0 or quits on row 1.
                if ((keyAction == 6 || keyCode == 6 || keyAction == 56 || keyCode == 56) && resultsSelection == 0) {
                    resultsSelection = 1;
                } else if ((keyAction == 6 || keyCode == 6 || keyAction == 56 || keyCode == 56) && resultsSelection == 1) {
                    resultsSelection = 0;
                } else if ((keyAction == 1 || keyCode == 1 || keyAction == 50 || keyCode == 50) && resultsSelection == 0) {
                    resultsSelection = 1;
                } else if ((keyAction == 1 || keyCode == 1 || keyAction == 50 || keyCode == 50) && resultsSelection == 1) {
                    resultsSelection = 0;
                } else if (keyAction == 8 || keyCode == 8 || keyAction == 53 || keyCode == 53) {
                    if (resultsSelection == 0) {
                        state = STATE_MENU;
                    }

                    if (resultsSelection == 1) {
                        this.midlet.quit();
                    }
                }
                break;
            case STATE_PAUSED:
                if (keyAction == 53 || keyAction == 8 || keyCode == 53 || keyCode == 8) {
                    // Resume restarts the stage's player from the prefetched state and returns to
                    // PLAYING; a player call that fails is printed and play resumes silent.
                    if (pauseSelection == 0) {
                        try {
                            if (stage == 0) {
                                this.firstPlayer.prefetch();
                                this.firstPlayer.start();
                            }

                            if (stage == 1) {
                                this.secondPlayer.prefetch();
                                this.secondPlayer.start();
                            }
                        } catch (Exception e) {
                            System.out.println("Sound PAUSE START ERROR:" + e.getMessage());
                        }

                        // pauseDuration grows by the length of this pause plus 100 ms; for example
                        // a 4000 ms pause adds 4100. run and paint subtract it from elapsed time.
                        pauseDuration += System.currentTimeMillis() - pauseStartMillis + 100L;
                        state = STATE_PLAYING;
                    }

                    // Back to the menu resets the selection and closes both players; the next new
                    // game runs resetGame, so nothing of this stage carries over.
                    if (pauseSelection == 1) {
                        pauseSelection = 0;

                        try {
                            if (this.firstPlayer != null) {
                                this.firstPlayer.close();
                                this.firstPlayer = null;
                            }

                            if (this.secondPlayer != null) {
                                this.secondPlayer.close();
                                this.secondPlayer = null;
                            }
                        } catch (Exception e) {
                            System.out.println("CLOSE MUSIC ERR:" + e.getMessage());
                        }

                        state = STATE_MENU;
                    }
                }

                // Quit closes both players before handing over to the owner.
                if (keyAction == 53 || keyAction == 8 || keyCode == 53 || keyCode == 8) {
                    if (pauseSelection == 2) {
                        try {
                            if (this.firstPlayer != null) {
                                this.firstPlayer.close();
                                this.firstPlayer = null;
                            }

                            if (this.secondPlayer != null) {
                                this.secondPlayer.close();
                                this.secondPlayer = null;
                            }
                        } catch (Exception e) {
                            System.out.println("CLOSE MUSIC ERR:" + e.getMessage());
                        }

                        this.midlet.quit();
                    }
                }

                // DOWN or '8' moves down and UP or '2' up through 0..2, both wrapping.
                if (keyAction == 6 || keyAction == 56 || keyCode == 6 || keyCode == 56) {
                    if (pauseSelection == 2) {
                        pauseSelection = 0;
                    } else {
                        ++pauseSelection;
                    }
                }

                if (keyAction == 1 || keyAction == 50 || keyCode == 1 || keyCode == 50) {
                    if (pauseSelection == 0) {
                        pauseSelection = 2;
                    } else {
                        --pauseSelection;
                    }
                }
                break;
            case STATE_PLAYING:
                // '9' pauses. The start time is recorded so resume can work out the pause length,
                // and the stage's player is stopped. The key skips the lane checks below, so it is
                // no wrong press.
                if (keyAction == 57 || keyCode == 57) {
                    pauseStartMillis = System.currentTimeMillis();

                    try {
                        if (stage == 0) {
                            this.firstPlayer.stop();
                        }

                        if (stage == 1) {
                            this.secondPlayer.stop();
                        }
                    } catch (Exception e) {
                        System.out.println("Sound Pause STOP ERROR:" + e.getMessage());
                    }

                    state = STATE_PAUSED;
                    pauseSelection = 0;
                    break;
                }

                // The hit window is x in 1..27. A stage 1 note is there for 4 frames (23, 16, 9,
                // 2) and a stage 0 note for 5 (26, 20, 14, 8, 2). The matching key scores 100 and
                // takes 2 from damage, once: pressed again while the hit note is still in the
                // window it does nothing. Any other key while the note is in the window is a wrong
                // press, unless the partner lane's pressed flag is set. The matching key with no
                // note in the window of either of its two lanes resets the combo and adds
                // 1 + bonusStep for each lane whatever the stage.
                if (lane1X >= 1 && lane1X <= 27) {
                    if ((keyAction == 49 || keyCode == 49) && lane1Hit == 0) {
                        pressed1 = true;
                        score += 100;
                        ++combo;
                        // comboSum grows by the running combo on each hit, so it holds a sum of
                        // combos: three straight hits from zero add 1 + 2 + 3 = 6. This sum is
                        // what run saves as record 4 and the results screen shows.
                        comboSum += combo;
                        damage -= 2;
                        // Adding 2 makes this lane's code nonzero, so run's pass-by check won't
                        // also charge a miss for the same note, and a second press won't score it.
                        lane1Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 49 && keyCode != 49 && !pressed2) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 49 || keyCode == 49) && (lane2X < 1 || lane2X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                // Lane 2 is tested after lane 1 with the same key, so when both notes are in the
                // window and unhit one '1' press scores both: +200, combo up by 2 and damage down
                // by 4.
                if (lane2X >= 1 && lane2X <= 27) {
                    if ((keyAction == 49 || keyCode == 49) && lane2Hit == 0) {
                        pressed2 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane2Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 49 && keyCode != 49 && !pressed1) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 49 || keyCode == 49) && (lane1X < 1 || lane1X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                // Lanes 3 and 4 follow the same rules with key '2'.
                if (lane3X >= 1 && lane3X <= 27) {
                    if ((keyAction == 50 || keyCode == 50) && lane3Hit == 0) {
                        pressed3 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane3Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 50 && keyCode != 50 && !pressed4) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 50 || keyCode == 50) && (lane4X < 1 || lane4X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                if (lane4X >= 1 && lane4X <= 27) {
                    if ((keyAction == 50 || keyCode == 50) && lane4Hit == 0) {
                        pressed4 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane4Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 50 && keyCode != 50 && !pressed3) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 50 || keyCode == 50) && (lane3X < 1 || lane3X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                // Lanes 5 and 6 follow the same rules with key '3'.
                if (lane5X >= 1 && lane5X <= 27) {
                    if ((keyAction == 51 || keyCode == 51) && lane5Hit == 0) {
                        pressed5 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane5Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 51 && keyCode != 51 && !pressed6) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 51 || keyCode == 51) && (lane6X < 1 || lane6X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                if (lane6X >= 1 && lane6X <= 27) {
                    if ((keyAction == 51 || keyCode == 51) && lane6Hit == 0) {
                        pressed6 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane6Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 51 && keyCode != 51 && !pressed5) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 51 || keyCode == 51) && (lane5X < 1 || lane5X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                // Lanes 7 and 8 follow the same rules with key '4'.
                if (lane7X >= 1 && lane7X <= 27) {
                    if ((keyAction == 52 || keyCode == 52) && lane7Hit == 0) {
                        pressed7 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane7Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 52 && keyCode != 52 && !pressed8) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 52 || keyCode == 52) && (lane8X < 1 || lane8X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                if (lane8X >= 1 && lane8X <= 27) {
                    if ((keyAction == 52 || keyCode == 52) && lane8Hit == 0) {
                        pressed8 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane8Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 52 && keyCode != 52 && !pressed7) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 52 || keyCode == 52) && (lane7X < 1 || lane7X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                // Lanes 9 and 10 follow the same rules with key '5'.
                if (lane9X >= 1 && lane9X <= 27) {
                    if ((keyAction == 53 || keyCode == 53) && lane9Hit == 0) {
                        pressed9 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane9Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 53 && keyCode != 53 && !pressed10) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 53 || keyCode == 53) && (lane10X < 1 || lane10X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                if (lane10X >= 1 && lane10X <= 27) {
                    if ((keyAction == 53 || keyCode == 53) && lane10Hit == 0) {
                        pressed10 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane10Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 53 && keyCode != 53 && !pressed9) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 53 || keyCode == 53) && (lane9X < 1 || lane9X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                // Lanes 11 and 12 follow the same rules with key '6'.
                if (lane11X >= 1 && lane11X <= 27) {
                    if ((keyAction == 54 || keyCode == 54) && lane11Hit == 0) {
                        pressed11 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane11Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 54 && keyCode != 54 && !pressed12) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 54 || keyCode == 54) && (lane12X < 1 || lane12X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                if (lane12X >= 1 && lane12X <= 27) {
                    if ((keyAction == 54 || keyCode == 54) && lane12Hit == 0) {
                        pressed12 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane12Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 54 && keyCode != 54 && !pressed11) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 54 || keyCode == 54) && (lane11X < 1 || lane11X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                // Lanes 13 and 14 follow the same rules with key '7'.
                if (lane13X >= 1 && lane13X <= 27) {
                    if ((keyAction == 55 || keyCode == 55) && lane13Hit == 0) {
                        pressed13 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane13Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 55 && keyCode != 55 && !pressed14) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 55 || keyCode == 55) && (lane14X < 1 || lane14X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }

                if (lane14X >= 1 && lane14X <= 27) {
                    if ((keyAction == 55 || keyCode == 55) && lane14Hit == 0) {
                        pressed14 = true;
                        score += 100;
                        ++combo;
                        comboSum += combo;
                        damage -= 2;
                        lane14Hit += 2;
                        hitFlashMillis = System.currentTimeMillis();
                    } else if (keyAction != 55 && keyCode != 55 && !pressed13) {
                        score -= 100;
                        combo = 0;
                        if (stage == 1) {
                            damage += 1 + bonusStep;
                        } else if (stage == 0) {
                            damage += 2;
                        }

                        missFlash = true;
                    }
                } else if ((keyAction == 55 || keyCode == 55) && (lane13X < 1 || lane13X > 27)) {
                    combo = 0;
                    damage = damage + 1 + bonusStep;
                }
                break;
            case STATE_GAME_OVER:
                // UP or '2' and DOWN or '8' flip between the two rows; FIRE or '5' goes to the
                // menu on row 0 or quits on row 1.
                if ((keyAction == 6 || keyCode == 6 || keyAction == 56 || keyCode == 56) && gameOverSelection == 0) {
                    gameOverSelection = 1;
                } else if ((keyAction == 6 || keyCode == 6 || keyAction == 56 || keyCode == 56) && gameOverSelection == 1) {
                    gameOverSelection = 0;
                } else if ((keyAction == 1 || keyCode == 1 || keyAction == 50 || keyCode == 50) && gameOverSelection == 0) {
                    gameOverSelection = 1;
                } else if ((keyAction == 1 || keyCode == 1 || keyAction == 50 || keyCode == 50) && gameOverSelection == 1) {
                    gameOverSelection = 0;
                } else if ((keyAction == 8 || keyCode == 8 || keyAction == 53 || keyCode == 53) && gameOverSelection == 0) {
                    state = STATE_MENU;
                } else if ((keyAction == 8 || keyCode == 8 || keyAction == 53 || keyCode == 53) && gameOverSelection == 1) {
                    this.midlet.quit();
                    damage = 10;
                }
        }

    }

    /**
     * Replaces digitImages with a new array of count entries and fills it from /0.png up to
     * /(count − 1).png. If one load fails the loop stops there: that entry and all later ones stay
     * null, and the failing index is printed.
     */
    private final void loadDigitImages(int count) {
        int index = 0;

        try {
            digitImages = new Image[count];

            for (index = 0; index < count; ++index) {
                digitImages[index] = Image.createImage("/" + index + ".png");
            }
        } catch (Exception e) {
            System.out.println("Image " + index + " .png" + e);
        }

    }

    /**
     * Loads /name.png; on any failure it prints the name and returns null, so callers get null
     * instead of an exception.
     */
    private final Image loadImage(final String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            System.out.println(name);
            return null;
        }
    }

    // Non-negative random number below max.
    private static final int nextRandom(final int max) {
        // Shifting left and then unsigned right by one clears the sign bit, so the value lies in
        // 0..2147483647 before the remainder. For example −5 becomes 2147483643, and with max 10
        // the result is 3. max must be positive; 0 makes % throw ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % max;
    }

    private static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Opens "myRecord", creating it if needed, for one read and then closes it. Keys are record
     * IDs: 3 holds the score and 4 the combo sum. With fewer than 6 records it first adds zero
     * records up to 6. Values are 4-byte big-endian ints as written by DataOutputStream; the result
     * is 0 when the record is empty or can't be read.
     */
    private int readScore(int key) {
        int value = 0;

        try {
            this.recordStore = RecordStore.openRecordStore("myRecord", true);
            // Record IDs start at 1, so on a new store this loop creates IDs 1 to 6, and the
            // getRecord below finds key 3 or 4.
            while (this.recordStore.getNumRecords() < 6) {
                this.createScoreRecord();
            }

            byte[] data = this.recordStore.getRecord(key);
            if (data != null) {
                try {
                    ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
                    DataInputStream dataInput = new DataInputStream(byteInput);
                    value = dataInput.readInt();
                    dataInput.close();
                } catch (IOException e) {
                }
            }

            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (RecordStoreException e) {
            System.out.println("Error " + e.getMessage());
        }

        return value;
    }

    /**
     * Appends one record holding the int 0 as 4 big-endian bytes to the already open recordStore.
     * If the write or the add fails, it closes the store and sets recordStore to null.
     */
    private void createScoreRecord() {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);

        try {
            byte[] data;
            try {
                dataOutput.writeInt(0);
                data = byteOutput.toByteArray();
                dataOutput.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }

            this.recordStore.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            if (this.recordStore != null) {
                try {
                    this.recordStore.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }

                this.recordStore = null;
            }
        }

    }

    /**
     * Encodes value as a 4-byte big-endian int, 1500 giving 00 00 05 DC, and writes it over record
     * key, first opening "myRecord" and filling it to 6 records if no store is open. Afterwards it
     * closes the store and clears the field; failures are printed, not thrown.
     */
    private void saveScore(int key, int value) {
        try {
            byte[] data;
            try {
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                dataOutput.writeInt(value);
                data = byteOutput.toByteArray();
                dataOutput.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }

            if (this.recordStore == null) {
                this.recordStore = RecordStore.openRecordStore("myRecord", true);
                while (this.recordStore.getNumRecords() < 6) {
                    this.createScoreRecord();
                }
            }

            this.recordStore.setRecord(key, data, 0, data.length);
        } catch (RecordStoreException e) {
            System.out.println("Error " + e.getMessage());
        }

        try {
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception e) {
            System.out.println("Error " + e.getMessage());
        }

    }

    /**
     * Creates the stage 0 player from an application resource, sets the loop count, then realizes,
     * prefetches and starts it. setLoopCount has to come before start, since a started Player
     * rejects it; with loops 2 the song plays twice. Any failure is only printed.
     */
    private void playFirstMusic(String path, final String mimeType, int loops) {
        try {
            this.firstPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), mimeType);
            this.firstPlayer.setLoopCount(loops);
            this.firstPlayer.realize();
            this.firstPlayer.prefetch();
            this.firstPlayer.start();
        } catch (Exception e) {
            System.out.println("playFirstItem ERR:" + e.getMessage());
        }

    }

    /**
     * Same sequence for the stage 1 song, kept in secondPlayer.
     */
    private void playSecondMusic(String path, final String mimeType, int loops) {
        try {
            this.secondPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), mimeType);
            this.secondPlayer.setLoopCount(loops);
            this.secondPlayer.realize();
            this.secondPlayer.prefetch();
            this.secondPlayer.start();
        } catch (Exception e) {
            System.out.println("playSecondItem ERR:" + e.getMessage());
        }

    }
}
