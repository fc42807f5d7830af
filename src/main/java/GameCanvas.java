/*
 * Runs a MIDP platform game and its menus on one Canvas, keeping every piece of state in static
 * fields that the key callbacks write and paint reads. A thread started by the constructor calls
 * repaint and serviceRepaints about every 20 ms. Each paint first expires stale key bits, then
 * runs any pending long action or screen switch, then either steps the startup loader or draws the
 * current screen, ticking the game first on screen 112. Level, sprite, font, text and animation
 * data come from packed resource streams into parallel arrays indexed by id. Options, high scores
 * and the saved game persist in the record stores ss_opt, ss_hof and ss_save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for its own repaint loop and CommandListener so the "<" and ">" commands
 * arrive in keyPressed as key codes.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * The "<" command; commandAction compares against it to tell the two commands apart.
     */
    private static Command leftCommand;
    /**
     * Set by the constructor; startThread needs it to create the repaint thread.
     */
    public static GameCanvas instance;
    /**
     * Set by showNotify and hideNotify on any screen above 109, and cleared only by key -1000 in
     * keyPressed. While set, updateGame does nothing, key presses are dropped and paint draws the
     * pause bar.
     */
    public static boolean paused;
    // game actions for the digit keys 0..9
    private static final byte[] keyMap = {FIRE, GAME_B, GAME_C, GAME_D, LEFT, FIRE, RIGHT, 22, DOWN, 0};
    /**
     * Per game action, the time in ms after which paint clears that action's bit in keyBits. Each
     * press or repeat pushes it 500 ms ahead, so a key whose release event never arrives stops
     * counting as held half a second after its last event.
     */
    private static final long[] keyExpiry = new long[32];
    /**
     * Last startup step passed to loadResource; steps run from 1 to 12, and a value above 12 means
     * loading is finished.
     */
    public static int loadCounter = 0;
    /**
     * Wall-clock time at which the current startup screen may move on; paint treats 0 as not set.
     */
    private static long splashDeadline;
    /**
     * False while the first logo is shown; set once the logo is replaced by /menu.png, after which
     * the load progress bar is drawn.
     */
    private static boolean menuLoaded = false;
    public static Image logoImage;
    /**
     * loadCounter at the moment the menu image appeared, so the progress bar spans only the steps
     * still left.
     */
    public static int loadStart;
    /**
     * Handshake with run: startThread stores a request, run copies it and writes 0, and
     * startThread spins until it sees that 0.
     */
    private static int threadRequest = 0;
    /**
     * Shift per alignment fraction: index 1 halves the size, index 2 keeps it whole, and index 0
     * shifts a non-negative size by 31, which yields 0.
     */
    private static final int[] shiftTable = {31, 1, 0};
    /**
     * Font tables hold one slot, so only font 0 exists; per glyph they give its x and y in the
     * font image and its width.
     */
    private static final byte[][] fontGlyphX = new byte[1][];
    private static final byte[][] fontGlyphY = new byte[1][];
    private static final byte[][] fontGlyphWidth = new byte[1][];
    /**
     * Line height, width of a space (used for any negative glyph) and pixels of overlap between
     * glyphs, each read by loadFont.
     */
    private static final byte[] fontHeight = new byte[1];
    private static final byte[] fontSpaceWidth = new byte[1];
    private static final byte[] fontSpacing = new byte[1];
    public static final Image[] fontImages = new Image[1];
    /**
     * Text id i spans textBytes from textOffsets[i] up to textOffsets[i + 1]; the bytes are glyph
     * indices, with negative values used as space and break markers.
     */
    public static short[] textOffsets;
    public static byte[] textBytes;
    /**
     * Sprite table read by loadSprites: per sprite, the sheet index, the source rectangle in that
     * sheet and a Sprite transform for drawRegion.
     */
    public static byte[] spriteImage;
    public static short[] spriteX;
    public static byte[] spriteY;
    public static byte[] spriteWidth;
    public static byte[] spriteHeight;
    private static short[] spriteTransform;
    /**
     * Frame table: frameStart[frame] is the first part of a frame, and its parts run until
     * framePartSprite holds a negative value; each part places one sprite at an x and y offset.
     */
    public static short[] frameStart;
    public static byte[] framePartX;
    public static byte[] framePartY;
    public static short[] framePartSprite;
    /**
     * Sheets /m0.png to /m9.png, indexed by spriteImage.
     */
    public static Image[] spriteSheets;
    private static RecordStore recordStore;
    /**
     * Time stamp for waitFrame; applyScreenChange sets it to 0 so the first wait on a new screen
     * returns at once.
     */
    public static long lastFrameTime;
    private static final Random random = new Random();
    /**
     * animStart[a] and animLength[a] select a slice of animFrames. Besides animations, several ids
     * serve as per-kind lookup tables read through animValue, such as 66 for enemy health, 69 for
     * score and 58 for shot damage.
     */
    public static int animDataCount;
    public static int animCount;
    public static short[] animFrames;
    public static short[] animStart;
    public static short[] animLength;
    /**
     * Current screen: 101 to 105 are startup, 112 the game, 113 the main menu, and 114 to 122 the
     * list, scroll, score and name screens. States above 109 go through renderScreen.
     */
    public static int screenState = 101;
    /**
     * Requested screen, applied on the next paint. 0 means none; values of 1000 and more are
     * actions that paint hands to handlePending one frame later, after drawing a wait message.
     */
    public static int nextScreen;
    /**
     * One bit per game action, 1 << action: 0x100 is FIRE, 0x40 DOWN, 0x20 RIGHT, 4 LEFT, 2 UP,
     * and 0x1c02 is UP together with GAME_B, GAME_C and GAME_D.
     */
    public static int keyBits;
    /**
     * Set when a game starts; the next entry to the main menu plays track 0 once and clears it.
     */
    public static boolean playTitleMusic = true;
    /**
     * Whether ss_save existed at startup; together with gameInProgress it decides whether the main
     * menu offers item 0.
     */
    private static boolean saveExists;
    /**
     * Action from nextScreen that the next paint runs through handlePending; while it is nonzero,
     * keyPressed ignores every key.
     */
    public static int pendingAction;
    /**
     * Per difficulty, the highest episode reached, stored in ss_opt. 0 starts episode 0 directly,
     * 1 offers the two-entry episode list and higher values the three-entry list.
     */
    public static final byte[] profile = new byte[3];
    /**
     * Screen Graphics of the current paint, set by renderScreen for the drawing helpers.
     */
    public static Graphics graphics;
    /**
     * Ammo cap per weapon. Weapon 0 holds 1 and tryFire never decrements it, so it never runs out.
     */
    public static final short[] ammoMax = {1, 30, 400};
    /**
     * velocityY is in 1/256 px per tick, so 2560 is 10 px per tick, the fall speed from which
     * updateGame scales the horizontal drift down.
     */
    public static final int maxFallVelocity = 2560;
    /**
     * Attack tables indexed by attackType 0 to 2: the attackTimer value at which the projectile
     * appears, its distance ahead of and height above the feet, its shot type and the cooldown in
     * ticks.
     */
    public static final byte[] attackSpawnFrame = {1, 0, 1};
    public static final byte[] attackSpawnDistance = {22, 17, 22};
    public static final byte[] attackSpawnHeight = {18, 19, 22};
    /**
     * Beam length in pixels beyond the 12 px base, indexed by beamLength 0 to 4.
     */
    public static final byte[] beamReach = {0, 37, 45, 63, 71};
    public static final byte[] attackProjectile = {1, 2, 1};
    public static final byte[] attackCooldown = {7, 15, 7};
    /**
     * First animation id per enemy kind (type - 50); setEnemyAnim adds 0 for walking, 1 for a
     * ranged attack, 2 for melee and 3 for death, and drawGame uses 4 for some idle enemies.
     */
    public static final short[] enemyAnimBase = {1, 12, 12, 17, 22, 26, 31, 39, 35, 43};
    /**
     * Tiles in the current world's tile table, read by loadWorld.
     */
    private static int tileCount;
    /**
     * Tile indices, row-major, with one extra zero row after the last map row; the tile cache can
     * read that row when the camera sits at maxCameraY.
     */
    private static byte[] mapTiles;
    private static int mapWidth;
    /**
     * Map width in tiles times two, for looking two rows above the feet.
     */
    private static int mapWidthTwice;
    private static int mapHeight;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Largest playerX, 17 px short of the map's right edge.
     */
    private static int maxPlayerX;
    /**
     * Per tile: bits 0 to 4 count free tiles to the left on the row, capped at 31, and 0x40 marks
     * a wall; enemySeesPlayer and the crouch rules read them.
     */
    private static byte[] mapFlags;
    /**
     * Collision type per map tile from tileTypes: 1 drains energy over time, 2 hurts on landing, 3
     * and 4 can be landed on, 5 is full solid and 6 to 11 are slopes.
     */
    private static byte[] mapCollision;
    private static byte[] tileTypes;
    /**
     * Surface height at a tile's left and right edge per collision type; initAnimTables
     * interpolates slopeHeights from them.
     */
    private static final byte[] slopeStart = {0, 0, 0, 6, 0, 0, 16, 0, 16, 8, 8, 0};
    private static final byte[] slopeEnd = {0, 0, 0, 6, 0, 0, 0, 16, 8, 16, 0, 8};
    /**
     * slopeHeights[type][x] is the y offset from the tile top where the solid part of column x
     * starts; 0 means the whole column is solid.
     */
    private static final byte[][] slopeHeights = new byte[12][16];
    /**
     * Level objects. Slots 0 to enemyCount - 1 also index the enemy arrays, so an enemy is an
     * object whose type is 50 or more; type 0 marks a removed object.
     */
    private static int objectCount;
    private static byte[] objectType;
    /**
     * x is read as bytes times 8, so object x positions come in 8 px steps; y is in pixels.
     */
    private static short[] objectX;
    private static short[] objectY;
    private static int enemyCount;
    /**
     * Per enemy: the x bounds used while chasing and while patrolling, and the index of a linked
     * object.
     */
    private static short[] enemyMinX;
    private static short[] enemyMaxX;
    private static short[] enemyPatrolMin;
    private static short[] enemyPatrolMax;
    private static short[] enemyLink;
    private static boolean[] enemyFacingLeft;
    /**
     * Per enemy health; spawned and released enemies get theirs from table 66.
     */
    private static byte[] enemyHealth;
    private static byte[] enemyAnim;
    /**
     * Frames left in the current enemy animation; it counts down and also serves as the frame
     * index passed to animValue.
     */
    private static byte[] enemyAnimTimer;
    /**
     * General countdown: ticks until the next attack, until a dead enemy is removed, or until a
     * spawner may spawn again.
     */
    private static byte[] enemyDelay;
    /**
     * Ticks of alertness left, set to 40 by alertEnemy; for type 59 it holds the x the enemy
     * floats toward.
     */
    private static short[] enemyAlert;
    /**
     * Up to 25 shots and effects. Type 0 is a free slot; for projectiles shotRange is the x at
     * which they stop, and for effects it is the frames left.
     */
    private static final byte[] shotType = new byte[25];
    private static final short[] shotX = new short[25];
    private static final short[] shotY = new short[25];
    private static final boolean[] shotLeft = new boolean[25];
    private static final short[] shotRange = new short[25];
    private static final short[] shotStartX = new short[25];
    private static final short[] shotStartY = new short[25];
    /**
     * One past the highest slot in use; spawnEffect appends at this index.
     */
    private static int shotCount;
    /**
     * Spatial grid of 128 px cells; gridStart[cell] to gridStart[cell + 1] is the cell's range in
     * gridObjects. Only objects in the cell holding the camera's top-left corner are updated, hit
     * or drawn.
     */
    private static int gridColumns;
    private static int lastGridColumn;
    private static int gridRows;
    private static int lastGridRow;
    private static short[] gridStart;
    private static short[] gridObjects;
    private static int gridCell;
    /**
     * Range in gridObjects for this tick, set at the start of updateGame.
     */
    private static int visibleStart;
    private static int visibleEnd;
    /**
     * Player feet position in pixels; x is the middle of the 16 px the wall checks use, y the
     * bottom.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Tile coordinates and map index of the feet, kept in step by setPlayerX and setPlayerY.
     */
    private static int playerTileX;
    private static int playerTileY;
    private static int playerTile;
    private static boolean facingLeft;
    /**
     * 0 standing, 1 crouching (15 px tall), 2 airborne with a jump key held, 3 airborne otherwise.
     */
    public static int playerState;
    /**
     * Walk animation counter, advanced on each walking tick and reset by standing still or firing.
     */
    private static int stateTimer;
    /**
     * velocityX is in px per tick, velocityY in 1/256 px per tick.
     */
    private static int velocityX;
    private static int velocityY;
    /**
     * Request to switch between standing and crouching on the next tick; updateGame replaces it
     * with fireHeld at the end of each tick not spent in an action.
     */
    public static boolean crouchToggle;
    public static boolean fireHeld;
    /**
     * Ticks since the player last walked; attacks and the start of a game set it to 999, so a jump
     * with UP carries momentum only right after walking.
     */
    public static int idleTimer;
    /**
     * Jump action (UP, GAME_B, GAME_C or GAME_D) pressed since the last tick; cleared at the end
     * of every tick.
     */
    public static int actionCode;
    public static int score;
    public static int energy;
    /**
     * Animation id of the running player action: 8 is death, 9 to 11 are attacks.
     */
    private static int animState;
    /**
     * Frames left in animState, counting down to -1; -1 means no action is playing.
     */
    public static int attackTimer;
    public static short[] ammo = new short[3];
    public static boolean[] weaponUnlocked = new boolean[3];
    public static int weaponIndex;
    private static boolean weaponToggle;
    /**
     * Row of the attack tables for the running attack, or -1 when nothing spawns.
     */
    private static int attackType;
    /**
     * Ticks before the next shot; decremented every tick and can go below 0.
     */
    private static int fireCooldown;
    /**
     * 0 when there is no beam; 1 to 4 while the weapon 2 beam extends or retracts.
     */
    private static int beamLength;
    public static boolean invincible;
    /**
     * Set by any cheat code; keeps the score out of the high-score table.
     */
    public static boolean cheated;
    public static boolean lookDown;
    /**
     * Coins still to collect; the exit and the spawner wait for 0.
     */
    public static int coinsLeft;
    /**
     * Level 0 to 14; levelIndex / 5 is the episode and levelIndex % 5 the level within it.
     */
    public static int levelIndex = 0;
    /**
     * World whose tiles are loaded; -1 makes the first loadWorld load.
     */
    public static int worldIndex = -1;
    public static boolean gameInProgress = false;
    public static int difficulty;
    private static final int[] attackRange = {0, 48, 19};
    /**
     * Set when the level contains an object of type 24; touching the exit then does not end the
     * level, which ends through the spawner instead.
     */
    private static boolean exitBlocked;
    /**
     * Spawner state: which of two kinds comes next, enemies still to release (then 0 while the
     * last ones live, then a negative countdown), the base row in table 72, and ticks of spawn
     * flash.
     */
    private static int spawnToggle;
    private static int spawnRemaining;
    private static int spawnTableBase;
    private static int spawnFlash;
    /**
     * Game ticks since start; drives looping animations and blinking.
     */
    private static int frameCounter;
    /**
     * animStart[59]; updateGame rewrites four entries after it every tick.
     */
    private static int playerAnimBase;
    /**
     * Toggles every 32 ticks.
     */
    private static boolean blinkPhase;
    /**
     * Top-left of the visible map area in map pixels.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Tile position of the cache's top-left corner.
     */
    private static int cacheTileX;
    private static int cacheTileY;
    /**
     * Largest camera position; the view is 240 px wide and 228 px tall, between a 22 px top bar
     * and a 16 px bottom bar.
     */
    private static int maxCameraX;
    private static int maxCameraY;
    /**
     * Forces drawGame to rebuild the whole tile cache, for example after menus drew into
     * bufferImage.
     */
    public static boolean cacheDirty;
    /**
     * Map column and row held by each of the 16 cache slots.
     */
    private static final int[] cacheColumns = new int[16];
    private static final int[] cacheRows = new int[16];
    /**
     * Pixel position in bufferImage of the slot holding the leftmost column and the top row; the
     * cache is a 256 x 256 ring.
     */
    private static int cacheOffsetX;
    private static int cacheOffsetY;
    /**
     * Slot index of the leftmost cached column and the top cached row.
     */
    private static int cacheColumn;
    private static int cacheRow;
    /**
     * 256 x 266 off-screen image shared by the tile cache during play and by the prebuilt menu and
     * list screens.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    /**
     * The camera places the player 121 px from the left edge when facing left and 119 px when
     * facing right; enemySeesPlayer also uses 121 as a distance.
     */
    private static final int cameraLead = 121;
    private static final int cameraLeadRight = 240 - cameraLead;
    /**
     * Player's distance below cameraY: 168 normally, lowered toward 84 while looking down.
     */
    public static int cameraOffsetY;
    /**
     * Per tile index, the tile's position in tileImage.
     */
    private static byte[] tileSourceX;
    private static byte[] tileSourceY;
    private static Image tileImage;
    /**
     * Drawn bottom-centred for effect -3, which collecting a coin spawns.
     */
    private static Image secretImage;
    /**
     * playerX at the start of the tick, so the camera can follow the player's own movement.
     */
    private static int lastPlayerX;
    /**
     * Vertical coin bob in pixels per phase.
     */
    private static final byte[] coinBounce = {0, 1, 2, 1};
    /**
     * Set when the player touches the exit with coins left; drawGame then shows text 54.
     */
    private static boolean exitHint;
    /**
     * Mutable copy of /stbar.png; its top 22 px and bottom 16 px are the two bars.
     */
    private static Image statusBarImage;
    private static Graphics statusBarGraphics;
    /**
     * When set, drawGame repaints the numbers and the weapon icon into statusBarImage.
     */
    public static boolean statusDirty;
    // digit sequences typed in game, matched against the masks below
    private static final int[] cheatCodes = {17968, 161392, 275024, 5473104};
    /**
     * cheatInput starts at -1, all bits set, and handleGameKey shifts in 4 bits per digit key, so
     * each masked comparison can match only after enough digits have been typed.
     */
    private static final int[] cheatMasks = {1048575, 16777215, 16777215, 268435455};
    public static int cheatInput = -1;
    /**
     * List layout from setList: text x, anchor, the items array and the y of the first row.
     */
    private static int listX;
    private static int listAnchor;
    private static int[] listItems;
    /**
     * Main menu item that menuInput skips: 0 hides item 0 when there is neither a running game nor
     * a save, -1 hides nothing.
     */
    public static int skippedMenuItem;
    private static int listTop;
    /**
     * Rows in the current list; on screen 118 the number of scroll steps.
     */
    public static int listSize;
    /**
     * Highlighted row; on screen 118 the first visible text line.
     */
    public static int selection = 0;
    /**
     * Options changed, saved on leaving screen 115; on screen 118, whether the text scrolled in
     * the last frame.
     */
    public static boolean menuChanged;
    /**
     * Main menu selection kept while another screen is shown.
     */
    public static int savedSelection;
    /**
     * 0 to 2, saved in ss_opt; startGame copies it into difficulty.
     */
    public static int difficultySetting = 1;
    /**
     * Frame top y, indexed by the last entry of a list array.
     */
    private static final int[] listFrameTop = {5, 20, 30};
    /**
     * Main menu item i shows text menuLabels[i] and leads to menuTargets[i]; handleKey treats item
     * 1 (new game) and item 0 (resume or load) specially, and 1001 exits.
     */
    public static final int[] menuLabels = {1, 2, 3, 4, 5, 6, 7};
    public static final int[] menuTargets = {112, 0, 116, 115, 118, 114, 1001};
    /**
     * List arrays for setList: the row texts, then title, left label, right label, anchor and
     * frame style.
     */
    public static final int[] instructionsList = {9, 10, 11, 12, 13, 14, 15, 6, 8, 17, 1, 1};
    public static final int[] episodeList = {48, 49, 47, 16, 17, 1, 1};
    public static final int[] episodeListFull = {48, 49, 50, 47, 16, 17, 1, 1};
    public static final int[] episodeDoneList = {51, 8, 8, 52, 1, 1};
    public static final int[] gameDoneList = {53, 8, 8, 52, 1, 1};
    /**
     * Text offset of each wrapped line of text 28.
     */
    private static short[] scrollLineStart;
    public static int scrollLineCount;
    private static int scrollImageCount;
    /**
     * For up to 10 image markers: the line the image starts on and the x shift that keeps its
     * leftmost part at the margin.
     */
    private static final int[] scrollImageLine = new int[10];
    private static final int[] scrollImageOffset = new int[10];
    /**
     * On-screen keyboard grid: counts, cell size and the centre of the first cell.
     */
    private static int keyboardColumns;
    private static int keyboardRows;
    private static int keyboardSize;
    private static int keyboardCellWidth;
    private static int keyboardCellHeight;
    private static int keyboardLeft;
    private static int keyboardTop;
    /**
     * Name being typed; handleNameKey keeps it to 30 bytes and 120 px.
     */
    public static final byte[] nameBuffer = new byte[120];
    public static byte nameLength;
    private static int keyboardCursor;
    /**
     * Digit pressed last and the letter index it reached; digitDeadline ends the cycle 1 s after
     * the press.
     */
    private static int lastDigitKey;
    private static int digitCycle;
    private static long digitDeadline;
    public static final int scoreRows = 10;
    public static final int lastScoreRow = scoreRows - 1;
    /**
     * (266 - 150) >> 1 = 58, centring the 10 rows of 15 px.
     */
    private static final int scoreTableTop = 266 - scoreRows * 15 >> 1;
    /**
     * Row to highlight on the next high-score screen, -1 for none.
     */
    public static int highlightRow = -1;
    /**
     * Ten rows of up to 30 name bytes, their lengths and their scores, stored in ss_hof.
     */
    public static final byte[][] scoreNames = new byte[scoreRows][30];
    public static final byte[] scoreNameLengths = new byte[scoreRows];
    public static final int[] scoreValues = new int[scoreRows];
    /**
     * Arrow last pressed in the main menu, and the time until which its pressed sprite shows.
     */
    private static int pressedArrow;
    private static long arrowDeadline;
    public static final int[] optionsList = {19, 23, 26, 4, 16, 17, 0, 1};
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    /**
     * Vibration in ms per track, 0 for none; playSound uses it even with sound off.
     */
    private static final short[] vibrationTimes = {0, 0, 80, 0, 0, 0, 0, 1000, 1000, 250, 500, 0};
    /**
     * One prefetched MIDI player per track; slot 11 ends up sharing the player of slot 2.
     */
    private static final Player[] players = new Player[12];
    /**
     * Track last started, -1 before any.
     */
    private static int currentTrack = -1;

    public GameCanvas() {
        instance = this;
        // commandAction turns "<" into key -1000 and ">" into -1001.
        this.addCommand(leftCommand = new Command("<", Command.OK, 1));
        this.addCommand(new Command(">", Command.OK, 2));
        this.setCommandListener(this);
        // The splash image; paint swaps it for /menu.png once the splash time is up.
        logoImage = loadImage("/logo.png");
        // Request -1 starts the endless repaint loop in run.
        startThread(-1);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands take the same path as keys.
        this.keyPressed(command == leftCommand ? -1000 : -1001);
    }

    public final void showNotify() {
        // Only screens above 109 pause; startup screens keep running.
        if (screenState > 109) {
            paused = true;
        }
    }

    public final void hideNotify() {
        // Being hidden pauses through the same check.
        this.showNotify();
    }

    private final int mapKey(int key) {
        // The "<" command maps to action 22, the custom action that digit 7 also gives.
        if (key == -1000) {
            return 22;
        }
        // Star and pound map to 0, and digits go through keyMap instead of the device's own game
        // actions.
        if (key != KEY_STAR && key != KEY_POUND) {
            if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                return keyMap[key - KEY_NUM0];
            }
            try {
                // Codes for which getGameAction throws become action 0.
                return this.getGameAction(key);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public final void keyPressed(int key) {
        // A paused game swallows every key; only "<" (-1000) resumes, and keyBits is cleared so
        // nothing stays held.
        if (paused) {
            keyBits = 0;
            if (key == -1000) {
                paused = false;
            }
            return;
        }
        if (pendingAction != 0) {
            return;
        }
        int action;
        if ((action = this.mapKey(key)) != 0) {
            // Only nonzero actions get an expiry; paint clears the bit 500 ms after the last press
            // or repeat.
            keyExpiry[action] = System.currentTimeMillis() + 500L;
        }
        keyBits |= 1 << action;
        // The raw key goes along as well, for digit cheats, the name keypad and the ">" command.
        handleKey(key, action);
    }

    public final void keyRepeated(int key) {
        // Repeats refresh keyExpiry, so a held key stays set past 500 ms on devices that send
        // repeats.
        this.keyPressed(key);
    }

    public final void keyReleased(int key) {
        // Code 1000 is treated as -1000, so its release clears the same action bit.
        if (key == 1000) {
            key = -1000;
        }
        int action = this.mapKey(key);
        keyBits &= ~(1 << action);
    }

    public final void paint(Graphics g) {
        // All screen logic and game ticks run inside paint; the key callbacks only set flags and
        // keyBits for it.
        long now = System.currentTimeMillis();
        // Drops the bits of keys whose last event is older than 500 ms.
        for (int i = 0; i < 32; ++i) {
            if (now > keyExpiry[i]) {
                keyBits &= ~(1 << i);
            }
        }
        // A pending action runs one frame after it was requested, so the wait message drawn then
        // is already on screen while it works; nothing else is drawn in this frame.
        if (pendingAction != 0) {
            handlePending();
            pendingAction = 0;
            return;
        }
        if (nextScreen != 0) {
            // Actions of 1000 and above wait for the next paint; this frame only clears the screen
            // and shows a message.
            if (nextScreen >= 1000) {
                pendingAction = nextScreen;
                nextScreen = 0;
                g.setColor(0);
                g.fillRect(0, 0, 240, 266);
                // Before a level loads, paint shows episode title 48 + episode and text 55, whose
                // last byte becomes the level digit 1 to 5. For levelIndex 7 that is text 49 and
                // digit 3; digits are glyph indices 0 to 9, as in drawNumber.
                if (pendingAction == 1003) {
                    drawText(g, 0, 48 + levelIndex / 5, 120, 133, 9);
                    textBytes[textOffsets[56] - 1] = (byte) (1 + levelIndex % 5);
                    drawText(g, 0, 55, 120, 133, 1);
                    return;
                }
                // Every other action shows text 0 centred mid-screen.
                drawText(g, 0, 0, 120, 133, 5);
                return;
            }
            // Plain screen numbers switch now, in the same frame that draws the new screen.
            applyScreenChange();
        }
        if (screenState <= 109) {
            switch (screenState) {
                case 101:
                    // Screen 101 sets a 500 ms white screen, which 102 shows.
                    splashDeadline = System.currentTimeMillis() + 500L;
                    nextScreen = 102;
                    return;
                case 102:
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 266);
                    if (System.currentTimeMillis() > splashDeadline) {
                        nextScreen = 103;
                    }
                    return;
                case 103:
                    // Screen 103 draws the current image once; the first time, it also starts the
                    // 2.5 s splash timer.
                    g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    nextScreen = 104;
                    if (!menuLoaded) {
                        splashDeadline = System.currentTimeMillis() + 2500L;
                    }
                    return;
                case 104:
                    g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Screen 104 runs one loading step per frame, 1 to 12, then moves to 105.
                    if (++loadCounter > 12) {
                        nextScreen = 105;
                        break;
                    }
                    loadResource(loadCounter);
                    // Progress bar once the menu image is up: loadStart 6 and loadCounter 9 give
                    // 240 * 3 / 6 = 120 px. The loadStart < 12 test keeps the divisor above 0.
                    if (menuLoaded && loadStart < 12) {
                        g.setColor(14483456);
                        g.fillRect(0, 243, 240 * (loadCounter - loadStart) / (12 - loadStart), 23);
                    }
                    break;
                default:
                    break;
            }
            // When the splash time first runs out, the logo becomes the menu image and screen 103
            // redraws it, or the menu opens at once if loading has finished; after that, reaching
            // 105 opens the menu.
            if (splashDeadline != 0L && System.currentTimeMillis() > splashDeadline) {
                if (menuLoaded) {
                    if (screenState == 105) {
                        nextScreen = 113;
                        return;
                    }
                } else {
                    menuLoaded = true;
                    logoImage = loadImage("/menu.png");
                    nextScreen = loadCounter >= 12 ? 113 : 103;
                    loadStart = loadCounter;
                }
            }
            return;
        }
        try {
            renderScreen(g);
            // The pause bar covers the lower screen with text 27 and the label 45.
            if (paused) {
                g.setClip(0, 0, 240, 266);
                g.setColor(0);
                g.fillRect(0, 214, 240, 266);
                drawText(g, 0, 27, 120, 216, 1);
                drawText(g, 0, 45, 8, 263, 8);
            }
        } catch (Exception e) {
        }
    }

    private static void startThread(int request) {
        // run clears threadRequest after copying it, so this spin ends once the new thread has
        // taken the request.
        threadRequest = request;
        (new Thread(instance)).start();
        while (threadRequest != 0) {
            Thread.yield();
        }
    }

    public final void run() {
        // Only request -1 does anything: an endless loop that repaints, waits for paint to finish
        // and sleeps 20 ms, so tick pacing comes from waitFrame inside paint.
        int request = threadRequest;
        threadRequest = 0;
        switch (request) {
            case -1:
                while (true) {
                    // serviceRepaints returns only after the pending paint has run, so one frame
                    // never overlaps the next.
                    synchronized (this) {
                        this.repaint();
                        this.serviceRepaints();
                    }
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {
                    }
                }
            default:
                return;
        }
    }

    private static DataInputStream openStream(String path) {
        // Frees memory before each resource is opened; resources are read through the class of
        // App.instance.
        System.gc();
        return new DataInputStream(App.instance.getClass().getResourceAsStream(path));
    }

    // alignment offset: full, half or no shift of the measured size
    private static int alignOffset(int fraction, int value) {
        // Example: anchor 5 gives fraction 1 on both axes, so a 40 px wide text moves 20 px left;
        // fraction 2 moves by the whole size, for right or bottom alignment.
        return -(value >>> shiftTable[fraction]);
    }

    private static void loadFont(int font) throws Exception {
        // Loaded once; later calls find the image and return.
        if (fontImages[font] == null) {
            // Layout of /f<n>.def: glyph count, then the x, y and width arrays, then the height,
            // space width and spacing bytes.
            DataInputStream stream = openStream("/f" + font + ".def");
            int glyphCount = stream.readUnsignedByte();
            fontGlyphX[font] = readBytes(stream, glyphCount);
            fontGlyphY[font] = readBytes(stream, glyphCount);
            fontGlyphWidth[font] = readBytes(stream, glyphCount);
            fontHeight[font] = stream.readByte();
            fontSpaceWidth[font] = stream.readByte();
            fontSpacing[font] = stream.readByte();
            fontImages[font] = loadImage("/f" + font + ".png");
        }
    }

    private static int glyphAdvance(int font, int glyph) {
        // Advance = width + 1 - spacing, so a 5 px glyph with spacing 2 moves the pen 4 px.
        // Negative glyphs advance by the space width.
        return (glyph < 0 ? fontSpaceWidth[font] : fontGlyphWidth[font][glyph]) + 1 - fontSpacing[font];
    }

    private static final int drawGlyph(Graphics g, int font, int glyph, int x, int y) {
        if (glyph >= 0) {
            // Clipping to the glyph cell and offsetting the whole font image by the glyph's
            // position draws just that glyph at x, y; negative glyphs draw nothing but still
            // advance.
            g.setClip(x, y, fontGlyphWidth[font][glyph], glyphHeight(font));
            g.drawImage(fontImages[font], x - fontGlyphX[font][glyph], y - fontGlyphY[font][glyph], Graphics.TOP | Graphics.LEFT);
        }
        return glyphAdvance(font, glyph);
    }

    private static void loadText() throws Exception {
        // Layout of /t0: offset count and offsets, then byte count and glyph bytes.
        DataInputStream stream = openStream("/t0");
        textOffsets = readShorts(stream, stream.readUnsignedShort());
        textBytes = readBytes(stream, stream.readUnsignedShort());
    }

    private static int textSize(int textId) {
        // Needs an offset entry one past textId, which every valid id has.
        return textOffsets[textId + 1] - textOffsets[textId];
    }

    private static int measureText(int font, int textId) {
        // Sum of the glyph advances, the same value drawTextBytes uses to align the text.
        return measureBytes(font, textBytes, textOffsets[textId], textOffsets[textId + 1]);
    }

    private static int measureBytes(int font, byte[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += glyphAdvance(font, text[i]);
        }
        return width;
    }

    private static int glyphHeight(int font) {
        return fontHeight[font];
    }

    private static void drawText(Graphics g, int font, int textId, int x, int y, int anchor) {
        drawTextBytes(g, font, textBytes, textOffsets[textId], textOffsets[textId + 1], x, y, anchor);
    }

    private static void drawTextBytes(Graphics g, int font, byte[] text, int start, int end, int x, int y, int anchor) {
        // Anchor bits 0 and 1 choose horizontal alignment (1 centre, 2 right) and bits 2 and 3
        // vertical (1 middle, 2 bottom); 0 is left and top. Anchor 10, for example, is right and
        // bottom.
        if ((anchor & 3) != 0) {
            x += alignOffset(anchor & 3, measureBytes(font, text, start, end));
        }
        if (anchor > 3) {
            y += alignOffset(anchor >>> 2, glyphHeight(font));
        }
        for (int i = start; i < end; ++i) {
            x += drawGlyph(g, font, text[i], x, y);
        }
    }

    private static void drawNumber(Graphics g, int font, int value, int x, int y, int anchor) {
        // Digit values 0 to 9 serve directly as glyph indices; 10 bytes hold any int's digits.
        byte[] digits = new byte[10];
        int digitCount = 0;
        int rest = value;
        // Counts digits first, at least one, so 0 draws as 0.
        do {
            ++digitCount;
        } while ((rest /= 10) != 0);
        int position = digitCount;
        int remaining = value;
        // Fills from the last digit backward: 305 gives 3, 0, 5.
        do {
            --position;
            digits[position] = (byte) (remaining % 10);
            remaining /= 10;
        } while (position > 0);
        drawTextBytes(g, font, digits, 0, digitCount, x, y, anchor);
    }

    private static byte copyText(int textId, byte[] dest) {
        // Copies a text's glyph bytes into dest and returns the length; dest must be large enough.
        int size = textSize(textId);
        System.arraycopy(textBytes, textOffsets[textId], dest, 0, size);
        return (byte) size;
    }

    private static Image loadImage(String path) {
        System.gc();
        try {
            // Returns null when the image cannot be created.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // mutable copy of an image resource
    private static Image loadImageCopy(String path) {
        System.gc();
        Image image = loadImage(path);
        // Resource images are immutable; a new image of the same size gives a Graphics that
        // loadStatusBar can draw text into.
        Image copy = Image.createImage(image.getWidth(), image.getHeight());
        Graphics g = copy.getGraphics();
        g.drawImage(image, 0, 0, 0);
        return copy;
    }

    private static void loadSprites() {
        try {
            // Layout of /ch: sprite count, then the sheet, x, y, width, height and transform
            // arrays; then the frame start table and the part sprite, x and y arrays.
            DataInputStream stream = openStream("/ch");
            short spriteCount = stream.readShort();
            spriteImage = readBytes(stream, spriteCount);
            // Source x is read unsigned, so it reaches 255; y, width and height stay signed bytes.
            spriteX = readShiftedBytes(stream, spriteCount, 0);
            spriteY = readBytes(stream, spriteCount);
            spriteWidth = readBytes(stream, spriteCount);
            spriteHeight = readBytes(stream, spriteCount);
            spriteTransform = readShorts(stream, spriteCount);
            frameStart = readShorts(stream, stream.readShort());
            short partCount = stream.readShort();
            framePartSprite = readShorts(stream, partCount);
            framePartX = readBytes(stream, partCount);
            framePartY = readBytes(stream, partCount);
        } catch (Exception e) {
        }
    }

    private static void drawSprite(Graphics g, int sprite, int x, int y) {
        // Draws a sprite untransformed by clipping to its size and shifting the whole sheet so its
        // source rectangle lands at x, y.
        g.setClip(x, y, spriteWidth[sprite], spriteHeight[sprite]);
        g.drawImage(spriteSheets[spriteImage[sprite]], x - spriteX[sprite], y - spriteY[sprite], Graphics.TOP | Graphics.LEFT);
    }

    private static void drawSpriteSeq(Graphics g, int frame, int x, int y) {
        // Resets the clip to the full 240 x 266 screen, since drawRegion places each part itself.
        g.setClip(0, 0, 240, 266);
        short sprite;
        // Parts run until the first negative sprite index; each is drawn with its own Sprite
        // transform at its offset from x, y.
        for (int part = frameStart[frame]; (sprite = framePartSprite[part]) >= 0; ++part) {
            g.drawRegion(spriteSheets[spriteImage[sprite]], spriteX[sprite], spriteY[sprite], spriteWidth[sprite], spriteHeight[sprite], spriteTransform[sprite], x + framePartX[part], y + framePartY[part], Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawSpriteFlip(Graphics g, int frame, int x, int y, boolean flipped) {
        if (!flipped) {
            drawSpriteSeq(g, frame, x, y);
            return;
        }
        g.setClip(0, 0, 240, 266);
        short sprite;
        for (int part = frameStart[frame]; (sprite = framePartSprite[part]) >= 0; ++part) {
            byte width = spriteWidth[sprite];
            // XOR with TRANS_MIRROR toggles the mirror bit of the Sprite transform, and each part's
            // x is mirrored about x.
            g.drawRegion(spriteSheets[spriteImage[sprite]], spriteX[sprite], spriteY[sprite], width, spriteHeight[sprite], spriteTransform[sprite] ^ Sprite.TRANS_MIRROR, x - framePartX[part] - width, y + framePartY[part], Graphics.TOP | Graphics.LEFT);
        }
    }

    private static DataInputStream readRecord(String name) throws Exception {
        // Each store holds one record, id 1, because writeRecord deletes the store before adding.
        // A missing store throws, which callers use as the no-data case.
        recordStore = RecordStore.openRecordStore(name, false);
        byte[] record = recordStore.getRecord(1);
        recordStore.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    private static void writeRecord(String name, ByteArrayOutputStream bytes) {
        try {
            // Deleting first keeps the data at record id 1 for readRecord.
            deleteRecord(name);
            recordStore = RecordStore.openRecordStore(name, true);
            recordStore.addRecord(bytes.toByteArray(), 0, bytes.size());
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static boolean recordExists(String name) {
        try {
            // A store counts as existing if it opens without being created.
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void waitFrame(int millis) {
        long now;
        // Yields until millis have passed since the last call, then stamps the time; with
        // lastFrameTime 0 it returns at once. The game asks for 60 ms per tick.
        while ((now = System.currentTimeMillis()) - lastFrameTime < millis) {
            Thread.yield();
        }
        lastFrameTime = now;
    }

    private static int randomMask(int mask) {
        // Random low bits, such as 0 or 1 for mask 1.
        return random.nextInt() & mask;
    }

    private static int randomBelow(int bound) {
        // Random value from 0 to bound - 1; bound must be above 0.
        return Math.abs(random.nextInt()) % bound;
    }

    private static byte[] readBytes(DataInputStream stream, int count) throws Exception {
        // Fills the array with a single read call.
        byte[] values = new byte[count];
        stream.read(values);
        return values;
    }

    private static short[] readShorts(DataInputStream stream, int count) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; ++i) {
            values[i] = stream.readShort();
        }
        return values;
    }

    private static boolean[] readBooleans(DataInputStream stream, int count) throws Exception {
        boolean[] values = new boolean[count];
        for (int i = 0; i < count; ++i) {
            values[i] = stream.readBoolean();
        }
        return values;
    }

    private static short[] readShiftedBytes(DataInputStream stream, int count, int shift) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; ++i) {
            // Unsigned byte shifted left; with shift 3, 25 becomes 200.
            values[i] = (short) (stream.readUnsignedByte() << shift);
        }
        return values;
    }

    private static void writeShorts(DataOutputStream stream, short[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            stream.writeShort(values[i]);
        }
    }

    private static void writeBooleans(DataOutputStream stream, boolean[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            stream.writeBoolean(values[i]);
        }
    }

    private static int animValue(int anim, int frame) {
        // Entry frame of animation anim; callers also use this to read per-kind tables.
        return animFrames[animStart[anim] + frame];
    }

    // loads one step of the startup resources
    private static void loadResource(int step) {
        // Step order matters: text (2) and font (5) must exist before the status bar (6) draws
        // labels, the scroll text (7) needs sprites and animation tables, the score fallback (8)
        // reads text, and the track alias (12) needs the players from step 11.
        try {
            switch (step) {
                case 1:
                    loadSprites();
                    break;
                case 2:
                    loadText();
                    break;
                case 3:
                    loadImages();
                    break;
                case 4:
                    initAnimTables();
                    break;
                case 5:
                    loadFont(0);
                    break;
                case 6:
                    loadStatusBar();
                    break;
                case 7:
                    initScrollText();
                    break;
                case 8:
                    loadHighScores();
                    break;
                case 9:
                    saveExists = recordExists("ss_save");
                    break;
                case 10:
                    try {
                        // Options record: sound, vibration, difficulty and the three profile
                        // bytes, as saveOptions writes them; without a store the defaults stay.
                        DataInputStream stream = readRecord("ss_opt");
                        soundOn = stream.readBoolean();
                        vibrationOn = stream.readBoolean();
                        difficultySetting = stream.readByte();
                        stream.read(profile);
                    } catch (Exception e) {
                    }
                    break;
                case 11:
                    loadMusic();
                    break;
                case 12:
                    aliasTrack();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private static void applyScreenChange() {
        // Leaving the main menu remembers its selection.
        if (nextScreen != screenState) {
            switch (screenState) {
                case 113:
                    savedSelection = selection;
                    break;
                default:
                    break;
            }
            switch (nextScreen) {
                case 112:
                    // Entering the game: menus draw into bufferImage, which also holds the tile
                    // cache, so the cache is marked for rebuilding; idleTimer 999 stops the first
                    // UP jump from carrying speed.
                    stopMusic();
                    // From now on item 0 of the menu depends on gameInProgress alone.
                    saveExists = false;
                    cacheDirty = true;
                    // While a game is in progress, the menu offers item 0, which resumes instead
                    // of loading, and exiting saves the full state.
                    gameInProgress = true;
                    crouchToggle = false;
                    actionCode = 0;
                    cheatInput = -1;
                    cameraOffsetY = 168;
                    lookDown = false;
                    idleTimer = 999;
                    playTitleMusic = true;
                    break;
                case 113: {
                    boolean canContinue;
                    // Item 0 is hidden when there is no game to resume and no save to load.
                    skippedMenuItem = (canContinue = gameInProgress || saveExists) ? -1 : 0;
                    selection = savedSelection;
                    // Returning from the game selects item 0, so the game can be resumed at once.
                    if (screenState == 112) {
                        selection = 0;
                    }
                    if (!canContinue && selection == 0) {
                        selection = 1;
                    }
                    // Title music plays the first time the menu opens after startup or after a
                    // game has started.
                    if (playTitleMusic && soundOn) {
                        playTitleMusic = false;
                        playSound(0);
                    }
                    break;
                }
                case 114:
                    setList(instructionsList);
                    break;
                case 115:
                    menuChanged = false;
                    setList(optionsList);
                    break;
                case 116:
                    buildHighScores();
                    break;
                case 117:
                    initNameEntry();
                    break;
                case 118:
                    // Screen 118 draws its frame and the first 16 lines once; selection then
                    // counts scroll steps up to scrollLineCount - 16.
                    drawMenuFrame(5, 8, 17, 20, 229);
                    for (int i = 0; i < 16; ++i) {
                        drawScrollLine(i);
                    }
                    selection = 0;
                    listSize = Math.max(0, scrollLineCount - 16);
                    menuChanged = false;
                    break;
                case 119:
                    setList(episodeList);
                    break;
                case 120:
                    setList(episodeListFull);
                    break;
                case 121:
                    setList(episodeDoneList);
                    break;
                case 122:
                    gameInProgress = false;
                    setList(gameDoneList);
                    break;
                default:
                    break;
            }
            // A key held during the switch does not act on the new screen, and the first waitFrame
            // there does not wait.
            keyBits = 0;
            screenState = nextScreen;
            lastFrameTime = 0L;
        }
        nextScreen = 0;
    }

    private static void handlePending() {
        // Runs the deferred actions of 1000 and above; most end by choosing the next screen.
        switch (pendingAction) {
            case 1001:
                // Exiting during a game saves the full state, so item 0 can load it next time.
                if (gameInProgress) {
                    saveState(false);
                }
                App.exit();
                return;
            case 1003:
                // pendingAction is still 1003 here, so startLevel saves the level-start state.
                startLevel();
                nextScreen = 112;
                return;
            case 1004: {
                // The new name replaces the last row, dropping that entry, and moves up past each
                // lower score; equal scores keep the older entry above. With scores 50, 40, 30 and
                // lower ones below, a new 35 ends in row 2, which gets highlighted.
                scoreNameLengths[lastScoreRow] = nameLength;
                System.arraycopy(nameBuffer, 0, scoreNames[lastScoreRow], 0, nameLength);
                scoreValues[lastScoreRow] = score;
                highlightRow = lastScoreRow;
                while (highlightRow > 0 && scoreValues[highlightRow] > scoreValues[highlightRow - 1]) {
                    byte[] name = scoreNames[highlightRow];
                    int value = scoreValues[highlightRow];
                    byte length = scoreNameLengths[highlightRow];
                    scoreNames[highlightRow] = scoreNames[highlightRow - 1];
                    scoreValues[highlightRow] = scoreValues[highlightRow - 1];
                    scoreNameLengths[highlightRow] = scoreNameLengths[highlightRow - 1];
                    --highlightRow;
                    scoreNames[highlightRow] = name;
                    scoreValues[highlightRow] = value;
                    scoreNameLengths[highlightRow] = length;
                }
                // ss_hof layout: 10 length bytes, then for each row its 30 name bytes and an int
                // score.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                try {
                    out.write(scoreNameLengths);
                    for (int i = 0; i < scoreRows; ++i) {
                        out.write(scoreNames[i]);
                        out.writeInt(scoreValues[i]);
                    }
                    writeRecord("ss_hof", bytes);
                } catch (Exception e) {
                }
                nextScreen = 116;
                return;
            }
            case 1005:
                saveOptions();
                nextScreen = 113;
                break;
            case 1006:
                // Game over: the save goes, and a score without cheats above the lowest row leads
                // to name entry.
                deleteRecord("ss_save");
                gameInProgress = false;
                nextScreen = !cheated && score > scoreValues[lastScoreRow] ? 117 : 116;
                return;
            case 1007:
                // Loads the saved game; startLevel skips saving because pendingAction is 1007.
                loadState();
                nextScreen = 112;
                return;
            default:
                break;
        }
    }

    private static void saveOptions() {
        // Same layout that loadResource step 10 reads.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.write(difficultySetting);
            out.write(profile);
            writeRecord("ss_opt", bytes);
        } catch (Exception e) {
        }
    }

    private static void handleKey(int key, int action) {
        // In the game, keys go to handleGameKey unchanged.
        if (screenState == 112) {
            handleGameKey(key, action);
            return;
        }
        // Outside the game, "<" selects and ">" goes back, and GAME_C (digit 2) moves up like UP.
        if (key == -1000) {
            action = FIRE;
        }
        if (key == -1001) {
            action = 22;
        }
        if (action == GAME_C) {
            action = UP;
        }
        switch (screenState) {
            case 113:
                if (menuInput(action)) {
                    // New game: with no episode reached at this difficulty, episode 0 starts
                    // directly; otherwise an episode list with 2 or 3 entries opens.
                    if (selection == 1) {
                        byte unlocked;
                        if ((unlocked = profile[difficultySetting]) == 0) {
                            startGame(0);
                            return;
                        }
                        nextScreen = unlocked == 1 ? 119 : 120;
                        return;
                    }
                    // Item 0 loads the save through 1007 unless a game is running, in which case
                    // menuTargets resumes it with 112.
                    nextScreen = selection == 0 && !gameInProgress ? 1007 : menuTargets[selection];
                    return;
                }
                break;
            case 114:
            case 116:
            case 118:
                if (action == 22) {
                    nextScreen = 113;
                    return;
                }
                break;
            case 115:
                // Back with changes saves them through 1005; back without changes reaches the menu
                // through menuNavigate.
                if (action == 22 && menuChanged) {
                    nextScreen = 1005;
                    return;
                }
                // FIRE changes the selected row; difficulty cycles 0, 1, 2, 0.
                if (menuNavigate(action)) {
                    menuChanged = true;
                    switch (selection) {
                        case 0:
                            if (++difficultySetting >= 3) {
                                difficultySetting = 0;
                            }
                            break;
                        case 1:
                            toggleSound();
                            break;
                        case 2:
                            vibrationOn = !vibrationOn;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 117:
                handleNameKey(key, action);
                return;
            case 119:
            case 120:
                if (menuNavigate(action)) {
                    startGame(selection);
                    return;
                }
                break;
            case 121:
                // After an episode, action 22 continues with the next level.
                if (action == 22) {
                    nextScreen = 1003;
                    return;
                }
                break;
            case 122:
                // Action 22 on the final screen leads to game-over handling.
                if (action == 22) {
                    nextScreen = 1006;
                }
                break;
            default:
                break;
        }
    }

    private static void renderScreen(Graphics g) {
        // The game screen ticks and then draws; the list screens copy their prebuilt bufferImage
        // and draw only what changes, such as the highlight and option values.
        graphics = g;
        switch (screenState) {
            case 112:
                updateGame();
                drawGame();
                return;
            case 113:
                drawMainMenu();
                return;
            case 114:
            case 116:
            case 121:
            case 122:
                drawBackground();
                return;
            case 115:
                drawBackground();
                drawMenuSelection();
                drawOption(1, soundOn);
                drawOption(2, vibrationOn);
                // Difficulty shows text 20 + setting in row 0.
                drawListMarker(0, difficultySetting, 20);
                return;
            case 117:
                drawNameEntry();
                return;
            case 118:
                drawScrollText();
                break;
            case 119:
            case 120:
                drawBackground();
                drawMenuSelection();
                return;
            default:
                break;
        }
    }

    private static void initAnimTables() {
        // Builds slopeHeights by interpolating from slopeStart to slopeEnd over 16 columns,
        // mirrored when the start is higher. Type 9 (8 to 16) gives 8 + x / 2; type 6 (16 to 0)
        // gives 15 at column 0 down to 0 at column 15; type 5 is all 0, fully solid.
        for (int tile = 1; tile < 12; ++tile) {
            byte start = slopeStart[tile];
            byte end = slopeEnd[tile];
            boolean reversed = false;
            byte low = start;
            int rise = Math.abs(end - start);
            if (start > end) {
                reversed = true;
                low = end;
            }
            for (int x = 0; x < 16; ++x) {
                slopeHeights[tile][reversed ? x ^ 0xf : x] = (byte) (low + (rise * x >> 4));
            }
        }
        // Layout of /ani: animation count, data count, start and length per animation, then the
        // frame data.
        DataInputStream stream = openStream("/ani");
        try {
            animCount = stream.readShort();
            animDataCount = stream.readShort();
            animStart = readShorts(stream, animCount);
            animLength = readShorts(stream, animCount);
            animFrames = readShorts(stream, animDataCount);
            // The player's animation 59 starts here; updateGame overwrites some of its entries
            // each tick.
            playerAnimBase = animStart[59];
        } catch (Exception e) {
        }
    }

    private static void startGame(int episode) {
        // Episodes hold 5 levels each; the game starts at the episode's first level through action
        // 1003, with the chosen difficulty copied.
        levelIndex = episode * 5;
        score = 0;
        invincible = false;
        cheated = false;
        difficulty = difficultySetting;
        nextScreen = 1003;
    }

    private static void startLevel() {
        // Stamps the time, so the waitFrame(1500) at the end holds the level intro at least 1.5 s
        // including loading.
        waitFrame(0);
        boolean improved = false;
        byte episode = (byte) (levelIndex / 5);
        // Reaching an episode unlocks it for this and every easier difficulty.
        for (int i = 0; i <= difficulty; ++i) {
            if (profile[i] < episode) {
                profile[i] = episode;
                improved = true;
            }
        }
        if (improved) {
            saveOptions();
        }
        // Only the first level of an episode resets weapons and energy; later levels keep them.
        if (levelIndex % 5 == 0) {
            ammo[0] = 1;
            ammo[1] = 0;
            ammo[2] = 0;
            weaponUnlocked[0] = true;
            weaponUnlocked[1] = false;
            weaponUnlocked[2] = false;
            weaponIndex = 0;
            energy = 100;
        }
        mapTiles = null;
        mapFlags = null;
        System.gc();
        int world = 0;
        // The first byte of a level file names its world, whose tiles load before the rest of the
        // file is read.
        DataInputStream header = openStream("/" + levelIndex);
        try {
            world = header.read();
            header.close();
        } catch (Exception e) {
        }
        System.gc();
        loadWorld(world);
        try {
            // Reopens the level and skips the world byte. Then come width, height, tiles, player x
            // and y, objects, enemies and the grid.
            DataInputStream stream = openStream("/" + levelIndex);
            stream.read();
            System.gc();
            mapWidth = stream.readShort();
            mapWidthTwice = mapWidth << 1;
            mapHeight = stream.readShort();
            int tileTotal = mapWidth * mapHeight;
            // A spare zero row follows the map; the cache can reach it at maxCameraY. For 20 rows,
            // (320 - 229) >> 4 = 5 and 5 + 15 = 20.
            mapTiles = new byte[tileTotal + mapWidth];
            for (int i = 0; i < tileTotal; ++i) {
                mapTiles[i] = stream.readByte();
            }
            mapPixelWidth = mapWidth << 4;
            // Keeps the player 17 px from the right edge and the 240 x 228 px view inside the map.
            maxPlayerX = mapPixelWidth - 16 - 1;
            mapPixelHeight = mapHeight << 4;
            maxCameraX = mapPixelWidth - 240 - 1;
            maxCameraY = mapPixelHeight - 228 - 1;
            setPlayerX(lastPlayerX = stream.readShort());
            setPlayerY(stream.readShort());
            velocityX = 0;
            velocityY = 0;
            // Starting in the right half faces left.
            facingLeft = playerX << 1 > mapPixelWidth;
            playerState = 0;
            stateTimer = 0;
            cameraX = playerX - 120;
            attackTimer = -1;
            fireCooldown = 0;
            beamLength = 0;
            // Objects: count, types, x in 8 px units, y, then one byte of difficulty bits each.
            objectCount = stream.readUnsignedByte();
            objectType = readBytes(stream, objectCount);
            objectX = readShiftedBytes(stream, objectCount, 3);
            objectY = readShorts(stream, objectCount);
            // An object exists only if bit difficulty of its byte is set; at difficulty 2 that bit
            // is 4. Others become type 0.
            int difficultyBit = 1 << difficulty;
            coinsLeft = 0;
            exitBlocked = false;
            for (int i = 0; i < objectCount; ++i) {
                if ((stream.readUnsignedByte() & difficultyBit) == 0) {
                    objectType[i] = 0;
                } else {
                    switch (objectType[i]) {
                        case 19:
                            ++coinsLeft;
                            break;
                        case 24:
                            exitBlocked = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            // The first enemyCount objects are enemies; their bounds are also in 8 px units.
            enemyCount = stream.readUnsignedByte();
            enemyMinX = readShiftedBytes(stream, enemyCount, 3);
            enemyMaxX = readShiftedBytes(stream, enemyCount, 3);
            enemyPatrolMin = readShiftedBytes(stream, enemyCount, 3);
            enemyPatrolMax = readShiftedBytes(stream, enemyCount, 3);
            enemyLink = readShorts(stream, enemyCount);
            enemyFacingLeft = new boolean[enemyCount];
            enemyAnim = new byte[enemyCount];
            enemyAnimTimer = new byte[enemyCount];
            enemyHealth = new byte[enemyCount];
            enemyDelay = new byte[enemyCount];
            enemyAlert = new short[enemyCount];
            for (int i = 0; i < enemyCount; ++i) {
                int kind;
                // Enemy kind is type - 50; table 66 gives its starting health.
                if ((kind = objectType[i] - 50) >= 0) {
                    enemyHealth[i] = (byte) animValue(66, kind);
                }
                initEnemy(i);
            }
            // Object grid: column and row counts, the start table with one extra entry, then
            // object indices.
            gridColumns = stream.readShort();
            lastGridColumn = gridColumns - 1;
            gridRows = stream.readShort();
            lastGridRow = gridRows - 1;
            gridStart = readShorts(stream, gridColumns * gridRows + 1);
            gridObjects = readShiftedBytes(stream, stream.readShort(), 0);
            stream.close();
            System.gc();
            // Collision type per tile through the world's tileTypes.
            mapCollision = new byte[tileTotal];
            for (int i = 0; i < tileTotal; ++i) {
                mapCollision[i] = tileTypes[mapTiles[i]];
            }
            // low bits: free run length to the left, 0x40: wall next to the tile
            mapFlags = new byte[tileTotal];
            // Run length per row: each tile not of type 5 stores how many such tiles precede it
            // since the last type 5 tile or the row start, so after a wall at column 3, columns 4
            // and 5 get 0 and 1. Column 0 is skipped and keeps 0.
            int index = 0;
            for (int row = 0; row < mapHeight; ++row) {
                int run = 0;
                ++index;
                for (int column = 1; column < mapWidth; ++column) {
                    if (mapCollision[index] != 5) {
                        mapFlags[index] = (byte) (run = Math.min(run + 1, 31));
                    } else {
                        run = -1;
                    }
                    ++index;
                }
            }
            // Wall flag 0x40: both edge columns, type 5 tiles, and tiles below type 5 next to a
            // type 5 tile.
            int position = 0;
            for (int row = 0; row < mapHeight; ++row) {
                mapFlags[position++] |= 0x40;
                for (int column = 1; column < mapWidth - 1; ++column) {
                    int wall = 0;
                    if (mapCollision[position] == 5 || mapCollision[position] < 5 && (mapCollision[position - 1] == 5 || mapCollision[position + 1] == 5)) {
                        wall = 64;
                    }
                    mapFlags[position++] |= wall;
                }
                mapFlags[position++] |= 0x40;
            }
            shotCount = 0;
            // Selects the pair of spawn kinds in table 72 for this difficulty and world; the
            // spawner will release 10 enemies.
            spawnTableBase = difficulty * 6 + worldIndex * 2;
            spawnRemaining = 10;
            spawnToggle = 0;
            spawnFlash = 0;
            statusDirty = true;
            cacheDirty = true;
        } catch (Exception e) {
        }
        // A level loaded from a save does not overwrite that save.
        if (pendingAction != 1007) {
            saveState(true);
            waitFrame(1500);
        }
    }

    private static final void initEnemy(int enemy) {
        byte type;
        // Dormant types 50 and 51 face by their linked object's type, and sit 10 px above a type
        // 13 link; other enemies face randomly, and floaters (59) pick a first target.
        if ((type = objectType[enemy]) != 50 && type != 51) {
            enemyFacingLeft[enemy] = randomMask(1) == 0;
            if (type == 59) {
                pickEnemyTarget(enemy);
            }
        } else {
            short link = enemyLink[enemy];
            byte linkedType = objectType[link];
            enemyFacingLeft[enemy] = linkedType == 20 || linkedType == 7;
            if (linkedType == 13) {
                objectY[enemy] = (short) (objectY[link] - 10);
                return;
            }
        }
    }

    private static final void loadWorld(int world) {
        // Tiles are kept when the next level uses the same world.
        if (worldIndex == world) {
            return;
        }
        worldIndex = world;
        tileImage = null;
        System.gc();
        tileImage = loadImage("/t" + world + ".png");
        DataInputStream stream = openStream("/w");
        // /w stores each world's tile tables in order; reading through to the wanted world leaves
        // its tables loaded.
        for (int i = 0; i <= worldIndex; ++i) {
            try {
                tileCount = stream.readByte();
                tileSourceX = readBytes(stream, tileCount);
                tileSourceY = readBytes(stream, tileCount);
                tileTypes = readBytes(stream, tileCount);
            } catch (Exception e) {
            }
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    // type > 0: projectile, type <= 0: short-lived effect
    private static final void spawnEffect(int type, int x, int y, int distance, boolean left) {
        // Projectiles start distance px ahead of x and stop 110 px from x. Effects stay in place
        // and use shotRange as frames left. The shot always goes at shotCount, with no search for
        // a free slot.
        shotY[shotCount] = shotStartY[shotCount] = (short) y;
        if (type > 0) {
            shotX[shotCount] = shotStartX[shotCount] = (short) (left ? x - distance : x + distance);
            shotRange[shotCount] = (short) (left ? x - 110 : x + 110);
            // A type 4 fired left is stored as type 5 with shotLeft false, so type 5's own table
            // entries apply from then on.
            if (type == 4 && left) {
                type = 5;
                left = false;
            }
            shotLeft[shotCount] = left;
        } else {
            shotX[shotCount] = (short) x;
            shotLeft[shotCount] = false;
            // Effect -3 lasts 16 ticks, counting 15 down past 0; other effects run for the frames
            // of animation 54 - type.
            shotRange[shotCount] = type == -3 ? 15 : (short) (animLength[54 - type] - 1);
        }
        shotType[shotCount++] = (byte) type;
    }

    private static final void spawnBurst(int x, int y, int damage) {
        // Shows effect -1 and damages enemies and the player within 22 px each side; shots with
        // negative damage pass theirs in, so the magnitude is used.
        spawnEffect(-1, x, y, 0, false);
        hitEnemiesInRange(x - 22, x + 22, y, Math.abs(damage));
        playSound(5);
    }

    private static final boolean tileBlocks(int x, int y, boolean platforms) {
        // With platforms set, as for arcing shots, type 4 blocks in its top 8 px and type 3 from 6
        // px down. Types 5 and up block at and below their slope surface; type 9 at column 0
        // blocks from y offset 8.
        byte tile = mapCollision[(y >> 4) * mapWidth + (x >> 4)];
        if (platforms) {
            int offset = y & 0xf;
            if (tile == 4 && offset < 8) {
                return true;
            }
            if (tile == 3 && offset >= 6) {
                return true;
            }
        }
        if (tile < 5) {
            return false;
        }
        if (slopeHeights[tile][x & 0xf] <= (y & 0xf)) {
            return true;
        }
        return false;
    }

    private static final int findGround(int minTile, int top, int bottom) {
        // Scans the player's column from row top >> 4 to bottom >> 4 and returns the first surface
        // y inside that span on a tile of at least minTile, or -1. minTile 3 includes platforms, 5
        // only solids and slopes.
        int column = playerX & 0xf;
        int row = top >> 4;
        int index = row * mapWidth + playerTileX;
        int lastRow = bottom >> 4;
        for (; row <= lastRow; ++row) {
            byte tile;
            int ground;
            if ((tile = mapCollision[index]) >= minTile && (ground = (row << 4) + slopeHeights[tile][column]) >= top && ground <= bottom) {
                return ground;
            }
            index += mapWidth;
        }
        return -1;
    }

    private static final void setPlayerX(int x) {
        // Uses the current tile row, so playerTile stays right as long as every coordinate change
        // goes through these two setters.
        int rowStart = playerTileY * mapWidth;
        playerX = x;
        playerTile = rowStart + (playerTileX = x >> 4);
    }

    private static final void setPlayerY(int y) {
        playerY = y;
        playerTile = (playerTileY = y >> 4) * mapWidth + playerTileX;
    }

    private static final boolean wallAhead(int x) {
        // Checks the column of x in the feet row and the row above it; standing checks one row
        // higher. Only type 5 tiles count.
        int index = playerTileY * mapWidth + (x >> 4);
        if (playerState == 0) {
            index -= mapWidth;
        }
        if (mapCollision[index] != 5 && mapCollision[index - mapWidth] != 5) {
            return false;
        }
        return true;
    }

    private static final int movePlayerX(int dx) {
        int targetX = playerX + dx;
        // Living enemies within 30 px vertically block the move: the player stops 16 px from one
        // it would overlap, and bumping it alerts it. Enemies already overlapping are skipped, so
        // the player can walk out.
        for (int i = visibleStart; i < visibleEnd; ++i) {
            short obj = gridObjects[i];
            if (objectType[obj] - 50 >= 0 && enemyHealth[obj] > 0 && Math.abs(playerY - objectY[obj]) < 30 && Math.abs(playerX - objectX[obj]) >= 16
                    && Math.abs(objectX[obj] - targetX) < 16) {
                alertEnemy(obj);
                targetX = objectX[obj] + (dx < 0 ? 16 : -16);
            }
        }
        setPlayerX(targetX);
        // Standing or airborne, the body edge 8 px ahead must not enter a wall. Moving left to x
        // 45, the edge 37 lies in tile 2, and (37 + 16 & ~15) + 8 = 56 puts the edge at 48, right
        // of it. Moving right to edge 70 in tile 4, (70 - 16 | 15) - 8 = 55 puts the edge at 63.
        if (playerState != 1) {
            if (dx < 0) {
                targetX -= 8;
                if (wallAhead(targetX)) {
                    setPlayerX((targetX + 16 & ~0xf) + 8);
                } else if (playerX < 16) {
                    setPlayerX(16);
                }
            } else {
                targetX += 8;
                if (wallAhead(targetX)) {
                    setPlayerX((targetX - 16 | 0xf) - 8);
                }
                if (playerX > maxPlayerX) {
                    setPlayerX(maxPlayerX);
                }
            }
        } else if ((mapFlags[playerTile - mapWidth] & 0x40) != 0) {
            if (dx < 0) {
                setPlayerX(playerX + 16 & ~0xf);
            } else {
                setPlayerX(playerX - 16 | 0xf);
            }
        }
        int ground;
        // Follows the ground from 6 px above the feet to |dx| below, so walking climbs steps and
        // slopes; with no ground it returns 1 and updateGame starts a fall. Standing and crouching
        // also land on platforms (type 3 and up).
        if ((ground = findGround(playerState <= 1 ? 3 : 5, playerY - 6, playerY + Math.abs(dx))) < 0) {
            return 1;
        }
        setPlayerY(ground);
        return 0;
    }

    private static final void movePlayerY(int dy) {
        int oldY = playerY;
        setPlayerY(oldY + dy);
        // Going up, y under 32 or a tile of type 5 or more two rows above the feet is a ceiling: y
        // rounds up to the next multiple of 16 (70 becomes 80) and upward speed stops.
        if (dy <= 0) {
            if (playerY < 32 || mapCollision[playerTile - mapWidthTwice] >= 5) {
                setPlayerY(playerY + 16 & ~0xf);
                velocityY = 0;
                return;
            }
        } else {
            int ground;
            // Going down, the first surface between the old and new y lands the player; landing
            // where the tile above the feet row is type 2 costs 30 energy.
            if ((ground = findGround(3, oldY, playerY)) >= 0) {
                setPlayerY(ground);
                playerState = 0;
                if (mapCollision[playerTile - mapWidth] == 2) {
                    drainEnergy(30);
                    playSound(10);
                }
            }
        }
    }

    private static final void setAttack(int anim) {
        // The timer starts at the last frame and counts down; attackType -1 means no projectile
        // unless tryFire sets one.
        animState = anim;
        attackTimer = animLength[anim] - 1;
        attackType = -1;
    }

    private static final boolean playerTouches(int obj) {
        int dy;
        // Touching: within 12 px horizontally, with the object's y between 16 px above and 8 px
        // below the feet.
        if (Math.abs(playerX - objectX[obj]) < 12 && (dy = playerY - objectY[obj]) >= -8 && dy <= 16) {
            return true;
        }
        return false;
    }

    private static final void tickEnemyTimer(int kind, int enemy) {
        // When the current animation has run out, the enemy returns to animation 0.
        if (--enemyAnimTimer[enemy] < 0) {
            setEnemyAnim(kind, enemy, 0);
        }
    }

    private static final void setEnemyAnim(int kind, int enemy, int anim) {
        enemyAnim[enemy] = (byte) anim;
        // The timer starts at the last frame of animation enemyAnimBase[kind] + anim.
        enemyAnimTimer[enemy] = (byte) (animLength[enemyAnimBase[kind] + anim] - 1);
    }

    private static final void damageEnemy(int enemy, int damage) {
        int kind = objectType[enemy] - 50;
        // Health can drop below 0; every hit alerts the enemy.
        byte health = enemyHealth[enemy] -= damage;
        alertEnemy(enemy);
        // Death: kind 7 also explodes, the death animation plays, table 69 gives the score and the
        // body stays 40 ticks once the animation ends.
        if (health <= 0) {
            if (kind == 7) {
                spawnBurst(objectX[enemy], objectY[enemy], 0);
            }
            setEnemyAnim(kind, enemy, 3);
            addScore(animValue(69, kind));
            enemyDelay[enemy] = 40;
            return;
        }
        // A hit kind 9 switches to its second animation; others turn to face the player.
        if (kind == 9) {
            enemyAnim[enemy] = 1;
            return;
        }
        enemyFacingLeft[enemy] = playerX < objectX[enemy];
    }

    private static final void drainEnergy(int amount) {
        // Nothing happens while invincible or already at 0.
        if (invincible) {
            return;
        }
        if (energy <= 0) {
            return;
        }
        // Difficulty 0 cuts hits of 15 or more by a third: 30 becomes 20.
        if (difficulty == 0 && amount >= 15) {
            amount = amount * 2 / 3;
        }
        // Reaching 0 starts death animation 8; updateGame ends the game when it finishes.
        if ((energy -= amount) <= 0) {
            energy = 0;
            setAttack(8);
        }
        statusDirty = true;
    }

    private static final void addScore(int points) {
        // Points double per difficulty step: a coin gives 1, 2 or 4.
        score += points << difficulty;
        statusDirty = true;
    }

    private static final boolean enemySeesPlayer(int enemy, boolean checkFacing) {
        // With checkFacing, a player behind the enemy is not seen.
        if (checkFacing && playerX < objectX[enemy] ^ enemyFacingLeft[enemy]) {
            return false;
        }
        int dy;
        // The feet must lie between 16 px above and 19 px below the enemy's y.
        if ((dy = playerY + 16 - objectY[enemy]) >= 0 && dy <= 35) {
            short x = objectX[enemy];
            // Type 57 sees anywhere inside its chase bounds; other enemies need the player within
            // 121 px or themselves on screen.
            if (objectType[enemy] == 57) {
                if (playerX >= enemyMinX[enemy] && playerX <= enemyMaxX[enemy]) {
                    return true;
                }
            } else if (Math.abs(x - playerX) > cameraLead && (x < cameraX || x > cameraX + 240)) {
                return false;
            }
            // Line of sight on the row above the enemy's feet: the free run stored at the
            // right-hand column must reach back to the left-hand one, so no type 5 tile lies after
            // the left column.
            int column = x >> 4;
            int row = (objectY[enemy] >> 4) - 1;
            if (column < playerTileX) {
                if ((mapFlags[row * mapWidth + playerTileX] & 0x1f) >= playerTileX - column) {
                    return true;
                }
                return false;
            }
            if ((mapFlags[row * mapWidth + column] & 0x1f) >= column - playerTileX) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static final void alertEnemy(int enemy) {
        byte type;
        // Floaters ignore alerts; type 58 plays sound 4 when it first becomes alert.
        if ((type = objectType[enemy]) == 59) {
            return;
        }
        if (type == 58 && enemyAlert[enemy] == 0) {
            playSound(4);
        }
        enemyAlert[enemy] = 40;
        // A dormant type 50 also wakes: it changes its linked object's type and becomes type 51,
        // or, for a type 6 or 7 link, a free type 52 with the link cleared; it then moves to the
        // link's y and waits 9 ticks.
        if (type != 50) {
            return;
        }
        short link = enemyLink[enemy];
        boolean released = false;
        switch (objectType[link]) {
            case 6:
            case 7:
                objectType[link] = 1;
                released = true;
                break;
            case 8:
                objectType[link] = (byte) (!blinkPhase && enemyHealth[enemy] <= 0 ? 10 : 9);
                break;
            default:
                ++objectType[link];
                break;
        }
        objectType[enemy] = (byte) (released ? 52 : 51);
        if (released) {
            enemyLink[enemy] = 0;
        }
        enemyDelay[enemy] = 9;
        objectY[enemy] = objectY[link];
    }

    private static final void updateEnemy(int enemy) {
        byte anim;
        // Once the death animation has ended, enemyDelay counts down and the enemy is removed at
        // 0.
        if ((anim = enemyAnim[enemy]) == 3 && enemyAnimTimer[enemy] == 0) {
            if (--enemyDelay[enemy] == 0) {
                objectType[enemy] = 0;
            }
            return;
        }
        int kind = objectType[enemy] - 50;
        boolean chasing = false;
        short x = objectX[enemy];
        // Kind 7 stays alert and always faces the player.
        if (kind == 7) {
            enemyAlert[enemy] = 10;
            enemyFacingLeft[enemy] = playerX < x;
        }
        // Inside means strictly between the chase bounds.
        boolean inside = x > enemyMinX[enemy] && x < enemyMaxX[enemy];
        // An alert enemy chases while it sees the player, ignoring facing and renewing its alert
        // while inside its bounds; a calm one inside its bounds becomes alert when it sees the
        // player ahead.
        if (enemyAlert[enemy] != 0 && enemyHealth[enemy] > 0) {
            --enemyAlert[enemy];
            if (enemySeesPlayer(enemy, !inside)) {
                if (inside) {
                    enemyAlert[enemy] = 40;
                    enemyFacingLeft[enemy] = playerX < objectX[enemy];
                }
                chasing = true;
            }
        } else if (inside && enemySeesPlayer(enemy, true)) {
            alertEnemy(enemy);
        }
        // Chasing uses the chase bounds, patrolling the patrol bounds.
        short minX = chasing ? enemyMinX[enemy] : enemyPatrolMin[enemy];
        short maxX = chasing ? enemyMaxX[enemy] : enemyPatrolMax[enemy];
        int attack = 0;
        // Table 67 gives the attack: 0 none, 1 ranged, 2 melee, 3 both, where both means melee
        // against a crouching player in reach when ready, and ranged otherwise.
        if (chasing && (attack = animValue(67, kind)) == 3) {
            attack = playerState == 1 && playerX > minX - 16 && playerX < maxX + 16 && enemyDelay[enemy] == 0 ? 2 : 1;
        }
        // While the delay runs the enemy only moves; once it ends, a chasing enemy attacks, ranged
        // or within 22 px, and then waits table 63 ticks.
        if (enemyDelay[enemy] > 0) {
            --enemyDelay[enemy];
        } else if (chasing && (attack == 1 || Math.abs(x - playerX) <= 22)) {
            setEnemyAnim(kind, enemy, attack);
            if (attack == 1) {
                playSound(animValue(71, kind));
            }
            enemyDelay[enemy] = (byte) animValue(63, kind);
            return;
        }
        if (anim != 0) {
            // The ranged shot appears at the frame table 62 names; kind 5's shot range becomes its
            // distance to the player, at least 48, which the arc in updateGame divides by.
            if (anim == 1 && enemyAnimTimer[enemy] == (byte) animValue(62, kind)) {
                spawnEffect(animValue(70, kind), x, objectY[enemy] - animValue(65, kind), animValue(64, kind), enemyFacingLeft[enemy]);
                if (kind == 5) {
                    shotRange[shotCount - 1] = (short) Math.max(Math.abs(x - playerX), 48);
                }
            } else if (anim == 2 && enemyAnimTimer[enemy] == 1) {
                if (enemyFacingLeft[enemy] ^ playerX > x && Math.abs(x - playerX) <= 22) {
                    drainEnergy(animValue(68, kind));
                    playSound(9);
                }
            } else if (anim == 3 && kind == 7 && enemyAnimTimer[enemy] == 1) {
                short spawned = enemyLink[enemy];
                objectType[spawned] = 53;
                enemyHealth[spawned] = (byte) animValue(66, 3);
                objectX[spawned] += (enemyFacingLeft[spawned] = enemyFacingLeft[enemy]) ? 20 : -20;
                alertEnemy(spawned);
                enemyDelay[spawned] = 9;
            }
            tickEnemyTimer(kind, enemy);
            return;
        }
        if (kind == 7) {
            return;
        }
        // In attack range (48 for ranged, 19 for melee, 0 for none) a chasing enemy stands still.
        int range = attackRange[attack];
        if (chasing && Math.abs(objectX[enemy] - playerX) <= range) {
            enemyAnimTimer[enemy] = 0;
            return;
        }
        boolean left = enemyFacingLeft[enemy];
        int targetX;
        // A calm kind 1 walks back to its linked object and, within 2 px, becomes dormant type 50
        // again, decrementing its link's type.
        if (kind == 1 && enemyAlert[enemy] == 0) {
            targetX = objectX[enemyLink[enemy]];
            if (Math.abs(x - targetX) < 2) {
                --objectType[enemyLink[enemy]];
                objectType[enemy] = 50;
                enemyAnim[enemy] = 0;
                enemyAnimTimer[enemy] = 0;
                initEnemy(enemy);
                return;
            }
        } else {
            // Chasing targets the player; patrolling heads for the far end once it reaches or
            // passes either end.
            targetX = chasing ? playerX : x <= minX ? maxX : x >= maxX ? minX : left ? minX : maxX;
        }
        // Facing the wrong way costs one tick to turn.
        if (left ^ x > targetX) {
            enemyFacingLeft[enemy] = !left;
            return;
        }
        // Speed is 2 px per tick, 3 for kind 8, clamped to the chase bounds; reaching a bound
        // restarts the animation.
        int speed = kind == 8 ? 3 : 2;
        int newX;
        if (left) {
            if ((newX = x - speed) <= enemyMinX[enemy]) {
                newX = enemyMinX[enemy];
                enemyAnimTimer[enemy] = 0;
            }
        } else if ((newX = x + speed) >= enemyMaxX[enemy]) {
            newX = enemyMaxX[enemy];
            enemyAnimTimer[enemy] = 0;
        }
        objectX[enemy] = (short) newX;
        tickEnemyTimer(kind, enemy);
    }

    private static final void pickEnemyTarget(int enemy) {
        // Picks the floater's next target within the third of its range at the end it is heading
        // for: with bounds 100 and 400, a left target falls in 100 to 199.
        int offset = randomBelow((enemyMaxX[enemy] - enemyMinX[enemy]) / 3);
        if (enemyFacingLeft[enemy]) {
            enemyAlert[enemy] = (short) (enemyMinX[enemy] + offset);
            return;
        }
        enemyAlert[enemy] = (short) (enemyMaxX[enemy] - offset);
    }

    private static final void updateEnemyFloat(int enemy) {
        // Dead floaters count enemyDelay below 0 and are then removed; living ones move 3 px per
        // tick toward the x in enemyAlert, turning and picking a new target on arrival. The
        // animation restarts whenever it runs out.
        if (enemyHealth[enemy] <= 0) {
            if (--enemyDelay[enemy] < 0) {
                objectType[enemy] = 0;
            }
        } else if (enemyFacingLeft[enemy]) {
            if (objectX[enemy] <= enemyAlert[enemy]) {
                enemyFacingLeft[enemy] = false;
                pickEnemyTarget(enemy);
            } else {
                objectX[enemy] -= 3;
            }
        } else if (objectX[enemy] >= enemyAlert[enemy]) {
            enemyFacingLeft[enemy] = true;
            pickEnemyTarget(enemy);
        } else {
            objectX[enemy] += 3;
        }
        if (--enemyAnimTimer[enemy] < 0) {
            setEnemyAnim(9, enemy, enemyAnim[enemy]);
        }
    }

    private static final void updateSpawner(int spawner) {
        // Spawners act only after every coin is taken.
        if (coinsLeft != 0) {
            return;
        }
        if (spawnFlash > 0) {
            --spawnFlash;
        }
        // Countdown phase: 70 ticks after the last enemy is gone, the level ends.
        if (spawnRemaining < 0) {
            if (--spawnRemaining < -70) {
                nextLevel(false);
            }
            return;
        }
        // All enemies released: wait until enemy slots 0 to 2 are empty, then start the countdown.
        if (spawnRemaining == 0) {
            for (int slot = 0; slot < 3; ++slot) {
                if (objectType[slot] != 0) {
                    return;
                }
            }
            spawnRemaining = -1;
            return;
        }
        if (enemyDelay[spawner] == 0) {
            // Spawns when ready, with the player at or past enemyMinX and within 30 px vertically,
            // into the highest free slot of 0 to 2.
            if (playerX >= enemyMinX[spawner] && Math.abs(playerY - objectY[spawner]) < 30 && spawnRemaining > 0) {
                int slot = 3;
                while (--slot >= 0 && objectType[slot] != 0) {
                }
                if (slot >= 0) {
                    // Outside world 0, the next spawn comes after 15 ticks when no enemy in those
                    // slots is alive, otherwise after 60.
                    boolean quick = worldIndex != 0;
                    for (int i = 0; i < 3; ++i) {
                        if (enemyHealth[i] > 0) {
                            quick = false;
                        }
                    }
                    // Alternates between two kinds from table 72 and starts the new enemy alert at
                    // the spawner's x.
                    int kind = animValue(72, spawnTableBase + spawnToggle);
                    spawnToggle ^= 1;
                    objectType[slot] = (byte) (kind + 50);
                    objectX[slot] = objectX[spawner];
                    enemyDelay[slot] = 0;
                    enemyAlert[slot] = 0;
                    enemyAnim[slot] = 0;
                    enemyAnimTimer[slot] = 0;
                    enemyFacingLeft[slot] = true;
                    enemyHealth[slot] = (byte) animValue(66, kind);
                    alertEnemy(slot);
                    spawnFlash = 7;
                    enemyDelay[spawner] = (byte) (quick ? 15 : 60);
                    --spawnRemaining;
                    return;
                }
            }
        } else {
            --enemyDelay[spawner];
        }
    }

    private static final void hitEnemiesInRange(int left, int right, int y, int damage) {
        // Hits every living enemy with x from left to right and y 0 to 33 px below y, and the
        // player when y is up to 30 px above the feet and damage is not 0.
        for (int i = visibleStart; i < visibleEnd; ++i) {
            short obj = gridObjects[i];
            try {
                byte type;
                if ((type = objectType[obj]) != 0 && (objectX[obj] >= left && objectX[obj] <= right && y <= objectY[obj] && y >= objectY[obj] - 33
                        && type >= 50 && enemyHealth[obj] > 0)) {
                    damageEnemy(obj, damage);
                }
            } catch (Exception e) {
            }
        }
        if (playerX >= left && playerX <= right && y <= playerY && y >= playerY - 30 && damage != 0) {
            drainEnergy(damage);
            playSound(10);
        }
    }

    private static final void collectPickup(int obj, int weapon, int amount, boolean unlocks) {
        // Full ammo leaves the pickup in place unless it unlocks a weapon not yet owned. Ammo is
        // capped, so 28 + 5 with cap 30 gives 30; a new weapon becomes current unless an action is
        // running.
        if (!playerTouches(obj)) {
            return;
        }
        short current;
        short max;
        if ((current = ammo[weapon]) >= (max = ammoMax[weapon]) && (weaponUnlocked[weapon] || !unlocks)) {
            return;
        }
        ammo[weapon] = (short) Math.min(max, current + amount);
        if (unlocks && !weaponUnlocked[weapon]) {
            if (attackTimer < 0) {
                weaponIndex = weapon;
            }
            weaponUnlocked[weapon] = true;
        }
        objectType[obj] = 0;
        statusDirty = true;
        playSound(6);
    }

    private static final int playerHeight() {
        if (playerState != 1) {
            return 30;
        }
        return 15;
    }

    private static final void setAnimFrame(int slot, int anim) {
        // The first animFrames entries double as the current frame per object type, which drawGame
        // reads as animFrames[type]; this stores looping animation anim's frame for this tick
        // there.
        animFrames[slot] = (short) animValue(anim, frameCounter % animLength[anim]);
    }

    private static final boolean tryFire() {
        // Needs FIRE held, ammo, no cooldown and energy above 0.
        if ((keyBits & 0x100) != 0 && ammo[weaponIndex] != 0 && fireCooldown <= 0 && energy > 0) {
            if (playerState == 1) {
                // In state 1, firing only sets fireHeld. That becomes crouchToggle at the end of
                // the tick, which moves the player to state 0 on the next tick, if there is
                // headroom, before any shot.
                fireHeld = true;
                return true;
            }
            // Sound 1, 2 or 3 by weapon; weapon 0's ammo is never spent.
            playSound(1 + weaponIndex);
            stateTimer = 0;
            int weapon = weaponIndex;
            if (weaponIndex != 0) {
                --ammo[weaponIndex];
            }
            statusDirty = true;
            if (weapon == 2) {
                // The beam starts at length 1, and updateGame drives it from then on.
                beamLength = 1;
            } else {
                // Weapon 0 alternates between two attacks. The second uses animation 11 and
                // attackType 2, so index 2 of the attackSpawn and attackCooldown tables belongs to
                // it, not to weapon 2. Weapon 2 never calls setAttack; it starts the beam through
                // beamLength.
                if (weapon == 0 && (weaponToggle = !weaponToggle)) {
                    weapon = 2;
                }
                setAttack(9 + weapon);
                attackType = weapon;
                fireCooldown = attackCooldown[weapon];
            }
            return true;
        }
        return false;
    }

    private static void nextLevel(boolean skipped) {
        // After level 14 the game is complete; after every fifth level the episode screen shows,
        // unless a cheat skipped the level.
        ++levelIndex;
        if (levelIndex > 14) {
            nextScreen = 122;
            return;
        }
        nextScreen = levelIndex % 5 == 0 && !skipped ? 121 : 1003;
        if (!skipped) {
            // Blocks painting for 700 ms after starting sound 7.
            playSound(7);
            try {
                Thread.sleep(700L);
            } catch (Exception e) {
            }
        }
    }

    // one game tick: animations, objects, shots and player movement
    private static void updateGame() {
        // Ticks are paced to 60 ms by waitFrame; a paused game neither waits nor moves.
        if (paused) {
            return;
        }
        waitFrame(60);
        ++frameCounter;
        // Entries after playerAnimBase animate per tick: 2 and 6 alternate every 2 ticks, 4 counts
        // up and 5 down through 8 frames.
        animFrames[playerAnimBase + 6] = animFrames[playerAnimBase + 2] = (short) ((frameCounter & 2) == 0 ? 69 : 70);
        int phase = frameCounter >> 1 & 7;
        animFrames[playerAnimBase + 4] = (short) (118 + phase);
        animFrames[playerAnimBase + 5] = (short) (125 - phase);
        // Holding DOWN while lookDown is set moves the view 4 px per tick until the player is 84
        // px below cameraY; otherwise it returns toward 168.
        cameraOffsetY = lookDown && (keyBits & 0x40) != 0 ? Math.max(cameraOffsetY - 4, 84) : Math.min(cameraOffsetY + 4, 168);
        setAnimFrame(17, 47);
        setAnimFrame(13, 49);
        setAnimFrame(15, 48);
        setAnimFrame(20, 50);
        setAnimFrame(7, 52);
        setAnimFrame(6, 53);
        setAnimFrame(9, 51);
        blinkPhase = (frameCounter & 0x20) != 0;
        // Object type 8 blinks between animation 51's frame minus 4 and frame 137; type 24 shows
        // by the spawner's phase: coins left, countdown, flash or waiting.
        animFrames[8] = (short) (blinkPhase ? animFrames[9] - 4 : 137);
        animFrames[24] = (short) (coinsLeft != 0 ? 60 : spawnRemaining < 0 ? worldIndex == 2 ? 88 : 60 : spawnFlash == 0 ? 86 : 87);
        // Objects come from the 128 px grid cell holding the camera's top-left corner, clamped to
        // the grid.
        int gridX = Math.max(0, Math.min(cameraX >> 7, lastGridColumn));
        int gridY = Math.max(0, Math.min(cameraY >> 7, lastGridRow));
        gridCell = gridY * gridColumns + gridX;
        visibleStart = gridStart[gridCell];
        visibleEnd = gridStart[gridCell + 1];
        exitHint = false;
        for (int i = visibleStart; i < visibleEnd; ++i) {
            short obj = gridObjects[i];
            byte type;
            switch (type = objectType[obj]) {
                // Pickups 1, 4 and 5 give ammo for weapon 1 or 2, with 4 and 5 also unlocking;
                // type 3 heals 25, up to 100.
                case 1:
                    collectPickup(obj, 1, 5, false);
                    break;
                case 3:
                    if (energy < 100 && playerTouches(obj)) {
                        energy = Math.min(energy + 25, 100);
                        objectType[obj] = 0;
                        statusDirty = true;
                        playSound(6);
                    }
                    break;
                case 4:
                    collectPickup(obj, 2, 100, true);
                    break;
                case 5:
                    collectPickup(obj, 1, 5, true);
                    break;
                case 9:
                    if (playerTouches(obj)) {
                        objectType[obj] = 10;
                    }
                    break;
                case 11:
                case 22:
                case 23: {
                    // Types 11, 22 and 23 explode for 30 when the player stands at their exact y
                    // within 5 px, or when an enemy other than a floater does.
                    if (Math.abs(playerX - objectX[obj]) < 5 && playerY == objectY[obj]) {
                        objectType[obj] = 0;
                        spawnBurst(objectX[obj], objectY[obj], 30);
                        break;
                    }
                    for (int j = visibleStart; j < visibleEnd; ++j) {
                        short other = gridObjects[j];
                        byte otherType;
                        if ((otherType = objectType[other]) >= 50 && otherType != 59 && objectY[other] == objectY[obj] && Math.abs(objectX[other] - objectX[obj]) < 5) {
                            objectType[obj] = 0;
                            spawnBurst(objectX[obj], objectY[obj], 30);
                            break;
                        }
                    }
                    break;
                }
                case 12:
                    // The exit ends the level once all coins are taken, unless the level has a
                    // type 24 object; with coins left it only shows the hint.
                    if (playerTouches(obj) && nextScreen == 0) {
                        if (coinsLeft == 0) {
                            if (!exitBlocked) {
                                nextLevel(false);
                                return;
                            }
                            break;
                        }
                        exitHint = true;
                    }
                    break;
                case 19:
                    if (playerTouches(obj)) {
                        // A coin scores, counts down coinsLeft and rises as effect -3.
                        addScore(1);
                        objectType[obj] = 0;
                        --coinsLeft;
                        playSound(6);
                        spawnEffect(-3, objectX[obj], objectY[obj] - 4, 0, false);
                    }
                    break;
                case 25:
                    updateSpawner(obj);
                    break;
                case 50:
                    if (enemySeesPlayer(obj, true)) {
                        alertEnemy(obj);
                    }
                    break;
                case 59:
                    updateEnemyFloat(obj);
                    break;
                default:
                    // Other types from 51 up are walking enemies.
                    if (type > 50) {
                        updateEnemy(obj);
                    }
                    break;
            }
        }
        // Shot pass: each live shot is processed, then moved back into a free slot met earlier in
        // this pass; shots spawned during the pass are appended after count.
        int freeSlot = -1;
        int lastUsed = -1;
        int count = shotCount;
        shots:
        for (int i = 0; i < count; ++i) {
            byte type;
            if ((type = shotType[i]) == 0) {
                if (freeSlot < 0) {
                    freeSlot = i;
                }
            } else {
                if (type > 0) {
                    if (type == 4 || type == 5) {
                        // Arcing shots drop with the square of the distance travelled: range 100
                        // and 50 px travelled put them 2500 * 30 / 10000 = 7 px below the start,
                        // and 30 px at full range.
                        int travelled = Math.abs(shotStartX[i] - shotX[i]);
                        short range = shotRange[i];
                        shotY[i] = (short) (shotStartY[i] + travelled * travelled * 30 / (range * range));
                    }
                    // Table 58 holds damage; 0 or below means the shot explodes instead of hitting
                    // directly.
                    int damage = animValue(58, type);
                    // A type 2 shot within 8 px of a type 6 or 8 shot destroys both, each
                    // exploding with its own damage.
                    if (type == 2) {
                        int j = 0;
                        while (j < shotCount) {
                            byte otherType;
                            if ((otherType = shotType[j]) != 6 && otherType != 8 || Math.abs(shotX[i] - shotX[j]) >= 8) {
                                ++j;
                                continue;
                            }
                            shotType[i] = 0;
                            shotType[j] = 0;
                            spawnBurst(shotX[i], shotY[i], damage);
                            spawnBurst(shotX[j], shotY[j], animValue(58, otherType));
                            continue shots;
                        }
                    }
                    // Shots leave at the map's left and right edges.
                    if (shotX[i] > 0 && shotX[i] < mapPixelWidth) {
                        // Types with a table 61 entry stop past shotRange in their direction: x
                        // above it moving right, at or below it moving left.
                        if (animValue(61, type) != 0 && shotX[i] > shotRange[i] ^ shotLeft[i]) {
                            if (damage <= 0) {
                                spawnBurst(shotX[i], shotY[i], damage);
                            }
                            shotType[i] = 0;
                        } else if (tileBlocks(shotX[i], shotY[i], type == 4 || type == 5)) {
                            if (damage <= 0) {
                                spawnBurst(shotX[i], shotY[i], damage);
                            }
                            shotType[i] = 0;
                        } else {
                            short x = shotX[i];
                            short y = shotY[i];
                            // Types above 2 hit the player within 8 px horizontally and between
                            // the feet and the body height above them.
                            if (type > 2) {
                                int dy;
                                if (Math.abs(playerX - x) < 8 && (dy = playerY - y) > 0 && dy < playerHeight()) {
                                    if (damage <= 0) {
                                        spawnBurst(x, y, damage);
                                    } else {
                                        drainEnergy(damage);
                                        spawnEffect(-2, playerX, y, 0, false);
                                        playSound(9);
                                    }
                                    shotType[i] = 0;
                                }
                            } else {
                                // Types 1 and 2 hit enemies other than floaters whose y is 1 to 29
                                // px below the shot; type 2 passes through type 58.
                                for (int j = visibleStart; j < visibleEnd; ++j) {
                                    short obj = gridObjects[j];
                                    byte objType;
                                    int dy;
                                    if ((objType = objectType[obj]) >= 50 && objType != 59 && enemyHealth[obj] > 0 && Math.abs(objectX[obj] - x) < 8
                                            && (dy = objectY[obj] - y) > 0 && dy < 30 && (type != 2 || objectType[obj] != 58)) {
                                        shotType[i] = 0;
                                        if (damage > 0) {
                                            damageEnemy(obj, damage);
                                            spawnEffect(-2, objectX[obj], y, 0, false);
                                            break;
                                        }
                                        spawnBurst(x, y, damage);
                                    }
                                }
                            }
                            // Table 60 gives the speed in px per tick.
                            if (shotLeft[i]) {
                                shotX[i] -= animValue(60, type);
                            } else {
                                shotX[i] += animValue(60, type);
                            }
                        }
                    } else {
                        shotType[i] = 0;
                    }
                } else {
                    // Effects count their frames down; effect -3 also rises 1 px per tick.
                    if (--shotRange[i] < 0) {
                        shotType[i] = 0;
                    }
                    if (type == -3) {
                        --shotY[i];
                    }
                }
                if (freeSlot >= 0) {
                    shotType[freeSlot] = shotType[i];
                    shotType[i] = 0;
                    shotX[freeSlot] = shotX[i];
                    shotStartX[freeSlot] = shotStartX[i];
                    shotStartY[freeSlot] = shotStartY[i];
                    shotY[freeSlot] = shotY[i];
                    shotRange[freeSlot] = shotRange[i];
                    shotLeft[freeSlot] = shotLeft[i];
                }
                lastUsed = i;
                freeSlot = -1;
            }
        }
        // Shrinks shotCount to the last slot used in the pass, unless shots were added during it.
        if (shotCount == count) {
            shotCount = lastUsed + 1;
        }
        fireHeld = false;
        // Every 8 ticks, standing in a type 1 tile costs 1 energy; bit 2 of y picks the feet row
        // or the row above.
        if ((frameCounter & 7) == 0) {
            int tile = playerTile;
            if ((playerY & 4) == 0) {
                tile -= mapWidth;
            }
            if (mapCollision[tile] == 1) {
                drainEnergy(1);
            }
        }
        --fireCooldown;
        lastPlayerX = playerX;
        boolean canMove = true;
        boolean attacking = false;
        // An action animation runs while standing or crouching, and attack animations 9 and 11
        // also run in the air; on the ground it blocks movement.
        if (attackTimer >= 0 && (playerState <= 1 || animState == 9 || animState == 11)) {
            attacking = true;
            --attackTimer;
            idleTimer = 999;
            // Death: when the animation ends, sound 8 plays, painting waits 500 ms and game over
            // follows.
            if (animState == 8) {
                if (attackTimer == 0) {
                    playSound(8);
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                    nextScreen = 1006;
                    return;
                }
            } else if (attackType >= 0) {
                // The projectile appears at its table frame; an attack that used the last ammo
                // falls back to weapon 0.
                if (attackTimer == attackSpawnFrame[attackType]) {
                    spawnEffect(attackProjectile[attackType], playerX, playerY - attackSpawnHeight[attackType], attackSpawnDistance[attackType], facingLeft);
                }
                if (attackTimer < 0 && ammo[attackType] == 0) {
                    weaponIndex = 0;
                }
            }
            canMove = playerState > 1;
        }
        if (canMove) {
            if (beamLength > 0) {
                int y = playerY - 16;
                int step = -1;
                int tipX;
                int left;
                int right;
                int baseX;
                if (facingLeft) {
                    left = tipX = playerX - beamReach[beamLength];
                    baseX = right = playerX - 12;
                } else {
                    right = tipX = playerX + beamReach[beamLength];
                    baseX = left = playerX + 12;
                }
                hitEnemiesInRange(left, right, y, 5);
                // It grows while FIRE is held, ammo lasts, the length is below 4 and neither tip
                // nor base is in a wall (a tip outside the map skips the check); otherwise it
                // shrinks by 1. Each tick costs 1 ammo while any is left.
                if ((keyBits & 0x100) != 0 && beamLength < 4 && ammo[2] > 0
                        && (tipX <= 0 || tipX >= mapPixelWidth || !tileBlocks(tipX, y, false) && !tileBlocks(baseX, y, false))) {
                    step = 1;
                }
                if (ammo[2] > 0) {
                    --ammo[2];
                    statusDirty = true;
                }
                beamLength += step;
                // Fully retracted with no ammo switches back to weapon 0.
                if (ammo[2] == 0 && beamLength == 0) {
                    weaponIndex = 0;
                    statusDirty = true;
                }
                idleTimer = 999;
            } else if (playerState != 1 && (playerState != 0 || actionCode != 0)) {
                if (playerState <= 1) {
                    velocityY = 0;
                    // A jump needs a jump key still held, y above 32 and headroom: bit 2 of y set,
                    // or a tile below type 5 three rows above the feet.
                    if ((keyBits & 0x1c02) != 0 && playerY > 32 && ((playerY & 4) != 0 || mapCollision[playerTile - mapWidth * 3] < 5)) {
                        switch (actionCode) {
                            case UP:
                                // UP jumps forward only if the player was walking within the last
                                // 5 ticks. GAME_B and GAME_D force a direction, and GAME_C jumps
                                // straight up.
                                velocityX = idleTimer <= 5 ? facingLeft ? -3 : 3 : 0;
                                break;
                            case GAME_B:
                                velocityX = -3;
                                facingLeft = true;
                                break;
                            case GAME_C:
                                velocityX = 0;
                                break;
                            case GAME_D:
                                velocityX = 3;
                                facingLeft = false;
                                break;
                            default:
                                break;
                        }
                        // -2816 / 256 = 11 px per tick upward.
                        velocityY = -2816;
                        playerState = 2;
                    }
                }
                // Releasing every jump key gives state 3, where upward speed decays by 1024
                // instead of 256 per tick, cutting the jump short.
                if ((keyBits & 0x1c02) == 0) {
                    playerState = 3;
                }
                if ((keyBits & 4) != 0) {
                    facingLeft = true;
                }
                if ((keyBits & 0x20) != 0) {
                    facingLeft = false;
                }
                // Example: from -2816, a held jump moves -2560 >> 8 = -10 px this tick, a released
                // one -1792 >> 8 = -7 px.
                int dy = (velocityY += playerState == 3 && velocityY < 0 ? 1024 : 256) >> 8;
                int dx = velocityX;
                if (dy < -10) {
                    dy = -10;
                }
                if (dy > 10) {
                    dy = 10;
                    // Beyond maxFallVelocity the drift scales down: velocityY 3072 and velocityX 3
                    // give dx 2.
                    if (velocityY > maxFallVelocity) {
                        dx = velocityX * maxFallVelocity / velocityY;
                    }
                }
                // Only weapon 0 can be fired in the air.
                if (weaponIndex == 0) {
                    tryFire();
                }
                movePlayerY(dy);
                movePlayerX(dx);
            } else {
                // Toggle crouch: standing crouches unless the tile above the feet has the wall
                // flag; crouching stands when the tile two rows above the feet is below type 5.
                if (crouchToggle || actionCode != 0) {
                    if (playerState == 0) {
                        if ((mapFlags[playerTile - mapWidth] & 0x40) == 0) {
                            playerState = 1;
                        }
                    } else if (mapCollision[playerTile - mapWidthTwice] < 5) {
                        playerState = 0;
                    }
                }
                // Walking moves 3 px per tick, 2 crouched; walking off an edge starts a fall
                // drifting 1 px per tick.
                if (!tryFire()) {
                    if ((keyBits & 0x24) != 0) {
                        boolean left = false;
                        velocityX = playerState == 1 ? 2 : 3;
                        if ((keyBits & 4) != 0) {
                            left = true;
                            velocityX = playerState == 1 ? -2 : -3;
                        }
                        ++stateTimer;
                        facingLeft = left;
                        if (movePlayerX(velocityX) > 0) {
                            velocityX = facingLeft ? -1 : 1;
                            playerState = 3;
                        }
                        idleTimer = 0;
                    } else {
                        stateTimer = 0;
                        velocityX = 0;
                        ++idleTimer;
                    }
                }
                velocityY = 0;
            }
        }
        // While an action runs the crouch request is kept for a later tick; otherwise it is
        // consumed here.
        if (!attacking) {
            crouchToggle = fireHeld;
        }
        actionCode = 0;
    }

    private static void saveState(boolean levelStartOnly) {
        // Always writes level, difficulty, cheat flags, energy, ammo, unlocks, score, coins and
        // weapon; a full save adds player motion, action state and the per-object and per-enemy
        // arrays, whose lengths come from the level file when read back.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(levelIndex);
            out.write(difficulty);
            out.writeBoolean(invincible);
            out.writeBoolean(cheated);
            // write keeps the low 8 bits, enough for energy up to 100.
            out.write(energy);
            writeShorts(out, ammo);
            writeBooleans(out, weaponUnlocked);
            out.writeInt(score);
            out.write(coinsLeft);
            out.write(weaponIndex);
            if (!levelStartOnly) {
                out.writeBoolean(facingLeft);
                out.writeShort(playerX);
                out.writeShort(playerY);
                out.write(playerState);
                out.writeShort(velocityX);
                out.writeShort(velocityY);
                out.write(animState);
                out.writeByte(attackTimer);
                // fireCooldown goes below 0 in play and is stored from 0 up.
                out.write(Math.max(fireCooldown, 0));
                out.write(beamLength);
                out.write(attackType);
                out.write(objectType);
                writeShorts(out, objectX);
                out.write(enemyAnim);
                out.write(enemyAnimTimer);
                writeShorts(out, enemyAlert);
                out.write(enemyDelay);
                writeBooleans(out, enemyFacingLeft);
                out.write(enemyHealth);
                out.write(spawnToggle);
                out.write(spawnRemaining);
            }
            writeRecord("ss_save", bytes);
        } catch (Exception e) {
        }
    }

    private static void loadState() {
        try {
            DataInputStream stream = readRecord("ss_save");
            // Reads the header, rebuilds the level with startLevel, then overwrites its state. A
            // level-start record ends after weaponIndex, so readBoolean throws at end of stream
            // and the player stays at the level start.
            levelIndex = stream.read();
            difficulty = stream.read();
            startLevel();
            invincible = stream.readBoolean();
            cheated = stream.readBoolean();
            energy = stream.read();
            ammo = readShorts(stream, 3);
            weaponUnlocked = readBooleans(stream, 3);
            score = stream.readInt();
            coinsLeft = stream.read();
            weaponIndex = stream.read();
            facingLeft = stream.readBoolean();
            setPlayerX(stream.readShort());
            setPlayerY(stream.readShort());
            // The camera jumps to the player, and drawGame rebuilds the cache because startLevel
            // set cacheDirty.
            cameraX = playerX - 120;
            cameraY = playerY - 168;
            playerState = stream.read();
            velocityX = stream.readShort();
            velocityY = stream.readShort();
            animState = stream.read();
            attackTimer = stream.readByte();
            fireCooldown = stream.read();
            beamLength = stream.read();
            attackType = stream.read();
            objectType = readBytes(stream, objectCount);
            objectX = readShorts(stream, objectCount);
            enemyAnim = readBytes(stream, enemyCount);
            enemyAnimTimer = readBytes(stream, enemyCount);
            enemyAlert = readShorts(stream, enemyCount);
            enemyDelay = readBytes(stream, enemyCount);
            enemyFacingLeft = readBooleans(stream, enemyCount);
            enemyHealth = readBytes(stream, enemyCount);
            spawnToggle = stream.read();
            // negative while the level end countdown runs
            spawnRemaining = stream.readByte();
        } catch (Exception e) {
        }
    }

    private static void loadImages() {
        // 256 px wide for a 16-column tile ring; the same image holds the 240 x 266 menu screens.
        bufferImage = Image.createImage(256, 266);
        bufferGraphics = bufferImage.getGraphics();
        spriteSheets = new Image[10];
        for (int i = 0; i < 10; ++i) {
            spriteSheets[i] = loadImage("/m" + i + ".png");
        }
        secretImage = loadImage("/secret.png");
    }

    // redraws the whole 16x16 tile cache around the camera
    private static final void rebuildMapCache() {
        System.gc();
        // Slot i holds column cacheTileX + i and row cacheTileY + i, with both ring offsets reset
        // to 0.
        cacheTileX = cameraX >> 4;
        cacheTileY = cameraY >> 4;
        cacheOffsetY = 0;
        cacheOffsetX = 0;
        cacheRow = 0;
        cacheColumn = 0;
        for (int i = 0; i < 16; ++i) {
            cacheColumns[i] = cacheTileX + i;
        }
        for (int i = 0; i < 16; ++i) {
            cacheRows[i] = cacheTileY + i;
        }
        for (int column = 0; column < 16; ++column) {
            int x = column << 4;
            int y = 0;
            for (int row = 0; row < 16; ++row) {
                bufferGraphics.setClip(x, y, 16, 16);
                byte tile = mapTiles[cacheRows[row] * mapWidth + cacheColumns[column]];
                bufferGraphics.drawImage(tileImage, x - tileSourceX[tile], y - tileSourceY[tile], 0);
                y += 16;
            }
        }
        cacheDirty = false;
    }

    private static void drawGame() {
        // The camera moves toward a lead target that puts the player 121 px from the left facing
        // left or 119 px facing right, but at most 4 px per tick more than the player moved.
        int followX = cameraX + (playerX - lastPlayerX);
        cameraX = Math.min(Math.max(playerX - (facingLeft ? cameraLead : cameraLeadRight), followX - 4), followX + 4);
        cameraY = playerY - cameraOffsetY;
        cameraX = Math.max(Math.min(cameraX, maxCameraX), 0);
        // Clamping at the map edges is written back into cameraOffsetY, so the view stays put
        // there.
        cameraY = Math.max(Math.min(cameraY, maxCameraY), 0);
        cameraOffsetY = playerY - cameraY;
        // Map y of the screen's top row; the top 22 px are the status bar.
        int screenTop = cameraY - 22;
        int oldTileX = cacheTileX;
        int oldTileY = cacheTileY;
        cacheTileX = cameraX >> 4;
        cacheTileY = cameraY >> 4;
        int shiftX = cacheTileX - oldTileX;
        int shiftY = cacheTileY - oldTileY;
        // Moving less than 2 tiles redraws one column or row of the ring; bigger jumps or a dirty
        // cache redraw everything.
        if (Math.abs(shiftX) < 2 && Math.abs(shiftY) < 2 && !cacheDirty) {
            if (shiftX != 0) {
                int tileX;
                int slot;
                // Scrolling left, the slot before the leftmost becomes leftmost and gets column
                // cacheTileX; scrolling right, the old leftmost slot receives column cacheTileX +
                // 15.
                if (shiftX < 0) {
                    --cacheColumn;
                    if (cacheColumn < 0) {
                        cacheColumn = 15;
                    }
                    tileX = cacheTileX;
                    slot = cacheColumn;
                } else {
                    slot = cacheColumn;
                    ++cacheColumn;
                    if (cacheColumn == 16) {
                        cacheColumn = 0;
                    }
                    tileX = cacheTileX + 16 - 1;
                }
                cacheColumns[slot] = tileX;
                cacheOffsetX = cacheColumn << 4;
                int x = slot << 4;
                for (int row = 0; row < 16; ++row) {
                    int y = row << 4;
                    byte tile = mapTiles[cacheRows[row] * mapWidth + tileX];
                    bufferGraphics.setClip(x, y, 16, 16);
                    bufferGraphics.drawImage(tileImage, x - tileSourceX[tile], y - tileSourceY[tile], 0);
                }
            }
            if (shiftY != 0) {
                int tileY;
                int slot;
                if (shiftY < 0) {
                    --cacheRow;
                    if (cacheRow < 0) {
                        cacheRow = 15;
                    }
                    tileY = cacheTileY;
                    slot = cacheRow;
                } else {
                    slot = cacheRow;
                    ++cacheRow;
                    if (cacheRow == 16) {
                        cacheRow = 0;
                    }
                    tileY = cacheTileY + 16 - 1;
                }
                cacheRows[slot] = tileY;
                cacheOffsetY = cacheRow << 4;
                int y = slot << 4;
                for (int column = 0; column < 16; ++column) {
                    int x = column << 4;
                    byte tile = mapTiles[tileY * mapWidth + cacheColumns[column]];
                    bufferGraphics.setClip(x, y, 16, 16);
                    bufferGraphics.drawImage(tileImage, x - tileSourceX[tile], y - tileSourceY[tile], 0);
                }
            }
        } else {
            rebuildMapCache();
        }
        // Four copies of the 256 px ring cover the wrap. With cacheColumn 3 and cameraX & 15 = 5,
        // offsetX is -53: slot 3 lands at -5, and slot 0 of the second copy at 203.
        int offsetX = -(cameraX & 0xf) - cacheOffsetX;
        int offsetY = -(cameraY & 0xf) - cacheOffsetY + 22;
        graphics.setClip(0, 0, 240, 266);
        graphics.drawImage(bufferImage, offsetX, offsetY, 0);
        graphics.drawImage(bufferImage, 256 + offsetX, offsetY, 0);
        graphics.drawImage(bufferImage, offsetX, 256 + offsetY, 0);
        graphics.drawImage(bufferImage, 256 + offsetX, 256 + offsetY, 0);
        for (int i = visibleStart; i < visibleEnd; ++i) {
            short obj = gridObjects[i];
            byte type;
            if ((type = objectType[obj]) < 50) {
                int y = objectY[obj] - screenTop;
                // Coins bob by phase, offset by their index so they do not move together.
                if (type == 19) {
                    y -= coinBounce[((frameCounter >> 1) + obj) % 4];
                }
                drawSpriteSeq(graphics, animFrames[type], objectX[obj] - cameraX, y);
            }
        }
        int frame;
        // Player frame: action animation, beam frames 30 to 33, rising, airborne, or the walk and
        // crouch cycles by stateTimer; the last three add the weapon index.
        if (attackTimer >= 0) {
            frame = animValue(animState, attackTimer);
        } else if (beamLength > 0) {
            frame = 29 + beamLength;
        } else if (playerState == 2 && velocityY <= 0) {
            frame = 13 + weaponIndex;
        } else if (playerState > 1) {
            frame = 9 + weaponIndex;
        } else {
            int anim = (playerState == 1 ? 5 : 2) + weaponIndex;
            frame = animValue(anim, stateTimer % animLength[anim]);
        }
        // Weapon 2 at rest alternates between two frames every 2 ticks.
        if (weaponIndex == 2 && beamLength == 0 && playerState != 1 && attackTimer < 0 && (frameCounter & 2) != 0) {
            ++frame;
        }
        drawSpriteFlip(graphics, frame, playerX - cameraX, playerY - screenTop, facingLeft);
        for (int i = visibleStart; i < visibleEnd; ++i) {
            short obj = gridObjects[i];
            int kind;
            if ((kind = objectType[obj] - 50) >= 0) {
                byte anim = enemyAnim[obj];
                if ((kind == 2 || kind == 3 || kind == 5) && anim == 0 && enemyAlert[obj] == 0 && enemyLink[obj] != 0
                        && Math.abs(objectX[obj] - enemyLink[obj]) <= 20) {
                    anim = 4;
                }
                // Enemy frames come from their kind's animation at the current timer.
                drawSpriteFlip(graphics, animValue(enemyAnimBase[kind] + anim, enemyAnimTimer[obj]), objectX[obj] - cameraX, objectY[obj] - screenTop, enemyFacingLeft[obj]);
            }
        }
        for (int i = 0; i < shotCount; ++i) {
            byte type;
            if ((type = shotType[i]) != 0) {
                if (type > 0) {
                    // Projectiles use table 59; effects other than -3 show animation 54 - type at
                    // the frame held in shotRange.
                    drawSpriteFlip(graphics, animValue(59, type), shotX[i] - cameraX, shotY[i] - cameraY + 22, shotLeft[i]);
                } else if (type == -3) {
                    graphics.setClip(0, 0, 240, 266);
                    graphics.drawImage(secretImage, shotX[i] - cameraX, shotY[i] - cameraY + 22, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    drawSpriteSeq(graphics, animValue(54 - type, shotRange[i]), shotX[i] - cameraX, shotY[i] - cameraY + 22);
                }
            }
        }
        // Sprite rectangles 65 to 69 give the fields in the status bar image; the icon 70 + weapon
        // is centred in box 69, 4 px in for a 20 px box and a 12 px icon.
        if (statusDirty) {
            drawBar(energy, 65, 6381150);
            drawBar(weaponIndex == 0 ? -1 : ammo[weaponIndex], 66, 6381150);
            drawBar(score, 67, 7630960);
            drawBar(coinsLeft, 68, 6381150);
            short boxX = spriteX[69];
            byte boxY = spriteY[69];
            byte boxWidth = spriteWidth[69];
            byte boxHeight = spriteHeight[69];
            statusBarGraphics.setClip(0, 0, 240, 266);
            statusBarGraphics.setColor(7630960);
            statusBarGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            int icon = 70 + weaponIndex;
            int iconX = boxX + (boxWidth - spriteWidth[icon] >> 1);
            int iconY = boxY + (boxHeight - spriteHeight[icon] >> 1);
            drawSprite(statusBarGraphics, icon, iconX, iconY);
            statusDirty = false;
        }
        graphics.setClip(0, 0, 240, 22);
        graphics.drawImage(statusBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 250, 240, 16);
        // Anchor BOTTOM | LEFT at y 266, with this clip, shows the image's bottom 16 px as
        // the lower bar. The top 22 px form the upper bar.
        graphics.drawImage(statusBarImage, 0, 266, Graphics.BOTTOM | Graphics.LEFT);
        // The hint box is text 54's width plus 10, centred below the top bar.
        if (exitHint) {
            int width = measureText(0, 54) + 10;
            int x = 240 - width >> 1;
            graphics.setClip(0, 0, 240, 266);
            graphics.setColor(6381150);
            graphics.fillRect(x, 24, width, 13);
            drawText(graphics, 0, 54, 120, 24, 1);
        }
    }

    private static void loadStatusBar() {
        // Labels 44 and 17 are drawn once, bottom-aligned at the left and right of the image's
        // last row, inside the part shown as the lower bar.
        statusBarImage = loadImageCopy("/stbar.png");
        statusBarGraphics = statusBarImage.getGraphics();
        int baseline = statusBarImage.getHeight() - 1;
        drawText(statusBarGraphics, 0, 44, 3, baseline, 8);
        drawText(statusBarGraphics, 0, 17, 237, baseline, 10);
    }

    private static final void drawBar(int value, int sprite, int color) {
        // Clears the field in color; a negative value leaves it empty, otherwise the number is
        // centred.
        short x = spriteX[sprite];
        byte y = spriteY[sprite];
        byte width = spriteWidth[sprite];
        byte height = spriteHeight[sprite];
        statusBarGraphics.setColor(color);
        statusBarGraphics.setClip(0, 0, 240, 266);
        statusBarGraphics.fillRect(x, y, width, height);
        if (value < 0) {
            return;
        }
        drawNumber(statusBarGraphics, 0, value, x + (width >> 1), y + (height >> 1), 5);
    }

    private static void handleGameKey(int key, int action) {
        // Any key ends looking down until DOWN is pressed again while crouching.
        lookDown = false;
        // Codes 48 to 63 feed their low 4 bits into cheatInput; other keys reset it.
        if (key >> 4 == 3) {
            cheatInput = (cheatInput << 4) + (key & 0xf);
            for (int i = 0; i < 4; ++i) {
                if ((cheatInput & cheatMasks[i]) == cheatCodes[i]) {
                    switch (i) {
                        case 0:
                            invincible = !invincible;
                            break;
                        case 1:
                            for (int weapon = 0; weapon < 3; ++weapon) {
                                weaponUnlocked[weapon] = true;
                                ammo[weapon] = ammoMax[weapon];
                            }
                            break;
                        case 2:
                            energy = 100;
                            break;
                        case 3:
                            // The level skip stops at level 14.
                            if (levelIndex < 14) {
                                nextLevel(true);
                            }
                            break;
                        default:
                            break;
                    }
                    // Any matched code marks the game as cheated.
                    cheated = true;
                    statusDirty = true;
                }
            }
        } else {
            cheatInput = -1;
        }
        // Jump keys only record actionCode for the next tick; FIRE is read from keyBits by
        // tryFire.
        switch (action) {
            case UP:
            case GAME_B:
            case GAME_C:
            case GAME_D:
                actionCode = action;
                return;
            case DOWN:
                // DOWN asks a standing player to crouch and lets a crouching one look down.
                switch (playerState) {
                    case 0:
                        crouchToggle = true;
                        break;
                    case 1:
                        lookDown = true;
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                // Action 22 cycles to the next weapon that is unlocked and has ammo, staying put
                // if there is none, and only when no action runs. From weapon 0 with 1 locked and
                // 2 stocked it picks 2.
                if (attackTimer < 0) {
                    int startWeapon = weaponIndex;
                    do {
                        weaponIndex = (weaponIndex + 1) % 3;
                    } while (weaponIndex != startWeapon && (!weaponUnlocked[weaponIndex] || ammo[weaponIndex] == 0));
                    statusDirty = true;
                    return;
                }
                break;
            default:
                switch (key) {
                    // The ">" command leaves the game for the main menu.
                    case -1001:
                        nextScreen = 113;
                        return;
                    default:
                        return;
                }
        }
    }

    private static void drawMenuFrame(int title, int leftLabel, int rightLabel, int top, int width) {
        // Draws into bufferImage: dark fill, a rounded panel from top down to y 246, a centred
        // title and bottom labels at the left and right.
        bufferGraphics.setColor(986895);
        bufferGraphics.setClip(0, 0, 240, 266);
        bufferGraphics.fillRect(0, 0, 240, 266);
        bufferGraphics.setColor(6710886);
        bufferGraphics.fillRoundRect(4, top + 1, width - 1, 246 - top, 6, 6);
        bufferGraphics.setColor(11184810);
        bufferGraphics.drawRoundRect(3, top, width, 246 - top - 1, 8, 8);
        drawText(bufferGraphics, 0, title, 120, 3, 1);
        drawText(bufferGraphics, 0, leftLabel, 8, 263, 8);
        drawText(bufferGraphics, 0, rightLabel, 232, 263, 10);
    }

    // the last five entries: title, left label, right label, anchor, frame style
    private static void setList(int[] items) {
        // Example: instructionsList has 12 entries, so 7 rows, title 6, labels 8 and 17, centred
        // at x 120 and frame style 1 with top 20; listTop = (20 + 246 - 105) >> 1 = 80.
        int length = items.length;
        listSize = length - 5;
        listAnchor = items[length - 2];
        listX = listAnchor == 1 ? 120 : 12;
        listItems = items;
        int frameTop = listFrameTop[items[length - 1]];
        listTop = frameTop + 246 - 15 * listSize >> 1;
        drawMenuFrame(items[length - 5], items[length - 4], items[length - 3], frameTop, 234);
        if (listItems != null) {
            selection = 0;
            int y = listTop + 1;
            for (int i = 0; i < listSize; ++i) {
                drawText(bufferGraphics, 0, listItems[i], listX, y, listAnchor);
                y += 15;
            }
        }
    }

    private static void drawBackground() {
        // Copies the prebuilt screen from bufferImage.
        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static boolean menuNavigate(int action) {
        // UP and DOWN wrap around, FIRE returns true, and action 22 goes back to the main menu.
        switch (action) {
            case UP:
                if (--selection < 0) {
                    selection = listSize - 1;
                }
                break;
            case DOWN:
                if (++selection >= listSize) {
                    selection = 0;
                }
                break;
            case FIRE:
                return true;
            case 22:
                nextScreen = 113;
                break;
            default:
                break;
        }
        return false;
    }

    private static void drawMenuSelection() {
        // Draws the highlight on screen over the copied background every frame and redraws the
        // selected row's text on it, so the buffer itself never changes.
        graphics.setColor(14483456);
        int y = listTop + 15 * selection;
        graphics.fillRect(8, y, 224, 15);
        drawText(graphics, 0, listItems[selection], listX, y + 1, listAnchor);
    }

    private static void drawListMarker(int row, int value, int firstText) {
        // Shows text firstText + value right-aligned in the row; drawOption uses texts 24 and 25
        // for off and on.
        if (row < 0) {
            return;
        }
        drawText(graphics, 0, value + firstText, 228, listTop + 15 * row + 1, 2);
    }

    private static void drawOption(int row, boolean enabled) {
        drawListMarker(row, enabled ? 1 : 0, 24);
    }

    // splits the scrolling text into lines that fit the screen width
    private static void initScrollText() {
        // Each image's parts are shifted right by the negative of its leftmost part offset, so the
        // image starts at the text margin.
        for (int i = 0; i < animLength[57]; ++i) {
            int minX = 0;
            for (int part = frameStart[animValue(57, i)]; framePartSprite[part] >= 0; ++part) {
                minX = Math.min(minX, framePartX[part]);
            }
            scrollImageOffset[i] = -minX;
        }
        int[] lineStarts = new int[100];
        int width = 0;
        int widthAtBreak = 0;
        int breakAt = -1;
        short end = textOffsets[29];
        // Wraps text 28 to 219 px: -2 forces a break, -5 also records an image on the following
        // line, and -1 is a space and a possible break.
        for (int i = lineStarts[0] = textOffsets[28]; i < end; ++i) {
            byte glyph;
            switch (glyph = textBytes[i]) {
                case -5:
                    scrollImageLine[scrollImageCount++] = scrollLineCount + 1;
                    // falls through to start a new line
                case -2:
                    lineStarts[++scrollLineCount] = i + 1;
                    breakAt = -1;
                    width = 0;
                    widthAtBreak = 0;
                    break;
                case -1:
                    breakAt = i;
                    widthAtBreak = width += glyphAdvance(0, glyph);
                    break;
                default:
                    // Past 219 px the line breaks after the last space, and the width already
                    // passed moves to the new line: at 230 px with a space reached at 200, the new
                    // line starts at 30 px.
                    if ((width += glyphAdvance(0, glyph)) > 219 && breakAt >= 0) {
                        lineStarts[++scrollLineCount] = breakAt + 1;
                        breakAt = -1;
                        width -= widthAtBreak;
                    }
                    break;
            }
        }
        // Line i spans scrollLineStart[i] to scrollLineStart[i + 1] - 1, dropping the break byte.
        scrollLineStart = new short[scrollLineCount + 1];
        for (int i = 0; i <= scrollLineCount; ++i) {
            scrollLineStart[i] = (short) lineStarts[i];
        }
    }

    private static void drawScrollLine(int line) {
        // Lines live in a 16-slot ring of 13 px rows from y 29; a line past the end is only
        // cleared.
        int y = 29 + line % 16 * 13;
        bufferGraphics.setColor(6710886);
        bufferGraphics.setClip(0, 0, 240, 266);
        bufferGraphics.fillRect(6, y, 223, 13);
        if (line < scrollLineCount) {
            drawTextBytes(bufferGraphics, 0, textBytes, scrollLineStart[line], scrollLineStart[line + 1] - 1, 8, y, 0);
        }
    }

    private static void drawScrollText() {
        // Scrolling waits 100 ms per line.
        waitFrame(menuChanged ? 100 : 0);
        menuChanged = false;
        // UP or GAME_C redraws the line entering at the top; DOWN draws line selection + 16 into
        // the slot leaving at the top, which becomes the bottom.
        if ((keyBits & 0x802) != 0 && selection > 0) {
            --selection;
            drawScrollLine(selection);
            menuChanged = true;
        } else if ((keyBits & 0x40) != 0 && selection < listSize) {
            drawScrollLine(selection + 16);
            ++selection;
            menuChanged = true;
        }
        // The ring is drawn in two parts so slot selection % 16 appears first. For selection 3,
        // split is 169: the top part is shifted up 39 px, and slots 0 to 2 appear from y 198.
        int split = 208 - selection % 16 * 13;
        int splitY = 29 + split;
        graphics.setClip(0, 0, 240, splitY);
        graphics.drawImage(bufferImage, 0, -208 + split, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, splitY, 240, 266);
        graphics.drawImage(bufferImage, 0, split, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < scrollImageCount; ++i) {
            drawSpriteSeq(graphics, animValue(57, i), 8 + scrollImageOffset[i], 29 + (scrollImageLine[i] - selection) * 13);
        }
        // The frame edges are copied again to cover text and images drawn past them.
        graphics.setClip(0, 0, 240, 29);
        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 237, 240, 266);
        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 6, 266);
        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(231, 0, 240, 266);
        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 266);
        graphics.setColor(8947848);
        graphics.fillRect(235, 29, 5, 208);
        graphics.setColor(16777215);
        // Scroll thumb: 26 px in a 208 px track, at selection * 182 / listSize.
        graphics.fillRect(235, 29 + selection * 182 / listSize, 5, 26);
        // Arrows show when more text lies above or below.
        if (selection != 0) {
            drawSpriteSeq(graphics, 134, 240, 29);
        }
        if (selection < listSize) {
            drawSpriteSeq(graphics, 135, 240, 237);
        }
    }

    private static void initNameEntry() {
        // Text 30 holds the keyboard's column and row counts, text 31 its letters; with 8 columns,
        // cells are 28 px wide and the first centre is at (240 - 196) >> 1 = 22.
        short layout = textOffsets[30];
        keyboardColumns = textBytes[layout];
        keyboardRows = textBytes[layout + 1];
        keyboardSize = textSize(31);
        keyboardCellWidth = 224 / keyboardColumns;
        keyboardCellHeight = 203 / (keyboardRows + 1);
        keyboardLeft = 240 - (keyboardColumns - 1) * keyboardCellWidth >> 1;
        keyboardTop = 274 - (keyboardRows - 1) * keyboardCellHeight >> 1;
        drawMenuFrame(29, 46, 42, 43, 234);
        bufferGraphics.setClip(0, 0, 240, 266);
        bufferGraphics.setColor(6710886);
        // Name box from y 20 to 40, above the keyboard.
        bufferGraphics.fillRoundRect(3, 20, 235, 20, 6, 6);
        bufferGraphics.setColor(11184810);
        bufferGraphics.drawRoundRect(3, 20, 234, 19, 6, 6);
        short letters = textOffsets[31];
        for (int i = 0; i < keyboardSize; ++i) {
            int row = i / keyboardColumns;
            int column = i % keyboardColumns;
            int x = keyboardLeft + column * keyboardCellWidth;
            int y = keyboardTop + row * keyboardCellHeight + 1;
            drawTextBytes(bufferGraphics, 0, textBytes, letters + i, letters + i + 1, x, y, 1);
        }
        keyboardCursor = 0;
        lastDigitKey = -1;
    }

    private static void loadHighScores() {
        try {
            // Same layout handlePending writes; without a record, every row gets text 43 as name
            // and score 0.
            DataInputStream stream = readRecord("ss_hof");
            stream.read(scoreNameLengths);
            for (int i = 0; i < scoreRows; ++i) {
                stream.read(scoreNames[i]);
                scoreValues[i] = stream.readInt();
            }
        } catch (Exception e) {
            for (int i = 0; i < scoreRows; ++i) {
                scoreNameLengths[i] = copyText(43, scoreNames[i]);
                scoreValues[i] = 0;
            }
        }
    }

    private static void buildHighScores() {
        // The highlight shows only on the first build after an entry is added.
        drawMenuFrame(3, 8, 17, 20, 234);
        if (highlightRow >= 0) {
            bufferGraphics.setColor(14483456);
            bufferGraphics.setClip(0, 0, 240, 266);
            bufferGraphics.fillRect(8, scoreTableTop + highlightRow * 15, 224, 15);
        }
        int y = scoreTableTop + 1;
        for (int i = 0; i < scoreRows; ++i) {
            drawTextBytes(bufferGraphics, 0, scoreNames[i], 0, scoreNameLengths[i], 12, y, 0);
            drawNumber(bufferGraphics, 0, scoreValues[i], 228, y, 2);
            y += 15;
        }
        highlightRow = -1;
    }

    // digit keys cycle through letters like a phone keypad
    private static void handleNameKey(int key, int action) {
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            int digit = key - KEY_NUM0;
            int textId = 32 + digit;
            int letterCount = textSize(textId);
            long now = System.currentTimeMillis();
            // Pressing the same digit within 1 s replaces the last letter with the next one from
            // text 32 + digit; otherwise a new letter is added. Both entry paths stop at 30 bytes,
            // the score name row's size, and at 120 px.
            if (digit == lastDigitKey && nameLength > 0 && now < digitDeadline && letterCount > 1) {
                digitCycle = (digitCycle + 1) % letterCount;
                nameBuffer[nameLength - 1] = textBytes[textOffsets[textId] + digitCycle];
            } else {
                lastDigitKey = digit;
                digitCycle = 0;
                nameBuffer[nameLength++] = textBytes[textOffsets[textId] + digitCycle];
                if (nameLength > 30 || measureBytes(0, nameBuffer, 0, nameLength) > 120) {
                    --nameLength;
                    lastDigitKey = -1;
                }
            }
            digitDeadline = now + 1000L;
            return;
        }
        // Any other key ends the letter cycle.
        lastDigitKey = -1;
        // "<" deletes the last letter.
        if (key == -1000) {
            if (nameLength > 0) {
                --nameLength;
                return;
            }
        } else {
            switch (action) {
                // The cursor moves within the grid without wrapping; DOWN from the last row stops
                // at the last cell.
                case UP:
                    keyboardCursor = Math.max(keyboardCursor - keyboardColumns, 0);
                    return;
                case LEFT:
                    keyboardCursor = Math.max(keyboardCursor - 1, 0);
                    return;
                case RIGHT:
                    keyboardCursor = Math.min(keyboardCursor + 1, keyboardSize - 1);
                    return;
                case DOWN:
                    keyboardCursor = Math.min(keyboardCursor + keyboardColumns, keyboardSize - 1);
                    return;
                case FIRE:
                    // The last cell deletes; other cells append their letter within the same
                    // limits as the keypad.
                    if (keyboardCursor == keyboardSize - 1) {
                        if (nameLength > 0) {
                            --nameLength;
                            return;
                        }
                        break;
                    }
                    nameBuffer[nameLength++] = textBytes[textOffsets[31] + keyboardCursor];
                    if (nameLength > 30 || measureBytes(0, nameBuffer, 0, nameLength) > 120) {
                        --nameLength;
                        return;
                    }
                    break;
                case 22:
                    // Action 22 stores the name in the table through 1004.
                    nextScreen = 1004;
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawNameEntry() {
        drawBackground();
        // Highlights the cursor cell centred on its x and redraws its letter, then shows the name
        // centred in the box.
        int column = keyboardCursor % keyboardColumns;
        int row = keyboardCursor / keyboardColumns;
        int x = keyboardLeft + column * keyboardCellWidth;
        int y = keyboardTop + row * keyboardCellHeight;
        graphics.setColor(14483456);
        graphics.fillRect(x - (keyboardCellWidth >> 1), y, keyboardCellWidth, 15);
        int letter = textOffsets[31] + keyboardCursor;
        drawTextBytes(graphics, 0, textBytes, letter, letter + 1, x, y + 1, 1);
        drawTextBytes(graphics, 0, nameBuffer, 0, nameLength, 120, 23, 1);
    }

    private static final void flashArrow(int arrow) {
        // The pressed arrow sprite shows for 300 ms.
        pressedArrow = arrow;
        arrowDeadline = System.currentTimeMillis() + 300L;
    }

    private static void drawMainMenu() {
        // Shows one item at a time, its label at the bottom between arrows; a recently pressed
        // arrow uses its alternate sprite.
        graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawText(graphics, 0, menuLabels[selection], 120, 255, 5);
        long now = System.currentTimeMillis();
        drawSpriteSeq(graphics, now < arrowDeadline && pressedArrow == LEFT ? 162 : 163, 20, 255);
        drawSpriteSeq(graphics, now < arrowDeadline && pressedArrow == RIGHT ? 164 : 165, 220, 255);
    }

    private static boolean menuInput(int action) {
        // LEFT and RIGHT wrap through the items and jump over the hidden one; FIRE confirms.
        switch (action) {
            case LEFT:
                flashArrow(LEFT);
                do {
                    if (--selection < 0) {
                        selection = menuLabels.length - 1;
                    }
                } while (selection == skippedMenuItem);
                break;
            case RIGHT:
                flashArrow(RIGHT);
                do {
                    if (++selection >= menuLabels.length) {
                        selection = 0;
                    }
                } while (selection == skippedMenuItem);
                break;
            case FIRE:
                return true;
            default:
                break;
        }
        return false;
    }

    private static void loadMusic() {
        // Tracks /0.mid to /11.mid; a track that fails stays null, and playSound's catch absorbs
        // starting it.
        for (int i = 0; i < 12; ++i) {
            try {
                InputStream in = App.instance.getClass().getResourceAsStream("/" + i + ".mid");
                (players[i] = Manager.createPlayer(in, "audio/midi")).prefetch();
            } catch (Exception e) {
            }
        }
    }

    private static void aliasTrack() {
        // Tracks 11 and 2 share one player; their vibration entries still differ.
        players[11] = players[2];
    }

    private static void toggleSound() {
        soundOn = !soundOn;
        stopMusic();
    }

    private static void playSound(int track) {
        // Starting a track stops the last one first, so one plays at a time.
        if (soundOn) {
            stopMusic();
            try {
                players[track].start();
            } catch (Exception e) {
            }
            currentTrack = track;
        }
        // Vibration follows the per-track table even when sound is off.
        if (vibrationOn) {
            try {
                short duration;
                if ((duration = vibrationTimes[track]) != 0) {
                    App.display.vibrate(duration);
                }
            } catch (Exception e) {
            }
        }
    }

    static void stopMusic() {
        // Before any track has played, index -1 throws and nothing happens.
        try {
            players[currentTrack].stop();
        } catch (Exception e) {
        }
    }
}
