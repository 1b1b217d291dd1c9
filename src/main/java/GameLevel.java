/*
 * Runs one level on a map 16 tiles wide and 128 tall: loads shared tables from /tab, decodes the
 * slot's map from /dat, interprets a level script that spawns and steers objects, moves the player
 * and soldiers, resolves shots, blasts and collisions, scrolls the camera, and draws tiles,
 * depth-sorted sprites, particles and HUD. All state is static, so the constructor runs once
 * before resetLevel, and resetLevel runs before each level's updateFrame and render calls. Objects
 * are rows of a 100-by-26 int table linked into active, dormant and free lists through column 4.
 * Positions are fixed point: >>8 gives half-pixels, >>9 pixels and >>12 tile indices.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
    static CODII game;
    static Graphics graphics;
    static Random random = new Random();
    /**
     * 256 random bytes filled once in the constructor. Gameplay draws from them through noiseIndex
     * masked with 0xFF, so the index wraps and the same sequence repeats every 256 draws. Bytes
     * are signed (-128..127), which is why several callers add 128 to get 0..255.
     */
    static byte[] noiseTable = new byte[256];
    static int noiseIndex;
    static int screenHeight;
    static int screenWidth;
    static int centerX;
    static int centerY;
    /**
     * Tile graphics per [row][column] for the 128-row, 16-column map. Values are stored as signed
     * bytes, and drawTile moves negative ones back into 128..255 before choosing a cell.
     */
    static byte[][] tileIds = new byte[128][16];
    /**
     * True where the low nibble of tileFlags is 0..2. storeTile and script opcode 129 keep it in
     * step with that nibble. moveObject, resolveCollisions, spawnRandomEvents and spawnSoldier all
     * refuse these cells.
     */
    static boolean[][] solidTiles = new boolean[128][16];
    /**
     * Low nibble is a cover level (0..2 also mark the cell solid, and findClearTarget compares it
     * with a cover threshold). High nibble is a terrain code, read with >>4 by updatePlayer,
     * updateEnemy, spawnRandomEvents and the script.
     */
    static byte[][] tileFlags = new byte[128][16];
    /**
     * Heads of 64 draw-order chains linked through object column 16, one chain per 4-pixel band of
     * screen height. -1 marks an empty band. clearSpriteBuckets rebuilds them every render.
     */
    static byte[] sortHeads = new byte[64];
    /**
     * Top-left of the view in whole pixels. updateCamera is the only place it moves, apart from
     * the temporary sweep in prefetchTiles.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Pixel position the offscreen tile buffer currently shows. refreshTileBuffer moves it toward
     * the camera in 8-pixel steps, drawing the strip that comes into view at each step.
     */
    static int loadedX;
    static int loadedY;
    /**
     * Script-set camera target in half-pixels. A value of -1 in either coordinate means
     * updateCamera follows the player instead.
     */
    static int focusX;
    static int focusY;
    /**
     * Script-set vertical view limits in pixels, each -1 when off. They clamp cameraY in
     * updateCamera, and updateFrame also clamps the player's y inside them with a margin.
     */
    static int minCameraY;
    static int maxCameraY;
    /**
     * Selects how updateCamera chases its target. 0 closes a quarter of the gap per tick, capped
     * at 64 pixels. 1 and 2 close a quarter of the gap with caps of 16 and 128 pixels. 3 moves 4
     * pixels per axis. Any other value moves only through the clamps.
     */
    static int cameraMode;
    /**
     * Counts down once per frame. updateFrame copies it into shakeY on even counts and into shakeX
     * on odd counts, and the drawing code halves those offsets, so the view jitters on alternating
     * axes and settles as the count runs out.
     */
    static short shakeTimer;
    static short shakeX;
    static short shakeY;
    /**
     * Script-set bits read by spawnRandomEvents. 1 adds falling type 5/6 particles, 2 random
     * type-7 blasts, 0x10 and 0x20 type-8 debris, and either bit of 0xC adds drifting type-56
     * objects.
     */
    static short spawnFlags;
    /**
     * One row of 26 ints per object. Columns read here: 0 type, 1 variant, 2 state, 3 movement
     * mode, 4 list link, 5 and 6 fixed-point x and y, 7 heading (256 steps per turn), 8 speed, 9
     * animation counter, 10 flag bits, 11 ticks in the current state, 12 health, 13 terrain or a
     * per-type value, 15 hotspot, 16 draw-chain link, 17 and 18 push offsets, 19 script group, 20
     * target, 23 weapon, 24 firing heading, and 25 a 0/1 toggle.
     */
    static int[][] objects = new int[100][26];
    /**
     * resetLevel sets this to 0 before the script first runs. A fresh free list hands out row 0
     * first, so the level script's first spawn becomes the player.
     */
    static int playerIndex;
    /**
     * Heads of three singly linked lists threaded through column 4. Active rows are updated,
     * collided and drawn. Dormant rows sit outside camera range and are skipped. Free rows are
     * available to spawnObject. -1 ends a list.
     */
    static int activeHead;
    static int dormantHead;
    static int freeHead;
    /**
     * Sixteen entries of [x, y, flags, occupant] in half-pixels. Slots 0..7 serve friendlies and
     * 8..15 enemies. Flag bit 1 marks a slot as empty or disabled. The occupant is the claiming
     * object's row, or -1.
     */
    static short[][] hotspots = new short[16][4];
    /**
     * Tick counter used for animation phases and timing. It stops while a message is open
     * (gameState 2).
     */
    static int frame;
    /**
     * Combines the camera's 8-pixel row with its tile column. sortObjects reruns only when this
     * value changes.
     */
    static int lastCameraKey;
    /**
     * Squared half-pixel distance computed by the latest findClearTarget call, stored even when
     * the check then fails.
     */
    static int lastDistSq;
    /**
     * Cell of sprite 12 drawn in the small frame above the message box.
     */
    static short messageLines;
    static short messageId;
    /**
     * Time the message opened. The message ignores dismissal keys until 500 ms have passed.
     */
    static long messageStartMillis;
    /**
     * Set by script opcode 150. When the player dismisses that message, the level ends with result
     * 1.
     */
    static boolean bossEncounter;
    /**
     * Message box geometry. The box covers the lower half of the screen with 5-pixel side margins.
     */
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    /**
     * Level outcome. 0 means the level is still in progress. The end paths set 1 or 2, and the
     * caller reads the value after CODII.gameState changes.
     */
    static int levelResult;
    /**
     * 0 runs the full simulation. 2 shows a scrollable message and freezes objects. Any other
     * value set by opcode 117 also freezes objects, but the script, camera and ambient effects
     * keep running.
     */
    static short gameState;
    static short previousState;
    /**
     * Player-related bits: 1 draws the aim trail, 2 puts soldiers off terrain 1 into dying, 4
     * records a script error, 8 freezes the player, 0x10 means a type 21/22 marker exists, and
     * 0x20 hides the weapon HUD for one frame.
     */
    static short playerFlags;
    /**
     * Sum of CODII.frameTime over frames in which objects were simulated.
     */
    static int distanceTravelled;
    /**
     * Wrap-around tile buffer, two tiles larger than the screen on each axis. drawTiles creates it
     * lazily, and afterwards only the strips at its edges are redrawn.
     */
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    /**
     * Buffer size in pixels, always a multiple of 8. Buffer offsets are positions modulo these
     * values.
     */
    static int tileBufferWidth;
    static int tileBufferHeight;
    static int tilesAcross;
    static int tilesDown;
    /**
     * Object types spawnObject may overwrite, tried in this order, when no free row or 0x4-flagged
     * row is available.
     */
    static int[] sacrificeTypes = { 7, 8, 11 };
    /**
     * Ring of 32 particle records of 8 ints each: type, remaining life, fixed-point x and y, and a
     * random direction 0..7. effectIndex points at the next (oldest) record to overwrite.
     */
    static int[] effects = new int[256];
    static int effectIndex;
    /**
     * Side output of findNearestObject, findHotspot and findNearestEnemy: the winning squared
     * distance, or the starting bound when nothing matched. Callers read it right after the call.
     */
    static int bestDistSq;
    /**
     * Counts of type 2 and type 3 objects taken during updateObjects. spawnSoldier and
     * retreatSoldier adjust them immediately, so script opcodes 125 and 126 can loop until they
     * reach the requested range.
     */
    static int friendlyCount;
    static int enemyCount;
    /**
     * Set to 40 by any damage or by player contact with a type 3. While it is positive, state 6
     * soldiers switch to state 7.
     */
    static int alertTimer;
    /**
     * Flat short array. Words below 87 spawn that object type at the next two words (half-pixels).
     * 100 and up are commands with inline operands, decoded as op - 100.
     */
    static short[] script;
    static short scriptLength;
    static short scriptPos;
    /**
     * Stamped into column 19 of every object the script or spawnSoldier creates. Group opcodes and
     * updateObjectCounts match on it.
     */
    static short scriptGroup;
    /**
     * Row targeted by per-object opcodes (100, 105, 106, 145). It is set by each spawn and by
     * opcode 120.
     */
    static short currentObject;
    /**
     * Mask of eventFlags bits the script is blocked on. Zero lets runScript keep executing.
     */
    static short scriptWait;
    /**
     * Bits: 1 wait timer expired, 2 group count at or below visibleLimit, 4 message dismissed, 8
     * player reached triggerHighY, 0x10 player reached triggerLowY, 0x20 camera held still.
     */
    static short eventFlags;
    /**
     * Script countdown in ticks. When it reaches zero it raises eventFlags bit 1.
     */
    static short waitTimer;
    /**
     * Player y thresholds in half-pixels, each -1 when off. Each fires once and then resets itself
     * to -1.
     */
    static short triggerHighY;
    static short triggerLowY;
    /**
     * String id shown centred on screen, or -1 for none. While one is pending, updateFrame skips
     * updateAim.
     */
    static short pendingMessage;
    /**
     * Number of rows in the current scriptGroup across the active and dormant lists. It is
     * compared with visibleLimit every 8 frames.
     */
    static short visibleCount;
    static short visibleLimit;
    /**
     * Frames left in the player's health-bar flash. drawHealthBar decrements it, so it only counts
     * rendered frames.
     */
    static short hitFlashTimer;
    /**
     * One bit per weapon index 0..18. resetWeapon cycles only through set bits.
     */
    static int unlockedMask;
    /**
     * Frames left showing the current weapon's name. Each weapon change resets it to 30.
     */
    static int ammoHudTimer;
    /**
     * Aiming stage: 0 off, 1 started while fire is held, 2 free aiming after release, and 3
     * waiting for release after a charge from stage 2.
     */
    static int aimState;
    /**
     * Ticks the fire keys have been held. Five or more counts as charging.
     */
    static int fireHoldTicks;
    /**
     * Spray phase fed to lerpAngle. It advances by weaponStats byte 6 << 4 each held tick and
     * restarts at 128 when a charge begins.
     */
    static int fireAngle;
    /**
     * Ticks before the weapon can act again. runPlayerAction returns early while it is positive.
     */
    static int cooldownTimer;
    /**
     * Shots left in the current burst. When it empties, byte 2's extra cooldown is added and the
     * burst refills from byte 3.
     */
    static int burstTimer;
    /**
     * Crosshair position in half-pixels, clamped by updateAim to 0..255 and 0..2047.
     */
    static int aimX = 0;
    static int aimY = 0;
    static int aimSpeed = 0;
    static int aimAngle;
    static boolean aimingBinoculars;
    /**
     * Enemy row held by the lock-on weapon, or -1. drawObjects draws brackets around it, and
     * deactivateObject clears it.
     */
    static int lockedTarget;
    static int lockState;
    static int lockTimer;
    /**
     * Set when a message closes, so the key that closed it doesn't also fire. It clears once the
     * fire keys are up.
     */
    static boolean waitingRelease;
    /**
     * Freezes the simulation and script, points the camera at overrideX/overrideY, and overlays
     * state labels and hotspot lines.
     */
    static boolean debugView = false;
    static int overrideX = 0;
    static int overrideY = 0;
    static int tilesetSprite;
    /**
     * Sheets used in place of base sprite 35 for friendly and enemy soldiers. drawSoldier adds the
     * base offset 0..3 to pick the pose sheet.
     */
    static int friendlySprite;
    static int enemySprite;
    static int weaponIconId;
    /**
     * Fixed-point point where the last line-of-fire check hit cover, -1 if nothing blocked. Target
     * searches spawn a type-10 particle there to show the obstruction.
     */
    static int blockedX;
    static int blockedY;
    /**
     * A soldier in movement mode 2 shoots when (frame + index) is a multiple of these values.
     * Script opcode 151 sets them.
     */
    static short friendlyShotInterval;
    static short enemyShotInterval;
    /**
     * Text colour for HUD and messages, taken from stageSettings column 6 of the selected slot.
     */
    static int themeColor;
    /**
     * Armed when opcode 117 returns gameState to 0. The next runScript that sees eventFlags bit
     * 0x20 stops the music and disarms it.
     */
    static boolean stopMusicWhenCameraStops = false;
    /**
     * One script per selectable slot, indexed by MenuScreen.selectedSlot.
     */
    static short[][] levelScripts;
    static InputStream tabStream;
    static DataInputStream tabReader;
    /**
     * Number of map cells storeTile has written. The first 2048 are graphics and the next 2048 are
     * flags.
     */
    static int tileCount = 0;
    /**
     * Colours indexed by barWidth >> 2, so widths 0..3 use entry 0 and a full 16-pixel bar uses
     * entry 4.
     */
    static final int[] healthBarColors = { 16711680, 16744448, 65280, 65280, 65280 };
    /**
     * Animation columns for state-6 soldiers, indexed by ((frame >> 2) + index) & 0x1F, so each
     * soldier is offset from the others.
     */
    static byte[] animFrames = { 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 2, 2, 3, 4, 5, 5, 6, 0, 1, 1, 1, 1, 2, 3, 4, 5, 6, 0, 0 };
    /**
     * Sprite per debris variant (type-8 column 1). Variants run 0..3.
     */
    static int[] debrisSprites = { 24, 23, 20, 19 };
    /**
     * Ten triples of debris variant, x offset and y offset in half-pixels. Type-11 bursts spawn
     * one piece per tick from this table.
     */
    static int[] grenadeTrajectory = { 2, 0, 0, 3, -12, 4, 3, 8, -12, 3, -11, -16, 2, 11, 14, 3, -6, 8, 3, 12, 6, 3, 16, -8, 3, 9,
            8, 3, -6, -4 };
    /**
     * Sound per weapon class (weaponStats byte 0). Index 5 is also the explosion sound.
     */
    static final int[] soundIds = { 2, 1, 3, 3, 4, 0, -1 };
    static final String[] soundPaths = { "/grenade", "/smg", "/pistol", "/rifle", "/shotgun" };
    static final String[] musicPaths = { "/theme.mid", "/ambient.mid", "/good.mid", "/bad.mid" };
    /**
     * Eight-way steps scaled to 256 (181 is about 256/√2). Index d gives the x step and d+2 the y
     * step, so the first two entries repeat to allow d up to 7.
     */
    static final int[] dirDx = { 0, 181, 256, 181, 0, -181, -256, -181, 0, 181 };
    /**
     * Maps the low four key bits (1 left, 2 right, 4 up, 8 down) to a direction 0..7, or -1 for no
     * key or opposing keys. Example: 5 (left+up) gives 7, heading 224.
     */
    static final int[] dirFromKeys = { -1, 6, 2, -1, 0, 7, 1, -1, 4, 5, 3, -1, -1, -1, -1, -1 };
    static final int[] cheatCodes = { 6833700, 1132404, 1276230, 2393636, 2589798 };
    /**
     * Colour per particle type 0..10.
     */
    static final int[] particleColors = { 12632319, 255, 65280, 16776960, 12632256, 8421504, 12632256, 8421472, 9474160, 9113093,
            16777024 };
    /**
     * Vertical lift in pixels for death frames 0..7. drawObjects caps the frame at 7.
     */
    static int[] deathBob = { 2, 4, 6, 7, 8, 7, 6, 4, 2 };
    /**
     * These tables are filled from /tab by loadLevelData. Columns used here:
     * stageSettings[slot][0] tileset sprite and [6] theme colour; typeStats[type][0] radius, [1]
     * max health, [2] push shift, [3] height and [4] initial flags.
     */
    static int[][] campaignYears;
    static int[][] briefings;
    static int[][] stageSettings;
    static short[] sineTable;
    static int[] formationOffsets;
    static int[][] typeStats;
    static short[] spriteHeaders;
    static int[] loadingSprites;
    /**
     * Eight bytes per weapon: class 0..6, cooldown, extra burst cooldown, burst size, damage,
     * aimed damage, spray speed and spray half-width.
     */
    static byte[] weaponStats;
    /**
     * Two shorts per object type. The first is the sprite drawObjects uses for types without their
     * own drawing case, or -1 for none.
     */
    static short[] spriteIds;
    /**
     * Makes compactScript run at most once per script. startScript clears it.
     */
    private static boolean scriptCompiled = false;

    /**
     * Loads the /tab tables first; that lookup goes through the String class, so it doesn't need
     * game to be set yet. Then it copies the screen metrics, lays out the message box and fills
     * the noise table. The tile buffer stays null until the first draw creates it at the current
     * screen size.
     */
    GameLevel(final CODII game) {
        loadLevelData();
        GameLevel.game = game;
        screenHeight = GameScreen.screenHeight;
        screenWidth = GameScreen.screenWidth;
        centerX = GameScreen.halfWidth;
        centerY = GameScreen.halfHeight;
        hudX = 5;
        hudY = centerY;
        hudWidth = screenWidth - 10;
        hudHeight = centerY - 15;
        offscreenImage = null;
        for (int i = 0; i < 256; ++i) {
            noiseTable[i] = (byte) GameLevel.random.nextInt();
        }
        GameLevel.noiseIndex = 0;
        loadedX = 0;
        loadedY = 0;
    }

    /**
     * Prepares the selected slot's level. It clears per-level state, decodes the map, empties the
     * object lists, marks every hotspot empty, and runs the script once so it can spawn the player
     * and the opening objects. It then snaps the camera to the player and prefills the tile
     * buffer. The tables must already be loaded.
     */
    static void resetLevel() {
        levelResult = 0;
        gameState = 0;
        playerFlags = 0;
        frame = 0;
        lastCameraKey = -1;
        distanceTravelled = 0;
        shakeTimer = 0;
        spawnFlags = 0;
        alertTimer = 0;
        cameraMode = 0;
        // Bit 0 of CODII.cheatMatched unlocks all nineteen weapon bits (524287 is 2^19 - 1).
        if ((CODII.cheatMatched & 0x1) != 0x0) {
            unlockedMask = 524287;
        } else {
            unlockedMask = 0;
        }
        ammoHudTimer = 30;
        bossEncounter = false;
        aimState = 0;
        fireHoldTicks = 0;
        fireAngle = 0;
        cooldownTimer = 0;
        burstTimer = 0;
        lockedTarget = -1;
        lockState = 0;
        lockTimer = 0;
        waitingRelease = false;
        blockedX = -1;
        blockedY = -1;
        friendlyShotInterval = 4;
        enemyShotInterval = 4;
        themeColor = GameLevel.stageSettings[MenuScreen.selectedSlot][6];
        loadMap();
        initObjectList();
        // Bit 1 marks a hotspot slot as empty. Script opcodes 121 and 122 only claim slots that
        // have it.
        for (int i = 0; i < 16; ++i) {
            GameLevel.hotspots[i][2] |= 1;
        }
        startScript(GameLevel.levelScripts[MenuScreen.selectedSlot]);
        GameLevel.playerIndex = 0;
        runScript();
        // Centres the camera on the player at once (>> 9 converts to pixels), so the eased
        // updateCamera starts from the right place instead of sliding in from the previous level.
        GameLevel.cameraX = (GameLevel.objects[GameLevel.playerIndex][5] >> 9) - centerX;
        GameLevel.cameraY = (GameLevel.objects[GameLevel.playerIndex][6] >> 9) - centerY;
        focusX = -1;
        focusY = -1;
        minCameraY = -1;
        maxCameraY = -1;
        // updateCamera applies the map clamps and scrolls the buffer part way. prefetchTiles then
        // sweeps it so the whole first view is drawn.
        updateCamera();
        prefetchTiles();
        // Zeroes the life field of all 32 particle records, so leftovers from a previous level
        // aren't drawn.
        for (int i = 0; i < 32; ++i) {
            GameLevel.effects[i * 8 + 1] = 0;
        }
        GameScreen.showMessage(CODII.getString(42), CODII.getString(28), 40, themeColor);
        GameScreen.clearKeys();
        CODII.soundPlayer.playMusic(musicPaths[1], true);
    }

    /**
     * Advances one tick. While a message is open the frame counter and objects stop, but the
     * script, camera and ambient effects continue. Otherwise the order is aiming, periodic group
     * count, script, shake, objects and collisions, ambient spawns, then camera. The player's y is
     * then kept inside the script's vertical limits, and the pause key is handled last.
     */
    static void updateFrame() {
        if (GameLevel.gameState != 2) {
            ++frame;
        }
        if (GameLevel.gameState == 2) {
            MenuScreen.scroll(4, false);
            // Keys in mask 0x20A00 close the message, but only 500 ms after it opened, so a key
            // held from gameplay can't skip it.
            if ((CODII.pressedKeys & 0x20A00) != 0x0 && System.currentTimeMillis() - GameLevel.messageStartMillis >= 500L) {
                GameLevel.gameState = GameLevel.previousState;
                GameScreen.showMessage(CODII.getString(42), CODII.getString(28), 40, themeColor);
                // Bit 4 releases a script waiting on this message. waitingRelease stops the same
                // key press from firing the current weapon.
                eventFlags |= 0x4;
                GameLevel.waitingRelease = true;
                // A message opened by opcode 150 ends the level once dismissed, using the same
                // exit path as the player's death.
                if (GameLevel.bossEncounter) {
                    CODII.campaignStarted = false;
                    MenuScreen.setScreen(14, 0);
                    CODII.gameState = 5;
                    GameLevel.levelResult = 1;
                }
                return;
            }
        }
        if (aimState > 0 && pendingMessage == -1) {
            updateAim();
        }
        // Group counts are refreshed on every eighth frame, just before runScript reads bit 2.
        if ((frame & 0x7) == 0x0) {
            updateObjectCounts();
        }
        if (!GameLevel.debugView) {
            runScript();
        }
        GameLevel.shakeX = 0;
        GameLevel.shakeY = 0;
        // Example: a shake of 6 becomes 5 (odd, so shakeX = 5), then 4 (shakeY = 4), and so on
        // down to 0.
        if (GameLevel.shakeTimer > 0) {
            --GameLevel.shakeTimer;
            if ((GameLevel.shakeTimer & 0x1) == 0x0) {
                GameLevel.shakeY = GameLevel.shakeTimer;
            } else {
                GameLevel.shakeX = GameLevel.shakeTimer;
            }
        }
        if (GameLevel.alertTimer > 0) {
            --GameLevel.alertTimer;
        }
        if (GameLevel.gameState == 0 && !GameLevel.debugView) {
            GameLevel.distanceTravelled += CODII.frameTime;
            updateObjects();
            resolveCollisions();
        }
        spawnRandomEvents();
        updateCamera();
        if (GameLevel.gameState == 0) {
            // The limits are in pixels. +20 and -10 pixels of margin are added before shifting by
            // 9 into fixed point. Example: minCameraY 100 gives a floor of 120 << 9 = 61440 for
            // the player's y.
            if (GameLevel.minCameraY != -1) {
                final int minY = GameLevel.minCameraY + 20 << 9;
                if (GameLevel.objects[GameLevel.playerIndex][6] < minY) {
                    GameLevel.objects[GameLevel.playerIndex][6] = minY;
                }
            }
            if (GameLevel.maxCameraY != -1) {
                final int maxY = GameLevel.maxCameraY - 10 << 9;
                if (GameLevel.objects[GameLevel.playerIndex][6] > maxY) {
                    GameLevel.objects[GameLevel.playerIndex][6] = maxY;
                }
            }
        }
        // Key bit 0x400 leaves for menu screen 8 and silences music and sounds. Setting
        // CODII.gameState to 5 hands control back to the caller.
        if ((CODII.pressedKeys & 0x400) != 0x0) {
            MenuScreen.setScreen(8, 0);
            SoundPlayer.stopMusic();
            CODII.soundPlayer.stopAllSounds();
            CODII.gameState = 5;
        }
    }

    /**
     * Clears the screen, rebuilds the draw buckets, then draws tiles, objects and particles in
     * back-to-front order. HUD, centred script text, the aiming ring and crosshair, and the
     * message box are added only when CODII.gameState is 6. The HUD is skipped while a message is
     * open.
     */
    static void render() {
        GameLevel.graphics.setColor(0);
        GameLevel.graphics.setClip(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
        GameLevel.graphics.fillRect(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
        clearSpriteBuckets();
        drawTiles();
        drawObjects();
        updateParticles();
        if (CODII.gameState == 6) {
            if (GameLevel.gameState != 2) {
                drawPlayerHud();
            }
            if (GameLevel.pendingMessage != -1) {
                drawPendingMessage(CODII.getString(GameLevel.pendingMessage));
            } else if (GameLevel.aimState == 1 || GameLevel.aimState == 2) {
                resetClip();
                GameLevel.graphics.setColor(16711680);
                // 148-pixel ring around the player. updateAim keeps the crosshair within a squared
                // half-pixel distance of 23072, about 152 half-pixels (76 pixels), so the ring
                // roughly marks that reach.
                drawCircle(
                        (GameLevel.objects[GameLevel.playerIndex][5] >> 9) - GameLevel.cameraX,
                        (GameLevel.objects[GameLevel.playerIndex][6] >> 9) - GameLevel.cameraY, 148, 148, false);
                if (GameLevel.aimingBinoculars) {
                    // aimX and aimY are half-pixels, so >> 1 converts them to screen pixels before
                    // subtracting the camera.
                    PngSprite.drawFrame(GameLevel.graphics, CODII.sprites[16], (GameLevel.aimX >> 1) - GameLevel.cameraX,
                            (GameLevel.aimY >> 1) - GameLevel.cameraY, 768);
                } else {
                    PngSprite.drawFrame(GameLevel.graphics, CODII.sprites[15], (GameLevel.aimX >> 1) - GameLevel.cameraX,
                            (GameLevel.aimY >> 1) - GameLevel.cameraY, 768);
                }
            }
            // Message box: a black panel with a grey frame, then the wrapped text clipped to the
            // inner area and shifted up by the menu scroll offset, a scrollbar, and a framed
            // picture cell above the box's top-left corner.
            if (GameLevel.gameState == 2) {
                resetClip();
                GameLevel.graphics.setColor(0);
                GameLevel.graphics.fillRect(GameLevel.hudX, GameLevel.hudY, GameLevel.hudWidth + 6, GameLevel.hudHeight);
                GameLevel.graphics.setColor(6320224);
                GameLevel.graphics.drawRect(GameLevel.hudX + 2, GameLevel.hudY + 2, GameLevel.hudWidth - 4 + 6,
                        GameLevel.hudHeight - 4);
                GameLevel.graphics.setClip(GameLevel.hudX + 5, GameLevel.hudY + 14, GameLevel.hudWidth - 10, GameLevel.hudHeight - 24);
                GameLevel.graphics.setFont(MenuScreen.smallFont);
                GameLevel.graphics.setColor(9482384);
                MenuScreen.drawLines(CODII.getString(GameLevel.messageId), GameLevel.hudX + 5, GameLevel.hudY + 14 - MenuScreen.scrollY,
                        2 + MenuScreen.smallFont.getHeight(), 0);
                resetClip();
                MenuScreen.drawScrollbar(GameLevel.screenWidth - 10, GameLevel.hudY + 14, GameLevel.hudHeight - 24);
                GameLevel.graphics.setColor(0);
                final int cellWidth = CODII.sprites[12].cellWidth;
                final int cellHeight = CODII.sprites[12].cellHeight;
                GameLevel.graphics.fillRect(GameLevel.hudX, GameLevel.hudY - 32, cellWidth + 4, cellHeight + 4);
                GameLevel.graphics.setColor(6320224);
                GameLevel.graphics.drawRect(GameLevel.hudX + 1, GameLevel.hudY - 31, cellWidth + 1, cellHeight + 1);
                drawSpriteFrame(12, GameLevel.hudX + 2, GameLevel.hudY - 30, GameLevel.messageLines, 0, 0);
            }
        }
    }

    private static void drawMessage(final String text, final int x, final int y) {
        resetClip();
        GameLevel.graphics.setFont(CODII.smallFont);
        GameLevel.graphics.setColor(16777215);
        GameLevel.graphics.drawString(text, x, y, 0);
    }

    private static void drawPendingMessage(final String text) {
        resetClip();
        GameLevel.graphics.setFont(MenuScreen.mediumFont);
        GameLevel.graphics.setColor(GameLevel.themeColor);
        MenuScreen.drawWrappedText(text, MenuScreen.largeFont, GameLevel.centerX, GameLevel.centerY >> 1, GameLevel.screenWidth - 4,
                1);
    }

    private static void resetClip() {
        GameLevel.graphics.setClip(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
    }

    /**
     * Bucket sort for painter's order. Each active object is pushed onto the chain for the screen
     * band of its top edge (y minus half its typeStats height), divided by 4 and clamped to 0..63.
     * Example: pixel y 200, camera 100, height 20 gives (100 - 10) >> 2 = 22. Flags 0x8 and 0x10
     * force the first or last band. drawObjects walks bands upward, so lower objects appear in
     * front.
     */
    private static void clearSpriteBuckets() {
        for (int i = 0; i < 64; ++i) {
            GameLevel.sortHeads[i] = -1;
        }
        for (int i = GameLevel.activeHead; i != -1; i = GameLevel.objects[i][4]) {
            int bucket;
            if ((bucket = (GameLevel.objects[i][6] >> 9) - GameLevel.cameraY
                    - (GameLevel.typeStats[GameLevel.objects[i][0]][3] >> 1) >> 2) < 0) {
                bucket = 0;
            }
            if (bucket >= 64) {
                bucket = 63;
            }
            if ((GameLevel.objects[i][10] & 0x8) != 0x0) {
                bucket = 0;
            } else if ((GameLevel.objects[i][10] & 0x10) != 0x0) {
                bucket = 63;
            }
            // Pushes at the chain head, so objects sharing a band are drawn in reverse of their
            // active-list order.
            GameLevel.objects[i][16] = GameLevel.sortHeads[bucket];
            GameLevel.sortHeads[bucket] = (byte) i;
        }
    }

    /**
     * Moves the crosshair with the direction keys and the mapped direction. Speed grows by one
     * half-pixel for each tick a key is held and resets on release. Before the range check it
     * recomputes aimAngle, the heading from player to crosshair, which aiming weapons use as the
     * facing. Example: at speed 10 a step that overshoots the range is undone and retried at 5,
     * then 2, 1, and finally 0.
     */
    private static void updateAim() {
        final int oldX = aimX;
        final int oldY = aimY;
        boolean searching = true;
        if (CODII.keys == 0) {
            aimSpeed = 0;
        } else {
            aimSpeed++;
        }
        // Shrink the step until the crosshair stays within range of the player
        while (searching) {
            if ((CODII.keys & 4) != 0) {
                aimY -= aimSpeed;
            }
            if ((CODII.keys & 8) != 0) {
                aimY += aimSpeed;
            }
            if ((CODII.keys & 1) != 0) {
                aimX -= aimSpeed;
            }
            if ((CODII.keys & 2) != 0) {
                aimX += aimSpeed;
            }
            // mappedKey 0..7 is turned into a heading with << 5 and stepped along with the same
            // sine and cosine as movement.
            if (CODII.mappedKey != -1) {
                aimX += sine(CODII.mappedKey << 5) * aimSpeed >> 8;
                aimY += cosine(CODII.mappedKey << 5) * aimSpeed >> 8;
            }
            if (aimX < 0) {
                aimX = 0;
            }
            if (aimX >= 256) {
                aimX = 255;
            }
            if (aimY < 0) {
                aimY = 0;
            }
            if (aimY >= 2048) {
                aimY = 2047;
            }
            final int dx = aimX - (objects[playerIndex][5] >> 8);
            final int dy = aimY - (objects[playerIndex][6] >> 8);
            aimAngle = angleTo(dx, dy);
            // 23072 is the squared half-pixel radius (about 152) the crosshair may stray from the
            // player.
            if (dx * dx + dy * dy > 23072) {
                aimX = oldX;
                aimY = oldY;
                aimSpeed >>= 1;
            } else {
                searching = false;
            }
            if (aimSpeed == 0) {
                searching = false;
            }
        }
    }

    /**
     * The buffer spans the screen plus two tiles on each axis, so the view is covered whatever its
     * offset within a tile. Example: a 176x208 screen gives 24x28 tiles, a 192x224 image.
     */
    private static void createTileBuffer() {
        GameLevel.tilesAcross = (GameLevel.screenWidth >> 3) + 2;
        GameLevel.tilesDown = (GameLevel.screenHeight >> 3) + 2;
        GameLevel.tileBufferWidth = GameLevel.tilesAcross << 3;
        GameLevel.tileBufferHeight = GameLevel.tilesDown << 3;
        GameLevel.offscreenImage = Image.createImage(GameLevel.tileBufferWidth, GameLevel.tileBufferHeight);
        GameLevel.offscreenGraphics = GameLevel.offscreenImage.getGraphics();
        GameLevel.offscreenGraphics.setColor(0);
        GameLevel.offscreenGraphics.fillRect(0, 0, GameLevel.tileBufferWidth, GameLevel.tileBufferHeight);
    }

    /**
     * Blits the wrap-around buffer four times, with one corner of each copy at the same point, so
     * the buffer's four quadrants tile the view in order. Example: camera x 100 with a 192-wide
     * buffer gives offsetX 92, so buffer column 100 lands at screen x 0.
     */
    private static void drawTiles() {
        if (GameLevel.offscreenImage == null) {
            createTileBuffer();
        }
        final int offsetX = GameLevel.tileBufferWidth - GameLevel.cameraX % GameLevel.tileBufferWidth;
        final int offsetY = GameLevel.tileBufferHeight - GameLevel.cameraY % GameLevel.tileBufferHeight;
        // Shake offsets are halved before use, matching drawObjects, so tiles and sprites jitter
        // together.
        final int x = offsetX + (GameLevel.shakeX >> 1);
        final int y = offsetY + (GameLevel.shakeY >> 1);
        resetClip();
        GameLevel.graphics.drawImage(GameLevel.offscreenImage, x, y, Graphics.TOP | Graphics.LEFT);
        GameLevel.graphics.drawImage(GameLevel.offscreenImage, x, y, Graphics.TOP | Graphics.RIGHT);
        GameLevel.graphics.drawImage(GameLevel.offscreenImage, x, y, Graphics.BOTTOM | Graphics.LEFT);
        GameLevel.graphics.drawImage(GameLevel.offscreenImage, x, y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws one 8x8 map cell from the slot's tileset sprite. Stored bytes are signed, so negative
     * values are first moved back into 0..255.
     */
    private static void drawTile(final Graphics g, int tile, final int x, final int y) {
        final int tileset = GameLevel.stageSettings[MenuScreen.selectedSlot][0];
        if (tile < 0) {
            tile += 256;
        }
        if (tile >= 128) {
            // Tiles from 128 up are horizontally mirrored versions
            int mirrored = (tile & 0xF0) + (15 - (tile & 0xF));
            // Example: tile 0x93 (147) gives 0x90 + (15 - 3) = 0x9C = 156, then 28 after
            // subtracting 128, drawn with flag 1.
            mirrored -= 128;
            CODII.sprites[tileset].drawCell(g, mirrored, x, y, 1);
            return;
        }
        CODII.sprites[tileset].drawCell(g, tile, x, y, 0);
    }

    /**
     * Sweeps cameraY over 320 pixels toward its real value in 8-pixel steps, calling
     * refreshTileBuffer each time, so every row the buffer holds passes its edge and gets drawn.
     * It starts above when cameraY exceeds 512 and below otherwise, keeping the sweep inside the
     * 1024-pixel map. cameraY is restored afterwards, while loadedY stays at the final step.
     */
    private static void prefetchTiles() {
        final int cameraY = GameLevel.cameraY;
        final int cameraY2;
        if ((cameraY2 = GameLevel.cameraY) > 512) {
            for (int i = cameraY2 - 320; i <= cameraY2; i += 8) {
                GameLevel.cameraY = i;
                refreshTileBuffer();
            }
        } else {
            for (int j = cameraY2 + 320; j >= cameraY2; j -= 8) {
                GameLevel.cameraY = j;
                refreshTileBuffer();
            }
        }
        GameLevel.cameraY = cameraY;
    }

    /**
     * Brings the wrap-around buffer from loadedX/loadedY to the camera in whole-tile steps. Each
     * step draws the one column or row that scrolls in, at its slot modulo the buffer size, then
     * moves loadedX or loadedY by 8. Horizontal catch-up runs before vertical, and each direction
     * stops at the 16-column or 128-row map edge.
     */
    private static void refreshTileBuffer() {
        if (GameLevel.offscreenImage == null) {
            createTileBuffer();
        }
        GameLevel.offscreenGraphics.setColor(0);
        // Masking with 0xFFFFFFF8 compares tile-aligned positions, so camera moves under one tile
        // draw nothing.
        while ((GameLevel.cameraX & 0xFFFFFFF8) > (GameLevel.loadedX & 0xFFFFFFF8)) {
            // The incoming column lies tilesAcross to the right of the loaded origin. It goes into
            // the buffer slot of the current leftmost column, which is about to scroll out.
            final int column = (GameLevel.loadedX >> 3) + GameLevel.tilesAcross;
            int row = GameLevel.loadedY >> 3;
            final int x = GameLevel.loadedX % GameLevel.tileBufferWidth;
            int y = GameLevel.loadedY % GameLevel.tileBufferHeight;
            // The map is 16 columns wide. Past that there is nothing to draw, and loadedX stays
            // put.
            if (column >= 16) {
                break;
            }
            for (int i = 0; i < GameLevel.tilesDown; ++i) {
                drawTile(GameLevel.offscreenGraphics, GameLevel.tileIds[row][column], x, y);
                y = (y + 8) % GameLevel.tileBufferHeight;
                if (++row >= 128) {
                    break;
                }
            }
            GameLevel.loadedX += 8;
        }
        while ((GameLevel.cameraX & 0xFFFFFFF8) < (GameLevel.loadedX & 0xFFFFFFF8)) {
            // Moving left draws the column just before the loaded origin into the slot one tile
            // behind it in the wrap.
            final int column = (GameLevel.loadedX >> 3) - 1;
            int row = GameLevel.loadedY >> 3;
            final int x = (GameLevel.loadedX + GameLevel.tileBufferWidth - 8) % GameLevel.tileBufferWidth;
            int y = GameLevel.loadedY % GameLevel.tileBufferHeight;
            if (column < 0) {
                break;
            }
            for (int j = 0; j < GameLevel.tilesDown; ++j) {
                drawTile(GameLevel.offscreenGraphics, GameLevel.tileIds[row][column], x, y);
                y = (y + 8) % GameLevel.tileBufferHeight;
                if (++row >= 128) {
                    break;
                }
            }
            GameLevel.loadedX -= 8;
        }
        while ((GameLevel.cameraY & 0xFFFFFFF8) > (GameLevel.loadedY & 0xFFFFFFF8)) {
            // Moving down draws the row tilesDown below the origin into the slot the top row is
            // leaving. Columns wrap modulo the buffer width.
            final int row = (GameLevel.loadedY >> 3) + GameLevel.tilesDown;
            int column = GameLevel.loadedX >> 3;
            final int y = GameLevel.loadedY % GameLevel.tileBufferHeight;
            int x = GameLevel.loadedX % GameLevel.tileBufferWidth;
            if (row >= 128) {
                break;
            }
            for (int k = 0; k < GameLevel.tilesAcross; ++k) {
                drawTile(GameLevel.offscreenGraphics, GameLevel.tileIds[row][column], x, y);
                x = (x + 8) % GameLevel.tileBufferWidth;
                if (++column >= 16) {
                    break;
                }
            }
            GameLevel.loadedY += 8;
        }
        while ((GameLevel.cameraY & 0xFFFFFFF8) < (GameLevel.loadedY & 0xFFFFFFF8)) {
            // Moving up draws the row just above the origin. Reaching row 0 ends the whole
            // refresh.
            final int row = (GameLevel.loadedY >> 3) - 1;
            int column = GameLevel.loadedX >> 3;
            final int y = (GameLevel.loadedY + GameLevel.tileBufferHeight - 8) % GameLevel.tileBufferHeight;
            int x = GameLevel.loadedX % GameLevel.tileBufferWidth;
            if (row < 0) {
                return;
            }
            for (int l = 0; l < GameLevel.tilesAcross; ++l) {
                drawTile(GameLevel.offscreenGraphics, GameLevel.tileIds[row][column], x, y);
                x = (x + 8) % GameLevel.tileBufferWidth;
                if (++column >= 16) {
                    break;
                }
            }
            GameLevel.loadedY -= 8;
        }
    }

    /**
     * Draws the player's HUD: the health bar, the aim trail when player flag 1 is set, the weapon
     * icon with its burst meter and name, and a cell of sprite 17 chosen by column 25 near the
     * message area.
     */
    private static void drawPlayerHud() {
        final int x = (GameLevel.objects[GameLevel.playerIndex][5] >> 9) - GameLevel.cameraX;
        final int y = (GameLevel.objects[GameLevel.playerIndex][6] >> 9) - GameLevel.cameraY;
        if (GameLevel.objects[GameLevel.playerIndex][2] != 8) {
            drawHealthBar(GameLevel.playerIndex);
        }
        if ((GameLevel.playerFlags & 0x1) != 0x0) {
            drawTrail(x, y - 3, GameLevel.objects[GameLevel.playerIndex][24], 65280);
        }
        // drawObjects sets bit 0x20 whenever it draws a type-6 object, earlier in the same render.
        // The weapon HUD is then skipped for this frame and the bit cleared, so it must be set
        // again next frame.
        if ((GameLevel.playerFlags & 0x20) != 0x0) {
            GameLevel.playerFlags &= 0xFFDF;
        } else if (GameLevel.objects[GameLevel.playerIndex][23] != -1) {
            // Weapon 18 uses icon column 6. Other weapons use column index mod 6.
            if (GameLevel.objects[GameLevel.playerIndex][23] != 18) {
                drawSpriteFrame(GameLevel.weaponIconId, 2, 2, 0, GameLevel.objects[GameLevel.playerIndex][23] % 6, 0);
            } else {
                drawSpriteFrame(GameLevel.weaponIconId, 2, 2, 0, 6, 0);
            }
            resetClip();
            if (burstTimer > 0) {
                GameLevel.graphics.setColor(0);
                GameLevel.graphics.fillRect(1, 10, 26, 4);
                if (cooldownTimer == 0) {
                    GameLevel.graphics.setColor(49152);
                    // Meter width is 24 * burstTimer / burst size. Example: a burst of 10 with 5
                    // left draws 12 pixels.
                    GameLevel.graphics.fillRect(2, 11,
                            24 * burstTimer / GameLevel.weaponStats[GameLevel.objects[GameLevel.playerIndex][23] * 8 + 3], 2);
                }
            }
            if (GameLevel.ammoHudTimer > 0) {
                --GameLevel.ammoHudTimer;
                GameLevel.graphics.setFont(MenuScreen.smallFont);
                GameLevel.graphics.setColor(GameLevel.stageSettings[MenuScreen.selectedSlot][6]);
                // Weapon names are consecutive strings starting at id 219.
                GameLevel.graphics.drawString(CODII.getString(219 + GameLevel.objects[GameLevel.playerIndex][23]), 2, 23, 0);
            }
        }
        drawSpriteFrame(17, 2, GameScreen.messageY - 2, GameLevel.objects[GameLevel.playerIndex][25], 0, 65536);
    }

    /**
     * Draws three short parallel lines along angle, starting 1/16 of the sine scale out from x,y
     * and ending at twice that. Vertical parts are scaled by 3/4. The first line is black at y,
     * the next is 15 pixels higher in half-intensity colour, and the last is one pixel above that
     * in full colour.
     */
    private static void drawTrail(final int x, int y, final int angle, final int color) {
        final int dx = sine(angle) >> 4;
        final int dy = cosine(angle) >> 4;
        resetClip();
        final int startY = (dy >> 1) + (dy >> 2);
        final int endX = dx << 1;
        final int endY = startY << 1;
        GameLevel.graphics.setColor(0);
        GameLevel.graphics.drawLine(x + dx, y + startY, x + endX, y + endY);
        y -= 15;
        // >> 1 halves each channel, and the mask clears the bit shifted in from the channel above.
        GameLevel.graphics.setColor(color >> 1 & 0xEFEFEF);
        GameLevel.graphics.drawLine(x + dx, y + startY, x + endX, y + endY);
        y--;
        GameLevel.graphics.setColor(color);
        GameLevel.graphics.drawLine(x + dx, y + startY, x + endX, y + endY);
    }

    /**
     * Bar width is 16 * health / max health (typeStats column 1), at least 1 pixel. Example: 60 of
     * 120 health gives 8 pixels and colour index 2. On even frames the bar turns white while the
     * hit flash runs or when 4 or fewer pixels remain, so low health blinks.
     */
    private static void drawHealthBar(final int index) {
        int barWidth;
        if ((barWidth = (GameLevel.objects[index][12] << 4) / GameLevel.typeStats[GameLevel.objects[index][0]][1]) == 0) {
            barWidth = 1;
        }
        if (GameLevel.hitFlashTimer > 0) {
            --GameLevel.hitFlashTimer;
        }
        resetClip();
        final int x = (GameLevel.objects[index][5] >> 9) - GameLevel.cameraX;
        final int y = (GameLevel.objects[index][6] >> 9) - GameLevel.cameraY + 2;
        if (GameLevel.hitFlashTimer <= 0 && barWidth > 4 || (frame & 0x1) != 0x0) {
            GameLevel.graphics.setColor(GameLevel.healthBarColors[barWidth >> 2]);
        } else {
            GameLevel.graphics.setColor(16777215);
        }
        GameLevel.graphics.fillRect(x - 8, y + 1, barWidth, 3);
    }

    /**
     * Chooses a target in half-pixels, in priority order: debug override, crosshair while aiming,
     * script focus, or a point ahead of the player along its heading and 15 half-pixels up. It
     * converts that to a top-left camera position, moves by cameraMode, and applies the map clamps
     * and then the script limits. Finally it scrolls the tile buffer, re-sorts the object lists
     * when the tile key changes, and sets or clears eventFlags bit 0x20.
     */
    private static void updateCamera() {
        final int oldX = GameLevel.cameraX;
        final int oldY = GameLevel.cameraY;
        int maxStep = 16;
        int targetX;
        int targetY;
        if (GameLevel.debugView) {
            targetX = GameLevel.overrideX;
            targetY = GameLevel.overrideY;
        } else if (GameLevel.aimState > 0) {
            targetX = GameLevel.aimX;
            targetY = GameLevel.aimY;
        } else if (GameLevel.focusX != -1 && GameLevel.focusY != -1) {
            targetX = GameLevel.focusX;
            targetY = GameLevel.focusY;
        } else {
            final int heading = GameLevel.objects[GameLevel.playerIndex][7];
            // Looks ahead by 1/8 of the sine scale in the facing direction, so the player sees
            // more of where they are heading.
            targetX = (GameLevel.objects[GameLevel.playerIndex][5] >> 8) + (sine(heading) >> 3);
            targetY = (GameLevel.objects[GameLevel.playerIndex][6] >> 8) - 15 + (cosine(heading) >> 3);
        }
        // Halving converts half-pixels to pixels, and subtracting the half-screen puts the target
        // in the centre.
        final int desiredX = (targetX >> 1) - GameLevel.centerX;
        final int desiredY = (targetY >> 1) - GameLevel.centerY;
        int offsetX = GameLevel.cameraX - desiredX;
        int offsetY = GameLevel.cameraY - desiredY;
        switch (GameLevel.cameraMode) {
            case 0:
                // Mode 0 closes a quarter of the gap. Example: desired 200 from 100 moves to 125.
                // The step is capped at 64 pixels per tick.
                GameLevel.cameraX += desiredX - GameLevel.cameraX >> 2;
                if (GameLevel.cameraX > oldX + 64) {
                    GameLevel.cameraX = oldX + 64;
                } else if (GameLevel.cameraX < oldX - 64) {
                    GameLevel.cameraX = oldX - 64;
                }
                GameLevel.cameraY += desiredY - GameLevel.cameraY >> 2;
                if (GameLevel.cameraY > oldY + 64) {
                    GameLevel.cameraY = oldY + 64;
                    break;
                }
                if (GameLevel.cameraY < oldY - 64) {
                    GameLevel.cameraY = oldY - 64;
                }
                break;
            case 1:
            case 2:
                if (GameLevel.cameraMode == 2) {
                    maxStep = 128;
                }
                // Modes 1 and 2 move a quarter of the offset, at least 1 pixel, capped at maxStep.
                // Example: offset 40 moves 10, offset 3 moves 1, and offset 900 in mode 1 moves
                // 16.
                if (offsetX > 0) {
                    if (offsetX < 4) {
                        offsetX = 1;
                    } else {
                        offsetX >>= 2;
                    }
                    if (offsetX > maxStep) {
                        offsetX = maxStep;
                    }
                } else if (offsetX < 0) {
                    if (offsetX > -4) {
                        offsetX = -1;
                    } else {
                        offsetX >>= 2;
                    }
                    if (offsetX < -maxStep) {
                        offsetX = -maxStep;
                    }
                }
                GameLevel.cameraX -= offsetX;
                if (offsetY > 0) {
                    if (offsetY < 4) {
                        offsetY = 1;
                    } else {
                        offsetY >>= 2;
                    }
                    if (offsetY > maxStep) {
                        offsetY = maxStep;
                    }
                } else if (offsetY < 0) {
                    if (offsetY > -4) {
                        offsetY = -1;
                    } else {
                        offsetY >>= 2;
                    }
                    if (offsetY < -maxStep) {
                        offsetY = -maxStep;
                    }
                }
                GameLevel.cameraY -= offsetY;
                break;
            case 3:
                if (desiredX > GameLevel.cameraX + 4) {
                    GameLevel.cameraX += 4;
                }
                if (desiredX < GameLevel.cameraX - 4) {
                    GameLevel.cameraX -= 4;
                }
                if (desiredY > GameLevel.cameraY + 4) {
                    GameLevel.cameraY += 4;
                }
                if (desiredY < GameLevel.cameraY - 4) {
                    GameLevel.cameraY -= 4;
                }
                break;
            default:
                break;
        }
        // The lower bound is applied before the upper one, so when 128 - screenWidth is below 6
        // the upper bound wins.
        if (GameLevel.cameraX < 6) {
            GameLevel.cameraX = 6;
        }
        if (GameLevel.cameraX > 128 - GameLevel.screenWidth) {
            GameLevel.cameraX = 128 - GameLevel.screenWidth;
        }
        if (GameLevel.cameraY < 6) {
            GameLevel.cameraY = 6;
        }
        if (GameLevel.cameraY > 1024 - GameLevel.screenHeight) {
            GameLevel.cameraY = 1024 - GameLevel.screenHeight;
        }
        // Script limits are ignored in debug view so the free camera can roam the whole map.
        if (!GameLevel.debugView) {
            if (GameLevel.minCameraY != -1 && GameLevel.cameraY < GameLevel.minCameraY) {
                GameLevel.cameraY = GameLevel.minCameraY;
            }
            if (GameLevel.maxCameraY != -1 && GameLevel.cameraY > GameLevel.maxCameraY - GameLevel.screenHeight) {
                GameLevel.cameraY = GameLevel.maxCameraY - GameLevel.screenHeight;
            }
        }
        refreshTileBuffer();
        final int cameraKey;
        // Changes whenever the camera crosses an 8-pixel boundary on either axis, so objects move
        // between lists at tile granularity rather than every frame.
        if ((cameraKey = (GameLevel.cameraY & 0xFFFFFFF8) + (GameLevel.cameraX >> 3)) != GameLevel.lastCameraKey) {
            sortObjects();
            GameLevel.lastCameraKey = cameraKey;
        }
        // Bit 0x20 is raised only on ticks the camera stayed put. It ends a pending music stop and
        // can be waited on by the script.
        if (oldX == GameLevel.cameraX && oldY == GameLevel.cameraY) {
            eventFlags |= 0x20;
            return;
        }
        eventFlags &= 0xFFDF;
    }

    /**
     * Chains all 100 rows into the free list in index order and empties the active and dormant
     * lists.
     */
    private static void initObjectList() {
        GameLevel.activeHead = -1;
        GameLevel.dormantHead = -1;
        GameLevel.freeHead = 0;
        for (int i = 0; i < 100; ++i) {
            GameLevel.objects[i][4] = i + 1;
        }
        GameLevel.objects[99][4] = -1;
    }

    /**
     * Takes the free-list head and pushes it onto the active list. With no free row it reuses an
     * active row flagged 0x4, then the first active object of a sacrifice type, and as a last
     * resort row 1. The chosen row is zeroed except its link, then given its type, position, full
     * health and initial flags from typeStats. Columns 15, 20 and 23 start at -1, meaning none.
     */
    private static short spawnObject(final int type, int x, int y) {
        int slot = -1;
        if (freeHead == -1) {
            for (int i = activeHead; i != -1; i = objects[i][4]) {
                if ((objects[i][10] & 0x4) != 0) {
                    slot = i;
                    break;
                }
            }
            if (slot == -1) {
                System.out.println("Sacrificing an object");
                for (int j = 0; j < sacrificeTypes.length; ++j) {
                    for (int k = activeHead; k != -1; k = objects[k][4]) {
                        if (objects[k][0] == sacrificeTypes[j]) {
                            slot = k;
                            j = sacrificeTypes.length;
                            break;
                        }
                    }
                }
                if (slot == -1) {
                    System.out.println("Run out of objects");
                    slot = 1;
                }
            }
        } else {
            slot = freeHead;
            freeHead = objects[slot][4];
            objects[slot][4] = activeHead;
            activeHead = slot;
        }
        // A reused row stays where it is in the active list, so its link must survive the clearing
        // loop.
        final int next = objects[slot][4];
        for (int i = 0; i < 26; ++i) {
            objects[slot][i] = 0;
        }
        objects[slot][4] = next;
        objects[slot][0] = type;
        // Types with flag 0x100000 snap their spawn position down to a multiple of 8 fixed-point
        // units.
        if ((typeStats[type][4] & 0x100000) != 0) {
            x &= ~7;
            y &= ~7;
        }
        objects[slot][5] = x;
        objects[slot][6] = y;
        objects[slot][12] = typeStats[type][1];
        objects[slot][10] = typeStats[type][4];
        objects[slot][23] = -1;
        objects[slot][15] = -1;
        objects[slot][20] = -1;
        return (short) slot;
    }

    private static void freeObject(final int index) {
        // Unlinks the row from the active list, searching for its predecessor unless it is the
        // head, then pushes it onto the free list. The row must be on the active list.
        if (index != GameLevel.activeHead) {
            for (int i = GameLevel.activeHead; i != -1; i = GameLevel.objects[i][4]) {
                if (GameLevel.objects[i][4] == index) {
                    GameLevel.objects[i][4] = GameLevel.objects[index][4];
                    break;
                }
            }
        } else {
            GameLevel.activeHead = GameLevel.objects[index][4];
        }
        GameLevel.objects[index][4] = GameLevel.freeHead;
        GameLevel.freeHead = index;
    }

    /**
     * Moves dormant objects whose position lies within 76800 fixed units (150 pixels) of the view
     * centre on both axes onto the active list. Then it moves active objects outside that square
     * off it: to the free list if flagged 0x4, otherwise to dormant. Flag 0x2 keeps an object
     * active anywhere.
     */
    private static void sortObjects() {
        int index = GameLevel.dormantHead;
        int previous = GameLevel.dormantHead;
        while (index != -1) {
            final int next = GameLevel.objects[index][4];
            final int dx = GameLevel.objects[index][5] - (GameLevel.cameraX + GameLevel.centerX << 9);
            final int dy = GameLevel.objects[index][6] - (GameLevel.cameraY + GameLevel.centerY << 9);
            if (dx > -76800 && dx < 76800 && dy > -76800 && dy < 76800) {
                // previous tracks the last node kept, so a removal can relink around the current
                // one. When the head is removed, previous follows the new head.
                if (index == GameLevel.dormantHead) {
                    previous = (GameLevel.dormantHead = GameLevel.objects[index][4]);
                } else {
                    GameLevel.objects[previous][4] = GameLevel.objects[index][4];
                }
                GameLevel.objects[index][4] = GameLevel.activeHead;
                GameLevel.activeHead = index;
            } else {
                previous = index;
            }
            index = next;
        }
        index = GameLevel.activeHead;
        previous = GameLevel.activeHead;
        while (index != -1) {
            final int next = GameLevel.objects[index][4];
            final int dx = GameLevel.objects[index][5] - (GameLevel.cameraX + GameLevel.centerX << 9);
            final int dy = GameLevel.objects[index][6] - (GameLevel.cameraY + GameLevel.centerY << 9);
            if ((GameLevel.objects[index][10] & 0x2) == 0x0
                    && (dx <= -76800 || dx >= 76800 || dy <= -76800 || dy >= 76800)) {
                if (index == GameLevel.activeHead) {
                    previous = (GameLevel.activeHead = GameLevel.objects[index][4]);
                } else {
                    GameLevel.objects[previous][4] = GameLevel.objects[index][4];
                }
                if ((GameLevel.objects[index][10] & 0x4) != 0x0) {
                    GameLevel.objects[index][4] = GameLevel.freeHead;
                    GameLevel.freeHead = index;
                } else {
                    GameLevel.objects[index][4] = GameLevel.dormantHead;
                    GameLevel.dormantHead = index;
                }
            } else {
                previous = index;
            }
            index = next;
        }
    }

    /**
     * Returns dormant rows flagged for removal (bit 1) to the free list. updateObjects only frees
     * active rows, so opcode 141 calls this to reclaim group members that are out of view.
     */
    private static void recycleDormant() {
        int dormantHead = GameLevel.dormantHead;
        while (dormantHead != -1) {
            final int i = GameLevel.objects[dormantHead][4];
            if ((GameLevel.objects[dormantHead][10] & 0x1) != 0x0) {
                if (dormantHead != GameLevel.dormantHead) {
                    for (int j = GameLevel.dormantHead; j != -1; j = GameLevel.objects[j][4]) {
                        if (GameLevel.objects[j][4] == dormantHead) {
                            GameLevel.objects[j][4] = GameLevel.objects[dormantHead][4];
                            break;
                        }
                    }
                } else {
                    GameLevel.dormantHead = GameLevel.objects[dormantHead][4];
                }
                GameLevel.objects[dormantHead][4] = GameLevel.freeHead;
                GameLevel.freeHead = dormantHead;
            }
            dormantHead = i;
        }
    }

    /**
     * Frees active rows flagged with bit 1 first. It then steps the player, fires the script's
     * one-shot y triggers, and runs per-type behaviour for every active object while recounting
     * type 2 and 3 soldiers. Objects spawned during the loop are pushed at the list head, so they
     * first act next tick.
     */
    private static void updateObjects() {
        int next;
        for (int index = activeHead; index != -1; index = next) {
            // next is read before freeObject rewrites the link.
            next = objects[index][4];
            if ((objects[index][10] & 1) != 0) {
                freeObject(index);
            }
        }
        updatePlayer();
        if (triggerHighY != -1 && objects[playerIndex][6] >> 8 <= triggerHighY) {
            eventFlags |= 0x8;
            triggerHighY = -1;
        }
        if (triggerLowY != -1 && objects[playerIndex][6] >> 8 >= triggerLowY) {
            eventFlags |= 0x10;
            triggerLowY = -1;
        }
        friendlyCount = 0;
        enemyCount = 0;
        for (int index = activeHead; index != -1; index = objects[index][4]) {
            switch (objects[index][0]) {
                case 2:
                    friendlyCount++;
                    updateEnemy(index, true);
                    break;
                case 3:
                    enemyCount++;
                    updateEnemy(index, false);
                    break;
                // Type 7 lives 9 ticks and each tick emits particles 7 and 8, 4 pixels higher than
                // the tick before.
                case 7:
                    if (objects[index][9]++ == 8) {
                        objects[index][10] |= 1;
                        break;
                    }
                    spawnParticle(7, objects[index][5], objects[index][6] - (objects[index][9] << 11));
                    spawnParticle(8, objects[index][5], objects[index][6] - (objects[index][9] << 11));
                    break;
                // Variants 2 and up age twice as fast. The drawn frame is counter >> 1, and the
                // piece is removed at 8.
                case 8:
                    if (objects[index][1] >= 2) {
                        objects[index][9] += 2;
                    } else {
                        objects[index][9]++;
                    }
                    if (objects[index][9] >= 8) {
                        objects[index][10] |= 1;
                    }
                    break;
                // Moves 5 sine units per tick along its heading and explodes on the tick its
                // counter reaches 18. The blast damages objects sharing any of its own 0xC0 bits.
                case 9: {
                    final int nextX = objects[index][5] + sine(objects[index][7]) * 5;
                    final int nextY = objects[index][6] + cosine(objects[index][7]) * 5;
                    objects[index][5] = nextX;
                    objects[index][6] = nextY;
                    if (objects[index][9]++ == 18) {
                        objects[index][10] |= 1;
                        explodeAt(objects[index][5], objects[index][6], objects[index][10] & 0xC0);
                    }
                    break;
                }
                // Moves 16 sine units per tick and leaves type-8 debris at its old spot. It stops
                // with a type-7 blast when the whole flag byte of the next cell is at most 2 and
                // at least column 13. It is removed after 9 ticks or on leaving the map.
                case 10: {
                    final int nextX = objects[index][5] + (sine(objects[index][7]) << 4);
                    final int nextY = objects[index][6] + (cosine(objects[index][7]) << 4);
                    if (nextX >= 0 && nextX < 65536 && nextY >= 0 && nextY < 524288) {
                        spawnObject(8, objects[index][5], objects[index][6]);
                        byte tile;
                        if ((tile = tileFlags[nextY >> 12][nextX >> 12]) <= 2 && tile >= objects[index][13]) {
                            objects[index][10] |= 1;
                            spawnObject(7, objects[index][5], objects[index][6]);
                        } else {
                            objects[index][5] = nextX;
                            objects[index][6] = nextY;
                        }
                        if (objects[index][9]++ == 8) {
                            objects[index][10] |= 1;
                        }
                        break;
                    }
                    objects[index][10] |= 1;
                    break;
                }
                // Ten-tick burst that spawns one debris piece per tick from grenadeTrajectory. The
                // start is staggered by row index so neighbouring bursts differ. Example: index 3
                // at tick 1 uses (1 + 12) % 10 * 3 = 9, variant 3 at offset (-11, -16).
                case 11: {
                    objects[index][9]++;
                    if (objects[index][9] >= 10) {
                        objects[index][10] |= 1;
                        break;
                    }
                    final int offset = (objects[index][9] + (index << 2)) % 10 * 3;
                    final short debris = spawnObject(8, objects[index][5] + (grenadeTrajectory[offset + 1] << 8),
                            objects[index][6] + (grenadeTrajectory[offset + 2] << 8));
                    objects[debris][1] = grenadeTrajectory[offset];
                    break;
                }
                // Types 14, 15 and 18. State 0 cycles a pose and sometimes fires. State 1 holds
                // pose 1 until movement stalls. State 2 counts down to an explosion. Outside state
                // 2, any nonzero speed drifts the object.
                case 14:
                case 15:
                case 18:
                    switch (objects[index][2]) {
                        case 0: {
                            int pose;
                            // The pose cycles 0, 1, 2, 1 every 8 frames, staggered by index.
                            if ((pose = frame + index * 3 >> 3 & 3) == 3) {
                                pose = 1;
                            }
                            objects[index][9] = pose;
                            // Fires on one frame in eight, and then only when a noise byte has
                            // both low bits set, about one chance in four.
                            if ((frame & 7) == 3 && (noiseTable[noiseIndex++ & 0xFF] & 3) == 3) {
                                int heading;
                                // The shot heading is the pose times 16 minus 16, so -16, 0 or +16
                                // around heading 0 for type 14 and around 128 for the others.
                                // Type-14 shots get flag 0x40 and the others 0x80.
                                if (objects[index][0] == 14) {
                                    heading = (pose << 4) - 16 & 0xFF;
                                } else {
                                    heading = (pose << 4) - 16 + 128 & 0xFF;
                                }
                                objects[index][10] |= 0x20000;
                                final short shot = spawnObject(10, objects[index][5] + (sine(heading) << 5),
                                        objects[index][6] + (cosine(heading) << 5));
                                if (objects[index][0] == 14) {
                                    objects[shot][10] |= 0x40;
                                } else {
                                    objects[shot][10] |= 0x80;
                                }
                                objects[shot][7] = heading;
                                objects[shot][13] = 2;
                            }
                            break;
                        }
                        case 1:
                            objects[index][9] = 1;
                            if ((objects[index][10] & 0x200000) != 0) {
                                objects[index][2] = 0;
                            }
                            break;
                        case 2:
                            objects[index][9] = 3;
                            // Column 13 counts up in state 2, and on the tick it reaches 31 the
                            // object is replaced by a blast.
                            if (objects[index][13]++ >= 31) {
                                objects[index][10] |= 1;
                                spawnObject(11, objects[index][5], objects[index][6]);
                                CODII.soundPlayer.playSound(soundIds[5]);
                            }
                            break;
                        default:
                            break;
                    }
                    // Speed takes a step of -15..15 each tick from frame and index, so the object
                    // drifts. Type 14 moves along heading 0 and the others along 128.
                    if (objects[index][2] != 2 && objects[index][8] != 0) {
                        objects[index][8] += ((frame << 1) + (index << 1) & 0x1F) - 15;
                        if (objects[index][0] == 14) {
                            moveObject(index, objects[index][8], 0);
                            break;
                        }
                        moveObject(index, objects[index][8], 128);
                    }
                    break;
                // Fires a heading-128 shot from 30 pixels below itself when the low five bits of a
                // noise byte equal 10, about one tick in 32.
                case 20:
                    if ((noiseTable[noiseIndex++ & 0xFF] & 0x1F) == 10) {
                        objects[index][10] |= 0x20000;
                        final short shot = spawnObject(10, objects[index][5], objects[index][6] + 15360);
                        objects[shot][10] |= 0x80;
                        objects[shot][7] = 128;
                        objects[shot][13] = 2;
                    }
                    break;
                // From tick 50 it scatters type-7 blasts within about ±32 half-pixels each tick.
                // It also explodes at fixed offsets on ticks 50 and 55. At 60 it deals 99999
                // damage to its column-20 target, clears player flag 0x10 and removes itself.
                case 21:
                    objects[index][9]++;
                    if (objects[index][9] >= 50) {
                        spawnObject(7, objects[index][5] + ((noiseTable[noiseIndex++ & 0xFF] & 0x3F) - 32 << 8),
                                objects[index][6] + ((noiseTable[noiseIndex++ & 0xFF] & 0x3F) - 32 << 8));
                    }
                    if (objects[index][9] == 50) {
                        explodeAt(objects[index][5] - 12800, objects[index][6] - 7680, 192);
                    }
                    if (objects[index][9] == 55) {
                        explodeAt(objects[index][5] + 15360, objects[index][6] + 10240, 192);
                    }
                    if (objects[index][9] == 60) {
                        playerFlags &= ~0x10;
                        objects[index][10] |= 1;
                        damageObject(objects[index][20], 99999);
                        explodeAt(objects[index][5], objects[index][6], 192);
                    }
                    break;
                // After 40 ticks it deals 99999 damage to its column-20 target, clears player flag
                // 0x10 and removes itself with a blast.
                case 22:
                    objects[index][9]++;
                    if (objects[index][9] == 40) {
                        playerFlags &= ~0x10;
                        objects[index][10] |= 1;
                        damageObject(objects[index][20], 99999);
                        explodeAt(objects[index][5], objects[index][6], 192);
                    }
                    break;
                // Drifts 8 pixels left and up each tick and is removed once x falls below -19200
                // (-37.5 pixels).
                case 56:
                    objects[index][6] -= 4096;
                    objects[index][5] -= 4096;
                    if (objects[index][5] < -19200) {
                        objects[index][10] |= 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Steps the player. In state 0 it reads keys for heading and speed, eases speed, moves,
     * advances the walk cycle and runs the weapon. In state 8 it counts 20 ticks and then ends the
     * level with result 1. Afterwards it records a nearby free friendly hotspot in column 15 and
     * applies the terrain under the player.
     */
    private static void updatePlayer() {
        final int player = playerIndex;
        int speed = 0;
        final int oldState = objects[player][2];
        objects[player][11]++;
        // Clears the walking and firing-flash bits. The code below sets them again when they still
        // apply this tick.
        objects[player][10] &= ~0x22000;
        // Player flag 8 skips everything below, including input, terrain and the hotspot check.
        if ((playerFlags & 8) != 0) {
            return;
        }
        switch (objects[player][2]) {
            case 0:
                // Key 0x200 flips column 25 between 0 and 1. When it is 1, speed and damage taken
                // drop by a quarter and crouching sprites are drawn.
                if ((CODII.pressedKeys & 0x200) != 0) {
                    objects[player][25] = 1 - objects[player][25];
                }
                if (aimState > 0) {
                    speed = 0;
                } else {
                    if ((CODII.keys & 0xF) != 0) {
                        int direction;
                        if ((direction = dirFromKeys[CODII.keys & 0xF]) != -1) {
                            objects[player][7] = direction << 5;
                        }
                        speed = 1280;
                    }
                    if (CODII.mappedKey != -1) {
                        objects[player][7] = CODII.mappedKey << 5;
                        speed = 1280;
                    }
                    if (speed == 0) {
                        objects[player][10] &= ~0x42000;
                    }
                    // A pressed 0x1000000 with any movement key while column 25 is 0 sets 0x40000,
                    // which moves at 1.5 times speed until a tick with no movement input clears
                    // it.
                    if ((CODII.pressedKeys & 0x1000000) != 0 && (CODII.pressedKeys & 0x3DE00F) != 0 && objects[player][25] == 0) {
                        objects[player][10] |= 0x40000;
                    }
                }
                switch (objects[player][25]) {
                    case 1:
                        speed -= speed >> 2;
                        break;
                    default:
                        break;
                }
                // Terrain codes 3 and 4 halve the target speed.
                if (objects[player][13] == 4 || objects[player][13] == 3) {
                    speed >>= 1;
                }
                // Eases column 8 toward the target: up by 1024 per tick, down by 2048. Example:
                // from 0 it reaches 1024 and then 1280.
                approachHeading(player, speed, 1024);
                if ((objects[player][10] & 0x40000) != 0) {
                    moveObject(player, objects[player][8] + (objects[player][8] >> 1), objects[player][7]);
                } else {
                    moveObject(player, objects[player][8], objects[player][7]);
                }
                // Walk cycle counter kept in 0..2047. Negative speed runs it backward.
                objects[player][9] += objects[player][8] >> 3;
                if (objects[player][9] >= 2048) {
                    objects[player][9] -= 2048;
                }
                if (objects[player][9] < 0) {
                    objects[player][9] += 2048;
                }
                if (speed == 0) {
                    objects[player][10] &= ~0x2000;
                } else {
                    objects[player][10] |= 0x2000;
                }
                runPlayerAction();
                break;
            case 8:
                aimState = 0;
                lockState = 0;
                objects[player][9]++;
                if (objects[player][9] == 20) {
                    CODII.campaignStarted = false;
                    MenuScreen.setScreen(14, 0);
                    CODII.gameState = 5;
                    levelResult = 1;
                }
                break;
            default:
                break;
        }
        if (oldState != objects[player][2]) {
            objects[player][11] = 0;
        }
        // findHotspot leaves the squared distance in bestDistSq. Under 2000 (about 44 half-pixels)
        // the player counts as at that hotspot, which halves damage taken.
        final int hotspot = findHotspot(player, true);
        if (bestDistSq < 2000) {
            objects[player][15] = hotspot;
        } else {
            objects[player][15] = -1;
        }
        if (objects[player][2] != 8) {
            // Terrain 2 destroys the player with a blast. Terrain 3 kicks up particle 0 while
            // moving.
            final int terrain = tileFlags[objects[player][6] >> 12][objects[player][5] >> 12] >> 4;
            objects[player][13] = terrain;
            switch (terrain) {
                case 2:
                    spawnObject(11, objects[player][5], objects[player][6]);
                    deactivateObject(player);
                    break;
                case 3:
                    if (speed > 0) {
                        spawnParticle(0, objects[player][5], objects[player][6]);
                    }
                    break;
                default:
                    break;
            }
            // Player flag 2 treats every terrain other than 1 as fatal.
            if ((playerFlags & 2) != 0 && terrain != 1) {
                deactivateObject(player);
            }
        }
    }

    /**
     * Runs the current weapon. byte 0 of its weaponStats row picks one of seven fire behaviours,
     * and bytes 1..3 set cooldown and burst. charged is the hold state before this tick, charging
     * the state after it, and released means fire was let go this tick. Fire keys are mask 0x20800
     * throughout.
     */
    private static void runPlayerAction() {
        final int player = playerIndex;
        if (objects[player][23] == -1) {
            return;
        }
        // After a message closes, nothing fires until the keys that closed it are up.
        if (waitingRelease) {
            if ((CODII.keys & 0x20800) == 0) {
                waitingRelease = false;
            }
            return;
        }
        final int action = objects[player][23] << 3;
        boolean charged;
        if (fireHoldTicks >= 5) {
            charged = true;
        } else {
            charged = false;
        }
        boolean released = false;
        if ((CODII.keys & 0x20800) != 0) {
            fireHoldTicks++;
            fireAngle += weaponStats[action + 6] << 4;
        } else {
            if (fireHoldTicks > 0) {
                released = true;
            }
            fireHoldTicks = 0;
        }
        boolean charging;
        if (fireHoldTicks >= 5) {
            charging = true;
        } else {
            charging = false;
        }
        // Hold time keeps counting during cooldown, so a charge can build while waiting.
        if (cooldownTimer > 0) {
            cooldownTimer--;
            return;
        }
        // On the tick a charge begins, every class except 1 restarts the spray phase at 128.
        if (fireHoldTicks == 5 && weaponStats[action] != 1) {
            fireAngle = 128;
        }
        final byte spread = weaponStats[action + 7];
        // The spray offset swings between -spread and +spread as fireAngle advances. It is added
        // to the facing and wrapped to 0..255.
        final int sprayAngle = objects[player][7] + lerpAngle(-spread, spread, fireAngle) & 0xFF;
        playerFlags &= ~1;
        final int damage = weaponStats[action + 4] << 3;
        final int aimedDamage = weaponStats[action + 5] << 3;
        switch (weaponStats[action]) {
            // Class 0 hits once per fresh press along the facing.
            case 0:
                if ((CODII.pressedKeys & 0x20800) != 0) {
                    objects[player][24] = objects[player][7];
                    attackTarget(player, damage);
                    cooldownTimer = weaponStats[action + 1];
                    CODII.soundPlayer.playSound(soundIds[weaponStats[action]]);
                }
                break;
            // Class 1 keeps hitting while held, along the facing until charged and then along the
            // swinging spray angle.
            case 1:
                if ((CODII.keys & 0x20800) != 0) {
                    if (charged) {
                        objects[player][24] = sprayAngle;
                    } else {
                        fireAngle = 128;
                        objects[player][24] = objects[player][7];
                    }
                    attackTarget(player, damage);
                    cooldownTimer = weaponStats[action + 1];
                    CODII.soundPlayer.playSound(soundIds[weaponStats[action]]);
                }
                break;
            // Class 2 locks on. A release fires along the 8-way facing. Holding past a charge
            // locks the nearest visible enemy. After the keys are released the lock is watched,
            // and the next release fires at it with aimed damage.
            case 2:
                switch (lockState) {
                    case 0:
                        // Snaps the facing to the nearest of eight directions. Example: 75 + 16 =
                        // 91, and 91 & 0xE0 gives 64.
                        objects[player][7] = objects[player][7] + 16 & 0xE0;
                        objects[player][24] = objects[player][7];
                        if (released) {
                            attackTarget(player, damage);
                            cooldownTimer = weaponStats[action + 1];
                            CODII.soundPlayer.playSound(soundIds[weaponStats[action]]);
                        }
                        if (charging) {
                            acquireNearestTarget();
                            if (lockedTarget != -1) {
                                lockState = 1;
                            }
                        }
                        break;
                    case 1:
                        if (lockedTarget == -1) {
                            lockState = 0;
                            break;
                        }
                        lockTimer++;
                        // After 10 ticks of holding, acquireNearestTarget moves the lock to
                        // another visible enemy if one exists, since it skips the current lock.
                        if (lockTimer >= 10) {
                            acquireNearestTarget();
                        }
                        if ((CODII.keys & 0x20800) == 0) {
                            lockState = 2;
                        }
                        break;
                    case 2:
                        if (lockedTarget == -1) {
                            lockState = 0;
                            break;
                        }
                        // Losing line of fire (100 half-pixels, ±64 arc, walls ignored) drops the
                        // lock.
                        if (findClearTarget(playerIndex, objects[player][7], lockedTarget, 10000, 64, -1) == -1) {
                            lockedTarget = -1;
                            lockState = 0;
                            break;
                        }
                        if (charging) {
                            lockState = 1;
                            break;
                        }
                        if (released) {
                            final int dx = objects[lockedTarget][5] - objects[player][5] >> 8;
                            final int dy = objects[lockedTarget][6] - objects[player][6] >> 8;
                            objects[player][24] = angleTo(dx, dy);
                            attackTarget(player, aimedDamage);
                            CODII.soundPlayer.playSound(soundIds[weaponStats[action]]);
                            cooldownTimer = weaponStats[action + 1];
                            lockedTarget = -1;
                            lockState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Class 3 aims freely. A release fires along the facing. Holding past a charge opens
            // the crosshair. In stage 2 the facing follows the crosshair, and the next release
            // damages the nearest enemy under it.
            case 3:
                aimingBinoculars = false;
                switch (aimState) {
                    case 0:
                        objects[player][7] = objects[player][7] + 16 & 0xE0;
                        objects[player][24] = objects[player][7];
                        if (released) {
                            attackTarget(player, damage);
                            cooldownTimer = weaponStats[action + 1];
                        }
                        if (charging) {
                            aimState = 1;
                            aimX = (objects[player][5] >> 8) + (sine(objects[player][7]) >> 2);
                            aimY = (objects[player][6] >> 8) + (cosine(objects[player][7]) >> 2) - 5;
                            aimSpeed = 0;
                            aimAngle = objects[player][7];
                        }
                        break;
                    case 1:
                        if ((CODII.keys & 0x20800) == 0) {
                            aimState = 2;
                        }
                        break;
                    case 2:
                        objects[player][7] = aimAngle;
                        if (released) {
                            objects[player][10] |= 0x20000;
                            objects[player][24] = aimAngle;
                            int target;
                            // Only a type-3 object within about 9 half-pixels of the point below
                            // the crosshair, with a clear line from the player, can be hit.
                            if ((target = findNearestEnemy()) != -1) {
                                damageObject(target, aimedDamage);
                            }
                            cooldownTimer = weaponStats[action + 1];
                            aimState = 0;
                            CODII.soundPlayer.playSound(soundIds[weaponStats[action]]);
                        }
                        if (charging) {
                            aimState = 3;
                        }
                        break;
                    case 3:
                        if (released) {
                            aimState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Class 4 launches a type-10 shot on release. Charging shows the aim trail and
            // switches to the spray angle.
            case 4:
                if (charged) {
                    objects[player][24] = sprayAngle;
                } else {
                    objects[player][24] = objects[player][7];
                }
                if (released) {
                    final short shot = spawnObject(10, objects[player][5], objects[player][6]);
                    objects[shot][10] |= 0x40;
                    objects[shot][7] = objects[player][24];
                    // Column 13 of the shot is its stop threshold in the type-10 update. It is 2
                    // standing and 1 when column 25 is set.
                    objects[shot][13] = 2 - objects[player][25];
                    cooldownTimer = weaponStats[action + 1];
                    CODII.soundPlayer.playSound(soundIds[weaponStats[action]]);
                }
                if (charging) {
                    playerFlags |= 1;
                }
                break;
            // Class 5 throws a type-9 object flagged 0xC0 on release, so its blast hurts objects
            // on both side bits.
            case 5:
                if (charged) {
                    objects[player][24] = sprayAngle;
                } else {
                    objects[player][24] = objects[player][7];
                }
                if (released) {
                    final short shot = spawnObject(9, objects[player][5], objects[player][6]);
                    objects[shot][10] |= 0xC0;
                    objects[shot][7] = objects[player][24];
                    cooldownTimer = weaponStats[action + 1];
                }
                if (charging) {
                    playerFlags |= 1;
                }
                break;
            // Class 6 aims the crosshair like class 3 but only looks. Pressing in stage 2 marks
            // the last object flagged 0x200 found within 32 half-pixels of the crosshair.
            case 6:
                aimingBinoculars = true;
                switch (aimState) {
                    case 0:
                        if ((CODII.keys & 0x20800) != 0) {
                            aimState = 1;
                            aimX = (objects[player][5] >> 8) + (sine(objects[player][7]) >> 2);
                            aimY = (objects[player][6] >> 8) + (cosine(objects[player][7]) >> 2) - 5;
                            aimSpeed = 0;
                            aimAngle = objects[player][7];
                        }
                        break;
                    case 1:
                        if ((CODII.keys & 0x20800) == 0) {
                            aimState = 2;
                        }
                        break;
                    case 2:
                        objects[player][7] = aimAngle;
                        if ((CODII.keys & 0x20800) != 0) {
                            int target = -1;
                            for (int i = activeHead; i != -1; i = objects[i][4]) {
                                if ((objects[i][10] & 0x200) != 0) {
                                    final int dx = aimX - (objects[i][5] >> 8);
                                    final int dy = aimY + 16 - (objects[i][6] >> 8);
                                    if (dx * dx + dy * dy < 1024) {
                                        target = i;
                                    }
                                }
                            }
                            if (target != -1) {
                                showBanner(target, 21);
                            }
                            cooldownTimer = weaponStats[action + 1];
                            aimState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Reached only on ticks that began with zero cooldown, so it runs once per shot that set a
        // cooldown. Example: with burst size 3, every third shot adds byte 2 to the cooldown.
        if (cooldownTimer > 0) {
            burstTimer--;
            if (burstTimer == 0) {
                cooldownTimer += weaponStats[action + 2];
                burstTimer = weaponStats[action + 3];
            }
        }
        // Key 0x400000 cycles to the next unlocked weapon.
        if ((CODII.pressedKeys & 0x400000) != 0) {
            resetWeapon();
        }
    }

    /**
     * Spawns a marker of the given type above the target, offset by its typeStats height in
     * half-pixels, and links it through column 20. Player flag 0x10 allows only one at a time.
     * Types 21 and 22 clear the flag when they finish.
     */
    private static void showBanner(final int target, final int type) {
        if ((GameLevel.playerFlags & 0x10) == 0x0) {
            final short banner = spawnObject(type, GameLevel.objects[target][5],
                    GameLevel.objects[target][6] - (GameLevel.typeStats[GameLevel.objects[target][0]][3] << 8));
            GameLevel.objects[banner][20] = target;
            GameLevel.playerFlags |= 16;
            CODII.soundPlayer.playSound(2);
        }
    }

    private static void resetWeapon() {
        GameLevel.ammoHudTimer = 30;
        GameLevel.lockedTarget = -1;
        GameLevel.aimState = 0;
        // With nothing unlocked the player holds no weapon, which makes runPlayerAction and the
        // weapon HUD do nothing.
        if (GameLevel.unlockedMask == 0) {
            GameLevel.objects[GameLevel.playerIndex][23] = -1;
            return;
        }
        // Advances at least once and wraps after index 18, so it picks the next unlocked weapon
        // after the current one. Starting from -1 the search begins at 0.
        do {
            if ((++GameLevel.objects[GameLevel.playerIndex][23]) >= 19) {
                GameLevel.objects[GameLevel.playerIndex][23] = 0;
            }
        } while ((GameLevel.unlockedMask & 1 << GameLevel.objects[GameLevel.playerIndex][23]) == 0x0);
        loadWeaponAmmo();
    }

    /**
     * Refills the burst from byte 3 of the current weapon's row. The weapon index must not be -1.
     */
    private static void loadWeaponAmmo() {
        GameLevel.burstTimer = GameLevel.weaponStats[GameLevel.objects[GameLevel.playerIndex][23] * 8 + 3];
    }

    /**
     * Per-tick AI for type 2 (friendly) and type 3 (enemy) soldiers in two layers. Column 2 is a
     * state that decides what to do, and column 3 a movement mode that turns the decision into
     * heading and motion. Idle friendlies face heading 0 and enemies 128. Speed, tick counters,
     * the walk cycle and terrain effects are handled after both layers.
     */
    private static void updateEnemy(final int index, final boolean friendly) {
        final int oldState = objects[index][2];
        final int oldMode = objects[index][3];
        // Base speed 640..1536 in steps of 128, from the low three bits of the row index, so a
        // squad doesn't move in lockstep.
        int speed = 640 + ((index & 7) << 7);
        objects[index][11]++;
        objects[index][10] &= ~0x22000;
        int idleHeading;
        if (friendly) {
            idleHeading = 0;
        } else {
            idleHeading = 128;
        }
        switch (objects[index][2]) {
            case 0:
                objects[index][2] = 1;
                objects[index][3] = 0;
                if (!friendly) {
                    objects[index][7] = 128;
                }
                break;
            // State 1 tries to claim a free hotspot on its own side first. Otherwise, on a 1-in-16
            // roll or after enough ticks, it picks a mode: hold and shoot (2), follow the player's
            // formation (4), or advance along the terrain (5).
            case 1: {
                int hotspot;
                if ((hotspot = findHotspot(index, friendly)) != -1) {
                    objects[index][2] = 2;
                    objects[index][3] = 3;
                    objects[index][25] = 0;
                    objects[index][15] = hotspot;
                    hotspots[hotspot][3] = (short) index;
                    objects[index][10] |= 0x2000;
                    break;
                }
                // A friendly above the player (smaller y) holds and shoots. Otherwise it follows
                // or advances at random. The roll is also forced after 30 ticks.
                if (friendly) {
                    if ((noiseTable[noiseIndex++ & 0xFF] & 0xF) == 0 || objects[index][11] >= 30) {
                        if (objects[index][6] < objects[playerIndex][6]) {
                            objects[index][3] = 2;
                            objects[index][10] &= ~0x2000;
                        } else {
                            if ((noiseTable[noiseIndex++ & 0xFF] & 2) == 0) {
                                objects[index][3] = 4;
                            } else {
                                objects[index][3] = 5;
                            }
                            objects[index][25] = 0;
                            objects[index][10] |= 0x2000;
                        }
                    }
                    // Flag 0x80000 (arrived) from modes 3 or 4 makes the soldier stop and shoot.
                    if ((objects[index][10] & 0x80000) != 0) {
                        objects[index][3] = 2;
                        objects[index][25] = 0;
                        objects[index][10] &= ~0x80000;
                        objects[index][10] &= ~0x2000;
                    }
                    break;
                }
                // Enemies decide after 15 ticks. They pick a target, and they advance only when no
                // target is near and they are no more than 40 pixels below the player.
                if ((noiseTable[noiseIndex++ & 0xFF] & 0xF) == 0 || objects[index][11] >= 15) {
                    acquireTarget(index);
                    if (objects[index][6] <= objects[playerIndex][6] + 20480 && objects[index][20] == -1) {
                        if ((noiseTable[noiseIndex++ & 0xFF] & 2) == 0) {
                            objects[index][3] = 4;
                        } else {
                            objects[index][3] = 5;
                        }
                        objects[index][25] = 0;
                        objects[index][10] |= 0x2000;
                    } else {
                        objects[index][25] = 0;
                        objects[index][3] = 2;
                        objects[index][10] &= ~0x2000;
                    }
                }
                if ((objects[index][10] & 0x80000) != 0) {
                    objects[index][3] = 2;
                    objects[index][25] = 0;
                    objects[index][10] &= ~0x80000;
                    objects[index][10] &= ~0x2000;
                }
                break;
            }
            // State 2 walks to the claimed hotspot. Arrival switches to state 3. If movement
            // stalls it releases the hotspot and enters state 5, moving forward or back depending
            // on which side of the hotspot it is on.
            case 2:
                if ((objects[index][10] & 0x80000) != 0) {
                    objects[index][2] = 3;
                    objects[index][10] &= ~0x80000;
                }
                if ((objects[index][10] & 0x200000) != 0) {
                    hotspots[objects[index][15]][3] = -1;
                    objects[index][2] = 5;
                    if (friendly == (objects[index][6] - (hotspots[objects[index][15]][1] << 8) > 0)) {
                        objects[index][3] = 5;
                    } else {
                        objects[index][3] = 6;
                    }
                    objects[index][15] = -1;
                }
                break;
            // State 3 is at the hotspot, and the hotspot flags decide the rest. Bit 4 sets column
            // 25. Bits 8..0x200 face forward and switch to a state: 8 to state 6, 0x10..0x100 to
            // state 9 turned by -64, -32, 0, +32 or +64, and 0x200 to state 10.
            case 3: {
                // Phase 0..31 from frame plus five times the index. In the last 11 of every 32
                // ticks the soldier shoots (mode 2). Otherwise it is in mode 7, which the movement
                // switch has no case for, so it stands still.
                final int phase = frame + (index << 2) + index & 0x1F;
                final short hotspotFlags = hotspots[objects[index][15]][2];
                objects[index][25] = 0;
                if ((hotspotFlags & 4) != 0) {
                    objects[index][25] = 1;
                }
                if ((hotspotFlags & 0x3F8) != 0) {
                    if (friendly) {
                        objects[index][7] = 0;
                    } else {
                        objects[index][7] = 128;
                    }
                    if ((hotspotFlags & 8) != 0) {
                        objects[index][2] = 6;
                    }
                    if ((hotspotFlags & 0x10) != 0) {
                        objects[index][2] = 9;
                        objects[index][7] = objects[index][7] - 64 & 0xFF;
                    }
                    if ((hotspotFlags & 0x20) != 0) {
                        objects[index][2] = 9;
                        objects[index][7] = objects[index][7] - 32 & 0xFF;
                    }
                    if ((hotspotFlags & 0x40) != 0) {
                        objects[index][2] = 9;
                    }
                    if ((hotspotFlags & 0x80) != 0) {
                        objects[index][2] = 9;
                        objects[index][7] = objects[index][7] + 32 & 0xFF;
                    }
                    if ((hotspotFlags & 0x100) != 0) {
                        objects[index][2] = 9;
                        objects[index][7] = objects[index][7] + 64 & 0xFF;
                    }
                    if ((hotspotFlags & 0x200) != 0) {
                        objects[index][2] = 10;
                    }
                }
                if (objects[index][20] == -1) {
                    objects[index][3] = 2;
                    break;
                }
                if (phase > 20) {
                    objects[index][3] = 2;
                    if (objects[index][25] > 0) {
                        objects[index][25]--;
                    }
                    break;
                }
                objects[index][3] = 7;
                break;
            }
            // State 4 retreats along the direction read from the cell's low nibble minus 3,
            // reversed for friendlies. The soldier is removed once its pixel y is outside
            // cameraY..cameraY + screenHeight + 40.
            case 4: {
                final int slope = (tileFlags[objects[index][6] >> 12][objects[index][5] >> 12] & 0xF) - 3;
                if (friendly) {
                    objects[index][7] = (slope + 4 & 7) << 5;
                } else {
                    objects[index][7] = slope << 5;
                }
                objects[index][3] = 1;
                objects[index][25] = 0;
                if (objects[index][6] >> 9 >= cameraY && objects[index][6] >> 9 <= cameraY + screenHeight + 40) {
                    break;
                }
                objects[index][10] |= 1;
                break;
            }
            // State 5 waits 30 ticks and then restarts at state 0.
            case 5:
                if (objects[index][11] >= 30) {
                    objects[index][2] = 0;
                }
                break;
            // State 6 waits until an alert is running or the player is within 100 half-pixels
            // inside a ±64 arc with clear cover, then switches to state 7 and shoots.
            case 6:
                objects[index][25] = 0;
                objects[index][3] = 0;
                if (alertTimer <= 0 && findClearTarget(index, objects[index][7], playerIndex, 10000, 64, 2) == -1) {
                    break;
                }
                objects[index][2] = 7;
                objects[index][3] = 2;
                break;
            case 7:
                if (alertTimer == 0) {
                    objects[index][2] = 6;
                }
                break;
            // State 8 is dying. The soldier is removed after 7 ticks, while drawObjects plays the
            // death frames.
            case 8:
                objects[index][9]++;
                if (objects[index][9] == 7) {
                    objects[index][10] |= 1;
                }
                break;
            // States 9 and 10 stand still. In the first 12 ticks of each 32-tick phase column 25
            // is 0, and at phase 9 they throw a type-9 object. State 9 throws along the heading.
            // State 10 first turns fully toward its target and skips the throw on a 1-in-8 roll.
            case 9:
            case 10: {
                objects[index][3] = 8;
                speed = 0;
                objects[index][10] &= ~0x2000;
                int phase;
                if ((phase = frame + (index << 2) + index & 0x1F) < 12) {
                    objects[index][25] = 0;
                    if (phase == 9) {
                        if (objects[index][2] == 9) {
                            final short shot = spawnObject(9, objects[index][5], objects[index][6]);
                            objects[shot][10] |= 0xC0;
                            objects[shot][7] = objects[index][7];
                            break;
                        }
                        int target;
                        if ((target = objects[index][20]) == -1) {
                            acquireTarget(index);
                        }
                        if (target != -1 && (noiseTable[noiseIndex++ & 0xFF] & 7) != 4) {
                            final int dx = (objects[target][5] >> 8) - (objects[index][5] >> 8);
                            final int dy = (objects[target][6] >> 8) - (objects[index][6] >> 8);
                            objects[index][24] = objects[index][7] = turnToward(objects[index][7], angleTo(dx, dy), 0);
                            final short shot = spawnObject(9, objects[index][5], objects[index][6]);
                            objects[shot][10] |= 0xC0;
                            objects[shot][7] = objects[index][7];
                        }
                    }
                    break;
                }
                objects[index][25] = 1;
                break;
            }
            default:
                break;
        }
        switch (objects[index][25]) {
            case 1:
                speed -= speed >> 2;
                break;
            default:
                break;
        }
        // Terrain codes 3 and 4 halve speed after the column-25 quarter cut. Example: 1024 becomes
        // 768, then 384.
        if (objects[index][13] == 4 || objects[index][13] == 3) {
            speed >>= 1;
        }
        switch (objects[index][3]) {
            // Mode 0 stands facing the side's idle heading.
            case 0:
                objects[index][7] = idleHeading;
                speed = 0;
                objects[index][10] &= ~0x2000;
                break;
            // Mode 1 moves along the current heading at 1.5 times speed.
            case 1:
                objects[index][25] = 0;
                moveObject(index, speed + (speed >> 1), objects[index][7]);
                objects[index][10] |= 0x2000;
                break;
            // Mode 2 turns a quarter of the way toward its target each tick and shoots on the
            // side's shot interval. With no target, or on a 1-in-8 roll, it looks for a new one
            // instead.
            case 2: {
                int target;
                if ((target = objects[index][20]) != -1 && (noiseTable[noiseIndex++ & 0xFF] & 7) != 4) {
                    final int dx = (objects[target][5] >> 8) - (objects[index][5] >> 8);
                    final int dy = (objects[target][6] >> 8) - (objects[index][6] >> 8);
                    objects[index][24] = objects[index][7] = turnToward(objects[index][7], angleTo(dx, dy), 2);
                    if (friendly) {
                        if ((frame + index) % friendlyShotInterval == 0) {
                            attackTarget(index, 80);
                        }
                    } else if ((frame + index) % enemyShotInterval == 0) {
                        attackTarget(index, 80);
                    }
                } else {
                    acquireTarget(index);
                }
                speed = 0;
                objects[index][10] &= ~0x2000;
                break;
            }
            // Mode 3 heads straight for the hotspot and flags arrival under 10 half-pixels.
            case 3: {
                final int hotspot = objects[index][15];
                final int dx = hotspots[hotspot][0] - (objects[index][5] >> 8);
                final int dy = hotspots[hotspot][1] - (objects[index][6] >> 8);
                objects[index][7] = angleTo(dx, dy);
                final int distSq = dx * dx + dy * dy;
                moveObject(index, speed + (speed >> 1), objects[index][7]);
                objects[index][10] |= 0x2000;
                if (distSq < 100) {
                    objects[index][10] |= 0x80000;
                }
                objects[index][10] |= 0x2000;
                break;
            }
            // Mode 4 heads for the player's position plus a formation offset chosen by index & 7,
            // and flags arrival under about 9 half-pixels.
            case 4: {
                final int slot = index & 7;
                final int dx = (objects[playerIndex][5] >> 8) + formationOffsets[slot] - (objects[index][5] >> 8);
                final int dy = (objects[playerIndex][6] >> 8) + formationOffsets[slot + 1] - (objects[index][6] >> 8);
                objects[index][7] = angleTo(dx, dy);
                final int distSq = dx * dx + dy * dy;
                moveObject(index, speed, objects[index][7]);
                objects[index][10] |= 0x2000;
                if (distSq < 80) {
                    objects[index][10] |= 0x80000;
                }
                objects[index][10] |= 0x2000;
                break;
            }
            // Modes 5 and 6 steer an eighth of the way toward the cell's direction (low nibble
            // minus 3, times 32) or its opposite, depending on side and mode.
            case 5:
            case 6: {
                final int slope = (tileFlags[objects[index][6] >> 12][objects[index][5] >> 12] & 0xF) - 3;
                if (friendly != (objects[index][3] == 6)) {
                    objects[index][7] = turnToward(objects[index][7], slope << 5, 3);
                } else {
                    objects[index][7] = turnToward(objects[index][7], (slope + 4 & 7) << 5, 3);
                }
                moveObject(index, speed, objects[index][7]);
                objects[index][10] |= 0x2000;
                break;
            }
            default:
                break;
        }
        // Dying soldiers keep their speed and animation counter, since column 9 drives the death
        // frames.
        if (objects[index][2] != 8) {
            objects[index][8] = speed;
            objects[index][9] = objects[index][9] + speed & 0x7FF;
        }
        // A state or mode change restarts the tick counter and drops any stale arrival flag.
        if (objects[index][2] != oldState || objects[index][3] != oldMode) {
            objects[index][11] = 0;
            objects[index][10] &= ~0x80000;
        }
        if (objects[index][2] != 8) {
            final int terrain = tileFlags[objects[index][6] >> 12][objects[index][5] >> 12] >> 4;
            objects[index][13] = terrain;
            switch (terrain) {
                case 2:
                    deactivateObject(index);
                    break;
                case 3:
                    if (speed > 0) {
                        spawnParticle(0, objects[index][5], objects[index][6]);
                    }
                    break;
                default:
                    break;
            }
            if (friendly && (playerFlags & 2) != 0 && terrain != 1) {
                deactivateObject(index);
            }
        }
    }

    /**
     * Counts rows in the current script group across the active and dormant lists and sets
     * eventFlags bit 2 when the count is at or below visibleLimit. It runs just before runScript,
     * which clears eventFlags on exit, so only that tick's script step sees the bit.
     */
    private static void updateObjectCounts() {
        visibleCount = 0;
        for (int i = activeHead; i != -1; i = objects[i][4]) {
            if (objects[i][19] == scriptGroup) {
                visibleCount++;
            }
        }
        for (int i = dormantHead; i != -1; i = objects[i][4]) {
            if (objects[i][19] == scriptGroup) {
                visibleCount++;
            }
        }
        if (visibleCount > visibleLimit) {
            eventFlags &= ~2;
            return;
        }
        eventFlags |= 2;
    }

    /**
     * Type 3 looks for the nearest object flagged 0x80 and others for 0x40, skipping types 9 and
     * 10. The result is kept only within a squared distance of 10000 (100 half-pixels) and when it
     * isn't dying. Otherwise column 20 becomes -1.
     */
    private static void acquireTarget(final int index) {
        int target;
        if (objects[index][0] == 3) {
            target = findNearestObject(index, 128);
        } else {
            target = findNearestObject(index, 64);
        }
        objects[index][20] = -1;
        if (bestDistSq < 10000 && target != -1 && objects[target][2] != 8) {
            objects[index][20] = target;
        }
    }

    /**
     * Instant hit along column 24. Attackers flagged 0x40 look for 0x80 targets and others for
     * 0x40, within 100 half-pixels and a ±5 arc. Cover is 2 minus the attacker's column 25, so a
     * crouched shooter is blocked by more cells.
     */
    private static void attackTarget(final int index, final int damage) {
        objects[index][10] |= 0x20000;
        int target;
        if ((objects[index][10] & 0x40) != 0) {
            target = findBestTarget(index, objects[index][24], 10000, 128, 2 - objects[index][25]);
        } else {
            target = findBestTarget(index, objects[index][24], 10000, 64, 2 - objects[index][25]);
        }
        if (target != -1) {
            damageObject(target, damage);
        }
    }

    /**
     * Finds the type-3 object nearest a point 12 half-pixels below the crosshair, within a squared
     * distance of 80. It then needs a clear line from the player at any range. A blocked line
     * marks the obstruction with a particle and returns -1.
     */
    private static int findNearestEnemy() {
        int best = -1;
        bestDistSq = 80;
        for (int i = activeHead; i != -1; i = objects[i][4]) {
            if (objects[i][0] == 3) {
                final int dx = aimX - (objects[i][5] >> 8);
                final int dy = aimY + 12 - (objects[i][6] >> 8);
                int distSq;
                if ((distSq = dx * dx + dy * dy) < bestDistSq) {
                    bestDistSq = distSq;
                    best = i;
                }
            }
        }
        if (best == -1) {
            return -1;
        }
        if (findClearTarget(playerIndex, objects[playerIndex][7], best, Integer.MAX_VALUE, 64, 2 - objects[playerIndex][25]) == -1) {
            if (blockedX != -1) {
                spawnParticle(10, blockedX, blockedY);
            }
            return -1;
        }
        return best;
    }

    /**
     * Spawns the blast visual and sound, then deals 4000 damage to objects flagged with any bit of
     * mask within a squared distance of 2000 (about 44 half-pixels).
     */
    private static void explodeAt(final int x, final int y, final int mask) {
        spawnObject(11, x, y);
        CODII.soundPlayer.playSound(soundIds[5]);
        damageArea(x, y, 2000, 4000, mask);
    }

    private static void damageArea(final int x, final int y, final int radiusSq, final int damage, final int mask) {
        for (int i = activeHead; i != -1; i = objects[i][4]) {
            if ((objects[i][10] & mask) != 0) {
                final int dx = x - objects[i][5] >> 8;
                final int dy = y - objects[i][6] >> 8;
                if (dx * dx + dy * dy < radiusSq) {
                    damageObject(i, damage);
                }
            }
        }
    }

    /**
     * Nearest active object with any flag in mask, excluding types 9 and 10. bestDistSq starts at
     * 16777215, so -1 comes back only when nothing matches.
     */
    private static int findNearestObject(final int index, final int mask) {
        int best = -1;
        final int x = objects[index][5];
        final int y = objects[index][6];
        bestDistSq = 16777215;
        for (int i = activeHead; i != -1; i = objects[i][4]) {
            if ((objects[i][10] & mask) != 0 && objects[i][0] != 9 && objects[i][0] != 10) {
                final int dx = x - objects[i][5] >> 8;
                final int dy = y - objects[i][6] >> 8;
                int distSq;
                if ((distSq = dx * dx + dy * dy) < bestDistSq) {
                    bestDistSq = distSq;
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * Nearest empty, unoccupied hotspot in the side's half of the table, by squared half-pixel
     * distance. bestDistSq starts at 83886080, which is larger than any distance on the map.
     */
    private static int findHotspot(final int index, final boolean friendly) {
        int best = -1;
        final int x = objects[index][5] >> 8;
        final int y = objects[index][6] >> 8;
        int first;
        if (friendly) {
            first = 0;
        } else {
            first = 8;
        }
        bestDistSq = 83886080;
        for (int i = first; i < first + 8; i++) {
            if (hotspots[i][3] == -1 && (hotspots[i][2] & 1) == 0) {
                final int dx = x - hotspots[i][0];
                final int dy = y - hotspots[i][1];
                int distSq;
                if ((distSq = dx * dx + dy * dy) < bestDistSq) {
                    bestDistSq = distSq;
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * Locks the closest alive enemy with clear line of fire (100 half-pixels, ±64 arc, walls
     * ignored), skipping the current lock, so repeated calls move to a different enemy when one is
     * visible. If none qualifies the old lock stays. The lock timer always restarts.
     */
    private static void acquireNearestTarget() {
        int best = -1;
        int bestDist = 8388607;
        for (int i = activeHead; i != -1; i = objects[i][4]) {
            int dist;
            if (objects[i][0] == 3 && objects[i][2] != 8
                    && (dist = findClearTarget(playerIndex, objects[playerIndex][7], i, 10000, 64, -1)) != -1 && dist < bestDist
                    && i != lockedTarget) {
                best = i;
                bestDist = dist;
            }
        }
        if (best != -1) {
            lockedTarget = best;
        }
        lockTimer = 0;
    }

    /**
     * Returns the closest matching object that passes findClearTarget within a ±5 heading arc, or
     * -1. When none passes, a particle marks the block point left by the last check.
     */
    private static int findBestTarget(final int from, final int heading, final int maxDistSq, final int mask, final int cover) {
        int best = -1;
        int bestDist = 8388607;
        for (int i = activeHead; i != -1; i = objects[i][4]) {
            int dist;
            if ((objects[i][10] & mask) != 0 && objects[i][0] != 9 && objects[i][0] != 10
                    && (dist = findClearTarget(from, heading, i, maxDistSq, 5, cover)) != -1 && dist < bestDist) {
                best = i;
                bestDist = dist;
            }
        }
        if (best == -1 && blockedX != -1) {
            spawnParticle(10, blockedX, blockedY);
        }
        return best;
    }

    /**
     * Returns the squared half-pixel distance from shooter to target, or -1 when the target is too
     * far, outside heading ± arc, or behind cover. blockedX/Y are reset and set only by a cover
     * hit.
     */
    private static int findClearTarget(final int from, final int heading, final int target, final int maxDistSq, final int arc,
            int cover) {
        final int dx = objects[target][5] - objects[from][5] >> 8;
        final int dy = objects[target][6] - objects[from][6] >> 8;
        int x = objects[from][5];
        int y = objects[from][6];
        blockedY = -1;
        blockedX = -1;
        lastDistSq = dx * dx + dy * dy;
        if (lastDistSq > maxDistSq) {
            return -1;
        }
        int angleDiff;
        // The angle difference is wrapped to 0..255, so values within arc of 0 or of 256 pass.
        // Example: heading 250 and angle 2 give 248, inside a 64 arc.
        if ((angleDiff = heading - angleTo(dx, dy) & 0xFF) < 256 - arc && angleDiff > arc) {
            return -1;
        }
        // A cover of -1 becomes 3, and no cell can be at least 3 and below 3, so walls are
        // ignored. Otherwise a target with column 25 set lowers the threshold to 1.
        if (cover == -1) {
            cover = 3;
        } else {
            int targetCover;
            if ((targetCover = 2 - objects[target][25]) < cover) {
                cover = targetCover;
            }
        }
        // Each step is 1/8 of the full delta (half-pixels << 8 is fixed point, so << 5 divides by
        // 8). The walk checks from the shooter's own cell out to 7/8 of the way, never the
        // target's cell.
        final int stepX = dx << 5;
        final int stepY = dy << 5;
        // Walk the line of fire looking for blocking tiles
        for (int step = 0; step < 8; step++) {
            int tile;
            // Blocks when the low nibble is in cover..2. Example: cover 2 blocks only nibble 2,
            // and cover 1 blocks nibbles 1 and 2.
            if ((tile = tileFlags[y >> 12][x >> 12] & 0xF) >= cover && tile < 3) {
                blockedX = x;
                blockedY = y;
                return -1;
            }
            x += stepX;
            y += stepY;
        }
        return lastDistSq;
    }

    /**
     * Moves speed (column 8) toward target. Speeding up adds accel and stops at the target.
     * Slowing subtracts twice accel and is floored at zero rather than at the target, so the next
     * tick may speed up again. Negative targets mirror this.
     */
    private static void approachHeading(final int index, final int target, final int accel) {
        if (objects[index][8] == target) {
            return;
        }
        if (target >= 0) {
            if (objects[index][8] > target) {
                objects[index][8] -= accel << 1;
                if (objects[index][8] < 0) {
                    objects[index][8] = 0;
                    return;
                }
            } else {
                objects[index][8] += accel;
                if (objects[index][8] > target) {
                    objects[index][8] = target;
                    return;
                }
            }
        } else if (objects[index][8] < target) {
            objects[index][8] += accel << 1;
            if (objects[index][8] > 0) {
                objects[index][8] = 0;
                return;
            }
        } else {
            objects[index][8] -= accel;
            if (objects[index][8] < target) {
                objects[index][8] = target;
            }
        }
    }

    /**
     * Moves by sine and cosine of heading times speed, >> 8. x and y are tested separately so
     * objects slide along walls. The leading edge (position ± typeStats radius) is checked against
     * solidTiles, using the old y for x and the new x for y. An edge off the map cancels that
     * axis. Returns true when a wall blocked either axis.
     */
    private static boolean moveObject(final int index, int speed, int heading) {
        final int x = objects[index][5];
        final int y = objects[index][6];
        final int radius = typeStats[objects[index][0]][0] << 8;
        boolean blocked = false;
        if (speed == 0) {
            return false;
        }
        // Negative speed reverses the heading by half a turn and moves forward.
        if (speed < 0) {
            speed = -speed;
            heading = heading + 128 & 0xFF;
        }
        final int velocityX = sine(heading) * speed;
        final int velocityY = cosine(heading) * speed;
        int newX = x + (velocityX >> 8);
        int edgeX;
        if (velocityX > 0) {
            if ((edgeX = newX + radius) >= 65536) {
                newX = edgeX = objects[index][5];
            }
        } else if ((edgeX = newX - radius) < 0) {
            newX = edgeX = objects[index][5];
        }
        if (solidTiles[y >> 12][edgeX >> 12]) {
            newX = objects[index][5];
            blocked = true;
        }
        int newY = y + (velocityY >> 8);
        int edgeY;
        if (velocityY > 0) {
            if ((edgeY = newY + radius) >= 524288) {
                newY = edgeY = objects[index][6];
            }
        } else if ((edgeY = newY - radius) < 0) {
            newY = edgeY = objects[index][6];
        }
        if (solidTiles[edgeY >> 12][newX >> 12]) {
            newY = objects[index][6];
            blocked = true;
        }
        final int movedX = newX - objects[index][5];
        final int movedY = newY - objects[index][6];
        // Flag 0x200000 marks moves under 64 fixed units (1/8 pixel) on both axes. Callers read it
        // as stuck.
        if (movedX > -64 && movedX < 64 && movedY > -64 && movedY < 64) {
            objects[index][10] |= 0x200000;
        } else {
            objects[index][10] &= ~0x200000;
        }
        objects[index][5] = newX;
        objects[index][6] = newY;
        return blocked;
    }

    /**
     * Turns current a 1/2^shift fraction of the way toward target on the 256-step circle, taking
     * the short way, and snaps within 2^shift. Example: current 250, target 10, shift 2: diff 240
     * is over 128, so target becomes 266 and the result is 250 - 62 + 66 = 254.
     */
    private static int turnToward(final int current, int target, final int shift) {
        final int diff = current - target;
        final int tolerance = 1 << shift;
        if (diff >= -tolerance && diff <= tolerance) {
            return target;
        }
        if (diff > 128) {
            target += 256;
        }
        if (diff < -128) {
            target -= 256;
        }
        return current - (current >> shift) + (target >> shift) & 0xFF;
    }

    /**
     * Checks each pair of active objects, skipping those flagged 0x400, for overlap of the square
     * formed by their summed radii. Each pair is ordered by type so the lower type is handled
     * first. Player contacts, shot hits and crushing are applied before solid objects are pushed
     * apart.
     */
    private static void resolveCollisions() {
        int first = activeHead;
        while (first != -1) {
            if ((objects[first][10] & 0x400) != 0) {
                first = objects[first][4];
                continue;
            }
            int second = objects[first][4];
            while (second != -1) {
                if ((objects[second][10] & 0x400) != 0) {
                    second = objects[second][4];
                    continue;
                }
                final int reach = typeStats[objects[first][0]][0] + typeStats[objects[second][0]][0] << 8;
                int dx;
                int dy;
                if ((dx = objects[first][5] - objects[second][5]) > -reach && dx < reach
                        && (dy = objects[first][6] - objects[second][6]) > -reach && dy < reach) {
                    int lower;
                    int upper;
                    if (objects[first][0] < objects[second][0]) {
                        lower = first;
                        upper = second;
                    } else {
                        lower = second;
                        upper = first;
                    }
                    // Player contacts: friendly soldiers are ignored entirely, enemies raise an
                    // alert, type 5 restores 32 health up to the maximum with a flash, and
                    // anything flagged 0x100 shows a type-22 marker.
                    if (objects[lower][0] == 1) {
                        switch (objects[upper][0]) {
                            case 2:
                                second = objects[second][4];
                                continue;
                            case 3:
                                alertTimer = 40;
                                break;
                            case 5:
                                if (objects[playerIndex][12] < typeStats[1][1]) {
                                    objects[playerIndex][12] += 32;
                                    if (objects[playerIndex][12] > typeStats[1][1]) {
                                        objects[playerIndex][12] = typeStats[1][1];
                                    }
                                }
                                hitFlashTimer = 12;
                                break;
                            default:
                                break;
                        }
                        if ((objects[upper][10] & 0x100) != 0) {
                            showBanner(upper, 22);
                        }
                    }
                    // Soldiers of the same side pass through each other.
                    if (objects[lower][0] == 2 && objects[upper][0] == 2 || objects[lower][0] == 3 && objects[upper][0] == 3) {
                        second = objects[second][4];
                        continue;
                    }
                    // A type-10 shot explodes on touching anything sharing any of its flag bits.
                    // The blast mask comes from the pair's first object.
                    if (objects[lower][0] == 10 && (objects[lower][10] & objects[upper][10]) != 0) {
                        objects[lower][10] |= 1;
                        explodeAt(objects[lower][5], objects[lower][6], objects[first][10] & 0xC0);
                        second = objects[second][4];
                        continue;
                    }
                    if (objects[upper][0] == 10 && (objects[lower][10] & objects[upper][10]) != 0) {
                        objects[upper][10] |= 1;
                        explodeAt(objects[upper][5], objects[upper][6], objects[first][10] & 0xC0);
                        second = objects[second][4];
                        continue;
                    }
                    // Types 14 and 15 deal 50 damage to the player or a soldier they touch, every
                    // tick of contact.
                    if ((objects[upper][0] == 14 || objects[upper][0] == 15)
                            && (objects[lower][0] == 1 || objects[lower][0] == 2 || objects[lower][0] == 3)) {
                        damageObject(lower, 50);
                    }
                    // Both must be flagged 0x800 to push. Flag 0x1000 keeps an object fixed while
                    // the other moves.
                    if ((objects[lower][10] & objects[upper][10] & 0x800) != 0) {
                        int midX;
                        int midY;
                        int separation = -1;
                        int previous;
                        // Push both solid objects apart until they no longer overlap or can move no further
                        do {
                            // Each pass pushes every movable object away from the midpoint by its
                            // offset >> typeStats shift, without entering solid cells. The loop
                            // stops once the approximate gap reaches reach or stops growing, so
                            // stuck pairs end.
                            previous = separation;
                            final int lowerX = objects[lower][5];
                            final int lowerY = objects[lower][6];
                            final int upperX = objects[upper][5];
                            final int upperY = objects[upper][6];
                            midX = lowerX + upperX >> 1;
                            midY = lowerY + upperY >> 1;
                            if ((objects[lower][10] & 0x1000) == 0) {
                                final int shift = typeStats[objects[lower][0]][2];
                                int pushX;
                                if ((pushX = lowerX + (lowerX - midX >> shift)) < 0) {
                                    pushX = 0;
                                }
                                if (pushX >= 65536) {
                                    pushX = 65535;
                                }
                                if (solidTiles[lowerY >> 12][pushX >> 12]) {
                                    pushX = lowerX;
                                }
                                int pushY;
                                if ((pushY = lowerY + (lowerY - midY >> shift)) < 0) {
                                    pushY = 0;
                                }
                                if (pushY >= 524288) {
                                    pushY = 524287;
                                }
                                if (solidTiles[pushY >> 12][pushX >> 12]) {
                                    pushY = lowerY;
                                }
                                objects[lower][5] = pushX;
                                objects[lower][6] = pushY;
                            }
                            if ((objects[upper][10] & 0x1000) == 0) {
                                final int shift = typeStats[objects[upper][0]][2];
                                int pushX;
                                if ((pushX = upperX + (upperX - midX >> shift)) < 0) {
                                    pushX = 0;
                                }
                                if (pushX >= 65536) {
                                    pushX = 65535;
                                }
                                if (solidTiles[upperY >> 12][pushX >> 12]) {
                                    pushX = upperX;
                                }
                                int pushY;
                                if ((pushY = upperY + (upperY - midY >> shift)) < 0) {
                                    pushY = 0;
                                }
                                if (pushY >= 524288) {
                                    pushY = 524287;
                                }
                                if (solidTiles[pushY >> 12][pushX >> 12]) {
                                    pushY = upperY;
                                }
                                objects[upper][5] = pushX;
                                objects[upper][6] = pushY;
                            }
                            int gapX;
                            if ((gapX = objects[lower][5] - objects[upper][5]) < 0) {
                                gapX = -gapX;
                            }
                            int gapY;
                            if ((gapY = objects[lower][6] - objects[upper][6]) < 0) {
                                gapY = -gapY;
                            }
                            // Approximate distance: the larger axis plus a quarter of the smaller.
                            // Example: gaps 400 and 100 give 425.
                            if (gapX > gapY) {
                                separation = gapX + (gapY >> 2);
                            } else {
                                separation = gapY + (gapX >> 2);
                            }
                        } while (separation < reach && separation > previous);
                        // Flag 0x400000 stores a quarter of the final offset from the midpoint in
                        // columns 17 and 18.
                        if ((objects[lower][10] & 0x400000) != 0) {
                            objects[lower][17] = objects[lower][5] - midX >> 2;
                            objects[lower][18] = objects[lower][6] - midY >> 2;
                        }
                        if ((objects[upper][10] & 0x400000) != 0) {
                            objects[upper][17] = objects[upper][5] - midX >> 2;
                            objects[upper][18] = objects[upper][6] - midY >> 2;
                        }
                    }
                }
                second = objects[second][4];
            }
            first = objects[first][4];
        }
    }

    /**
     * Ignores rows already flagged for removal. Damage halves for an object at a hotspot and loses
     * a quarter when column 25 is 1. Example: 80 becomes 40, then 30. Health at or below zero sets
     * 0x1000000 for any type, and the per-type handling below decides the outcome.
     */
    private static void damageObject(final int index, int damage) {
        if ((objects[index][10] & 1) != 0) {
            return;
        }
        if (objects[index][15] != -1) {
            damage >>= 1;
        }
        if (objects[index][25] == 1) {
            damage -= damage >> 2;
        }
        objects[index][12] -= damage;
        if (objects[index][12] <= 0) {
            objects[index][10] |= 0x1000000;
        }
        alertTimer = 40;
        switch (objects[index][0]) {
            case 1:
                // A dying player takes no further damage. The bit 2 of CODII.cheatMatched refund
                // also happens before the death check, so the player can't die with it set.
                if (objects[index][2] == 8) {
                    objects[index][12] += damage;
                    return;
                }
                hitFlashTimer = 6;
                spawnParticle(9, objects[index][5], objects[index][6] - 4608);
                if ((CODII.cheatMatched & 2) != 0) {
                    objects[index][12] += damage;
                }
                if (objects[index][12] <= 0) {
                    deactivateObject(index);
                    return;
                }
                break;
            // Types 13 and 20 are replaced by a blast when health runs out.
            case 13:
            case 20:
                if (objects[index][12] <= 0) {
                    objects[index][10] |= 1;
                    spawnObject(11, objects[index][5], objects[index][6] + 2560);
                    return;
                }
                break;
            // Types 14, 15 and 18 enter their state-2 countdown instead of dying at once.
            case 14:
            case 15:
            case 18:
                if (objects[index][2] < 2 && objects[index][12] <= 0) {
                    objects[index][2] = 2;
                    return;
                }
                break;
            default:
                if (objects[index][12] <= 0) {
                    // Other non-soldiers explode. Soldiers not already dying start dying. A
                    // surviving hit shows particle 9 and sets 0x4000 for one hit-pose frame.
                    if (objects[index][0] != 2 && objects[index][0] != 3) {
                        objects[index][10] |= 1;
                        spawnObject(11, objects[index][5], objects[index][6]);
                        return;
                    }
                    if (objects[index][2] != 8) {
                        deactivateObject(index);
                        return;
                    }
                    break;
                }
                spawnParticle(9, objects[index][5], objects[index][6] - 4608);
                objects[index][10] |= 0x4000;
                break;
        }
    }

    /**
     * Draws every bucketed object from band 0 to 63 at its shaken screen position. Anchor 65792
     * means centred horizontally and bottom-aligned in drawSpriteFrame's terms, and 65793 adds
     * mirroring. One-frame flags such as the hit pose and muzzle flash are cleared once drawn.
     */
    private static void drawObjects() {
        final int viewX = cameraX - (shakeX >> 1);
        final int viewY = cameraY - (shakeY >> 1);
        for (int bucket = 0; bucket < 64; bucket++) {
            for (int index = sortHeads[bucket]; index != -1; index = objects[index][16]) {
                int x = (objects[index][5] >> 9) - viewX;
                int y = (objects[index][6] >> 9) - viewY;
                int anchor;
                if ((objects[index][10] & 0x20) != 0) {
                    anchor = 65793;
                } else {
                    anchor = 65792;
                }
                resetClip();
                switch (objects[index][0]) {
                    case 1:
                    case 2:
                    case 3: {
                        // Rounds the heading to the nearest of eight directions: +16 then >> 5.
                        // Example: 100 gives 3.
                        final int direction = objects[index][7] + 16 >> 5 & 7;
                        boolean enemy;
                        if (objects[index][0] == 3) {
                            enemy = true;
                        } else {
                            enemy = false;
                        }
                        // The hit pose uses the last column of sheet 35 or 36, lifted a pixel.
                        if ((objects[index][10] & 0x4000) != 0) {
                            if (objects[index][25] == 0) {
                                drawSoldier(35, enemy, x, y - 1, 2, 8, direction);
                            } else {
                                drawSoldier(36, enemy, x, y - 1, 2, 6, direction);
                            }
                            objects[index][10] &= ~0x4000;
                            break;
                        }
                        // Terrain 4 uses sheet 36, row 0, animated only while walking.
                        if (objects[index][13] == 4) {
                            if ((objects[index][10] & 0x2000) == 0) {
                                drawSoldier(36, enemy, x, y, 0, 6, 0);
                                break;
                            }
                            drawSoldier(36, enemy, x, y, frame % 6, 6, 0);
                            break;
                        }
                        // Death frames follow column 9, capped at 7, lifted by deathBob.
                        if (objects[index][2] == 8) {
                            int deathFrame;
                            if ((deathFrame = objects[index][9]) > 7) {
                                deathFrame = 7;
                            }
                            drawSoldier(38, enemy, x, y - deathBob[deathFrame], deathFrame, 7, 0);
                        } else if (objects[index][2] == 6) {
                            drawSoldier(37, enemy, x, y, animFrames[(frame >> 2) + index & 0x1F], 7, 0);
                        } else if ((objects[index][10] & 0x2000) == 0) {
                            switch (objects[index][25]) {
                                case 0:
                                    drawSoldier(35, enemy, x, y, 1, 8, direction);
                                    break;
                                case 1:
                                    drawSoldier(36, enemy, x, y, 0, 6, direction);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (objects[index][25]) {
                                case 0:
                                    drawSoldier(35, enemy, x, y, frame & 7, 8, direction);
                                    break;
                                case 1:
                                    drawSoldier(36, enemy, x, y, frame % 6, 6, direction);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The muzzle flash is drawn from a point up the body. With column 25 set
                        // that point sits 4 pixels lower.
                        if ((objects[index][10] & 0x20000) != 0) {
                            objects[index][10] &= ~0x20000;
                            drawMuzzleFlash(index, x + 1, y - 16 + (objects[index][25] << 2));
                        }
                        // Lock-on brackets: four corner cells of sprite 13 pushed out by a pulse
                        // of 0, 1, 2, 1.
                        if (index == lockedTarget) {
                            y -= 8;
                            x++;
                            int pulse;
                            if ((pulse = frame >> 1 & 3) == 3) {
                                pulse = 1;
                            }
                            drawSpriteFrame(13, x - pulse - 3, y - pulse - 3, 0, 0, 98304);
                            drawSpriteFrame(13, x + pulse + 3, y - pulse - 3, 1, 0, 65536);
                            drawSpriteFrame(13, x - pulse - 3, y + pulse + 3, 0, 1, 32768);
                            drawSpriteFrame(13, x + pulse + 3, y + pulse + 3, 1, 1, 0);
                        }
                        if (debugView) {
                            drawMessage("" + objects[index][2] + "," + objects[index][3], x, y + 3);
                            resetClip();
                            if (objects[index][15] != -1) {
                                if (objects[index][15] < 8) {
                                    graphics.setColor(65280);
                                } else {
                                    graphics.setColor(16711680);
                                }
                                graphics.drawLine(x, y, hotspots[objects[index][15]][0] - cameraX,
                                        hotspots[objects[index][15]][1] - cameraY);
                            }
                        }
                        break;
                    }
                    // Type 6 bobs up to 1/16 of the sine scale over 16 frames, and its shadow
                    // narrows as it rises. Drawing it hides the weapon HUD for this frame.
                    case 6: {
                        int bob;
                        if ((bob = sine((frame & 0xF) << 4) >> 4) < 0) {
                            bob = -bob;
                        }
                        graphics.setColor(2105376);
                        graphics.fillRect(x - 4 + (bob >> 2), y, 8 - (bob >> 1), 2);
                        PngSprite.drawFrame(graphics, CODII.sprites[14], x - 9, y - 30 - bob, 0);
                        playerFlags |= 0x20;
                        break;
                    }
                    case 7:
                        drawSpriteFrame(22, x, y, objects[index][9] >> 1, 0, 65792);
                        break;
                    case 8:
                        drawSpriteFrame(debrisSprites[objects[index][1]], x, y - objects[index][9], objects[index][9] >> 1, 0, 65792);
                        break;
                    // Type 9 draws a shadow dot at its ground position and the body lifted 18
                    // pixels plus a sine arc of its flight counter.
                    case 9:
                        graphics.setColor(0);
                        graphics.fillRect(x, y, 2, 2);
                        y -= 18 + (sine(objects[index][9] << 3) >> 3);
                        graphics.setColor(13684944);
                        graphics.fillRect(x - 1, y - 1, 3, 4);
                        graphics.setColor(6316128);
                        graphics.fillRect(x, y, 2, 3);
                        break;
                    case 10:
                        break;
                    case 13:
                        PngSprite.drawFrame(graphics, CODII.sprites[104], x, y, 768);
                        break;
                    case 14:
                        PngSprite.drawFrame(graphics, CODII.sprites[102], x, y, 768);
                        if ((objects[index][10] & 0x20000) != 0) {
                            objects[index][10] &= ~0x20000;
                            y += 3;
                        }
                        drawSpriteFrame(103, x, y - 10, objects[index][9], 0, 768);
                        break;
                    case 15:
                        PngSprite.drawFrame(graphics, CODII.sprites[105], x, y - 6, 768);
                        if ((objects[index][10] & 0x20000) != 0) {
                            objects[index][10] &= ~0x20000;
                            y -= 3;
                        }
                        drawSpriteFrame(106, x, y, objects[index][9], 0, 768);
                        break;
                    case 18:
                        PngSprite.drawFrame(graphics, CODII.sprites[77], x, y + 10, 768);
                        drawSpriteFrame(76, x, y, objects[index][9], 0, 768);
                        break;
                    case 20:
                        if ((objects[index][10] & 0x20000) != 0) {
                            objects[index][10] &= ~0x20000;
                            y -= 4;
                        }
                        PngSprite.drawFrame(graphics, CODII.sprites[75], x, y - 5, 768);
                        break;
                    // Type 21 flashes a targeting reticle until tick 50, then draws nothing while
                    // its blasts play out.
                    case 21:
                        if (objects[index][9] < 50) {
                            if ((frame & 2) != 0) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(16711680);
                            }
                            drawCircle(x, y, 48, 32, false);
                            drawCircle(x, y, 24, 16, false);
                            graphics.fillRect(x, y - 18, 1, 36);
                            graphics.fillRect(x - 26, y, 52, 1);
                        }
                        break;
                    case 22:
                        if (objects[index][9] >= 30) {
                            drawSpriteFrame(21, x, y, frame & 1, 0, 768);
                            break;
                        }
                        drawSpriteFrame(21, x, y, frame >> 1 & 1, 0, 768);
                        break;
                    case 56:
                        PngSprite.drawFrame(graphics, CODII.sprites[85], x, y, 65792);
                        PngSprite.drawFrame(graphics, CODII.sprites[86], x, y + 50, 65792);
                        break;
                    default: {
                        short sprite;
                        // Types without their own case use spriteIds[type * 2], and -1 draws
                        // nothing.
                        if ((sprite = spriteIds[objects[index][0] << 1]) != -1) {
                            PngSprite.drawFrame(graphics, CODII.sprites[sprite], x, y, anchor);
                        }
                        break;
                    }
                }
                if (debugView) {
                    resetClip();
                    graphics.setColor(16777215);
                    graphics.drawRect(x, y - 3, 0, 6);
                    graphics.drawRect(x - 3, y, 6, 0);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a short yellow line at a random distance of 20..83 along the firing heading, with
     * vertical parts scaled by 3/4, plus a three-frame flash from sprite 25. The flash row follows
     * the facing, mirrored for facings past 4.
     */
    private static void drawMuzzleFlash(final int index, final int x, final int y) {
        final int length = (noiseTable[noiseIndex++ & 0xFF] & 0x3F) + 20;
        final int heading = objects[index][24];
        final int facing = objects[index][7] >> 5;
        final int dirX = sine(heading);
        final int cos = cosine(heading);
        final int dirY = (cos >> 1) + (cos >> 2);
        final int startX = dirX * length >> 9;
        final int startY = dirY * length >> 9;
        final int tipX = dirX >> 4;
        final int tipY = dirY >> 4;
        resetClip();
        graphics.setColor(16776960);
        graphics.drawLine(x + startX, y + startY, x + startX + tipX, y + startY + tipY);
        final int sin2 = sine(heading);
        final int offsetX = (sin2 >> 5) + (sin2 >> 6);
        final int cos2 = cosine(heading);
        final int offsetY = (cos2 >> 5) + (cos2 >> 6);
        if (facing > 4) {
            drawSpriteFrame(25, x + offsetX, y + offsetY, frame % 3, 8 - facing, 769);
            return;
        }
        drawSpriteFrame(25, x + offsetX, y + offsetY, frame % 3, facing, 768);
    }

    /**
     * Outlined or filled ellipse centred on x,y.
     */
    private static void drawCircle(final int x, final int y, final int width, final int height, final boolean filled) {
        if (filled) {
            graphics.fillArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
            return;
        }
        graphics.drawArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
    }

    private static void drawSoldier(final int baseSprite, final boolean enemy, final int x, final int y, final int column,
            final int columns, final int direction) {
        // Base sprites 35..38 are offsets into the side's sheet set.
        int sprite;
        if (enemy) {
            sprite = baseSprite - 35 + enemySprite;
        } else {
            sprite = baseSprite - 35 + friendlySprite;
        }
        // Directions past 4 reuse the mirrored frames
        if (direction > 4) {
            drawSpriteFrame(sprite, x, y, columns - 1 - column, 8 - direction, 65793);
            return;
        }
        drawSpriteFrame(sprite, x, y, column, direction, 65792);
    }

    /**
     * Gridded sprites draw cell row * columns + column through drawCell. Other sprites are sheets:
     * the frame is exposed by clipping to a frame-sized rectangle and drawing the whole image
     * shifted by the frame's offset. Flags 0x100/0x8000 move x left by half or a full width, and
     * 0x200/0x10000 move y up by half or a full height. Frames more than one frame size off screen
     * are skipped. Missing sprites are ignored.
     */
    static void drawSpriteFrame(final int spriteIndex, int x, int y, final int column, final int row, final int flags) {
        if (CODII.sprites[spriteIndex] == null) {
            return;
        }
        if (CODII.sprites[spriteIndex].gridded > 0) {
            final int cell = row * CODII.sprites[spriteIndex].columns + column;
            CODII.sprites[spriteIndex].drawCell(graphics, cell, x, y, flags);
            return;
        }
        final short width = CODII.sprites[spriteIndex].width;
        final short height = CODII.sprites[spriteIndex].height;
        if (flags != 0) {
            if ((flags & 0x100) != 0) {
                x -= width >> 1;
            } else if ((flags & 0x8000) != 0) {
                x -= width;
            }
            if ((flags & 0x200) != 0) {
                y -= height >> 1;
            } else if ((flags & 0x10000) != 0) {
                y -= height;
            }
        }
        if (x >= -width && x <= screenWidth + width && y >= -height && y <= screenHeight + height) {
            final int offsetX = column * width;
            final int offsetY = row * height;
            // A frame partly above the screen gets a clip starting at 0, shortened by the
            // overhang.
            if (y < 0) {
                graphics.setClip(x, 0, width, height + y);
            } else {
                graphics.setClip(x, y, width, height);
            }
            // Mirrored frames are placed so the chosen column lands in the clip after the image is
            // flipped.
            if ((flags & 1) != 0) {
                graphics.setClip(x, y, width, height);
                graphics.clipRect(x, y, width, height);
                CODII.sprites[spriteIndex].drawAt(graphics, x + width + offsetX - CODII.sprites[spriteIndex].width, y - offsetY, flags);
                return;
            }
            CODII.sprites[spriteIndex].drawAt(graphics, x - offsetX, y - offsetY, flags);
        }
    }

    /**
     * Writes the next record of the 32-record ring, overwriting the oldest, and sets type, life
     * and position. Types 0 and 7..10 also get a random direction 0..7. Life is 16 by default, 20
     * for types 1..3, 16..23 with a small x jitter for type 4, and 999 for types 5 and 6, which
     * end when they fall off screen.
     */
    private static void spawnParticle(final int type, int x, final int y) {
        int life = 16;
        switch (type) {
            case 0:
                effects[effectIndex + 4] = noiseTable[noiseIndex++ & 0xFF] & 7;
                break;
            case 1:
            case 2:
            case 3:
                life = 20;
                break;
            case 4:
                x += (noiseTable[noiseIndex++ & 0xFF] & 7) - 3 << 8;
                life = 16 + (noiseTable[noiseIndex++ & 0xFF] & 7);
                break;
            case 5:
            case 6:
                life = 999;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                effects[effectIndex + 4] = noiseTable[noiseIndex++ & 0xFF] & 7;
                break;
            default:
                break;
        }
        effects[effectIndex] = type;
        effects[effectIndex + 1] = life;
        effects[effectIndex + 2] = x;
        effects[effectIndex + 3] = y;
        // The step is 8 ints, and the mask keeps the index inside the 256-int array.
        effectIndex = effectIndex + 8 & 0xFF;
    }

    /**
     * Walks all 32 records starting at the oldest, drawing and moving those with life left, then
     * takes one from each life. Positions are fixed point, drawn at >> 9 minus the camera.
     */
    private static void updateParticles() {
        int slot = effectIndex;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 32; i++) {
            if (effects[slot + 1] > 0) {
                final int x = (effects[slot + 2] >> 9) - cameraX;
                final int y = (effects[slot + 3] >> 9) - cameraY;
                graphics.setColor(particleColors[effects[slot]]);
                switch (effects[slot]) {
                    case 0: {
                        graphics.fillRect(x, y, 1, 1);
                        final int direction = effects[slot + 4] & 7;
                        effects[slot + 2] += dirDx[direction];
                        // Type 0 steps in its direction, and a downward pull of (18 - life) << 6
                        // grows as life runs out, so the particle arcs down.
                        effects[slot + 3] += (dirDx[direction + 2] << 1) + (18 - effects[slot + 1] << 6);
                        break;
                    }
                    // Types 1..3 rise 2 pixels per tick and shrink as life drops (size life >> 3).
                    case 1:
                    case 2:
                    case 3:
                        graphics.fillRect(x, y, effects[slot + 1] >> 3, effects[slot + 1] >> 3);
                        effects[slot + 3] -= 1024;
                        break;
                    case 4:
                        if (effects[slot + 1] > 8) {
                            graphics.fillRect(x, y, 2, 2);
                        } else {
                            graphics.fillRect(x, y, 1, 1);
                        }
                        effects[slot + 3] -= 128;
                        break;
                    // Types 5 and 6 fall 12 pixels and drift 1 pixel left per tick, shifting x by
                    // screenWidth << 8 fixed units when leaving either side. Passing the bottom
                    // edge sets life to 1, so the record ends this tick.
                    case 5:
                    case 6:
                        graphics.fillRect(x, y, 1, 8);
                        effects[slot + 2] -= 512;
                        effects[slot + 3] += 6144;
                        if (x < 0) {
                            effects[slot + 2] += screenWidth << 8;
                        }
                        if (x > screenWidth) {
                            effects[slot + 2] -= screenWidth << 8;
                        }
                        if (y > screenHeight) {
                            effects[slot + 1] = 1;
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        if (effects[slot + 1] > 8) {
                            graphics.fillRect(x, y, 2, 2);
                        } else {
                            graphics.fillRect(x, y, 1, 1);
                        }
                        final int direction = effects[slot + 4] & 7;
                        effects[slot + 2] += dirDx[direction] << 1;
                        // Type 7 uses 18 instead of 16 in the pull, so it falls faster than types
                        // 8..10.
                        if (effects[slot] == 7) {
                            effects[slot + 3] += (dirDx[direction + 2] << 1) + (18 - effects[slot + 1] << 7);
                            break;
                        }
                        effects[slot + 3] += (dirDx[direction + 2] << 1) + (16 - effects[slot + 1] << 7);
                        break;
                    }
                    default:
                        break;
                }
                effects[slot + 1]--;
            }
            slot = slot + 8 & 0xFF;
        }
    }

    /**
     * Ambient effects around the view, in half-pixels: viewX/viewY are the camera doubled, and a
     * signed noise byte plus 128 gives a 0..255 offset. Rain runs whenever its bit is set. Blasts,
     * debris and drifting objects need gameState 0 and no debug view.
     */
    private static void spawnRandomEvents() {
        final int viewX = cameraX << 1;
        final int viewY = cameraY << 1;
        if ((spawnFlags & 1) != 0) {
            spawnParticle(5 + (noiseTable[noiseIndex++ & 0xFF] & 1), viewX + noiseTable[noiseIndex++ & 0xFF] + 128 << 8, viewY << 8);
        }
        if (gameState == 0 && !debugView) {
            // A blast on about one frame in four, only on open cells whose terrain isn't 1. It
            // starts a short shake.
            if ((spawnFlags & 2) != 0 && (frame & 3) == (noiseTable[noiseIndex++ & 0xFF] & 3)) {
                final int x = viewX + noiseTable[noiseIndex++ & 0xFF] + 128;
                final int y = viewY + noiseTable[noiseIndex++ & 0xFF] + 128;
                // Half-pixels >> 4 give the tile row and column.
                if (x >= 0 && x < 256 && y >= 0 && y < 2048 && !solidTiles[y >> 4][x >> 4] && tileFlags[y >> 4][x >> 4] >> 4 != 1) {
                    shakeTimer = 6;
                    spawnObject(7, x << 8, y << 8);
                }
            }
            if ((spawnFlags & 0x10) != 0 && (noiseTable[noiseIndex++ & 0xFF] & 3) == 1) {
                final int x = viewX + noiseTable[noiseIndex++ & 0xFF] + 128;
                final int y = viewY + noiseTable[noiseIndex++ & 0xFF] + 128;
                if (x >= 0 && x < 256 && y >= 0 && y < 2048) {
                    final short debris = spawnObject(8, x << 8, y << 8);
                    objects[debris][1] = 1;
                }
            }
            if ((spawnFlags & 0x20) != 0 && (noiseTable[noiseIndex++ & 0xFF] & 3) == 1) {
                final int x = viewX + noiseTable[noiseIndex++ & 0xFF] + 128;
                final int y = viewY + noiseTable[noiseIndex++ & 0xFF] + 128;
                if (x >= 0 && x < 256 && y >= 0 && y < 2048) {
                    spawnObject(8, x << 8, y << 8);
                }
            }
            // Every 16 frames a type-56 object starts 25 pixels past the right edge at a random
            // depth below the view.
            if ((spawnFlags & 0xC) != 0 && (frame & 0xF) == 1) {
                spawnObject(56, viewX + (screenWidth << 1) + 50 << 8, viewY + screenHeight + (noiseTable[noiseIndex++ & 0xFF] << 1) << 8);
            }
        }
    }

    /**
     * Cells arrive in row-major order, 16 per row. Graphics bytes are stored as signed values. For
     * flag cells, a low nibble of 0..2 also marks the cell solid, matching script opcode 129.
     */
    private static void storeTile(final int value) {
        final int column = tileCount % 16;
        int row;
        // The first 128 rows hold graphics, the next 128 the collision flags
        if ((row = (tileCount - column) / 16) < 128) {
            tileIds[row][column] = PngSprite.toSignedByte(value);
        } else {
            row -= 128;
            tileFlags[row][column] = PngSprite.toSignedByte(value);
            if ((value & 0xF) <= 2) {
                solidTiles[row][column] = true;
            } else {
                solidTiles[row][column] = false;
            }
        }
        tileCount++;
    }

    /**
     * /dat starts with a two-byte little-endian offset per slot. The decoder skips to the slot's
     * entry, reads it, skips to that offset and decodes until the end marker. Any exception
     * returns with the map filled as far as decoding got.
     */
    private static void loadMap() {
        tileCount = 0;
        try {
            final InputStream input = game.getClass().getResourceAsStream("/dat");
            final DataInputStream stream = new DataInputStream(input);
            // Skipping counts from the start of the stream, so after the two offset bytes the
            // remaining skip is offset minus the bytes already consumed.
            int position = MenuScreen.selectedSlot << 1;
            stream.skip(position);
            final int offset = stream.read() + (stream.read() << 8);
            position += 2;
            stream.skip(offset - position);
            boolean done = false;
            // Run-length decoding: 127 ends, above 127 is a literal run, below is a repeat
            do {
                int count;
                // Example: 133 copies the next 6 bytes, while 3 followed by 0x41 stores 0x41 five
                // times.
                if ((count = stream.read()) == 127) {
                    done = true;
                } else if (count > 127) {
                    count -= 127;
                    do {
                        storeTile(stream.read());
                    } while (--count > 0);
                } else {
                    count += 2;
                    final int value = stream.read();
                    do {
                        storeTile(value);
                    } while (--count > 0);
                }
            } while (!done);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Points the interpreter at a new script and clears every wait, trigger, event and pending
     * message, so nothing carries over from the previous level.
     */
    private static void startScript(final short[] commands) {
        script = commands;
        scriptLength = (short) script.length;
        scriptPos = 0;
        scriptGroup = 0;
        scriptWait = 0;
        eventFlags = 0;
        waitTimer = 0;
        triggerHighY = -1;
        triggerLowY = -1;
        pendingMessage = -1;
        visibleCount = 0;
        visibleLimit = 0;
        System.out.println("=== Start Script ===");
        scriptCompiled = false;
    }

    /**
     * Executes commands until the end or until one sets scriptWait. Each tick the wait clears once
     * any bit it names is raised, and eventFlags is zeroed on exit, so each event counts for one
     * call. Bits raised later in the tick (triggers in updateObjects, 0x20 in updateCamera)
     * survive until the next call.
     */
    private static void runScript() {
        if (waitTimer > 0) {
            waitTimer--;
            if (waitTimer == 0) {
                eventFlags |= 1;
            }
        }
        if ((eventFlags & scriptWait) != 0) {
            scriptWait = 0;
        }
        if (stopMusicWhenCameraStops & (eventFlags & 0x20) != 0) {
            stopMusicWhenCameraStops = false;
            SoundPlayer.stopMusic();
        }
        while (scriptPos < scriptLength && scriptWait == 0) {
            short op;
            // Opcodes below 87 spawn an object of that type
            if ((op = script[scriptPos++]) < 87) {
                // Spawn operands are half-pixels, shifted into fixed point, and the new object
                // joins the current group.
                currentObject = spawnObject(op, script[scriptPos++] << 8, script[scriptPos++] << 8);
                objects[currentObject][19] = scriptGroup;
                continue;
            }
            switch (op - 100) {
                // Sets variant, heading and state of the current object, where -1 keeps a value.
                // Objects whose health has run out are left alone.
                case 0: {
                    final short kind = script[scriptPos++];
                    final short heading = script[scriptPos++];
                    final short state = script[scriptPos++];
                    if ((objects[currentObject][10] & 0x1000000) != 0) {
                        continue;
                    }
                    if (kind != -1) {
                        objects[currentObject][1] = kind;
                    }
                    if (heading != -1) {
                        objects[currentObject][7] = heading;
                    }
                    if (state != -1) {
                        objects[currentObject][2] = state;
                    }
                    continue;
                }
                case 1:
                    scriptGroup = script[scriptPos++];
                    continue;
                // Starts a countdown without waiting. A later wait on bit 1 catches its expiry.
                case 2:
                    waitTimer = script[scriptPos++];
                    continue;
                case 3:
                    playerFlags |= script[scriptPos++];
                    continue;
                case 4:
                    playerFlags &= ~script[scriptPos++];
                    continue;
                case 5:
                    objects[currentObject][10] |= script[scriptPos++];
                    continue;
                case 6:
                    objects[currentObject][10] &= ~script[scriptPos++];
                    continue;
                // Waits on any given bits, clearing them first so an event from earlier this tick
                // can't end the wait immediately.
                case 7:
                    scriptWait = script[scriptPos++];
                    eventFlags &= ~scriptWait;
                    continue;
                // Timed wait. Example: operand 30 resumes on the 30th following tick.
                case 8:
                    waitTimer = script[scriptPos++];
                    scriptWait = 1;
                    continue;
                // Waits until the player's y reaches the threshold or above.
                case 9:
                    triggerHighY = script[scriptPos++];
                    scriptWait = 8;
                    continue;
                case 10:
                    shakeTimer = script[scriptPos++];
                    continue;
                // Opens a blocking message. gameState 2 freezes objects, and bit 4, set on
                // dismissal, resumes the script.
                case 11:
                    messageLines = script[scriptPos++];
                    messageId = script[scriptPos++];
                    messageStartMillis = System.currentTimeMillis();
                    prepareMessage();
                    previousState = gameState;
                    gameState = 2;
                    GameScreen.showMessage(CODII.getString(10), "", -1, themeColor);
                    scriptWait = 4;
                    continue;
                // Shows centred text without pausing. When bit 0x10 of CODII.cheatMatched is set,
                // the rest of the script is compacted.
                case 12:
                    pendingMessage = script[scriptPos++];
                    if ((CODII.cheatMatched & 0x10) != 0) {
                        compactScript();
                    }
                    continue;
                case 13:
                    triggerHighY = script[scriptPos++];
                    continue;
                case 14:
                    focusX = script[scriptPos++];
                    focusY = script[scriptPos++];
                    continue;
                case 15:
                    CODII.campaignStarted = false;
                    MenuScreen.setScreen(14, 0);
                    CODII.gameState = 5;
                    levelResult = 2;
                    continue;
                case 16:
                    CODII.campaignStarted = false;
                    MenuScreen.setScreen(14, 0);
                    CODII.gameState = 5;
                    levelResult = 1;
                    continue;
                // Sets the game state directly. A return to 0 stops the music the next time the
                // camera holds still.
                case 17:
                    gameState = script[scriptPos++];
                    if (gameState == 0) {
                        stopMusicWhenCameraStops = true;
                    }
                    continue;
                case 18:
                    spawnFlags |= script[scriptPos++];
                    continue;
                case 19:
                    spawnFlags &= ~script[scriptPos++];
                    continue;
                // Makes the first active object of a group current. If none matches, currentObject
                // is left unchanged.
                case 20: {
                    final short group = script[scriptPos++];
                    for (int i = activeHead; i != -1; i = objects[i][4]) {
                        if (objects[i][19] == group) {
                            currentObject = (short) i;
                            break;
                        }
                    }
                    continue;
                }
                // Puts a friendly hotspot into the first empty slot of 0..7, or logs when all
                // eight are taken.
                case 21: {
                    final short x = script[scriptPos++];
                    final short y = script[scriptPos++];
                    final short flags = script[scriptPos++];
                    int slot = 0;
                    while (slot < 8) {
                        if ((hotspots[slot][2] & 1) == 0) {
                            slot++;
                            continue;
                        }
                        hotspots[slot][0] = x;
                        hotspots[slot][1] = y;
                        hotspots[slot][2] = flags;
                        hotspots[slot][3] = -1;
                        break;
                    }
                    if (slot == 8) {
                        System.out.println("Hotspot space!");
                    }
                    continue;
                }
                // Same as opcode 121 for enemy slots 8..15, silently ignoring a full table.
                case 22: {
                    final short x = script[scriptPos++];
                    final short y = script[scriptPos++];
                    final short flags = script[scriptPos++];
                    for (int slot = 8; slot < 16; slot++) {
                        if ((hotspots[slot][2] & 1) != 0) {
                            hotspots[slot][0] = x;
                            hotspots[slot][1] = y;
                            hotspots[slot][2] = flags;
                            hotspots[slot][3] = -1;
                            break;
                        }
                    }
                    continue;
                }
                // Closes every friendly hotspot and sends its occupants back to state 0 to look
                // again.
                case 23:
                    for (int slot = 0; slot < 8; slot++) {
                        hotspots[slot][2] |= 1;
                    }
                    for (int i = activeHead; i != -1; i = objects[i][4]) {
                        if (objects[i][0] == 2 && objects[i][15] != -1) {
                            objects[i][15] = -1;
                            objects[i][2] = 0;
                        }
                    }
                    continue;
                case 24:
                    for (int slot = 8; slot < 16; slot++) {
                        hotspots[slot][2] |= 1;
                    }
                    for (int i = activeHead; i != -1; i = objects[i][4]) {
                        if (objects[i][0] == 3 && objects[i][15] != -1) {
                            objects[i][15] = -1;
                            objects[i][2] = 0;
                        }
                    }
                    continue;
                // Spawns or retreats friendlies until the count lies within minimum..maximum.
                // retreatSoldier always lowers the count, so the second loop ends even when no
                // soldier is eligible.
                case 25: {
                    final short minimum = script[scriptPos++];
                    final short maximum = script[scriptPos++];
                    while (friendlyCount < minimum) {
                        spawnSoldier(true);
                    }
                    System.out.println("Finished Creating");
                    while (friendlyCount > maximum) {
                        retreatSoldier(true);
                    }
                    System.out.println("Done");
                    continue;
                }
                case 26: {
                    final short minimum = script[scriptPos++];
                    final short maximum = script[scriptPos++];
                    while (enemyCount < minimum) {
                        spawnSoldier(false);
                    }
                    while (enemyCount > maximum) {
                        retreatSoldier(false);
                    }
                    continue;
                }
                case 27:
                    System.out.println("Script Marker " + script[scriptPos++]);
                    continue;
                // Changes one map cell's graphic and sweeps the tile buffer so the change appears.
                case 28: {
                    final short column = script[scriptPos++];
                    final short row = script[scriptPos++];
                    tileIds[row][column] = (byte) script[scriptPos++];
                    prefetchTiles();
                    continue;
                }
                // Rewrites a rectangle of cells: the cover nibble (keeping solidTiles in step)
                // and/or the terrain nibble, where -1 leaves a nibble as it is.
                case 29: {
                    final short left = script[scriptPos++];
                    final short top = script[scriptPos++];
                    final short width = script[scriptPos++];
                    final short height = script[scriptPos++];
                    final short collision = script[scriptPos++];
                    final short terrain = script[scriptPos++];
                    if (collision != -1) {
                        for (short row = top; row < top + height; row++) {
                            for (short column = left; column < left + width; column++) {
                                tileFlags[row][column] = (byte) ((tileFlags[row][column] & 0xF0) + collision);
                                if (collision <= 2) {
                                    solidTiles[row][column] = true;
                                } else {
                                    solidTiles[row][column] = false;
                                }
                            }
                        }
                    }
                    if (terrain != -1) {
                        for (short row = top; row < top + height; row++) {
                            for (short column = left; column < left + width; column++) {
                                tileFlags[row][column] = (byte) ((tileFlags[row][column] & 0xF) + (terrain << 4));
                            }
                        }
                    }
                    continue;
                }
                // Puts every soldier and the player not at a hotspot into dying.
                case 30:
                    for (int i = activeHead; i != -1; i = objects[i][4]) {
                        if ((objects[i][0] == 3 || objects[i][0] == 2 || objects[i][0] == 1) && objects[i][15] == -1) {
                            deactivateObject(i);
                        }
                    }
                    continue;
                // Puts every soldier and the player standing on other terrain into dying.
                case 31: {
                    final short terrain = script[scriptPos++];
                    for (int i = activeHead; i != -1; i = objects[i][4]) {
                        if ((objects[i][0] == 3 || objects[i][0] == 2 || objects[i][0] == 1)
                                && tileFlags[objects[i][6] >> 12][objects[i][5] >> 12] >> 4 != terrain) {
                            deactivateObject(i);
                        }
                    }
                    continue;
                }
                // Fixes the camera focus at the current camera position plus the half-screen,
                // until opcode 133 clears it.
                case 32:
                    focusX = cameraX + centerX;
                    focusY = cameraY + centerY;
                    continue;
                case 33:
                    focusX = -1;
                    focusY = -1;
                    continue;
                // Operands are half-pixels, halved here to pixels. The minimum is capped so a full
                // screen still fits above the map's bottom.
                case 34:
                    minCameraY = script[scriptPos++] >> 1;
                    if (minCameraY > 1024 - screenHeight) {
                        minCameraY = 1024 - screenHeight;
                    }
                    continue;
                case 35:
                    maxCameraY = script[scriptPos++] >> 1;
                    continue;
                case 36:
                    minCameraY = -1;
                    continue;
                case 37:
                    maxCameraY = -1;
                    continue;
                // Unlocks a weapon, equips it at once and refills its burst, dropping any lock or
                // aim in progress.
                case 38: {
                    final short weapon = script[scriptPos++];
                    unlockedMask |= 1 << weapon;
                    objects[playerIndex][23] = weapon;
                    ammoHudTimer = 30;
                    loadWeaponAmmo();
                    lockedTarget = -1;
                    aimState = 0;
                    continue;
                }
                // Locks a weapon. If it is held, resetWeapon moves to the next unlocked one.
                case 39: {
                    final short weapon = script[scriptPos++];
                    unlockedMask &= ~(1 << weapon);
                    if (objects[playerIndex][23] == weapon) {
                        resetWeapon();
                    }
                    continue;
                }
                case 40:
                    cameraMode = script[scriptPos++];
                    continue;
                // Flags every row in the group for removal, including free and dormant rows, then
                // frees the dormant ones at once. Active ones are freed by the next updateObjects.
                case 41: {
                    final short group = script[scriptPos++];
                    for (int i = 0; i < 100; i++) {
                        if (objects[i][19] == group) {
                            objects[i][10] |= 1;
                        }
                    }
                    recycleDormant();
                    continue;
                }
                case 42:
                    visibleLimit = script[scriptPos++];
                    continue;
                case 43:
                    triggerLowY = script[scriptPos++];
                    continue;
                // Waits until the player's y reaches the threshold or below.
                case 44:
                    triggerLowY = script[scriptPos++];
                    scriptWait = 16;
                    continue;
                case 45:
                    objects[currentObject][8] = script[scriptPos++];
                    continue;
                // Group form of opcode 100, skipping members whose health has run out.
                case 46: {
                    final short group = script[scriptPos++];
                    final short kind = script[scriptPos++];
                    final short heading = script[scriptPos++];
                    final short state = script[scriptPos++];
                    for (int i = 0; i < 100; i++) {
                        if (objects[i][19] == group && (objects[i][10] & 0x1000000) == 0) {
                            if (kind != -1) {
                                objects[i][1] = kind;
                            }
                            if (heading != -1) {
                                objects[i][7] = heading;
                            }
                            if (state != -1) {
                                objects[i][2] = state;
                            }
                        }
                    }
                    continue;
                }
                case 47: {
                    final short group = script[scriptPos++];
                    final short speed = script[scriptPos++];
                    for (int i = 0; i < 100; i++) {
                        if (objects[i][19] == group) {
                            objects[i][8] = speed;
                        }
                    }
                    continue;
                }
                case 48: {
                    final short group = script[scriptPos++];
                    final short flags = script[scriptPos++];
                    for (int i = 0; i < 100; i++) {
                        if (objects[i][19] == group) {
                            objects[i][10] |= flags;
                        }
                    }
                    continue;
                }
                case 49: {
                    final short group = script[scriptPos++];
                    final short flags = script[scriptPos++];
                    for (int i = 0; i < 100; i++) {
                        if (objects[i][19] == group) {
                            objects[i][10] &= ~flags;
                        }
                    }
                    continue;
                }
                // Shows the message only when no active or dormant object of the group remains.
                // Its dismissal then ends the level.
                case 50: {
                    final short group = script[scriptPos++];
                    final short portrait = script[scriptPos++];
                    final short message = script[scriptPos++];
                    int found = -1;
                    for (int i = activeHead; i != -1; i = objects[i][4]) {
                        if (objects[i][19] == group) {
                            found = i;
                            break;
                        }
                    }
                    if (found != -1) {
                        continue;
                    }
                    for (int i = dormantHead; i != -1; i = objects[i][4]) {
                        if (objects[i][19] == group) {
                            found = i;
                            break;
                        }
                    }
                    if (found != -1) {
                        continue;
                    }
                    messageLines = portrait;
                    messageId = message;
                    messageStartMillis = System.currentTimeMillis();
                    prepareMessage();
                    previousState = gameState;
                    gameState = 2;
                    GameScreen.showMessage(CODII.getString(10), "", -1, themeColor);
                    scriptWait = 4;
                    bossEncounter = true;
                    continue;
                }
                case 51:
                    friendlyShotInterval = script[scriptPos++];
                    enemyShotInterval = script[scriptPos++];
                    continue;
                // Unknown opcodes set player flag 4, and the next word is read as an opcode.
                default:
                    playerFlags |= 4;
                    System.out.println("Script Error!");
                    continue;
            }
        }
        eventFlags = 0;
    }

    /**
     * Wraps the message to the box width and sets the scroll range to the text height minus the
     * visible box area, with a 60-pixel adjustment.
     */
    static void prepareMessage() {
        MenuScreen.wrapLines(CODII.getString(messageId), MenuScreen.smallFont, hudWidth - 15);
        MenuScreen.scrollMax = MenuScreen.lineCount * (2 + MenuScreen.smallFont.getHeight()) - centerY + 60;
    }

    /**
     * Starts an object dying: state 8, counter and mode 0, and collisions off (0x400). It releases
     * the object's hotspot, except for the player, whose column 15 never claims one. It also drops
     * any lock on it and clears every active object's target that points at it.
     */
    private static void deactivateObject(final int index) {
        objects[index][9] = 0;
        objects[index][2] = 8;
        objects[index][3] = 0;
        objects[index][10] |= 0x400;
        if (objects[index][15] != -1 && index != playerIndex) {
            hotspots[objects[index][15]][3] = -1;
            objects[index][15] = -1;
        }
        if (lockedTarget == index) {
            lockedTarget = -1;
        }
        for (int i = activeHead; i != -1; i = objects[i][4]) {
            if (objects[i][20] == index) {
                objects[i][20] = -1;
            }
        }
    }

    /**
     * Spawns a soldier 50 half-pixels beyond the screen edge, below it for friendlies and above it
     * for enemies, clamped to the map. The column is random and must be open with terrain other
     * than 2 or 5. After each 64 failures the row moves one tile toward the screen. The spawn
     * joins the current group and its count goes up at once.
     */
    private static void spawnSoldier(final boolean friendly) {
        int y;
        if (friendly) {
            if ((y = (cameraY + screenHeight << 1) + 50) >= 2048) {
                y = 2047;
            }
        } else if ((y = (cameraY << 1) - 50) < 0) {
            y = 0;
        }
        int row = y >> 4;
        // A signed noise byte plus 128, masked, gives an x of 0..255 half-pixels, covering the
        // map's full width.
        int x = noiseTable[noiseIndex++ & 0xFF] + 128 & 0xFF;
        int terrain = tileFlags[row][x >> 4] >> 4;
        int tries = 0;
        // Try random columns until one is walkable, moving a row toward the screen every 64 tries
        while (true) {
            if (!solidTiles[row][x >> 4] && terrain != 5 && terrain != 2) {
                if (friendly) {
                    currentObject = spawnObject(2, x << 8, y << 8);
                } else {
                    currentObject = spawnObject(3, x << 8, y << 8);
                }
                objects[currentObject][19] = scriptGroup;
                if (friendly) {
                    friendlyCount++;
                    return;
                }
                enemyCount++;
                return;
            }
            if ((++tries & 63) == 0) {
                y += friendly ? -16 : 16;
                row = y >> 4;
            }
            x = noiseTable[noiseIndex++ & 0xFF] + 128 & 0xFF;
            terrain = tileFlags[row][x >> 4] >> 4;
        }
    }

    /**
     * Sends the first eligible soldier of the side, one not dying or already retreating, into
     * state 4, which walks it off screen.
     */
    private static void retreatSoldier(final boolean friendly) {
        for (int i = activeHead; i != -1; i = objects[i][4]) {
            if ((objects[i][0] == 2 && friendly || objects[i][0] == 3 && !friendly) && objects[i][2] != 8 && objects[i][2] != 4) {
                objects[i][2] = 4;
                break;
            }
        }
        // Counted even when the rest are already dying or retreating
        if (friendly) {
            friendlyCount--;
            return;
        }
        enemyCount--;
    }

    /**
     * Reads a 64-entry quarter-wave table and mirrors it into four quadrants of a 256-step circle.
     * Example: angle 100 reads sineTable[27], and angle 200 reads -sineTable[55].
     */
    private static int sine(final int angle) {
        int quadrantAngle;
        if ((quadrantAngle = angle & 0xFF) < 64) {
            return sineTable[quadrantAngle];
        }
        if (quadrantAngle < 128) {
            return sineTable[127 - quadrantAngle];
        }
        if (quadrantAngle < 192) {
            return -sineTable[quadrantAngle - 128];
        }
        return -sineTable[255 - quadrantAngle];
    }

    /**
     * Returns sine a quarter turn back, which is minus the usual cosine. Heading 0 therefore moves
     * toward negative y (up the map), and 128 toward positive y.
     */
    private static int cosine(final int angle) {
        return sine((short) (angle + 192));
    }

    /**
     * Blends from and to with weight (cosine(phase >> 1) + 256) / 512 of the gap, so as phase
     * advances the result swings smoothly between the two ends.
     */
    private static int lerpAngle(final int from, final int to, final int phase) {
        return from + ((to - from) * (cosine(phase >> 1) + 256 >> 1) >> 8);
    }

    /**
     * Heading from a delta in this file's convention: 0 up, 64 right, 128 down, 192 left.
     */
    private static int angleTo(final int dx, final int dy) {
        return angleFromDelta(dy, dx);
    }

    /**
     * Splits the circle into eight octants by the signs of the deltas and the larger axis. Each
     * octant spans 256 units, ratio gives the position inside it, and the total is scaled by
     * 32/256. Example: dx 10, dy -10 gives base 0 and fraction 256, so 32 (up-right). A zero delta
     * gives 0.
     */
    private static int angleFromDelta(final int dy, final int dx) {
        final int absY = Math.abs(dy);
        final int absX = Math.abs(dx);
        if (dy == 0 && dx == 0) {
            return 0;
        }
        int base;
        int fraction;
        if (dy < 0) {
            if (dx > 0) {
                if (absY < absX) {
                    base = 256;
                    fraction = 256 - ratio(absY, absX);
                } else {
                    base = 0;
                    fraction = ratio(absX, absY);
                }
            } else if (absY < absX) {
                base = 1536;
                fraction = ratio(absY, absX);
            } else {
                base = 1792;
                fraction = 256 - ratio(absX, absY);
            }
        } else if (dx > 0) {
            if (absY < absX) {
                base = 512;
                fraction = ratio(absY, absX);
            } else {
                base = 768;
                fraction = 256 - ratio(absX, absY);
            }
        } else if (absY < absX) {
            base = 1280;
            fraction = 256 - ratio(absY, absX);
        } else {
            base = 1024;
            fraction = ratio(absX, absY);
        }
        return (fraction + base) * 32 >> 8 & 0xFF;
    }

    /**
     * Returns numerator * 256 / denominator, using a long so the shift can't overflow. A zero
     * denominator is treated as 1.
     */
    private static int ratio(final int numerator, int denominator) {
        final long value = numerator;
        if (denominator == 0) {
            denominator = 1;
        }
        return (int) ((value << 8) / denominator);
    }

    /**
     * Reads the /tab tables in a fixed order after skipping one byte. If any read throws, the
     * tables not yet read stay null. The stream fields are dropped afterwards.
     */
    private static void loadLevelData() {
        final String path = "/tab";
        try {
            tabStream = path.getClass().getResourceAsStream(path);
            tabReader = new DataInputStream(tabStream);
            tabReader.read();
            spriteHeaders = readShortArray();
            loadingSprites = readIntArray();
            weaponStats = readByteArray();
            spriteIds = readShortArray();
            levelScripts = readShortTable();
            typeStats = readIntTable();
            campaignYears = readIntTable();
            briefings = readIntTable();
            formationOffsets = readIntArray();
            sineTable = readShortArray();
            stageSettings = readIntTable();
        } catch (Exception e) {
        }
        tabReader = null;
        tabStream = null;
    }

    /**
     * Two bytes, little-endian, sign-narrowed to short. An exception gives 0.
     */
    private static short readShort() {
        try {
            return (short) (tabReader.read() + (tabReader.read() << 8));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Four bytes, little-endian. An exception gives 0.
     */
    private static int readInt() {
        try {
            return tabReader.read() + (tabReader.read() << 8) + (tabReader.read() << 16) + (tabReader.read() << 24);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A two-byte count followed by four bytes per element, narrowed to the array type. The short
     * and int arrays below use the same layout.
     */
    private static byte[] readByteArray() {
        final byte[] values = new byte[readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (byte) readInt();
        }
        return values;
    }

    private static short[] readShortArray() {
        final short[] values = new short[readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) readInt();
        }
        return values;
    }

    private static int[] readIntArray() {
        final int[] values = new int[readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt();
        }
        return values;
    }

    /**
     * A two-byte row count, then for each row its own two-byte length and four-byte elements, so
     * rows may differ in length.
     */
    private static short[][] readShortTable() {
        final short[][] rows = new short[readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[readShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = (short) readInt();
            }
        }
        return rows;
    }

    private static int[][] readIntTable() {
        final int[][] rows = new int[readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new int[readShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = readInt();
            }
        }
        return rows;
    }

    // Strips the remaining script down to its message and weapon commands
    private static void compactScript() {
        // Starts two words back because runScript has already read opcode 112 and its operand, so
        // that command is kept. The remaining script is then rewritten in place.
        if (scriptCompiled) {
            return;
        }
        int read = scriptPos - 2;
        int write = scriptPos - 2;
        while (read < scriptLength) {
            short op;
            // A 112 with an operand below 247 is kept together with the next 108 and its operand.
            // If another 112 comes first, 108 10 is inserted instead. Everything between them is
            // dropped.
            if ((op = script[read++]) == 112) {
                short value;
                if ((value = script[read++]) < 247) {
                    script[write++] = 112;
                    script[write++] = (short) value;
                    while (read < scriptLength) {
                        short next;
                        if ((next = script[read++]) == 108) {
                            script[write++] = 108;
                            script[write++] = script[read++];
                            break;
                        }
                        if (next == 112) {
                            script[write++] = 108;
                            script[write++] = 10;
                            read--;
                            break;
                        }
                    }
                }
                continue;
            }
            // A 111 whose first operand is 0..2 and second is below 247 is kept. Other words are
            // dropped.
            if (op == 111) {
                short value;
                if ((value = script[read++]) >= 0 && value <= 2) {
                    short next;
                    if ((next = script[read++]) < 247) {
                        script[write++] = 111;
                        script[write++] = (short) value;
                        script[write++] = (short) next;
                        continue;
                    }
                    read--;
                    continue;
                }
                read--;
            }
        }
        // The script is shortened to the kept words, so runScript stops at the new end.
        scriptLength = (short) write;
        scriptCompiled = true;
    }
}
