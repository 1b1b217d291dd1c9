import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the files CODII reads from the root of its jar, from the tables
 * below and the texts beside this file:
 * /tab (GameLevel.loadLevelData), /dat (GameLevel.loadMap), /language.*
 * (CODII.loadBabbleFile), the sprite archive /iA (PngSprite) and the *.mid
 * sounds (SoundPlayer). The art and the sounds are lost: every image is a
 * flat placeholder of one colour at the size the code lays it out, and
 * every sound is a silent MIDI file.
 *
 * Usage: java MakeData.java <this folder> <output folder>
 */
public class MakeData {

	/** Placeholder colours; palette index 0 is transparent. */
	static final int[] PALETTE = {
		0x181818, 0x707070, 0xD0D0D0, 0x4B5A2F, 0x5E6670, 0xC8B078, 0x3F6FA8,
		0xB02828, 0x30A030, 0xE8C828, 0x6B4A2B, 0x56663F, 0xDADEE6
	};
	/**
	 * Colour number n names PALETTE[n - 1], so no placeholder ever uses the transparent index 0.
	 */
	static final int BLACK = 1, GREY = 2, LIGHT = 3, OLIVE = 4, FIELDGREY = 5, SAND = 6, BLUE = 7,
		RED = 8, GREEN = 9, YELLOW = 10, BROWN = 11, GRASS = 12, SNOW = 13;

	/**
	 * Sprites: id, cell width, cell height, columns, rows, colour, image
	 * number (-1: any). A sprite with more than one cell is loaded as a grid.
	 */
	static final int[][] SPRITES = {
		{0, 64, 64, 1, 1, RED, -1},        // logo
		{1, 120, 30, 1, 1, GREY, -1},      // logo banner
		{2, 100, 60, 1, 1, BROWN, -1},     // splash
		{3, 132, 176, 1, 1, BLACK, -1},    // menu and loading background
		{4, 8, 8, 1, 1, GREY, -1},
		{5, 125, 17, 1, 1, BROWN, -1},     // menu bar, mission slot box
		{6, 125, 17, 1, 1, SAND, -1},      // selected menu bar
		{7, 9, 9, 1, 1, GREEN, -1},        // done
		{8, 9, 9, 1, 1, YELLOW, -1},       // open
		{9, 9, 9, 1, 1, RED, -1},          // locked
		{10, 32, 32, 4, 1, LIGHT, -1},     // briefing portraits
		{11, 100, 20, 1, 1, GREY, -1},     // loading screen logo
		{12, 24, 24, 3, 1, LIGHT, -1},     // dialog portraits
		{13, 4, 4, 2, 2, RED, -1},         // lock-on corners
		{14, 18, 18, 1, 1, YELLOW, -1},    // objective marker
		{15, 15, 15, 1, 1, RED, -1},       // crosshair
		{16, 15, 15, 1, 1, YELLOW, -1},    // binocular reticle
		{17, 12, 12, 2, 1, LIGHT, -1},     // stance: standing, crouched
		{18, 8, 8, 1, 1, GREY, -1},
		{19, 6, 6, 5, 1, BLACK, -1},       // debris
		{20, 6, 6, 5, 1, GREY, -1},
		{21, 12, 12, 2, 1, RED, -1},       // demolition charge
		{22, 16, 16, 5, 1, YELLOW, -1},    // blast
		{23, 6, 6, 5, 1, SAND, -1},
		{24, 6, 6, 5, 1, BROWN, -1},
		{25, 8, 8, 3, 5, YELLOW, -1},      // muzzle flash
		{26, 8, 8, 16, 8, SNOW, 90},       // tilesets
		{27, 8, 8, 16, 8, SAND, 91},
		{28, 8, 8, 16, 8, GRASS, 92},
		{29, 8, 8, 16, 8, GREEN, 93},
		{30, 12, 20, 8, 5, OLIVE, -1},     // allied soldier: walk, crouch, idle, death
		{31, 12, 14, 6, 5, OLIVE, -1},
		{32, 12, 20, 7, 1, OLIVE, -1},
		{33, 20, 12, 8, 1, OLIVE, -1},
		{34, 12, 20, 8, 5, FIELDGREY, -1}, // enemy soldier
		{35, 12, 14, 6, 5, FIELDGREY, -1},
		{36, 12, 20, 7, 1, FIELDGREY, -1},
		{37, 20, 12, 8, 1, FIELDGREY, -1},
		{38, 24, 8, 1, 7, LIGHT, -1},      // weapon icons
		{40, 12, 12, 1, 1, GREEN, -1},     // health station
		{41, 12, 12, 1, 1, BROWN, -1},     // props
		{42, 24, 8, 1, 1, SAND, -1},
		{43, 16, 24, 1, 1, GRASS, -1},
		{44, 32, 24, 1, 1, GREY, -1},
		{45, 24, 16, 1, 1, BLACK, -1},
		{46, 8, 10, 1, 1, RED, -1},
		{47, 24, 6, 1, 1, GREY, -1},
		{48, 14, 10, 1, 1, LIGHT, -1},
		{75, 24, 16, 1, 1, FIELDGREY, -1}, // bunker
		{76, 12, 12, 4, 1, FIELDGREY, -1}, // enemy tank turret and hull
		{77, 24, 20, 1, 1, FIELDGREY, -1},
		{85, 24, 16, 1, 1, BLACK, -1},     // plane and its shadow
		{86, 24, 8, 1, 1, BLACK, -1},
		{102, 24, 20, 1, 1, OLIVE, -1},    // allied tank hull and turret
		{103, 12, 12, 4, 1, OLIVE, -1},
		{104, 20, 16, 1, 1, BROWN, -1},    // destructible gun
		{105, 20, 12, 1, 1, FIELDGREY, -1},// enemy gun and barrel
		{106, 12, 12, 4, 1, FIELDGREY, -1},
	};

	/** Sprites loaded on the loading screen (loadingSprites). */
	static final int[] LOADING = {4, 5, 6, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};

	/**
	 * Weapons, one row each (weaponStats): fire mode, cooldown frames,
	 * reload frames, magazine, damage/8, aimed damage/8, sweep speed, spread.
	 * Modes: 0 single shot, 1 automatic, 2 lock-on, 3 crosshair, 4 shell,
	 * 5 grenade, 6 binoculars calling an airstrike.
	 */
	static final int[][] WEAPONS = {
		{0, 4, 20, 7, 7, 7, 0, 0},       // 0 Colt M1911
		{2, 6, 25, 8, 13, 20, 0, 0},     // 1 M1 Garand
		{1, 2, 25, 30, 5, 5, 3, 24},     // 2 Thompson
		{1, 2, 30, 20, 7, 7, 2, 16},     // 3 BAR
		{3, 15, 30, 5, 13, 30, 0, 0},    // 4 Springfield
		{4, 20, 40, 1, 0, 0, 4, 16},     // 5 Bazooka
		{5, 15, 30, 3, 0, 0, 4, 32},     // 6 frag grenade
		{6, 30, 0, 1, 0, 0, 0, 0},       // 7 binoculars
		{2, 6, 25, 10, 13, 20, 0, 0},    // 8 Lee-Enfield
		{1, 2, 25, 32, 5, 5, 3, 24},     // 9 Sten
		{1, 2, 30, 30, 7, 7, 2, 16},     // 10 Bren
		{0, 4, 20, 6, 7, 7, 0, 0},       // 11 Webley
		{4, 20, 40, 1, 0, 0, 4, 16},     // 12 PIAT
		{5, 15, 30, 3, 0, 0, 4, 32},     // 13 Mills bomb
		{2, 6, 25, 5, 13, 20, 0, 0},     // 14 Mosin-Nagant
		{1, 2, 25, 35, 5, 5, 3, 24},     // 15 PPSh-41
		{0, 4, 20, 8, 7, 7, 0, 0},       // 16 Tokarev
		{3, 15, 30, 5, 13, 30, 0, 0},    // 17 scoped Mosin
		{4, 25, 40, 1, 0, 0, 4, 16},     // 18 mortar
	};

	/** Object types with a row of their own: radius, max hp, push shift, height, flags. */
	static final Map<Integer, int[]> TYPES = new TreeMap<>();
	/** Object types drawn from their own sprites: the two spriteIds of the type. */
	static final Map<Integer, int[]> TYPE_SPRITES = new TreeMap<>();
	static {
		// Type 0 has a row of its own, so it takes no prop sprite and no PROP stats.
		TYPES.put(0, new int[] {0, 1, 1, 0, 0x400});
		TYPES.put(1, new int[] {6, 2000, 1, 30, 0x882});    // player
		TYPES.put(2, new int[] {6, 160, 1, 30, 0x880});     // friendly
		TYPES.put(3, new int[] {6, 100, 1, 30, 0x840});     // enemy
		TYPES.put(5, new int[] {8, 1000, 4, 16, 0x1000});   // health station
		TYPES.put(6, new int[] {4, 1, 4, 40, 0x400});       // objective marker
		TYPES.put(7, new int[] {4, 1, 4, 0, 0x404});        // blast
		TYPES.put(8, new int[] {2, 1, 4, 0, 0x404});        // smoke and debris
		TYPES.put(9, new int[] {2, 1, 4, 0, 0x404});        // grenade
		TYPES.put(10, new int[] {2, 1, 4, 0, 0x4});         // shell
		TYPES.put(11, new int[] {4, 1, 4, 0, 0x404});       // explosion
		TYPES.put(13, new int[] {10, 300, 4, 20, 0x1240});  // destructible gun
		TYPES.put(14, new int[] {10, 600, 4, 20, 0x1080});  // allied tank
		TYPES.put(15, new int[] {10, 400, 4, 20, 0x1240});  // enemy gun
		TYPES.put(18, new int[] {12, 800, 4, 24, 0x1240});  // enemy tank
		TYPES.put(20, new int[] {12, 400, 4, 24, 0x1240});  // bunker
		TYPES.put(21, new int[] {4, 1, 4, 0, 0x402});       // airstrike
		TYPES.put(22, new int[] {4, 1, 4, 0, 0x402});       // demolition charge
		TYPES.put(56, new int[] {4, 1, 4, 0, 0x406});       // plane
		TYPE_SPRITES.put(5, new int[] {40, -1});
		TYPE_SPRITES.put(13, new int[] {104, -1});
		TYPE_SPRITES.put(14, new int[] {102, 103});
		TYPE_SPRITES.put(15, new int[] {105, 106});
		TYPE_SPRITES.put(18, new int[] {77, 76});
		TYPE_SPRITES.put(20, new int[] {75, -1});
		TYPE_SPRITES.put(56, new int[] {85, 86});
		// Types 75 to 86 have no TYPES row, so they get PROP stats but draw with these sprites
		// instead of one of 41-48.
		TYPE_SPRITES.put(75, new int[] {75, -1});
		TYPE_SPRITES.put(76, new int[] {76, -1});
		TYPE_SPRITES.put(77, new int[] {77, -1});
		TYPE_SPRITES.put(85, new int[] {85, 86});
		TYPE_SPRITES.put(86, new int[] {86, -1});
	}
	/** Every other type is a prop: no collision, drawn with one of sprites 41-48. */
	static final int[] PROP = {6, 1, 4, 16, 0x400};
	/**
	 * Types 0-86 get a spriteIds pair and a typeStats row each; TYPES or TYPE_SPRITES keys from 87
	 * up are never written.
	 */
	static final int TYPE_COUNT = 87;

	/**
	 * The campaign (campaignYears), a row a year: for each of its two units the
	 * name string, the briefing row and three mission slots (-1: none).
	 */
	static final int[][] CAMPAIGN = {
		{150, 0, 0, 1, -1, 151, 1, 2, 3, -1},      // 1942
		{152, 2, 5, 6, 7, 153, 3, 8, 9, -1},       // 1943
		{154, 4, 10, 11, -1, -1, -1, -1, -1, -1},  // 1944
		{155, 5, 15, -1, -1, -1, -1, -1, -1, -1},  // 1945
	};

	/** Briefing rows (briefings): portrait, quote, commander. */
	static final int[][] BRIEFINGS = {
		{0, 160, 161}, {1, 162, 163}, {2, 164, 165}, {3, 166, 167}, {0, 168, 169}, {1, 170, 171},
	};

	/** Formation offsets in half-pixels (formationOffsets). */
	static final int[] FORMATION = {-24, 20, 24, 28, -32, 16, 32, 24, -16};

	/**
	 * These numbers index MAPS and LOOKS alike, and dat() lays the maps out in this order.
	 */
	static final int TOWN = 0, DESERT = 1, BEACH = 2, RIVER = 3;
	static final String[] MAPS = {"town", "desert", "beach", "river"};
	/** Tileset sprite, red, green, blue (percent) and theme colour of each map. */
	static final int[][] LOOKS = {
		{26, 90, 95, 105, 0xE0E8FF},
		{27, 105, 100, 90, 0xFFE0A0},
		{28, 95, 100, 95, 0xD0FFD0},
		{29, 95, 95, 100, 0xFFFFFF},
	};

	/** Map tiles: character, tile id, flags (terrain << 4 | collision). */
	static final Object[][] TILES = {
		{'.', 0, 0x03},   // ground
		{'#', 1, 0x02},   // high wall
		{'=', 2, 0x01},   // low wall, sandbags
		{'o', 3, 0x00},   // wire: blocks the way, not the fire
		{',', 4, 0x33},   // sand: half speed, dust
		{'~', 5, 0x43},   // water: half speed, wading
		{'x', 6, 0x23},   // mines
		{'b', 7, 0x13},   // landing craft
		{'_', 8, 0x53},   // no reinforcements arrive here
	};

	// Script opcodes; below 87 an opcode spawns an object of that type at [x, y].
	static final int PARAM = 100, GROUP = 101, TIMER = 102, PFLAG_SET = 103, PFLAG_CLR = 104,
		FLAG_SET = 105, FLAG_CLR = 106, WAIT_EVENT = 107, WAIT = 108, WAIT_Y = 109, SHAKE = 110,
		DIALOG = 111, TEXT = 112, TRIGGER_Y = 113, FOCUS = 114, WIN = 115, LOSE = 116, STATE = 117,
		FX_ON = 118, FX_OFF = 119, SELECT = 120, ALLY_SPOT = 121, ENEMY_SPOT = 122,
		CLEAR_ALLY_SPOTS = 123, CLEAR_ENEMY_SPOTS = 124, ALLIES = 125, ENEMIES = 126, MARK = 127,
		TILE = 128, TILE_FLAGS = 129, KILL_EXPOSED = 130, KILL_OFF_TERRAIN = 131, FOCUS_HERE = 132,
		FOCUS_OFF = 133, CAM_MIN = 134, CAM_MAX = 135, CAM_MIN_OFF = 136, CAM_MAX_OFF = 137,
		GIVE = 138, TAKE = 139, CAM_MODE = 140, REMOVE_GROUP = 141, LIMIT = 142, TRIGGER_LOW = 143,
		WAIT_LOW = 144, SPEED = 145, GROUP_PARAM = 146, GROUP_SPEED = 147, GROUP_FLAG_SET = 148,
		GROUP_FLAG_CLR = 149, ENCOUNTER = 150, FIRE_RATE = 151;
	// Events for WAIT_EVENT: 1 timer, 2 group count <= limit, 4 dialog closed, 8 / 16 player
	// above / below the trigger line, 32 camera still. Spawnable types used here:
	static final int PLAYER = 1, ENEMY = 3, HEALTH = 5, MARKER = 6, TARGET = 13, TANK = 14,
		GUN = 15, PANZER = 18, BUNKER = 20;

	/** Missions by slot: map and script. Coordinates are half-pixels (x 0-255, y 0-2047). */
	static final Map<Integer, Object[]> MISSIONS = new LinkedHashMap<>();
	static {
		// 1942, Stalingrad: reach the rally point, then silence the sentries.
		MISSIONS.put(0, new Object[] {TOWN, new int[] {
			PLAYER, 136, 1928, GIVE, 16, GIVE, 14, FIRE_RATE, 4, 30,
			DIALOG, 0, 68,
			GROUP, 2, MARKER, 136, 1736, GROUP, 0, 42, 40, 1800, 45, 216, 1500,
			WAIT_Y, 1744, REMOVE_GROUP, 2,
			GROUP, 1, ENEMY, 104, 1656, PARAM, -1, 128, 6, ENEMY, 168, 1656, PARAM, -1, 128, 6,
			TEXT, 101, LIMIT, 0, WAIT_EVENT, 2, TEXT, -1,
			DIALOG, 1, 102, WIN}});
		// 1942, the tractor factory: waves of both sides fighting for hotspots.
		MISSIONS.put(1, new Object[] {TOWN, new int[] {
			PLAYER, 136, 1928, GIVE, 16, GIVE, 15, FIRE_RATE, 6, 24,
			DIALOG, 0, 70,
			ALLY_SPOT, 104, 1784, 4, ALLY_SPOT, 168, 1784, 0x200,
			ENEMY_SPOT, 72, 1528, 0x200, ENEMY_SPOT, 200, 1528, 8, ENEMY_SPOT, 136, 1464, 0x20,
			WAIT, 1, GROUP, 1, ALLIES, 2, 4, GROUP, 3, ENEMIES, 3, 5, LIMIT, 0, WAIT_EVENT, 2,
			TEXT, 103, WAIT, 40, TEXT, -1, CLEAR_ALLY_SPOTS, CLEAR_ENEMY_SPOTS,
			ALLY_SPOT, 104, 1240, 0, ALLY_SPOT, 168, 1240, 4,
			ENEMY_SPOT, 136, 904, 0x40, ENEMY_SPOT, 72, 968, 0,
			WAIT_Y, 1320, GROUP, 4, ENEMIES, 3, 4, LIMIT, 0, WAIT_EVENT, 2,
			WAIT_Y, 400, DIALOG, 1, 104, WIN}});
		// 1942, El Alamein: through the barrage, then an airstrike on the 88.
		MISSIONS.put(2, new Object[] {DESERT, new int[] {
			PLAYER, 136, 1928, GIVE, 7, GIVE, 8, FIRE_RATE, 4, 30,
			DIALOG, 2, 72, FX_ON, 2, FX_ON, 0x10, HEALTH, 200, 1800, 41, 40, 1600,
			WAIT_Y, 1400, FX_OFF, 2, FX_OFF, 0x10,
			GROUP, 2, TARGET, 136, 1064, TEXT, 105, WAIT, 60, TEXT, -1, LIMIT, 0, WAIT_EVENT, 2,
			FX_ON, 4, WAIT, 60, FX_OFF, 4,
			GROUP, 3, ENEMIES, 2, 3, LIMIT, 0, WAIT_EVENT, 2, WIN}});
		// 1942, Tobruk: with a tank in support, take the bunker and its trench.
		MISSIONS.put(3, new Object[] {DESERT, new int[] {
			PLAYER, 136, 1928, GIVE, 13, GIVE, 10, FIRE_RATE, 4, 24, CAM_MODE, 1,
			DIALOG, 2, 74,
			GROUP, 5, TANK, 72, 1880, SPEED, 200, GROUP, 2, BUNKER, 136, 1288,
			GROUP, 3, ENEMY, 88, 1360, PARAM, -1, 128, 6, ENEMY, 184, 1360, PARAM, -1, 128, 6,
			GROUP, 2, LIMIT, 0, WAIT_EVENT, 2, GROUP, 3, WAIT_EVENT, 2,
			CAM_MODE, 0, DIALOG, 1, 106, WIN}});
		// 1943, Medenine: hold the line for thirty seconds.
		MISSIONS.put(5, new Object[] {DESERT, new int[] {
			PLAYER, 136, 1928, GIVE, 8, GIVE, 11, FIRE_RATE, 6, 20,
			DIALOG, 2, 78, CAM_MIN, 1500,
			ALLY_SPOT, 104, 1752, 4, ALLY_SPOT, 168, 1752, 4,
			ENEMY_SPOT, 88, 1576, 0x200, ENEMY_SPOT, 184, 1576, 4,
			WAIT, 1, GROUP, 1, ALLIES, 2, 3, GROUP, 3, ENEMIES, 3, 5,
			TEXT, 117, TIMER, 600, WAIT_EVENT, 1, TEXT, -1, GROUP, 3, LIMIT, 0, WAIT_EVENT, 2,
			CAM_MIN_OFF, TEXT, 107, TRIGGER_Y, 1000, WAIT_EVENT, 8, TEXT, -1, WIN}});
		// 1943, the Mareth Line: blow a gap in the tank trap.
		MISSIONS.put(6, new Object[] {DESERT, new int[] {
			PLAYER, 136, 1928, GIVE, 8, GIVE, 3, FIRE_RATE, 4, 30,
			DIALOG, 2, 80,
			TILE_FLAGS, 1, 44, 14, 1, 2, -1, TILE, 6, 44, 1, TILE, 9, 44, 1,
			GROUP, 2, 70, 136, 744, FLAG_CLR, 0x400, FLAG_SET, 0x100,
			GROUP, 3, ENEMY, 72, 1000, ENEMY, 200, 1000, ENEMY, 136, 1100, LIMIT, 0, WAIT_EVENT, 2,
			TEXT, 108, GROUP, 2, WAIT_EVENT, 2, TEXT, -1, SHAKE, 20,
			TILE_FLAGS, 6, 44, 4, 1, 3, -1, TILE, 6, 44, 0, TILE, 9, 44, 0,
			WAIT_Y, 500, WIN}});
		// 1943, Toujane: take cover from the barrage, then get the officer.
		MISSIONS.put(7, new Object[] {DESERT, new int[] {
			PLAYER, 136, 1928, GIVE, 2, GIVE, 8, FIRE_RATE, 4, 24,
			DIALOG, 2, 82, WAIT_Y, 1200,
			TEXT, 109, ALLY_SPOT, 136, 1160, 4, FX_ON, 2, SHAKE, 30, WAIT, 100,
			KILL_EXPOSED, FX_OFF, 2, TEXT, -1, CLEAR_ALLY_SPOTS,
			GROUP, 2, ENEMY, 136, 900, SELECT, 2, PARAM, -1, 128, 6, LIMIT, 0, WAIT_EVENT, 2, WIN}});
		// 1943, Prokhorovka: stop the armour.
		MISSIONS.put(8, new Object[] {TOWN, new int[] {
			PLAYER, 136, 1928, GIVE, 12, GIVE, 14, FIRE_RATE, 4, 30,
			DIALOG, 3, 84,
			GROUP, 2, PANZER, 88, 1100, PANZER, 184, 1000, GUN, 136, 700,
			GROUP_SPEED, 2, 300, GROUP_FLAG_SET, 2, 2, GROUP_PARAM, 2, -1, -1, 1,
			TEXT, 116, WAIT, 60, TEXT, -1, GROUP_FLAG_CLR, 2, 2, LIMIT, 0, WAIT_EVENT, 2,
			WAIT_Y, 400, WIN}});
		// 1943, the Dnieper: cross the river under rain, then fall back to the bank.
		MISSIONS.put(9, new Object[] {RIVER, new int[] {
			PLAYER, 136, 1928, GIVE, 16, GIVE, 15, FIRE_RATE, 6, 24,
			DIALOG, 3, 86, FX_ON, 1, MARK, 9, TRIGGER_LOW, 2040,
			WAIT, 1, GROUP, 1, ALLIES, 3, 4,
			ENEMY_SPOT, 72, 776, 0x200, ENEMY_SPOT, 200, 776, 0x200, ENEMY_SPOT, 136, 680, 0x80,
			GROUP, 3, ENEMIES, 3, 4,
			WAIT_Y, 1160, TEXT, 110, WAIT_Y, 840, TEXT, -1, LIMIT, 0, WAIT_EVENT, 2,
			WAIT_Y, 700, KILL_OFF_TERRAIN, 0, TEXT, 113, WAIT_LOW, 800, TEXT, -1, FX_OFF, 1, WIN}});
		// 1944, Pointe du Hoc: the landing craft, the beach and the cliffs.
		MISSIONS.put(10, new Object[] {BEACH, new int[] {
			PLAYER, 136, 1960, GIVE, 1, GIVE, 2, PFLAG_SET, 2, PFLAG_SET, 8, STATE, 1,
			FOCUS, 136, 1700, DIALOG, 0, 88, WAIT, 40, FOCUS_OFF, STATE, 0, PFLAG_CLR, 8,
			SHAKE, 20, TILE_FLAGS, 5, 113, 6, 1, 3, 1, TILE, 7, 113, 7, TILE, 8, 113, 7, PFLAG_CLR, 2,
			ALLY_SPOT, 72, 1400, 4, ALLY_SPOT, 200, 1400, 4, GROUP, 1, ALLIES, 3, 4,
			ENEMY_SPOT, 56, 968, 0x200, ENEMY_SPOT, 216, 968, 0x200, ENEMY_SPOT, 136, 968, 0x10,
			GROUP, 3, ENEMIES, 3, 4, BUNKER, 40, 600, FX_ON, 0x20, TEXT, 118,
			WAIT_Y, 1040, TEXT, -1, LIMIT, 1, WAIT_EVENT, 2, CAM_MAX, 1300,
			FOCUS_HERE, WAIT, 20, FOCUS_OFF, WAIT_Y, 300, CAM_MAX_OFF, FX_OFF, 0x20,
			DIALOG, 0, 111, WIN}});
		// 1944, Hill 400: keep the tank alive.
		MISSIONS.put(11, new Object[] {RIVER, new int[] {
			PLAYER, 136, 1928, GIVE, 6, GIVE, 4, GIVE, 1, FIRE_RATE, 4, 24,
			DIALOG, 1, 90,
			GROUP, 5, TANK, 104, 1850, SPEED, 150, GROUP_FLAG_SET, 5, 2,
			GROUP, 3, ENEMY, 72, 1500, ENEMY, 200, 1500, ENEMY, 136, 1400, LIMIT, 0, WAIT_EVENT, 2,
			ENCOUNTER, 5, 1, 112, TAKE, 6,
			GROUP, 4, PANZER, 136, 600, ENEMY, 88, 760, ENEMY, 184, 760, LIMIT, 0, WAIT_EVENT, 2,
			ENCOUNTER, 5, 1, 112, REMOVE_GROUP, 5, WAIT_Y, 300, WIN}});
		// 1945, the Rhine: guns, bunker and armour, with the tank alongside.
		MISSIONS.put(15, new Object[] {RIVER, new int[] {
			PLAYER, 136, 1928, GIVE, 0, GIVE, 5, GIVE, 3, FIRE_RATE, 3, 20,
			DIALOG, 1, 98,
			GROUP, 5, TANK, 88, 1860, SPEED, 120, WAIT, 1, GROUP, 1, ALLIES, 3, 5, FX_ON, 8,
			GROUP, 2, GUN, 72, 1000, GUN, 200, 1000, BUNKER, 136, 900, LIMIT, 0, WAIT_EVENT, 2,
			FX_OFF, 8, GROUP, 3, PANZER, 136, 500, SPEED, 200, WAIT_EVENT, 2,
			ENCOUNTER, 5, 1, 114, WAIT_Y, 200, DIALOG, 0, 115, WIN}});
	}
	/**
	 * Slots 0-16 are written; a MISSIONS key outside that range is dropped, and an unused slot
	 * gets an empty script and the town map.
	 */
	static final int SLOTS = 17;

	/**
	 * Set by main before map() and language() read their texts from it.
	 */
	static String in;

	public static void main(String[] args) throws IOException {
		in = args[0];
		File out = new File(args[1]);
		out.mkdirs();
		// The sprite images are numbered while tab() runs, so it has to come before archive().
		write(new File(out, "tab"), tab());
		write(new File(out, "dat"), dat());
		// Each code needs a language.<code>.txt in the input folder.
		for (String code : new String[] {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"})
			write(new File(out, "language." + code), language(code));
		// archive() writes IMAGES, which only tab() fills, through spriteHeaders and image.
		write(new File(out, "iA"), archive());
		// Every name gets the same silent file.
		for (String name : new String[] {"grenade", "smg", "pistol", "rifle", "shotgun", "theme", "ambient", "good", "bad"})
			write(new File(out, name + ".mid"), silentMidi());
	}

	static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(data);
		}
	}

	// ---- /tab: a skipped byte, then 11 arrays or tables of 4-byte little-endian ints

	static ByteArrayOutputStream tab = new ByteArrayOutputStream();

	/**
	 * Little-endian, so the count 300 is written as 2C 01; counts above 65535 keep only their low
	 * 16 bits.
	 */
	static void u16(ByteArrayOutputStream o, int v) {
		o.write(v & 0xff);
		o.write((v >> 8) & 0xff);
	}

	/**
	 * The count, then each value as four little-endian bytes: {1, -1} is 02 00 01 00 00 00 FF FF
	 * FF FF.
	 */
	static void array(int[] values) {
		u16(tab, values.length);
		for (int v : values)
			for (int i = 0; i < 4; i++)
				tab.write((v >> (8 * i)) & 0xff);
	}

	/**
	 * Each row is a counted array of its own, so rows may differ in length, as the scripts do.
	 */
	static void table(int[][] rows) {
		u16(tab, rows.length);
		for (int[] row : rows)
			array(row);
	}

	static byte[] tab() {
		// The reader skips this first byte; without it every block would be read one byte off.
		tab.write(0);
		// The eleven blocks are read back by position: sprite headers, loading sprites, weapons,
		// type sprites, scripts, type stats, campaign, briefings, formation, sine, settings.
		array(spriteHeaders());
		array(LOADING);
		// Weapon w's stats start at w * 8; a WEAPONS row shorter than 8 makes arraycopy throw, and
		// extra values are ignored.
		int[] actions = new int[WEAPONS.length * 8];
		for (int w = 0; w < WEAPONS.length; w++)
			System.arraycopy(WEAPONS[w], 0, actions, w * 8, 8);
		array(actions);
		int[] spriteIds = new int[TYPE_COUNT * 2];
		int[][] typeStats = new int[TYPE_COUNT][];
		for (int t = 0; t < TYPE_COUNT; t++) {
			int[] pair = TYPE_SPRITES.get(t);
			if (pair == null)
				pair = TYPES.containsKey(t) ? new int[] {-1, -1} : new int[] {41 + t % 8, -1};
			spriteIds[t * 2] = pair[0];
			spriteIds[t * 2 + 1] = pair[1];
			typeStats[t] = TYPES.containsKey(t) ? TYPES.get(t) : PROP;
		}
		array(spriteIds);
		int[][] scripts = new int[SLOTS][];
		int[][] settings = new int[SLOTS][];
		for (int s = 0; s < SLOTS; s++) {
			Object[] m = MISSIONS.get(s);
			// m[0] is the map number and m[1] the script.
			scripts[s] = m == null ? new int[0] : (int[]) m[1];
			int[] look = LOOKS[m == null ? TOWN : (Integer) m[0]];
			// Only the tileset, the colour percents and the theme colour depend on the map; the
			// other three values are the same for every slot.
			settings[s] = new int[] {look[0], 30, 34, look[1], look[2], look[3], look[4], 38};
		}
		table(scripts);
		table(typeStats);
		table(CAMPAIGN);
		table(BRIEFINGS);
		array(FORMATION);
		// A quarter wave scaled by 256: i = 21 gives 128 and i = 63 gives 256, since 63 * pi / 126
		// is pi / 2.
		int[] sine = new int[64];
		for (int i = 0; i < 64; i++)
			sine[i] = (int) Math.round(256 * Math.sin(i * Math.PI / 126));
		array(sine);
		table(settings);
		return tab.toByteArray();
	}

	/** Eight values per sprite id: image, red, green, blue, frames, columns, rows, flags. */
	static int[] spriteHeaders() {
		// Room for sprite ids 0-111; an id missing from SPRITES keeps a row of zeros.
		int[] h = new int[112 * 8];
		for (int[] s : SPRITES) {
			int at = s[0] * 8;
			h[at] = image(s);
			h[at + 1] = h[at + 2] = h[at + 3] = 256;
			// For example, the muzzle flash has 3 * 5 = 15 frames.
			h[at + 4] = s[3] * s[4];
			h[at + 5] = s[3];
			h[at + 6] = s[4];
		}
		return h;
	}

	/** Images by number: width, height, colour; equal images are shared. */
	static final Map<Integer, int[]> IMAGES = new TreeMap<>();

	static int image(int[] s) {
		// The image holds the whole grid: a tileset is 8 * 16 = 128 by 8 * 8 = 64 pixels.
		int[] img = {s[1] * s[3], s[2] * s[4], s[5]};
		// A fixed number replaces whatever image was stored under it before.
		if (s[6] >= 0) {
			IMAGES.put(s[6], img);
			return s[6];
		}
		// Only numbers below 90 are shared, so the fixed tileset numbers are never handed out
		// here; sprites 45 and 85, both 24 by 16 and black, share one image.
		for (Map.Entry<Integer, int[]> e : IMAGES.entrySet())
			if (e.getKey() < 90 && Arrays.equals(e.getValue(), img))
				return e.getKey();
		// Numbers are handed out in SPRITES order, so reordering SPRITES renumbers the images;
		// archive() writes only numbers 0-95.
		int n = IMAGES.keySet().stream().filter(k -> k < 90).max(Integer::compare).orElse(-1) + 1;
		IMAGES.put(n, img);
		return n;
	}

	// ---- /dat: an offset per slot, then each map run-length coded

	static byte[] dat() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[][] maps = new byte[MAPS.length][];
		int[] at = new int[MAPS.length];
		// The offsets are counted from the start of the file, after 17 two-byte entries: the town
		// map starts at 34 and the desert at 34 plus the town's length.
		int pos = SLOTS * 2;
		for (int m = 0; m < MAPS.length; m++) {
			maps[m] = map(MAPS[m]);
			at[m] = pos;
			pos += maps[m].length;
		}
		for (int s = 0; s < SLOTS; s++) {
			Object[] m = MISSIONS.get(s);
			// Slots on the same map share its data.
			u16(o, at[m == null ? TOWN : (Integer) m[0]]);
		}
		for (byte[] m : maps)
			o.write(m);
		return o.toByteArray();
	}

	/** 128 rows of 16 tiles: the tile ids, then the flags, run-length coded. */
	static byte[] map(String name) throws IOException {
		// Each map is a text file of 128 lines of 16 characters.
		List<String> rows = Files.readAllLines(new File(in, "maps/" + name + ".txt").toPath());
		if (rows.size() != 128)
			throw new IOException(name + ": 128 rows expected");
		// 2048 tile ids followed by 2048 flags; a run may cross from the ids into the flags.
		int[] values = new int[4096];
		for (int r = 0; r < 128; r++) {
			if (rows.get(r).length() != 16)
				throw new IOException(name + " row " + r + ": 16 tiles expected");
			for (int c = 0; c < 16; c++) {
				Object[] tile = tile(rows.get(r).charAt(c));
				values[r * 16 + c] = (Integer) tile[1];
				values[2048 + r * 16 + c] = (Integer) tile[2];
			}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < values.length; ) {
			// Runs of 2-128 equal values become (n - 2, value), single values (128, value): five
			// zeros then a 3 give 03 00 80 03. Counts never reach 127, which ends the map.
			int n = 1;
			while (i + n < values.length && n < 128 && values[i + n] == values[i])
				n++;
			if (n >= 2) {
				o.write(n - 2);
				o.write(values[i]);
			} else {
				o.write(128);
				o.write(values[i]);
			}
			i += n;
		}
		o.write(127);
		return o.toByteArray();
	}

	/**
	 * An unknown character stops the build, so every character in a map must appear in TILES.
	 */
	static Object[] tile(char c) throws IOException {
		for (Object[] t : TILES)
			if ((Character) t[0] == c)
				return t;
		throw new IOException("unknown tile '" + c + "'");
	}

	// ---- /language.*: the length, an offset table for ids 5 up, then the strings

	static byte[] language(String code) throws IOException {
		TreeMap<Integer, String> strings = new TreeMap<>();
		// Each line is "<id> <text>"; a line without a space throws, a repeated id keeps the last
		// text, and an empty file makes lastKey throw.
		for (String line : Files.readAllLines(new File(in, "language." + code + ".txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("//"))
				continue;
			int space = line.indexOf(' ');
			strings.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
		}
		// Ids 5 up to the highest one: a highest id of 243 gives 239 entries. Ids below 5 are not
		// written, and missing ids get empty strings.
		int count = strings.lastKey() - 4;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(body);
		int[] offsets = new int[count];
		for (int j = 0; j < count; j++) {
			// Each offset runs from the end of its own table entry to the string's entry: with two
			// entries the first is 8 + 0 - 4 = 4, from byte 8 to byte 12.
			offsets[j] = 4 * count + body.size() - 4 * (j + 1);
			// Each entry is its id as a big-endian short, then the text as a two-byte length and
			// modified UTF-8; writeUTF throws past 65535 encoded bytes.
			b.writeShort(j + 5);
			b.writeUTF(strings.getOrDefault(j + 5, ""));
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(file);
		// The length of everything after this int.
		f.writeInt(4 * count + body.size());
		for (int o : offsets)
			f.writeInt(o);
		f.write(body.toByteArray());
		return file.toByteArray();
	}

	// ---- /iA: the sprite archive of 96 flat images (8 bits a pixel, one palette)

	static byte[] archive() {
		int n = 96;
		byte[][] blocks = new byte[n][];
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(n);
		head.write(1);
		for (int i = 0; i < n; i++) {
			// A number no sprite uses gets a 1 by 1 image of the transparent colour 0.
			int[] img = IMAGES.getOrDefault(i, new int[] {1, 1, 0});
			blocks[i] = block(img[0], img[1], img[2]);
			// The value is capped at one byte: the 128 by 64 tileset gives (129 * 64 + 39 + 1024)
			// / 1024 + 1 = 10, a 1 by 1 image gives 2.
			head.write((int) Math.min(255, ((img[0] + 1) * img[1] + 3 * PALETTE.length + 1024) / 1024 + 1));
		}
		// The blocks start after the header: 2 + 5 * 96 + 1 + 3 * 13 = 522 bytes.
		int pos = 2 + 5 * n + 1 + 3 * PALETTE.length;
		for (int i = 0; i < n; i++) {
			head.write(pos & 0xff);
			head.write((pos >> 8) & 0xff);
			head.write((pos >> 16) & 0xff);
			// Only three offset bytes carry a value, so the archive has to stay below 16 MiB.
			head.write(0);
			pos += blocks[i].length;
		}
		head.write(PALETTE.length);
		for (int rgb : PALETTE) {
			head.write(rgb >> 16);
			head.write((rgb >> 8) & 0xff);
			head.write(rgb & 0xff);
		}
		for (byte[] b : blocks)
			head.write(b, 0, b.length);
		return head.toByteArray();
	}

	/** Width, height, their high bits, type 4, unpacked length, run-length coded pixels. */
	static byte[] block(int w, int h, int colour) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(w & 0xff);
		o.write(h & 0xff);
		// Width and height keep 12 bits each: a width of 300 writes 2C, and its high bits 1 go
		// into the low nibble.
		o.write((w >> 8) | ((h >> 8) << 4));
		o.write(4);
		int d = w * h;
		o.write(d & 0xff);
		o.write((d >> 8) & 0xff);
		o.write((d >> 16) & 0xff);
		for (int left = d; left > 0; ) {
			// A lone pixel is written only when the image has a single pixel.
			if (left == 1) {
				o.write(128);
				o.write(colour);
				left = 0;
			} else {
				int run = Math.min(left, 128);
				// A run is cut short by one rather than leave a single pixel: 129 pixels become
				// runs of 127 and 2, written as 7D c 00 c.
				if (left - run == 1)
					run--;
				o.write(run - 2);
				o.write(colour);
				left -= run;
			}
		}
		o.write(127);
		return o.toByteArray();
	}

	/** A MIDI file with one empty track. */
	static byte[] silentMidi() {
		// A format 0 file with one track at 96 ticks a quarter note; the track holds only the
		// end-of-track event at delta 0.
		return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
	}
}
