/*
 * Runs a lane-based racing game with a pseudo-3D road on a MIDP Canvas, keeping nearly all game
 * state in static fields. The constructor reads settings from application properties, loads the
 * graphics, text and track resources, then sets up a race. The thread started by start calls step
 * and then repaints, about every 33 ms. Within step, keys are read, cars are updated and collided,
 * units are tested, and the camera is moved before buildView refills the per-slot segment arrays.
 * Only after that do projection, aiming and draw read those arrays. Pack reading must go openPack,
 * setStream, the read helpers, then closePack.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/** The game's main class: the canvas, the game loop, the track and the race rules. */
public final class Engine extends Canvas implements Runnable {
	// Settings, read from the application properties "Race-" + name; index 5 is the lap count.
	private static final String[] SETTING_NAMES = { "Mode", "Difficulty", "Speed-Unit", "Primary", "Secondary",
			"Laps", "Special" };
	/**
	 * Defaults match SETTING_NAMES index by index and are used when the property is missing or
	 * there is no MIDlet.
	 */
	private static final int[] SETTING_DEFAULTS = { 0, 1, 1, 1, 3, 3, 9 };
	/**
	 * Filled by the constructor; startRace reads indexes 0 to 4 and 6, and onLap reads index 5.
	 */
	static int[] settings = new int[SETTING_NAMES.length];
	/**
	 * Segments projected ahead of the camera; each slot holds VIEW + 1 points of four ints each,
	 * and VIEW deltas.
	 */
	private static final int VIEW = 48;
	/**
	 * Indexes into texts, shown by setPaused and step.
	 */
	private static final int MESSAGE_PAUSE = 2, MESSAGE_LEAVE = 3, MESSAGE_FINISH = 4;

	private static MIDlet midlet;
	static boolean running;
	static Menu menu;
	static boolean paused;
	/**
	 * Frames left after the race ends before the finish dialog appears; zero means none pending.
	 */
	private static int finishTimer;

	// Resources
	private static byte[][] pack;
	/**
	 * Cursor over one pack entry; every read helper consumes from it and throws a RuntimeException
	 * when it runs short.
	 */
	private static DataInputStream stream;
	private static String[] texts;

	// Track
	static int roadCount;
	/**
	 * Segment count of each road, taken from the length of its curves array.
	 */
	static int[] roadLengths;
	/**
	 * Per-segment bend; buildView subtracts a quarter of it from the running x step, so bends
	 * accumulate along the view.
	 */
	static int[][] curves;
	/**
	 * Per-segment height; buildView uses it as world y for road 0.
	 */
	static int[][] trackValue;
	/**
	 * Bit flags per segment: step jumps a car on bit 0, and step and scanLanes treat bit 1 as a
	 * gap to fall into.
	 */
	private static int[][] segmentFlags;
	/**
	 * Sign of each branch's sideways offset, applied in branchOffset.
	 */
	private static int[] roadSides;
	/**
	 * (a static field with no use in this file)
	 */
	static int trackOffset;
	/**
	 * Entry 0 is the main-road segment where a branch begins; progress and buildView map branch
	 * segments onto road 0 through it.
	 */
	static short[][] junctions;
	static byte laneCount;
	static int laneWidth;
	/**
	 * Half the full road width, so lane x runs from -laneBase to +laneBase around the road's
	 * centre line.
	 */
	static int laneBase;
	/**
	 * One entry per lane, written by scanLanes and sweep.
	 */
	static int[] laneScan;
	/**
	 * Per unit targetType, a sideways span [0] to [1]; drawUnits and unitOnScreen use its midpoint
	 * and width.
	 */
	static int[][] rangeTable;
	/**
	 * Per targetType as well; drawUnits takes the difference of its two values as a barrier's
	 * height.
	 */
	static int[][] offsetTable;
	/**
	 * Track hazards read from the pack, followed by free slots that plantMine claims.
	 */
	static Unit[] units;
	/**
	 * Screen y of the farthest road row; draw paints grass from here down.
	 */
	static int roadTopY;
	// The projected view: a slot for each road in sight, four entries a segment
	private static int[] slotRoads = new int[2];
	private static int slotCount;
	/**
	 * For each slot, the road-0 view row where its first segment lies, so drawRoads can interleave
	 * slots row by row.
	 */
	private static int[] slotShifts = new int[2];
	/**
	 * [slot][0] is the road's first segment in view and [slot][1] is how many of its segments are
	 * in view.
	 */
	static int[][] slotStarts = new int[2][2];
	/**
	 * Per point, entry 0 holds world x, entry 1 screen x and entry 2 the road's half width on
	 * screen.
	 */
	static int[][] segmentX = new int[2][(VIEW + 1) << 2];
	/**
	 * Per point, entry 0 holds world y and entry 1 screen y.
	 */
	static int[][] segmentY = new int[2][(VIEW + 1) << 2];
	/**
	 * Per point, entry 0 holds world z from the camera, at 1024 per segment.
	 */
	static int[][] segmentZ = new int[2][(VIEW + 1) << 2];
	/**
	 * Deltas between consecutive points scaled by 4, matching the depth space that projectPoint
	 * interpolates in.
	 */
	static int[][] segmentDx = new int[2][VIEW];
	static int[][] segmentDy = new int[2][VIEW];
	static int[][] segmentDz = new int[2][VIEW];
	static int[][] segmentTags = new int[2][VIEW];
	/**
	 * Outputs of projectPoint; callers read them straight after it returns true, and unitOnScreen
	 * leaves them set for drawUnits and aim.
	 */
	static int projectedX, projectedY, projectedScale;

	// Race
	static RaceCar player;
	static RaceCar[] cars;
	static RaceCar[] standings;
	static RaceCar bossCar;
	static int mode;
	static int gameState;
	static int difficulty;
	/**
	 * Percent of the player's top speed, indexed by difficulty; startRace adds 15 to the minimum.
	 * At difficulty 1 a rival cruises between 75% and 95%.
	 */
	static int[] minSpeedPct = { 50, 60, 70 };
	static int[] maxSpeedPct = { 85, 95, 105 };
	static int[] upgrades = new int[3];
	static int speedUnit;
	static boolean raceOver;
	static int duelCount;
	/**
	 * Milliseconds since the previous frame, capped at 100 by run.
	 */
	static long frameDelta;
	static int tick;
	static int smokeTick;
	static int keys;
	static int keyCode;
	/**
	 * heldKeys lasts until release. pressedKeys gathers the presses since the last step, so a tap
	 * shorter than a frame still counts once.
	 */
	private static int heldKeys, pressedKeys;
	/**
	 * 99 means no wreck animation is running; addWreck resets it to 0 and step counts it back up
	 * to 99.
	 */
	static int wreckFrame = 99;
	static int score, cash, bonus;
	static int hitCount, hitCounter, shotCount;
	static int engineSound, soundRequest;
	static int hudColor, hudFlash;
	static long lapStart, lastLap;

	// Weapons and hazards
	static Constants primaryLoadout, secondaryLoadout, specialLoadout;
	static boolean aimMode, aimLocked;
	static Entity currentTarget;
	static boolean muzzleFlashEnabled = true;
	private static RaceCar guidedShooter;
	private static RaceCar hitCar;

	// Drawing
	static MotionState camera;
	static EffectPool particles, sparks;
	static GfxHelper[] fonts;
	static int fontIndex;
	static GfxHelper cursor, playerSprite, shadowSprite, sweepSprite;
	private static GfxHelper scaledSheet;
	private static GfxHelper[] drawLayers;
	private static int drawLayer, drawFlip;
	static int textMode;
	static int menuAlign, menuFocus;
	/**
	 * Frame ids into the scaled car sheet, filled in by loadGraphics.
	 */
	static short[] playerFrames = new short[13], carFrames = new short[8 * 13], bossFrames = new short[13],
			shadowFrames = new short[11], patchFrames = new short[4];
	static int smokeImage = 3, damageImage = 3, heavyDamageImage = 3;
	static int[] effectFrameCounts = { 1 };
	// Weapon mount (6), wheels (8, 9) and exhausts (10, 11) on the car sprite at full scale
	private static final int[][] ANCHORS = { { 0, -20 }, { 0, 0 }, { -36, -4 }, { 36, -4 }, { -16, -6 }, { 16, -6 } };

	/**
	 * The order matters: settings must be read before startRace uses them, and loadTrack sets
	 * laneBase before startRace places cars with laneCenter.
	 */
	Engine(MIDlet owner) {
		setFullScreenMode(true);
		midlet = owner;
		for (int i = 0; i < settings.length; i++) {
			// With no MIDlet every setting takes its default; a value that is not a number makes
			// parseInt throw.
			String value = owner == null ? null : owner.getAppProperty("Race-" + SETTING_NAMES[i]);
			settings[i] = value == null ? SETTING_DEFAULTS[i] : Integer.parseInt(value.trim());
		}
		MathUtil.loadData();
		loadGraphics();
		loadTrack();
		startRace();
	}

	static int setting(int i) {
		return settings[i];
	}

	// ---- Resources: a pack is an int count, then each entry as an int length and its bytes ----

	static void openPack(String name, boolean required) {
		// Cleared first, so if an optional pack fails, pack is null and no entries from an earlier
		// pack remain.
		pack = null;
		try {
			InputStream in = Engine.class.getResourceAsStream(name);
			DataInputStream data = new DataInputStream(in);
			// Any failure, such as a missing resource or a short read, ends in the catch below.
			pack = new byte[data.readInt()][];
			for (int i = 0; i < pack.length; i++) {
				pack[i] = new byte[data.readInt()];
				data.readFully(pack[i]);
			}
			data.close();
		} catch (Exception e) {
			// An optional pack fails silently and leaves pack null.
			if (required) {
				throw new RuntimeException("missing resource " + name);
			}
		}
	}

	/** The entry's bytes, shared with the pack: both callers read them without a copy. */
	static byte[] readPackEntry(int index, boolean copy) {
		// Precondition: openPack has succeeded and closePack has not yet been called.
		return pack[index];
	}

	/**
	 * Replaces the cursor, so reads from the previous entry cannot be resumed.
	 */
	static void setStream(byte[] data) {
		stream = new DataInputStream(new ByteArrayInputStream(data));
	}

	static int readInt() {
		try {
			return stream.readInt();
		} catch (IOException e) {
			throw new RuntimeException("resource ends early");
		}
	}

	static int[] readInts() {
		// Arrays are length-prefixed: an int count followed by that many ints.
		int[] values = new int[readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = readInt();
		}
		return values;
	}

	static short[] readShorts() {
		// The count is an int, but each element takes only two bytes.
		short[] values = new short[readInt()];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = stream.readShort();
			}
		} catch (IOException e) {
			throw new RuntimeException("resource ends early");
		}
		return values;
	}

	static byte[] readBytes() {
		byte[] values = new byte[readInt()];
		try {
			stream.readFully(values);
		} catch (IOException e) {
			throw new RuntimeException("resource ends early");
		}
		return values;
	}

	static void skip(int bytes) {
		try {
			stream.skipBytes(bytes);
		} catch (IOException e) {
			throw new RuntimeException("resource ends early");
		}
	}

	static void release() {
		stream = null;
	}

	/**
	 * Drops the entries and cursor so the memory can be reclaimed; readPackEntry must not be
	 * called after this.
	 */
	static void closePack() {
		pack = null;
		stream = null;
	}

	/**
	 * Loads pack entry `entry` as a sheet and prepares images for every palette; the pack must
	 * still be open.
	 */
	private static GfxHelper sheet(int entry) {
		GfxHelper sheet = new GfxHelper();
		sheet.loadData(readPackEntry(entry, false), 0);
		for (int palette = 0; palette < sheet.paletteCount; palette++) {
			sheet.prepareImages(palette, 0, -1, -1);
		}
		return sheet;
	}

	private static void loadGraphics() {
		// Entries 0 to 11 of the graphics pack are taken in a fixed order, so this list must match
		// the pack's layout.
		openPack("/gfx", true);
		fonts = new GfxHelper[] { sheet(0) };
		fonts[0].setCharMap(new short[] { 1, 32, 0 });
		scaledSheet = sheet(1);
		playerSprite = sheet(2);
		shadowSprite = sheet(3);
		sweepSprite = sheet(4);
		sweepSprite.setAnimation(0, 0, true);
		cursor = sheet(5);
		HudPanel.sprites = sheet(6);
		HudPanel.altSprites = sheet(7);
		HudPanel.weaponSprites = sheet(8);
		HudPanel.iconSheet = sheet(9);
		HudPanel.flameSprite = sheet(10);
		// Layer indexes 0, 1 and 2 for setDrawLayer.
		drawLayers = new GfxHelper[] { HudPanel.sprites, HudPanel.altSprites, sheet(11) };
		closePack();
		// Frame ids in the scaled sheet: 0 an opponent, 1 the player, 2 the boss, 3 nothing
		for (int i = 0; i < 13; i++) {
			playerFrames[i] = 1;
			bossFrames[i] = 2;
		}
		for (int i = 0; i < 11; i++) {
			shadowFrames[i] = 3;
		}
		for (int i = 0; i < 4; i++) {
			patchFrames[i] = 3;
		}
		// Up to 400 lines. Each byte becomes one char, and a line is stored only when a '\n' ends
		// it.
		texts = new String[400];
		try {
			InputStream in = Engine.class.getResourceAsStream("/text");
			StringBuffer line = new StringBuffer();
			int count = 0;
			for (int c = in.read(); c != -1 && count < texts.length; c = in.read()) {
				if (c == '\n') {
					texts[count++] = line.toString();
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException("missing resource /text");
		}
	}

	private static void loadTrack() {
		// Entry 0 describes the lanes and roads, entry 1 the span tables and entry 2 the placed
		// hazards.
		openPack("/track", true);
		setStream(readPackEntry(0, false));
		laneCount = (byte) readInt();
		laneWidth = readInt();
		// Multiplication binds tighter than the shift: 3 lanes of 40 give 120 >> 1 = 60.
		laneBase = laneCount * laneWidth >> 1;
		laneScan = new int[laneCount];
		roadCount = readInt();
		roadLengths = new int[roadCount];
		curves = new int[roadCount][];
		trackValue = new int[roadCount][];
		segmentFlags = new int[roadCount][];
		junctions = new short[roadCount][2];
		roadSides = new int[roadCount];
		for (int r = 0; r < roadCount; r++) {
			curves[r] = readInts();
			trackValue[r] = readInts();
			segmentFlags[r] = readInts();
			// trackValue and segmentFlags are indexed by the same segment, so they must be at
			// least this long.
			roadLengths[r] = curves[r].length;
			junctions[r][0] = (short) readInt();
			junctions[r][1] = (short) readInt();
			roadSides[r] = readInt();
		}
		setStream(readPackEntry(1, false));
		// A table size, then a row count, then sparse rows given by index; rows not listed stay
		// zero.
		rangeTable = new int[readInt()][2];
		offsetTable = new int[rangeTable.length][2];
		for (int rows = readInt(); rows > 0; rows--) {
			int row = readInt();
			rangeTable[row][0] = readInt();
			rangeTable[row][1] = readInt();
			offsetTable[row][0] = readInt();
			offsetTable[row][1] = readInt();
		}
		setStream(readPackEntry(2, false));
		int placed = readInt();
		// The placed hazards, then eight free slots for mines
		units = new Unit[placed + 8];
		for (int i = 0; i < units.length; i++) {
			Unit u = units[i] = new Unit();
			// Slots past the placed hazards keep their constructed state for plantMine to claim.
			if (i >= placed) {
				continue;
			}
			u.mode = readInt();
			u.road = u.originRoad = readInt();
			u.segment = u.originSegment = readInt();
			u.heading = readInt();
			u.kind = readInt();
			u.targetType = readInt();
			u.step = readInt();
			u.offset = readInt();
			u.targetOffset = readInt();
			u.effectId = readInt();
			u.slowPercent = readInt();
			u.damageFactor = readInt();
			u.poisonAmount = (byte) readInt();
			// One int of flags: bit 0 poison, bit 1 piercing, bit 2 reverse, bit 3 blocked.
			int bits = readInt();
			u.poison = (bits & 1) != 0;
			u.piercing = (bits & 2) != 0;
			u.reverse = (bits & 4) != 0;
			u.blocked = (bits & 8) != 0;
			u.knockback = readInt();
			u.targetMode = readInt();
			// For a placed unit, heading holds a lane number; originX is that lane's centre.
			u.originX = laneCenter(u.heading);
		}
		closePack();
	}

	private static Constants loadout(int type) {
		Constants weapon = new Constants();
		weapon.setType((byte) type);
		// Every weapon starts with 10 charges.
		weapon.charges = 10;
		return weapon;
	}

	/**
	 * Resets all race state from the settings; it relies on loadTrack having run.
	 */
	static void startRace() {
		mode = settings[0];
		difficulty = settings[1];
		speedUnit = settings[2];
		primaryLoadout = loadout(settings[3]);
		secondaryLoadout = loadout(settings[4]);
		specialLoadout = loadout(settings[6]);
		camera = new MotionState();
		particles = new EffectPool(120);
		sparks = new EffectPool(40);
		menu = new Menu();
		player = null;
		bossCar = null;
		cars = null;
		player = new RaceCar(0, 0, 0);
		player.loadStats();
		player.reset();
		// The mode-4 roster includes kind 4, which becomes bossCar below; other modes have six
		// rivals and no boss.
		int[] kinds = mode == 4 ? new int[] { 1, 2, 3, 5, 4 } : new int[] { 1, 2, 3, 5, 6, 7 };
		// cars[0] is always the player, and this array is also the order in which cars are
		// updated.
		cars = new RaceCar[kinds.length + 1];
		cars[0] = player;
		for (int i = 1; i < cars.length; i++) {
			RaceCar car = cars[i] = new RaceCar(1, kinds[i - 1], i);
			// maxSpeed is kept across loadStats(false) so the constructor's value survives.
			int maxSpeed = car.maxSpeed;
			car.loadStats(false);
			car.maxSpeed = maxSpeed;
			// For example, at difficulty 2 with a player top speed of 200, the rival gets 200
			// times a percent between 85 and 105, divided by 100.
			car.cruiseSpeed = player.maxSpeed * MathUtil.randomRange(minSpeedPct[difficulty] + 15,
					maxSpeedPct[difficulty]) / 100;
			car.duelSkill = difficulty;
			car.laneChangeInterval = MathUtil.randomRange(2500, 6000);
			car.weaponMode = 0;
			// Types alternate with the index: car 1 gets type 2 and car 2 gets type 1.
			car.primary.setType((byte) (i % 2 + 1));
			car.primary.charges = 5;
			car.ammoRefill = 5;
			car.reloadTime = 4000;
			// Only cars 1 and 2 may shoot.
			car.canShoot = i < 3;
			car.setPosition(laneCenter(car.lane), 0, i + 1);
			if (car.carKind == 4) {
				bossCar = car;
			}
		}
		// A separate array, so sorting standings leaves the update order in cars unchanged.
		standings = new RaceCar[cars.length];
		System.arraycopy(cars, 0, standings, 0, cars.length);
		camera.attach(player);
		RaceCar.armed = true;
		score = cash = bonus = hitCount = hitCounter = shotCount = duelCount = 0;
		wreckFrame = 99;
		heldKeys = pressedKeys = 0;
		raceOver = false;
		paused = false;
		gameState = 0;
		lapStart = System.currentTimeMillis();
		updateStandings();
	}

	// ---- Track ----

	static int laneAt(int x) {
		// With laneBase 60 and width 40: x 0 gives 60 / 40 = lane 1 and x 59 gives 2; results
		// outside the lanes are clamped to the first or last.
		int lane = (x + laneBase) / laneWidth;
		return lane < 0 ? 0 : lane >= laneCount ? laneCount - 1 : lane;
	}

	static int laneCenter(int lane) {
		// The inverse of laneAt: lane 1 of 40 with laneBase 60 gives -60 + 40 + 20 = 0.
		return -laneBase + lane * laneWidth + (laneWidth >> 1);
	}

	static boolean hasFlag(RaceCar car, int flag) {
		return (segmentFlags[car.road][car.segment] >> flag & 1) != 0;
	}

	// Lateral offset of a branch from the main road: it parts over four segments and meets it again.
	private static int branchOffset(int road, int segment) {
		// edge is the distance to the nearer end of the branch. The offset grows by laneBase / 2
		// per segment and caps at 2 * laneBase, so edge 2 gives laneBase and edge 4 or more gives
		// the full 2 * laneBase.
		int edge = Math.min(segment, roadLengths[road] - 1 - segment);
		return roadSides[road] * Math.min(laneBase << 1, Math.max(edge, 0) * laneBase >> 1);
	}

	static int slotOfRoad(int road) {
		for (int slot = 0; slot < slotCount; slot++) {
			if (slotRoads[slot] == road) {
				return slot;
			}
		}
		return -1;
	}

	static boolean isSegmentVisible(int road, int segment) {
		int slot = slotOfRoad(road);
		if (slot == -1) {
			return false;
		}
		int index = slotIndex(slot, road, segment);
		return index >= 0 && index < slotStarts[slot][1];
	}

	/** The place of a segment in its road's slot of the view, counted from the slot's first segment. */
	private static int slotIndex(int slot, int road, int segment) {
		// A negative index wraps by the road length: with length 100 and the slot starting at 98,
		// segment 1 gives -97 + 100 = 3.
		int index = segment - slotStarts[slot][0];
		return index < 0 ? index + roadLengths[road] : index;
	}

	static int cellIndex(int road, int segment) {
		// Road 0's length is the stride for every road.
		return road * roadLengths[0] + segment;
	}

	// A cell is free while no wreck lies on it.
	static boolean isFree(int road, int segment) {
		for (int i = 0; i < cars.length; i++) {
			// State 4 is the wreck state tested throughout step.
			if (cars[i].state == 4 && cars[i].road == road && cars[i].segment == segment) {
				return false;
			}
		}
		return true;
	}

	/** Builds the view from the camera: road 0 bends with its curves, a branch runs beside it. */
	static void buildView() {
		int length = roadLengths[0];
		int road = camera.road;
		// The camera's place as a segment of road 0, so the view is always built along the main
		// road.
		int main = road == 0 ? camera.segment : junctions[road][0] + camera.segment;
		// On a branch, the camera's lateral place is shifted into road-0 coordinates by the branch
		// offset.
		int cameraX = camera.laneX + (road == 0 ? 0 : branchOffset(road, camera.segment));
		int cameraY = camera.height + camera.bob + camera.trackHeight;
		int[] x = new int[VIEW + 1], y = new int[VIEW + 1];
		int dx = 0;
		// Each row's x grows by dx while dx drifts by a quarter of each curve, so a steady curve
		// bends the road more and more with distance.
		x[0] = -cameraX;
		for (int k = 0; k <= VIEW; k++) {
			// Road 0 is a loop, so rows past its end wrap back to its start.
			int s = (main + k) % length;
			y[k] = trackValue[0][s] - cameraY;
			if (k < VIEW) {
				x[k + 1] = x[k] + dx;
				dx -= curves[0][s] >> 2;
			}
		}
		slotCount = 0;
		// The loop stops once two slots are taken, so at most one branch is ever drawn.
		for (int r = 0; r < roadCount && slotCount < 2; r++) {
			int first = main, count = VIEW, shift = 0;
			if (r != 0) {
				// shift is the branch start's row from the camera, brought into half a loop either
				// way. With length 200, junction 190 and camera at 5, 185 becomes -15: the branch
				// began 15 segments behind the camera.
				shift = junctions[r][0] - main;
				if (shift > length >> 1) {
					shift -= length;
				} else if (shift < -(length >> 1)) {
					shift += length;
				}
				first = Math.max(0, -shift);
				count = Math.min(roadLengths[r], VIEW - shift) - first;
				// A branch with fewer than two rows in view is skipped.
				if (count <= 1) {
					continue;
				}
			}
			int slot = slotCount++;
			slotRoads[slot] = r;
			slotStarts[slot][0] = first % roadLengths[r];
			slotStarts[slot][1] = count;
			slotShifts[slot] = r == 0 ? 0 : first + shift;
			for (int i = 0; i <= count; i++) {
				// k is the row in the road-0 arrays, so a branch follows the main road's bends and
				// heights.
				int k = r == 0 ? i : i + first + shift;
				int e = i << 2;
				// The clamp keeps the last point, where i equals count, from reading past the
				// branch's end.
				segmentX[slot][e] = x[k] + (r == 0 ? 0 : branchOffset(r, Math.min(first + i, roadLengths[r] - 1)));
				segmentY[slot][e] = y[k];
				// 1024 world units per segment, measured from the camera's place inside its
				// segment.
				segmentZ[slot][e] = (k << 10) - camera.segmentPos;
				// The screen place and half width, with points behind the camera held at its near plane
				int depth = Math.max(segmentZ[slot][e] << 2, 64);
				// 120 is the middle of the 240-pixel-wide screen that draw fills.
				segmentX[slot][e + 1] = 120 + (segmentX[slot][e] << 2) * camera.focal / depth;
				segmentY[slot][e + 1] = camera.horizon - (segmentY[slot][e] << 2) * camera.focal / depth;
				segmentX[slot][e + 2] = (laneBase << 2) * camera.focal / depth;
				if (i > 0) {
					// Stored times 4, like depth, so projectPoint can add a fraction of the delta
					// straight into the projection numerator.
					segmentDx[slot][i - 1] = segmentX[slot][e] - segmentX[slot][e - 4] << 2;
					segmentDy[slot][i - 1] = segmentY[slot][e] - segmentY[slot][e - 4] << 2;
					// 4096 is one segment (1024) times 4; position 512 adds 4096 * 512 >> 10 =
					// 2048, half a segment.
					segmentDz[slot][i - 1] = 4096;
					segmentTags[slot][i - 1] = (segmentX[slot][e] - segmentX[slot][e - 4]) * 5;
				}
			}
		}
		// The far end of the last road-0 row, where draw starts the grass.
		roadTopY = segmentY[0][(slotStarts[0][1] << 2) + 1];
	}

	static void updateWorldPosition(RaceCar car) {
		int slot = slotOfRoad(car.road);
		if (!isSegmentVisible(car.road, car.segment)) {
			// Cars out of view keep their lane x and get worldY -1.
			car.worldX = car.laneX;
			car.worldY = -1;
			return;
		}
		int index = slotIndex(slot, car.road, car.segment);
		// segmentDx is four times the world step, so * segmentPos >> 12 equals step * segmentPos /
		// 1024.
		car.worldX = segmentX[slot][index << 2] + (segmentDx[slot][index] * car.segmentPos >> 12) + car.laneX;
		car.worldY = segmentZ[slot][index << 2] + car.segmentPos;
	}

	/** Returns (segment << 4) | road of another road in sight under the world point, or -1. */
	static int roadAt(int worldX, int worldY, int road) {
		// The packed result keeps the road in four bits, so it only holds roads below 16.
		for (int slot = 0; slot < slotCount; slot++) {
			if (slotRoads[slot] == road) {
				continue;
			}
			for (int i = 0; i < slotStarts[slot][1]; i++) {
				int z = segmentZ[slot][i << 2];
				// Each segment covers 1024 units of z from its start point.
				if (worldY >= z && worldY < z + 1024) {
					int x = segmentX[slot][i << 2] + (segmentDx[slot][i] * (worldY - z) >> 12);
					if (Math.abs(worldX - x) <= laneBase) {
						return (slotStarts[slot][0] + i) % roadLengths[slotRoads[slot]] << 4 | slotRoads[slot];
					}
				}
			}
		}
		return -1;
	}

	/** Projects a point of the track to the screen; false when it is out of sight. */
	static boolean projectPoint(int road, int segment, int x, int position) {
		if (!isSegmentVisible(road, segment)) {
			return false;
		}
		int slot = slotOfRoad(road);
		int index = slotIndex(slot, road, segment);
		int depth = (segmentDz[slot][index] * position >> 10) + (segmentZ[slot][index << 2] << 2);
		if (depth <= 64) {
			return false;
		}
		projectedX = 120 + ((segmentDx[slot][index] * position >> 10) + (x + segmentX[slot][index << 2] << 2))
				* camera.focal / depth;
		projectedY = camera.horizon - ((segmentDy[slot][index] * position >> 10) + (segmentY[slot][index << 2] << 2))
				* camera.focal / depth;
		// Scale on the 4096 = full size base used by drawScaled: depth 2048 gives 8388608 / 2048 =
		// 4096, full size.
		projectedScale = (512 << 12 << 2) / depth;
		return true;
	}

	/**
	 * Fills laneScan for the segment ahead of the car: -1 free, 1 a car, 2 the player, 4 across a gap,
	 * else what the Units sweep.
	 */
	static void scanLanes(RaceCar car, int ahead) {
		int segment = car.segment + ahead;
		// Bit 1 of the segment flags, checked only when the segment lies inside the road.
		boolean gap = segment >= 0 && segment < roadLengths[car.road] && (segmentFlags[car.road][segment] & 2) != 0;
		for (int i = 0; i < laneCount; i++) {
			laneScan[i] = gap ? 4 : -1;
		}
		// Units fill the scan first and cars after them, so a car overwrites a hazard mark in its
		// lane.
		for (int i = 0; i < units.length; i++) {
			units[i].tryHit(car, ahead, true);
		}
		for (int i = 0; i < cars.length; i++) {
			RaceCar other = cars[i];
			if (other != car && other.active && other.road == car.road && other.segment == segment) {
				laneScan[laneAt(other.laneX)] = other == player ? 2 : 1;
			}
		}
	}

	/**
	 * Marks every lane overlapping the open range from..to. With laneBase 60 and width 40, from
	 * -10 to 10 marks only lane 1 (-20 to 20).
	 */
	static void sweep(int from, int to, int mode) {
		for (int i = 0; i < laneCount; i++) {
			int left = -laneBase + i * laneWidth;
			if (left + laneWidth > from && left < to) {
				laneScan[i] = mode;
			}
		}
	}

	static boolean ignoreObstacles() {
		return mode == 3;
	}

	// ---- Race ----

	private static int progress(RaceCar car) {
		// Branch segments are mapped onto road 0, so cars on different roads compare. Lap 2,
		// length 100, segment 30 and pos 500 give (230 << 10) + 500.
		int segment = car.road == 0 ? car.segment : junctions[car.road][0] + car.segment;
		return ((car.lap * roadLengths[0] + segment) << 10) + car.segmentPos;
	}

	static void updateStandings() {
		if (standings == null) {
			return;
		}
		// Insertion sort by progress, leader first; the strict comparison keeps tied cars in their
		// previous order.
		for (int i = 1; i < standings.length; i++) {
			RaceCar car = standings[i];
			int j = i;
			for (; j > 0 && progress(standings[j - 1]) < progress(car); j--) {
				standings[j] = standings[j - 1];
			}
			standings[j] = car;
		}
		for (int i = 0; i < standings.length; i++) {
			// Rank 0 is the leader.
			standings[i].rank = i;
		}
	}

	static void onLap() {
		hudFlash = 30;
		RaceCar.armed = true;
		// Only the first call at or past the lap setting ends the race, because raceOver then
		// blocks the rest.
		if (player.lap >= setting(5) && !raceOver) {
			raceOver = true;
			gameState = 33;
			finishTimer = 90;
			updateStandings();
			HudPanel.showBanner(1, player.rank, score, 3000);
		}
	}

	static void saveLapTime() {
		long now = System.currentTimeMillis();
		lastLap = now - lapStart;
		lapStart = now;
	}

	/** A gap in segments from min to max that no other car keeps yet. */
	static int pickGap(RaceCar car, int min, int max) {
		// Other cars record their gap negated in chaseGap. Once every gap is taken, the random
		// fallback may repeat one that is already in use.
		for (int gap = min; gap <= max; gap++) {
			boolean taken = false;
			for (int i = 0; cars != null && i < cars.length; i++) {
				taken |= cars[i] != null && cars[i] != car && cars[i].chaseGap == -gap;
			}
			if (!taken) {
				return gap;
			}
		}
		return MathUtil.randomRange(min, max);
	}

	static boolean bossHidden() {
		// In mode 4 the boss stays out until the player finishes a lap; step brings it in once
		// this turns false.
		return mode == 4 && (player == null || player.lap < 1);
	}

	/** A wreck, the player's (-1) or a rival's (1), starts the wreck animation. */
	static void addWreck(int side) {
		wreckFrame = 0;
	}

	static int bonusScore(int level) {
		// Doubles per level and scales with difficulty: level 2 at difficulty 1 gives 400 * 2 =
		// 800.
		return (100 << level) * (difficulty + 1);
	}

	static void updateScore() {
		score += bonus;
		bonus = 0;
	}

	static void vibrate(int ms) {
		if (midlet != null) {
			Display.getDisplay(midlet).vibrate(ms);
		}
	}

	static void tone(int note, int ms) {
		try {
			// Volume 60; any exception, such as a device without tone support, is swallowed.
			Manager.playTone(note, ms, 60);
		} catch (Exception e) {
			// no sound on this device
		}
	}

	static void loadAnchor(RaceCar car, int anchor) {
		// Writes shared static offsets that the caller reads immediately, before the next call
		// replaces them.
		RaceCar.alignOffset[0] = ANCHORS[anchor - 6][0];
		RaceCar.alignOffset[1] = ANCHORS[anchor - 6][1];
	}

	private static void burst(int x, int y, int debris, int chunks) {
		// Each particle goes through the pool's add, so any that find no free slot are dropped.
		for (int i = 0; i < debris; i++) {
			particles.add(x, y, 8, 0, i % 7);
		}
		for (int i = 0; i < chunks; i++) {
			// Chunk angles are spread evenly from 0 toward 4096, and the type cycles through 0 to
			// 7.
			particles.add(x, y, 4, i % 8, i * 4096 / chunks);
		}
	}

	static void explode(int debris, int chunks, RaceCar car) {
		burst(car.screenX, car.screenY, debris, chunks);
	}

	/** The armed explosives go off under a car: every car on that spot is hurt. */
	static void explode(int road, int segment, int x, int position, int power) {
		// Disarmed before the blast; onLap arms it again.
		RaceCar.armed = false;
		if (projectPoint(road, segment, x, position)) {
			// power 40 gives 40 debris and 10 chunks; the burst is only drawn when the point is in
			// sight.
			burst(projectedX, projectedY, power, power >> 2);
		}
		camera.shake = 10;
		for (int i = 0; i < cars.length; i++) {
			// Every car on the road within one segment is hurt, the player included, whether or
			// not the blast was drawn.
			if (cars[i].road == road && Math.abs(cars[i].segment - segment) <= 1) {
				cars[i].damage(-power * 10, (byte) 3);
			}
		}
	}

	/** A lane block hit on the ground: kinds 0 to 3 are nitro pickups, the others hit the car. */
	static void applyEffect(int kind) {
		if (kind < 4) {
			// hitCar is the car that step's unit loop is checking, so this is meant to be reached
			// from tryHit there.
			hitCar.addNitro((byte) kind);
		} else {
			hitCar.applyImpact(kind);
		}
	}

	static boolean isGuided(Constants weapon) {
		return Constants.weaponStats[weapon.type][8] == 1;
	}

	/** One homing weapon is fired at the player at a time. */
	static boolean requestShot(RaceCar car) {
		// Another car keeps the shot only while its primary weapon is still cooling down; after
		// that any car can take over.
		if (guidedShooter != null && guidedShooter != car && guidedShooter.primary.cooldown > 0) {
			return false;
		}
		guidedShooter = car;
		return true;
	}

	static void stopCar(RaceCar car) {
		car.speed = 0;
	}

	static void plantMine(RaceCar car) {
		for (int i = 0; i < units.length; i++) {
			Unit mine = units[i];
			// A slot is free if it is unused (-1) or holds a mine that has already gone off.
			if (mine.mode == -1 || mine.mode == 1 && mine.fired) {
				mine.init(car, 1);
				mine.fired = false;
				mine.rank = car.rank;
				mine.score = 100;
				mine.timer = 1500;
				return;
			}
		}
	}

	/** Pauses the race behind the pause dialog, or goes on with it. */
	static void setPaused(boolean pause) {
		if (pause) {
			gameState = 20;
			menu.show(text(MESSAGE_PAUSE), 0, 0, false, true);
		} else if (paused) {
			gameState = 0;
		}
		paused = pause;
	}

	static String text(int id) {
		return texts[id];
	}

	// ---- The loop ----

	void start() {
		// Set before the thread starts, so the loop's first check passes.
		running = true;
		new Thread(this).start();
	}

	static void quit() {
		running = false;
		if (midlet != null) {
			midlet.notifyDestroyed();
		}
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// The cap keeps a stall from turning into one huge step.
			frameDelta = Math.min(now - last, 100);
			last = now;
			step();
			repaint();
			serviceRepaints();
			try {
				// Aims at about 33 ms a frame, with at least 5 ms of sleep: if a frame took 20 ms,
				// it sleeps 13.
				Thread.sleep(Math.max(5, 33 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	/** One frame of the race: keys in, cars driven and collided, hazards, camera, weapons. */
	static void step() {
		// The tick advances while paused too, so timers keyed on it keep running.
		tick++;
		smokeTick = tick / 3;
		if (paused) {
			// Only fresh presses reach the menu, so a held key does not repeat.
			keys = pressedKeys;
			pressedKeys = 0;
			menu.update();
			if (menu.isDone()) {
				// Either ends the game, swaps in the leave prompt, or resumes the race.
				if (menu.isYesNo()) {
					quit();
				} else if (menu.isChanged()) {
					menu.show(text(MESSAGE_LEAVE), 0, 0, true, true);
				} else {
					setPaused(false);
				}
			}
			return;
		}
		// fresh keeps this frame's presses for one-shot actions, while keys also includes held
		// keys for continuous fire.
		int fresh = pressedKeys;
		keys = heldKeys | pressedKeys;
		pressedKeys = 0;
		// The pre-decrement reaches zero only once, so the finish dialog opens a single time; 90
		// frames last about 3 s at 33 ms each.
		if (raceOver && finishTimer > 0 && --finishTimer == 0) {
			paused = true;
			menu.show(text(MESSAGE_FINISH), 0, 0, true, false);
		}
		if (!raceOver && player.state != 4) {
			// 0xC020 is the left soft key, fire or digit 5.
			if ((keys & 0xC020) != 0) {
				player.currentWeapon.fire(true);
			}
			// Bit 1 is digit 0 and is edge-triggered, so holding it switches only once.
			if ((fresh & 1) != 0) {
				switchWeapon();
			}
		}
		// State 32, set on respawn, lasts until the player stops blinking.
		if (gameState == 32 && player.blinkTimer <= 0) {
			gameState = 0;
		}
		if (bossCar != null && !bossCar.active && !bossHidden()) {
			bossCar.leaving = false;
			bossCar.active = true;
			bossCar.road = player.road;
			bossCar.spawnNearPlayer(-4);
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i].update();
		}
		// Each unordered pair is tested once, and only between active cars on the same road.
		for (int i = 0; i < cars.length; i++) {
			for (int j = i + 1; j < cars.length; j++) {
				RaceCar a = cars[i], b = cars[j];
				if (a.active && b.active && a.road == b.road && Math.abs(a.fineDistanceTo(b)) < 2048) {
					a.collide(b);
				}
			}
		}
		for (int i = 0; i < cars.length; i++) {
			// hitCar must be set before tryHit, which may call applyEffect.
			RaceCar car = hitCar = cars[i];
			if (!car.active || car.state == 4) {
				continue;
			}
			for (int u = 0; u < units.length; u++) {
				units[u].tryHit(car, 0, false);
			}
			if (hasFlag(car, 0)) {
				car.jump(8);
			}
			// A car already in a jump or in state 5 does not start falling again.
			if (hasFlag(car, 1) && car.jumpPhase == 0 && car.state != 5) {
				car.startFall(car.lane);
			}
		}
		if (wreckFrame < 99) {
			wreckFrame++;
		}
		// Waits 30 frames of the wreck animation before a respawn or game over.
		if (player.state == 4 && wreckFrame >= 30 && !raceOver) {
			if (player.lives > 0) {
				player.respawn();
				gameState = 32;
				// The camera holds over the wreck, then chases the car to its new place.
				camera.target = player;
				camera.detached = true;
				camera.stage = 0;
				camera.holdCount = 15;
			} else {
				raceOver = true;
				gameState = 33;
				finishTimer = 60;
			}
		}
		// The camera must move before buildView, and buildView must run before cars project and
		// weapons read their screen places.
		camera.update();
		buildView();
		for (int i = 0; i < cars.length; i++) {
			cars[i].project();
		}
		for (int i = 0; i < cars.length; i++) {
			RaceCar car = cars[i];
			// Weapons are placed at the car's mount point, anchor 6, scaled to the car's size.
			loadAnchor(car, 6);
			int x = car.scaleOffset(RaceCar.alignOffset[0], car.screenX);
			int y = car.scaleOffset(RaceCar.alignOffset[1], car.screenY);
			car.primary.update(x, y, 0, 0, 0, 0);
			car.secondary.update(x, y, 0, 0, 0, 0);
			car.special.update(x, y, 0, 0, 0, 0);
		}
		// Runs after projection because it reads the cars' screen places.
		aim();
		updateStandings();
		particles.move();
		sparks.move();
		HudPanel.update();
		// At most one requested tone a frame; the engine note plays only every 15 ticks.
		if (soundRequest != 0) {
			tone(72 + soundRequest, 200);
			soundRequest = 0;
		}
		if (engineSound != 0 && tick % 15 == 0) {
			tone(36 + engineSound + player.getGearNumber() * 3, 60);
			engineSound = 0;
		}
	}

	private static void switchWeapon() {
		Constants[] weapons = { player.primary, player.secondary, player.special };
		int current = player.currentWeapon == player.special ? 2 : player.currentWeapon == player.secondary ? 1 : 0;
		// Moves to the next slot whose type is non-zero; with none, the weapon stays as it is.
		for (int i = 1; i < 3; i++) {
			if (weapons[(current + i) % 3].type != 0) {
				player.currentWeapon = weapons[(current + i) % 3];
				return;
			}
		}
	}

	/** Keeps the target under the crosshair: the nearest rival ahead, or in aim mode what the aim is on. */
	private static void aim() {
		Constants weapon = player.currentWeapon;
		currentTarget = null;
		for (int i = 0; i < cars.length; i++) {
			RaceCar car = cars[i];
			if (car == player || !car.isDrawable()) {
				continue;
			}
			// Normally the largest-scale rival ahead wins, which is the nearest; in aim mode, the
			// last car within 30 pixels of the aim wins.
			if (aimMode ? car.contains(weapon.aimX, weapon.aimY, 30)
					: player.segmentsAhead(car) >= 0 && (currentTarget == null || car.scale > ((RaceCar) currentTarget).scale)) {
				currentTarget = car;
			}
		}
		if (aimMode) {
			for (int i = 0; i < units.length; i++) {
				// unitOnScreen leaves the projected place set, and a unit under the aim replaces
				// any car found above.
				if (units[i].isActive() && unitOnScreen(units[i]) && Math.abs(projectedX - weapon.aimX) < 30
						&& Math.abs(projectedY - weapon.aimY) < 30) {
					currentTarget = units[i];
				}
			}
			aimLocked = currentTarget != null;
		} else if (currentTarget != null) {
			// Outside aim mode the target is always a RaceCar, so the cast holds and the aim
			// follows it.
			RaceCar target = (RaceCar) currentTarget;
			weapon.aimX = target.screenX;
			weapon.aimY = target.screenY;
		}
	}

	/** Projects the middle of a Unit's span; false when it is out of sight or spent. */
	static boolean unitOnScreen(Unit u) {
		// Mode 0 sits in a lane's centre, while modes 3 and up sit at the middle of their span
		// plus their movement.
		int x = u.mode == 0 ? laneCenter(u.heading) : u.originX;
		if (u.mode >= 3) {
			x = (rangeTable[u.targetType][0] + rangeTable[u.targetType][1] >> 1) + u.step + u.offset;
		}
		return u.mode >= 0 && !u.fired && projectPoint(u.road, u.segment, x, 512);
	}

	// ---- Keys: digit n sets bit 1 << n; the game actions left, right, up, down and fire set 0x1000,
	// 0x2000, 0x400, 0x800 and 0x4000, the left soft key 0x8000; '*', '#' and the right soft key pause.

	protected void keyPressed(int code) {
		keyCode = code;
		// -7 is the right soft key; pause keys are never recorded as held.
		if (code == KEY_STAR || code == KEY_POUND || code == -7) {
			if (!paused && !raceOver) {
				setPaused(true);
			}
			return;
		}
		heldKeys |= keyBit(code);
		pressedKeys |= keyBit(code);
	}

	protected void keyReleased(int code) {
		keyCode = 0;
		// Only the held bit is cleared, so a press released before the next step still reaches it
		// through pressedKeys.
		heldKeys &= ~keyBit(code);
	}

	private int keyBit(int code) {
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			// The shift binds looser than minus, so KEY_NUM3 gives 1 << 3.
			return 1 << code - KEY_NUM0;
		}
		if (code == -6) {
			return 0x8000;
		}
		// getGameAction throws IllegalArgumentException on a code that is not a valid key, which
		// maps to no bit.
		try {
			switch (getGameAction(code)) {
			case LEFT:
				return 0x1000;
			case RIGHT:
				return 0x2000;
			case UP:
				return 0x400;
			case DOWN:
				return 0x800;
			case FIRE:
				return 0x4000;
			default:
				return 0;
			}
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	// ---- Drawing ----

	protected void paint(Graphics g) {
		draw(g);
	}

	/**
	 * Paints back to front: sky, grass, roads, units, cars, weapons, particles, HUD, then the menu
	 * on top.
	 */
	static void draw(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x70A0E0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0x3A8A2A);
		g.fillRect(0, roadTopY, 240, 320 - roadTopY);
		drawRoads(g);
		drawUnits(g);
		// Sorted on a copy by ascending scale, so far cars are painted first and near ones cover
		// them.
		RaceCar[] order = new RaceCar[cars.length];
		System.arraycopy(cars, 0, order, 0, cars.length);
		for (int i = 1; i < order.length; i++) {
			RaceCar car = order[i];
			int j = i;
			for (; j > 0 && order[j - 1].scale > car.scale; j--) {
				order[j] = order[j - 1];
			}
			order[j] = car;
		}
		for (int i = 0; i < order.length; i++) {
			order[i].paint(g);
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i].primary.paint(g);
			cars[i].secondary.paint(g);
			cars[i].special.paint(g);
		}
		particles.render(g);
		sparks.render(g);
		HudPanel.draw(g);
		if (paused) {
			menu.render(g);
		}
	}

	/** Draws the roads in sight from far to near, segment by segment, the grass beside road 0. */
	private static void drawRoads(Graphics g) {
		// Rows go from far to near, with both slots done in each row, so a branch and the main
		// road overlap in depth order.
		for (int k = VIEW - 1; k >= 0; k--) {
			for (int slot = 0; slot < slotCount; slot++) {
				int i = k - slotShifts[slot];
				if (i < 0 || i >= slotStarts[slot][1]) {
					continue;
				}
				int near = i << 2, far = near + 4;
				int y1 = segmentY[slot][near + 1], y2 = segmentY[slot][far + 1];
				// Skips a row whose far edge is not above its near edge, as behind a crest.
				if (y2 >= y1) {
					continue;
				}
				int x1 = segmentX[slot][near + 1], w1 = segmentX[slot][near + 2];
				int x2 = segmentX[slot][far + 1], w2 = segmentX[slot][far + 2];
				// Stripes alternate every two segments, keyed on the road's own segment index, so
				// they move with the track.
				boolean dark = (slotStarts[slot][0] + i >> 1 & 1) == 0;
				if (slot == 0) {
					g.setColor(dark ? 0x2F7F25 : 0x3A8A2A);
					g.fillRect(0, y2, 240, y1 - y2);
				}
				// The kerb is drawn 9/8 as wide first, and the road covers its middle.
				quad(g, dark ? 0xC02020 : 0xF0F0F0, x1, w1 * 9 >> 3, x2, w2 * 9 >> 3, y1, y2);
				quad(g, dark ? 0x606060 : 0x686868, x1, w1, x2, w2, y1, y2);
				// Lane lines are drawn only on dark stretches, which makes them dashed.
				for (int lane = 1; dark && lane < laneCount; lane++) {
					int offset = -laneBase + lane * laneWidth;
					// A lane's world offset is scaled by on-screen half width over laneBase.
					quad(g, 0xE0E0E0, x1 + offset * w1 / laneBase, w1 / 48 + 1, x2 + offset * w2 / laneBase, w2 / 48 + 1, y1, y2);
				}
			}
		}
	}

	private static void quad(Graphics g, int colour, int x1, int w1, int x2, int w2, int y1, int y2) {
		g.setColor(colour);
		// Two triangles fill the trapezoid between the near edge and the far edge.
		g.fillTriangle(x1 - w1, y1, x1 + w1, y1, x2 + w2, y2);
		g.fillTriangle(x1 - w1, y1, x2 + w2, y2, x2 - w2, y2);
	}

	// Hazards are plain boxes: pickups cyan, blocks brown, mines red, slicks black, zones flat, barriers grey.
	private static void drawUnits(Graphics g) {
		for (int i = 0; i < units.length; i++) {
			Unit u = units[i];
			if (!unitOnScreen(u)) {
				continue;
			}
			int half = laneWidth / 3, height = 300, colour = 0x8B5A2B;
			switch (u.mode) {
			case 0:
				colour = u.kind < 4 ? 0x40E0E0 : 0x8B5A2B;
				break;
			case 1:
				half = 60;
				height = 60;
				colour = 0xE00000;
				break;
			case 2:
				height = 8;
				colour = 0x101010;
				break;
			case 3:
				half = rangeTable[u.targetType][1] - rangeTable[u.targetType][0] >> 1;
				height = 8;
				colour = u.targetType == 136 ? 0xFF8000 : u.poison ? 0x9040C0 : 0xE0D040;
				break;
			default:
				half = rangeTable[u.targetType][1] - rangeTable[u.targetType][0] >> 1;
				height = offsetTable[u.targetType][1] - offsetTable[u.targetType][0] + 40;
				colour = 0xA0A0A0;
				break;
			}
			// projectedScale is on a 4096 base: w is the half width in pixels, and h halves the
			// height before scaling; the box stands up from projectedY.
			int w = half * projectedScale >> 12, h = (height * projectedScale >> 13) + 1;
			g.setColor(colour);
			g.fillRect(projectedX - w, projectedY - h, w << 1, h);
		}
	}

	/** Draws a frame of the car sheet scaled by scale / 4096, nearest pixel; flags bit 0 mirrors. */
	static void drawScaled(Graphics g, int frameId, int scale, int x, int y, int flags) {
		// Nearest-pixel scaling, rebuilt for every glyph on every call.
		GfxHelper sheet = scaledSheet;
		int first = sheet.charFrameStart[frameId];
		for (int f = first; f < first + (sheet.charFrameCount[frameId] & 0xFF); f++) {
			int glyph = sheet.frameGlyph[f] & 0xFF;
			int w = sheet.glyphWidth[glyph] & 0xFF, h = sheet.glyphHeight[glyph] & 0xFF;
			// Scale 2048 turns a 40-pixel glyph into 20; a glyph that shrinks to zero is skipped.
			int sw = w * scale >> 12, sh = h * scale >> 12;
			int[] pixels = sw > 0 && sh > 0 ? sheet.decodePixels(glyph) : null;
			if (pixels == null) {
				continue;
			}
			int[] scaled = new int[sw * sh];
			for (int j = 0; j < sh; j++) {
				for (int i = 0; i < sw; i++) {
					int sx = i * w / sw;
					// Source rows and columns are picked by integer ratio; mirroring reads columns
					// from the right.
					scaled[j * sw + i] = pixels[j * h / sh * w + ((flags & 1) != 0 ? w - 1 - sx : sx)];
				}
			}
			int ox = sheet.glyphOffsetX[f] * scale >> 12;
			// When mirrored, the glyph's x offset is reflected and its box ends at x - ox.
			int left = (flags & 1) != 0 ? x - ox - sw : x + ox, top = y + (sheet.glyphOffsetY[f] * scale >> 12);
			// Clipped to the current clip; the drawRGB offset skips the rows and columns cut off
			// at the top and left.
			int x0 = Math.max(left, g.getClipX()), y0 = Math.max(top, g.getClipY());
			int x1 = Math.min(left + sw, g.getClipX() + g.getClipWidth());
			int y1 = Math.min(top + sh, g.getClipY() + g.getClipHeight());
			if (x0 < x1 && y0 < y1) {
				g.drawRGB(scaled, (y0 - top) * sw + x0 - left, sw, x0, y0, x1 - x0, y1 - y0, true);
			}
		}
	}

	static void drawScaledFrame(Graphics g, int image, int scale, int x, int y, int flags, int frame, int frameCount) {
		// frame loops through frameCount frames starting at image; frameCount must not be zero.
		drawScaled(g, image + frame % frameCount, scale, x, y, flags);
	}

	static void setDrawLayer(int layer) {
		drawLayer = layer;
	}

	static void setDrawFlip(int flip) {
		drawFlip = flip;
	}

	/** Draws a sprite of the current layer; its frames carry their own anchor. */
	static void drawSprite(Graphics g, int sprite, int x, int y, int anchor) {
		// Precondition: layer is 0, 1 or 2, as set up in loadGraphics.
		drawLayers[drawLayer].drawChar(g, sprite, x, y, drawFlip);
	}

	/** Draws an icon whose low 9 bits pick the frame; each 512 above turns it an eighth, as a flip or swap. */
	static void drawIcon(Graphics g, GfxHelper sheet, int icon, int x, int y, int flags) {
		// Shifts bind tighter than & and & tighter than ^: icon 1029 draws frame 5 with flags ^ 2.
		sheet.drawChar(g, icon & 511, x, y, flags ^ icon >> 9 & 7);
	}

	static void setTextMode(int mode) {
		textMode = mode;
	}

	/** Draws text id in the current font; anchor 1 centres it, 2 centres it vertically, 8 right-aligns. */
	static void drawLabel(Graphics g, int id, int x, int y, int anchor) {
		GfxHelper.setGraphics(g);
		// textMode shifts the text down; the bytes come from the platform's default encoding.
		fonts[fontIndex].drawText(text(id).getBytes(), x, y + textMode, anchor, null);
	}
}
