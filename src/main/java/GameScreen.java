/*
 * Runs the game on one canvas with one thread. run calls updateFrame at a fixed rate of frameDelay
 * milliseconds and requests a repaint after each call, and paint hands every frame to
 * SceneRenderer. Key events arrive on the UI thread and are ORed into bit masks; shiftKeys latches
 * them once per frame, so game logic only reads keysPrevPressed and keysPrevHeld. updateFrame runs
 * the pause screen, an open dialog or updateStateMachine, whose sceneState moves between front-end
 * menus, a stage picker, stage info, the stages, game over and the ending. Every change of screen
 * passes through state 100, which loads the records queued in ConfigStore one per frame and then
 * jumps to nextSceneState. A stage is started by startStage from a code holding a kind and a mode,
 * and updateStage drives it until its update method returns false.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends FullScreenCanvas implements Runnable {
    public static SoundManager soundPlayer = new SoundManager();
    /**
     * Logical screen width. Many layout sums also use the literal 176, so changing this value
     * alone does not move them.
     */
    public static int screenWidth = 176;
    /**
     * Stays 0 until state 10 of updateStateMachine sets it to 208 minus the height of cached image
     * 50. Every vertical layout that uses it is therefore valid only after the front end has
     * loaded.
     */
    public static int screenHeight = 0;
    /**
     * Help pages built by buildPages, one array of rows per page. buildPages does nothing while
     * this is non-null, so updateOptions sets it back to null when a sub-page is left, and the
     * next visit rebuilds it with the current language and line height.
     */
    public String[][] wrappedPages = (String[][]) null;
    /**
     * Display names for ConstantTables.languages, in the same order, filled by buildLanguageNames.
     * Its length decides whether the options menu has a language entry (four entries) or not
     * (three).
     */
    public static String[] languageNames;
    /**
     * Set each frame in run from isShown. When forceRepaint is set it is forced true for one
     * frame, and run clears forceRepaint again.
     */
    public static boolean shownFlag = true;
    /**
     * While true, keyPressed hands keys to SceneRenderer.screenHook when a hook is set, and
     * hideNotify does not pause. It is set when the banner screen (sceneMode 4 of updateIntro)
     * starts.
     */
    public static boolean promoActive = false;
    public static boolean forceRepaint = false;
    /**
     * Stage count per group, equal to the row lengths of stageCodes (11 and 10). lvCount[0] also
     * serves as the offset of group 1 in unlockedLevel, so stage 3 of group 1 counts as level 14.
     */
    private static final int lvCount[] = {
        11, 10
    };
    /**
     * Stages of each group in play order. Each code holds the stage kind in its high byte and the
     * mode in its low byte: 0x400 is kind 4 param 0, 1025 (0x401) is kind 4 param 1, 256 is kind 1
     * param 0, 768 is kind 3 param 0 and 0 is kind 0 param 0. Callers split a code with >> 8 and &
     * 0xff.
     */
    public static final int stageCodes[][] = {
        {
            0x400, 256, 1025, 768, 512, 1026, 257, 0, 1027, 513, 
            1028
        }, {
            1029, 258, 1, 1030, 769, 259, 514, 1031, 515, 1032
        }
    };
    public static final int helpTextIds[][] = {
        {
            3, 3
        }, {
            0, 0, 0, 5
        }, {
            2, 4, 6, 7
        }, {
            1, 5
        }
    };
    public static final int descTextIds[][] = {
        {
            0, 0
        }, {
            1, 1, 1, 1
        }, {
            2, 2, 2, 4
        }, {
            3, 3
        }
    };
    /**
     * Two soft-key label slots, changed only through setSoftKeyLabel, which ignores null. Slot 1
     * holds the back, quit or leave-stage label set by showPrompt, updatePause and the menus.
     */
    public String softKeyLabels[] = new String[2];
    private static mazingerz midlet;
    /**
     * Three fonts from Font.getFont with face and style 0 and sizes 8, 0 and 16, the MIDP small,
     * medium and large sizes. fontBaselines and fontHeights hold each font's baseline minus one
     * and its height at the same index, and currentFont starts at 0.
     */
    public static Font fonts[];
    public static int fontBaselines[];
    public static int fontHeights[];
    public static int currentFont;
    public static int defaultFont;
    /**
     * Run loop flag. When the quit dialog or stage picker clears it, run's loop ends, run shows
     * the splash if one is configured, saves and destroys the MIDlet.
     */
    public static boolean running;
    /**
     * pauseActive keeps the pause screen up. pauseRequested is raised by requestPause, for example
     * from hideNotify, and the next updateFrame takes it up.
     */
    public static boolean pauseActive = false;
    /**
     * Soft-key labels saved by updatePause while the pause screen replaces them; null when not
     * paused.
     */
    private String savedSoftKeyLabels[];
    public static boolean pauseRequested = false;
    /**
     * Bit value 1 marks an open option dialog, and updateFrame then routes frames to updateDialog.
     * Bit value 2 marks the loading overlay, set by showOverlayText and cleared by hideOverlay.
     */
    public static int dialogFlags;
    /**
     * Cursor within dialogOptions while a dialog is open. After the dialog closes,
     * updateStateMachine reads it as the answer; -1 means the dialog was cancelled.
     */
    public static int dialogIndex;
    public static String dialogText;
    public static String dialogOptions[];
    /**
     * When true, the right soft key (0x40000) closes the dialog with index -1. showDialog sets it
     * false.
     */
    public static boolean dialogCancelable;
    /**
     * Loading overlay text and its 0–100 progress. overlayDone is set by finishOverlay once the
     * load it shows has completed.
     */
    public static String overlayText;
    public static int overlayProgress;
    public static boolean overlayDone = false;
    public static int bannerStep;
    public static int bannerPhase;
    /**
     * Sixteen lines of four ints (x1, y1, x2, y2) for the intro effect of sequence modes 0–2.
     * updateSequenceGame allocates them and frees them once that intro ends.
     */
    public static int starLines[];
    /**
     * Fade amount from 0 to 100, driven by updateTransition. transitionState is the fade state set
     * through setTransition, and transitionTicks is a hold count during fade-in and an idle count
     * in state 0.
     */
    public static int transitionLevel;
    public static int transitionState;
    public static int transitionTicks;
    /**
     * Initial try counter (see setLives) for kind-4 scene params 0–8.
     */
    private static final int sceneLives[] = {
        2, 2, 2, 2, 1, 2, 3, 1, 1
    };
    /**
     * maxLives keeps the starting count given to setLives; lives is the copy that loseLife lowers.
     */
    public static int maxLives;
    public static int lives;
    /**
     * Marquee text and its x position, moved 8 px left per tick by updateScroll. Null means no
     * marquee is running.
     */
    public static String scrollText;
    public static int scrollOffset;
    /**
     * Slide-in x offset for the continue and stage info screens. It is set to 176 and lowered by 8
     * each tick.
     */
    public static int slideOffset;
    /**
     * effectKind is 1 after a success and 2 after a failure (see startEffect). effectTicks counts
     * the result display down.
     */
    public static int effectKind;
    public static int effectTicks;
    /**
     * Sixteen moving stars for the sequence game, made by initStars and moved by moveStars. They
     * are null outside that game.
     */
    public static int starX[];
    public static int starY[];
    public static int starSpeed[];
    public static String captionText;
    /**
     * Shared gauge from 0 to 4096, where 4096 is full, 3276 is 80% and 820 about 20%. In the jump
     * game it is the timer and then the charge; in the target and boss games it only falls, and
     * reaching 0 loses the stage.
     */
    public static int gaugeValue;
    /**
     * gaugeBlink turns blinking on. gaugeFlash is the visible phase, which updateGaugeFlash flips
     * once per painted frame while blinking is on.
     */
    public static boolean gaugeBlink;
    public static boolean gaugeFlash;
    public static int particleSlot;
    public static int trailSlot;
    public static int effectTimer[];
    public static int effectX[];
    public static int effectY[];
    public static int effectType[];
    /**
     * keysHeld is what is down now. keysPressed and keysNewlyPressed latch between frames, and logic
     * reads only keysPrevHeld and keysPrevPressed (see shiftKeys).
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysNewlyPressed;
    public static int keysPrevHeld;
    public static int keysPrevPressed;
    /**
     * Counts presses mapped to fire (0x10000) since start; nothing in this class resets it.
     */
    public static int fireCount;
    /**
     * Single generator behind nextRandom and randomBelow, created in the constructor.
     */
    private static Random random;
    /**
     * Read in state 50 after a stage ends. When true, play goes back to the picker state 20
     * instead of continuing.
     */
    private boolean stopRequested;
    /**
     * Current group (row of stageCodes) and stage within it. State 50 advances stageIndex after a
     * cleared stage.
     */
    public static int stageGroup;
    public static int stageIndex;
    /**
     * Kind of the running stage, or -1 outside stages. keyToFlag reads it: in kinds 1 and 2 the
     * keypad digits 2, 4, 5, 6 and 8 stay digits instead of becoming directions and fire.
     */
    public static int sceneKind = -1;
    public static int sceneParam;
    /**
     * Furthest level reached, counted across groups as group · 11 + stage index. It is saved
     * through saveRequested and read by openSubMenu and prepareContinue to offer groups and start
     * points.
     */
    public static int unlockedLevel;
    /**
     * Raised by run for each repaint request. updateFrame skips the whole update, key latching
     * included, while it is 2 or more.
     */
    public static int pendingPaints;
    /**
     * Cleared by run after every update. Fade state 4 and the gauge blink wait for it to be set
     * again, which ties them to frames that were actually drawn.
     */
    public static boolean framePainted;
    /**
     * Target frame period in ms, read by run on every pass.
     */
    public static long frameDelay;
    /**
     * Scheduling state of run. nextFrameTime is the running target time, frameStart and
     * lastFrameTime are the starts of this frame and the previous one, and firstFrame skips drift
     * accounting right after a start or a resync.
     */
    private long nextFrameTime;
    private long frameStart;
    private long lastFrameTime;
    private boolean firstFrame;
    /**
     * True while the right soft key may open the quit or leave-stage dialog (see showPrompt).
     */
    private boolean promptActive;
    /**
     * Set while a quit or leave-stage dialog is open; the first updateStateMachine run after it
     * closes reads the answer and clears it. While it is set, keyToFlag also maps digits 2, 4, 5,
     * 6 and 8 to directions and fire, so the dialog can be driven from the keypad in any stage.
     */
    private boolean confirmPending;
    /**
     * Set when leaving a stage is chosen. Stage updaters read it through confirmed() and fade out.
     */
    private boolean confirmed;
    /**
     * Set together with confirmed when a stage is left. It then sends the state machine back to
     * the menus.
     */
    private boolean switchRequested;
    /**
     * 0 for the quit dialog and 1 for the leave-stage dialog; set by showPrompt.
     */
    private int dialogMode;
    /**
     * Top-level state of updateStateMachine. requestPause is ignored while it is negative.
     */
    public static int sceneState;
    /**
     * State that state 100 enters once every queued record is loaded.
     */
    public static int nextSceneState;
    /**
     * Mirrors sceneState; while state 100 loads, it holds the state being left or the state that
     * follows the load.
     */
    public static int currentScene;
    /**
     * Asks updateStateMachine to write the config. The write waits until loadProgress is 100.
     */
    public static boolean saveRequested = false;
    /**
     * Return value of the active scene updater; false once that updater has finished.
     */
    private boolean sceneRunning;
    /**
     * Sub-state inside whichever updater is running. Each begin or reset method sets it to that
     * updater's first value.
     */
    public static int scenePhase;
    /**
     * Generic counters reused by every screen. They serve as the list cursor and size in menus,
     * the table position in updateScene, the start point in the continue screen, and the lockout
     * and effect counters in the sequence game.
     */
    public static int menuCursor;
    public static int menuCount;
    public static int menuCountMax;
    /**
     * stateTimer counts ticks or time left, stateTicks counts ticks since the last cursor move,
     * and subMode is the active sub-screen or the current text number.
     */
    public static int stateTimer;
    public static int stateTicks;
    public static int subMode;
    /**
     * Also reused: row values in updateScene, the extra-group count in openSubMenu, and the star
     * flags of the sequence game, where rightIcon 0 lets the stars move.
     */
    public static int leftIcon;
    public static int rightIcon;
    /**
     * Row value applied with each scene step, and -1 on pause rows. In sequence mode 0 it also
     * scrolls 4 px per tick during the intro.
     */
    public int offsetY;
    /**
     * Pause-row state of updateScene. Active runs while the row's timer counts, reloaded is set
     * after a -1 row has fetched the next row's icons, and held is set once a -2 row has finished.
     */
    public static boolean pauseRowActive;
    public static boolean pauseRowReloaded;
    public static boolean pauseRowHeld;
    /**
     * Loaded images keyed by Integer record value. isRecordLoaded checks sharedImages for type 2
     * and sceneImages for type 1.
     */
    public static Hashtable sharedImages = new Hashtable();
    public static Hashtable sceneImages = new Hashtable();
    public static short loadBlocks[][] = new short[4][];
    public static int blockCount;
    /**
     * State 100 compares loadedRecords with totalRecords, and the loading states wait for
     * loadProgress to reach 100.
     */
    public static int totalRecords;
    public static int loadedRecords;
    /**
     * Set false each time a new load is queued.
     */
    public static boolean beforeFirstLoad = true;
    public static int loadProgress;
    public static int loadingBlock;
    /**
     * Mode of the running screen. It is the front-end sub-screen in updateIntro and the stage mode
     * (param) in stages, where it picks speeds, drains and image rows.
     */
    public static int sceneMode;
    /**
     * Per-stage sprite positions, allocated by the begin methods and nulled by the end methods. In
     * the boss game index 0 is the player, 1 the enemy and 2 the laser, and spriteZ holds the lane
     * offset.
     */
    public static int posX[];
    public static int posY[];
    public static int spriteZ[];
    /**
     * Result of the last stage, read in state 50. startStage sets it true, and the failing paths
     * clear it.
     */
    public static boolean stageCleared;
    /**
     * Tick counter shared by the pause rows of updateScene and the escape penalty of the target
     * game.
     */
    public static int transitionStep;
    public static int selectedLanguage = 0;
    public static int languageImageStep = 1 / ConstantTables.languages.length;
    /**
     * Set by the language list. State 11 then reloads the front-end records in the new language.
     */
    private boolean languageChanged = false;
    /**
     * Start points per group as stage indexes. prepareContinue compares unlockedLevel with them,
     * and updateIntro starts play at levelSlots[group][menuCount].
     */
    private static final int levelSlots[][] = {
        {
            0, 2, 5, 8
        }, {
            0, 3, 7
        }
    };
    /**
     * Action chosen by the front-end screen just left, applied in phase 94 of updateIntro: 0 back
     * to a menu, 1 start-point choice, 2 language screen, 3 start play, 4 options, 5 banner.
     */
    private int nextAction;
    public static String menuLabels[];
    /**
     * Stage picker item 0–33; see moveSelector and state 21.
     */
    public static int selectedItem;
    /**
     * Short delays in the stage picker.
     */
    public static int delayTicks;
    /**
     * With typeSubTable: the kind and param started for picker items 0–23.
     */
    public static int typeTable[] = {
        0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 
        2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 
        5, 5, 5, 5
    };
    public static int typeSubTable[] = {
        0, 1, 2, 3, 4, 5, 0, 1, 0, 1, 
        2, 3, 0, 1, 2, 3, 4, 5, 0, 1, 
        0, 1, 2, 3
    };
    /**
     * Row 0 is queued with every kind-4 scene and row param + 1 with its own param (see
     * sceneRows), so params 0–8 are valid.
     */
    private static final short spriteTable[][] = {
        {
            274, 275, 305
        }, {
            261, 262, 265
        }, {
            263, 264, 265
        }, {
            265, 266, 267
        }, {
            265
        }, {
            265, 266, 267
        }, {
            261, 266, 267
        }, {
            261, 268
        }, {
            261, 268, 270
        }, {
            261, 269, 270
        }
    };
    public static final boolean useSecondFrame[] = {
        true, false, false, true, false, false, true, false, true, true
    };
    /**
     * Step table for kind-4 scene 0, read in rows of four: text number (1-based), two values
     * loaded into leftIcon and rightIcon, then offsetY. First value -3 is skipped; -1 and -2 are
     * timed pauses (see updateScene). The rows with a non-negative first value must number
     * levelSpec[0][1], here 25.
     */
    private static final int layout0[] = {
        1, -1, -1, -1, 2, -1, -1, -1, 3, -1, 
        -1, -1, 4, -1, 0, 1, 5, 1, 0, 0, 
        6, 1, 0, 1, 7, 1, 0, 0, 8, 1, 
        0, 1, 9, 1, 0, 0, 10, 1, 0, 0, 
        11, 1, 0, 0, 12, 1, 0, 0, 13, 1, 
        0, 0, 14, 1, 0, 0, 15, -1, 0, -1, 
        16, -1, 0, 1, -1, -1, -1, -1, 17, -1, 
        -1, -1, 18, -1, -1, -1, 19, -1, 4, 1, 
        20, -1, 4, 1, 21, -1, 4, 1, 22, 0, 
        4, 0, 23, 0, 4, 1, 24, 0, 4, 0, 
        25, 0, 4, 0
    };
    /**
     * Same format as layout0. It has 23 text rows, matching levelSpec[1][1]; the -3 row is skipped
     * by advanceSequence and the -1 row is a timed pause.
     */
    private static final int layout1[] = {
        1, -1, -1, -1, 2, -1, -1, -1, 3, 4, 
        2, 1, 4, 4, 2, 1, 5, 4, 2, 1, 
        6, 4, 2, 1, 7, 4, 2, 0, 8, 4, 
        2, 0, 9, 4, 2, 0, -3, -1, -1, -1, 
        -1, -1, -1, -1, 10, 3, 2, 0, 11, 3, 
        2, 1, 12, 3, 2, 1, 13, 3, 2, 1, 
        14, 3, 2, 0, 15, 3, 2, 1, 16, 3, 
        2, 0, 17, 3, 2, 1, 18, 3, 2, 1, 
        19, 3, 2, 1, 20, 3, 2, 1, 21, 3, 
        2, 1, 22, 3, 2, 0, 23, 3, 2, 0
    };
    /**
     * 24 text rows, matching levelSpec[2][1], with one -1 pause row after text 6.
     */
    private static final int layout2[] = {
        1, 5, 4, 0, 2, 5, 4, 1, 3, 5, 
        4, 0, 4, 5, 4, 0, 5, 5, 4, 0, 
        6, 5, 4, 0, -1, -1, -1, -1, 7, 6, 
        -1, 0, 8, 6, -1, 0, 9, 6, -1, 0, 
        10, 6, -1, 0, 11, 6, -1, 0, 12, 6, 
        -1, 0, 13, 6, -1, 0, 14, 6, -1, 0, 
        15, 6, 4, 1, 16, 6, 5, 1, 17, 6, 
        4, 0, 18, 6, 4, 1, 19, 6, 5, 1, 
        20, 6, 4, 1, 21, 6, 4, 0, 22, 6, 
        4, 0, 23, 6, 5, 1, 24, 6, 5, 1
    };
    /**
     * Six text rows, matching levelSpec[3][1].
     */
    private static final int layout3[] = {
        1, -1, -1, -1, 2, -1, -1, -1, 3, 4, 
        -1, 0, 4, 4, -1, 0, 5, 4, -1, 0, 
        6, 4, -1, 0
    };
    /**
     * 15 text rows, matching levelSpec[4][1], with a -3 skip row, a -1 pause and a -2 pause.
     */
    private static final int layout4[] = {
        1, -1, -1, -1, 2, -1, -1, -1, 3, -1, 
        -1, -1, 4, 5, -1, 0, 5, 5, -1, 0, 
        6, 5, 4, 1, 7, 5, 4, 1, -3, -1, 
        -1, -1, 8, -1, -1, -1, -1, -1, -1, -1, 
        9, 6, -1, 0, 10, 6, -1, 0, 11, 6, 
        -1, 0, -2, -1, -1, -1, 12, -1, -1, -1, 
        13, -1, -1, -1, 14, -1, -1, -1, 15, -1, 
        -1, -1
    };
    /**
     * 11 text rows, matching levelSpec[5][1], with a -1 pause after text 6.
     */
    private static final int layout5[] = {
        1, -1, -1, -1, 2, -1, -1, -1, 3, -1, 
        -1, -1, 4, 6, -1, 0, 5, 6, -1, 0, 
        6, 6, 5, 1, -1, -1, -1, -1, 7, 0, 
        -1, 0, 8, 0, -1, 0, 9, 0, -1, 0, 
        10, 0, -1, 0, 11, 0, -1, 0
    };
    /**
     * Nine text rows, matching levelSpec[6][1], with a -1 pause after text 6.
     */
    private static final int layout6[] = {
        1, 0, -1, 0, 2, 0, -1, 0, 3, 0, 
        -1, 0, 4, 0, -1, 0, 5, -1, -1, -1, 
        6, -1, -1, -1, -1, -1, -1, -1, 7, 7, 
        -1, 0, 8, 7, -1, 0, 9, 7, -1, 0
    };
    /**
     * 11 text rows and no pause rows, matching levelSpec[7][1].
     */
    private static final int layout7[] = {
        1, -1, -1, -1, 2, -1, -1, -1, 3, 0, 
        -1, 0, 4, 0, 7, 1, 5, 0, 7, 1, 
        6, 9, 7, 0, 7, 9, 7, 0, 8, 9, 
        7, 0, 9, 9, 7, 1, 10, 9, 7, 0, 
        11, 9, 7, 0
    };
    /**
     * 13 text rows, matching levelSpec[8][1], with a -2 pause after text 10.
     */
    private static final int layout8[] = {
        1, -1, -1, -1, 2, -1, -1, -1, 3, -1, 
        -1, -1, 4, 0, -1, 0, 5, 0, -1, 0, 
        6, 0, 9, 1, 7, 0, 9, 1, 8, 0, 
        9, 0, 9, 0, 9, 1, 10, 0, 8, 1, 
        -2, -1, -1, -1, 11, -1, -1, -1, 12, -1, 
        -1, -1, 13, -1, -1, -1
    };
    /**
     * Page of the current scene text last returned by currentPageLines, and the subMode it belongs
     * to.
     */
    private static int textPage = 0;
    private static int lastPagedText = -100;
    /**
     * Makes state 60 build the scene layouts only on the first stage load. After that, the
     * language screen rebuilds them directly.
     */
    public static boolean layoutsBuilt = false;
    /**
     * Per kind-4 scene param: the first text id and the number of texts. The ids run on without
     * gaps: 32 + 25 = 57, 57 + 23 = 80, 80 + 24 = 104, and so on up to 156 + 13.
     */
    private static int levelSpec[][] = {
        {
            32, 25
        }, {
            57, 23
        }, {
            80, 24
        }, {
            104, 6
        }, {
            110, 15
        }, {
            125, 11
        }, {
            136, 9
        }, {
            145, 11
        }, {
            156, 13
        }
    };
    /**
     * Layouts actually stepped through by updateScene: the raw layouts after buildLayouts has
     * duplicated each row once per extra page of its text.
     */
    private static int levelSteps[][];
    /**
     * Horizontal shift in the finale of sequence mode 2, lowered 4 px per tick from step 43 to 48.
     */
    public static int skyScrollX;
    /**
     * Pose index of the player in the current game.
     */
    public static int playerPose = 0;
    public static int frameTicks = 0;
    public static int totalTicks = 0;
    /**
     * Ground line in a 240-unit vertical space. updateOvercharge scales posY[0] by screenHeight /
     * 240 to get pixels.
     */
    public static int groundY = 224;
    /**
     * jumpPhase 0 waits for the charge key and 1 charges. jumpVelocity and jumpBase set the arc
     * chosen on release, jumpTicks times the gauge and jumpStep the arc.
     */
    public static int jumpPhase;
    public static int jumpVelocity;
    public static int jumpTicks;
    public static int jumpStep;
    public static int jumpBase;
    public static boolean jumpGrounded;
    public static int skyOffset;
    /**
     * Set once the last target of a target round has been spawned. Hitting that target plays the
     * long state-4 animation instead of state 3.
     */
    public static boolean finalTarget;
    /**
     * Three-slot ring of shot marks at hole positions, written by hitTarget. bulletTimer counts
     * each mark down from 5.
     */
    public static int bulletX[];
    public static int bulletY[];
    public static int bulletTimer[];
    public static int bulletHead;
    /**
     * Ticks since the target round began.
     */
    public static int shootTicks;
    /**
     * spawnCooldown is the ticks until the next spawn, and spawnSlot is the slot spawnTarget tries
     * next, cycling 0 to 2.
     */
    public static int spawnCooldown;
    public static int spawnSlot;
    /**
     * Per slot: state (0 free, 1 up, 2 about to escape, 3 hit, 4 final hit animation, -1
     * finished), a timer, and the hole 0–8, with 9 for none.
     */
    public static int targetState[];
    public static int targetTimer[];
    public static int targetHole[];
    /**
     * Hole of the last target that left. spawnTarget avoids it for the next spawn.
     */
    public static int lastTarget;
    /**
     * One row per sequence mode, with one entry per round giving the number of digits to type. The
     * row length becomes phaseTotal.
     */
    public static final int sequenceLengths[][] = {
        {
            3, 3, 4, 4
        }, {
            3, 4, 4, 5
        }, {
            4, 5, 4, 5, 4
        }, {
            4, 4, 5, 5, 5, 5
        }
    };
    /**
     * Ticks allowed per sequence mode for all rounds together. At the default 100 ms frame, 140
     * ticks is about 14 s.
     */
    public static int timeLimits[] = {
        140, 150, 180, 220
    };
    /**
     * Digits of the current round, at most five.
     */
    public static int sequence[];
    /**
     * sequenceIndex is the round, -1 before the first; sequenceStep is the next digit to type;
     * phaseCount counts finished rounds, with 10 marking a time-out.
     */
    public static int sequenceIndex;
    public static int sequenceStep;
    public static int phaseCount;
    public static int phaseTotal;
    /**
     * Tick counter for the banner, hit-recovery and victory steps of the boss game.
     */
    public int bossTick;
    /**
     * playerMode and playerStep drive updatePlayer (see its comment).
     */
    public static int playerMode;
    public static int playerStep;
    /**
     * bossStepX is the enemy's speed per tick, bossHits the hits still needed and bossWindup the
     * ticks before each new enemy pass. bossTimer and bossPhase drive updateEnemy.
     */
    public static int bossStepX;
    public static int bossHits;
    public static int bossWindup;
    public static int bossTimer;
    public static int bossPhase;
    /**
     * Shot state: 0 none, 1 flying, 2 hit shown for 5 ticks; laserTimer times state 2.
     */
    public static int laserTimer;
    public static int laserState;
    public static int horizonOffset;
    public static boolean redrawNeeded = false;
    /**
     * Settings, text and loading store; the constructor creates it first.
     */
    public static ConfigStore config;
    private SceneRenderer uiRenderer;
    /**
     * Created once, lazily, by openMainMenu.
     */
    public static PromoBanner promoBanner;
    /**
     * True when the application properties name a splash image or text; run then shows it before
     * exit.
     */
    public static boolean splashConfigured = false;
    /**
     * Set once the front end has loaded.
     */
    public static boolean softKeysVisible = false;
    /**
     * Left text margin, set to 5 by buildPages. The field values size the boss game's field from
     * the screen, and fieldStep is the lane distance.
     */
    public static int marginLeft;
    public static int fieldHeight = 0;
    public static int fieldWidth = 0;
    public static int fieldOffset = 0;
    public static int fieldStep = 0;

    public GameScreen(Display display, mazingerz midlet) {
        // getInstance receives this canvas and the initial language 0. selectedLanguage is then
        // reset before buildLanguageNames looks up the names.
        config = ConfigStore.getInstance(this, selectedLanguage);
        selectedLanguage = 0;
        buildLanguageNames();
        softKeyLabels[0] = "";
        softKeyLabels[1] = "";
        this.midlet = midlet;
        // Read once here; run shows the splash at exit only when one of the two properties exists.
        splashConfigured = checkSplashProps();
        clearKeys();
        createRandom();
        setRunning();
        // Starts at 1 so that the first updateFrame, which needs a value below 2, runs.
        pendingPaints = 1;
        framePainted = false;
        // 100 ms per frame; updateStageInfo raises it to 400 while loading.
        frameDelay = 100L;
        fonts = new Font[3];
        fonts[0] = Font.getFont(0, 0, 8);
        fonts[1] = Font.getFont(0, 0, 0);
        fonts[2] = Font.getFont(0, 0, 16);
        fontBaselines = new int[fonts.length];
        fontHeights = new int[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            fontHeights[i] = fonts[i].getHeight();
            fontBaselines[i] = fonts[i].getBaselinePosition() - 1;
        }

        currentFont = 0;
        // initMenu loads saved settings through config, so config must exist first.
        initMenu();
        uiRenderer = SceneRenderer.getInstance(this);
    }

    public final void run() {
        // Sum of how much each frame interval overshot its planned sleep. It shortens later sleeps
        // so that the average rate stays at frameDelay.
        long accumulatedDrift = 0L;
        long sleepTarget = frameDelay;
        lastFrameTime = System.currentTimeMillis();
        // After the first increment the target sits 400 ms behind lastFrameTime, at the resync
        // threshold. A first pass starting a millisecond or more later takes the resync branch and
        // starts a fresh schedule.
        nextFrameTime = lastFrameTime - 500L;
        firstFrame = true;
        // fixed-rate loop that compensates for drift and resyncs after long stalls
        while (running) {
            nextFrameTime += frameDelay;
            // The try covers both the update and the sleep. Anything thrown is dropped, and the
            // loop goes on with the next frame.
            try {
                shownFlag = isShown();
                if (forceRepaint) {
                    shownFlag = true;
                    forceRepaint = false;
                }
                long startMs;
                frameStart = startMs = System.currentTimeMillis();
                updateFrame();
                long endMs = System.currentTimeMillis();
                framePainted = false;
                long workMs = endMs - startMs;
                long elapsedMs = startMs - lastFrameTime;
                lastFrameTime = frameStart;
                // More than 400 ms behind schedule: drop the backlog, restart drift accounting,
                // set the next target about 100 ms plus this frame's work ahead, and sleep 100 ms
                // instead of catching up.
                if (frameStart - nextFrameTime > 400L) {
                    lastFrameTime = frameStart;
                    firstFrame = true;
                    pendingPaints++;
                    repaint();
                    sleepTarget = 100L + workMs + accumulatedDrift;
                    nextFrameTime = frameStart + sleepTarget;
                    Thread.sleep(100L);
                    continue;
                }
                // The interval just measured minus the sleep planned for it adds to the drift.
                // This is skipped right after a start or resync, when no sleep was planned.
                if (!firstFrame) {
                    accumulatedDrift += elapsedMs - sleepTarget;
                }
                // Expected end of this frame if the drift repeats; only the time left until
                // nextFrameTime is slept, and 10 ms or less is not slept. Example: nextFrameTime =
                // frameStart + 90, work 20 and drift 15 give a projection of frameStart + 35 and a
                // sleep of 55 ms.
                long projectedMs = frameStart + workMs + accumulatedDrift;
                pendingPaints++;
                repaint();
                firstFrame = false;
                sleepTarget = nextFrameTime - frameStart;
                if (nextFrameTime - projectedMs > 10L) {
                    Thread.sleep(nextFrameTime - projectedMs);
                }
            } catch (Throwable internalError) {
            }
        }

        // Once running is false: if a splash is configured, keep repainting until updateSplash
        // sees any key, then save and end the MIDlet.
        if (splashConfigured) {
            while (!updateSplash()) {
                repaint();
            }
        }
        saveConfigSafely();
        midlet.notifyDestroyed();
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        // Losing the screen pauses a running game, except while the banner screen is up.
        if (!promoActive) {
            if (running) {
                pauseGame();
            }
        }
    }

    public final void pauseGame() {
        requestPause();
    }

    /**
     * Used on the way out, so a failing save cannot stop the notifyDestroyed that follows in run.
     */
    public static void saveConfigSafely() {
        try {
            ConfigStore.saveConfig();
        } catch (Throwable e) {
        }
    }

    /**
     * Per frame: latch keys, then exactly one of pause screen, open dialog or scene logic, then
     * config.update. Scene logic is frozen while dialogFlags bit 1 is set.
     */
    private synchronized void updateFrame()
            throws Throwable {
        // While two or more repaints are counted, the whole update is skipped, key shift included,
        // so latched keys wait for the next frame that runs.
        if (pendingPaints < 2) {
            shiftKeys();
            // A pause raised since the last frame takes effect here. pauseRequested is still true
            // when updatePause runs, which makes it save the soft-key labels.
            if (pauseRequested) {
                pauseActive = true;
            }
            if (pauseActive) {
                updatePause();
            } else if ((dialogFlags & 1) != 0) {
                updateDialog();
            } else {
                updateStateMachine();
            }
            // Runs after the logic on every processed frame, also while paused or in a dialog.
            config.update();
        }
    }

    protected final void paint(Graphics graphics) {
        uiRenderer.paint(graphics);
    }

    protected final void keyPressed(int keyCode) {
        // Called on the UI thread. While the banner screen is up and SceneRenderer has a hook,
        // keys go only to the hook and never reach the masks.
        if (promoActive) {
            if (SceneRenderer.screenHook != null) {
                SceneRenderer.screenHook.handleKey(keyCode);
                return;
            }
        }
        int keyFlag = keyToFlag(keyCode);
        // Lock on the class, the same lock that the static synchronized shiftKeys and consumeKey
        // hold, so a press cannot be lost between two latch steps.
        synchronized (GameScreen.class) {
            keysNewlyPressed |= keyFlag;
            keysPressed |= keyFlag;
            keysHeld |= keyFlag;
        }
        if (keyFlag == 65536) {
            fireCount++;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Only keysHeld is cleared. keysPressed keeps the bit until the next shiftKeys, so a tap
        // shorter than a frame is still seen as held for one frame.
        consumeKey(keyToFlag(keyCode));
    }

    /**
     * A null text leaves the slot unchanged.
     */
    private synchronized void setSoftKeyLabel(int slot, String text) {
        if (text != null) {
            softKeyLabels[slot] = text;
        }
    }

    private static void setRunning() {
        running = true;
    }

    private static void clearKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysNewlyPressed = 0;
        keysPrevHeld = 0;
        keysPrevPressed = 0;
    }

    /**
     * Maps key codes to single-bit flags. -1 gives up 0x1000, -2 down 0x8000, -3 left 0x2000, -4
     * right 0x4000, -5 fire 0x10000, and -6 and -7 the soft keys 0x20000 and 0x40000, named by how
     * the menus use them. Digits 0–9 give 1 << digit, so '3' (code 51) gives 8, and any other code
     * gives 0.
     */
    private synchronized int keyToFlag(int keyCode) {
        int keyFlag = 0;
        switch (keyCode) {
            case -7:
                keyFlag = 0x40000;
                break;

            case -6:
                keyFlag = 0x20000;
                break;

            case -5:
                keyFlag = 0x10000;
                break;

            case -4:
                keyFlag = 0x4000;
                break;

            case -3:
                keyFlag = 0x2000;
                break;

            case -2:
                keyFlag = 0x8000;
                break;

            case -1:
                keyFlag = 0x1000;
                break;

            case 48:
                keyFlag = 1;
                break;

            case 49:
                keyFlag = 2;
                break;

            case 50:
                // Outside kinds 1 and 2, or while a confirm dialog is pending, keypad 2, 4, 5, 6
                // and 8 act as up, left, fire, right and down. In the target and sequence games
                // they stay digits.
                if (sceneKind != 1 && sceneKind != 2 || confirmPending) {
                    keyFlag = 4096;
                } else {
                    keyFlag = 4;
                }
                break;

            case 51:
                keyFlag = 8;
                break;

            case 52:
                if (sceneKind != 1 && sceneKind != 2 || confirmPending) {
                    keyFlag = 8192;
                } else {
                    keyFlag = 16;
                }
                break;

            case 53:
                if (sceneKind != 1 && sceneKind != 2 || confirmPending) {
                    keyFlag = 65536;
                } else {
                    keyFlag = 32;
                }
                break;

            case 54:
                if (sceneKind != 1 && sceneKind != 2 || confirmPending) {
                    keyFlag = 16384;
                } else {
                    keyFlag = 64;
                }
                break;

            case 55:
                keyFlag = 128;
                break;

            case 56:
                if (sceneKind != 1 && sceneKind != 2 || confirmPending) {
                    keyFlag = 32768;
                } else {
                    keyFlag = 256;
                }
                break;

            case 57:
                keyFlag = 512;
                break;
        }
        return keyFlag;
    }

    /**
     * Called once per processed frame and by updateSplash. keysPrevPressed becomes the presses
     * since the last shift, keysPrevHeld every key that was down at the previous shift or pressed
     * since, and keysPressed restarts from what is down now.
     */
    private static synchronized void shiftKeys() {
        keysPrevHeld = keysPressed;
        keysPrevPressed = keysNewlyPressed;
        keysPressed = keysHeld;
        keysNewlyPressed = 0;
    }

    /**
     * Clears the flag from keysHeld only, so a handled key stops counting as held after the next
     * shift. The right soft key is consumed this way after each use.
     */
    private static synchronized void consumeKey(int keyFlag) {
        keysHeld &= ~keyFlag;
    }

    private static void createRandom() {
        random = new Random();
    }

    /**
     * Full int range with negative values included, so nextRandom() % 16 gives −15..15.
     */
    public static int nextRandom() {
        return random.nextInt();
    }

    /**
     * Clearing the sign bit keeps the result in 0..bound − 1. bound must be positive.
     */
    public static int randomBelow(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * value is read unsigned (byte -1 → 255). Types 0–2 test a threshold or one of the two image
     * tables; any other type passes.
     */
    public static boolean isRecordLoaded(byte type, byte value) {
        int unsignedValue = value;
        if (value < 0) {
            unsignedValue += 256;
        }
        if (type == 1) {
            if (GameScreen.sceneImages.get(new Integer(unsignedValue)) != null) {
                return true;
            }
            return false;
        }
        if (type == 0) {
            // sceneBlocks queues its sound-format blocks as values 57 and up with a zero high
            // byte.
            if (unsignedValue >= 57) {
                return true;
            }
            return false;
        }
        if (type == 2) {
            if (GameScreen.sharedImages.get(new Integer(unsignedValue)) != null) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    private static void resetMenu() {
        scenePhase = 0;
    }

    private static boolean tryLoadSave()
            throws Throwable {
        ConfigStore.progress = 3;
        // selectedLanguage holds the language index; -1 here or a failed load leaves the fields set
        // for the save menu.
        if (!config.loadConfig() || selectedLanguage == -1) {
            menuCursor = 0;
            menuCount = 1;
            scenePhase = 2;
            return false;
        } else {
            // Saved language found: texts are loaded for it.
            config.init(selectedLanguage);
            return true;
        }
    }

    /**
     * Plain language list: up and down wrap over menuCount. Fire applies and saves the language at
     * the cursor at once and returns true.
     */
    private static boolean handleLanguageMenu()
            throws Throwable {
        if ((keysPrevPressed & 0x1000) != 0) {
            menuCursor = --menuCursor >= 0 ? menuCursor : menuCount - 1;
        }
        if ((keysPrevPressed & 0x8000) != 0) {
            menuCursor = ++menuCursor % menuCount;
        }
        if ((keysPrevPressed & 0x10000) != 0) {
            selectedLanguage = menuCursor;
            config.init(selectedLanguage);
            ConfigStore.saveConfig();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts the front end back to the title screen (sceneMode 0, phase 0) with no stop pending;
     * used each time the menus are reloaded.
     */
    private void resetScene() {
        scenePhase = 0;
        sceneMode = 0;
        sceneRunning = true;
        subMode = 0;
        menuCursor = 0;
        stateTimer = 0;
        stopRequested = false;
    }

    /**
     * Front-end driver, one call per frame. Phases 0–2 show the loading overlay while records
     * still come in, 10–15 fade in and arm the soft key, 20 runs the sceneMode screen until it
     * reports done, 21–90 fade out, and 94 acts on nextAction. It returns false, which makes state
     * 11 start a stage, only after a group and a start point are chosen.
     */
    private boolean updateIntro()
            throws Throwable {
        stateTimer++;
        states:
        switch (scenePhase) {
            case 0:
                // A non-zero loadingBlock skips straight to the fade-in without an overlay.
                if (loadingBlock != 0) {
                    scenePhase = 10;
                    break;
                }
                if (transitionLevel > 8) {
                    showOverlayText(ConfigStore.getText(190));
                    overlayProgress = loadProgress;
                    scenePhase++;
                }
                break;

            case 1:
                // The overlay follows loadProgress until loadingBlock becomes non-zero, then jumps
                // to 100 and is finished next tick.
                if (loadingBlock != 0) {
                    overlayProgress = 100;
                    scenePhase++;
                } else {
                    overlayProgress = loadProgress;
                }
                break;

            case 2:
                finishOverlay();
                scenePhase = 10;
                break;

            case 10:
            case 11:
                scenePhase = 15;
                setTransition(2);
                redrawNeeded = true;
                break;

            case 15:
                // Fully faded in: the main menu gets the quit prompt, and the other screens only a
                // back label (text 191).
                if (transitionState == 1) {
                    if (sceneMode == 0) {
                        showPrompt(0);
                    } else {
                        setSoftKeyLabel(1, ConfigStore.getText(191));
                    }
                    stateTicks = 0;
                    scenePhase = 20;
                }
                break;

            case 20:
                // sceneMode picks the front-end screen: 0 title and main menu, 1 start-point
                // choice, 2 language list, 3 options, 4 banner screen.
                if (sceneMode == 0) {
                    if (!updateStartMenu()) {
                        scenePhase++;
                    }
                } else if (sceneMode == 1) {
                    if (!updateContinue()) {
                        scenePhase++;
                    }
                } else if (sceneMode == 2) {
                    if (!updateLanguageMenu()) {
                        scenePhase++;
                    }
                } else if (sceneMode == 3) {
                    if (!updateOptions()) {
                        scenePhase++;
                    }
                } else if (sceneMode == 4) {
                    // Starts the banner with keys routed to it. nextAction 0 is preset, and the
                    // phase moves on at once.
                    promoActive = true;
                    PromoBanner.loadPending = true;
                    promoBanner.start(this);
                    nextAction = 0;
                    scenePhase++;
                }
                break;

            case 21:
                // The main menu disarms its prompt; the other screens blank the back label before
                // fading out.
                if (sceneMode == 0) {
                    resetPrompt();
                } else {
                    setSoftKeyLabel(1, "");
                }
                scenePhase = 90;
                setTransition(3);
                break;

            case 90:
                if (transitionState == 0) {
                    // Leaving the language list saves the choice.
                    if (sceneMode == 2) {
                        saveRequested = true;
                    }
                    scenePhase = 94;
                }
                break;

            case 94:
                // Cases that stay in the menus set phase 11, which fades the new screen in. Case
                // 3, and case 1 when no later start point is unlocked, leave the switch and start
                // the level.
                switch (nextAction) {
                    case 0:
                        if (sceneMode == 1) {
                            openSubMenu(menuCursor);
                        } else {
                            // sceneMode − 2 puts the cursor back on the entry that was left:
                            // language list 2 → 0, options 3 → 1, banner 4 → 2.
                            openMainMenu(sceneMode - 2);
                        }
                        sceneMode = 0;
                        scenePhase = 11;
                        break states;

                    case 1:
                        // The continue screen opens only when at least one later start point is
                        // unlocked. Otherwise the group starts at its first stage with menuCount
                        // 0.
                        prepareContinue();
                        if (menuCountMax != 0) {
                            sceneMode = 1;
                            menuCount = 0;
                            scenePhase = 11;
                            break states;
                        }
                        break;

                    case 2:
                        sceneMode = 2;
                        scenePhase = 11;
                        menuCursor = 0;
                        subMode = 0;
                        break states;

                    case 3:
                        // Start chosen on the continue screen: menuCount holds the start point.
                        break;

                    case 4:
                        sceneMode = 3;
                        menuCursor = 0;
                        subMode = 0;
                        menuLabels = null;
                        // With several languages the options have four entries (texts 221–224)
                        // starting with language; with one language they have three (texts
                        // 222–224).
                        if (languageNames.length > 1) {
                            menuLabels = loadStrings(221, 4);
                        } else {
                            menuLabels = loadStrings(222, 3);
                        }
                        menuCount = menuLabels.length;
                        scenePhase = 11;
                        break states;

                    case 5:
                        sceneMode = 4;
                        menuCursor = 0;
                        subMode = 0;
                        scenePhase = 11;
                        break states;

                    default:
                        break states;
                }
                // the chosen level starts from here
                stageGroup = menuCursor;
                // Start point menuCount of group menuCursor. For group 0 with menuCount 2,
                // levelSlots[0][2] is 5, so play starts at stageCodes[0][5].
                stageIndex = levelSlots[menuCursor][menuCount];
                sceneRunning = false;
                scenePhase++;
                break;
        }
        return sceneRunning;
    }

    /**
     * Texts firstId to firstId + count − 1, in order.
     */
    public static String[] loadStrings(int firstId, int count) {
        String text[] = new String[count];
        for (int x = 0; x < count; x++) {
            text[x] = ConfigStore.getText(firstId + x);
        }

        return text;
    }

    /**
     * Like loadStrings, but the last entry is PromoBanner string 1 for the current language's code
     * instead of text firstId + count − 1.
     */
    private static String[] loadStringsWithMoreGames(int firstId, int count) {
        String text[] = new String[count];
        int x;
        for (x = 0; x < count - 1; x++) {
            text[x] = ConfigStore.getText(firstId + x);
        }
        text[x] = PromoBanner.getString(PromoBanner.toLanguageCode(languageNames[selectedLanguage]), 1);
        return text;
    }

    /**
     * Breaks text into rows no wider than width px, measured with SceneRenderer.measureText. It
     * splits first into lines at '\n', then each line at spaces, and a line that begins with a
     * space gets a two-space indent on its continuation rows. The combined result is limited to
     * 150 rows, and each line to the 20 rows of wrapLine.
     */
    public static String[] wrapParagraphs(String text, int width) {
        String indent = "  ";
        String lines[] = splitLines(text);
        String allRows[] = new String[150];
        int idx = 0;
        for (int i = 0; i < lines.length; i++) {
            String lineIndent = "";
            if (lines[i].length() > 0) {
                if (lines[i].substring(0, 1).equals(" ")) {
                    lineIndent = indent;
                }
            }
            String rows[] = wrapLine(lines[i], width, lineIndent);
            for (int k2 = 0; k2 < rows.length; k2++) {
                allRows[idx++] = rows[k2];
            }
        }

        String out[] = new String[idx];
        for (int j = 0; j < idx; j++) {
            out[j] = allRows[j];
        }

        return out;
    }

    /**
     * Splits at '\n' into at most 20 pieces and keeps empty ones: "a\n\nb" gives "a", "" and "b",
     * and a trailing '\n' gives a final empty piece. Text without '\n' comes back as one piece.
     */
    private static String[] splitLines(String text) {
        if (text.indexOf(10) < 0) {
            String res[] = new String[1];
            res[0] = text;
            return res;
        }
        String pieces[] = new String[20];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = "";
        }

        int idx = 0;
        int start = -1;
        int j;
        for (j = 0; j < text.length(); j++) {
            if (text.charAt(j) == '\n') {
                pieces[idx++] = text.substring(start + 1, j);
                start = j;
            }
        }

        pieces[idx++] = text.substring(start + 1, j);
        String out[] = new String[idx];
        for (int k = 0; k < idx; k++) {
            out[k] = pieces[k];
        }

        return out;
    }

    /**
     * Greedy word wrap into at most 20 rows. last is the index of the space that ended the
     * previous word, so each word runs from last + 1 up to the next break space.
     */
    private static String[] wrapLine(String text, int width, String indent) {
        String lines[] = new String[20];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "";
        }

        int curLen;
        int last = -1;
        int idx = 0;
        String sep = "";
        int j;
        for (j = 0; j < text.length(); j++) {
            // Only spaces break, and a space followed by '!', '?' or '.' does not, so such a mark
            // stays on the row of the word before it.
            if (text.charAt(j) != ' ' || (j + 1 < text.length() && (text.charAt(j + 1) == '!' || text.charAt(j + 1) == '?' || text.charAt(j + 1) == '.'))) {
                continue;
            }
            // The width test uses the row, the word and the pending separator; the separator's
            // width counts the same whether it sits before or after the word.
            curLen = SceneRenderer.measureText((lines[idx] + text.substring(last + 1, j)) + sep);
            if (curLen <= width) {
                lines[idx] += sep;
                lines[idx] += text.substring(last + 1, j);
                last = j;
                // A row that fits width exactly gets no separator for the next word.
                sep = SceneRenderer.measureText(lines[idx]) != width ? " " : "";
            } else {
                // The word does not fit: start the next row with the indent and the word.
                idx++;
                lines[idx] = indent + text.substring(last + 1, j);
                last = j;
                sep = " ";
            }
        }

        // The text after the last break space, the final word, is placed the same way.
        if (last < j) {
            curLen = SceneRenderer.measureText((lines[idx] + text.substring(last + 1, j)) + sep);
            if (curLen <= width) {
                lines[idx] += sep;
                lines[idx] += text.substring(last + 1, j);
            } else {
                idx++;
                lines[idx] = indent + text.substring(last + 1, j);
            }
        }
        // idx was the index of the last row, so one more gives the row count.
        idx++;
        String out[] = new String[idx];
        for (int k = 0; k < idx; k++) {
            out[k] = lines[k];
        }

        return out;
    }

    /**
     * Builds help pages from texts 225 to 231, wrapped to the screen width minus 5 px margins.
     * Each section starts on a new page, and each page after a section's first repeats the
     * section's first row.
     */
    private void buildPages() {
        if (wrappedPages != null) {
            return;
        }
        // Multiplying by 100 and dividing by 100 leaves the line height unchanged.
        int lineH = SceneRenderer.getLineHeight();
        int lineH2 = 100;
        lineH *= 100;
        lineH /= lineH2;
        int padding = 5;
        GameScreen.marginLeft = padding;
        int padWidth = 176 - (padding << 1);
        // Rows per page: screen height minus 17 px, in whole lines, minus one. For screenHeight
        // 190 and 13 px lines, 173 / 13 = 13, minus 1 gives 12.
        int screenLines = (screenHeight - 17) / lineH - 1;
        int fullPage = 0;
        // Text 228 opens the last section. If it and text 231 together wrap to more than a page,
        // 231 moves to a fifth section headed by the first row of 228.
        String line = ConfigStore.getText(225 + 3);

        String helpSections[][];
        if (wrapParagraphs(line + '\n' + ConfigStore.getText(225 + 6), padWidth).length > screenLines) {
            fullPage = 1;
            helpSections = new String[5][];
        } else {
            helpSections = new String[4][];
        }

        String wrapped[] = null;
        int total = 0;
        int i;
        for (i = 0; i < helpSections.length; i++) {
            if (i == 3) {
                if (fullPage == 0) {
                    wrapped = wrapParagraphs(line + '\n' + ConfigStore.getText(225 + i + 3), padWidth);
                } else {
                    wrapped = wrapParagraphs(line, padWidth);
                }
            } else if (i == 4) {
                // Section 4 holds the first row of the section-3 text as its heading, then text
                // 231.
                wrapped = wrapParagraphs(wrapped[0] + '\n' + ConfigStore.getText(225 + i + 2), padWidth);
            } else {
                // Sections 0–2 are texts 225, 226 and 227.
                wrapped = wrapParagraphs(ConfigStore.getText(225 + i), padWidth);
            }
            // One extra row per extra page for the repeated heading. For example, 10 rows at 9 per
            // page become 11, with the heading again at row 9. A heading can itself open a page:
            // 18 rows at 9 per page become 20 over three pages.
            int rowCount = wrapped.length + (wrapped.length + screenLines - 1) / screenLines - 1;
            while ((rowCount + screenLines - 1) / screenLines != rowCount - wrapped.length + 1) {
                rowCount++;
            }
            helpSections[i] = new String[rowCount];
            int j = 0;
            int k = 0;
            for (; j < wrapped.length; k++) {
                // every new page repeats the heading line
                if (k % screenLines == 0 && k > 0) {
                    helpSections[i][k] = wrapped[0];
                    k++;
                }
                helpSections[i][k] = wrapped[j];
                j++;
            }
            // Pages this section needs, summed to size the result.
            total += (helpSections[i].length + screenLines - 1) / screenLines;
        }

        // Second pass: cut each section into pages, where every page of a section except the last
        // holds screenLines rows.
        String result[][] = new String[total][];
        int page = -1;
        for (i = 0; i < helpSections.length; i++) {
            int pageCount = (helpSections[i].length + screenLines - 1) / screenLines;
            int row = 0;
            int pageRow = screenLines;
            while (row < helpSections[i].length) {
                if (pageRow == screenLines) {
                    pageRow = 0;
                    page++;
                    int size;
                    // At a page start, row is a multiple of screenLines, so (row + screenLines −
                    // 1) / screenLines is the page index within the section; this tests whether
                    // the page is not the last.
                    if ((row + screenLines - 1) / screenLines + 1 < pageCount) {
                        size = screenLines;
                    } else {
                        size = helpSections[i].length - (pageCount - 1) * screenLines;
                    }

                    result[page] = new String[size];
                }
                result[page][pageRow] = helpSections[i][row];
                row++;
                pageRow++;
            }
        }

        wrappedPages = result;
    }

    /**
     * Start and options, plus a banner entry only when PromoBanner has banners; the cursor lands
     * on entry entryIndex.
     */
    private void openMainMenu(int entryIndex) {
        menuCursor = entryIndex;
        // Created once, lazily, with key codes -6, -7 and -5 and the current language name.
        if (promoBanner == null) {
            promoBanner = new PromoBanner(midlet, -6, -7, -5, 0, 0, 0, 0, languageNames[selectedLanguage], uiRenderer);
        }
        menuLabels = null;
        if (PromoBanner.hasBanners()) {
            menuLabels = loadStringsWithMoreGames(194, 3);
        } else {
            menuLabels = loadStrings(194, 2);
        }
        menuCount = menuLabels.length;
        subMode = 1;
        stateTicks = 0;
        redrawNeeded = true;
    }

    /**
     * One entry per reachable group (the second once unlockedLevel reaches 11), then a back entry.
     * With leftIcon 1 the labels are texts 196, 197 and 198; with 0, 196 and 198.
     */
    private static void openSubMenu(int entryIndex) {
        leftIcon = unlockedLevel / lvCount[0];
        if (leftIcon > 1) {
            leftIcon = 1;
        }
        menuCursor = entryIndex;
        menuCount = leftIcon + 2;
        menuLabels = null;
        menuLabels = new String[menuCount];
        int x;
        for (x = 0; x < menuCount - 1; x++) {
            menuLabels[x] = ConfigStore.getText(196 + x);
        }
        menuLabels[x] = ConfigStore.getText(198);
        subMode = 2;
        stateTicks = 0;
        redrawNeeded = true;
    }

    /**
     * Moves menuCursor with up and down, wrapping at both ends, and returns true when fire was
     * pressed this frame. stateTicks restarts on every move.
     */
    private static boolean navigateMenu() {
        boolean fired = false;
        stateTicks++;
        if ((keysPrevPressed & 0x1000) != 0) {
            if (menuCursor == 0) {
                menuCursor = menuCount - 1;
            } else {
                menuCursor--;
            }
            stateTicks = 0;
        }
        if ((keysPrevPressed & 0x8000) != 0) {
            if (menuCursor == menuCount - 1) {
                menuCursor = 0;
            } else {
                menuCursor++;
            }
            stateTicks = 0;
        }
        if ((keysPrevPressed & 65536) != 0) {
            fired = true;
        }
        return fired;
    }

    /**
     * Title and main menu: subMode 0 waits on the title, 1 is the main menu and 2 the group list.
     * Returns false when a choice needs updateIntro's fade-out and nextAction.
     */
    private boolean updateStartMenu() {
        boolean keepRunning = true;
        switch (subMode) {
            case 0:
                // Any key but the soft keys; keyToFlag never produces 0x400 or 0x800.
                if (keysPrevPressed != 0 && (keysPrevPressed & 0x60c00) == 0) {
                    openMainMenu(0);
                }
                break;

            case 1:
                if (navigateMenu()) {
                    switch (menuCursor) {
                        case 0:
                            openSubMenu(0);
                            break;

                        case 1:
                            keepRunning = false;
                            nextAction = 4;
                            break;

                        case 2:
                            keepRunning = false;
                            nextAction = 5;
                            break;
                    }
                }
                break;

            case 2:
                if (navigateMenu()) {
                    // A cursor on a group (0, or also 1 when group 1 is open) goes to the
                    // start-point choice; the last entry is back.
                    if (menuCursor <= leftIcon) {
                        keepRunning = false;
                        nextAction = 1;
                    } else {
                        openMainMenu(0);
                    }
                }
                break;
        }
        return keepRunning;
    }

    /**
     * Counts the start points beyond the first that group menuCursor has reached: point s counts
     * once unlockedLevel ≥ group · 11 + levelSlots[group][s] − 1. For group 0 (slots 0, 2, 5, 8),
     * unlockedLevel 4 gives 2. Group 1 (slots 0, 3, 7) gives at most 2, because only group 0 tests
     * a fourth slot.
     */
    private static void prepareContinue() {
        if (menuCursor == 0 && unlockedLevel >= menuCursor * lvCount[0] + levelSlots[menuCursor][3] - 1) {
            menuCountMax = 3;
        } else if (unlockedLevel >= menuCursor * lvCount[0] + levelSlots[menuCursor][2] - 1) {
            menuCountMax = 2;
        } else if (unlockedLevel >= menuCursor * lvCount[0] + levelSlots[menuCursor][1] - 1) {
            menuCountMax = 1;
        } else {
            menuCountMax = 0;
        }

        menuCount = 0;
        stateTicks = 0;
        slideOffset = 176;
    }

    /**
     * Start-point choice: right and left move menuCount within 0..menuCountMax, and fire starts
     * there (nextAction 3). The right soft key goes back, and nextAction 0 then reopens the group
     * list through openSubMenu.
     */
    private boolean updateContinue() {
        boolean keepRunning = true;
        slideOffset -= 8;
        stateTicks++;
        if ((keysPrevPressed & 262144) != 0) {
            keepRunning = false;
            nextAction = 0;
            consumeKey(262144);
        }
        if ((keysPrevPressed & 0x4000) != 0 && menuCount < menuCountMax) {
            menuCount++;
            stateTicks = 0;
            redrawNeeded = true;
        }
        if ((keysPrevPressed & 0x2000) != 0 && menuCount != 0) {
            menuCount--;
            stateTicks = 0;
            redrawNeeded = true;
        }
        if ((keysPrevPressed & 65536) != 0) {
            keepRunning = false;
            nextAction = 3;
        }
        return keepRunning;
    }

    /**
     * Language screen: subMode 0 is the top entry list and 1 the language list. langx, 1 with
     * several languages, is the entry count of the top list.
     */
    private boolean updateLanguageMenu() {
        boolean keepRunning = true;
        int langx = 0;
        if (languageNames.length > 1) {
            langx++;
        }
        stateTicks++;

        // Keys 0x400 and 0x800 only force a redraw.
        if ((keysPrevPressed & 0x400) != 0) {
            redrawNeeded = true;
        } else if ((keysPrevPressed & 0x800) != 0) {
            redrawNeeded = true;
        }
        // Right soft key: from the list back to the top entries, or from the top back to the
        // options (nextAction 4).
        if ((keysPrevPressed & 262144) != 0) {
            if (subMode == 0) {
                keepRunning = false;
                nextAction = 4;
            } else {
                subMode = 0;
                menuCursor = langx;
            }
            redrawNeeded = true;
            consumeKey(262144);
        }
        if ((keysPrevPressed & 0x8000) != 0) {
            // At the top the cursor wraps over langx entries; in the list it wraps over all
            // languages.
            int remaining = langx - subMode;
            int menus = subMode == 1 ? languageNames.length : remaining;
            menuCursor = ++menuCursor % menus;
            stateTicks = 0;
            if (subMode == 1) {
                redrawNeeded = true;
            }
        }
        if ((keysPrevPressed & 0x1000) != 0) {
            int remaining = langx - subMode;
            int menus = subMode == 1 ? languageNames.length : remaining;
            menuCursor = --menuCursor >= 0 ? menuCursor : menus - 1;
            stateTicks = 0;
            if (subMode == 1) {
                redrawNeeded = true;
            }
        }
        if (subMode == 0) {
            // Every cursor value 0–3 does the same: fire opens the list with the cursor on the
            // current language.
            switch (menuCursor) {
                case 0:
                    if ((keysPrevPressed & 65536) != 0) {
                        menuCursor = selectedLanguage;
                        subMode = 1;
                        redrawNeeded = true;
                    }
                    break;

                case 1:
                    if ((keysPrevPressed & 65536) != 0) {
                        menuCursor = selectedLanguage;
                        subMode = 1;
                        redrawNeeded = true;
                    }
                    break;

                case 2:
                    if ((keysPrevPressed & 65536) != 0) {
                        menuCursor = selectedLanguage;
                        subMode = 1;
                        redrawNeeded = true;
                    }
                    break;

                case 3:
                    if ((keysPrevPressed & 65536) != 0) {
                        menuCursor = selectedLanguage;
                        subMode = 1;
                        redrawNeeded = true;
                    }
                    break;
            }
        } else if ((keysPrevPressed & 65536) != 0) {
            // Reloads texts and rebuilds the text-length-dependent layouts. saveRequested makes
            // updateStateMachine save the choice once loading is done.
            languageChanged = true;
            selectedLanguage = menuCursor;
            collectGarbage();
            config.init(selectedLanguage);
            buildLayouts();
            setSoftKeyLabel(1, ConfigStore.getText(191));
            menuCursor = 2;
            subMode = 0;
            redrawNeeded = true;
            saveRequested = true;
        }
        return keepRunning;
    }

    /**
     * Options screen, where subMode 0 is the entry list. With several languages the entries are
     * language, help (subMode 2), about (subMode 3) and quit; with one language they are help,
     * about and quit. subMode 2 pages the help with right and left, and the right soft key leaves
     * a sub-page for the list, or the list for the main menu.
     */
    private boolean updateOptions() {
        boolean keepRunning = true;
        stateTicks++;
        if ((keysPrevPressed & 262144) != 0) {
            if (subMode == 0) {
                keepRunning = false;
                nextAction = 0;
            } else {
                if (languageNames.length > 1) {
                    menuLabels = loadStrings(221, 4);
                } else {
                    menuLabels = loadStrings(222, 3);
                }
                menuCount = menuLabels.length;
                // Puts the cursor back on the entry that was opened: with a language entry subMode
                // 2 gives 1 and 3 gives 2, without one 2 gives 0 and 3 gives 1.
                menuCursor = languageNames.length > 1 ? subMode - 1 : subMode - 2;
                subMode = 0;
                stateTicks = 0;
                redrawNeeded = true;
                wrappedPages = (String[][]) null;
            }
            consumeKey(262144);
        }
        // Up and down move the cursor in the list and on the about page; the about page keeps the
        // list's menuCount as its bound.
        if (subMode == 0 || subMode == 3) {
            if ((keysPrevPressed & 0x8000) != 0) {
                if (menuCursor < menuCount - 1) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
                stateTicks = 0;
                redrawNeeded = true;
            }
            if ((keysPrevPressed & 0x1000) != 0) {
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = menuCount - 1;
                }
                stateTicks = 0;
                redrawNeeded = true;
            }
        }
        if (subMode == 2) {
            // buildPages does nothing while wrappedPages exists.
            buildPages();
            if ((keysPrevPressed & 0x4000) != 0 && menuCursor < wrappedPages.length - 1) {
                menuCursor++;
                menuLabels = null;
                // The old page is released before the next one is shown.
                collectGarbage();
                menuLabels = wrappedPages[menuCursor];
                redrawNeeded = true;
            }
            if ((keysPrevPressed & 0x2000) != 0 && menuCursor > 0) {
                menuCursor--;
                menuLabels = null;
                collectGarbage();
                menuLabels = wrappedPages[menuCursor];
                redrawNeeded = true;
            }
        }
        if ((keysPrevPressed & 65536) != 0) {
            redrawNeeded = true;
            if (languageNames.length > 1) {
                switch (subMode) {
                    case 0:
                        // Quit: the right label is blanked and the quit dialog opened.
                        // updateStateMachine reads the answer once the dialog closes.
                        if (menuCursor == 3) {
                            setSoftKeyLabel(1, "");
                            showQuitDialog();
                            confirmPending = true;
                        } else if (menuCursor == 0) {
                            // The language entry fades this screen out and opens the language
                            // screen (nextAction 2).
                            keepRunning = false;
                            nextAction = 2;
                        } else {
                            menuLabels = null;
                            collectGarbage();
                            subMode = menuCursor + 1;
                            if (menuCursor == 1) {
                                buildPages();
                                menuLabels = wrappedPages[0];
                                menuCursor = 0;
                            } else if (menuCursor == 2) {
                                loadAboutLines();
                                menuCursor = 0;
                            }
                            stateTicks = 0;
                        }
                        break;

                }
            } else {
                switch (subMode) {
                    case 0:
                        if (menuCursor == 2) {
                            setSoftKeyLabel(1, "");
                            showQuitDialog();
                            confirmPending = true;
                        } else {
                            menuLabels = null;
                            collectGarbage();
                            subMode = menuCursor + 2;
                            if (menuCursor == 0) {
                                buildPages();
                                menuLabels = wrappedPages[0];
                                menuCursor = 0;
                            } else if (menuCursor == 1) {
                                loadAboutLines();
                                menuCursor = 0;
                            }
                            stateTicks = 0;
                        }
                        break;

                }
            }
        }
        return keepRunning;
    }

    /**
     * About page: text 232 wrapped at 176 px, a line of text 234 followed by the MIDlet-Version
     * property, then text 233 wrapped.
     */
    private static void loadAboutLines() {
        String version = ConfigStore.getText(234) + " " + midlet.getAppProperty("MIDlet-Version");
        String topLines[] = wrapParagraphs(ConfigStore.getText(232), 176);
        String bottomLines[] = wrapParagraphs(ConfigStore.getText(233), 176);
        menuLabels = new String[topLines.length + 1 + bottomLines.length];
        int row;
        for (row = 0; row < topLines.length; row++) {
            menuLabels[row] = topLines[row];
        }

        menuLabels[row] = version;
        row++;
        for (int k = 0; k < bottomLines.length; k++) {
            menuLabels[row] = bottomLines[k];
            row++;
        }

    }

    private void goToTitle() {
        // Back to the first phase with the transition fully shown; state 20 then runs the stage
        // picker.
        scenePhase = 0;
        sceneRunning = true;
        setTransition(1);
    }

    private void showIdle() {
        setTransition(0);
    }

    /**
     * Debug stage picker. Returns false once an item is picked; state 21 then starts it.
     */
    private boolean updateStagePicker()
            throws Throwable {
        // A leave-stage confirmation ends the picker too, and state 21 then sees switchRequested
        // and reloads the menus.
        if (confirmed()) {
            clearConfirmed();
            scenePhase = 60;
        }
        switch (scenePhase) {
            case 0:
                delayTicks = 0;
                scenePhase = 5;
                break;

            case 5:
                delayTicks++;
                if (delayTicks >= 5) {
                    scenePhase = 9;
                }
                break;

            case 9:
                // Continues into phase 10 in the same call.
                showPrompt(1);
                scenePhase++;

            case 10:
                if (moveSelector() != 0) {
                    scenePhase = 60;
                }
                break;

            case 11:
                if (dialogIndex == 0) {
                    running = false;
                } else {
                    scenePhase = 9;
                }
                break;

            case 60:
                delayTicks = 0;
                scenePhase++;
                break;

            case 61:
                delayTicks++;
                // Six ticks in phase 61 before the picker ends.
                if (delayTicks > 5) {
                    scenePhase = 100;
                }
                break;

            case 100:
                resetPrompt();
                sceneRunning = false;
                scenePhase++;
                break;
        }
        return sceneRunning;
    }

    /**
     * Moves selectedItem on a grid of 34 items in rows of 8. Up from the top row goes to the same
     * column at the bottom, one row higher where the last row is short: item 5 gives 37, over 33,
     * so 29. Down past the end goes to the top row: 30 gives 38, so 30 % 8 = 6. Left and right
     * step by one and wrap over 0–33. Returns 1 on fire.
     */
    private static int moveSelector() {
        if ((keysPrevPressed & 0x10000) != 0) {
            if (selectedItem < 34) {
                return 1;
            }
        } else if ((keysPrevPressed & 0x1000) != 0) {
            if (selectedItem >= 8) {
                selectedItem -= 8;
            } else {
                selectedItem += 32;
                if (selectedItem >= 34) {
                    selectedItem -= 8;
                }
            }
        } else if ((keysPrevPressed & 0x8000) != 0) {
            if (selectedItem + 8 < 34) {
                selectedItem += 8;
            } else {
                selectedItem %= 8;
            }
        } else if ((keysPrevPressed & 0x2000) != 0) {
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = 33;
            }
        } else if ((keysPrevPressed & 0x4000) != 0) {
            selectedItem++;
            if (selectedItem >= 34) {
                selectedItem = 0;
            }
        }
        return 0;
    }

    private static short[][] sceneRows(int param) {
        short rows[][] = new short[2][];
        rows[0] = spriteTable[0];
        rows[1] = spriteTable[param + 1];

        return rows;
    }

    /**
     * Starts kind-4 scene param at phase 0. The prompt is armed later, once the scene has faded
     * in.
     */
    private void beginScene(int mode) {
        sceneRunning = true;
        promptActive = false;
        sceneMode = mode;
        scenePhase = 0;
    }

    private void endScene() {
        resetPrompt();
        promptActive = false;
    }

    /**
     * Text scene: steps through levelSteps[sceneMode] with advanceSequence. Fire moves to the next
     * row, timed pause rows advance on their own, and the end of the table or a confirmed leave
     * fades the scene out and returns false.
     */
    private boolean updateScene()
            throws Throwable {
        stateTimer++;
        if (confirmed()) {
            clearConfirmed();
            scenePhase = 110;
        }
        switch (scenePhase) {
            case 0:
                scenePhase = 10;
                setTransition(2);
                menuCursor = 0;
                // subMode -1 blocks fire until the first row is read once the scene has faded in.
                subMode = -1;
                // Preloads the icons from the first row's second and third values.
                leftIcon = levelSteps[sceneMode][1];
                rightIcon = levelSteps[sceneMode][2];
                offsetY = -1;
                pauseRowActive = false;
                pauseRowReloaded = false;
                pauseRowHeld = false;
                redrawNeeded = true;
                break;

            case 10:
                if (transitionState == 1) {
                    showPrompt(1);
                    scenePhase = 40;
                    advanceSequence();
                }
                break;

            case 40:
                // Fire is ignored on pause rows (-1 and -2).
                if ((keysPrevPressed & 0x10000) != 0 && subMode != -2 && subMode != -1) {
                    if (!advanceSequence()) {
                        setTransition(3);
                        scenePhase = 120;
                    }
                }
                // Pause row. After 5 ticks a -2 row sets pauseRowHeld, which then pins transitionStep at
                // 5, and moves on. A -1 row first loads the next row's second and third values
                // into leftIcon and rightIcon and waits another 5 ticks.
                if (pauseRowActive) {
                    transitionStep++;
                    redrawNeeded = true;
                    if (transitionStep >= 5) {
                        if (!pauseRowReloaded) {
                            if (subMode == -2) {
                                pauseRowHeld = true;
                                pauseRowActive = false;
                                advanceSequence();
                            } else {
                                transitionStep = 0;
                                leftIcon = levelSteps[sceneMode][menuCursor + 1];
                                rightIcon = levelSteps[sceneMode][menuCursor + 2];
                                pauseRowReloaded = true;
                            }
                        } else {
                            pauseRowActive = false;
                            advanceSequence();
                        }
                    }
                }
                if (pauseRowHeld) {
                    transitionStep = 5;
                }
                break;

            case 110:
                resetPrompt();
                scenePhase = 120;
                setTransition(3);
                break;

            case 120:
                if (transitionState == 0) {
                    scenePhase = 200;
                    sceneRunning = false;
                }
                break;
        }
        return sceneRunning;
    }

    /**
     * Reads the four-value row at menuCursor and leaves menuCursor on the next row. A text row
     * sets subMode to its 0-based text number and loads leftIcon, rightIcon and offsetY, a -3 row
     * is skipped and the next one read at once, and a -1 or -2 row starts a pause. Returns false
     * only at the table's end. Layout0's first row (1, -1, -1, -1) gives subMode 0, both icons -1
     * and offsetY -1.
     */
    private boolean advanceSequence() {
        if (menuCursor >= levelSteps[sceneMode].length) {
            return false;
        }
        subMode = levelSteps[sceneMode][menuCursor];
        menuCursor++;
        if (subMode >= 0) {
            subMode -= 1;
            leftIcon = levelSteps[sceneMode][menuCursor];
            menuCursor++;
            rightIcon = levelSteps[sceneMode][menuCursor];
            menuCursor++;
            offsetY = levelSteps[sceneMode][menuCursor];
            menuCursor++;
            redrawNeeded = true;
        } else if (subMode == -3) {
            menuCursor += 3;
            advanceSequence();
        } else {
            offsetY = -1;
            menuCursor += 3;
            pauseRowActive = true;
            pauseRowReloaded = false;
            transitionStep = 0;
            redrawNeeded = true;
        }
        return true;
    }

    /**
     * Returns the rows of the current text page. slots = 41 / line height rows per page, so 13 px
     * lines give 3; the text is id levelSpec[sceneMode][0] + subMode wrapped at 162 px. Each
     * further call with the same subMode returns the next page, so each duplicated row that
     * buildLayouts adds shows one page. With 7 rows and 3 slots the pages hold 3, 3 and 1 rows.
     */
    public static String[] currentPageLines() {
        int slots = 41 / (SceneRenderer.getLineHeight() + 0);

        int firstTextId = GameScreen.levelSpec[GameScreen.sceneMode][0];
        String lines[] = wrapParagraphs(ConfigStore.getText(firstTextId + subMode), 162);
        int pageCount = (lines.length + slots - 1) / slots;
        // lastPagedText is set to -100 elsewhere, a value subMode never takes, to restart at page 0.
        if (lastPagedText != subMode) {
            textPage = 0;
            lastPagedText = subMode;
        } else {
            textPage++;
        }

        String slice[];
        // Every page but the last is full.
        if (pageCount - 1 > textPage) {
            slice = new String[slots];
        } else {
            slice = new String[lines.length - slots * (pageCount - 1)];
        }

        for (int i = 0; i < slice.length; i++) {
            slice[i] = lines[textPage * slots + i];
        }

        return slice;
    }

    /**
     * Rebuilds levelSteps from the raw layouts for the current texts. A text that wraps at 162 px
     * to n pages, three rows per page with 13 px lines (41 / 13), gets n − 1 copies of its row
     * right after it, one per extra page. It needs the texts loaded, so state 60 calls it on the
     * first stage load and the language screen after a change.
     */
    private static void buildLayouts() {
        int rawLayouts[][] = {
            layout0, layout1, layout2, layout3, layout4, layout5, layout6, layout7, layout8
        };
        int slotCount = 41 / (SceneRenderer.getLineHeight() + 0);
        for (int i = 0; i < rawLayouts.length; i++) {
            int rawLayout[] = rawLayouts[i];
            int textStart = levelSpec[i][0];
            int slot = 0;
            for (int textNo = 0; textNo < levelSpec[i][1]; textNo++) {
                // Skip pause and skip rows; slot then points at the row of text textNo.
                while (rawLayout[4 * slot] < 0) {
                    slot++;
                }

                String wrapped[] = wrapParagraphs(ConfigStore.getText(textStart + textNo), 162);
                int pages = (wrapped.length + slotCount - 1) / slotCount;
                // duplicate the entry once for every extra page of text
                for (int p = 0; p < pages - 1; p++) {
                    // Copy with one row more: rows up to slot stay, row slot + 1 is a copy of row
                    // slot, and later rows move one on. A text on row 3 needing three pages ends
                    // up on rows 3, 4 and 5.
                    int expanded[] = new int[rawLayout.length + 4];
                    int shift = 0;
                    for (int row = 0; row < expanded.length / 4; row++) {
                        if (row == slot + 1) {
                            shift = -1;
                        }
                        for (int j = 0; j < 4; j++) {
                            expanded[4 * row + j] = rawLayout[4 * (row + shift) + j];
                        }
                    }

                    rawLayout = expanded;
                    // Step past the copy just made, so the next copy goes after it.
                    slot++;
                }

                // Past the text's last row.
                slot++;
            }

            rawLayouts[i] = rawLayout;
        }

        levelSteps = rawLayouts;
    }

    private void resetGameOver() {
        scenePhase = 0;
        sceneRunning = true;
    }

    /**
     * Game-over screen: fade in, wait for any key other than the soft keys, fade out, return
     * false.
     */
    private boolean updateGameOver()
            throws Throwable {
        stateTimer++;
        switch (scenePhase) {
            case 0:
                scenePhase = 4;
                setTransition(2);
                redrawNeeded = true;
                break;

            case 4:
                if (transitionState == 1) {
                    scenePhase++;
                }
                break;

            case 5:
                if (keysPrevPressed != 0 && (keysPrevPressed & 0x60c00) == 0) {
                    setTransition(3);
                    scenePhase++;
                }
                break;

            case 6:
                if (transitionState == 0) {
                    sceneRunning = false;
                    scenePhase++;
                }
                break;
        }
        return sceneRunning;
    }

    /**
     * Two image records (274 and 305), queued with every stage started from the picker and before
     * each stage info screen.
     */
    private static short[] speechBoxImages() {
        short sprites[] = new short[2];
        sprites[0] = 274;
        sprites[1] = 305;
        return sprites;
    }

    private void resetStageInfo() {
        slideOffset = 176;
        scenePhase = 0;
        sceneRunning = true;
    }

    /**
     * Stage info screen between stages: fade in and arm the leave prompt, wait for loading, wait
     * for a key, then fade out. A confirmed leave fades out at once, and state 43 then sees
     * switchRequested.
     */
    private boolean updateStageInfo()
            throws Throwable {
        stateTimer++;
        slideOffset -= 8;
        if (confirmed()) {
            clearConfirmed();
            resetPrompt();
            setTransition(3);
            scenePhase = 7;
        }
        switch (scenePhase) {
            case 0:
                setTransition(2);
                scenePhase = 4;
                redrawNeeded = true;
                break;

            case 4:
                if (transitionState == 1) {
                    showPrompt(1);
                    if (loadProgress == 100) {
                        scenePhase += 2;
                    } else {
                        // Frames slow to 400 ms while records still load, and go back to 100 ms
                        // once loadProgress reaches 100.
                        frameDelay = 400L;
                        scenePhase++;
                    }
                }
                break;

            case 5:
                if (loadProgress == 100) {
                    frameDelay = 100L;
                    scenePhase++;
                }
                break;

            case 6:
                if (keysPrevPressed != 0 && (keysPrevPressed & 0x60c00) == 0) {
                    setTransition(3);
                    resetPrompt();
                    scenePhase++;
                }
                break;

            case 7:
                if (transitionState == 0) {
                    sceneRunning = false;
                    scenePhase++;
                }
                break;
        }
        return sceneRunning;
    }

    private void resetEnding() {
        scenePhase = 0;
        sceneRunning = true;
    }

    /**
     * Ending: after the fade-in come 36 ticks, then subMode counts from 0 to 8 one step every 26
     * ticks, then 6 more ticks, and a key other than the soft keys fades out. From phase 5 the
     * fade-out check of phase 6 runs in the same call.
     */
    private boolean updateEnding()
            throws Throwable {
        if (confirmed()) {
            clearConfirmed();
            resetPrompt();
            setTransition(3);
            scenePhase = 6;
        }
        switch (scenePhase) {
            case 0:
                setTransition(2);
                scenePhase = 1;
                break;

            case 1:
                if (transitionState == 1) {
                    showPrompt(1);
                    stateTimer = 0;
                    scenePhase++;
                }
                break;

            case 2:
                stateTimer++;
                if (stateTimer > 35) {
                    stateTimer = 0;
                    subMode = 0;
                    scenePhase++;
                }
                break;

            case 3:
                stateTimer++;
                if (stateTimer > 25) {
                    stateTimer = 0;
                    subMode++;
                    if (subMode == 8) {
                        scenePhase++;
                    }
                }
                break;

            case 4:
                stateTimer++;
                if (stateTimer > 5) {
                    scenePhase++;
                }
                break;

            case 5:
                if (keysPrevPressed != 0 && (keysPrevPressed & 0x60c00) == 0) {
                    setTransition(3);
                    resetPrompt();
                    scenePhase++;
                }
            case 6:
                if (transitionState == 0) {
                    sceneRunning = false;
                    scenePhase++;
                }
                break;
        }
        return sceneRunning;
    }

    /**
     * velocity · step + (gravity / 2) · step² in integers, with gravity = 3 giving 1. For
     * velocity = -28: −196 at step = 14, back to 0 at step = 28.
     */
    private static int calcCurve(int velocity, int gravity, int step) {
        return velocity * step + (gravity >> 1) * (step * step);
    }

    private void clearStarsOnly() {
        releaseStars();
    }

    /**
     * Twelve slots. 0–7 form a ring for spawnParticle (timer 5) and 8–11 a ring for spawnTrail
     * (timer 6). A timer of 0 is idle, and decayParticles lowers every timer by one per call.
     */
    private static void initParticles() {
        particleSlot = 0;
        trailSlot = 8;
        effectTimer = new int[12];
        effectX = new int[12];
        effectY = new int[12];
        effectType = new int[12];
        for (int i = 0; i < 12; i++) {
            effectTimer[i] = 0;
            effectX[i] = 0;
            effectY[i] = 0;
            effectType[i] = 0;
        }

    }

    private static void clearParticles() {
        effectTimer = null;
        effectX = null;
        effectY = null;
        effectType = null;
    }

    /**
     * Fills the next slot of the eight-slot particle ring, overwriting its oldest entry. On half
     * of the calls a trail also starts within −15..15 px of the point.
     */
    private void spawnParticle(int x, int y) {
        effectTimer[particleSlot] = 5;
        effectX[particleSlot] = x;
        effectY[particleSlot] = y;
        effectType[particleSlot] = 0;
        particleSlot = (particleSlot + 1) % 8;
        if (randomBelow(2) == 0) {
            spawnTrail(x + nextRandom() % 16, y + nextRandom() % 16);
        }
    }

    /**
     * Next slot of the four-slot trail ring 8–11; slot 11 wraps back to 8.
     */
    private static void spawnTrail(int x, int y) {
        effectTimer[trailSlot] = 6;
        effectX[trailSlot] = x;
        effectY[trailSlot] = y;
        effectType[trailSlot] = 1;
        trailSlot = 8 + (trailSlot + 1) % 4;
    }

    private static void decayParticles() {
        for (int i = 0; i < 12; i++) {
            if (effectTimer[i] != 0) {
                effectTimer[i]--;
            }
        }

    }

    /**
     * Quit dialog: title 211, options 212 and 213. The cursor starts on option 1, and
     * updateStateMachine quits only when option 0 is chosen.
     */
    private void showQuitDialog() {
        String lines[] = {ConfigStore.getText(212), ConfigStore.getText(213)};
        showDialog(ConfigStore.getText(211), lines);
        dialogIndex = 1;
    }

    /**
     * Leave-stage dialog: title 214, options 215 and 216, with the cursor on option 0. Choosing
     * option 1 leaves the stage.
     */
    private void showLeaveStageDialog() {
        String lines[] = loadStrings(215, 2);
        showDialog(ConfigStore.getText(214), lines);
    }

    /**
     * Sets bit value 1 of dialogFlags, so from the next frame updateFrame sends input to
     * updateDialog instead of the state machine.
     */
    private static void showDialog(String title, String options[]) {
        dialogCancelable = false;
        dialogFlags |= 1;
        dialogText = title;
        dialogOptions = options;
        dialogIndex = 0;
    }

    /**
     * Up and down wrap. Fire closes the dialog and keeps dialogIndex for updateStateMachine, and
     * resets lastPagedText so paged text restarts.
     */
    private void updateDialog() {
        if ((keysPrevPressed & 0x1000) != 0) {
            dialogIndex--;
            if (dialogIndex < 0) {
                dialogIndex = dialogOptions.length - 1;
                return;
            }
        } else if ((keysPrevPressed & 0x8000) != 0) {
            dialogIndex++;
            if (dialogIndex >= dialogOptions.length) {
                dialogIndex = 0;
                return;
            }
        } else {
            if ((keysPrevPressed & 65536) != 0) {
                dialogFlags &= ~1;
                lastPagedText = -100;
                return;
            }
            if (dialogCancelable && (keysPrevPressed & 0x40000) != 0) {
                dialogIndex = -1;
                dialogFlags &= ~1;
                consumeKey(0x40000);
                return;
            }
        }
    }

    private static void finishOverlay() {
        overlayDone = true;
    }

    /**
     * Closes the loading overlay: clears bit value 2 and its text.
     */
    public static void hideOverlay() {
        dialogFlags &= ~2;
        overlayText = null;
        overlayDone = false;
    }

    /**
     * Opens the loading overlay at 0%.
     */
    private static void showOverlayText(String text) {
        dialogFlags |= 2;
        overlayText = text;
        overlayProgress = 0;
    }

    /**
     * Starts fully shown: updateTransition sets level 100 on its first call in state 1.
     */
    private static void startTransitionIn() {
        transitionLevel = 0;
        transitionState = 1;
    }

    /**
     * States: 0 none, 1 fully shown, 2 fading in, 3 fading out, 4 faded out until framePainted is
     * set. A fade-in holds one tick at 0.
     */
    private static void setTransition(int state) {
        transitionState = state;
        transitionTicks = state == 0 ? 0 : 1;
    }

    /**
     * One step per state-machine frame. A fade-in from state 2 holds one tick at 0, then goes 34,
     * 68 and 100, four ticks in all. A fade-out from 100 goes 66, 32, then drops below 0, clamps
     * to 0 and enters state 4 after three ticks.
     */
    private static void updateTransition() {
        switch (transitionState) {
            case 0:
                transitionLevel = 0;
                transitionTicks++;
                break;

            case 1:
                transitionLevel = 100;
                break;

            case 2:
                if (transitionTicks > 0) {
                    transitionTicks--;
                    transitionLevel = 0;
                    break;
                }
                transitionTicks = 0;
                transitionLevel += 34;
                if (transitionLevel >= 100) {
                    transitionState = 1;
                    transitionLevel = 100;
                }
                break;

            case 3:
                transitionLevel -= 34;
                transitionTicks = 0;
                if (transitionLevel <= 0) {
                    transitionState = 4;
                    transitionLevel = 0;
                }
                break;

            case 4:
                if (framePainted) {
                    transitionState = 0;
                }
                break;
        }
    }

    private static void resetGaugeFlash() {
        // Stops blinking and leaves the gauge shown.
        gaugeBlink = false;
        gaugeFlash = true;
    }

    private static void setGaugeBlink(boolean blink) {
        gaugeBlink = blink;
    }

    private static void updateGaugeFlash() {
        if (gaugeBlink && framePainted) {
            gaugeFlash = !gaugeFlash;
        }
    }

    /**
     * lives is the counter checked in state 50 of updateStateMachine. loseLife takes one
     * off for each failed stage, and at zero the run ends on the game-over screen. startStage loads it
     * from sceneLives for kind-4 scenes, and the stage picker sets 3.
     */
    private static void setLives(int amount) {
        maxLives = amount;
        lives = amount;
    }

    private static void loseLife() {
        if (lives != 0) {
            lives--;
        }
        // Also clears stageCleared, so any stage that calls this is treated as failed.
        stageCleared = false;
    }

    private static boolean livesUsedUp() {
        if (lives == 0) {
            return true;
        }
        return false;
    }

    private static void startScroll(String text) {
        // The marquee starts at the right edge, x 176.
        scrollText = text;
        scrollOffset = 176;
    }

    private static void stopScroll() {
        scrollText = null;
    }

    /**
     * Moves the marquee 8 px left per tick, with the text width scaled by 176 / screenWidth into
     * the 176 px space. Once the text's end has gone past the left edge, the offset jumps forward
     * by width + 58, repeatedly if needed: with width 300, −304 becomes 54.
     */
    private static void updateScroll() {
        if (scrollText == null) {
            return;
        }
        scrollOffset -= 8;
        int width = SceneRenderer.measureText(scrollText) * 176 / screenWidth;
        if (scrollOffset < -width) {
            do {
                if (scrollOffset > -width) {
                    break;
                }
                scrollOffset += width;
                scrollOffset += 58;
            } while (true);
        }
    }

    private static void resetBanner() {
        bannerStep = 0;
        bannerPhase = 0;
    }

    /**
     * Steps last 2, 5, 2, 2 and 5 calls, so this returns false on the 16th call. bannerPhase passes 2
     * from the 9th call on.
     */
    private static boolean updateBanner() {
        bannerStep++;
        switch (bannerPhase) {
            case 0:
                if (bannerStep >= 2) {
                    bannerPhase++;
                    bannerStep = 0;
                }
                break;

            case 1:
                if (bannerStep >= 5) {
                    bannerPhase++;
                    bannerStep = 0;
                }
                break;

            case 2:
                if (bannerStep >= 2) {
                    bannerPhase++;
                    bannerStep = 0;
                }
                break;

            case 3:
                if (bannerStep >= 2) {
                    bannerPhase++;
                    bannerStep = 0;
                }
                break;

            case 4:
                if (bannerStep >= 5) {
                    bannerPhase++;
                }
                break;
        }
        if (bannerPhase < 5) {
            return true;
        }
        return false;
    }

    private static void allocStarLines() {
        starLines = new int[64];
    }

    private static void freeStarLines() {
        starLines = null;
    }

    /**
     * Needs allocStarLines: 16 lines × 4 ints = 64. Lines start two per half edge, top and
     * bottom first, then left and right. In the first loop each ends 10–63% of the way toward the
     * centre at a 176 px width.
     */
    private static void fillStarLines() {
        int idx = 0;
        int halfW = screenWidth >> 1;
        int halfH = screenHeight >> 1;
        for (int k2 = 0; k2 < 8; k2++) {
            // k2 / 2 % 2 picks the half: k2 0, 1, 4 and 5 start in the left half, 2, 3, 6 and 7 in
            // the right.
            int x = k2 / 2 % 2 != 0 ? halfW : 0;
            int y;
            if (k2 < 4) {
                y = 0;
            } else {
                y = halfH * 2;
            }

            int startX = x + randomBelow(halfW);
            int frac = 10 + randomBelow(40 + Math.abs(startX - halfW) / 6);

            starLines[idx++] = startX;
            starLines[idx++] = y;
            // The end point lies frac percent of the way from the start towards the centre (halfW,
            // halfH).
            starLines[idx++] = startX + (halfW - startX) * frac / 100;
            starLines[idx++] = y + (halfH - y) * frac / 100;
        }

        for (int k2 = 0; k2 < 8; k2++) {
            // In this loop y holds the x coordinate (left or right edge) and startY the vertical
            // start.
            int x = k2 / 2 % 2 != 0 ? halfH : 0;
            int y;
            if (k2 < 4) {
                y = 0;
            } else {
                y = halfW * 2;
            }

            int startY = x + randomBelow(halfH);
            int frac = 10 + randomBelow(40 + Math.abs(startY - halfW) / 6);

            starLines[idx++] = y;
            starLines[idx++] = startY;
            starLines[idx++] = y + (halfW - y) * frac / 100;
            starLines[idx++] = startY + (halfH - startY) * frac / 100;
        }
    }

    private static void resetEffect() {
        effectKind = 0;
    }

    /**
     * Result display: kind 1 shows text 217 for 25 ticks, any other kind text 218 for 15 ticks,
     * both as a marquee.
     */
    private void startEffect(int kind) {
        effectKind = kind;
        if (kind == 1) {
            effectTicks = 25;
            startScroll(ConfigStore.getText(217));
            return;
        }
        effectTicks = 15;
        startScroll(ConfigStore.getText(218));
    }

    /**
     * Counts effectTicks down and returns false once it reaches 0, so kind 1 gives 25 true calls.
     */
    private static boolean tickEffect() {
        if (effectTicks <= 0) {
            return false;
        }
        effectTicks--;
        return true;
    }

    /**
     * Sixteen stars at x −64..239 and y within the screen, moving 48–111 px per tick.
     */
    private static void initStars(String caption) {
        captionText = caption;
        starX = new int[16];
        starY = new int[16];
        starSpeed = new int[16];
        for (int i = 0; i < 16; i++) {
            starX[i] = randomBelow(304) - 64;
            starY[i] = randomBelow(screenHeight);
            starSpeed[i] = 48 + randomBelow(64);
        }
    }

    private static void releaseStars() {
        starX = null;
        starY = null;
        starSpeed = null;
        captionText = null;
    }

    /**
     * A star past x 176 restarts at −64 on a new row, minus a random part of its new speed, so the
     * restarts are staggered.
     */
    private static void moveStars() {
        for (int i = 0; i < 16; i++) {
            starX[i] += starSpeed[i];
            if (starX[i] > 176) {
                starX[i] = -64;
                starY[i] = randomBelow(screenHeight);
                starSpeed[i] = 48 + randomBelow(64);
                starX[i] -= randomBelow(starSpeed[i]);
            }
        }

    }

    public static void collectGarbage() {
        // Asks the VM to collect garbage; called between loads and after large arrays are dropped.
        System.gc();
    }

    /**
     * Jump game setup: two sprite slots, particles and the banner. The scene logic starts at phase
     * 10.
     */
    private void beginJumpGame(int mode) {
        promptActive = false;
        sceneMode = mode;
        scenePhase = 10;
        sceneRunning = true;
        initParticles();
        resetBanner();
        posX = new int[2];
        posY = new int[2];
        spriteZ = new int[2];
        resetEffect();
    }

    /**
     * Releases the stage's arrays and prompt after the game ends.
     */
    private void endJumpGame() {
        resetPrompt();
        promptActive = false;
        scenePhase = 0;
        clearParticles();
        stopScroll();
        posX = null;
        posY = null;
        spriteZ = null;
    }

    /**
     * Image records for the jump game; one row serves every mode.
     */
    private static short[][] jumpRows() {
        short row[] = {258, 289, 291, 292, 293, 297, 302};
        short rows[][] = new short[1][];
        rows[0] = row;
        return rows;
    }

    /**
     * Jump game flow: fade in, marquee text 184 and the 16-tick banner, then updateCharge. Result
     * 1 plays the strong jump and success, 2 the short jump and failure, 3 the overcharge and
     * failure, and 4 (gauge ran out before charging) fails at once. Each ends with the result
     * display, then a fade-out.
     */
    private boolean updateJumpGame()
            throws Throwable {
        if (confirmed()) {
            clearConfirmed();
            scenePhase = 100;
        }
        switch (scenePhase) {
            case 10:
                resetJumpState();
                setTransition(2);
                scenePhase = 20;
                break;

            case 20:
                if (transitionState == 1) {
                    showPrompt(1);
                    startScroll(ConfigStore.getText(184));
                    jumpStep = 0;
                    jumpBase = 0;
                    scenePhase = 31;
                }
                break;

            case 31:
                if (!updateBanner()) {
                    scenePhase = 40;
                }
                playerPose = 0;
                break;

            case 40: {
                int result;
                // Only result 1 keeps stageCleared; results 2, 3 and 4 all reach loseLife and count
                // as a failed stage.
                if ((result = updateCharge()) > 0) {
                    jumpStep = 0;
                    stopScroll();
                    if (result == 1) {
                        stageCleared = true;
                        scenePhase = 70;
                    } else if (result == 2) {
                        stageCleared = false;
                        scenePhase = 60;
                    } else if (result == 3) {
                        stageCleared = false;
                        loseLife();
                        scenePhase = 62;
                    } else if (result == 4) {
                        stageCleared = false;
                        startEffect(2);
                        jumpBase = 0;
                        loseLife();
                        scenePhase = 61;
                    }
                }
                break;
            }

            case 60:
                if (!updateShortJump()) {
                    loseLife();
                    startEffect(2);
                    jumpBase = 0;
                    scenePhase++;
                }
                break;

            case 61:
            case 71:
                if (!tickEffect()) {
                    scenePhase = 100;
                }
                break;

            case 62:
                if (!updateOvercharge()) {
                    startEffect(2);
                    jumpBase = 0;
                    // Back to phase 61 to show the failure.
                    scenePhase--;
                }
                break;

            case 70:
                if (!updateStrongJump()) {
                    startEffect(1);
                    jumpBase = 0;
                    scenePhase++;
                }
                break;

            case 98:
                if (transitionState == 0) {
                    sceneRunning = false;
                    scenePhase = 101;
                }
                break;

            case 100:
                resetPrompt();
                setTransition(3);
                scenePhase = 98;
                break;
        }
        // The marquee moves every tick in every phase.
        updateScroll();
        return sceneRunning;
    }

    private static void resetJumpState() {
        // The gauge starts full as the time to begin charging; posY[0] starts on the ground at 224
        // and slot 1, the second sprite, at x 0 and y −40.
        gaugeValue = 4096;
        stageCleared = false;
        jumpGrounded = true;
        jumpStep = 0;
        jumpBase = 0;
        jumpTicks = 0;
        posX[0] = screenWidth >> 1;
        groundY = 224;
        posY[0] = groundY;
        playerPose = 0;
        frameTicks = 0;
        posX[1] = 0;
        posY[1] = -40;
        jumpPhase = 0;
        jumpVelocity = 0;
        skyOffset = 0;
    }

    /**
     * Returns 0 while the result is open. In phase 0 the gauge drains from 4096 to 0 over 30 ticks
     * in mode 0 (20 otherwise); down (0x8000) starts charging, and a drained gauge returns 4 on
     * the next call. Phase 1 fills the gauge while down is held, taking 40, 30 or 20 ticks in
     * modes 0, 1 and 2 and up.
     */
    private int updateCharge() {
        jumpTicks++;
        frameTicks++;
        if (jumpPhase == 0) {
            if (gaugeValue == 0) {
                return 4;
            }
            if (sceneMode == 0) {
                gaugeValue = 4096 - 4096 * jumpTicks / 30;
            } else {
                gaugeValue = 4096 - 4096 * jumpTicks / 20;
            }
            if (gaugeValue < 820) {
                setGaugeBlink(true);
            }
            if ((keysPrevPressed & 0x8000) != 0) {
                playerPose = 1;
                resetGaugeFlash();
                jumpTicks = 1;
                jumpPhase = 1;
                gaugeValue = 0;
            }
        } else if (jumpPhase == 1) {
            // charging lasts while the key is held
            if ((keysPrevHeld & 0x8000) == 0) {
                // A release above 3276 (80%) is a strong jump with velocity −32 and jumpBase 8; in
                // mode 0, jumpTicks 33 gives 4096 · 33 / 40 = 3379, enough. Lower releases jump
                // short with velocity −28.
                if (gaugeValue > 3276) {
                    resetGaugeFlash();
                    jumpVelocity = -32;
                    jumpBase = -jumpVelocity / 4;
                    return 1;
                }
                jumpVelocity = -28;
                jumpBase = 35;
                return 2;
            }
            if (sceneMode == 0) {
                gaugeValue = 4096 * jumpTicks / 40;
            } else if (sceneMode == 1) {
                gaugeValue = 4096 * jumpTicks / 30;
            } else {
                gaugeValue = 4096 * jumpTicks / 20;
            }
            // Held past full: in mode 0, jumpTicks 41 gives 4198 and returns 3.
            if (gaugeValue > 4096) {
                gaugeValue = 4096;
                resetGaugeFlash();
                return 3;
            }
            // The player shakes 2 px above 80% and 1 px above 50%, on alternate ticks.
            if (gaugeValue > 3276) {
                setGaugeBlink(true);
                if ((jumpTicks & 1) == 0) {
                    posX[0] = (screenWidth >> 1) + 2;
                } else {
                    posX[0] = screenWidth >> 1;
                }
            } else if (gaugeValue > 2048) {
                if ((jumpTicks & 1) == 0) {
                    posX[0] = (screenWidth >> 1) + 1;
                } else {
                    posX[0] = screenWidth >> 1;
                }
            }
        }
        return 0;
    }

    /**
     * Strong jump, one step per call. The arc groundY + calcCurve(−32, 3, step) peaks at step 16
     * (−256) and is back at the ground at 32, clamped there, and the call with jumpStep = jumpBase
     * + 24 returns false. After jumpBase the second sprite bobs until +10, bursts five particles
     * and shifts at +12, and from +14 gets a particle every other step.
     */
    private boolean updateStrongJump() {
        if (jumpStep == 1) {
            playerPose = 2;
        }
        // Rising part before jumpBase; sprite 1 bobs by one unit per step in a six-step cycle.
        if (jumpStep < jumpBase) {
            posY[0] = groundY + calcCurve(jumpVelocity, 3, jumpStep);
            if (jumpStep % 6 < 3) {
                posY[1]++;
            } else {
                posY[1]--;
            }
        } else {
            if (jumpStep >= jumpBase + 24) {
                decayParticles();
                return false;
            }
            jumpGrounded = false;
            if (jumpStep == jumpBase + 8) {
                playerPose = 6;
            }
            if (jumpStep == jumpBase + 11) {
                playerPose = 6;
            }
            if (jumpStep == jumpBase + 12) {
                playerPose = 6;
            }
            if (jumpStep < jumpBase + 10) {
                if (jumpStep % 6 < 3) {
                    posY[1]++;
                } else {
                    posY[1]--;
                }
            } else {
                if (jumpStep >= jumpBase + 14 && jumpStep % 2 == 0) {
                    spawnParticle(55 + nextRandom() % 40, -30 + posY[1] + screenHeight + nextRandom() % 30);
                }
                if (jumpStep == jumpBase + 12) {
                    spawnParticle(20, -10 + posY[1] + screenHeight);
                    spawnParticle(40, -30 + posY[1] + screenHeight);
                    spawnParticle(-60, -50 + posY[1] + screenHeight);
                    spawnParticle(90, -45 + posY[1] + screenHeight);
                    spawnParticle(70, -25 + posY[1] + screenHeight);
                    posX[1] -= 4;
                    posY[1] += 2;
                }
                if (jumpStep == jumpBase + 13) {
                    posX[1] -= 2;
                    posY[1]++;
                }
            }
            posY[0] = groundY + calcCurve(jumpVelocity, 3, jumpStep);
            if (posY[0] > groundY) {
                posY[0] = groundY;
            }
        }
        decayParticles();
        jumpStep++;
        return true;
    }

    /**
     * Short jump with velocity −28: the arc peaks at arcStep 14 with −196, which is 28 units from
     * the top for ground 224.
     */
    private boolean updateShortJump() {
        jumpStep++;
        if (jumpStep == 1) {
            jumpVelocity = -28;
        }
        if (jumpStep == 1) {
            playerPose = 2;
        }
        // The arc starts 3 ticks late, offsets below ground are clamped, and it ends once arcStep passes
        // 22.
        int arcStep = jumpStep - 3;
        // Checked before posY is updated, so it sees the previous step's height. The arc first
        // reaches 60 or less at arcStep 9 (224 − 252 + 81 = 53).
        if (posY[0] <= 60) {
            jumpGrounded = false;
        }
        posY[0] = groundY + calcCurve(jumpVelocity, 3, arcStep);
        if (posY[0] > groundY) {
            posY[0] = groundY;
        }
        if (arcStep > 22) {
            decayParticles();
            return false;
        }
        return true;
    }

    /**
     * Overcharge: 17 calls (jumpStep 0–16) with a particle near the player every even step.
     * posY[0] is scaled from the 240-unit space to pixels.
     */
    private boolean updateOvercharge() {
        if (jumpStep > 16) {
            decayParticles();
            return false;
        }
        if ((jumpStep & 1) == 0) {
            spawnParticle(posX[0] + spriteZ[0] - (SceneRenderer.getCachedImage(29).getWidth() >> 3) - (randomBelow(20) - 10),
                    posY[0] * screenHeight / 240 - (SceneRenderer.getCachedImage(29).getHeight() >> 1) - (SceneRenderer.getCachedImage(35).getHeight() >> 1) - (randomBelow(20) - 10));
        }
        decayParticles();
        jumpStep++;
        return true;
    }

    /**
     * Target game setup: three target slots and three shot marks.
     */
    private void beginTargetGame(int mode) {
        promptActive = false;
        sceneMode = mode;
        scenePhase = 0;
        sceneRunning = true;
        initParticles();
        resetBanner();
        resetEffect();
        targetState = new int[3];
        targetTimer = new int[3];
        targetHole = new int[3];
        bulletX = new int[3];
        bulletY = new int[3];
        bulletTimer = new int[3];
        bulletHead = 0;
    }

    private void endTargetGame() {
        resetPrompt();
        promptActive = false;
        scenePhase = 0;
        clearParticles();
        stopScroll();
        clearStarsOnly();
        targetState = null;
        targetTimer = null;
        targetHole = null;
        bulletX = null;
        bulletY = null;
        bulletTimer = null;
    }

    /**
     * Mode 3 uses the second record row, every other mode the first.
     */
    private static short[][] targetRows(int mode) {
        short variants[][] = {{273, 279, 280, 281, 286, 289, 302, 302}, {273, 276, 277, 278, 286, 289, 302}};
        short rows[][] = new short[1][];
        rows[0] = variants[mode == 3 ? 1 : 0];
        return rows;
    }

    /**
     * Target game flow: fade in, two idle ticks, the banner, marquee text 185, then
     * updateTargetRound each tick. Result 1 (final target done) is a success and 2 (gauge empty) a
     * failure; shot marks are cleared either way. updateTargets moves the game into phase 50 when
     * a target escapes.
     */
    private boolean updateTargetGame()
            throws Throwable {
        if (confirmed()) {
            clearConfirmed();
            scenePhase = 100;
        }
        switch (scenePhase) {
            case 0:
                resetTargetState();
                setTransition(2);
                scenePhase = 20;
                break;

            case 20:
                if (transitionState == 1) {
                    showPrompt(1);
                    scenePhase = 25;
                }
                break;

            case 25:
                scenePhase = 26;
                break;

            case 26:
                scenePhase = 31;
                break;

            case 31:
                if (!updateBanner()) {
                    startScroll(ConfigStore.getText(185));
                    scenePhase = 40;
                }
                break;

            case 40: {
                int result;
                if ((result = updateTargetRound()) > 0) {
                    for (int i = 0; i < 3; i++) {
                        bulletTimer[i] = 0;
                    }
                    if (result == 1) {
                        stageCleared = true;
                        resetGaugeFlash();
                        scenePhase = 60;
                    } else if (result == 2) {
                        stageCleared = false;
                        loseLife();
                        scenePhase = 70;
                    }
                    stopScroll();
                }
                break;
            }

            case 50:
                // penalty after a target escaped
                gaugeValue -= 325;
                if (gaugeValue < 0) {
                    gaugeValue = 0;
                }
                // updateTargets set transitionStep to 1, so this runs 4 ticks: 1300 per escape, and
                // the fourth escape empties a full gauge.
                transitionStep++;
                if (transitionStep >= 5) {
                    if (gaugeValue <= 196) {
                        setGaugeBlink(true);
                    }
                    transitionStep = 0;
                    scenePhase = 40;
                }
                break;

            case 60:
                startEffect(1);
                scenePhase++;
                break;

            case 61:
            case 71:
                if (!tickEffect()) {
                    scenePhase = 100;
                }
                break;

            case 70:
                startEffect(2);
                scenePhase++;
                break;

            case 98:
                if (transitionState == 0) {
                    sceneRunning = false;
                    scenePhase = 101;
                }
                break;

            case 100:
                resetPrompt();
                setTransition(3);
                scenePhase = 98;
                break;
        }
        updateScroll();
        return sceneRunning;
    }

    private void resetTargetState() {
        resetGaugeFlash();
        gaugeValue = 4096;
        stageCleared = false;
        finalTarget = false;
        shootTicks = 0;
        spawnSlot = 0;
        // The first spawn waits 25 − 5 · mode ticks: 25 in mode 0, 10 in mode 3.
        spawnCooldown = 25 - sceneMode * 5;
        for (int i = 0; i < 3; i++) {
            targetState[i] = 0;
            targetTimer[i] = 0;
            targetHole[i] = 9;
            bulletX[i] = 0;
            bulletY[i] = 0;
            bulletTimer[i] = 0;
        }
        bulletHead = 0;
        lastTarget = -1;
    }

    /**
     * Raises a target in spawnSlot if that slot is free. Starting at a random hole, it steps
     * forward mod 9 past the last escaped or hit hole and any occupied hole; at most four holes
     * are excluded, so the loop always ends. The next spawn comes after 15 − 2 · mode + 0..4
     * ticks.
     */
    private static void spawnTarget() {
        if (targetState[spawnSlot] != 0) {
            return;
        }
        targetState[spawnSlot] = 1;
        int target;
        for (target = randomBelow(9); lastTarget == target || targetHole[0] == target || targetHole[1] == target || targetHole[2] == target; target = (target + 1) % 9) {
        }
        targetHole[spawnSlot] = target;
        // State 1 lasts 11 − sceneMode ticks, then state 2 another 6 before the target escapes.
        targetTimer[spawnSlot] = 11 - sceneMode;
        spawnCooldown = 15 - sceneMode * 2 + randomBelow(5);
        spawnSlot = (spawnSlot + 1) % 3;
    }

    /**
     * One tick for every slot: shot marks count down and targets step through their states. A
     * state-1 target becomes state 2 for 6 ticks, and a state-2 target reaching 0 escapes: its
     * slot is freed and phase 50 charges the penalty. A hit (state 3) frees its slot after 5
     * ticks. The final target's state 4 counts up, makes sparks on odd ticks up to 19, and becomes
     * −1 at 21.
     */
    private void updateTargets() {
        for (int i = 0; i < 3; i++) {
            if (bulletTimer[i] > 0) {
                bulletTimer[i]--;
            }
            if (targetState[i] != 0) {
                switch (targetState[i]) {
                    case 1:
                        if (targetTimer[i] == 0) {
                            targetState[i] = 2;
                            targetTimer[i] = 6;
                        }
                        targetTimer[i]--;
                        break;

                    case 2:
                        if (targetTimer[i] == 0) {
                            scenePhase = 50;
                            transitionStep = 1;
                            lastTarget = targetHole[i];
                            targetState[i] = 0;
                            targetHole[i] = 9;
                            targetTimer[i] = 0;
                        }
                        targetTimer[i]--;
                        break;

                    case 3:
                        if (targetTimer[i] == 0) {
                            lastTarget = targetHole[i];
                            targetState[i] = 0;
                            targetHole[i] = 9;
                            targetTimer[i] = 0;
                        }
                        targetTimer[i]--;
                        break;

                    case 4:
                        if (targetTimer[i] > 1) {
                            if (targetTimer[i] <= 20) {
                                if ((targetTimer[i] & 1) == 1) {
                                    int left = (screenWidth - SceneRenderer.getCachedImage(17).getWidth()) >> 1;
                                    int top = screenHeight - SceneRenderer.getLineHeight() - SceneRenderer.getCachedImage(17).getHeight();
                                    // Hole centres on a 224 × 122 base, in rows for keys 1–3, 4–6
                                    // and 7–9. They are scaled to the size of image 17, centred
                                    // horizontally, with the image's bottom one text line above
                                    // the screen bottom.
                                    int holeY[] = {14, 14, 14, 48, 48, 48, 94, 94, 94};
                                    int holeX[] = {64, 111, 164, 62, 115, 171, 44, 117, 180};
                                    for (int j = 0; j < holeY.length; j++) {
                                        holeY[j] *= SceneRenderer.getCachedImage(17).getHeight();
                                        holeY[j] /= 122;
                                        holeY[j] += top;
                                        holeX[j] *= SceneRenderer.getCachedImage(17).getWidth();
                                        holeX[j] /= 224;
                                        holeX[j] += left;
                                    }
                                    int sparkImage = 23;
                                    // Stage mode 3 (low byte of the current stage code) uses image
                                    // 20 for sparks instead of 23.
                                    if ((stageCodes[stageGroup][stageIndex] & 0xff) == 3) {
                                        sparkImage = 20;
                                    }
                                    spawnParticle(holeX[targetHole[i]] - randomBelow(SceneRenderer.getCachedImage(sparkImage).getWidth()),
                                            holeY[targetHole[i]] - (SceneRenderer.getCachedImage(29).getHeight() >> 1) - randomBelow(SceneRenderer.getCachedImage(sparkImage).getHeight()));
                                }
                            } else {
                                targetState[i] = -1;
                            }
                        }
                        decayParticles();
                        targetTimer[i]++;
                        break;
                }
            }
        }
    }

    /**
     * Returns the slot holding hole target in state 1 or 2, or 3 when there is none, so hits on
     * targets already hit or on empty holes do nothing.
     */
    private static int findTarget(int target) {
        int slot;
        for (slot = 0; slot < 3 && (targetHole[slot] != target || targetState[slot] != 1 && targetState[slot] != 2); slot++) {
        }
        return slot;
    }

    /**
     * A hit sends a normal target to state 3 for 5 ticks and the final target into its state-4
     * animation. It also records a shot mark at the hole's scaled position in the next of three
     * bullet slots.
     */
    private void hitTarget(int target) {
        int slot;
        if ((slot = findTarget(target)) == 3) {
            return;
        }
        if (!finalTarget) {
            targetState[slot] = 3;
            targetTimer[slot] = 5;
        } else {
            targetState[slot] = 4;
            targetTimer[slot] = 0;
        }
        bulletTimer[bulletHead] = 5;
        int left = (screenWidth - SceneRenderer.getCachedImage(17).getWidth()) >> 1;
        int top = screenHeight - SceneRenderer.getLineHeight() - SceneRenderer.getCachedImage(17).getHeight();
        int holeY[] = {14, 14, 14, 48, 48, 48, 94, 94, 94};
        int holeX[] = {64, 111, 164, 62, 115, 171, 44, 117, 180};
        for (int j = 0; j < holeY.length; j++) {
            holeY[j] *= SceneRenderer.getCachedImage(17).getHeight();
            holeY[j] /= 122;
            holeY[j] += top;
            holeX[j] *= SceneRenderer.getCachedImage(17).getWidth();
            holeX[j] /= 224;
            holeX[j] += left;
        }
        bulletX[bulletHead] = holeX[target];
        bulletY[bulletHead] = holeY[target];
        bulletHead = (bulletHead + 1) % 3;
    }

    private int updateTargetRound() {
        // Escape penalties have emptied the gauge: the round is lost.
        if (gaugeValue == 0) {
            return 2;
        }
        // After 250 ticks no regular targets start. Once every slot is free one last target is
        // spawned with finalTarget set, and the round is won when it has been hit and its animation
        // ends.
        if (shootTicks > 250) {
            int slot;
            // slot ends at 3 when every slot is free, at 4 when one slot holds a finished final
            // target, and below 3 while any target is still active.
            for (slot = 0; slot < 3; slot++) {
                if (targetState[slot] == -1) {
                    slot = 4;
                    break;
                }
                if (targetState[slot] != 0) {
                    break;
                }
            }
            if (slot >= 3) {
                if (slot != 3) {
                    return 1;
                }
                spawnTarget();
                finalTarget = true;
            }
        } else {
            if (spawnCooldown <= 0) {
                spawnTarget();
            }
            spawnCooldown--;
        }
        updateTargets();
        // Digit key i + 1 hits hole i, so key 1 is the top-left hole and key 9 the bottom-right.
        // Several keys in one frame each fire.
        for (int i = 0; i < 9; i++) {
            if ((keysPrevPressed & 1 << (i + 1)) != 0) {
                hitTarget(i);
            }
        }
        shootTicks++;
        return 0;
    }

    private void beginSequenceGame(int mode) {
        promptActive = false;
        sceneMode = mode;
        scenePhase = 0;
        sceneRunning = true;
        // Holds one round's digits, so no sequenceLengths value may exceed 5.
        sequence = new int[5];
        // Starts at -1 so that the first increment in phase 25 picks round 0.
        sequenceIndex = -1;
        phaseTotal = sequenceLengths[sceneMode].length;
        // The time limit covers all rounds; stateTimer is not reset between them.
        stateTimer = timeLimits[sceneMode];
        subMode = 0;
        menuCursor = 0;
        phaseCount = 0;
        menuCount = 0;
        menuCountMax = 0;
        offsetY = 0;
        stateTicks = 0;
        // Modes 0–2 start with the stars still (rightIcon 1) and caption 209; mode 3 starts with
        // them moving (rightIcon 0) and caption 210.
        if (sceneMode < 3) {
            leftIcon = 9;
            rightIcon = 1;
            initStars(ConfigStore.getText(209));
        } else {
            leftIcon = 8;
            rightIcon = 0;
            initStars(ConfigStore.getText(210));
        }
        playerPose = 0;
        frameTicks = 0;
        skyScrollX = 0;
        initParticles();
        resetEffect();
    }

    private void endSequenceGame() {
        resetPrompt();
        promptActive = false;
        stopScroll();
        sequence = null;
        clearParticles();
        releaseStars();
    }

    /**
     * One record row for each mode 0–3.
     */
    private static short[][] sequenceRows(int mode) {
        short rows[][] = new short[1][];
        rows[0] = (new short[][]{{271, 282, 289, 301, 302, 303}, {259, 271, 289, 301, 303},
                {260, 271, 287, 289, 294, 295, 301, 302, 303, 304},
                {260, 271, 290, 298, 299, 302, 308, 309, 310, 311, 312}})[mode];
        return rows;
    }

    /**
     * Digit sequence game. Phase 10 fades in, 20 and 22 play the intro effect for modes 0–2, 25
     * runs the banner then deals the first sequence, 31 takes typing, 32 plays the effect between
     * rounds, 40 and 41 the win effect and 50 the time-out effect, 60 shows the result, and 70 and
     * 90 fade out.
     */
    private boolean updateSequenceGame()
            throws Throwable {
        if (confirmed()) {
            clearConfirmed();
            scenePhase = 70;
        }
        switch (scenePhase) {
            case 0:
                scenePhase = 10;
                break;

            case 10:
                setTransition(2);
                if (sceneMode < 3) {
                    allocStarLines();
                    menuCountMax = 0;
                }
                scenePhase = 20;
                break;

            case 20:
                if (sceneMode == 0) {
                    offsetY -= 4;
                }
                if (sceneMode < 3) {
                    updateSequenceEffect();
                }
                if (transitionState == 1) {
                    if (sceneMode < 3) {
                        scenePhase = 22;
                        break;
                    }
                    showPrompt(1);
                    resetBanner();
                    if (sceneMode == 3) {
                        startScroll(ConfigStore.getText(187));
                    } else {
                        startScroll(ConfigStore.getText(186));
                    }
                    scenePhase = 25;
                }
                break;

            case 22:
                if (!updateSequenceEffect()) {
                    break;
                }
                showPrompt(1);
                resetBanner();
                if (sceneMode != 1 && sceneMode != 5) {
                    startScroll(ConfigStore.getText(186));
                } else {
                    startScroll(ConfigStore.getText(187));
                }
                freeStarLines();
                scenePhase = 25;
                break;

            case 25:
                if (!updateBanner()) {
                    scenePhase = 31;
                    sequenceIndex++;
                    pickSequence();
                }
                if (bannerPhase > 2) {
                    updateSequenceEffect();
                }
                break;

            case 31: {
                stateTimer--;
                // Out of time: phaseCount 10 marks the loss for the effect methods. This stays
                // clear of real round counts, since no mode has more than 6 rounds.
                if (stateTimer <= 0) {
                    phaseCount = 10;
                    scenePhase = 50;
                    menuCountMax = 0;
                    break;
                }
                if (stateTimer == 30) {
                    setGaugeBlink(true);
                }
                if (menuCursor == 0) {
                    // A frame with any digit key counts as correct if the expected digit is among
                    // the keys pressed, even with others.
                    if ((keysPrevPressed & 0x3ff) != 0) {
                        if ((keysPrevPressed & 0x3ff & 1 << sequence[sequenceStep]) != 0) {
                            sequenceStep++;
                            // Round complete: phase 32 plays the between-rounds effect, and after
                            // the last round phase 40 plays the win.
                            if (sequenceStep == sequenceLengths[sceneMode][sequenceIndex]) {
                                phaseCount++;
                                if (phaseCount == phaseTotal) {
                                    menuCountMax = 0;
                                    scenePhase = 40;
                                    stateTicks = 1;
                                } else {
                                    scenePhase++;
                                }
                            }
                        } else {
                            // wrong key: short lockout, then a new sequence
                            menuCursor = 5;
                        }
                    }
                } else {
                    // Lockout: after 5 ticks, with the clock still running, a new sequence of the
                    // same length replaces the failed one and typing restarts at its first digit.
                    menuCursor--;
                    if (menuCursor == 0) {
                        pickSequence();
                    }
                }
                updateSequenceEffect();
                break;
            }

            case 32:
                if (!updateSequenceEffect()) {
                    break;
                }
                // Next round after the effect; phase 31 resumes with the remaining time.
                sequenceIndex++;
                pickSequence();
                scenePhase--;
                break;

            case 40:
                if (!updateSequenceEffect()) {
                    break;
                }
                // phaseTotal + 1 moves the effects on to the final stage of the win.
                phaseCount++;
                sequenceIndex = -1;
                scenePhase++;
                rightIcon = 1;
                break;

            case 41:
                if (!updateSequenceEffect()) {
                    break;
                }
                scenePhase = 60;
                startEffect(1);
                break;

            case 50:
                if (!updateSequenceEffect()) {
                    break;
                }
                scenePhase = 60;
                startEffect(2);
                loseLife();
                break;

            case 60:
                if (!tickEffect()) {
                    scenePhase = 70;
                }
                break;

            case 70:
                resetPrompt();
                scenePhase = 90;
                setTransition(3);
                break;

            case 90:
                if (transitionState == 0) {
                    sceneRunning = false;
                    scenePhase = 100;
                }
                break;
        }
        // Particles age only in the win and loss effects.
        if (scenePhase == 41 || scenePhase == 50) {
            decayParticles();
        }
        // Stars move while rightIcon is 0, until the loss phases.
        if (rightIcon == 0 && scenePhase < 50) {
            moveStars();
        }
        updateScroll();
        return sceneRunning;
    }

    /**
     * Fills the round's digits with distinct values 0–9; a repeated pick steps to the next free
     * digit mod 10. The length must be at most 10, and at most 5 for the array. Typing restarts at
     * the first digit.
     */
    private static void pickSequence() {
        int count = 0;
        while (count < sequenceLengths[sceneMode][sequenceIndex]) {
            int digit = randomBelow(10);
            while (true) {
                int k;
                for (k = 0; k < count && sequence[k] != digit; k++) {
                }
                if (k == count) {
                    sequence[count] = digit;
                    count++;
                    break;
                }
                digit = (digit + 1) % 10;
            }
        }
        sequenceStep = 0;
    }

    private boolean updateSequenceEffect() {
        if (sceneMode < 3) {
            return updateEffectEarlyStage();
        }
        return updateEffectLateStage();
    }

    /**
     * Effect for modes 0–2; returns true once the current effect is over. In phases 20 and 22 it
     * regenerates the star lines each tick and ends after 20. Otherwise phaseCount decides: 10
     * (time-out) gives a particle every other tick for 20 ticks, a finished round below phaseTotal
     * lets menuCount climb by one per call to phaseCount · 5, the last round counts menuCountMax
     * to 23, and phaseTotal + 1 carries on from 23 to 48, or to 73 for mode 2.
     */
    private boolean updateEffectEarlyStage() {
        boolean done = false;
        int imageIds[] = {26, 3, 4};
        int height = SceneRenderer.getCachedImage(imageIds[sceneMode]).getHeight();
        if (phaseCount == 0) {
            playerPose = 147;
        }
        if (scenePhase != 20 && scenePhase != 22) {
            if (phaseCount == 10) {
                menuCountMax++;
                if (menuCountMax % 2 == 0) {
                    int width = SceneRenderer.getCachedImage(45).getWidth();
                    int inset = width * 3 / 10;
                    int x;
                    // Particle x is image 47's width less 30% of image 45's width. If that is
                    // further right than half of image 45 from the right edge, it is pulled in to
                    // 4 px inside that point.
                    if ((x = SceneRenderer.getCachedImage(47).getWidth() - inset) > screenWidth - (SceneRenderer.getCachedImage(45).getWidth() >> 1)) {
                        x = screenWidth - SceneRenderer.getCachedImage(45).getWidth() / 2 - 4;
                    }
                    int y = screenHeight - SceneRenderer.getCachedImage(45).getHeight();
                    spawnParticle(x + nextRandom() % 32 - (SceneRenderer.getCachedImage(29).getWidth() >> 3), y + randomBelow(SceneRenderer.getCachedImage(45).getHeight()));
                }
                if (menuCountMax != 20) {
                    return done;
                }
            } else {
                if (phaseCount < phaseTotal) {
                    if (menuCount < phaseCount * 5) {
                        menuCount++;
                        return done;
                    }
                    return true;
                }
                if (phaseCount == phaseTotal) {
                    if (menuCountMax < 23) {
                        menuCountMax++;
                        return done;
                    }
                    return true;
                }
                if (phaseCount != phaseTotal + 1) {
                    return done;
                }
                // Mode 2 finale, by menuCountMax: a particle at 23, four trails at 33, pose 3 and
                // moving stars at 43, pose 4 at 45 and 48 with four trails at 48, a 4 px shift per
                // tick from 43 to 48, and particles every other tick from 48 to 72.
                if (sceneMode == 2) {
                    if (menuCountMax == 23) {
                        spawnParticle(88, screenHeight - SceneRenderer.getCachedImage(4).getHeight());
                    }
                    if (menuCountMax == 33) {
                        int rise = 3 * SceneRenderer.getCachedImage(4).getHeight() / 4;
                        for (int i = 0; i < 4; i++) {
                            spawnTrail(88 - randomBelow(20), screenHeight - rise - randomBelow(20));
                        }
                    }
                    if (menuCountMax == 43) {
                        rightIcon = 0;
                        playerPose = 3;
                        spawnParticle(88 - (SceneRenderer.getCachedImage(29).getWidth() >> 3), screenHeight - SceneRenderer.getCachedImage(29).getHeight() - SceneRenderer.getLineHeight());
                        skyScrollX -= 4;
                    } else if (menuCountMax >= 43 && menuCountMax < 73) {
                        if (menuCountMax == 45) {
                            playerPose = 4;
                        }
                        if (menuCountMax <= 48) {
                            skyScrollX -= 4;
                        }
                        if (menuCountMax == 48) {
                            playerPose = 4;
                            for (int i = 0; i < 4; i++) {
                                spawnTrail(88 + nextRandom() % 48, screenHeight - 2 * SceneRenderer.getLineHeight());
                            }
                        }
                        if (menuCountMax >= 48 && menuCountMax % 2 == 0) {
                            spawnParticle(70 + nextRandom() % 36, screenHeight - SceneRenderer.getCachedImage(29).getHeight() - randomBelow(30));
                        }
                    }
                    if (menuCountMax < 73) {
                        menuCountMax++;
                        return done;
                    }
                    return true;
                }
                if (sceneMode == 0) {
                    if (menuCountMax % 2 == 0) {
                        spawnParticle((screenWidth >> 1) - randomBelow(SceneRenderer.getCachedImage(26).getWidth() >> 1), (screenHeight >> 1) - randomBelow(20));
                    }
                } else if (sceneMode != 0 && sceneMode != 3) {
                    spawnParticle((screenWidth >> 1) + nextRandom() % 30 - (SceneRenderer.getCachedImage(29).getWidth() >> 3), screenHeight - SceneRenderer.getLineHeight() - randomBelow(height));
                } else {
                    spawnParticle(88 - (SceneRenderer.getCachedImage(29).getWidth() >> 3) + randomBelow(16) - 16, screenHeight >> 1);
                }
                if (menuCountMax < 48) {
                    menuCountMax++;
                    return done;
                }
            }
            done = true;
        } else {
            fillStarLines();
            menuCountMax++;
            if (sceneMode == 0) {
                offsetY -= 4;
            }
            if (menuCountMax == 20) {
                done = true;
                rightIcon = 0;
            }
        }
        return done;
    }

    /**
     * Effect for mode 3, counting menuCountMax on every call. The last round ends after 15 calls,
     * the finale counts on to 45 with a particle on each call, and a time-out ends after 20 with a
     * particle every other call. Between rounds menuCount climbs to phaseCount · 5 + 5.
     */
    private boolean updateEffectLateStage() {
        boolean done = false;
        int halfHeight = SceneRenderer.getCachedImage(4).getHeight() >> 1;
        menuCountMax++;
        if (phaseCount == phaseTotal) {
            playerPose = 1;
            if (menuCountMax < 15) {
                return done;
            }
        } else if (phaseCount == phaseTotal + 1) {
            spawnParticle((screenWidth >> 1) + nextRandom() % 48 - (SceneRenderer.getCachedImage(29).getWidth() >> 3), screenHeight - SceneRenderer.getLineHeight() - SceneRenderer.getCachedImage(29).getHeight() - randomBelow(halfHeight));
            if (menuCountMax < 45) {
                return done;
            }
        } else if (phaseCount == 10) {
            if (menuCountMax % 2 == 0) {
                int shift = 0;
                if (scenePhase == 40) {
                    shift = -16;
                }
                // Particles spread over the width of image 42 + playerPose.
                int width = SceneRenderer.getCachedImage(42 + playerPose).getWidth();
                spawnParticle((screenWidth >> 1) + shift - (width >> 1) + nextRandom() % width, groundY - 10 - randomBelow(84));
            }
            if (menuCountMax != 20) {
                return done;
            }
        } else if (menuCount < phaseCount * 5 + 5) {
            menuCount++;
            return done;
        }
        done = true;
        return done;
    }

    /**
     * Boss game setup: three sprite slots (player, enemy, laser) and tick counts from 0.
     */
    private void beginBossGame(int mode) {
        promptActive = false;
        sceneMode = mode;
        scenePhase = 10;
        sceneRunning = true;
        initParticles();
        resetBanner();
        posX = new int[3];
        posY = new int[3];
        spriteZ = new int[3];
        playerPose = 0;
        frameTicks = 0;
        totalTicks = 0;
        resetEffect();
    }

    private void endBossGame() {
        resetPrompt();
        promptActive = false;
        scenePhase = 0;
        clearParticles();
        stopScroll();
        posX = null;
        posY = null;
        spriteZ = null;
    }

    private static short[][] bossRows(int mode) {
        // selectedLanguage · languageImageStep is 0 whenever selectedLanguage is a valid language index.
        // languageImageStep is 0 with several languages, and the only index is 0 with one, so the first
        // entry is 0x100.
        short variants[][] = {{(short) (0x100 | 0 + selectedLanguage * languageImageStep), 272, 282, 288, 289, 291, 292, 293, 294, 296, 300, 302},
                {(short) (0x100 | 0 + selectedLanguage * languageImageStep), 272, 283, 288, 289, 291, 292, 293, 294, 296, 300, 302}};
        short rows[][] = new short[1][];
        rows[0] = variants[mode];
        return rows;
    }

    /**
     * Boss game flow: fade in, marquee text 188, the banner with the player animated, then
     * updateBossRound. Result 1 (all hits landed) plays a 6-tick victory and success, result 2
     * (gauge empty) a failure, and result 3 (enemy collision) a 17-tick recovery that returns to
     * phase 40. Particles age every tick.
     */
    private boolean updateBossGame()
            throws Throwable {
        if (confirmed()) {
            clearConfirmed();
            scenePhase = 100;
        }
        switch (scenePhase) {
            case 10:
                resetBossState();
                setTransition(2);
                scenePhase = 20;
                break;

            case 20:
                if (transitionState == 1) {
                    showPrompt(1);
                    startScroll(ConfigStore.getText(188));
                    bossTick = 0;
                    scenePhase = 31;
                }
                break;

            case 31:
                if (!updateBanner()) {
                    scenePhase = 40;
                }
                updatePlayer();
                break;

            case 40: {
                int result;
                if ((result = updateBossRound()) == 1) {
                    bossTick = 0;
                    stageCleared = true;
                    scenePhase = 60;
                    stopScroll();
                    break;
                }
                if (result == 2) {
                    scenePhase = 70;
                    stopScroll();
                    break;
                }
                if (result == 3) {
                    playerMode = 5;
                    playerStep = 0;
                    bossTick = 0;
                    scenePhase = 50;
                }
                break;
            }

            case 50:
                if (!updateHitRecovery()) {
                    // After the recovery shake, the player is put back at the right edge and at
                    // rest on its lane.
                    posX[0] = fieldWidth - (SceneRenderer.getCachedImage(35).getWidth() >> 1);
                    playerStep = 0;
                    if (spriteZ[0] == 0) {
                        playerMode = 0;
                    } else {
                        playerMode = 2;
                    }
                    bossTick = 0;
                    scenePhase = 40;
                }
                break;

            case 60:
                if (!updateVictory()) {
                    startEffect(1);
                    bossTick = 0;
                    scenePhase++;
                }
                break;

            case 61:
            case 71:
                if (!tickEffect()) {
                    scenePhase = 100;
                }
                break;

            case 70:
                startEffect(2);
                loseLife();
                scenePhase++;
                break;

            case 90:
                if (transitionState == 0) {
                    sceneRunning = false;
                    scenePhase = 101;
                }
                break;

            case 100:
                resetPrompt();
                setTransition(3);
                scenePhase = 90;
                break;
        }
        decayParticles();
        updateScroll();
        return sceneRunning;
    }

    /**
     * The field is the screen, and lanes are fieldStep = (height of image 35 / 12) · 6 apart,
     * exactly the distance a lane change in updatePlayer covers. The gauge drains 8 per tick in
     * mode 0 and 7 in mode 1, about 512 and 585 ticks from full.
     */
    private void resetBossState() {
        stageCleared = false;
        bossTick = 0;
        gaugeValue = 4096;
        playerStep = 0;
        bossTimer = 0;
        laserState = 0;
        laserTimer = 0;
        bossPhase = 0;
        playerMode = 0;
        fieldHeight = screenHeight;
        fieldWidth = screenWidth;
        fieldOffset = 0;
        fieldStep = SceneRenderer.getCachedImage(35).getHeight();
        fieldStep /= 12;
        fieldStep *= 6;
        // The player starts on lane 0 at the right edge, the enemy just off the left, and the
        // laser far below the field (y 1024).
        posX[0] = fieldWidth - (SceneRenderer.getCachedImage(35).getWidth() >> 1);
        posY[0] = (fieldHeight >> 1) + SceneRenderer.getCachedImage(35).getHeight();
        spriteZ[0] = 0;
        posX[1] = -SceneRenderer.getCachedImage(26 + sceneMode).getWidth();
        posY[1] = (fieldHeight >> 1) + 2 * SceneRenderer.getCachedImage(26 + sceneMode).getHeight() / 3;
        spriteZ[1] = 0;
        posX[2] = 0;
        posY[2] = 1024;
        spriteZ[2] = 0;
        horizonOffset = -(fieldStep >> 1);
        switch (sceneMode) {
            case 0:
                // Mode 0: the enemy crosses the field plus its own width in 40 ticks, waits more
                // than 18 ticks between passes, and needs 6 hits. Mode 1: 37 ticks, 13 and 10
                // hits.
                bossStepX = (fieldWidth + SceneRenderer.getCachedImage(26 + sceneMode).getWidth()) / 40;
                bossWindup = 18;
                bossHits = 6;
                return;

            case 1:
                bossStepX = (fieldWidth + SceneRenderer.getCachedImage(26 + sceneMode).getWidth()) / 37;
                bossWindup = 13;
                bossHits = 10;
                break;
        }
    }

    /**
     * True while a shot is flying, the enemy is out, both share a lane, and the enemy's body
     * overlaps the shot's span from half image 44's width left of posX[2] to 4 px right of it.
     */
    private static boolean laserHitsEnemy() {
        if (laserState != 1) {
            return false;
        }
        if (bossPhase == 0) {
            return false;
        }
        if (spriteZ[0] == spriteZ[1] && posX[1] + (SceneRenderer.getCachedImage(26 + sceneMode).getWidth() >> 1) > posX[2] - (SceneRenderer.getCachedImage(44).getWidth() >> 1)
                && posX[1] - (SceneRenderer.getCachedImage(26 + sceneMode).getWidth() >> 1) < posX[2] + 4) {
            return true;
        }
        return false;
    }

    /**
     * True when the enemy is out, shares the player's lane, and its x lies within half its width
     * of the player's x shifted by spriteZ / 8.
     */
    private static boolean enemyCollides() {
        if (bossPhase == 0) {
            return false;
        }
        if (spriteZ[0] == spriteZ[1] && posX[1] > posX[0] - (SceneRenderer.getCachedImage(26 + sceneMode).getWidth() >> 1) + spriteZ[0] / 8
                && posX[1] < posX[0] + (SceneRenderer.getCachedImage(26 + sceneMode).getWidth() >> 1) + spriteZ[0] / 8) {
            return true;
        }
        return false;
    }

    /**
     * New pass from x −60 on a random lane, spriteZ fieldOffset (0) or −fieldStep. Mode 1 sets y
     * half the enemy's height below the middle, other modes two thirds.
     */
    private static void spawnEnemy() {
        if (sceneMode == 1) {
            posX[1] = -60;
            if ((randomBelow(2) & 1) == 0) {
                posY[1] = (fieldHeight >> 1) + (SceneRenderer.getCachedImage(26 + sceneMode).getHeight() >> 1);
                spriteZ[1] = fieldOffset;
            } else {
                posY[1] = (fieldHeight >> 1) + (SceneRenderer.getCachedImage(26 + sceneMode).getHeight() >> 1);
                spriteZ[1] = -fieldStep;
            }
        } else {
            posX[1] = -60;
            if ((randomBelow(2) & 1) == 0) {
                posY[1] = (fieldHeight >> 1) + 2 * SceneRenderer.getCachedImage(26 + sceneMode).getHeight() / 3;
                spriteZ[1] = fieldOffset;
            } else {
                posY[1] = (fieldHeight >> 1) + 2 * SceneRenderer.getCachedImage(26 + sceneMode).getHeight() / 3;
                spriteZ[1] = -fieldStep;
            }
        }
        bossTimer = 0;
        bossPhase = 1;
    }

    /**
     * Enemy state by bossPhase: 0 waiting, 1 crossing and able to collide, 2 crossing after a
     * collision, 3 hit. Returns false only on the call that detects a collision, which
     * updateBossRound reports as result 3.
     */
    private boolean updateEnemy() {
        switch (bossPhase) {
            case 0:
                if (bossTimer > bossWindup) {
                    spawnEnemy();
                }
                break;

            case 1:
                if (enemyCollides()) {
                    bossTimer = 0;
                    bossPhase = 2;
                    return false;
                }
                if (posX[1] < fieldWidth + SceneRenderer.getCachedImage(26 + sceneMode).getWidth()) {
                    posX[1] += bossStepX;
                    break;
                }
                bossTimer = 0;
                bossPhase = 0;
                break;

            case 2:
                if (posX[1] < fieldWidth + SceneRenderer.getCachedImage(26 + sceneMode).getWidth()) {
                    posX[1] += bossStepX;
                    break;
                }
                bossTimer = 0;
                bossPhase = 0;
                break;

            case 3:
                // bossHits drops once, on the first tick of the hit state, which lasts 5 ticks.
                if (bossTimer == 0) {
                    bossHits--;
                }
                if (bossTimer >= 5) {
                    bossTimer = 0;
                    bossPhase = 0;
                    return true;
                }
                break;
        }
        bossTimer++;
        totalTicks++;
        return true;
    }

    private static void fireLaser() {
        posX[2] = posX[0] + spriteZ[0] / 8 - 4;
        // The shot starts above the player by about half the height of image 35, 4900 · h / 96 /
        // 100, which is 49 for h = 96, plus the height of the shot image.
        int rise = 4900 * SceneRenderer.getCachedImage(35).getHeight() / 96 / 100;
        posY[2] = posY[0] - (rise + SceneRenderer.getCachedImage(44).getHeight());
        spriteZ[2] = spriteZ[0];
        laserState = 1;
        laserTimer = 0;
    }

    /**
     * The shot moves 12 px left per tick and ends below x −24. A hit makes five particles on the
     * enemy, holds the shot 5 ticks in state 2, and puts the enemy into its hit state.
     */
    private void updateLaser() {
        switch (laserState) {
            case 1:
                if (posX[2] < -24) {
                    laserState = 0;
                    return;
                }
                if (laserHitsEnemy()) {
                    for (int i = 0; i < 5; i++) {
                        spawnParticle(posX[1] - randomBelow(SceneRenderer.getCachedImage(26 + sceneMode).getWidth() >> 1), posY[1] + spriteZ[1] - randomBelow(SceneRenderer.getCachedImage(26 + sceneMode).getHeight()));
                    }
                    laserState = 2;
                    laserTimer = 0;
                    bossPhase = 3;
                    bossTimer = 0;
                    return;
                }
                posX[2] -= 12;
                return;

            case 2:
                laserTimer++;
                if (laserTimer >= 5) {
                    laserTimer = 0;
                    laserState = 0;
                }
                break;
        }
    }

    /**
     * playerMode 0 and 2 rest in the two lanes. Modes 1 and 3 move between them over 6 ticks with a
     * 3-tick hop. Mode 4 fires, with the shot at sub-step 2 and back at rest at 12. Mode 5 shakes
     * after a collision.
     */
    private void updatePlayer() {
        frameTicks++;
        if (playerMode == 4) {
            if (playerStep == 0) {
                // Firing: pose 5 for the first three steps, the shot leaves at step 2 with five
                // trails, and the player is back at rest on its lane at step 12.
                playerPose = 5;
            } else if (playerStep == 1) {
                playerPose = 5;
            } else if (playerStep == 2) {
                playerPose = 5;
                for (int i = 0; i < 5; i++) {
                    spawnTrail(posX[0] + randomBelow(20) - 10 + spriteZ[0] / 8 - SceneRenderer.getCachedImage(35).getWidth() + SceneRenderer.getCachedImage(44).getWidth(),
                            posY[0] + randomBelow(20) - 10 + spriteZ[0] - SceneRenderer.getCachedImage(35).getHeight() + SceneRenderer.getCachedImage(44).getHeight());
                }
                fireLaser();
            } else if (playerStep >= 12) {
                playerPose = 0;
                playerStep = 0;
                if (spriteZ[0] == 0) {
                    playerMode = 0;
                } else {
                    playerMode = 2;
                }
            }
            playerStep++;
            return;
        }
        if (playerMode == 1) {
            if (playerStep != 0) {
                // Six steps of height / 12 take spriteZ from 0 to -fieldStep, the second lane
                // spawnEnemy uses.
                if (playerStep < 4) {
                    posY[0] -= 6;
                    spriteZ[0] -= SceneRenderer.getCachedImage(35).getHeight() / 12;
                } else if (playerStep < 7) {
                    posY[0] += 6;
                    spriteZ[0] -= SceneRenderer.getCachedImage(35).getHeight() / 12;
                }
            }
            if (playerStep == 0) {
                playerPose = 1;
            } else {
                playerPose = 2;
            }
            playerStep++;
            if (playerStep == 7) {
                playerPose = 0;
                playerMode = 2;
                playerStep = 0;
                spawnTrail(posX[0] + spriteZ[0] / 8 - 6, posY[0] + spriteZ[0] - 6);
                spawnTrail(posX[0] + spriteZ[0] / 8 + 16, posY[0] + spriteZ[0] - 4);
                spawnTrail(posX[0] + spriteZ[0] / 8 - 20, posY[0] + spriteZ[0] - 4);
                spawnTrail(posX[0] + spriteZ[0] / 8 + 4, posY[0] + spriteZ[0] - 2);
                return;
            }
        } else if (playerMode == 3) {
            if (playerStep != 0) {
                if (playerStep < 4) {
                    posY[0] -= 6;
                    spriteZ[0] += SceneRenderer.getCachedImage(35).getHeight() / 12;
                } else if (playerStep < 7) {
                    posY[0] += 6;
                    spriteZ[0] += SceneRenderer.getCachedImage(35).getHeight() / 12;
                }
            }
            if (playerStep == 0) {
                playerPose = 1;
            } else {
                playerPose = 2;
            }
            playerStep++;
            if (playerStep == 7) {
                playerPose = 0;
                playerMode = 0;
                playerStep = 0;
                spawnTrail(posX[0] - 6, posY[0] - 6);
                spawnTrail(posX[0] + 16, posY[0] - 4);
                spawnTrail(posX[0] - 20, posY[0] - 4);
                spawnTrail(posX[0] + 4, posY[0] - 2);
                return;
            }
        } else {
            if (playerMode == 5) {
                // Collision shake: the player moves 2 px right or left on alternate steps.
                playerPose = 3;
                if ((playerStep & 1) == 1) {
                    posX[0] += 2;
                } else {
                    posX[0] -= 2;
                }
                playerStep++;
                return;
            }
            playerPose = 0;
        }
    }

    /**
     * A finished hit count wins before an empty gauge loses. Holding up moves from lane 0 and
     * holding down from lane 2, only with no shot flying; fire works only at rest, and not while
     * up or down is held.
     */
    private int updateBossRound() {
        if (bossHits == 0) {
            return 1;
        }
        if (gaugeValue == 0) {
            return 2;
        }
        if ((keysPrevHeld & 0x1000) != 0) {
            if (playerMode == 0 && laserState == 0) {
                playerMode = 1;
                playerStep = 0;
            }
        } else if ((keysPrevHeld & 0x8000) != 0) {
            if (playerMode == 2 && laserState == 0) {
                playerMode = 3;
                playerStep = 0;
            }
        } else if ((keysPrevPressed & 0x10000) != 0 && (playerMode == 2 || playerMode == 0) && laserState == 0) {
            playerMode = 4;
            playerStep = 0;
        }
        updatePlayer();
        updateLaser();
        // A collision cancels any shot and reports 3.
        if (!updateEnemy()) {
            laserTimer = 0;
            laserState = 0;
            return 3;
        }
        // Gauge drain per tick: 8 in mode 0 and 7 in mode 1, with blinking below 640.
        int drain[] = {8, 7};
        gaugeValue -= drain[sceneMode];
        if (gaugeValue < 0) {
            gaugeValue = 0;
        }
        if (gaugeValue < 640) {
            setGaugeBlink(true);
        }
        return 0;
    }

    /**
     * Recovery after a collision: 17 ticks of shaking, with particles on the odd ticks below 10,
     * then a one-off drain of 60 ticks' worth, 480 in mode 0 and 420 in mode 1.
     */
    private boolean updateHitRecovery() {
        int drain[] = {8, 7};
        if (bossTick > 16) {
            gaugeValue -= drain[sceneMode] * 60;
            if (gaugeValue < 0) {
                gaugeValue = 0;
            }
            if (gaugeValue < 640) {
                setGaugeBlink(true);
            }
            return false;
        }
        updatePlayer();
        if (bossTick < 10 && (bossTick & 1) == 1) {
            spawnParticle(posX[0] + randomBelow(30) - 15 + spriteZ[0] / 8 - SceneRenderer.getCachedImage(35).getWidth(), posY[0] + randomBelow(30) - 15 + spriteZ[0] - SceneRenderer.getCachedImage(35).getHeight());
        }
        updateEnemy();
        bossTick++;
        return true;
    }

    /**
     * Six more ticks of player, shot and enemy after the last hit.
     */
    private boolean updateVictory() {
        if (bossTick > 5) {
            return false;
        }
        updatePlayer();
        updateLaser();
        updateEnemy();
        bossTick++;
        return true;
    }

    /**
     * Loads the saved settings, then starts the state machine in state 100 with nextSceneState 0.
     * State 100 finishes whatever is queued and then enters state 0, which queues the front-end
     * records. A failed load falls back to language 0.
     */
    private void initMenu() {
        resetMenu();
        try {
            if (!tryLoadSave()) {
                ConfigStore.progress = 3;
                selectedLanguage = 0;
                nextSceneState = 0;
                sceneState = 100;
            } else {
                nextSceneState = 0;
                sceneState = 100;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        promptActive = false;
        confirmPending = false;
        confirmed = false;
        switchRequested = false;
        startTransitionIn();
    }

    /**
     * Top-level flow. Every load passes through state 100: reset and fill the ConfigStore queue,
     * set nextSceneState, then sceneState = 100. currentScene mirrors the state being shown.
     */
    private void updateStateMachine()
            throws Throwable {
        // A quit or leave-stage answer is read on the first state-machine frame after the dialog
        // closes, since updateFrame sends frames to updateDialog while it is open.
        if (confirmPending) {
            if (dialogMode == 0) {
                // Quit option 0 stops run's loop. Any other answer restores the right label: text
                // 191 on the options screen, 192 elsewhere.
                if (dialogIndex == 0) {
                    sceneState = 90;
                    running = false;
                } else if (sceneState == 11 && sceneMode == 3) {
                    setSoftKeyLabel(1, ConfigStore.getText(191));
                } else {
                    setSoftKeyLabel(1, ConfigStore.getText(192));
                }
            } else if (dialogMode == 1) {
                // Leave option 1: confirmed makes the stage fade out, switchRequested routes the
                // state machine back to the menus, and sceneKind -1 gives the digit keys back
                // their direction meanings.
                if (dialogIndex == 1) {
                    confirmed = true;
                    switchRequested = true;
                    sceneKind = -1;
                } else {
                    setSoftKeyLabel(1, ConfigStore.getText(193));
                }
            }
            confirmPending = false;
        } else if (promptActive && (keysPrevPressed & 0x40000) != 0) {
            setSoftKeyLabel(1, "");
            if (dialogMode == 0) {
                showQuitDialog();
            }
            if (dialogMode == 1) {
                showLeaveStageDialog();
            }
            confirmPending = true;
            consumeKey(262144);
        } else {
            switch (sceneState) {
                case -11:
                    // Waits for a load to finish, then moves to state -10.
                    overlayProgress = loadProgress;
                    if (loadProgress == 100) {
                        sceneState++;
                        currentScene = sceneState;
                    }
                    break;

                case -10:
                    // Language chosen: state 0 loads the front end.
                    if (handleLanguageMenu()) {
                        sceneState = 0;
                    }
                    break;

                case 0:
                    // Queues the front-end records, with one block per sound format, and loads
                    // them before state 10.
                    nextSceneState = 10;
                    currentScene = 0;
                    sceneState = 100;
                    resetScene();
                    ConfigStore.reset();
                    ConfigStore.addBlock(sceneBlocks(2));
                    beforeFirstLoad = false;
                    break;

                case 10:
                    overlayProgress = loadProgress;
                    sceneKind = -1;
                    if (loadProgress == 100) {
                        sceneState++;
                        currentScene = sceneState;
                        // screenHeight is known from here on: 208 px minus the height of image 50.
                        screenHeight = 208 - SceneRenderer.getCachedImage(50).getHeight();
                        softKeysVisible = true;
                    }
                    break;

                case 11:
                    if (!updateIntro()) {
                        stopRequested = false;
                        int code = stageCodes[stageGroup][stageIndex];
                        int param = code & 0xff;
                        int kind = code >> 8;
                        // Kind and mode come from the stage code; its images are queued and
                        // loaded, and state 60 then starts play.
                        startStage(kind, param);
                        ConfigStore.reset();
                        ConfigStore.addBlocks(stageSprites(kind, param));
                        beforeFirstLoad = false;
                        currentScene = sceneState;
                        nextSceneState = 60;
                        sceneState = 100;
                        collectGarbage();
                        transitionTicks = 0;
                    }
                    if (languageChanged) {
                        languageChanged = false;
                        nextSceneState = 10;
                        currentScene = sceneState;
                        sceneState = 100;
                        ConfigStore.reset();
                        // The front-end records again, without sounds, in the new language; back
                        // to state 10 once they are loaded.
                        ConfigStore.addBlock(sceneBlocks(3));
                        beforeFirstLoad = false;
                    }
                    break;

                case 20:
                    overlayProgress = loadProgress;
                    if (loadProgress != 100) {
                        break;
                    }
                    ConfigStore.reset();
                    ConfigStore.clearImages();
                    collectGarbage();
                    sceneState++;
                    currentScene = sceneState;

                // State 20 falls through once loading is done, so the stage picker starts in the same
                // frame.
                case 21:
                    if (!updateStagePicker()) {
                        // Leave confirmed in the picker: reload the front end.
                        if (switchRequested) {
                            stopRequested = false;
                            switchRequested = false;
                            resetScene();
                            ConfigStore.reset();
                            ConfigStore.addBlock(sceneBlocks(0));
                            beforeFirstLoad = false;
                            currentScene = sceneState;
                            nextSceneState = 10;
                            sceneState = 100;
                            collectGarbage();
                        } else {
                            ConfigStore.reset();
                            switch (selectedItem) {
                                case 8:
                                    stageGroup = 0;
                                    stageIndex = 2;
                                    break;

                                case 9:
                                    stageGroup = 0;
                                    stageIndex = 11;
                                    break;

                                case 10:
                                    stageGroup = 1;
                                    stageIndex = 3;
                                    break;

                                case 11:
                                    stageGroup = 1;
                                    stageIndex = 10;
                                    break;
                            }
                            // Items 0–23 use typeTable and typeSubTable, items 24–32 start kind-4
                            // scenes 0–8, and item 33 is the ending.
                            if (selectedItem < 24) {
                                startStage(typeTable[selectedItem], typeSubTable[selectedItem]);
                                ConfigStore.addBlocks(stageSprites(typeTable[selectedItem], typeSubTable[selectedItem]));
                            } else if (selectedItem == 33) {
                                resetEnding();
                            } else {
                                startStage(4, selectedItem - 24);
                                ConfigStore.addBlocks(stageSprites(4, selectedItem - 24));
                            }
                            ConfigStore.addBlock(speechBoxImages());
                            showIdle();
                            beforeFirstLoad = false;
                            currentScene = sceneState;
                            // State 22 waits for the load. Picker stages always start with 3
                            // tries, set after startStage, so this overrides sceneLives.
                            nextSceneState = sceneState + 1;
                            sceneState = 100;
                            collectGarbage();
                            setLives(3);
                        }
                    }
                    break;

                case 22:
                    overlayProgress = loadProgress;
                    if (loadProgress == 100) {
                        finishOverlay();
                        // Item 33 goes to the ending, everything else to play.
                        if (selectedItem != 33) {
                            sceneState = 50;
                        } else {
                            sceneState = 80;
                        }
                        currentScene = sceneState;
                    }
                    break;

                case 30:
                    // States 30 and 31 leave a stage for the menus: the front end is queued, and
                    // state 10 follows the load.
                    sceneState++;
                    currentScene = sceneState;
                    break;

                case 31:
                    ConfigStore.reset();
                    ConfigStore.addBlock(sceneBlocks(0));
                    beforeFirstLoad = false;
                    currentScene = sceneState;
                    nextSceneState = 10;
                    sceneState = 100;
                    collectGarbage();
                    resetScene();
                    break;

                case 40:
                    overlayProgress = loadProgress;
                    if (loadProgress == 100) {
                        // Stage info loaded: skip to 42 and then 43.
                        sceneState += 2;
                        currentScene = sceneState;
                    }
                    break;

                case 42:
                    sceneState++;
                    currentScene = sceneState;
                    break;

                case 43:
                    if (!updateStageInfo()) {
                        if (switchRequested) {
                            switchRequested = false;
                            sceneState = 30;
                            currentScene = sceneState;
                            break;
                        }
                        ConfigStore.reset();
                        int code = stageCodes[stageGroup][stageIndex];
                        int param = code & 0xff;
                        int kind = code >> 8;
                        startStage(kind, param);
                        ConfigStore.addBlocks(stageSprites(kind, param));
                        beforeFirstLoad = false;
                        nextSceneState = 60;
                        currentScene = sceneState;
                        sceneState = 100;
                        collectGarbage();
                    }
                    break;

                case 50:
                    // Stage finished. The checks run in this order: tries used up → game-over screen;
                    // stop requested → menus; failed → same stage again; passed → next stage.
                    if (!updateStage()) {
                        if (!stopRequested) {
                            if (livesUsedUp()) {
                                sceneState = 70;
                                currentScene = sceneState;
                                resetGameOver();
                                break;
                            }
                            if (switchRequested) {
                                switchRequested = false;
                                sceneState = 30;
                                currentScene = sceneState;
                                break;
                            }
                            if (!stageCleared) {
                                // failed: restart the same stage
                                int code = stageCodes[stageGroup][stageIndex];
                                int param = code & 0xff;
                                // Restarted with the images still loaded; nothing is queued.
                                startStage(code >> 8, param);
                                break;
                            }
                            ConfigStore.clearImages();
                            collectGarbage();
                            stageIndex++;
                            // Group finished: record it and move on to state 51.
                            if (stageIndex == lvCount[stageGroup]) {
                                int reached = stageGroup * lvCount[0] + stageIndex;
                                if (unlockedLevel < reached) {
                                    unlockedLevel = reached;
                                    saveRequested = true;
                                }
                                sceneState++;
                                currentScene = sceneState;
                                break;
                            }
                            int code;
                            // A next stage other than a kind-4 scene goes through the stage info
                            // screen (states 40 → 43), which then starts it.
                            if ((code = stageCodes[stageGroup][stageIndex]) >> 8 != 4) {
                                ConfigStore.reset();
                                ConfigStore.addBlock(speechBoxImages());
                                beforeFirstLoad = false;
                                collectGarbage();
                                currentScene = sceneState;
                                nextSceneState = 40;
                                sceneState = 100;
                                resetStageInfo();
                                break;
                            }
                            // unlockedLevel advances here and at a group's end only, not for
                            // stages reached through the stage info screen.
                            int reached = stageGroup * lvCount[0] + stageIndex;
                            if (unlockedLevel < reached) {
                                unlockedLevel = reached;
                                saveRequested = true;
                            }
                            int param = code & 0xff;
                            startStage(code >> 8, param);
                            ConfigStore.reset();
                            ConfigStore.addBlocks(stageSprites(code >> 8, param));
                            beforeFirstLoad = false;
                            nextSceneState = 60;
                            currentScene = sceneState;
                            sceneState = 100;
                            collectGarbage();
                            break;
                        }
                        // Stop requested: clear the loaded images and go to the picker state 20
                        // with the transition shown.
                        ConfigStore.reset();
                        ConfigStore.clearImages();
                        collectGarbage();
                        sceneState = 20;
                        currentScene = sceneState;
                        goToTitle();
                    }
                    break;

                case 51:
                    ConfigStore.clearImages();
                    ConfigStore.reset();
                    // After group 1 the ending follows; after group 0 the front end is reloaded.
                    if (stageGroup == 1) {
                        sceneState = 80;
                        resetEnding();
                        break;
                    }
                    ConfigStore.addBlock(sceneBlocks(0));
                    nextSceneState = 10;
                    resetScene();
                    beforeFirstLoad = false;
                    currentScene = sceneState;
                    sceneState = 100;
                    collectGarbage();
                    break;

                case 60:
                    // The scene layouts are built once, on the first stage load.
                    if (!layoutsBuilt) {
                        layoutsBuilt = true;
                        buildLayouts();
                    }
                    overlayProgress = loadProgress;
                    if (loadProgress == 100) {
                        // Loaded: on to 63, which enters play at state 50.
                        sceneState += 3;
                        currentScene = sceneState;
                    }
                    break;

                case 63:
                    sceneState = 50;
                    currentScene = sceneState;
                    break;

                case 70:
                    if (!updateGameOver()) {
                        ConfigStore.clearImages();
                        ConfigStore.reset();
                        ConfigStore.addBlock(sceneBlocks(0));
                        beforeFirstLoad = false;
                        collectGarbage();
                        currentScene = sceneState;
                        nextSceneState = 10;
                        sceneState = 100;
                        resetScene();
                    }
                    break;

                case 80:
                // States 80 to 83 pass one frame each before the ending runs in 84.
                case 81:
                case 82:
                    sceneState++;
                    currentScene = sceneState;
                    break;

                case 83:
                    sceneState++;
                    currentScene = sceneState;
                    break;

                case 84:
                    if (!updateEnding()) {
                        ConfigStore.clearImages();
                        collectGarbage();
                        ConfigStore.reset();
                        ConfigStore.addBlock(sceneBlocks(0));
                        beforeFirstLoad = false;
                        currentScene = sceneState;
                        nextSceneState = 10;
                        sceneState = 100;
                        resetScene();
                    }
                    break;

                case 100:
                    // resource loading screen, then continue with nextSceneState
                    if (loadedRecords < totalRecords) {
                        showOverlayText(ConfigStore.getText(190));
                        overlayProgress = loadProgress;
                        // Loads one record per frame.
                        config.loadNext();
                        break;
                    }
                    if (loadedRecords > 0) {
                        // The resource file is closed only when records were read.
                        ResourceReader.close();
                    }
                    finishOverlay();
                    sceneState = nextSceneState;
                    currentScene = nextSceneState;
                    break;
            }
            // Transitions and gauge blinking advance only on frames that reach the scene logic,
            // not on frames that handle a dialog answer or open a dialog.
            updateTransition();
            updateGaugeFlash();
        }
        // Runs on every frame, also while a dialog answer is handled. A requested save waits until
        // loading is complete.
        config.updateProgress();
        if (saveRequested && loadProgress == 100) {
            ConfigStore.saveConfig();
            saveRequested = false;
        }
    }

    /**
     * Image rows to queue for a stage: one row for each of the four games, and two rows, a shared
     * one and a per-scene one, for kind 4 and any other kind.
     */
    private short[][] stageSprites(int kind, int param) {
        switch (kind) {
            case 0:
                return jumpRows();
            case 1:
                return targetRows(param);
            case 2:
                return sequenceRows(param);
            case 3:
                return bossRows(param);
            default:
                return sceneRows(param);
        }
    }

    /**
     * Sets stageCleared, which stands as success unless the stage clears it. Unknown kinds set
     * sceneKind -1 and start nothing.
     */
    private void startStage(int kind, int param) {
        resetGaugeFlash();
        stageCleared = true;
        stopScroll();
        sceneKind = kind;
        sceneParam = param;
        switch (kind) {
            case 0:
                beginJumpGame(param);
                return;
            case 1:
                beginTargetGame(param);
                return;
            case 2:
                beginSequenceGame(param);
                return;
            case 3:
                beginBossGame(param);
                return;
            case 4:
                beginScene(param);
                setLives(sceneLives[param]);
                return;
            default:
                sceneKind = -1;
                return;
        }
    }

    /**
     * Runs the active stage's updater. On its last call the matching end method releases the
     * stage's arrays and prompt before state 50 decides what follows.
     */
    private boolean updateStage()
            throws Throwable {
        boolean running;
        switch (sceneKind) {
            case 0:
                if (!(running = updateJumpGame())) {
                    endJumpGame();
                }
                break;
            case 1:
                if (!(running = updateTargetGame())) {
                    endTargetGame();
                }
                break;
            case 2:
                if (!(running = updateSequenceGame())) {
                    endSequenceGame();
                }
                break;
            case 3:
                if (!(running = updateBossGame())) {
                    endBossGame();
                }
                break;
            default:
                if (!(running = updateScene())) {
                    endScene();
                }
                break;
        }
        return running;
    }

    /**
     * Mode 0 (menus) offers quitting and mode 1 (stages) offers leaving the stage; key -7 opens it
     * while promptActive.
     */
    private void showPrompt(int mode) {
        dialogMode = mode;
        setSoftKeyLabel(1, mode == 0 ? ConfigStore.getText(192) : ConfigStore.getText(193));
        promptActive = true;
        confirmed = false;
        switchRequested = false;
    }

    /**
     * Disarms the prompt: blank label and no pending confirmation.
     */
    private void resetPrompt() {
        setSoftKeyLabel(1, "");
        promptActive = false;
        confirmed = false;
    }

    /**
     * A confirmation counts only while the prompt is armed.
     */
    private boolean confirmed() {
        if (promptActive && confirmed) {
            return true;
        }
        return false;
    }

    private void clearConfirmed() {
        confirmed = false;
    }

    private static void requestPause() {
        if (!pauseActive && sceneState >= 0) {
            pauseRequested = true;
        }
    }

    /**
     * The first pass saves both soft-key labels and shows the pause text. Key -7 restores them,
     * drops every latched key so nothing pressed while paused reaches the game, then blocks
     * briefly.
     */
    private void updatePause() {
        if (pauseRequested) {
            pauseRequested = false;
            savedSoftKeyLabels = new String[2];
            savedSoftKeyLabels[0] = softKeyLabels[0];
            savedSoftKeyLabels[1] = softKeyLabels[1];
            setSoftKeyLabel(0, "");
            setSoftKeyLabel(1, ConfigStore.getText(191));
        }
        if ((keysPrevPressed & 0x40000) != 0) {
            setSoftKeyLabel(0, savedSoftKeyLabels[0]);
            setSoftKeyLabel(1, savedSoftKeyLabels[1]);
            savedSoftKeyLabels = null;
            clearKeys();
            pauseActive = false;
            sleepBriefly();
        }
    }

    /**
     * Latches keys itself, since updateFrame no longer runs, and returns true on any press.
     */
    private boolean updateSplash() {
        shiftKeys();
        if (keysPrevPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when either of the two splash application properties is set.
     */
    private static boolean checkSplashProps() {
        if (midlet.getAppProperty("NAMCO-SPLASH-Img") == null
            && midlet.getAppProperty("NAMCO-SPLASH-Text") == null) {
            return false;
        }
        return true;
    }

    /**
     * Image and text properties, in that order, each null when absent.
     */
    public static String[] splashProps() {
        String props[] = new String[2];
        props[0] = midlet.getAppProperty("NAMCO-SPLASH-Img");
        props[1] = midlet.getAppProperty("NAMCO-SPLASH-Text");
        return props;
    }

    /**
     * Display name for each language code from texts 235–239. A code not listed leaves its entry
     * null.
     */
    private static void buildLanguageNames() {
        languageNames = new String[ConstantTables.languages.length];
        for (int i = 0; i < ConstantTables.languages.length; i++) {
            if (ConstantTables.languages[i].equals("eng")) {
                languageNames[i] = ConfigStore.getText(235);
            } else if (ConstantTables.languages[i].equals("ita")) {
                languageNames[i] = ConfigStore.getText(236);
            } else if (ConstantTables.languages[i].equals("spa")) {
                languageNames[i] = ConfigStore.getText(237);
            } else if (ConstantTables.languages[i].equals("ger")) {
                languageNames[i] = ConfigStore.getText(238);
            } else if (ConstantTables.languages[i].equals("fra")) {
                languageNames[i] = ConfigStore.getText(239);
            }
        }
    }

    /**
     * Record lists for front-end loads. The first entry, 256 | (1 + variant), is 257, or 258 for
     * language code "fra". Case 2 adds four fixed blocks and one block per supported sound format,
     * numbered from 57 over supported formats only: formats {"a", "null", "b"} give 57 and 58.
     * Case 3 leaves the sounds out, and any other value returns null.
     */
    private static short[] sceneBlocks(int sceneKind) {
        switch (sceneKind) {
            case 0:
                return new short[]{(short)(256 | 1 + getLanguageVariant(selectedLanguage))};
            case 2: {
                int idx = 0;
                for (int i = 0; i < ConstantTables.soundFormats.length; i++) {
                    if (!ConstantTables.soundFormats[i].equals("null")) {
                        idx++;
                    }
                }
                short blocks[] = new short[5 + idx];
                idx = 0;
                blocks[idx++] = (short)(256 | 1 + getLanguageVariant(selectedLanguage));
                blocks[idx++] = 0x21C;
                blocks[idx++] = 0x21D;
                blocks[idx++] = 0x232;
                blocks[idx++] = 0x233;
                int formatIndex = 0;
                for (int i = 0; i < ConstantTables.soundFormats.length; i++) {
                    if (!ConstantTables.soundFormats[i].equals("null")) {
                        blocks[idx++] = (short)(0 | 57 + formatIndex++);
                    }
                }
                return blocks;
            }
            case 3:
                return new short[]{(short)(256 | 1 + getLanguageVariant(selectedLanguage)), 0x21C, 0x21D, 0x232, 0x233};
        }
        return null;
    }

    /**
     * 1 only for code "fra" when there are several languages, otherwise 0.
     */
    public static int getLanguageVariant(int idx) {
        if (ConstantTables.languages.length == 1) return 0;
        if (ConstantTables.languages[idx].equals("fra")) return 1;
        return 0;
    }

    /**
     * Two 200 ms sleeps, 400 ms in all, after the pause ends; an interruption is printed and
     * shortens the wait.
     */
    private static void sleepBriefly() {
        try {
            Thread.sleep(200L);
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            System.out.println(e);
        }
    }
}
