/*
 * Runs every screen of a cell-matching game from one paint callback. drawScreen switches on the
 * static screen number, draws that screen, reads the key flags set by keyPressed and keyReleased,
 * and moves on through setScreen. On the play screen (2) each frame runs the same steps: moveCells
 * advances the cell chains along their routes, Stage draws them, findMatches looks for runs of
 * equal colours, scoreMatch awards points and collapseMatches removes a run once it has flashed.
 * Almost all state lives in static fields shared with Stage and GameData, so loadLevel must run
 * before a play frame and loadLanguage before any getText call. syncRecord packs progress, options
 * and the high-score table into one 128-byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Passing false to GameCanvas keeps key events enabled, so keyPressed and keyReleased set the
 * flags that the next paint reads. GameData supplies the constant tables that are always
 * referenced with its name as prefix.
 */
public final class GameScreen extends GameCanvas implements GameData {
	/**
	 * Shown after "V" in place of the second line of the about text (screen 13).
	 */
	static String versionTag = "";
	/**
	 * Language number chosen on the picker; -1 means no language has been chosen yet, so the
	 * loading screen opens the language picker (screen 40) instead of loading text.
	 */
	public int languageIndex = -1;
	/**
	 * Row count drawMenu uses on the language picker; LANGUAGE_CODES and LANGUAGE_NAMES have five
	 * entries for those rows to index.
	 */
	public int menuCount = 0;
	/**
	 * Row labels of the language picker, drawn directly because no language file is loaded yet
	 * when it is shown.
	 */
	final String[] LANGUAGE_NAMES = { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" };
	/**
	 * Soft-key labels for the picker. drawMenu receives cursor + 1 as the label index, so entry 0
	 * is never reached from a valid row and entry k + 1 belongs to row k.
	 */
	final String[] SELECT_LABELS = { "", "SELECT", "S\u00c9LECT.", "AUSW.", "SELEZ.", "SELEC." };
	final String[] EXIT_LABELS = { "", "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR" };
	/**
	 * Maps a picker row to the language number given to loadLanguage, which becomes the LOCALES
	 * index.
	 */
	public int[] LANGUAGE_CODES = { 0, 1, 2, 3, 4 };
	/** Time at which intro screens advance automatically. */
	private static long autoScreenDeadline = 0L;
	/**
	 * Created on loading step 1; its static methods draw the paths and the cells during play.
	 */
	static Stage stage;
	/**
	 * Current screen number. drawScreen switches on it every frame and setScreen changes it; 11 is
	 * the first logo screen shown at startup.
	 */
	public static int screen = 11;
	/**
	 * Screen restored when the interruption screen (18) is dismissed. showNotify and hideNotify
	 * only update it while not already on 18, so a second interruption keeps the first target.
	 */
	public int lastScreen = 11;
	/**
	 * Loading step on screen 0: steps 1 to 5 each load one group of resources, and the progress
	 * bar grows 9 px per step.
	 */
	int introStep = 0;
	int frameCounter = 0;
	/**
	 * False until the first showNotify, which then only arms the 2 s logo timer instead of
	 * treating the event as a return from an interruption.
	 */
	public static boolean started = false;
	/**
	 * When true, a save writes options, hiscores, unlock count and hint flags but leaves the stage
	 * progress bytes and cleared flags as they already stand in saveBuf.
	 */
	public static boolean resumeFlag = false;
	/**
	 * True while startMusic has the background track running; hideNotify copies it to musicWasOn
	 * so the interruption screen can restart the track.
	 */
	public static boolean musicOn = false;
	public static boolean musicWasOn = false;
	/**
	 * Code of the key held down, 0 after keyReleased. A zero value is what releases actionLock,
	 * touchLock and keyConsumed, so one press acts only once.
	 */
	public static int lastKeyCode = 0;
	/**
	 * Name-entry buffer of up to six letters; the slot after the last typed letter holds the
	 * blinking wheel letter.
	 */
	public static char[] typedChars = new char[6];
	public static int typedLength = 0;
	/** Maximum number of cells on a path. */
	private static int MAX_CELLS = 70;
	/** Word-wrapped lines of the current text box. */
	private static Vector textLines = null;
	public static int BUF_SIZE = 512;
	/**
	 * Timestamp taken at the start of each drawScreen, so all timers on one screen compare against
	 * the same instant.
	 */
	private static long now = 0L;
	/**
	 * Start of the current pause or open overlay, 0 while running. On resume the elapsed span is
	 * added to pausedTotal, and drawAvatar skips its flash while this is set.
	 */
	public static long pauseStart = 0L;
	private static long pausedTotal = 0L;
	/**
	 * Position along the active route in cellPos units. clampToGates pushes it out of gate spans,
	 * and scoreMatch raises the multiplier when it lies in the last tenth of the route.
	 */
	public static int leadPos = 4;
	/**
	 * Route (0 or 1) that the fire key speeds up and that collected power-ups act on.
	 */
	public static int sideIndex = 0;
	public static int leadIndex = 4;
	public static int hitIndex = -1;
	/**
	 * 1 after clampToGates moved leadPos this call, otherwise -1.
	 */
	public static int gateClamped = -1;
	/**
	 * Frames left of the flash around the avatar; startFlash sets 75 and drawAvatar counts it down
	 * one per frame.
	 */
	private static long flashTimer = 0L;
	/**
	 * Reset to 1 at the start of every play frame. drawAvatar adds 1 while the flash runs and
	 * scoreMatch adds 1 near the route end; the result multiplies match points, for example 25
	 * becomes 75 with both active.
	 */
	private static int scoreMultiplier = 1;
	/**
	 * Set by moveCells when any cell of the route being processed is past routeEnd plus six
	 * spacings; it then decides between appending a tail cell and shifting the whole chain.
	 */
	private static boolean blockedFlag = false;
	public static boolean shiftFlag = false;
	public static boolean collapseFlag = false;
	public static int LEAD_SPEED = 20480;
	public static int LEAD_SPEED_COPY = LEAD_SPEED;
	public static long timeBase = 0L;
	public static int hitCount = 0;
	public static int missCount = 0;
	public static int aimX = 0;
	public static int aimY = 0;
	/**
	 * Speed of the name-entry letter wheel in 1/256 px. Each frame a quarter of it moves the
	 * letters and a quarter of it is removed, so it dies away.
	 */
	private static int spinVelocity = 0;
	/**
	 * Wheel letter that OK appends, kept between 0 and LETTERS.length - 1 by wrapping.
	 */
	private static int charIndex = 0;
	/**
	 * Side of the avatar image in px, used to centre it on aimX/aimY and to size the flash.
	 */
	public static int avatarSize = 38;
	/**
	 * Soft-key label slide counter: 1 to 39 slide in, 40 holds while an overlay is open, 41 to 59
	 * slide out, 0 hidden. msgOffset is how far the labels sit below the screen edge.
	 */
	private static int msgState = 0;
	private static int msgOffset = 0;
	/**
	 * Frames the syringe gauge blinks after the remaining-cell count changes; set to 20, and odd
	 * values hide the blinking segments.
	 */
	private static int syringeBlink = 0;
	/**
	 * Set to 1 once a key has been acted on, so a held key does not repeat; cleared at the end of
	 * drawScreen once no key is down.
	 */
	static int actionLock = 0;
	static int hintCount = 0;
	/**
	 * The same one-press guard for drawMenu. Screens also set it when they switch, so the next
	 * menu ignores the key that is still held.
	 */
	static int keyConsumed = 0;
	static int spareN = 0;
	/**
	 * Blocks the fire speed-up on the first play frames after leaving the pause menu, until all
	 * keys are released.
	 */
	static int touchLock = 0;
	/**
	 * Sine and cosine per whole degree, built by initTables from a quarter-wave table;
	 * drawBioCells multiplies them by a speed to step 16.16 positions.
	 */
	static short[] SIN_TABLE = new short[360];
	static short[] COS_TABLE = new short[360];
	/**
	 * Lookup for angle: indexed by one direction component times 1000 divided by the vector
	 * length, it gives degrees. initTables expands it from run-length pairs.
	 */
	static byte[] ANGLE_TABLE = new byte[1002];
	static boolean needsRefresh = false;
	/**
	 * Eight floating score texts. Slots 0 to 3 hold labels that rise, slots 4 to 7 numbers that
	 * sink; popupKind 0 marks a free slot and popupTimer counts its remaining frames.
	 */
	static int[] popupKind = new int[8];
	static int[] popupTimer = new int[8];
	static int[] popupX = new int[8];
	static int[] popupY = new int[8];
	static String[] popupText = new String[8];
	/**
	 * 1 when sound and music are on, toggled with 1 - soundOn; menus show text 107 + soundOn
	 * beside the option.
	 */
	static int soundOn = 0;
	static int vibrateOn = 0;
	/**
	 * Set when a sub-screen was opened from the pause menu, so Back returns to pause (screen 4)
	 * instead of the main menu (screen 6).
	 */
	static boolean fromPauseMenu = false;
	/**
	 * Set when the results screen leads to the save screen between stages, so after the save
	 * confirmation play continues with the next map or level.
	 */
	static boolean advanceAfterSave = false;
	/**
	 * Set when the pause menu was opened from the body map; the menu then has six items and Resume
	 * returns to the map.
	 */
	static boolean pausedFromMap = false;
	static boolean demoFromMenu = false;
	/**
	 * The first Save press over an existing game only sets this and shows a warning paragraph; the
	 * second press writes the record.
	 */
	static boolean confirmFlag = false;
	/**
	 * Scroll offset of the about text in px; 10 is the top limit and it moves 4 px per frame.
	 */
	static int aboutScroll = 10;
	/**
	 * Scroll offset for help pages and overlay text; help moves 10 px and overlays 2 px per frame,
	 * with 0 as the top limit.
	 */
	static int textScroll = 10;
	/**
	 * Vertical offset of the overlay box in 1/256 px, eased toward its target by drawOverlay.
	 */
	static int panelPos = -1;
	/**
	 * 1 shows hint overlays (ids up to 8); other overlays ignore it.
	 */
	static int hintsOn = 1;
	/**
	 * Open overlay box, 0 for none. Ids up to 8 are one-time hints, 36 offers a retry after a lost
	 * life and 37 leads to the results screen; tutorial pages and LEVEL_MESSAGES supply the other
	 * ids.
	 */
	static int overlayId = 0;
	/** Overlay box state: 0 sliding in, 1 shown, 2 sliding out. */
	static int overlayStage = 0;
	/**
	 * Lets moveCells run exactly one frame after an overlay opens, so positions are computed
	 * before the game freezes behind the box.
	 */
	static int overlayTick = 0;
	/**
	 * Current page on the tutorial screen (37), indexing its head and page tables.
	 */
	static int tutorialPage = 0;
	/**
	 * Frames after the first hint closes during which showOverlay refuses new overlays.
	 */
	static long overlayCooldown = 0L;
	/**
	 * One flag per hint id. showOverlay sets it so each hint appears once per game, and the flags
	 * are saved with the record.
	 */
	static int[] hintShown = new int[12];
	/**
	 * Screen y of what an overlay refers to: up to the middle (102) the box sits low, below it the
	 * box sits high.
	 */
	static int overlayAnchorY = 0;
	static int MAX_SLOTS = 8;
	/**
	 * True until the next drawBioCells call, which then places the drifting cells at fixed start
	 * points instead of spawning them off-screen.
	 */
	static boolean firstFrame = true;
	/**
	 * Drifting background cells: positions in 16.16 fixed point, heading in degrees, speed, state
	 * (0 spawn, 1 entering, 2 on screen) and sprite frame.
	 */
	static int[] animX = new int[MAX_SLOTS];
	static int[] animY = new int[MAX_SLOTS];
	static int[] animAngle = new int[MAX_SLOTS];
	static int[] animSpeed = new int[MAX_SLOTS];
	/**
	 * Only the first slots are read, and drawBioCells handles kinds 0 and 1 the same way.
	 */
	static int[] animKind = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	static int[] animState = new int[MAX_SLOTS];
	static int[] animFrame = new int[MAX_SLOTS];
	/**
	 * Four ints per port: route and point index nearest its start, then route and point index
	 * nearest its end. loadLevel advances this in step with pathPoints, so the port at
	 * pathPoints[p] has its links at portLinks[p].
	 */
	static int[] portLinks = new int[32];
	static int portLinkCount = 0;
	/**
	 * Path points in groups of four whose first three are kind, x and y; loadLevel links kinds 36
	 * and 37 to the routes.
	 */
	static int[] pathPoints = new int[65];
	static int pathPointCount = 0;
	/**
	 * Start and end offsets of the two port kinds: entries 0 to 3 serve kind 37 and 4 to 7 kind
	 * 36, each as start x, start y, end x, end y.
	 */
	int[] portOffsets = { 0, 3, 17, 3, 3, 0, 3, 17 };
	/**
	 * Gates in groups of five: kind, route, x, y and the route position found by loadLevel;
	 * clampToGates reads them as pairs of consecutive gates.
	 */
	static int[] gateData = new int[65];
	static int gateCount = 0;
	/**
	 * Spare lives: below 0 the game is over, and drawHud caps the value at 4.
	 */
	static int lives = 2;
	static int organIndex = 0;
	static int stageIndex = 0;
	/**
	 * 1 once a game has been saved; Continue and level select stay locked until then.
	 */
	static int gameStarted = 0;
	/**
	 * First organ shown in the level-select list.
	 */
	static int levelListOffset = 0;
	/**
	 * Set when a level is started from level select: story messages are skipped and finishing the
	 * organ returns to the main menu.
	 */
	boolean freePlay = false;
	static int worldIndex = 0;
	static int nodeIndex = 0;
	/**
	 * World whose body map image is loaded; a change makes loadBodyMap reload it.
	 */
	static int lastWorld = 0;
	/**
	 * Organs offered by level select. The save screen raises it to the count of cleared organs,
	 * and clearing the final stage sets it to 14.
	 */
	static int unlockedCount = 0;
	static int reserved0;
	static int reserved1;
	static int reserved2;
	static int reserved3;
	static int reserved4;
	static int reserved5;
	static int reserved6;
	/**
	 * Counts frames; bit masks of it drive blinking, for example (frameTick & 7) < 4 is true for
	 * four of every eight frames.
	 */
	static int frameTick = 0;
	/**
	 * Per route: 0 idle, 1 a found match is flashing, 2 or 3 after removal while the cells slide
	 * back. findMatches waits until both routes are 0 or less.
	 */
	static int[] collapseState = { 0, 0 };
	/**
	 * Inclusive cell range of the match being removed, -1 when none.
	 */
	static int[] matchStart = { 0, 0 };
	static int[] matchEnd = { 0, 0 };
	/**
	 * Range of a second run found by findSecondMatch; it replaces either end of the first match
	 * when it widens the range.
	 */
	static int[] altMatchStart = { 0, 0 };
	static int[] altMatchEnd = { 0, 0 };
	/**
	 * 0 for the first match of a sequence, 1 once one has scored, so the next match scores as a
	 * combo; reset when a scan finds nothing.
	 */
	static int chainStage = 0;
	/**
	 * Set by every scored match; while it is set, a first match scores as a chain instead of a
	 * plain match.
	 */
	static int chainActive = 0;
	/**
	 * 3 when findSecondMatch found a second run, so points are multiplied by extraMatchBonus + 1 =
	 * 4.
	 */
	static int extraMatchBonus = 0;
	static int extraMatchBonusCell = 0;
	static int chainReset = 0;
	/**
	 * Results timing: the first frame sets the deadline 1 s ahead, then tickCount rises every 500
	 * ms and each value reveals one more row.
	 */
	static long nextTickAt = 0L;
	static int tickCount = 0;
	/**
	 * Points not yet counted into the total on the results screen.
	 */
	static int pendingBonus = 0;
	/**
	 * Results rows: counters in 0 to 2, stage bonus in 3 and the running total in 4, which the
	 * record stores in three bytes.
	 */
	static int[] scores = new int[5];
	/**
	 * Points earned per category this stage, added into scores[3] when the results screen opens.
	 */
	static int[] scoreDelta = new int[5];
	/**
	 * Centre banner: type 0 none, 1 game over, 2 stage cleared, 3 chain reached the end, 4 level
	 * intro. messageTimer counts frames, messagePhase and messageFade animate the text and bar.
	 */
	static int messageType = 0;
	static int messagePhase = 0;
	static long messageTimer = 0L;
	static int messageFade = 0;
	static int fadeSpeed = 4;
	/**
	 * When the title splash hands over to the main menu; setScreen(1) sets it 3 s ahead.
	 */
	static long splashEnd = 0L;
	/**
	 * When a confirmed name is written into the table; 0 while still editing.
	 */
	static long nameConfirmAt = 0L;
	static long nameErrorUntil = 0L;
	static long saveConfirmUntil = 0L;
	static long lockedNoticeUntil = 0L;
	/**
	 * 0 when Continue, 1 when level select was refused for lack of a save; selects the paragraph
	 * shown.
	 */
	static int lockedNoticeKind = 0;
	static long livesBonusUntil = 0L;
	static boolean fromNameEntry = false;
	/**
	 * Set once play has moved past the first organ; Back on the body map then opens the pause menu
	 * instead of the mode menu.
	 */
	static boolean mapPauseEnabled = false;
	/**
	 * High-score row drawn in the highlight font, set by insertHighScore.
	 */
	static int highlightRow = -1;
	/**
	 * Cursor row stored per screen number, so returning to a menu restores its row.
	 */
	static int[] menuCursor = new int[48];
	/**
	 * Written by every drawMenu call: the chosen row or -1. menuBack is 0 when the soft key was
	 * pressed, otherwise -1.
	 */
	static int menuAction = -1;
	static int menuBack = -1;
	/**
	 * Half height of the growing selection bar; reset on cursor moves and screen changes, then
	 * grown one px per frame.
	 */
	static int barFill = 0;
	/**
	 * Two rows of 24 strip offsets for drawBubbles; setScreen resets them to 0, 4, 8 and so on.
	 */
	static int[][] bubbleOffsets = new int[2][24];
	/**
	 * Rope point reset next; advances by two each frame and wraps to 0 after 50.
	 */
	public static int ropeStep = 0;
	/**
	 * Letter x positions on the name wheel in 1/256 px, wrapped to LETTERS.length * 20 px.
	 */
	public static int[] scrollX = new int[GameData.LETTERS.length];
	/**
	 * Depth to which the body map is revealed, growing 8 px per frame.
	 */
	int revealY = 0;
	/**
	 * Accent of the character being drawn, -1 for none.
	 */
	public static int accentIndex = -1;
	/**
	 * 1 for each cleared organ.
	 */
	static int[] cleared = new int[GameData.ORGAN_STAGES.length];
	static Random rng = new Random();
	/**
	 * Images are loaded on demand and set to null when a screen no longer needs them, so only one
	 * large set is held at a time.
	 */
	public static Image avatarImg;
	public static Image cellsImg;
	public static Image titleImg;
	public static Image pathsImg;
	private static Image syringeImg;
	private static Image syringeFillImg;
	private static Image livesImg;
	private static Image powerUpImg;
	private static Image bodyMapImg;
	private static Image organsImg;
	private static Image menuBgImg;
	private static Image[] bgImgs = new Image[4];
	private static Image[] bioCellImgs = new Image[4];
	private static Image publisherLogoImg;
	private static Image licensorLogoImg;
	private static Image[] headImgs = new Image[4];
	private static Image[] fontImgs = new Image[3];
	private static int headIndex = 0;
	private static Image buyScreenImg;
	/**
	 * Position of each cell along its route in 16.16 fixed point: the upper half is the segment
	 * index and the lower half the fraction toward the next point, so 65536 is one segment.
	 */
	public static int[][] cellPos = new int[2][MAX_CELLS];
	static int[][] pathScratch = new int[2][512];
	static int[] pathScratchLen = { 0, 0 };
	/**
	 * Route polyline as x, y pairs; routePointCount counts ints, so a route has routePointCount /
	 * 2 points.
	 */
	static int[][] routePoints = new int[2][512];
	static int[] routePointCount = { 0, 0 };
	static int[] routeTileCount = { 0, 0 };
	/**
	 * Route tiles in groups of four whose first three are tile frame, x and y, read by loadRoute.
	 */
	static int[][] routeTiles = new int[2][512];
	/**
	 * Route positions where the route first enters and then leaves the 176x204 screen, found by
	 * loadLevel.
	 */
	static int[] routeStart = new int[2];
	static int[] routeEnd = new int[2];
	/**
	 * Cells in each chain; loadLevel starts each with MAX_CELLS.
	 */
	static int[] cellCount = { 8, 8 };
	/**
	 * Chain advance per frame in cellPos units, loaded as the level value times 1000.
	 */
	static int[] cellSpeed = { 8, 8 };
	/**
	 * Speed without slow or fire, restored when a slow ends; moveCells also bases the start boost
	 * on it.
	 */
	static int[] cellSpeedSaved = { 8, 8 };
	/**
	 * 1 normally; 4, or 8 for chains saved below 4000, while fire is held.
	 */
	static int[] speedMul = { 1, 1 };
	/**
	 * Percent change applied to each step this frame: accelBase, or -20 near the end.
	 */
	static int[] accel = { 0, 0 };
	static int[] accelBase = { 0, 0 };
	/**
	 * Per-route values from the level file; routeOffset times cellStep moves the starting chain
	 * forward.
	 */
	static int[] routeParam = { 20, 20 };
	static int[] routeOffset = { 0, 0 };
	/**
	 * Movement since the last cell was fed in; every cellStep of it adds a tail cell or shifts the
	 * chain.
	 */
	static int[] moveAccum = { 0, 0 };
	/**
	 * Gauge values for the syringe HUD; drawHud divides remaining by total.
	 */
	static int cellsTotal = 0;
	static int cellsRemaining = 0;
	static int lastRemaining = 0;
	/**
	 * While 1, the route's speed grows by 5 every frame.
	 */
	static int[] boostFlag = { 0, 0 };
	/**
	 * Colour still to be cleared after a wild match, 0 for none; findMatches removes visible cells
	 * of it before any normal matching.
	 */
	static int[] targetColor = { 0, 0 };
	static int wildMatched = 0;
	/**
	 * Frames the chain stands still after a slow power-up, which sets 150.
	 */
	static long[] slowTimer = { 0L, 0L };
	/**
	 * 1 after a bomb power-up; findMatches then removes visible colour-0 cells.
	 */
	static int[] bombFlag = { 0, 0 };
	/**
	 * Index of a colour-5 cell in the match being scored, which awards a power-up; -1 for none.
	 */
	static int specialIndex = -1;
	/**
	 * Number of chains in the level, 1 or 2; the two-slot route arrays are only read up to it.
	 */
	static int routeCount = 1;
	/**
	 * Scratch point while walking a route, and the output of computeJoint: posX/posY is the far
	 * end of the first tile, altX/altY its near end, midStart/midEnd the tile centres, endX/endY
	 * the far end of the second tile.
	 */
	static int posX;
	static int posY;
	static int altX;
	static int altY;
	static int midStartX;
	static int midStartY;
	static int midEndX;
	static int midEndY;
	static int endX;
	static int endY;
	/**
	 * Per-cell arrays indexed by route and cell; they are kept parallel, so moving a cell means
	 * moving its entry in each array.
	 */
	static int[][] cellPhase = new int[2][MAX_CELLS];
	static int[][] cellFrame = new int[2][MAX_CELLS];
	static int[][] cellOffset = new int[2][MAX_CELLS];
	static int[][] cellColor = new int[2][MAX_CELLS];
	static int[][] cellX = new int[2][MAX_CELLS];
	static int[][] cellY = new int[2][MAX_CELLS];
	static int[][] cellRawPos = new int[2][MAX_CELLS];
	static int[][] cellKnock = new int[2][MAX_CELLS];
	static int[][] cellFlash = new int[2][MAX_CELLS];
	static int[][] cellSeedA = new int[2][MAX_CELLS];
	static int[][] cellSeedB = new int[2][MAX_CELLS];
	/**
	 * Range moved down by one when the chain shifts while needsRefresh is set.
	 */
	static int[] dirtyStart = { 0, 0 };
	static int[] dirtyEnd = { 0, 0 };
	static int[] reservedPairA = { 0, 0 };
	static int[] reservedPairB = { 0, 0 };
	static int reservedCount0 = 0;
	static int reservedCount1 = 0;
	static int reservedCount2 = 0;
	static int reservedCount3 = 0;
	/**
	 * Up to four floating power-ups: state 0 free, 1 floating, 2 to 5 burst frames.
	 */
	static int[] floatX = { 0, 0, 0, 0 };
	static int[] floatY = { 0, 0, 0, 0 };
	static int[] floatState = { 0, 0, 0, 0 };
	/**
	 * Frames until the next power-up appears, 600 to 1049; at 0 drawHud first picks a new delay.
	 */
	static long floatTimer = 0L;
	/**
	 * Spacing between neighbouring cells in cellPos units; loadLevel sets 114688, which is 1.75
	 * segments (114688 / 65536).
	 */
	static int cellStep;
	/**
	 * Play background: the tiled world image with route tiles drawn over it, built once by
	 * buildBackground and copied to the screen each play frame.
	 */
	Image backBuffer = null;
	/**
	 * Graphics kept from the paint call at the end of loading and used by all later screens.
	 */
	Graphics gfx = null;
	static SoundManager soundMgr = new SoundManager();
	static SoundListener soundListener = new SoundListener();
	/**
	 * Position in the current LEVEL_MESSAGES row. Entries from index 3 are pairs of overlay id and
	 * head image, so the first pair is at 3 and each press adds 2; 0 means no story sequence.
	 */
	int msgIndex = 0;
	int msgRow = 0;
	String msgText = "";
	/**
	 * 128-byte save record: hiscore names and values, vibration at 88, progress at 89 to 98,
	 * cleared flags from 99, then twelve hint flags and the hint option.
	 */
	public byte[] saveBuf = new byte[128];
	public RecordStore recordStore = null;
	char[] charBuf;
	/**
	 * Modes for syncRecord.
	 */
	public static int RECORD_LOAD;
	public static int RECORD_SAVE;
	/**
	 * Key flags set by keyPressed and all cleared together by keyReleased.
	 */
	public boolean keyLeft = false;
	public boolean keyRight = false;
	public boolean keyUp = false;
	public boolean keyDown = false;
	public boolean keyFire = false;
	public boolean keySoft = false;
	public boolean keyOk = false;
	public boolean keyClear = false;
	public boolean keyBack = false;
	/**
	 * Set by checkDemo unless the app property check passes; demo builds show shorter menus and a
	 * buy prompt.
	 */
	public static boolean demoMode;
	/**
	 * True when a buy link exists and the setup property asked for it in the menu (buyMenu) or
	 * when quitting (buyExit).
	 */
	public static boolean hasBuy;
	public static boolean buyMenu;
	public static boolean buyExit;
	/**
	 * When nonzero, the buy screen was reached by quitting and leaves on its own after 3 s.
	 */
	public static long exitDeadline;
	/**
	 * True when the buy screen was opened from the main menu, so Back returns there.
	 */
	public static boolean buyOpen;
	public static String buyUrl;
	public static String buyLabel;
	/**
	 * Bytes of the loaded language file and a stream over them; getText seeks in it for every
	 * string.
	 */
	static byte[] babbleBytes;
	/**
	 * LOCALES index of the loaded language.
	 */
	static byte langIndex;
	protected static DataInputStream babble;
	/**
	 * Locale suffixes for language files and per-locale app properties, in language-number order.
	 */
	public static final String[] LOCALES;

	static {
		System.currentTimeMillis();
		RECORD_LOAD = 0;
		RECORD_SAVE = 1;
		demoMode = false;
		hasBuy = false;
		buyMenu = false;
		buyExit = false;
		exitDeadline = 0L;
		buyOpen = false;
		langIndex = 0;
		LOCALES = new String[] { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };
	}

	/**
	 * Full-screen mode gives the 176x204 area that all drawing assumes.
	 */
	public GameScreen() {
		super(false);
		setFullScreenMode(true);
	}

	/**
	 * Called when the canvas becomes visible. The first call only arms the logo timer; later calls
	 * are returns from an interruption and reroute the current screen the same way hideNotify
	 * does.
	 */
	protected final void showNotify() {
		if (!started) {
			started = true;
			autoScreenDeadline = System.currentTimeMillis() + 2000L;
			return;
		}
		if (screen != 18) {
			lastScreen = screen;
		}
		// Logo, loading and language screens carry on; play and the pause menu go to the pause
		// menu (4), anything else to the interruption screen (18).
		if (screen != 40 && screen != 0 && screen != 11 && screen != 36) {
			if (screen != 2 && screen != 4) {
				screen = 18;
			} else {
				screen = 4;
			}
		}
		// Keep an earlier pause start so the paused span is not shortened.
		if (pauseStart == 0L) {
			pauseStart = System.currentTimeMillis();
		}
	}

	/**
	 * resumeFlag true makes the save keep the progress bytes already in saveBuf.
	 */
	public final void saveOnExit() {
		resumeFlag = true;
		syncRecord(RECORD_SAVE);
	}

	/**
	 * Stops all sound and remembers whether music was on, so screen 18 can restart it.
	 * SoundManager.current = -1 when music was off.
	 */
	protected final void hideNotify() {
		musicWasOn = musicOn;
		if (!musicWasOn) {
			SoundManager.current = -1;
		}
		soundMgr.stopMusic();
		soundMgr.stopAll();
		stopMusic();
		if (screen != 18) {
			lastScreen = screen;
		}
		if (screen != 40 && screen != 0 && screen != 11 && screen != 36) {
			if (screen != 2 && screen != 4) {
				screen = 18;
			} else {
				screen = 4;
			}
		}
		if (pauseStart == 0L) {
			pauseStart = System.currentTimeMillis();
		}
	}

	public final void paint(Graphics graphics) {
		drawScreen(graphics);
	}

	/**
	 * Requests a repaint and sleeps 40 ms, about 25 frames a second for a loop that keeps calling
	 * it.
	 */
	public final void redraw() {
		repaint();
		try {
			Thread.sleep(40L);
			Thread.yield();
		} catch (Exception e1) {
		}
	}

	/**
	 * Draws one frame of the current screen, handles its input and picks the next screen. Each
	 * case relies on the key flags and on the one-press guards actionLock and keyConsumed, which
	 * are released after the switch once no key is held.
	 */
	private void drawScreen(Graphics g) {
		now = System.currentTimeMillis();
		switch (screen) {
		case 0:
			// The first frame only loads the title and the saved record, which also restores a
			// saved language choice.
			if (titleImg == null) {
				try {
					titleImg = Image.createImage("/title.png");
					syncRecord(RECORD_LOAD);
				} catch (Exception e1) {
				}
				break;
			}
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
			// Subtraction binds tighter than >>, so this is (176 - width) / 2, centring the image.
			g.drawImage(titleImg, 176 - titleImg.getWidth() >> 1, 204 - titleImg.getHeight() >> 1, 0);
			g.setColor(16776960);
			g.drawRect(61, 197, 58, 4);
			g.setColor(16711680);
			g.fillRect(62, 198, 9 * introStep, 3);
			// Step 0 only shows the empty bar, so the title appears before the first slow load.
			if (introStep == 0) {
				introStep++;
				break;
			}
			// Resources are loaded one step per frame while the progress bar fills.
			try {
				// One group per frame, so the bar updates between loads.
				switch (introStep) {
				case 1:
					initTables(true);
					loadFonts();
					stage = new Stage(this);
					break;
				case 2:
					bioCellImgs[3] = Image.createImage("/biocell3.png");
					break;
				case 3:
					menuBgImg = Image.createImage("/menubg2.png");
					break;
				case 4:
					syringeFillImg = Image.createImage("/sfill.png");
					syringeImg = Image.createImage("/syringe.png");
					avatarImg = Image.createImage("/avatar.png");
					break;
				case 5:
					livesImg = Image.createImage("/lives.png");
					powerUpImg = Image.createImage("/pu0.png");
					organsImg = Image.createImage("/organs.png");
					soundMgr.setListener(soundListener);
					soundMgr.init();
					break;
				default:
					break;
				}
			} catch (Exception e1) {
			}
			introStep++;
			// After step 5 the frame's Graphics is kept in gfx for every later screen.
			if (introStep == 6) {
				gfx = g;
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 204);
				frameCounter = 0;
				aimX = 40;
				aimY = 40;
				// With no saved language the picker is shown; otherwise text and buy settings load
				// and the sound question follows.
				if (languageIndex == -1) {
					setScreen(40);
					break;
				}
				loadLanguage("language", languageIndex);
				loadBuySettings();
				setScreen(19);
			}
			break;
		// Title splash until splashEnd, then the main menu; keyConsumed = 1 keeps a still-held key
		// from choosing a menu item.
		case 1:
			gfx.setColor(11, 21, 81);
			gfx.fillRect(0, 0, 176, 204);
			if (titleImg == null) {
				loadTitle();
			}
			gfx.drawImage(titleImg, 176 - titleImg.getWidth() >> 1, 204 - titleImg.getHeight() >> 1, 0);
			if (splashEnd < now) {
				firstFrame = true;
				titleImg = null;
				setScreen(6);
				keyConsumed = 1;
			}
			break;
		// Play frame. Order matters: cells move and are drawn first, drawAvatar then raises
		// scoreMultiplier during a flash, and findMatches scores with that value before
		// collapseMatches removes earlier matches.
		case 2:
			gfx = g;
			drawBackground(gfx);
			gfx.setClip(0, 0, 176, 204);
			scoreMultiplier = 1;
			moveCells();
			stage.drawPaths(gfx);
			if (needsRefresh) {
				Stage.refresh();
			}
			avatarSize = 38;
			Stage.drawCells(gfx);
			drawPowerUps(gfx);
			drawAvatar(gfx);
			findMatches();
			collapseMatches();
			drawHud(gfx);
			if (overlayId > 0) {
				drawOverlay(gfx);
			}
			// Soft key opens the pause menu and starts the pause timer.
			if (keySoft && actionLock == 0) {
				actionLock = 1;
				if (pauseStart == 0L) {
					pauseStart = System.currentTimeMillis();
				}
				setScreen(4);
			}
			// With an overlay fully shown, fire or OK acts on it: 36 restarts the stage after a
			// lost life, 37 opens the results screen.
			if (overlayId > 0 && overlayStage == 1) {
				if (!keyFire && !keyOk || actionLock != 0) {
					break;
				}
				actionLock = 1;
				if (overlayId == 36) {
					loadLevel();
					break;
				}
				if (overlayId == 37) {
					nextTickAt = 0L;
					tickCount = 0;
					setScreen(7);
					break;
				}
				// In a story sequence each press moves to the next id/head pair. Example: a row of
				// length 7 has pairs at 3 and 5; after the second press msgIndex is 7 and the box
				// slides out.
				if (msgIndex > 0) {
					msgIndex += 2;
					if (msgIndex >= GameData.LEVEL_MESSAGES[msgRow].length) {
						overlayStage = 2;
						// Trigger 255 marks end-of-stage text, so the results screen follows.
						if (GameData.LEVEL_MESSAGES[msgRow][1] == 255) {
							nextTickAt = 0L;
							tickCount = 0;
							setScreen(7);
						}
						break;
					}
					overlayId = GameData.LEVEL_MESSAGES[msgRow][msgIndex];
					headIndex = GameData.LEVEL_MESSAGES[msgRow][msgIndex + 1];
					textLines = null;
					break;
				}
				overlayStage = 2;
				break;
			}
			// Fire cancels a slow and speeds the chain: cellSpeed is the level value times 1000,
			// so a level speed below 4 gets 8 times, others 4 times.
			if (keyFire && touchLock == 0) {
				if (slowTimer[sideIndex] > 0L) {
					slowTimer[sideIndex] = 0L;
					cellSpeed[sideIndex] = cellSpeedSaved[sideIndex];
				}
				if (cellSpeedSaved[sideIndex] < 4000) {
					speedMul[sideIndex] = 8;
					break;
				}
				speedMul[sideIndex] = 4;
				break;
			}
			// No fire: normal speed for both routes.
			speedMul[0] = 1;
			speedMul[1] = 1;
			break;
		// High-score table; after name entry there is no back label and fire or OK returns to the
		// main menu.
		case 3: {
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			if (fromNameEntry) {
				menuCursor[screen] = drawMenu(gfx, 5, 0, 0, menuCursor[screen], 106, 0);
			} else {
				menuCursor[screen] = drawMenu(gfx, 5, 0, 0, menuCursor[screen], 0, 101);
			}
			for (int row = 0; row < GameData.HISCORE_NAMES.length; row++) {
				int font;
				if (highlightRow == row) {
					font = 3;
				} else {
					font = 1;
				}
				drawText(gfx, "" + (row + 1) + ".", 8, 54 + row * 16, 0, 204, font);
				drawText(gfx, GameData.HISCORE_NAMES[row], 34, 54 + row * 16, 0, 204, font);
				drawText(gfx, "" + GameData.HISCORE_VALUES[row], 120, 54 + row * 16, 0, 204, font);
			}
			if (menuBack >= 0 && !fromNameEntry || fromNameEntry && (keyFire || keyOk)) {
				setScreen(6);
				highlightRow = -1;
				fromNameEntry = false;
			}
			break;
		}
		// Pause menu; opened from the map it has one more item. Items: resume, sound, help, hints,
		// then quit or save choices.
		case 4:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			if (pausedFromMap) {
				menuCursor[screen] = drawMenu(gfx, 29, 0, 6, menuCursor[screen], 100, 0);
			} else {
				menuCursor[screen] = drawMenu(gfx, 23, 0, 5, menuCursor[screen], 100, 0);
			}
			switch (menuAction) {
			case 0:
				// Resuming play adds the paused time; touchLock stops the held key from speeding
				// the chain.
				if (pausedFromMap) {
					pausedFromMap = false;
					setScreen(9);
				} else {
					pausedTotal += System.currentTimeMillis() - pauseStart;
					pauseStart = 0L;
					setScreen(2);
				}
				actionLock = 1;
				touchLock = 1;
				break;
			case 1:
				soundOn = 1 - soundOn;
				if (soundOn == 0) {
					soundMgr.setMusicEnabled(false);
					soundMgr.setSoundEnabled(false);
					break;
				}
				soundMgr.setMusicEnabled(true);
				soundMgr.setSoundEnabled(true);
				SoundManager.current = -1;
				break;
			case 2:
				fromPauseMenu = true;
				setScreen(5);
				break;
			case 3:
				hintsOn = 1 - hintsOn;
				// Turning hints off closes a hint overlay (ids up to 8).
				if (hintsOn == 0 && overlayId <= 8) {
					overlayId = 0;
				}
				break;
			case 4:
				// Item 4 leads to the save screen when paused from the map, otherwise to the quit
				// confirmation.
				fromPauseMenu = true;
				if (pausedFromMap) {
					setScreen(22);
				} else {
					setScreen(10);
				}
				actionLock = 1;
				break;
			case 5:
				fromPauseMenu = true;
				setScreen(10);
				actionLock = 1;
				break;
			default:
				break;
			}
			break;
		// Help menu; items open the text pages 14, 16, 15, 17, and the last item the buy or demo
		// page. Back returns to where the menu was opened from.
		case 5:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			if (demoMode) {
				menuCursor[screen] = drawMenu(gfx, 53, 0, 5, menuCursor[screen], 100, 101);
			} else if (hasBuy && !demoMode && buyMenu) {
				menuCursor[screen] = drawMenu(gfx, 47, 0, 5, menuCursor[screen], 100, 101);
			} else {
				menuCursor[screen] = drawMenu(gfx, 47, 0, 4, menuCursor[screen], 100, 101);
			}
			textScroll = 0;
			if (menuAction == 0) {
				setScreen(14);
			}
			if (menuAction == 1) {
				setScreen(16);
			}
			if (menuAction == 2) {
				setScreen(15);
			}
			if (menuAction == 3) {
				setScreen(17);
			}
			if (menuAction == 4) {
				if (demoMode) {
					setScreen(44);
				} else {
					setScreen(43);
				}
			}
			if (menuBack >= 0) {
				if (fromPauseMenu) {
					fromPauseMenu = false;
					setScreen(4);
					break;
				}
				setScreen(6);
			}
			break;
		// Main menu; demo and buy-enabled builds add items, so the action numbers depend on which
		// menu was drawn.
		case 6:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			if (demoMode) {
				menuCursor[screen] = drawMenu(gfx, 15, 0, 7, menuCursor[screen], 100, 103);
			} else if (hasBuy && !demoMode && buyMenu) {
				menuCursor[screen] = drawMenu(gfx, 7, 0, 7, menuCursor[screen], 100, 103);
			} else {
				menuCursor[screen] = drawMenu(gfx, 0, 0, 6, menuCursor[screen], 100, 103);
			}
			switch (menuAction) {
			case 0:
				// New game clears progress and opens the game-mode menu.
				resetGame();
				setScreen(12);
				break;
			case 1:
				syncRecord(RECORD_LOAD);
				setScreen(8);
				break;
			case 2:
				setScreen(5);
				break;
			case 3:
				aboutScroll = 10;
				setScreen(13);
				break;
			case 4:
				setScreen(3);
				break;
			// Item 5 is the demo prompt, the buy screen or quit, depending on the build.
			case 5:
				if (demoMode) {
					setScreen(38);
					demoFromMenu = true;
					break;
				}
				if (buyMenu) {
					buyOpen = true;
					setScreen(24);
					break;
				}
				setScreen(23);
				break;
			case 6:
				if (demoMode) {
					setScreen(23);
					break;
				}
				if (hasBuy) {
					setScreen(23);
				}
				break;
			default:
				break;
			}
			// Back asks whether to quit.
			if (menuBack >= 0) {
				setScreen(23);
			}
			break;
		// Stage results. Rows appear one per tick; the total row (4) gets a frame, and after row 3
		// a line shows the final lives bonus or a blinking extra-life notice.
		case 7: {
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			if (tickCount >= 1) {
				if (tickCount > 6 && pendingBonus == 0) {
					if (lives < 0) {
						menuCursor[screen] = drawMenu(gfx, 96, 0, 0, menuCursor[screen], 102, 0);
					} else {
						menuCursor[screen] = drawMenu(gfx, 97, 0, 0, menuCursor[screen], 102, 0);
					}
				} else if (lives < 0) {
					menuCursor[screen] = drawMenu(gfx, 96, 0, 0, menuCursor[screen], 0, 0);
				} else {
					menuCursor[screen] = drawMenu(gfx, 97, 0, 0, menuCursor[screen], 0, 0);
				}
			}
			int rowY = 0;
			for (int row = 0; row < 5 && tickCount >= row + 2; row++) {
				if (row == 4) {
					gfx.setColor(65535);
					gfx.drawRect(-2, 60 + rowY - 2, 180, GameData.FONT_HEIGHTS[1] + 2);
				}
				drawText(gfx, getText(91 + row), 20, 60 + rowY, 0, 204, 1);
				drawText(gfx, "" + scores[row], 120, 60 + rowY, 0, 204, 1);
				rowY += 20;
				// On the final stage each remaining life is worth 2500, counting the current one:
				// lives 2 shows 3 lives and 7500.
				if (row == 3 && organIndex == 13 && stageIndex == GameData.ORGAN_STAGES[organIndex].length - 1) {
					drawText(gfx, getText(99) + (lives + 1), 20, 60 + rowY, 0, 204, 1);
					drawText(gfx, "" + 2500 * (lives + 1), 120, 60 + rowY, 0, 204, 1);
				} else if (row == 3 && livesBonusUntil > System.currentTimeMillis() && (frameTick & 3) < 2) {
					drawText(gfx, getText(98), 20, 60 + rowY, 0, 204, 1);
				}
				if (row == 3) {
					rowY += 20;
				}
			}
			// Count the bonus into the total in decreasing steps.
			if (tickCount >= 6 && pendingBonus > 0) {
				// Example: 2345 moves as 1000, 1000, then three steps of 100, four of 10 and the
				// last 5, ten frames in all.
				if (pendingBonus > 1000) {
					scores[4] += 1000;
					pendingBonus -= 1000;
				} else if (pendingBonus > 100) {
					scores[4] += 100;
					pendingBonus -= 100;
				} else if (pendingBonus > 10) {
					scores[4] += 10;
					pendingBonus -= 10;
				} else {
					scores[4] += pendingBonus;
					pendingBonus = 0;
				}
			}
			// After counting, fire or OK continues: free play on its last stage returns to the
			// menu, a normal game advances, and game over or the final stage checks for a high
			// score.
			if (tickCount > 6 && pendingBonus == 0 && (keyFire || keyOk) && actionLock == 0) {
				if (freePlay && stageIndex == GameData.ORGAN_STAGES[organIndex].length - 1) {
					setScreen(6);
				} else if (lives >= 0 && (organIndex != 13 || stageIndex != GameData.ORGAN_STAGES[organIndex].length - 1)) {
					advanceStage();
					if (freePlay) {
						loadLevel();
						setScreen(2);
					} else {
						// Between stages the game offers a save before continuing.
						advanceAfterSave = true;
						setScreen(22);
					}
				} else {
					if (organIndex == 13 && stageIndex == GameData.ORGAN_STAGES[organIndex].length - 1 && lives >= 0) {
						unlockedCount = 14;
					}
					if (isHighScore(scores[4])) {
						setScreen(21);
					} else {
						resumeFlag = true;
						syncRecord(RECORD_SAVE);
						startMusic();
						setScreen(1);
					}
				}
				actionLock = 1;
			}
			// First results frame: a lost game gets no bonus; otherwise category points become the
			// stage bonus, plus the final-stage lives bonus.
			if (nextTickAt == 0L) {
				nextTickAt = now + 1000L;
				if (lives < 0) {
					scores[3] = 0;
					pendingBonus = 0;
					break;
				}
				scores[3] = scores[3] + scoreDelta[0] + scoreDelta[1] + scoreDelta[2];
				pendingBonus = scores[3];
				if (organIndex == 13 && stageIndex == GameData.ORGAN_STAGES[organIndex].length - 1) {
					pendingBonus += 2500 * (lives + 1);
				}
				// A stage bonus of 5000 or more grants a life, up to 4, except on the final stage.
				if (scores[3] >= 5000 && lives < 4
						&& (organIndex != 13 || stageIndex != GameData.ORGAN_STAGES[organIndex].length - 1)) {
					lives++;
					livesBonusUntil = System.currentTimeMillis() + 6000L;
				}
				break;
			}
			// After the first 1 s delay a new row appears every 500 ms.
			if (now > nextTickAt) {
				nextTickAt = now + 500L;
				tickCount++;
			}
			break;
		}
		// Options: sound, vibration, hints and, outside demo builds, data reset. Back saves the
		// whole record including progress.
		case 8:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			if (demoMode) {
				menuCursor[screen] = drawMenu(gfx, 42, 0, 3, menuCursor[screen], 100, 101);
			} else {
				menuCursor[screen] = drawMenu(gfx, 42, 0, 4, menuCursor[screen], 100, 101);
			}
			if (menuAction == 0) {
				soundOn = 1 - soundOn;
				if (soundOn == 0) {
					soundMgr.setMusicEnabled(false);
					soundMgr.setSoundEnabled(false);
					stopMusic();
				} else {
					soundMgr.setMusicEnabled(true);
					soundMgr.setSoundEnabled(true);
					startMusic();
				}
			}
			if (menuAction == 1) {
				vibrateOn = 1 - vibrateOn;
			}
			if (menuAction == 2) {
				hintsOn = 1 - hintsOn;
				if (hintsOn == 0) {
					overlayId = 0;
				}
			}
			if (menuAction == 3) {
				setScreen(41);
			}
			if (menuBack >= 0) {
				resumeFlag = false;
				syncRecord(RECORD_SAVE);
				setScreen(6);
			}
			break;
		// Body map: the map is revealed top-down, the current organ is highlighted, and the organs
		// of the current world show cleared, current or open icons. ORGAN_RECTS holds six ints per
		// organ: x, y, source x, source y, width, height.
		case 9: {
			int rect = organIndex * 6;
			if (bodyMapImg == null) {
				loadBodyMap();
			}
			if (menuBgImg != null) {
				gfx.drawImage(menuBgImg, 0, 0, 0);
			} else {
				gfx.setColor(255);
				gfx.fillRect(0, 0, 176, 204);
			}
			gfx.setClip(0, 0, 176, revealY);
			gfx.drawImage(bodyMapImg, 0, 0, 0);
			// The organ highlight appears once the reveal has passed its bottom edge.
			if (revealY > GameData.ORGAN_RECTS[rect + 1] + GameData.ORGAN_RECTS[rect + 5] || revealY >= 204) {
				gfx.setClip(GameData.ORGAN_RECTS[rect], GameData.ORGAN_RECTS[rect + 1], GameData.ORGAN_RECTS[rect + 4],
						GameData.ORGAN_RECTS[rect + 5]);
				gfx.drawImage(organsImg, GameData.ORGAN_RECTS[rect] - GameData.ORGAN_RECTS[rect + 2],
						GameData.ORGAN_RECTS[rect + 1] - GameData.ORGAN_RECTS[rect + 3], 0);
				gfx.setClip(0, 0, 176, 204);
			}
			for (int p = 0; p < GameData.ORGAN_POSITIONS.length; p += 2) {
				if (revealY >= GameData.ORGAN_POSITIONS[p + 1]) {
					int inWorld = 0;
					for (int n = 0; n < GameData.WORLD_ORGANS[worldIndex].length; n++) {
						if (p >> 1 == GameData.WORLD_ORGANS[worldIndex][n]) {
							inWorld = 1;
						}
					}
					if (inWorld != 0) {
						gfx.setClip(GameData.ORGAN_POSITIONS[p] - 3, GameData.ORGAN_POSITIONS[p + 1] - 3,
								GameData.ORGAN_ICON_FRAMES[2], GameData.ORGAN_ICON_FRAMES[3]);
						// Cleared organs stay lit, blinking only for the organ chosen in free
						// play; the next uncleared organ blinks.
						if (cleared[p >> 1] == 1) {
							if (p >> 1 != organIndex || !freePlay || (frameTick & 7) >= 4) {
								gfx.drawImage(organsImg, GameData.ORGAN_POSITIONS[p] - 3 - GameData.ORGAN_ICON_FRAMES[4],
										GameData.ORGAN_POSITIONS[p + 1] - 3 - GameData.ORGAN_ICON_FRAMES[5], 0);
							}
						} else if (p >> 1 == GameData.WORLD_ORGANS[worldIndex][nodeIndex] && !freePlay) {
							if ((frameTick & 7) < 4) {
								gfx.drawImage(organsImg, GameData.ORGAN_POSITIONS[p] - 3 - GameData.ORGAN_ICON_FRAMES[0],
										GameData.ORGAN_POSITIONS[p + 1] - 3 - GameData.ORGAN_ICON_FRAMES[1], 0);
							}
						} else {
							gfx.drawImage(organsImg, GameData.ORGAN_POSITIONS[p] - 3 - GameData.ORGAN_ICON_FRAMES[0],
									GameData.ORGAN_POSITIONS[p + 1] - 3 - GameData.ORGAN_ICON_FRAMES[1], 0);
						}
					}
				}
			}
			gfx.setClip(0, 0, 176, 204);
			// An 8-line gradient marks the reveal edge; it stops at 224 so the gradient leaves the
			// screen.
			if (revealY < 224) {
				for (int k = 0; k < 8; k++) {
					gfx.setColor(14737663 - k * 1052672);
					gfx.fillRect(0, revealY - k * 2, 176, 1);
				}
				gfx.setClip(0, revealY, 176, 204);
				if (menuBgImg != null) {
					gfx.drawImage(menuBgImg, 0, 0, 0);
				}
				revealY += 8;
			}
			int labelWidth = 0;
			// Values are aligned after the widest of the three labels.
			for (int k = 0; k < 3; k++) {
				drawText(gfx, getText(74 + k), 4, 6 + k * 12, 0, 204, 0);
				if (textWidth(getText(74 + k), 0) > labelWidth) {
					labelWidth = textWidth(getText(74 + k), 0);
				}
			}
			drawText(gfx, getText(77 + organIndex), 6 + labelWidth, 6, 0, 204, 0);
			drawText(gfx, "" + GameData.ORGAN_INFO[organIndex << 1], 6 + labelWidth, 18, 0, 204, 0);
			drawText(gfx, "" + GameData.ORGAN_STAGES[organIndex].length, 6 + labelWidth, 30, 0, 204, 0);
			if (mapPauseEnabled) {
				menuCursor[screen] = drawMenu(gfx, -1, 0, 0, menuCursor[screen], 100, 128);
			} else {
				menuCursor[screen] = drawMenu(gfx, -1, 0, 0, menuCursor[screen], 100, 101);
			}
			// Select frees the map and starts the level with fresh drifting cells.
			if (menuAction == 0) {
				bodyMapImg = null;
				loadLevel();
				firstFrame = true;
				for (int k = 0; k < 6; k++) {
					animState[k] = 0;
				}
				setScreen(2);
				break;
			}
			if (menuBack >= 0) {
				if (mapPauseEnabled) {
					pausedFromMap = true;
					setScreen(4);
					break;
				}
				setScreen(12);
				break;
			}
			drawBubbles(gfx, 7, 63, 24, 0);
			drawBubbles(gfx, 143, 37, 10, 1);
			break;
		}
		// Quit confirmation: 10 from the pause menu, 23 from the main menu. Item 1 means yes.
		case 10:
		case 23:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			if (screen == 10) {
				menuCursor[screen] = drawMenu(gfx, 36, 0, 2, menuCursor[screen], 100, 101);
			} else {
				menuCursor[screen] = drawMenu(gfx, 39, 0, 2, menuCursor[screen], 100, 101);
			}
			if (fromPauseMenu) {
				// From pause, yes saves options and scores without progress and returns to the
				// main menu; no or Back returns to pause.
				if (menuAction == 1) {
					resumeFlag = true;
					syncRecord(RECORD_SAVE);
					setScreen(6);
					fromPauseMenu = false;
					pausedFromMap = false;
				}
				if (menuAction != 0 && menuBack < 0) {
					break;
				}
				setScreen(4);
				fromPauseMenu = false;
				break;
			}
			pausedFromMap = false;
			if (menuAction == 1) {
				// From the main menu, yes ends through the demo prompt, the buy screen with a 3 s
				// limit, or the closing logo with 2 s.
				if (demoMode) {
					setScreen(38);
				} else if (buyExit) {
					exitDeadline = System.currentTimeMillis() + 3000L;
					setScreen(24);
				} else {
					setScreen(20);
					autoScreenDeadline = System.currentTimeMillis() + 2000L;
				}
			}
			if (menuAction != 0 && menuBack < 0) {
				break;
			}
			setScreen(6);
			break;
		// Logo screens: 11 at startup moves to the second logo after 2 s; 20 at closing stops the
		// main loop flag after 2 s. Menu images are dropped first to free memory.
		case 11:
		case 20:
			buyScreenImg = null;
			titleImg = null;
			bioCellImgs[3] = null;
			if (publisherLogoImg == null) {
				try {
					publisherLogoImg = Image.createImage("/handsonlogo.png");
				} catch (Exception e1) {
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
			g.drawImage(publisherLogoImg, 176 - publisherLogoImg.getWidth() >> 1,
					204 - publisherLogoImg.getHeight() >> 1, 0);
			if (screen == 20) {
				drawCentered(g, "(C) 2007 EXAMPLE STUDIO", 1, 0, 204, 0);
				drawCentered(g, "WWW.PUBLISHER.EXAMPLE", 182, 0, 204, 0);
			}
			if (System.currentTimeMillis() > autoScreenDeadline) {
				if (screen == 11) {
					screen = 36;
					autoScreenDeadline = System.currentTimeMillis() + 2000L;
					break;
				}
				Genetix.running = false;
			}
			break;
		// Game-mode menu: new game, continue, level select. Without a save the last two show a 2 s
		// notice instead.
		case 12:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			if (lockedNoticeUntil > System.currentTimeMillis()) {
				menuCursor[screen] = drawMenu(gfx, 130, 0, 0, menuCursor[screen], 0, 0);
				if (lockedNoticeKind == 1) {
					drawParagraph(gfx, 145, 68);
					break;
				}
				drawParagraph(gfx, 144, 68);
				break;
			}
			if (demoMode) {
				menuCursor[screen] = drawMenu(gfx, 130, 0, 1, menuCursor[screen], 100, 101);
			} else {
				menuCursor[screen] = drawMenu(gfx, 130, 0, 3, menuCursor[screen], 100, 101);
			}
			switch (menuAction) {
			case 0:
				resetGame();
				tutorialPage = 0;
				freePlay = false;
				setScreen(37);
				break;
			case 1:
				// Continue reloads the record; at the start of an organ it shows the map,
				// otherwise it goes straight into the level.
				if (gameStarted == 1) {
					syncRecord(RECORD_LOAD);
					freePlay = false;
					if (cleared[0] > 0) {
						mapPauseEnabled = true;
					}
					if (stageIndex == 0) {
						bodyMapImg = null;
						setScreen(9);
						break;
					}
					loadLevel();
					firstFrame = true;
					for (int k = 0; k < 6; k++) {
						animState[k] = 0;
					}
					setScreen(2);
					break;
				}
				lockedNoticeUntil = System.currentTimeMillis() + 2000L;
				lockedNoticeKind = 0;
				textLines = null;
				break;
			case 2:
				if (gameStarted == 1) {
					syncRecord(RECORD_LOAD);
					setScreen(39);
					break;
				}
				lockedNoticeUntil = System.currentTimeMillis() + 2000L;
				lockedNoticeKind = 1;
				textLines = null;
				break;
			default:
				break;
			}
			if (keySoft && actionLock == 0) {
				setScreen(6);
				actionLock = 1;
			}
			break;
		// About text: each line is drawn only inside the band between y 38 and 188, and the arrows
		// show which way it can still scroll.
		case 13: {
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			menuCursor[screen] = drawMenu(gfx, 4, 0, 0, menuCursor[screen], 0, 101);
			if (textLines == null) {
				wrapText(getText(150), 172, 1);
			}
			int line;
			for (line = 0; line < textLines.size(); line++) {
				if (54 + 16 * line + aboutScroll > 38 && 54 + 16 * line + aboutScroll < 188) {
					String text = (String) textLines.elementAt(line);
					if (line == 1) {
						drawCentered(gfx, "V" + versionTag, 54 + 16 * line + aboutScroll, 54, 134, 1);
					} else {
						drawCentered(gfx, text, 54 + 16 * line + aboutScroll, 54, 134, 1);
					}
				}
			}
			if (keyDown && 54 + 16 * line + aboutScroll > 172) {
				aboutScroll -= 4;
			}
			if (keyUp && aboutScroll < 10) {
				aboutScroll += 4;
			}
			drawArrows(gfx, 0, 176, 200, aboutScroll < 10 ? 1 : 0, 54 + 16 * line + aboutScroll > 172 ? 1 : 0, 16, 65535);
			if (menuBack >= 0) {
				setScreen(6);
			}
			break;
		}
		// Help text pages; the title text id depends on the screen, and the body text is the next
		// id.
		case 14:
		case 15:
		case 16:
		case 17:
		case 43:
		case 44: {
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			int title = 61;
			if (screen == 15) {
				title = 66;
			} else if (screen == 16) {
				title = 64;
			} else if (screen == 17) {
				title = 68;
			} else if (screen == 43) {
				title = 70;
			} else if (screen == 44) {
				title = 72;
			}
			if (textLines == null) {
				wrapText(getText(title + 1), 160, 0);
			}
			menuCursor[screen] = drawMenu(gfx, title, 0, 0, menuCursor[screen], 0, 101);
			int lineY = 62 + textScroll;
			int line;
			for (line = 0; line < textLines.size(); line++) {
				if (lineY > 52 && lineY < 182) {
					drawCentered(gfx, (String) textLines.elementAt(line), 62 + 10 * line + textScroll, 62, 124, 0);
				}
				lineY += 10;
			}
			if (62 + 10 * line + textScroll > 184 && keyDown) {
				textScroll -= 10;
			}
			if (textScroll < 0 && keyUp) {
				textScroll += 10;
			}
			drawArrows(gfx, 0, 176, 200, textScroll < 0 ? 1 : 0, 62 + 10 * line + textScroll > 184 ? 1 : 0, 16, 65535);
			if (menuBack >= 0) {
				setScreen(5);
			}
			break;
		}
		// Interruption screen: resume restores music if it was on, adds the paused time and
		// returns to lastScreen.
		case 18:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			menuCursor[screen] = drawMenu(gfx, 142, 0, 1, menuCursor[screen], 106, 0);
			if (menuAction == 0) {
				if (musicWasOn) {
					startMusic();
				}
				pausedTotal += System.currentTimeMillis() - pauseStart;
				pauseStart = 0L;
				setScreen(lastScreen);
			}
			break;
		// Sound question: item 0 turns sound on, item 1 off, then the title splash follows.
		case 19:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			menuCursor[screen] = drawMenu(gfx, 146, 0, 2, menuCursor[screen], 100, 0);
			if (menuAction == 1) {
				soundMgr.setMusicEnabled(false);
				soundMgr.setSoundEnabled(false);
				soundOn = 0;
				setScreen(1);
				break;
			}
			if (menuAction == 0) {
				soundMgr.setMusicEnabled(true);
				soundMgr.setSoundEnabled(true);
				soundOn = 1;
				startMusic();
				setScreen(1);
			}
			break;
		// Name entry on a scrolling letter wheel.
		case 21: {
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			if (nameErrorUntil > now) {
				drawCentered(gfx, getText(149), 102, 0, 204, 1);
				break;
			}
			menuCursor[screen] = drawMenu(gfx, 136, 0, 0, menuCursor[screen], 100, 104);
			aimX = 88;
			aimY = 136;
			gfx.setColor(65535);
			gfx.fillArc(aimX - 12, aimY - 11, 20, 20, 0, 360);
			gfx.setColor(160);
			gfx.fillArc(aimX - 12 + 1, aimY - 11 + 1, 18, 18, 0, 360);
			for (int k = 0; k < GameData.LETTERS.length; k++) {
				if (-80 + (scrollX[k] >> 8) >= -8 && -80 + (scrollX[k] >> 8) <= 176) {
					drawText(gfx, GameData.LETTERS[k], -80 + (scrollX[k] >> 8) + 4, 128, 0, 204, 1);
				}
			}
			avatarSize = 48;
			if (actionLock == 0 && nameConfirmAt == 0L) {
				// A move also kicks the wheel: 5120 decays by a quarter per frame while a quarter
				// is applied, so the letters move about 5120 / 256 = 20 px, one letter spacing.
				if (keyLeft) {
					charIndex--;
					if (charIndex < 0) {
						charIndex += GameData.LETTERS.length;
					}
					spinVelocity += 5120;
					actionLock = 1;
				}
				if (keyRight) {
					charIndex++;
					if (charIndex >= GameData.LETTERS.length) {
						charIndex -= GameData.LETTERS.length;
					}
					spinVelocity -= 5120;
					actionLock = 1;
				}
				// OK or fire appends the current letter; beyond six letters it is ignored.
				if (keyOk || keyFire) {
					char[] letter = GameData.LETTERS[charIndex].toCharArray();
					if (typedLength < 6) {
						typedChars[typedLength] = letter[0];
						typedLength++;
					}
					actionLock = 1;
				}
				// Back or clear deletes the last letter.
				if (keyBack || keyClear) {
					if (typedLength < 6) {
						typedChars[typedLength] = ' ';
					}
					if (typedLength > 0) {
						typedLength--;
					}
					actionLock = 1;
				}
			}
			// Spin the letter wheel and wrap its positions.
			for (int k = 0; k < GameData.LETTERS.length; k++) {
				scrollX[k] += spinVelocity >> 2;
				if (scrollX[k] >= GameData.LETTERS.length * 20 << 8) {
					scrollX[k] -= GameData.LETTERS.length * 20 << 8;
				}
				if (scrollX[k] < 0) {
					scrollX[k] += GameData.LETTERS.length * 20 << 8;
				}
			}
			spinVelocity -= spinVelocity >> 2;
			char[] letter = GameData.LETTERS[charIndex].toCharArray();
			// The slot after the typed letters blinks the current letter, and shows a space while
			// confirmation is pending.
			if (typedLength < 6) {
				if ((frameTick & 7) >= 4 && nameConfirmAt <= 0L) {
					typedChars[typedLength] = letter[0];
				} else {
					typedChars[typedLength] = ' ';
				}
			}
			String name;
			// The name includes that slot, so it has typedLength + 1 characters until the buffer
			// is full.
			if (typedLength < 6) {
				name = String.valueOf(typedChars).substring(0, typedLength + 1);
			} else {
				name = String.valueOf(typedChars);
			}
			gfx.setColor(192);
			gfx.fillRect(58, 66, 60, GameData.NAME_BOX_HEIGHT + 2);
			gfx.setColor(128);
			gfx.fillRect(59, 67, 58, GameData.NAME_BOX_HEIGHT);
			drawText(gfx, name, 60, 68, 0, 204, 3);
			// Confirmed names are stored after a 2 s delay, then the table is shown with the new
			// row highlighted.
			if (nameConfirmAt > 0L) {
				if (now > nameConfirmAt) {
					insertHighScore(name, scores[4]);
					fromNameEntry = true;
					resumeFlag = true;
					syncRecord(RECORD_SAVE);
					setScreen(3);
					nameConfirmAt = 0L;
				}
				break;
			}
			// The soft key confirms when at least one letter was typed, otherwise shows an error
			// for 2 s.
			if (menuBack >= 0) {
				if (name.compareTo(" ") != 0 && name != "" && typedLength != 0) {
					nameConfirmAt = now + 2000L;
					break;
				}
				nameErrorUntil = now + 2000L;
			}
			break;
		}
		// Save screen: continue without saving or save. After a save the confirmation waits for
		// fire or OK.
		case 22:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			if (saveConfirmUntil > 0L) {
				menuCursor[screen] = drawMenu(gfx, 137, 0, 0, menuCursor[screen], 102, 0);
				drawCentered(gfx, getText(141), 102, 0, 204, 1);
				if (!keyFire && !keyOk || actionLock != 0) {
					break;
				}
				if (advanceAfterSave) {
					advanceAfterSave = false;
					saveConfirmUntil = 0L;
					if (stageIndex == 0) {
						mapPauseEnabled = true;
						setScreen(9);
					} else {
						loadLevel();
						setScreen(2);
					}
				} else {
					saveConfirmUntil = 0L;
					pausedFromMap = false;
					fromPauseMenu = false;
					setScreen(9);
				}
				actionLock = 1;
				keyConsumed = 1;
				break;
			}
			menuCursor[screen] = drawMenu(gfx, 137, 0, 2, menuCursor[screen], 100, 0);
			if (confirmFlag) {
				drawParagraph(gfx, 140, 51);
			}
			if (menuAction == 0) {
				confirmFlag = false;
				if (stageIndex == 0) {
					mapPauseEnabled = true;
					setScreen(9);
				} else {
					loadLevel();
					setScreen(2);
				}
			}
			if (menuAction == 1) {
				// With a save already present, the first press only asks for confirmation.
				if (gameStarted == 1 && !confirmFlag) {
					confirmFlag = true;
					actionLock = 1;
					break;
				}
				gameStarted = 1;
				int clearedCount = 0;
				// unlockedCount is raised to the number of cleared organs over the four worlds,
				// never lowered here.
				for (int w = 0; w < 4; w++) {
					for (int n = 0; n < GameData.WORLD_ORGANS[w].length; n++) {
						if (cleared[GameData.WORLD_ORGANS[w][n]] == 1) {
							clearedCount++;
						}
					}
				}
				if (clearedCount > unlockedCount) {
					unlockedCount = clearedCount;
				}
				resumeFlag = false;
				syncRecord(RECORD_SAVE);
				saveConfirmUntil = System.currentTimeMillis() + 2000L;
				confirmFlag = false;
				actionLock = 1;
			}
			break;
		// Buy screen. The menu background is dropped to make room for the buy image and reloaded
		// when Back returns to the main menu.
		case 24: {
			int reloadMenuBg = 0;
			if (buyScreenImg == null) {
				try {
					if (menuBgImg != null) {
						menuBgImg = null;
						reloadMenuBg = 1;
					}
					buyScreenImg = Image.createImage("/sbuygame.png");
				} catch (Exception e1) {
				}
			}
			if (buyScreenImg != null) {
				gfx.drawImage(buyScreenImg, 0, 0, 0);
			}
			if (buyOpen) {
				menuCursor[screen] = drawMenu(gfx, -1, 0, 0, menuCursor[screen], 161, 37);
			} else {
				menuCursor[screen] = drawMenu(gfx, -1, 0, 0, menuCursor[screen], 161, 162);
			}
			if (textLines == null) {
				if (buyMenu) {
					wrapText(getText(160), 172, 1);
				} else {
					wrapText(getText(159), 172, 1);
				}
			}
			// When reached by quitting, the text is hidden and the screen moves to the closing
			// logo after the deadline.
			if (exitDeadline > 0L) {
				if (System.currentTimeMillis() > exitDeadline) {
					screen = 20;
					autoScreenDeadline = System.currentTimeMillis() + 2000L;
				}
			} else {
				for (int line = 0; line < textLines.size(); line++) {
					drawCentered(gfx, (String) textLines.elementAt(line), 4 + line * (GameData.FONT_HEIGHTS[1] + 2), 0,
							204, 1);
				}
			}
			// Fire or OK opens the buy link and ends the application.
			if ((keyFire || keyOk) && actionLock == 0) {
				if (buyMenu) {
					openBuyUrl();
					Genetix.instance.notifyDestroyed();
				} else if (exitDeadline > 0L) {
					exitDeadline = 0L;
					actionLock = 1;
					openBuyUrl();
					Genetix.instance.notifyDestroyed();
				} else {
					openBuyUrl();
					Genetix.instance.notifyDestroyed();
				}
			}
			if (menuBack >= 0) {
				if (buyOpen) {
					buyScreenImg = null;
					if (reloadMenuBg != 0) {
						try {
							menuBgImg = Image.createImage("/menubg2.png");
						} catch (Exception e1) {
						}
					}
					setScreen(6);
					buyOpen = false;
					break;
				}
				screen = 20;
				autoScreenDeadline = System.currentTimeMillis() + 2000L;
			}
			break;
		}
		// Second logo, then the loading screen.
		case 36:
			if (licensorLogoImg == null) {
				try {
					licensorLogoImg = Image.createImage("/marvel.png");
				} catch (Exception e1) {
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
			g.drawImage(licensorLogoImg, 176 - licensorLogoImg.getWidth() >> 1,
					204 - licensorLogoImg.getHeight() >> 1, 0);
			if (System.currentTimeMillis() > autoScreenDeadline) {
				licensorLogoImg = null;
				publisherLogoImg = null;
				screen = 0;
			}
			break;
		// Tutorial: pages are overlay ids 9 to 17 with their head images; fire turns the page, and
		// after the last one or on the soft key the map follows.
		case 37: {
			int[] heads = { 3, 2, 1, 2, 1, 2, 1, 3, 0 };
			int[] pages = { 9, 10, 11, 12, 13, 14, 15, 16, 17 };
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			drawBubbles(gfx, 133, 60, 22, 0);
			menuCursor[screen] = drawMenu(gfx, -1, 0, 0, menuCursor[screen], 102, 162);
			overlayId = pages[tutorialPage];
			headIndex = heads[tutorialPage];
			drawOverlay(gfx);
			if ((keyFire || keyOk) && actionLock == 0) {
				actionLock = 1;
				textLines = null;
				tutorialPage++;
				if (tutorialPage >= heads.length) {
					setScreen(9);
				}
			}
			if (keySoft && actionLock == 0) {
				actionLock = 1;
				setScreen(9);
			}
			break;
		}
		// Demo prompt: fire opens the buy link and ends; the soft key goes back to the menu or the
		// closing logo.
		case 38:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			if (demoFromMenu) {
				menuCursor[screen] = drawMenu(gfx, -1, 0, 0, menuCursor[screen], 38, 37);
			} else {
				menuCursor[screen] = drawMenu(gfx, -1, 0, 0, menuCursor[screen], 38, 103);
			}
			drawParagraph(gfx, 193, 18);
			if ((keyFire || keyOk) && actionLock == 0) {
				openBuyUrl();
				Genetix.instance.notifyDestroyed();
			}
			if (keySoft && actionLock == 0) {
				if (demoFromMenu) {
					setScreen(6);
					demoFromMenu = false;
				} else {
					setScreen(20);
				}
				autoScreenDeadline = System.currentTimeMillis() + 2000L;
			}
			break;
		// Level select over unlocked organs, at most six rows at a time.
		case 39: {
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			int available;
			int rows;
			if ((available = unlockedCount) < 6) {
				rows = available;
			} else {
				rows = 6;
			}
			int previous = menuCursor[screen];
			menuCursor[screen] = drawMenu(gfx, 194, levelListOffset, rows, menuCursor[screen], 100, 101);
			// Scroll the list when the cursor wraps past either end.
			if (previous == 0 && menuCursor[screen] == rows - 1) {
				// Example with 8 organs and 6 rows: pressing up on row 0 at offset 0 jumps to
				// offset 2 with the cursor on row 5; at a higher offset the list scrolls up by
				// one.
				if (levelListOffset == 0) {
					levelListOffset = available - rows;
					menuCursor[screen] = rows - 1;
				} else {
					levelListOffset--;
					menuCursor[screen] = 0;
				}
			} else if (previous == rows - 1 && menuCursor[screen] == 0) {
				// Pressing down on the last row scrolls down, wrapping to the top once the list
				// end is passed.
				levelListOffset++;
				if (levelListOffset + rows > available) {
					levelListOffset = 0;
					menuCursor[screen] = 0;
				} else {
					menuCursor[screen] = rows - 1;
				}
			}
			if ((keyFire || keyOk) && actionLock == 0) {
				actionLock = 1;
				// The list row is converted to world and node by counting organs across worlds in
				// order; after the match remaining is below -1, so later worlds do not overwrite
				// it.
				int remaining = menuCursor[screen] + levelListOffset;
				for (int w = 0; w < 4; w++) {
					for (int n = 0; n < GameData.WORLD_ORGANS[w].length; n++) {
						if (--remaining == -1) {
							organIndex = GameData.WORLD_ORGANS[w][n];
							worldIndex = w;
							nodeIndex = n;
							break;
						}
					}
				}
				// Free play starts the organ from stage 0 with fresh scores and two spare lives.
				stageIndex = 0;
				freePlay = true;
				bodyMapImg = null;
				for (int k = 0; k < 4; k++) {
					scores[k] = 0;
					scoreDelta[k] = 0;
				}
				scoreDelta[4] = 0;
				lives = 2;
				scores[4] = 0;
				setScreen(9);
			}
			if (keySoft && actionLock == 0) {
				actionLock = 1;
				setScreen(12);
			}
			if (rows > 1) {
				drawArrows(gfx, 0, 176, 200, 1, 1, 16, 65535);
			}
			break;
		}
		// Language picker: the hovered row sets languageIndex, and the select label shows that
		// language's word.
		case 40:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			menuCursor[screen] = drawMenu(gfx, -2, 0, menuCount, menuCursor[screen], menuCursor[screen] + 1,
					menuCursor[screen] + 1);
			languageIndex = LANGUAGE_CODES[menuCursor[screen]];
			if (keyFire || keyOk) {
				loadLanguage("language", languageIndex);
				loadBuySettings();
				actionLock = 1;
				setScreen(19);
			}
			if (keySoft) {
				setScreen(20);
				autoScreenDeadline = System.currentTimeMillis() + 2000L;
			}
			break;
		// Reset confirmation: fire restores the default table, clears progress and saves.
		case 41:
			drawBackground(gfx);
			drawBioCells(gfx, 6);
			drawRopes(gfx);
			menuCursor[screen] = drawMenu(gfx, 59, 0, 0, menuCursor[screen], 38, 37);
			drawParagraph(gfx, 60, 68);
			if ((keyFire || keyOk) && actionLock == 0) {
				for (int k = 0; k < GameData.HISCORE_NAMES.length; k++) {
					GameData.HISCORE_NAMES[k] = GameData.DEFAULT_NAMES[k];
					GameData.HISCORE_VALUES[k] = GameData.DEFAULT_SCORES[k];
				}
				for (int k = 0; k < cleared.length; k++) {
					cleared[k] = 0;
				}
				unlockedCount = 0;
				gameStarted = 0;
				resumeFlag = false;
				syncRecord(RECORD_SAVE);
				setScreen(8);
			}
			if (keySoft && actionLock == 0) {
				setScreen(8);
			}
			break;
		default:
			break;
		}
		// Counts play frames after the logo and loading screens, stopping at 1.
		if (screen != 0 && screen != 11 && screen != 20 && screen != 36 && frameCounter <= 0) {
			frameCounter++;
		}
		// All one-press guards reopen once no key is held.
		if (lastKeyCode == 0) {
			actionLock = 0;
			touchLock = 0;
		}
		frameTick++;
	}

	/**
	 * 75 frames of flash, each raising scoreMultiplier in drawAvatar.
	 */
	private static void startFlash() {
		flashTimer = 75L;
	}

	/**
	 * Draws wrapped text centred from y and returns the y below its last line. Lines are wrapped
	 * once and reused until textLines is cleared.
	 */
	private int drawParagraph(Graphics graphics, int textId, int y) {
		int lineHeight = GameData.FONT_HEIGHTS[1] + 2;
		if (textLines == null) {
			wrapText(getText(textId), 172, 1);
		}
		int line;
		for (line = 0; line < textLines.size(); line++) {
			drawCentered(graphics, (String) textLines.elementAt(line), y + lineHeight * line, 0, 204, 1);
		}
		return y + lineHeight * line;
	}

	/**
	 * Worlds 0 and 2 use one path sheet, worlds 1 and 3 the other.
	 */
	private static void loadPathsImage() {
		pathsImg = null;
		try {
			if (worldIndex != 0 && worldIndex != 2) {
				pathsImg = Image.createImage("/paths2.png");
			} else {
				pathsImg = Image.createImage("/paths.png");
			}
		} catch (IOException e1) {
			System.out.println("error " + e1.toString());
		}
	}

	/**
	 * Frees the head images and loads the map for the current world, reloading only when the world
	 * changed or the map was dropped.
	 */
	private static void loadBodyMap() {
		titleImg = null;
		for (int k = 0; k < 4; k++) {
			headImgs[k] = null;
		}
		if (worldIndex != lastWorld) {
			bodyMapImg = null;
		}
		lastWorld = worldIndex;
		if (bodyMapImg == null) {
			try {
				bodyMapImg = Image.createImage("/bodymap" + worldIndex + ".png");
				organsImg = Image.createImage("/organs.png");
			} catch (Exception e1) {
			}
		}
	}

	private static void loadTitle() {
		bodyMapImg = null;
		menuBgImg = null;
		if (titleImg == null) {
			try {
				titleImg = Image.createImage("/title.png");
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Reloads menu images and drops play and map images; the back buffer is released too.
	 */
	private void loadMenuImages() {
		backBuffer = null;
		try {
			menuBgImg = Image.createImage("/menubg2.png");
			bioCellImgs[3] = Image.createImage("/biocell3.png");
		} catch (Exception e1) {
		}
		titleImg = null;
		bodyMapImg = null;
		organsImg = null;
	}

	/**
	 * Opens the story sequence for the current organ and trigger: 0 only on stage 0, 255 only on
	 * the last stage. Returns false in free play, when no row matches or when the overlay is
	 * refused.
	 */
	private boolean startLevelMessage(int trigger) {
		if (freePlay) {
			return false;
		}
		msgIndex = 0;
		headIndex = 0;
		for (int row = 0; row < GameData.LEVEL_MESSAGES.length; row++) {
			if (organIndex == GameData.LEVEL_MESSAGES[row][0] && trigger == GameData.LEVEL_MESSAGES[row][1]
					&& (trigger != 0 || stageIndex <= 0)
					&& (trigger != 255 || stageIndex >= GameData.ORGAN_STAGES[organIndex].length - 1)) {
				if (!showOverlay(GameData.LEVEL_MESSAGES[row][3], 0, 0)) {
					return false;
				}
				// The first id/head pair sits at columns 3 and 4, so msgIndex starts at 3.
				headIndex = GameData.LEVEL_MESSAGES[row][4];
				msgIndex = 3;
				msgRow = row;
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the overlay box with its head image and scrolls its text; the box slides in, waits,
	 * then slides out and closes. Hints are hidden while hints are off.
	 */
	private void drawOverlay(Graphics graphics) {
		int lines = 5;
		if (hintsOn == 0 && overlayId <= 8) {
			return;
		}
		// Only one head image is kept; the others are dropped before loading it.
		if (headImgs[headIndex] == null) {
			for (int k = 0; k < 4; k++) {
				headImgs[k] = null;
			}
			try {
				headImgs[headIndex] = Image.createImage("/head" + headIndex + ".png");
			} catch (IOException e1) {
			}
		}
		int headTop = (headImgs[headIndex].getHeight() >> 2) * 3;
		int headQuarter = headImgs[headIndex].getHeight() >> 2;
		floatTimer = 600 + random(450);
		int textIndex = overlayId - 1;
		if (textLines == null) {
			textScroll = 0;
			wrapText(getText(GameData.OVERLAY_TEXT[textIndex]), 161, 4);
		}
		// Up to five lines fit; shorter text shrinks the box to lines + 1 rows of 8 px.
		if (textLines.size() < 5) {
			lines = textLines.size() + 1;
		}
		int boxHeight = 8 * lines + 4;
		if (overlayId == 1) {
			overlayAnchorY = cellY[0][0];
		}
		int baseY;
		// The box avoids what it refers to; tutorial pages and story ids use fixed positions.
		if (overlayAnchorY > 102) {
			baseY = 40;
		} else {
			baseY = 102;
		}
		if (screen == 37) {
			baseY = 68;
			boxHeight = 8 * (textLines.size() + 1) + 4;
		} else if (overlayId > 8) {
			baseY = 34;
		}
		int targetY = baseY + headTop;
		int y;
		// Stage 0 starts below the screen; stage 1 halves the offset each frame, easing in.
		if (overlayStage == 0) {
			panelPos = 204 - targetY << 8;
			overlayStage = 1;
			y = 204;
		} else if (overlayStage == 1) {
			panelPos -= panelPos - targetY >> 1;
			y = targetY + (panelPos >> 8);
		} else {
			// Stage 2 grows the offset by half each frame, accelerating upward, with a minimum
			// push so it cannot stall.
			if (panelPos - targetY < 8) {
				panelPos = targetY + 1024;
			}
			panelPos += panelPos - targetY >> 1;
			if ((y = targetY - (panelPos >> 8)) < -boxHeight) {
				// Closing the first hint starts the level intro and a 75-frame cooldown. Every
				// close ends the pause and slides the soft-key labels in again.
				if (overlayId == 1) {
					messageType = 0;
					showMessage(4, 3000L, 2);
					overlayCooldown = 75L;
					overlayId = 0;
					pausedTotal += System.currentTimeMillis() - pauseStart;
					pauseStart = 0L;
				} else {
					overlayId = 0;
					pausedTotal += System.currentTimeMillis() - pauseStart;
					pauseStart = 0L;
				}
				msgState = 1;
				msgOffset = GameData.FONT_HEIGHTS[1];
				return;
			}
		}
		// Frame lines and the box: a lighter border under a darker fill, with cut corners drawn as
		// diagonals.
		graphics.setColor(57597);
		for (int k = 0; k < 9; k++) {
			graphics.fillRect(0, y - 3 + boxHeight + 2 + k, 58 - k + 1, 1);
			graphics.fillRect(118 + k - 1, y - 2 - k - headQuarter, 58, 1);
		}
		graphics.setColor(3906);
		for (int k = 0; k < 8; k++) {
			graphics.fillRect(0, y - 3 + boxHeight + 2 + k, 58 - k, 1);
			graphics.fillRect(118 + k, y - 2 - k - headQuarter, 58, 1);
		}
		graphics.setColor(3906);
		graphics.fillRect(0, y - 3 - headQuarter, 176, boxHeight + 2 + headQuarter);
		graphics.setColor(57597);
		graphics.fillRect(0, y - 3 - headQuarter, 168, 1);
		graphics.drawLine(168, y - 3 - headQuarter, 176, y - 3 - headQuarter + 8);
		graphics.fillRect(8, y - 3 + boxHeight + 2, 176, 1);
		graphics.drawLine(0, y - 3 + boxHeight + 2 - 8, 8, y - 3 + boxHeight + 2);
		graphics.drawImage(headImgs[headIndex], 4, y - 3 - headTop - headQuarter, 0);
		drawText(gfx, getText(123 + headIndex), 4 + headImgs[headIndex].getWidth() + 7, y - 3 - 10, 0, 204, 4);
		int lineY = y + textScroll;
		int line;
		for (line = 0; line < textLines.size(); line++) {
			if (lineY > y - 8 && lineY < y + boxHeight - 8 - 2) {
				drawText(graphics, (String) textLines.elementAt(line), 7, y + 8 * line + textScroll + 2, y,
						boxHeight - 8 - 2, 4);
			}
			lineY += 8;
		}
		drawArrows(gfx, 7, 165, y + boxHeight - 2, textScroll < 0 ? 1 : 0,
				8 * line + 8 + textScroll + 4 > boxHeight ? 1 : 0, 8, 57587);
		// Arrows and 2 px scrolling appear when the text is taller than the box.
		if (8 * line + 8 + textScroll + 4 > boxHeight && keyDown) {
			textScroll -= 2;
		}
		if (textScroll < 0 && keyUp) {
			textScroll += 2;
		}
	}

	/**
	 * Clears per-stage scores and moves on. After an organ's last stage it is marked cleared and
	 * the next organ of the world follows; after the last organ the next world, wrapping from
	 * world 3 to 0 with a fresh map.
	 */
	private static void advanceStage() {
		for (int k = 0; k < 4; k++) {
			scores[k] = 0;
			scoreDelta[k] = 0;
		}
		scoreDelta[4] = 0;
		stageIndex++;
		if (stageIndex >= GameData.ORGAN_STAGES[organIndex].length) {
			nodeIndex++;
			if (nodeIndex >= GameData.WORLD_ORGANS[worldIndex].length) {
				nodeIndex = 0;
				worldIndex++;
				if (worldIndex >= 4) {
					worldIndex = 0;
				}
				bodyMapImg = null;
			}
			cleared[organIndex] = 1;
			organIndex = GameData.WORLD_ORGANS[worldIndex][nodeIndex];
			stageIndex = 0;
			if (organIndex >= GameData.ORGAN_STAGES.length) {
				organIndex = 0;
			}
		}
	}

	/**
	 * Switches screen and resets per-screen state: highlight bar, reveal, bubbles, overlay stage
	 * and wrapped text. actionLock is set so the key that caused the switch does not act again.
	 */
	private void setScreen(int newScreen) {
		screen = newScreen;
		if (screen == 4 || screen == 10 || screen == 23) {
			menuCursor[screen] = 0;
		}
		// The save screen opens on the Save item.
		if (screen == 22) {
			menuCursor[screen] = 1;
		}
		// Entering play builds the background, stops music and slides in the soft-key labels.
		if (screen == 2) {
			avatarSize = 34;
			stopMusic();
			textScroll = 0;
			buildBackground();
			if (messageType == 4) {
				messageTimer = 45L;
			}
			msgState = 1;
			msgOffset = GameData.FONT_HEIGHTS[1];
		}
		barFill = 0;
		actionLock = 1;
		if (screen == 1) {
			splashEnd = now + 3000L;
			aimX = 24;
			aimY = 192;
		}
		revealY = 0;
		int offset = 0;
		for (int k = 0; k < bubbleOffsets[0].length; k++) {
			bubbleOffsets[0][k] = offset;
			bubbleOffsets[1][k] = offset;
			offset += 4;
		}
		overlayStage = 0;
		textLines = null;
		if (screen == 6) {
			startMusic();
		}
	}

	/**
	 * Builds the play back buffer: menu images and fonts are dropped and memory collected first,
	 * then the world image is tiled into 2x2 quadrants of 88x102 and route tiles are drawn over
	 * it.
	 */
	private void buildBackground() {
		menuBgImg = null;
		bioCellImgs[3] = null;
		bodyMapImg = null;
		for (int k = 0; k < 4; k++) {
			headImgs[k] = null;
			bioCellImgs[k] = null;
		}
		for (int k = 0; k < fontImgs.length; k++) {
			fontImgs[k] = null;
		}
		organsImg = null;
		System.gc();
		try {
			backBuffer = Image.createImage(176, 204);
			bgImgs[0] = Image.createImage("/bg0" + worldIndex + ".png");
		} catch (Exception e1) {
		}
		Graphics graphics = backBuffer.getGraphics();
		graphics.drawImage(bgImgs[0], 0, 0, 0);
		graphics.drawImage(bgImgs[0], 88, 0, 0);
		graphics.drawImage(bgImgs[0], 0, 102, 0);
		graphics.drawImage(bgImgs[0], 88, 102, 0);
		bgImgs[0] = null;
		loadPathsImage();
		for (int r = 0; r < routeCount; r++) {
			// TILE_FRAMES holds four ints per frame: source x, source y, width and height; each
			// tile is clipped to its frame.
			for (int t = 0; t < routeTileCount[r]; t += 4) {
				graphics.setClip(routeTiles[r][t + 1], routeTiles[r][t + 2],
						GameData.TILE_FRAMES[(routeTiles[r][t] << 2) + 2], GameData.TILE_FRAMES[(routeTiles[r][t] << 2) + 3]);
				graphics.drawImage(pathsImg, routeTiles[r][t + 1] - GameData.TILE_FRAMES[routeTiles[r][t] << 2],
						routeTiles[r][t + 2] - GameData.TILE_FRAMES[(routeTiles[r][t] << 2) + 1], 0);
			}
		}
		graphics.setClip(0, 0, 176, 204);
		// The path sheet is only needed while building, so it is dropped and play images loaded in
		// its place.
		pathsImg = null;
		try {
			avatarImg = Image.createImage("/avatar.png");
			cellsImg = Image.createImage("/cells.png");
			loadFonts();
		} catch (Exception e1) {
		}
	}

	/**
	 * Animated ropes: every point relaxes one px per frame toward the rest height and darkens,
	 * while one point per frame is reset to its original height and bright colour, giving a
	 * travelling wave.
	 */
	private static void drawRopes(Graphics graphics) {
		int restY = GameData.ROPE_POINTS[1];
		for (int k = 0; k < GameData.ROPE_CURRENT.length - 2; k += 2) {
			graphics.setColor((GameData.ROPE_COLORS[k] & 0xffff) - 8224);
			graphics.drawLine(GameData.ROPE_CURRENT[k], GameData.ROPE_CURRENT[k + 1] - 1, GameData.ROPE_CURRENT[k + 2],
					GameData.ROPE_CURRENT[k + 3] - 1);
			graphics.drawLine(GameData.ROPE_CURRENT[k], GameData.ROPE_CURRENT[k + 1] + 1, GameData.ROPE_CURRENT[k + 2],
					GameData.ROPE_CURRENT[k + 3] + 1);
			graphics.setColor(GameData.ROPE_COLORS[k]);
			graphics.drawLine(GameData.ROPE_CURRENT[k], GameData.ROPE_CURRENT[k + 1], GameData.ROPE_CURRENT[k + 2],
					GameData.ROPE_CURRENT[k + 3]);
			if (GameData.ROPE_CURRENT[k + 1] > restY) {
				GameData.ROPE_CURRENT[k + 1]--;
			}
			if (GameData.ROPE_CURRENT[k + 1] < restY) {
				GameData.ROPE_CURRENT[k + 1]++;
			}
			GameData.ROPE_COLORS[k] -= 66822;
		}
		if (ropeStep < GameData.ROPE_CURRENT.length) {
			GameData.ROPE_CURRENT[ropeStep + 1] = GameData.ROPE_POINTS[ropeStep + 1];
			GameData.ROPE_COLORS[ropeStep] = 4251903;
		}
		ropeStep += 2;
		if (ropeStep > 50) {
			ropeStep = 0;
		}
	}

	/**
	 * Draws a column of count strips, each 3 px high, cycling through eight source offsets. Each
	 * strip rises 1 px per frame, row 1 every other frame, and restarts at count * 5 when it
	 * passes the top.
	 */
	private static void drawBubbles(Graphics graphics, int x, int y, int count, int row) {
		int frame = 0;
		int[] frames = { 295, 8, 295, 12, 295, 16, 295, 20, 295, 24, 295, 26, 295, 31, 295, 35 };
		if (organsImg == null) {
			try {
				organsImg = Image.createImage("/organs.png");
			} catch (IOException e1) {
			}
		}
		for (int k = 0; k < count; k++) {
			graphics.setClip(x, y + bubbleOffsets[row][k], 24, 3);
			graphics.drawImage(organsImg, x - frames[frame << 1], y - frames[(frame << 1) + 1] + bubbleOffsets[row][k], 0);
			frame++;
			frame &= 7;
			if (row == 1) {
				if ((frameTick & 1) == 1) {
					bubbleOffsets[row][k]--;
				}
			} else {
				bubbleOffsets[row][k]--;
			}
			if (bubbleOffsets[row][k] < 0) {
				bubbleOffsets[row][k] = count * 5;
			}
		}
		graphics.setClip(0, 0, 176, 204);
	}

	/**
	 * Uses the first free slot; with all four in use nothing spawns. New power-ups start at the
	 * right edge at y 25 to 177.
	 */
	private static void spawnPowerUp() {
		for (int k = 0; k < 4; k++) {
			if (floatState[k] == 0) {
				floatX[k] = 176;
				floatY[k] = random(153) + 25;
				floatState[k] = 1;
				return;
			}
		}
	}

	/**
	 * Power-ups drift left one px every other frame unless an overlay is open, bob up and down and
	 * burst when collected.
	 */
	private void drawPowerUps(Graphics graphics) {
		int[] bob = { -1, 0, 1, 0, -1, 0, 1, 0 };
		for (int k = 0; k < 4; k++) {
			if (floatState[k] > 0) {
				if ((frameTick & 1) == 1 && overlayId == 0) {
					floatX[k]--;
				}
				if (floatX[k] < -30) {
					floatState[k] = 0;
				}
				if (floatX[k] < 156 && hintShown[6] == 0) {
					showOverlay(6, floatX[k] + 6, floatY[k] + 6);
				}
				// Floating frames cycle through four groups (0, 4, 8, 12) every four frames; burst
				// states 2 to 5 use groups 16 to 28, advance every other frame and free the slot
				// after state 5.
				int frame = (frameTick & 0xf) >> 2 << 2;
				if (floatState[k] > 1) {
					frame = 16 + (floatState[k] - 2 << 2);
					if ((frameTick & 1) == 0) {
						floatState[k]++;
						if (floatState[k] == 6) {
							floatState[k] = 0;
						}
					}
				}
				graphics.setClip(floatX[k], floatY[k] + bob[frame >> 2], GameData.POWERUP_FRAMES[frame + 2],
						GameData.POWERUP_FRAMES[frame + 3]);
				graphics.drawImage(powerUpImg, floatX[k] - GameData.POWERUP_FRAMES[frame],
						floatY[k] - GameData.POWERUP_FRAMES[frame + 1] + bob[frame >> 2], 0);
				int width = GameData.POWERUP_FRAMES[2];
				int height = GameData.POWERUP_FRAMES[3];
				// Collected when the aim point lies within 10 px of the box and the power-up is
				// still floating.
				if (floatX[k] + width + 10 >= aimX && floatX[k] - 10 <= aimX && floatY[k] + height + 10 >= aimY
						&& floatY[k] - 10 <= aimY && floatState[k] == 1) {
					floatState[k] = 2;
					applyPowerUp(sideIndex, floatX[k], floatY[k]);
					playSound(-1);
				}
			}
		}
		graphics.setClip(0, 0, 176, 204);
	}

	/**
	 * Menu screens drop play images and draw the menu background; play draws the prepared back
	 * buffer.
	 */
	private void drawBackground(Graphics graphics) {
		if (screen != 2) {
			pathsImg = null;
			cellsImg = null;
			bgImgs[0] = null;
			if (menuBgImg == null) {
				loadMenuImages();
			}
			graphics.drawImage(menuBgImg, 0, 0, 0);
			return;
		}
		graphics.drawImage(backBuffer, 0, 0, 0);
	}

	/**
	 * Draws lives, the remaining-cell gauge, soft-key labels and the centre banner, then updates
	 * speed and power-up timers. Banners and timers are skipped while an overlay is open.
	 */
	private void drawHud(Graphics graphics) {
		int fill = 0;
		if (lives > 4) {
			lives = 4;
		}
		// Lives are right-aligned 19 px apart: 2 lives start at x 176 - 38 - 4 = 134.
		int livesX = 176 - 19 * lives - 4;
		drawPopups(graphics);
		if (overlayCooldown > 0L) {
			overlayCooldown -= 1L;
		}
		if (messageType == 0) {
			// With no cells left the stage-cleared banner starts.
			if (cellsRemaining == 0) {
				showMessage(2, 3000L, 1);
			}
			if (lastRemaining != cellsRemaining) {
				syringeBlink = 20;
				lastRemaining = cellsRemaining;
			}
		}
		for (int k = 0; k < lives; k++) {
			graphics.setClip(livesX + k * 19, 4, 18, 12);
			graphics.drawImage(livesImg, livesX + k * 19, 4, 0);
		}
		// Gauge of 13 segments: fill = remaining * 13 / total, at least 1 while any remain; 3 of
		// 40 gives 0, raised to 1.
		if (cellsRemaining > 0 && (fill = cellsRemaining * 13 / cellsTotal) == 0) {
			fill = 1;
		}
		int segment;
		// The first 13 - fill segments come from the image shifted 4 px and blink; the last fill
		// segments come from the unshifted image.
		for (segment = 0; segment < 13 - fill; segment++) {
			graphics.setClip(10 + segment * 4 + 4, 5, 4, 9);
			if ((syringeBlink & 1) == 0) {
				graphics.drawImage(syringeFillImg, 10 + segment * 4 + 4 - 4, 5, 0);
			}
		}
		for (; segment < 13; segment++) {
			graphics.setClip(10 + segment * 4 + 4, 5, 4, 9);
			graphics.drawImage(syringeFillImg, 10 + segment * 4 + 4, 5, 0);
		}
		graphics.setClip(0, 0, 176, 204);
		graphics.drawImage(syringeImg, 4, 2, 0);
		if (syringeBlink > 0) {
			syringeBlink--;
		}
		if (msgState > 0) {
			int barY = 204 - GameData.FONT_HEIGHTS[1];
			if (overlayId > 0) {
				graphics.setColor(57597);
				graphics.fillRect(176 - textWidth(getText(102), 3) - 4, barY + msgOffset - 1 - 1,
						textWidth(getText(102), 3) + 3, 20);
				graphics.setColor(3906);
				graphics.fillRect(176 - textWidth(getText(102), 3) - 3, barY + msgOffset - 1,
						textWidth(getText(102), 3) + 2, 20);
				drawText(graphics, getText(102), 176 - textWidth(getText(102), 3) - 2, barY + msgOffset, barY, 204, 3);
			} else {
				graphics.setColor(57597);
				graphics.fillRect(176 - textWidth(getText(129), 3) - 4, barY + msgOffset - 1 - 1,
						textWidth(getText(129), 3) + 3, 20);
				graphics.setColor(3906);
				graphics.fillRect(176 - textWidth(getText(129), 3) - 3, barY + msgOffset - 1,
						textWidth(getText(129), 3) + 2, 20);
				drawText(graphics, getText(129), 176 - textWidth(getText(129), 3) - 2, barY + msgOffset, barY, 204, 3);
			}
			graphics.setColor(57597);
			graphics.fillRect(0, barY + msgOffset - 1 - 1, textWidth(getText(128), 3) + 3, 20);
			graphics.setColor(3906);
			graphics.fillRect(0, barY + msgOffset - 1, textWidth(getText(128), 3) + 2, 20);
			drawText(graphics, getText(128), 2, barY + msgOffset, barY, 204, 3);
		}
		// Slide the soft-key labels in, hold them, then slide them out.
		for (int pass = 0; pass < 2; pass++) {
			// Two passes per frame, so labels move 2 px a frame; at 40 an open overlay keeps them
			// shown by leaving drawHud.
			if (msgState > 0) {
				if (msgState < 40) {
					if (msgOffset > 0) {
						msgOffset--;
					}
				} else if (msgState == 40) {
					if (overlayId != 0) {
						return;
					}
					msgState++;
				} else if (msgOffset < GameData.FONT_HEIGHTS[1] + 2) {
					msgOffset++;
				}
				msgState++;
				if (msgState >= 60) {
					msgState = 0;
				}
			}
		}
		if (overlayId > 0) {
			return;
		}
		if (messageType > 0) {
			graphics.setColor(24576);
			// Level intro in three parts by remaining frames: organ name above 30, then the stage
			// number, then the final text below 15; each change restarts the bar.
			if (messageType == 4) {
				if (messageFade >= 60 || messagePhase == 0) {
					if (messageTimer <= 30L && messagePhase != 0) {
						if (messageTimer < 15L && messagePhase != 1) {
							if (messagePhase != 3) {
								messagePhase = 3;
								messageFade = 4;
								msgText = getText(119 + messageType - 1);
							}
						} else {
							if (messagePhase != 2) {
								messagePhase = 2;
								messageFade = 4;
							}
							msgText = getText(134) + " " + (stageIndex + 1);
						}
					} else {
						msgText = getText(77 + organIndex);
						if (messagePhase != 1) {
							messagePhase = 1;
							messageFade = 4;
						}
					}
				}
			} else {
				msgText = getText(119 + messageType - 1);
			}
			gfx.setClip(0, 0, 176, 204);
			gfx.setColor(16777215 - messageFade * 263169);
			// The bar widens 4 px per fade step, to 240 px at full fade, with two shades.
			gfx.fillRect(88 - messageFade * 2, 102 + (GameData.FONT_HEIGHTS[1] >> 1) - (messageFade >> 2), messageFade * 4,
					messageFade >> 1);
			gfx.setColor(16777215 - messageFade * 197377);
			gfx.fillRect(88 - messageFade * 2, 102 + (GameData.FONT_HEIGHTS[1] >> 1) - (messageFade >> 3), messageFade * 4,
					messageFade >> 2);
			if (messageFade < 60) {
				messageFade += fadeSpeed;
				if (messageFade >= 60) {
					messageFade = 60;
				}
			}
			drawCentered(graphics, msgText, 102, 0, 204, 1);
			// When the banner ends: game over opens the results overlay, stage clear runs end text
			// or results, chain end costs a life and offers a retry or ends the game.
			if (messageTimer == 0L) {
				switch (messageType) {
				case 1:
					if (demoMode) {
						setScreen(38);
					} else {
						nextTickAt = 0L;
						tickCount = 0;
						overlayId = 0;
						showOverlay(37, 0, 0);
						headIndex = 2;
					}
					messageType = 0;
					break;
				case 2:
					if (demoMode) {
						setScreen(38);
					} else if (!startLevelMessage(255)) {
						nextTickAt = 0L;
						tickCount = 0;
						setScreen(7);
					}
					messageType = 0;
					break;
				case 3:
					messageType = 0;
					lives--;
					if (lives >= 0) {
						overlayId = 0;
						showOverlay(36, 0, 0);
						headIndex = 2;
						break;
					}
					showMessage(1, 3000L, 1);
					break;
				case 4:
					if (messagePhase == 3 && messageFade >= 60) {
						messageType = 0;
					}
					break;
				default:
					break;
				}
			}
			if (messageTimer > 0L) {
				messageTimer -= 1L;
			}
		}
		// A slow stops the route and restores the saved speed when it runs out; otherwise a boost
		// adds 5 per frame and the speed is saved.
		for (int r = 0; r < routeCount; r++) {
			if (slowTimer[r] > 0L) {
				cellSpeed[r] = 0;
				slowTimer[r] -= 1L;
				if (slowTimer[r] == 0L) {
					cellSpeed[r] = cellSpeedSaved[r];
				}
			} else {
				if (boostFlag[r] == 1) {
					cellSpeed[r] += 5;
				}
				cellSpeedSaved[r] = cellSpeed[r];
			}
		}
		// At 0 only a new delay is chosen; the next spawn happens when the counter reaches 0
		// again.
		if (floatTimer >= 0L) {
			if (floatTimer == 0L) {
				floatTimer = 600 + random(450);
				return;
			}
			floatTimer -= 1L;
			if (floatTimer == 0L) {
				spawnPowerUp();
				floatTimer = 600 + random(450);
			}
		}
	}

	/**
	 * Starts a banner unless one is showing. Duration is turned into frames at 15 per second: 3000
	 * ms gives 45. fadeSpeed is speed * 3.
	 */
	private void showMessage(int type, long duration, int speed) {
		if (messageType > 0) {
			return;
		}
		messageType = type;
		if (type == 2) {
			playSound(-1);
		}
		if (type == 3) {
			playSound(-1);
		}
		messageTimer = duration / 1000L * 15L;
		messageFade = 4;
		fadeSpeed = speed * 3;
		messagePhase = 0;
	}

	/**
	 * Draws a menu and handles its input, returning the new cursor for the caller to store in
	 * menuCursor[screen]; menuAction and menuBack report the choice. titleId -1 draws no title,
	 * and any menu without a title or with one item keeps the cursor at 0.
	 */
	private int drawMenu(Graphics graphics, int titleId, int itemOffset, int itemCount, int cursor, int selectLabel,
			int exitLabel) {
		int startY = 56;
		int spacing = 25;
		if (itemCount > 5) {
			spacing = 20;
		}
		// Rows are spaced for a 220 px design scaled to 204: 25 gives 23 px, 20 gives 18 px.
		int lineHeight = spacing * 204 / 220;
		if (screen == 22 && confirmFlag) {
			startY = 112;
		}
		if (titleId >= 0) {
			if (screen == 4) {
				// The pause title alternates with the organ name, 2048 ms each.
				if ((now & 0xfffL) < 2048L) {
					drawText(graphics, getText(77 + organIndex), 10, 16, 0, 204, 1);
				} else {
					drawText(graphics, getText(titleId), 10, 16, 0, 204, 1);
				}
			} else if (titleId == 70) {
				drawText(graphics, buyLabel.toUpperCase(), 10, 16, 0, 204, 1);
			} else {
				drawText(graphics, getText(titleId), 10, 16, 0, 204, 1);
			}
		}
		int halfHeight = GameData.FONT_HEIGHTS[1] >> 1;
		for (int item = 0; item < itemCount; item++) {
			if (cursor == item) {
				graphics.setColor(160);
				// The selection bar grows from its centre, one px per frame, as a gradient.
				graphics.setClip(0, startY + lineHeight * item + halfHeight - barFill, 176, barFill * 2 + 1);
				for (int k = 0; k < halfHeight + 1; k++) {
					graphics.setColor(8421568 - k * 526344);
					graphics.fillRect(0, startY + lineHeight * item + halfHeight - k - 1, 176, 1);
					graphics.fillRect(0, startY + lineHeight * item + halfHeight + k - 1, 176, 1);
				}
				if (barFill < halfHeight + 1) {
					graphics.setColor(8421631 - barFill * 1052688);
					graphics.fillRect(0, startY + lineHeight * item + halfHeight - barFill - 1, 176, 1);
					graphics.fillRect(0, startY + lineHeight * item + halfHeight + barFill - 1, 176, 1);
					barFill++;
				}
			}
			int font = 2;
			if (cursor == item) {
				font = 1;
			}
			if (item == 5 && (titleId == 15 || titleId == 7)) {
				font = 3;
			}
			// Option rows add an On/Off text (107 + flag) or vibration text (109 + flag).
			if (screen == 8 && item == 0 || screen == 4 && item == 1) {
				drawText(graphics, getText(titleId + item + 1) + getText(107 + soundOn), 34, startY + lineHeight * item, 0,
						204, font);
			} else if (screen == 8 && item == 2 || screen == 4 && item == 3) {
				drawText(graphics, getText(titleId + item + 1) + getText(107 + hintsOn), 34, startY + lineHeight * item, 0,
						204, font);
			} else if (screen == 8 && item == 1) {
				drawText(graphics, getText(titleId + item + 1) + getText(109 + vibrateOn), 34, startY + lineHeight * item,
						0, 204, font);
			} else if (screen == 40) {
				drawText(graphics, LANGUAGE_NAMES[item], 34, startY + lineHeight * item, 0, 204, font);
			} else if (item == 5 && titleId == 7 || item == 4 && titleId == 47) {
				drawText(graphics, buyLabel.toUpperCase(), 34, startY + lineHeight * item, 0, 204, font);
			} else {
				// Row text ids follow the title: titleId + row + 1 + itemOffset.
				drawText(graphics, getText(titleId + item + 1 + itemOffset), 34, startY + lineHeight * item, 0, 204, font);
			}
		}
		if (titleId != -1 && itemCount != 1) {
			if (keyConsumed == 0 && keyDown) {
				if (++cursor >= itemCount) {
					cursor = 0;
				}
				keyConsumed = 1;
				barFill = 0;
			} else if (keyConsumed == 0 && keyUp) {
				if (--cursor < 0) {
					cursor = itemCount - 1;
				}
				keyConsumed = 1;
				barFill = 0;
			}
		} else {
			cursor = 0;
		}
		// A choice and a back press are taken only when keyConsumed is 0, so a held key acts once.
		menuAction = -1;
		if (keyConsumed == 0 && (keyOk || keyFire)) {
			menuAction = cursor;
			keyConsumed = 1;
		}
		menuBack = -1;
		if (keyConsumed == 0 && keySoft) {
			menuBack = 0;
			keyConsumed = 1;
		}
		if (lastKeyCode == 0) {
			keyConsumed = 0;
		}
		// Label 161 shows the buy label; the language picker uses its own arrays.
		if (exitLabel > 0) {
			if (exitLabel == 161) {
				drawText(graphics, buyLabel.toUpperCase(), 2, 204 - GameData.FONT_HEIGHTS[1] - 1, 0, 204, 3);
			} else if (screen == 40) {
				drawText(graphics, EXIT_LABELS[exitLabel], 2, 204 - GameData.FONT_HEIGHTS[1] - 1, 0, 204, 3);
			} else {
				drawText(graphics, getText(exitLabel), 2, 204 - GameData.FONT_HEIGHTS[1] - 1, 0, 204, 3);
			}
		}
		if (selectLabel > 0) {
			if (selectLabel == 161) {
				drawText(graphics, buyLabel.toUpperCase(), 176 - textWidth(buyLabel.toUpperCase(), 1) - 2,
						204 - GameData.FONT_HEIGHTS[1] - 1, 0, 204, 3);
			} else if (screen == 40) {
				drawText(graphics, SELECT_LABELS[selectLabel], 176 - textWidth(SELECT_LABELS[selectLabel], 1) - 2,
						204 - GameData.FONT_HEIGHTS[1] - 1, 0, 204, 3);
			} else {
				drawText(graphics, getText(selectLabel), 176 - textWidth(getText(selectLabel), 1) - 2,
						204 - GameData.FONT_HEIGHTS[1] - 1, 0, 204, 3);
			}
		}
		return cursor;
	}

	/**
	 * Adds a floating text: values up to 8 pick a label text, larger values are printed as points
	 * with the current multiplier, for example 250 with multiplier 2 shows "250 X 2". When all
	 * four slots of the group are busy nothing is added.
	 */
	private static void addPopup(int value, int x, int y) {
		int first = 0;
		// Point values use the upper four slots, labels the lower four.
		if (value > 8) {
			first = 4;
		}
		for (int k = first; k < 4 + first; k++) {
			if (popupKind[k] == 0) {
				popupTimer[k] = 40;
				// Text is kept on screen horizontally and at least at y 20.
				if (x < 0) {
					x = 0;
				}
				if (first > 0) {
					popupText[k] = "" + value;
					if (scoreMultiplier > 1) {
						popupText[k] = popupText[k] + " X " + scoreMultiplier;
					}
					if (x > 176 - textWidth(popupText[k], 0)) {
						x = 176 - textWidth(popupText[k], 0);
					}
					popupKind[k] = 1;
				} else {
					popupKind[k] = value;
					popupText[k] = getText(111 + value - 1);
					if (x > 176 - textWidth(popupText[k], 0)) {
						x = 176 - textWidth(popupText[k], 0);
					}
				}
				if (y < 20) {
					y = 20;
				}
				popupX[k] = x;
				popupY[k] = y;
				return;
			}
		}
	}

	/**
	 * Draws active popups; while no overlay is open labels rise 2 px, numbers sink 2 px, and a
	 * slot frees when its 40-frame timer reaches 0.
	 */
	private void drawPopups(Graphics graphics) {
		for (int k = 0; k < 8; k++) {
			if (popupKind[k] > 0) {
				drawText(graphics, popupText[k], popupX[k], popupY[k], 0, 204, 0);
			}
			if (overlayId == 0) {
				if (k >= 4) {
					popupY[k] += 2;
				} else {
					popupY[k] -= 2;
				}
				popupTimer[k]--;
				if (popupTimer[k] == 0) {
					popupKind[k] = 0;
				}
			}
		}
	}

	/**
	 * Drifting cells: a spawned cell enters from a random direction, heads across with up to 45
	 * degrees of spread, and is respawned once it has been on screen and leaves it.
	 */
	private static void drawBioCells(Graphics graphics, int count) {
		int angle = 0;
		for (int k = 0; k < count; k++) {
			switch (animKind[k]) {
			case 0:
			case 1: {
				if (animState[k] == 0) {
					// Spawn direction in degrees; the heading points back across the screen, plus
					// or minus 45.
					int direction = random(356);
					if (firstFrame) {
						animX[k] = GameData.BIOCELL_START_X[k] * 176 / 176 << 16;
						animY[k] = GameData.BIOCELL_START_Y[k] * 204 / 208 << 16;
					} else {
						animX[k] = 5767168 + (COS_TABLE[direction] * 176 << 4);
						animY[k] = 5767168 + (SIN_TABLE[direction] * 176 << 4);
					}
					animAngle[k] = direction + 180;
					animAngle[k] = animAngle[k] - 45 + random(90);
					if (animAngle[k] >= 360) {
						animAngle[k] -= 360;
					}
					if (animAngle[k] < 0) {
						animAngle[k] += 360;
					}
					// Slower during play (4 to 9) than on menus (6 to 13).
					if (screen == 2) {
						animSpeed[k] = 4 + random(6);
					} else {
						animSpeed[k] = 6 + random(8);
					}
					animState[k] = 1;
					animFrame[k] = random(4) & 3;
				}
				int frame = animFrame[k] << 2;
				graphics.setClip(animX[k] >> 16, animY[k] >> 16, GameData.BIOCELL_FRAMES[frame + 2],
						GameData.BIOCELL_FRAMES[frame + 3]);
				graphics.drawImage(bioCellImgs[3], (animX[k] >> 16) - GameData.BIOCELL_FRAMES[frame],
						(animY[k] >> 16) - GameData.BIOCELL_FRAMES[frame + 1], 0);
				if ((angle = animAngle[k]) >= 360) {
					angle -= 360;
				}
				if (angle < 0) {
					angle += 360;
				}
				break;
			}
			default:
				break;
			}
			animX[k] += COS_TABLE[angle] * animSpeed[k];
			animY[k] += SIN_TABLE[angle] * animSpeed[k];
			int x = animX[k] >> 16;
			int y = animY[k] >> 16;
			// The on-screen area includes a 30 px margin so cells enter and leave smoothly.
			if (x >= -30 && x <= 176 && y >= -30 && y <= 204) {
				if (animState[k] == 1) {
					animState[k] = 2;
				}
			} else if (animState[k] == 2) {
				animState[k] = 0;
			}
		}
		graphics.setClip(0, 0, 176, 204);
		firstFrame = false;
	}

	/**
	 * Starts a new game at the first organ of world 0 with two spare lives, clearing cleared
	 * flags, scores and hint flags.
	 */
	private static void resetGame() {
		lives = 2;
		worldIndex = 0;
		nodeIndex = 0;
		organIndex = GameData.WORLD_ORGANS[worldIndex][nodeIndex];
		bodyMapImg = null;
		stageIndex = 0;
		mapPauseEnabled = false;
		for (int k = 0; k < cleared.length; k++) {
			cleared[k] = 0;
		}
		for (int k = 0; k < scores.length; k++) {
			scores[k] = 0;
			scoreDelta[k] = 0;
		}
		for (int k = 0; k < hintShown.length; k++) {
			hintShown[k] = 0;
		}
	}

	/**
	 * Opens an overlay and pauses play. Refused while hints are off for ids up to 8, during the
	 * cooldown or while another overlay is open; returns whether it opened.
	 */
	public static boolean showOverlay(int id, int x, int anchorY) {
		if (hintsOn == 0 && id <= 8) {
			return false;
		}
		if (overlayCooldown > 0L) {
			return false;
		}
		if (overlayId > 0) {
			return false;
		}
		// Hints (ids up to 8) are shown only once.
		if (id <= 8) {
			// Hints only open once per game.
			if (hintShown[id] != 0) {
				return false;
			}
			hintShown[id] = 1;
		}
		overlayId = id;
		actionLock = 1;
		textScroll = 0;
		panelPos = -1;
		overlayAnchorY = anchorY;
		overlayTick = 0;
		overlayStage = 0;
		msgState = 1;
		msgOffset = GameData.FONT_HEIGHTS[1];
		textLines = null;
		if (pauseStart == 0L) {
			pauseStart = System.currentTimeMillis();
		}
		return true;
	}

	/**
	 * Loads the current stage: reads its route file, resets chains, effects and popups, links
	 * ports and gates to the routes, finds where routes enter and leave the screen and places the
	 * cells, then starts the intro.
	 */
	private void loadLevel() {
		pauseStart = 0L;
		flashTimer = 0L;
		loadRoute("/" + GameData.ORGAN_STAGES[organIndex][stageIndex]);
		speedMul[0] = 1;
		speedMul[1] = 1;
		cellCount[0] = MAX_CELLS;
		cellCount[1] = MAX_CELLS;
		collapseState[0] = 0;
		collapseState[1] = 0;
		syringeBlink = 0;
		blockedFlag = false;
		cellStep = 114688;
		accelBase[0] = 0;
		accelBase[1] = 0;
		sideIndex = 0;
		hitIndex = -1;
		needsRefresh = false;
		chainStage = 0;
		chainActive = 0;
		chainReset = 0;
		for (int k = 0; k < floatX.length; k++) {
			floatState[k] = 0;
		}
		floatTimer = 0L;
		for (int k = 0; k < popupKind.length; k++) {
			popupKind[k] = 0;
		}
		messageType = 0;
		routePointCount[0] = 0;
		routePointCount[1] = 0;
		pathPointCount = 0;
		gateCount = 0;
		for (int r = 0; r < routeCount; r++) {
			targetColor[r] = 0;
			slowTimer[r] = 0L;
			bombFlag[r] = 0;
			// Cells start off-screen (-30) with random seeds.
			for (int c = 0; c < cellCount[r]; c++) {
				cellRawPos[r][c] = 0;
				cellX[r][c] = -30;
				cellY[r][c] = -30;
				cellKnock[r][c] = 0;
				cellFlash[r][c] = 0;
				cellSeedA[r][c] = random(4095);
				cellSeedB[r][c] = random(127) + 128;
			}
			Stage.resetRoute(r);
		}
		// Link each port to the nearest route point at both of its ends.
		portLinkCount = 0;
		// Port kinds 37 and 36 take their start and end from portOffsets; each end links to the
		// nearest route point at nonzero distance.
		for (int p = 0; p < pathPointCount; p += 4) {
			if (pathPoints[p] == 37 || pathPoints[p] == 36) {
				int offset = 0;
				if (pathPoints[p] == 36) {
					offset = 4;
				}
				int startX = pathPoints[p + 1] + portOffsets[offset + 0];
				int startY = pathPoints[p + 2] + portOffsets[offset + 1];
				int finishX = pathPoints[p + 1] + portOffsets[offset + 2];
				int finishY = pathPoints[p + 2] + portOffsets[offset + 3];
				int best = 1000000;
				for (int r = 0; r < routeCount; r++) {
					for (int n = 0; n < routePointCount[r]; n += 2) {
						int dist;
						if ((dist = distance(startX, startY, routePoints[r][n], routePoints[r][n + 1])) != 0 && dist < best) {
							best = dist;
							portLinks[portLinkCount] = r;
							portLinks[portLinkCount + 1] = n;
						}
					}
				}
				int bestEnd = 1000000;
				for (int r = 0; r < routeCount; r++) {
					for (int n = 0; n < routePointCount[r]; n += 2) {
						int dist;
						if ((dist = distance(finishX, finishY, routePoints[r][n], routePoints[r][n + 1])) != 0
								&& dist < bestEnd) {
							bestEnd = dist;
							portLinks[portLinkCount + 2] = r;
							portLinks[portLinkCount + 3] = n;
						}
					}
				}
			}
			portLinkCount += 4;
		}
		// Find where each gate sits along its route.
		int pos = 0;
		// Each gate is found by walking its route in 1/16-segment steps (4096) until the point
		// enters the gate's 13x13 box, below its y for most kinds and above for kind 35.
		int found = 0;
		for (int gate = 0; gate < gateCount; gate += 5) {
			int seg;
			for (; found == 0 && (seg = pos >> 16 << 1) <= routePoints[gateData[gate + 1]].length - 4; pos += 4096) {
				posX = routePoints[gateData[gate + 1]][seg];
				posY = routePoints[gateData[gate + 1]][seg + 1];
				int frac = pos & 0xffff;
				posX += (routePoints[gateData[gate + 1]][seg + 2] - posX) * frac >> 16;
				posY += (routePoints[gateData[gate + 1]][seg + 3] - posY) * frac >> 16;
				int top = 0;
				int bottom = 13;
				if (gateData[gate] == 35) {
					top = -13;
					bottom = 0;
				}
				if (posX > gateData[gate + 2] + 0 && posX < gateData[gate + 2] + 13 && posY >= gateData[gate + 3] + top
						&& posY < gateData[gate + 3] + bottom) {
					gateData[gate + 4] = pos;
					found = 1;
				}
			}
			found = 0;
			pos = 0;
		}
		// Find where each route enters and leaves the screen.
		for (int r = 0; r < routeCount; r++) {
			// Walks the route in 1/16-segment steps: the first point inside the screen is the
			// start, the first one after it outside is the end.
			int along = 0;
			int state = 0;
			while (state < 2) {
				int seg = along >> 16 << 1;
				posX = routePoints[r][seg];
				posY = routePoints[r][seg + 1];
				int frac = along & 0xffff;
				posX += (routePoints[r][seg + 2] - posX) * frac >> 16;
				posY += (routePoints[r][seg + 3] - posY) * frac >> 16;
				if (state == 0 && posX >= 0 && posX <= 176 && posY >= 0 && posY <= 204) {
					routeStart[r] = along;
					state = 1;
				} else if (state == 1 && (posX < 0 || posX > 176 || posY < 0 || posY > 204)) {
					routeEnd[r] = along;
					state = 2;
				}
				along += 4096;
			}
		}
		// Cells line up behind the start, one spacing apart, shifted forward by routeOffset
		// spacings.
		for (int r = 0; r < routeCount; r++) {
			int gap = 0;
			for (int c = 0; c < cellCount[r]; c++) {
				cellPos[r][c] = routeStart[r] + routeOffset[r] * cellStep - gap;
				gap += cellStep;
			}
		}
		// leadPos starts far beyond any route.
		leadPos = 2000000;
		leadIndex = 0;
		cellsTotal = 0;
		Stage.initRoute(0);
		if (routeCount == 2) {
			Stage.initRoute(1);
		}
		cellSpeedSaved[0] = cellSpeed[0];
		cellSpeedSaved[1] = cellSpeed[1];
		overlayId = 0;
		startLevelMessage(0);
		// The first organ shows hint 1 pointing at the head cell.
		if (hintShown[1] == 0 && worldIndex == 0 && nodeIndex == 0) {
			showOverlay(1, cellX[0][0], 30);
		}
		showMessage(4, 3000L, 3);
	}

	/**
	 * Finds how two route tiles join. TILE_JOINTS gives per tile one end at [0,1], the centre at
	 * [2,3] and the other end at [4,5]; the closest pair of ends is the joint. pos gets the first
	 * tile's far end, alt its near end, end the second tile's far end.
	 */
	public final void computeJoint(int route, int first, int second) {
		int firstTile = routeTiles[route][first];
		int secondTile = routeTiles[route][second];
		int d1 = distance(routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][0],
				routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][1],
				routeTiles[route][second + 1] + GameData.TILE_JOINTS[secondTile][0],
				routeTiles[route][second + 2] + GameData.TILE_JOINTS[secondTile][1]);
		int d2 = distance(routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][4],
				routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][5],
				routeTiles[route][second + 1] + GameData.TILE_JOINTS[secondTile][4],
				routeTiles[route][second + 2] + GameData.TILE_JOINTS[secondTile][5]);
		int d3 = distance(routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][0],
				routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][1],
				routeTiles[route][second + 1] + GameData.TILE_JOINTS[secondTile][4],
				routeTiles[route][second + 2] + GameData.TILE_JOINTS[secondTile][5]);
		int d4 = distance(routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][4],
				routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][5],
				routeTiles[route][second + 1] + GameData.TILE_JOINTS[secondTile][0],
				routeTiles[route][second + 2] + GameData.TILE_JOINTS[secondTile][1]);
		// d1 pairs the first ends, d2 the second ends, d3 and d4 the mixed pairs; a tie falls
		// through to the last case.
		if (d1 < d2 && d1 < d3 && d1 < d4) {
			posX = routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][4];
			posY = routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][5];
			altX = routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][0];
			altY = routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][1];
			endX = routeTiles[route][second + 1] + GameData.TILE_JOINTS[secondTile][4];
			endY = routeTiles[route][second + 2] + GameData.TILE_JOINTS[secondTile][5];
		} else if (d2 < d1 && d2 < d3 && d2 < d4) {
			posX = routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][0];
			posY = routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][1];
			altX = routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][4];
			altY = routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][5];
			endX = routeTiles[route][second + 1] + GameData.TILE_JOINTS[secondTile][0];
			endY = routeTiles[route][second + 2] + GameData.TILE_JOINTS[secondTile][1];
		} else if (d3 < d1 && d3 < d2 && d3 < d4) {
			posX = routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][4];
			posY = routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][5];
			altX = routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][0];
			altY = routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][1];
			endX = routeTiles[route][second + 1] + GameData.TILE_JOINTS[secondTile][0];
			endY = routeTiles[route][second + 2] + GameData.TILE_JOINTS[secondTile][1];
		} else {
			posX = routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][0];
			posY = routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][1];
			altX = routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][4];
			altY = routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][5];
			endX = routeTiles[route][second + 1] + GameData.TILE_JOINTS[secondTile][4];
			endY = routeTiles[route][second + 2] + GameData.TILE_JOINTS[secondTile][5];
		}
		midStartX = routeTiles[route][first + 1] + GameData.TILE_JOINTS[firstTile][2];
		midStartY = routeTiles[route][first + 2] + GameData.TILE_JOINTS[firstTile][3];
		midEndX = routeTiles[route][second + 1] + GameData.TILE_JOINTS[secondTile][2];
		midEndY = routeTiles[route][second + 2] + GameData.TILE_JOINTS[secondTile][3];
	}

	private static void loadFonts() {
		try {
			for (int k = 0; k < GameData.FONT_FILES.length; k++) {
				fontImgs[k] = Image.createImage("/" + GameData.FONT_FILES[k] + ".png");
			}
		} catch (IOException e1) {
		}
	}

	/**
	 * Builds sine and cosine for 360 degrees by quadrant symmetry from a 91-entry quarter table,
	 * expands the angle lookup, spaces the name wheel letters 20 px apart starting at 160 px
	 * (40960 / 256), and scales the rope heights from 208 to 204.
	 */
	private static void initTables(boolean scaleRopes) {
		for (int k = 0; k < 90; k++) {
			COS_TABLE[k] = GameData.TRIG_TABLE[k];
			COS_TABLE[k + 270] = GameData.TRIG_TABLE[90 - k];
			COS_TABLE[k + 180] = (short) -GameData.TRIG_TABLE[k];
			COS_TABLE[k + 90] = (short) -GameData.TRIG_TABLE[90 - k];
			SIN_TABLE[k] = GameData.TRIG_TABLE[90 - k];
			SIN_TABLE[k + 90] = GameData.TRIG_TABLE[k];
			SIN_TABLE[k + 180] = (short) -GameData.TRIG_TABLE[90 - k];
			SIN_TABLE[k + 270] = (short) -GameData.TRIG_TABLE[k];
		}
		// Expand the run-length encoded angle table.
		int index = 0;
		// Each run is a count and the value repeated that many times.
		for (int run = 0; run < GameData.ANGLE_RUNS.length; run += 2) {
			for (int k = 0; k < GameData.ANGLE_RUNS[run]; k++) {
				ANGLE_TABLE[index] = GameData.ANGLE_RUNS[run + 1];
				index++;
			}
		}
		for (int k = 0; k < scrollX.length; k++) {
			scrollX[k] = (k * 20 << 8) + 40960;
		}
		if (scaleRopes) {
			for (int k = 0; k < GameData.ROPE_POINTS.length; k += 2) {
				GameData.ROPE_POINTS[k] = GameData.ROPE_POINTS[k] * 176 / 176;
				GameData.ROPE_POINTS[k + 1] = GameData.ROPE_POINTS[k + 1] * 204 / 208;
				GameData.ROPE_CURRENT[k] = GameData.ROPE_POINTS[k];
				GameData.ROPE_CURRENT[k + 1] = GameData.ROPE_POINTS[k + 1];
			}
		}
	}

	/**
	 * Reads a route file: a short that is 1 when a second route follows, the tile count and tiles
	 * of each route, then per route an offset, a speed (stored times 1000) and a parameter.
	 * routeCount is set even when reading fails.
	 */
	private static void loadRoute(String path) {
		short extraRoutes = 0;
		routeTileCount[0] = 0;
		routeTileCount[1] = 0;
		pathScratchLen[0] = 0;
		pathScratchLen[1] = 0;
		routePointCount[0] = 0;
		routePointCount[1] = 0;
		DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
		try {
			extraRoutes = stream.readShort();
			routeTileCount[0] = stream.readShort();
			for (int k = 0; k < routeTileCount[0]; k++) {
				routeTiles[0][k] = stream.readShort();
			}
			if (extraRoutes == 1) {
				routeTileCount[1] = stream.readShort();
				for (int k = 0; k < routeTileCount[1]; k++) {
					routeTiles[1][k] = stream.readShort();
				}
			}
			for (int r = 0; r < extraRoutes + 1; r++) {
				routeOffset[r] = stream.readShort();
				cellSpeed[r] = stream.readShort() * 1000;
				routeParam[r] = stream.readShort();
			}
			stream.close();
		} catch (Exception e1) {
		}
		routeCount = extraRoutes + 1;
	}

	/**
	 * Moves every chain one frame: speed with fire and acceleration, knock-back after removals,
	 * feeding new cells at the tail or shifting a blocked chain, then screen positions, losing a
	 * life when a chain overflows and the first special-cell hint.
	 */
	private void moveCells() {
		int knocked = 0;
		int step = 0;
		// With an overlay open, only one frame runs after it opened.
		if (overlayId > 0 && overlayTick > 0) {
			return;
		}
		overlayTick = 1;
		accel[0] = 0;
		accel[1] = 0;
		if (messageType == 0) {
			for (int r = 0; r < routeCount; r++) {
				int span = routeEnd[r] - routeStart[r];
				// A head cell in the first third of the route gets a start boost of 100 * (8 -
				// speed / 1000) percent: a level speed of 3 gives 500, making the step six times
				// the base; it fades by 20 per frame after, and past three quarters the step drops
				// by 20 percent.
				if (cellPos[r][0] < routeStart[r] + span / 3) {
					accelBase[r] = 100 * (8 - cellSpeedSaved[r] / 1000);
				} else if (accelBase[r] > 0) {
					accelBase[r] -= 20;
				}
				if (cellPos[r][0] > routeStart[r] + span / 2 + span / 4) {
					accel[r] = -20;
				} else {
					accel[r] = accelBase[r];
				}
			}
		}
		for (int r = 0; r < routeCount; r++) {
			blockedFlag = false;
			for (int c = 0; c < cellCount[r]; c++) {
				int base;
				step = (base = cellSpeed[r] * speedMul[r]) + base * accel[r] / 100;
				if (messageType != 0) {
					step = 0;
				}
				if (cellPos[r][c] >> 16 < routeEnd[r] + cellStep * 6) {
					cellPos[r][c] += step;
				}
				// Knocked cells slide back half a spacing per frame until the knock distance is
				// used up; any overshoot is returned.
				if (cellKnock[r][c] > 0) {
					cellPos[r][c] -= cellStep / 2;
					cellKnock[r][c] -= cellStep / 2;
					if (cellKnock[r][c] < 0) {
						cellPos[r][c] -= cellKnock[r][c];
						cellKnock[r][c] = 0;
					}
					knocked = 1;
					shiftFlag = false;
				}
				if (cellPos[r][c] > routeEnd[r] + cellStep * 6) {
					blockedFlag = true;
				}
			}
			// An unblocked chain gains a new tail cell one spacing behind the last each time it
			// has moved one spacing.
			if (!blockedFlag) {
				moveAccum[r] += step;
				if (moveAccum[r] >= cellStep) {
					moveAccum[r] -= cellStep;
					if (cellCount[r] < MAX_CELLS) {
						cellCount[r]++;
						cellPos[r][cellCount[r] - 1] = cellPos[r][cellCount[r] - 2] - cellStep;
						cellColor[r][cellCount[r] - 1] = randomColor(r, cellCount[r] - 1);
					}
				}
			}
			// A blocked chain drops its head cell instead: every cell takes the next one's data
			// and the tail gets a new colour.
			if (blockedFlag) {
				moveAccum[r] += step;
				if (moveAccum[r] >= cellStep) {
					moveAccum[r] -= cellStep;
					int c;
					for (c = 0; c < cellCount[r]; c++) {
						if (c < cellCount[r] - 1) {
							cellPos[r][c] = cellPos[r][c + 1];
							cellColor[r][c] = cellColor[r][c + 1];
							cellKnock[r][c] = cellKnock[r][c + 1];
							cellFlash[r][c] = cellFlash[r][c + 1];
							cellFrame[r][c] = cellFrame[r][c + 1];
							cellOffset[r][c] = cellOffset[r][c + 1];
							cellX[r][c] = cellX[r][c + 1];
							cellY[r][c] = cellY[r][c + 1];
							cellPhase[r][c] = cellPhase[r][c + 1];
						}
					}
					cellPos[r][c - 1] -= cellStep;
					cellColor[r][c - 1] = randomColor(r, c - 1);
					if (needsRefresh) {
						dirtyStart[r]--;
						dirtyEnd[r]--;
					}
					shiftFlag = false;
				}
			}
			if (knocked == 0 && collapseState[r] > 1) {
				collapseState[r] = 0;
			}
			if (collapseState[r] > 0) {
				collapseFlag = false;
			}
		}
		int[] overflow = { 0, 0 };
		for (int r = 0; r < routeCount; r++) {
			for (int c = 0; c < cellCount[r]; c++) {
				int pos = cellPos[r][c];
				cellRawPos[r][c] = pos;
				if (cellColor[r][c] == 0 && cellPos[r][c] > routeEnd[r] + cellStep * 4) {
					overflow[r] = 1;
				}
				// Screen position is interpolated between the segment's two route points.
				if (pos >= 0 && pos >> 16 < (routePointCount[r] >> 1) - 1) {
					int frac = pos & 0xffff;
					int seg = pos >> 16;
					cellX[r][c] = routePoints[r][seg * 2 + 0];
					cellY[r][c] = routePoints[r][seg * 2 + 1];
					cellX[r][c] += (routePoints[r][(seg + 1) * 2 + 0] - cellX[r][c]) * frac >> 16;
					cellY[r][c] += (routePoints[r][(seg + 1) * 2 + 1] - cellY[r][c]) * frac >> 16;
				}
			}
		}
		if (messageType == 0) {
			// A colour-0 cell beyond the end plus four spacings loses the stage while cells
			// remain.
			if (routeCount == 1 && overflow[0] == 1 && cellsRemaining > 0
					|| routeCount == 2 && (overflow[0] == 1 || overflow[1] == 1) && cellsRemaining > 0) {
				showMessage(3, 3000L, 1);
			}
			if (hintShown[5] == 0) {
				for (int c = 0; c < cellCount[0]; c++) {
					if (cellColor[0][c] >= 5 && cellPos[0][c] > routeStart[0] + cellStep) {
						showOverlay(5, cellX[0][c], cellY[0][c]);
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns a colour from 1 to 4 avoiding three equal colours in a row: if the two previous
	 * cells match the pick it moves to the next colour, 4 wrapping to 1, so 4 after 4, 4 becomes
	 * 1. Reads three earlier cells, so index must be at least 3.
	 */
	private static int randomColor(int route, int index) {
		int[] previous = new int[4];
		int color = random(4) + 1;
		previous[0] = cellColor[route][index - 1];
		previous[1] = cellColor[route][index - 2];
		previous[2] = cellColor[route][index - 3];
		// Avoid three of the same colour in a row.
		if (color == previous[0] && color == previous[1] && ++color == 5) {
			color = 1;
		}
		return color;
	}

	/**
	 * True when a held direction key points from one point to the other within tolerance degrees;
	 * the angle is rotated by 90 so right is 0, down 90, left 180 and up 270.
	 */
	public final boolean isAimed(int fromX, int fromY, int toX, int toY, int tolerance) {
		int direction;
		if ((direction = angle(fromX, fromY, toX, toY) - 90) < 0) {
			direction += 360;
		}
		if (keyUp && direction > 270 - tolerance && direction < 270 + tolerance) {
			return true;
		}
		if (keyRight && (direction >= 359 - tolerance || direction < tolerance)) {
			return true;
		}
		if (keyDown && direction >= 90 - tolerance && direction < 90 + tolerance) {
			return true;
		}
		if (keyLeft && direction >= 180 - tolerance && direction <= 180 + tolerance) {
			return true;
		}
		return false;
	}

	/**
	 * Gates come in pairs (kind, route, x, y, position, then the second gate's five values). A
	 * lead position between them moves to the nearer side: the first half back to the first gate,
	 * plus half a spacing for kind 28, the second half past the second gate plus a spacing.
	 */
	public final void clampToGates() {
		gateClamped = -1;
		for (int k = 0; k < gateCount; k += 10) {
			if (messageType == 0 && hintShown[8] == 0) {
				showOverlay(8, gateData[k + 2], gateData[k + 3]);
			}
			if (sideIndex == gateData[k + 1]) {
				int half = gateData[k + 9] - gateData[k + 4] >> 1;
				int shift = 0;
				if (gateData[k] == 28) {
					shift = cellStep >> 1;
				}
				if (leadPos > gateData[k + 4] + shift && leadPos < gateData[k + 4] + half) {
					leadPos = gateData[k + 4] + shift;
					gateClamped = 1;
				}
				if (leadPos < gateData[k + 9] + cellStep && leadPos > gateData[k + 4] + half) {
					leadPos = gateData[k + 9] + cellStep;
					gateClamped = 1;
				}
			}
		}
	}

	/**
	 * Draws the avatar and, while the flash runs, a cross of short lines whose gap shrinks with
	 * the timer: size 38 gives radius 13, so pulse is 13 at 75 frames and 5 at 30. The first 15
	 * frames alternate colours.
	 */
	private static void drawAvatar(Graphics graphics) {
		graphics.drawImage(avatarImg, aimX - (avatarSize >> 1) + 1, aimY - (avatarSize >> 1) + 1, 0);
		if (pauseStart > 0L) {
			return;
		}
		int radius = (avatarSize >> 1) - 6;
		int pulse = (int) (flashTimer * radius / 75L);
		if (flashTimer > 0L) {
			if (flashTimer > 60L) {
				graphics.setColor(16711680 + (frameTick & 1) * 65535);
			} else {
				graphics.setColor(16711680 + pulse * 3084);
			}
			for (int k = 0; k < 4; k++) {
				graphics.fillRect(aimX - k + 1, aimY - k - pulse + 1, k * 2, 1);
				graphics.fillRect(aimX - k + 1, aimY + k + pulse, k * 2, 1);
				graphics.fillRect(aimX - k - pulse + 1, aimY - k + 1, 1, k * 2);
				graphics.fillRect(aimX + k + pulse, aimY - k + 1, 1, k * 2);
			}
			scoreMultiplier++;
			flashTimer -= 1L;
		}
	}

	/**
	 * Finds at most one match per frame, only while both routes are idle. A pending colour clear
	 * is served first; otherwise four-cell windows are scanned for runs of three or more.
	 */
	private void findMatches() {
		wildMatched = 0;
		specialIndex = -1;
		extraMatchBonusCell = 0;
		if (collapseState[0] <= 0 && collapseState[1] <= 0) {
			matchStart[0] = -1;
			matchEnd[0] = -1;
			matchStart[1] = -1;
			matchEnd[1] = -1;
			int color = -1;
			// Pending colour clear from a wild match or bomb.
			for (int r = 0; r < routeCount; r++) {
				if (targetColor[r] > 0) {
					color = targetColor[r];
				} else if (bombFlag[r] > 0) {
					color = 0;
				}
				// A pending clear takes the first visible cell of that colour plus the following
				// visible cells of the target colour, flashes them and returns; with none visible
				// the clear ends.
				if (color >= 0) {
					for (int c = 0; c < cellCount[r]; c++) {
						if (cellColor[r][c] == color && cellX[r][c] >= 0 && cellX[r][c] <= 176 && cellY[r][c] >= 0
								&& cellY[r][c] <= 204) {
							matchStart[r] = c;
							matchEnd[r] = c;
							int next = c + 1;
							while (true) {
								if (next < cellCount[r] && cellColor[r][next] == targetColor[r] && cellX[r][next] >= 0
										&& cellX[r][next] <= 176 && cellY[r][next] >= 0 && cellY[r][next] <= 204) {
									matchEnd[r] = next;
									next++;
									continue;
								}
								collapseState[r] = 1;
								for (int k = matchStart[r]; k < matchEnd[r] + 1; k++) {
									cellFlash[r][k] = 1;
								}
								return;
							}
						}
					}
					if (matchStart[r] == -1) {
						targetColor[r] = 0;
						bombFlag[r] = 0;
					}
					return;
				}
			}
			for (int r = 0; r < routeCount; r++) {
				if (cellCount[r] < 3) {
					return;
				}
				// Windows are c to c + 3; special cells are colour 0 (bonus), 5 (power-up) and 6
				// (wild), and a window with more than one special is skipped.
				for (int c = 0; c < cellCount[r] - 3; c++) {
					int specials = 0;
					int bonusPos = -1;
					specialIndex = -1;
					int wildPos = -1;
					if (cellCount[r] >= 4) {
						for (int k = c; k < c + 4; k++) {
							if (cellColor[r][k] == 0 || cellColor[r][k] >= 5) {
								specials++;
								if (cellColor[r][k] == 6) {
									wildPos = k;
								} else if (cellColor[r][k] == 5) {
									specialIndex = k;
								} else {
									bonusPos = k;
								}
							}
						}
					}
					if (specials <= 1) {
						// Three equal plain colours at c: the run extends over c + 3 and c + 4
						// when they are special or the same colour. Example 3, 3, 3, 0 matches c
						// to c + 3 with a bonus at c + 3.
						if (specials == 0 && cellColor[r][c] == cellColor[r][c + 1] && cellColor[r][c] == cellColor[r][c + 2]) {
							matchStart[r] = c;
							matchEnd[r] = c + 2;
							if (cellCount[r] >= 4
									&& (cellColor[r][c + 3] == 0 || cellColor[r][c + 3] >= 5 || cellColor[r][c + 3] == cellColor[r][c])) {
								matchEnd[r] = c + 3;
								bonusPos = pickIfZero(r, c + 3, bonusPos);
								specialIndex = pickIfFive(r, c + 3, specialIndex);
								wildPos = pickIfSix(r, c + 3, wildPos);
							}
							if (cellCount[r] >= 5
									&& (cellColor[r][c + 4] == 0 || cellColor[r][c + 4] >= 5 || cellColor[r][c + 4] == cellColor[r][c])
									&& cellColor[r][c + 3] == cellColor[r][c]) {
								matchEnd[r] = c + 4;
								bonusPos = pickIfZero(r, c + 4, bonusPos);
								specialIndex = pickIfFive(r, c + 4, specialIndex);
								wildPos = pickIfSix(r, c + 4, wildPos);
							}
							findSecondMatch();
							if (altMatchStart[r] < matchStart[r] && altMatchStart[r] != -1) {
								matchStart[r] = altMatchStart[r];
							}
							if (altMatchEnd[r] > matchEnd[r] && altMatchEnd[r] != -1) {
								matchEnd[r] = altMatchEnd[r];
							}
							collapseState[r] = 1;
							for (int k = matchStart[r]; k < matchEnd[r] + 1; k++) {
								cellFlash[r][k] = 1;
							}
							// A wild cell makes the other colour of the run the target colour to
							// clear next.
							if (wildPos >= 0) {
								for (int k = matchStart[r]; k < matchEnd[r] + 1; k++) {
									if (k != wildPos) {
										targetColor[r] = cellColor[r][k];
										break;
									}
								}
								wildMatched = 1;
								scoreMatch(r, cellX[r][matchStart[r]], cellY[r][matchStart[r]], -1);
								return;
							}
							scoreMatch(r, cellX[r][matchStart[r]], cellY[r][matchStart[r]], bonusPos);
							return;
						}
						// The same run starting one later, at c + 1; example 3, 1, 1, 1, 4 matches
						// c + 1 to c + 3.
						if (cellCount[r] >= 4 && specials == 0 && cellColor[r][c + 1] == cellColor[r][c + 2]
								&& cellColor[r][c + 1] == cellColor[r][c + 3]) {
							matchStart[r] = c + 1;
							matchEnd[r] = c + 3;
							if (cellCount[r] >= 5
									&& (cellColor[r][c + 4] == 0 || cellColor[r][c + 4] >= 5 || cellColor[r][c + 4] == cellColor[r][c + 1])) {
								matchEnd[r] = c + 4;
								bonusPos = pickIfZero(r, c + 4, bonusPos);
								specialIndex = pickIfFive(r, c + 4, specialIndex);
								wildPos = pickIfSix(r, c + 4, wildPos);
								if (cellCount[r] >= 6) {
									if (cellColor[r][c + 5] == cellColor[r][c + 1]) {
										matchEnd[r] = c + 5;
									}
									if (cellColor[r][c + 4] != 0 && cellColor[r][c + 4] < 5
											&& (cellColor[r][c + 5] == 0 || cellColor[r][c + 5] >= 5)) {
										matchEnd[r] = c + 5;
										bonusPos = pickIfZero(r, c + 5, bonusPos);
										specialIndex = pickIfFive(r, c + 5, specialIndex);
										wildPos = pickIfSix(r, c + 5, wildPos);
									}
								}
							}
							findSecondMatch();
							if (altMatchStart[r] < matchStart[r] && altMatchStart[r] != -1) {
								matchStart[r] = altMatchStart[r];
							}
							if (altMatchEnd[r] > matchEnd[r] && altMatchEnd[r] != -1) {
								matchEnd[r] = altMatchEnd[r];
							}
							collapseState[r] = 1;
							for (int k = matchStart[r]; k < matchEnd[r] + 1; k++) {
								cellFlash[r][k] = 1;
							}
							if (wildPos >= 0) {
								for (int k = matchStart[r]; k < matchEnd[r] + 1; k++) {
									if (k != wildPos) {
										targetColor[r] = cellColor[r][k];
										break;
									}
								}
								wildMatched = 1;
								scoreMatch(r, cellX[r][matchStart[r]], cellY[r][matchStart[r]], -1);
								return;
							}
							scoreMatch(r, cellX[r][matchStart[r]], cellY[r][matchStart[r]], bonusPos);
							return;
						}
						int sameCount = 0;
						int sameColor = -1;
						// One special plus three of one colour in the window matches it; example
						// 2, 2, 2, 5 matches c to c + 3 and awards a power-up.
						if (specials == 1) {
							for (int k = c; k < c + 4; k++) {
								if (cellColor[r][k] != 0 && cellColor[r][k] < 5 && sameColor == -1) {
									sameColor = cellColor[r][k];
									sameCount = 1;
								} else if (cellColor[r][k] == sameColor) {
									sameCount++;
								}
							}
							if (sameCount == 3) {
								matchStart[r] = c;
								matchEnd[r] = c + 3;
								if (cellCount[r] >= 5 && cellColor[r][c + 4] == sameColor) {
									matchEnd[r] = c + 4;
								}
								collapseState[r] = 1;
								findSecondMatch();
								if (altMatchStart[r] < matchStart[r] && altMatchStart[r] != -1) {
									matchStart[r] = altMatchStart[r];
								}
								if (altMatchEnd[r] > matchEnd[r]) {
									matchEnd[r] = altMatchEnd[r];
								}
								for (int k = matchStart[r]; k < matchEnd[r] + 1; k++) {
									cellFlash[r][k] = 1;
								}
								if (wildPos >= 0) {
									targetColor[r] = sameColor;
									wildMatched = 1;
									scoreMatch(r, cellX[r][matchStart[r]], cellY[r][matchStart[r]], -1);
									return;
								}
								scoreMatch(r, cellX[r][matchStart[r]], cellY[r][matchStart[r]], bonusPos);
								return;
							}
						}
					}
				}
			}
			// No match: the current sequence ends, so the next match scores as a first one.
			chainStage = 0;
			if (chainReset == 1) {
				chainActive = 0;
			}
		}
	}

	/**
	 * Looks for another run on the route outside the first match, using the same patterns, and
	 * sets extraMatchBonus to 3 so the score is four times larger; for example 25 becomes 100.
	 */
	private void findSecondMatch() {
		altMatchStart[0] = -1;
		altMatchEnd[0] = -1;
		altMatchStart[1] = -1;
		altMatchEnd[1] = -1;
		extraMatchBonus = 0;
		for (int r = 0; r < routeCount; r++) {
			if (cellCount[r] < 3) {
				return;
			}
			for (int c = 0; c < cellCount[r] - 3; c++) {
				if (c < matchStart[r] || c > matchEnd[r]) {
					int specials = 0;
					int bonusPos = -1;
					int specialPos = -1;
					if (cellCount[r] >= 4) {
						for (int k = c; k < c + 4; k++) {
							if (cellColor[r][k] == 0 || cellColor[r][k] >= 5) {
								specials++;
								if (cellColor[r][k] >= 5) {
									specialPos = k;
								} else {
									bonusPos = k;
								}
							}
						}
					}
					if (specials <= 1) {
						if (specials == 0 && cellColor[r][c] == cellColor[r][c + 1] && cellColor[r][c] == cellColor[r][c + 2]) {
							if (c != matchStart[r]) {
								altMatchStart[r] = c;
								altMatchEnd[r] = c + 2;
								if (cellCount[r] >= 4 && (cellColor[r][c + 3] == 0 || cellColor[r][c + 3] >= 5)) {
									altMatchEnd[r] = c + 3;
									bonusPos = pickIfZero(r, c + 3, bonusPos);
								}
								if (bonusPos != -1) {
									extraMatchBonusCell = specials;
								}
								extraMatchBonus = 3;
								if (specialPos >= 0) {
									specialIndex = specialPos;
								}
								return;
							}
						} else if (cellCount[r] >= 4 && specials == 0 && cellColor[r][c + 1] == cellColor[r][c + 2]
								&& cellColor[r][c + 1] == cellColor[r][c + 3]) {
							if (c + 1 != matchStart[r]) {
								altMatchStart[r] = c + 1;
								altMatchEnd[r] = c + 3;
								if (cellCount[r] >= 5 && (cellColor[r][c + 4] == 0 || cellColor[r][c + 4] >= 5)) {
									altMatchEnd[r] = c + 4;
									bonusPos = pickIfZero(r, c + 4, bonusPos);
								}
								if (bonusPos != -1) {
									extraMatchBonusCell = specials;
								}
								extraMatchBonus = 3;
								if (specialPos >= 0) {
									specialIndex = specialPos;
								}
								return;
							}
						} else {
							int sameCount = 0;
							int sameColor = -1;
							if (specials == 1) {
								for (int k = c; k < c + 4; k++) {
									if (cellColor[r][k] != 0 && cellColor[r][k] < 5 && sameColor == -1) {
										sameColor = cellColor[r][k];
										sameCount = 1;
									} else if (cellColor[r][k] == sameColor) {
										sameCount++;
									}
								}
								if (sameCount == 3 && c != matchStart[r]) {
									altMatchStart[r] = c;
									altMatchEnd[r] = c + 3;
									if (bonusPos != -1) {
										extraMatchBonusCell = specials;
									}
									extraMatchBonus = 3;
									if (specialPos >= 0) {
										specialIndex = specialPos;
									}
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Return index when the cell has that colour, otherwise the current value.
	 */
	private static int pickIfZero(int route, int index, int current) {
		if (cellColor[route][index] == 0) {
			return index;
		}
		return current;
	}

	private static int pickIfFive(int route, int index, int current) {
		if (cellColor[route][index] == 5) {
			return index;
		}
		return current;
	}

	private static int pickIfSix(int route, int index, int current) {
		if (cellColor[route][index] == 6) {
			return index;
		}
		return current;
	}

	/**
	 * Random power-up effect: 1000 points; a slow of 150 frames once the head is 10 spacings in,
	 * else points; or a bomb with odds 1 in 3, certain once the head is 20 spacings in, else
	 * points.
	 */
	private void applyPowerUp(int route, int x, int y) {
		int kind = random(3);
		int bombOdds = 3;
		if (cellPos[route][0] > routeStart[route] + cellStep * 20) {
			bombOdds = 1;
		}
		if (kind == 0) {
			addPopup(6, x, y - 16);
			scores[3] += 1000;
			return;
		}
		if (kind == 1) {
			if (cellPos[route][0] > routeStart[route] + cellStep * 10) {
				slowTimer[route] = 150L;
				addPopup(7, x, y - 16);
				return;
			}
			addPopup(6, x, y - 16);
			scores[3] += 1000;
			return;
		}
		if (random(bombOdds) == 0) {
			bombFlag[route] = 1;
			addPopup(8, x, y - 16);
			return;
		}
		addPopup(6, x, y - 16);
		scores[3] += 1000;
	}

	/**
	 * Scores a match and shows popups. A plain first match gives 25 (50 with a bonus cell), a
	 * combo 250 (500), a chain 125 (150), each times extraMatchBonus + 1 and scoreMultiplier.
	 * Example: a first match with a flash running and the lead near the end has multiplier 3 and
	 * adds 75.
	 */
	private void scoreMatch(int route, int x, int y, int bonusPos) {
		if (extraMatchBonusCell > 0) {
			bonusPos = 1;
		}
		// The lead position in the last tenth of the route raises the multiplier.
		if (leadPos > routeEnd[sideIndex] - (routeEnd[sideIndex] - routeStart[sideIndex]) / 10) {
			scoreMultiplier++;
		}
		y += 20;
		if (specialIndex >= 0) {
			applyPowerUp(route, x, y + 32);
			playSound(-1);
		} else if (wildMatched > 0) {
			addPopup(4, x, y);
			playSound(-1);
		}
		if (chainStage == 0) {
			if (chainActive > 0) {
				addPopup(3, x, y - 16);
				scores[2]++;
				if (bonusPos >= 0) {
					addPopup(150 * (extraMatchBonus + 1), x, y - 16);
					scoreDelta[2] += 150 * (extraMatchBonus + 1) * scoreMultiplier;
				} else {
					addPopup(125 * (extraMatchBonus + 1), x, y - 16);
					scoreDelta[2] += 125 * (extraMatchBonus + 1) * scoreMultiplier;
				}
				playSound(0);
				showOverlay(4, x, y);
				startFlash();
			} else {
				playSound(0);
				addPopup(1, x, y - 16);
				scores[0]++;
				scoreDelta[0] += 25 * (extraMatchBonus + 1) * scoreMultiplier;
				if (bonusPos >= 0) {
					addPopup(50 * (extraMatchBonus + 1), x, y - 16);
				} else {
					addPopup(25 * (extraMatchBonus + 1), x, y - 16);
				}
				if (bonusPos >= 0) {
					scoreDelta[0] += 25 * (extraMatchBonus + 1) * scoreMultiplier;
					showOverlay(2, x, y);
				} else {
					showOverlay(2, x, y);
				}
				startFlash();
			}
			chainStage = 1;
			chainActive = 1;
			chainReset = 0;
		} else if (chainStage == 1) {
			addPopup(2, x, y - 16);
			scores[1]++;
			scoreDelta[1] += 250 * (extraMatchBonus + 1) * scoreMultiplier;
			if (bonusPos >= 0) {
				addPopup(500 * (extraMatchBonus + 1), x, y - 16);
			} else {
				addPopup(250 * (extraMatchBonus + 1), x, y - 16);
			}
			if (bonusPos >= 0) {
				scoreDelta[1] += 250 * (extraMatchBonus + 1) * scoreMultiplier;
				showOverlay(3, x, y);
			} else {
				showOverlay(3, x, y);
			}
			startFlash();
		}
		if (extraMatchBonus > 0) {
			addPopup(5, x, y);
		}
	}

	/**
	 * Removes a flashing match once its counters wrap: they run 1 to 7 and reach 0 after seven
	 * frames. A run at the tail shortens the chain; otherwise later cells move down, the count
	 * drops and earlier cells get a knock of removed spacings so they slide back to close the gap.
	 */
	private static void collapseMatches() {
		if (overlayId > 0) {
			return;
		}
		int flashing = 1;
		for (int r = 0; r < routeCount; r++) {
			if (collapseState[r] != 0) {
				for (int c = 0; c < cellCount[r]; c++) {
					if (cellFlash[r][c] > 0) {
						cellFlash[r][c]++;
						cellFlash[r][c] &= 7;
						if (cellFlash[r][c] == 0) {
							flashing = 0;
						}
					}
				}
				if (flashing != 1) {
					int removed = matchEnd[r] - matchStart[r] + 1;
					if (collapseState[r] == 1) {
						if (matchEnd[r] == cellCount[r] - 1) {
							cellCount[r] = matchStart[r];
							collapseState[r]++;
						} else {
							for (int k = 0; k < cellCount[r] - 1 && matchEnd[r] + 1 + k < cellCount[r]; k++) {
								cellColor[r][matchStart[r] + k] = cellColor[r][matchEnd[r] + 1 + k];
								cellPos[r][matchStart[r] + k] = cellPos[r][matchEnd[r] + 1 + k];
							}
							collapseState[r]++;
							cellCount[r] -= removed;
							for (int k = 0; k < matchStart[r]; k++) {
								cellKnock[r][k] = removed * cellStep;
							}
							collapseState[r]++;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws an up arrow left of the centre and a down arrow right of it.
	 */
	private static void drawArrows(Graphics graphics, int x, int width, int y, int up, int down, int size, int color) {
		int baseY = y - 2;
		int leftX = x + (width >> 1) - size - 2;
		int rightX = x + (width >> 1) + 2;
		graphics.setColor(color);
		if (up > 0) {
			graphics.drawLine(leftX, baseY, leftX + size, baseY);
			graphics.drawLine(leftX + (size >> 1), baseY - (size >> 1), leftX + size, baseY);
			graphics.drawLine(leftX, baseY, leftX + (size >> 1), baseY - (size >> 1));
		}
		if (down > 0) {
			graphics.drawLine(rightX, baseY - (size >> 1), rightX + size, baseY - (size >> 1));
			graphics.drawLine(rightX + (size >> 1), baseY, rightX + size, baseY - (size >> 1));
			graphics.drawLine(rightX, baseY - (size >> 1), rightX + (size >> 1), baseY);
		}
	}

	/**
	 * Width of a string in a font: GLYPHS holds source x and width per character from code 32;
	 * codes above 160 count 7 px and characters beyond the table 4 px.
	 */
	private static int textWidth(String s, int font) {
		int length = s.length();
		int width = 0;
		int[] glyphs = GameData.GLYPHS[font];
		int spacing = GameData.FONT_SPACING[font];
		for (int k = 0; k < length; k++) {
			int ch;
			if ((ch = s.charAt(k) - 32) > 128) {
				width += 7;
			} else {
				if (ch >= glyphs.length) {
					ch = -1;
				}
				if (ch == -1) {
					width += 4;
				} else {
					width += glyphs[(ch << 1) + 1] + spacing;
				}
			}
		}
		return width;
	}

	/**
	 * Greedy word wrap into textLines. end marks the start of the next word that still fits; when
	 * the text up to the next space is too wide the line is cut before end, dropping the space,
	 * and a newline always ends a line.
	 */
	private static void wrapText(String s, int maxWidth, int font) {
		int length = s.length();
		textLines = new Vector<>();
		int start = 0;
		int end = 0;
		int newline = s.indexOf("\n", 0);
		try {
			while (start < length) {
				if (end >= length) {
					textLines.addElement(s.substring(start, end));
					start = length;
					continue;
				}
				int space;
				if ((space = s.indexOf(" ", end)) == -1) {
					space = length - 1;
				}
				if (newline != -1 && space > newline) {
					if (textWidth(s.substring(start, newline), font) > maxWidth) {
						textLines.addElement(s.substring(start, end - 1));
						start = end;
					}
					textLines.addElement(s.substring(start, newline));
					end = start = newline + 1;
					newline = s.indexOf("\n", start);
					continue;
				}
				if (textWidth(s.substring(start, space), font) > maxWidth) {
					textLines.addElement(s.substring(start, end - 1));
					start = end;
					continue;
				}
				end = space + 1;
			}
		} catch (Exception e1) {
			System.out.println("Error Size " + textLines.size());
		}
	}

	/**
	 * Measures the string first, then draws it centred on 176 px. Two special codes map to glyphs
	 * 59 and 60 and accented letters to their base glyph plus accent lines; rows outside the clip
	 * band are cut.
	 */
	private static void drawCentered(Graphics graphics, String s, int y, int clipY, int clipHeight, int font) {
		int width = 0;
		int height = GameData.FONT_HEIGHTS[font];
		int upperShift = 3;
		int lowerShift = 0;
		int length = s.length();
		int[] glyphs = GameData.GLYPHS[font];
		int offsetY = GameData.FONT_OFFSET[font];
		int spacing = GameData.FONT_SPACING[font];
		int image = GameData.FONT_IMAGE[font];
		if (font == 4) {
			upperShift = 1;
		}
		if (font == 0) {
			lowerShift = 1;
		}
		for (int k = 0; k < length; k++) {
			int ch = s.charAt(k) - 32;
			accentIndex = -1;
			if (ch > 128) {
				width += 7;
			} else if (ch >= glyphs.length) {
				width += 4;
			} else {
				width += glyphs[(ch << 1) + 1] + spacing;
			}
		}
		// Subtraction binds tighter than >>, so this is (176 - width) / 2.
		int x = 176 - width >> 1;
		for (int k = 0; k < length; k++) {
			int ch;
			if ((ch = s.charAt(k) - 32) > 128) {
				if (ch == 159) {
					ch = 59;
				} else if (ch != 129) {
					for (int a = 0; a < GameData.ACCENT_CHARS.length; a++) {
						if (ch == GameData.ACCENT_CHARS[a]) {
							ch = GameData.ACCENT_BASE[a];
							accentIndex = a;
							break;
						}
					}
				} else {
					ch = 60;
				}
			}
			if (ch << 1 >= glyphs.length) {
				ch = -1;
			}
			if (ch == -1) {
				x += 4;
			} else {
				if (y < clipY) {
					graphics.setClip(x, clipY, glyphs[(ch << 1) + 1], height - (clipY - y));
				} else if (y + height > clipY + clipHeight) {
					graphics.setClip(x, 0, glyphs[(ch << 1) + 1], clipY + clipHeight);
				} else {
					graphics.setClip(x, y, glyphs[(ch << 1) + 1], height);
				}
				if (accentIndex == 17) {
					graphics.setClip(x, y + 3, glyphs[(ch << 1) + 1], height);
				}
				graphics.drawImage(fontImgs[image], x - glyphs[ch << 1], y + offsetY, 0);
				if (accentIndex >= 0) {
					if (ch > 59) {
						drawAccent(graphics, font, accentIndex, x, y, upperShift, clipY, clipHeight);
					} else {
						drawAccent(graphics, font, accentIndex, x, y, lowerShift, clipY, clipHeight);
					}
				}
				accentIndex = -1;
				if (ch < glyphs.length) {
					x += glyphs[(ch << 1) + 1] + spacing;
				}
			}
		}
		graphics.setClip(0, 0, 176, 204);
	}

	/**
	 * Draws accent lines from ACCENT_LINES in groups of four (x1, y1, x2, y2): a black copy one px
	 * to the right as a shadow, then the font's accent colour.
	 */
	private static void drawAccent(Graphics graphics, int font, int accent, int x, int y, int shift, int clipY,
			int clipHeight) {
		int[][] lines = GameData.ACCENT_LINES[font];
		int mark = GameData.ACCENT_MARK[accent];
		graphics.setClip(0, clipY, 176, clipHeight);
		graphics.setColor(0);
		for (int k = 0; k < lines[mark].length; k += 4) {
			graphics.drawLine(x + lines[mark][k] + 1, y + lines[mark][k + 1] + shift, x + lines[mark][k + 2] + 1,
					y + lines[mark][k + 3] + shift);
		}
		graphics.setColor(GameData.ACCENT_COLORS[font]);
		for (int k = 0; k < lines[mark].length; k += 4) {
			graphics.drawLine(x + lines[mark][k], y + lines[mark][k + 1] + shift, x + lines[mark][k + 2],
					y + lines[mark][k + 3] + shift);
		}
	}

	/**
	 * Draws a string left-aligned at x with the same character mapping and clipping as
	 * drawCentered.
	 */
	private static void drawText(Graphics graphics, String s, int x, int y, int clipY, int clipHeight, int font) {
		int height = GameData.FONT_HEIGHTS[font];
		int[] glyphs = GameData.GLYPHS[font];
		int offsetY = GameData.FONT_OFFSET[font];
		int spacing = GameData.FONT_SPACING[font];
		int image = GameData.FONT_IMAGE[font];
		int length = s.length();
		int upperShift = 3;
		if (font == 4) {
			upperShift = 1;
		}
		for (int k = 0; k < length; k++) {
			int ch = s.charAt(k) - 32;
			accentIndex = -1;
			if (ch > 128) {
				if (ch == 159) {
					ch = 59;
				} else if (ch != 129) {
					for (int a = 0; a < GameData.ACCENT_CHARS.length; a++) {
						if (ch == GameData.ACCENT_CHARS[a]) {
							ch = GameData.ACCENT_BASE[a];
							accentIndex = a;
							break;
						}
					}
				} else {
					ch = 60;
				}
			}
			if (ch << 1 >= glyphs.length) {
				ch = -1;
			}
			if (ch == -1) {
				x += 4;
			} else {
				if (y < clipY) {
					graphics.setClip(x, clipY, glyphs[(ch << 1) + 1], height - (clipY - y));
				} else if (y + height > clipY + clipHeight) {
					graphics.setClip(x, 0, glyphs[(ch << 1) + 1], clipY + clipHeight);
				} else {
					graphics.setClip(x, y, glyphs[(ch << 1) + 1], height);
				}
				graphics.drawImage(fontImgs[image], x - glyphs[ch << 1], y + offsetY, 0);
				if (accentIndex >= 0) {
					if (ch > 59) {
						drawAccent(graphics, font, accentIndex, x, y, upperShift, clipY, clipHeight);
					} else {
						drawAccent(graphics, font, accentIndex, x, y, 0, clipY, clipHeight);
					}
				}
				accentIndex = -1;
				if (ch < glyphs.length >> 1) {
					x += glyphs[(ch << 1) + 1] + spacing;
				}
			}
		}
		graphics.setClip(0, 0, 176, 204);
	}

	/** Reads the saved record, or writes it when there is none or mode is RECORD_SAVE. */
	private void syncRecord(int mode) {
		// Names go first as a length byte plus characters, then eight four-byte scores. Six-letter
		// names take 7 bytes each, so 56 + 32 reaches exactly byte 88, where the fixed fields
		// start.
		int offset = 0;
		try {
			recordStore = RecordStore.openRecordStore("hsvacc", true);
			if (recordStore.getNumRecords() != 0 && mode != RECORD_SAVE) {
				saveBuf = recordStore.getRecord(1);
				for (int k = 0; k < 8; k++) {
					offset = readString(saveBuf, offset, GameData.HISCORE_NAMES, k);
				}
				readInts(saveBuf, offset, 0, GameData.HISCORE_VALUES, 8);
				vibrateOn = saveBuf[88];
				organIndex = saveBuf[89];
				stageIndex = saveBuf[90];
				// The total is stored in three little-endian bytes, up to 16777215; negative bytes
				// are shifted into 0 to 255.
				scores[4] = saveBuf[91];
				if (scores[4] < 0) {
					scores[4] = 256 + scores[4];
				}
				int middle;
				if ((middle = saveBuf[92]) < 0) {
					middle = 256 + middle;
				}
				scores[4] += middle << 8;
				int high;
				if ((high = saveBuf[93]) < 0) {
					high = 256 + high;
				}
				scores[4] += high << 16;
				lives = saveBuf[94];
				gameStarted = saveBuf[95];
				worldIndex = saveBuf[96];
				nodeIndex = saveBuf[97];
				unlockedCount = saveBuf[98];
				int k;
				for (k = 0; k < cleared.length; k++) {
					cleared[k] = saveBuf[99 + k];
				}
				int hintBase = 99 + k;
				int h;
				for (h = 0; h < 12; h++) {
					hintShown[h] = saveBuf[hintBase + h];
				}
				hintsOn = saveBuf[hintBase + h];
			} else {
				for (int k = 0; k < 8; k++) {
					offset = writeString(saveBuf, GameData.HISCORE_NAMES[k], offset);
				}
				writeInts(saveBuf, offset, 0, GameData.HISCORE_VALUES, 8);
				saveBuf[88] = (byte) vibrateOn;
				if (!resumeFlag) {
					saveBuf[89] = (byte) organIndex;
					saveBuf[90] = (byte) stageIndex;
					saveBuf[91] = (byte) (scores[4] & 0xff);
					saveBuf[92] = (byte) (scores[4] >> 8 & 0xff);
					saveBuf[93] = (byte) (scores[4] >> 16 & 0xff);
					saveBuf[94] = (byte) lives;
					saveBuf[95] = (byte) gameStarted;
					saveBuf[96] = (byte) worldIndex;
					saveBuf[97] = (byte) nodeIndex;
				}
				saveBuf[98] = (byte) unlockedCount;
				if (!resumeFlag) {
					for (int k = 0; k < cleared.length; k++) {
						saveBuf[99 + k] = (byte) cleared[k];
					}
				}
				int hintBase = 99 + cleared.length;
				int h;
				for (h = 0; h < 12; h++) {
					saveBuf[hintBase + h] = (byte) hintShown[h];
				}
				saveBuf[hintBase + h] = (byte) hintsOn;
				// Record 1 holds everything: added when the store is empty, rewritten otherwise.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(saveBuf, 0, 128);
				} else {
					recordStore.setRecord(1, saveBuf, 0, 128);
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception e1) {
		}
	}

	/**
	 * Writes count ints as four little-endian bytes each and returns the offset after them; 1500
	 * becomes 0xDC, 0x05, 0, 0.
	 */
	private static int writeInts(byte[] buffer, int offset, int base, int[] values, int count) {
		for (int k = 0; k < count; k++) {
			buffer[offset + base] = (byte) (values[k] & 0xff);
			buffer[offset + base + 1] = (byte) (values[k] >> 8 & 0xff);
			buffer[offset + base + 2] = (byte) (values[k] >> 16 & 0xff);
			buffer[offset + base + 3] = (byte) (values[k] >> 24 & 0xff);
			offset += 4;
		}
		return offset;
	}

	/**
	 * Reads count four-byte little-endian ints, turning signed bytes into 0 to 255, and returns
	 * the offset after them.
	 */
	private static int readInts(byte[] buffer, int offset, int base, int[] values, int count) {
		for (int k = 0; k < count; k++) {
			values[k] = buffer[offset + base];
			if (values[k] < 0) {
				values[k] = 256 + values[k];
			}
			int b1;
			if ((b1 = buffer[offset + base + 1]) < 0) {
				b1 = 256 + b1;
			}
			values[k] += b1 << 8;
			int b2;
			if ((b2 = buffer[offset + base + 2]) < 0) {
				b2 = 256 + b2;
			}
			values[k] += b2 << 16;
			int b3;
			if ((b3 = buffer[offset + base + 3]) < 0) {
				b3 = 256 + b3;
			}
			values[k] += b3 << 24;
			offset += 4;
		}
		return offset;
	}

	/**
	 * Writes a length byte and the low byte of each character, returning the offset after the
	 * string.
	 */
	private int writeString(byte[] buffer, String s, int offset) {
		charBuf = s.toCharArray();
		buffer[offset] = (byte) s.length();
		offset++;
		for (int k = 0; k < s.length(); k++) {
			buffer[offset] = (byte) charBuf[k];
			offset++;
		}
		return offset;
	}

	/**
	 * Reads a length byte and that many characters into target[index], returning the offset after
	 * them.
	 */
	private int readString(byte[] buffer, int offset, String[] target, int index) {
		byte length = buffer[offset];
		offset++;
		charBuf = new char[length];
		for (int k = 0; k < length; k++) {
			charBuf[k] = (char) buffer[offset];
			offset++;
		}
		target[index] = String.valueOf(charBuf);
		return offset;
	}

	/**
	 * True when the score beats any table entry.
	 */
	private static boolean isHighScore(int score) {
		for (int k = 0; k < 8; k++) {
			if (score > GameData.HISCORE_VALUES[k]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts at the first entry the score beats, shifting lower entries down and dropping the
	 * last; 900 in a table 1000, 800, ... goes to row 1.
	 */
	private static void insertHighScore(String name, int score) {
		for (int k = 0; k < 8; k++) {
			if (score > GameData.HISCORE_VALUES[k]) {
				highlightRow = k;
				for (int n = 7; n > k; n--) {
					GameData.HISCORE_NAMES[n] = GameData.HISCORE_NAMES[n - 1];
					GameData.HISCORE_VALUES[n] = GameData.HISCORE_VALUES[n - 1];
				}
				GameData.HISCORE_VALUES[k] = score;
				GameData.HISCORE_NAMES[k] = name;
				return;
			}
		}
	}

	/**
	 * Non-negative value below bound; a zero bound causes an exception and gives 0.
	 */
	public static int random(int bound) {
		int value;
		try {
			value = Math.abs(rng.nextInt() % bound);
		} catch (Exception e1) {
			value = 0;
		}
		return value;
	}

	/**
	 * Distance times 128: coordinates are scaled before the square root, so (0,0) to (3,4) gives
	 * sqrt(384^2 + 512^2) = 640 = 5 * 128.
	 */
	public final int distance(int x1, int y1, int x2, int y2) {
		int fx1 = x1 << 7;
		int fy1 = y1 << 7;
		int fx2 = x2 << 7;
		int fy2 = y2 << 7;
		int dx = fx1 - fx2;
		int dy = fy1 - fy2;
		return isqrt(dx * dx + dy * dy);
	}

	/**
	 * Direction from the second point to the first in degrees, 0 to 359. The smaller component
	 * over the length indexes ANGLE_TABLE, then quadrant rules from the signs give the full angle.
	 */
	public final int angle(int x1, int y1, int x2, int y2) {
		int negative = 0;
		int fx1 = x1 << 8;
		int fy1 = y1 << 8;
		int fx2 = x2 << 8;
		int fy2 = y2 << 8;
		int dx = fx1 - fx2;
		int dy = fy1 - fy2;
		int length;
		if ((length = isqrt(dx * dx + dy * dy)) < 1) {
			length = 1;
		}
		int result;
		if (Math.abs(dx) < Math.abs(dy)) {
			int index;
			if ((index = dx * 1000 / length) < 0) {
				index = -index;
				negative = 1;
			}
			if (index >= ANGLE_TABLE.length) {
				index -= ANGLE_TABLE.length;
			}
			result = ANGLE_TABLE[index];
			if (negative == 1) {
				result = 90 - result;
			} else if (dx >= 0) {
				result = 270 + result;
			}
			if (dy < 0) {
				result = 180 - result;
			}
		} else {
			int index;
			if ((index = dy * 1000 / length) < 0) {
				index = -index;
				negative = 1;
			}
			result = ANGLE_TABLE[index];
			if (negative == 1) {
				result = 180 - result;
			}
			if (dx > 0) {
				result = 360 - result;
			}
		}
		if (result >= 360) {
			result -= 360;
		}
		if (result < 0) {
			result += 360;
		}
		return result;
	}

	/** Integer square root from a lookup table refined by Newton steps. */
	private static int isqrt(int value) {
		// The value's magnitude range picks a table index and scale for a first guess, then one or
		// two Newton steps refine it and the result is reduced by one if its square is too big;
		// negative values give 0.
		if (value >= 65536) {
			if (value >= 16777216) {
				int guess;
				if (value >= 268435456) {
					if (value >= 1073741824) {
						guess = GameData.SQRT_TABLE[value >> 24] << 8;
					} else {
						guess = GameData.SQRT_TABLE[value >> 22] << 7;
					}
				} else if (value >= 67108864) {
					guess = GameData.SQRT_TABLE[value >> 20] << 6;
				} else {
					guess = GameData.SQRT_TABLE[value >> 18] << 5;
				}
				int first;
				int second;
				if ((second = (first = guess + 1 + value / guess >> 1) + 1 + value / first >> 1) * second > value) {
					second--;
					return second;
				}
				return second;
			}
			int guess;
			if (value >= 1048576) {
				if (value >= 4194304) {
					guess = GameData.SQRT_TABLE[value >> 16] << 4;
				} else {
					guess = GameData.SQRT_TABLE[value >> 14] << 3;
				}
			} else if (value >= 262144) {
				guess = GameData.SQRT_TABLE[value >> 12] << 2;
			} else {
				guess = GameData.SQRT_TABLE[value >> 10] << 1;
			}
			int root;
			if ((root = guess + 1 + value / guess >> 1) * root > value) {
				root--;
				return root;
			}
			return root;
		}
		if (value >= 256) {
			int root;
			if (value >= 4096) {
				if (value >= 16384) {
					root = GameData.SQRT_TABLE[value >> 8] + 1;
				} else {
					root = (GameData.SQRT_TABLE[value >> 6] >> 1) + 1;
				}
			} else if (value >= 1024) {
				root = (GameData.SQRT_TABLE[value >> 4] >> 2) + 1;
			} else {
				root = (GameData.SQRT_TABLE[value >> 2] >> 3) + 1;
			}
			if (root * root > value) {
				root--;
				return root;
			}
			return root;
		}
		if (value >= 0) {
			return GameData.SQRT_TABLE[value] >> 4;
		}
		return 0;
	}

	/**
	 * Sets key flags from raw codes and from the game action; flags stay set until keyReleased.
	 * Codes 50, 56, 52 and 54 are the 2, 8, 4 and 6 number keys, 53 is 5 and 35 is #.
	 */
	protected final void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		if (lastKeyCode == 22 || lastKeyCode == -22) {
			keyFire = true;
		}
		if (lastKeyCode == 21 || lastKeyCode == -21) {
			keySoft = true;
		}
		if (lastKeyCode == 20 || lastKeyCode == -20 || lastKeyCode == 53) {
			keyOk = true;
		}
		if (lastKeyCode == 50) {
			keyUp = true;
		}
		if (lastKeyCode == 56) {
			keyDown = true;
		}
		if (lastKeyCode == 52) {
			keyLeft = true;
		}
		if (lastKeyCode == 54) {
			keyRight = true;
		}
		if (lastKeyCode == 35) {
			keyClear = true;
		}
		if (lastKeyCode == -8) {
			keyBack = true;
		}
		// Game actions 1, 2, 5 and 6 are the Canvas UP, LEFT, RIGHT and DOWN constants.
		switch (getGameAction(keyCode)) {
		case 1:
			keyUp = true;
			return;
		case 2:
			keyLeft = true;
			return;
		case 5:
			keyRight = true;
			return;
		case 6:
			keyDown = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Any release clears every flag, so releasing one of two held keys ends both.
	 */
	public final void keyReleased(int keyCode) {
		lastKeyCode = 0;
		keyLeft = false;
		keyRight = false;
		keyUp = false;
		keyDown = false;
		keyFire = false;
		keySoft = false;
		keyOk = false;
		keyClear = false;
		keyBack = false;
	}

	/**
	 * Stops other sounds and starts track 0 looping unless music already runs; it is marked as
	 * running only when sound is on.
	 */
	private static void startMusic() {
		soundMgr.stopAll();
		SoundManager.current = -1;
		if (!musicOn) {
			soundMgr.playMusic(0, -1);
		}
		if (soundOn == 1) {
			musicOn = true;
		}
	}

	private static void stopMusic() {
		if (musicOn) {
			soundMgr.stopMusic();
		}
		musicOn = false;
	}

	/**
	 * Silent on the language picker and the sound question, before sound has been chosen.
	 */
	public static void playSound(int sound) {
		if (screen != 40 && screen != 19) {
			soundMgr.play(sound);
		}
	}

	/**
	 * Treats the build as a demo unless the app property's hash matches a fixed value; demos then
	 * look up the buy link.
	 */
	final void checkDemo() {
		demoMode = true;
		String appProperty;
		if ((appProperty = Genetix.instance.getAppProperty("HO-Demo")) != null
				&& appProperty.trim().hashCode() == -1436048459) {
			demoMode = false;
		}
		if (demoMode) {
			hasBuyUrl();
		}
	}

	/**
	 * Reads the buy link for the current locale; with a link, the setup property enables the menu
	 * item for "menu" and the quit prompt for "exit", and a per-locale label may replace text 161.
	 */
	private void loadBuySettings() {
		String locale = LOCALES[langIndex];
		buyUrl = Genetix.instance.getAppProperty("HO-URL-" + locale);
		if (!hasBuyUrl()) {
			return;
		}
		String setup;
		if ((setup = Genetix.instance.getAppProperty("HO-BuySetup")) != null) {
			String lower;
			if ((lower = setup.toLowerCase()).indexOf("menu") >= 0) {
				buyMenu = true;
			}
			if (lower.indexOf("exit") >= 0) {
				buyExit = true;
			}
		}
		hasBuy = buyMenu || buyExit;
		buyLabel = getText(161);
		String label;
		if ((label = Genetix.instance.getAppProperty("HO-Label-" + LOCALES[langIndex])) != null && label.length() > 0) {
			buyLabel = label;
		}
	}

	/**
	 * Reads the buy link for the current locale into buyUrl, an empty string when missing, and
	 * reports whether one exists.
	 */
	private static boolean hasBuyUrl() {
		buyUrl = Genetix.instance.getAppProperty("HO-URL-" + LOCALES[langIndex]);
		if (buyUrl == null) {
			buyUrl = "";
		}
		if (buyUrl.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the platform to open the buy link and returns its answer; failures print a stack trace
	 * and return false.
	 */
	private static boolean openBuyUrl() {
		boolean opened = false;
		try {
			opened = Genetix.instance.platformRequest(buyUrl);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return opened;
	}

	/**
	 * Loads "language.<locale>": an int size, then that many bytes, read until full. The stream
	 * over the bytes is what getText seeks in.
	 */
	private void loadLanguage(String base, int language) {
		try {
			langIndex = (byte) (language & 0x7fff);
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(base + "." + LOCALES[langIndex]));
			try {
				int size = stream.readInt();
				babbleBytes = new byte[size];
				int read = 0;
				while ((read += stream.read(babbleBytes, read, size - read)) < size) {
				}
			} finally {
				stream.close();
			}
		} catch (Exception e1) {
			System.out.println("ERROR: Couldn't load babble file." + e1);
		}
		babble = new DataInputStream(new ByteArrayInputStream(babbleBytes));
	}

	/**
	 * Returns string index from the language file. The file starts with four-byte offsets; each
	 * offset counts from the end of its entry, so for index 3 with offset 100 the word starts at
	 * 16 + 100. A failed read prints the index and returns null.
	 */
	private static String getText(int index) {
		try {
			babble.reset();
			// Skip to the word's offset entry, then to the word, then past its length.
			babble.skip(index << 2);
			babble.skip(babble.readInt());
			babble.skip(2L);
			return babble.readUTF();
		} catch (IOException e1) {
			System.out.println("Couldn't find word " + index + " " + e1);
			return null;
		}
	}
}
