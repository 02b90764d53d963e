/*
 * Keeps the race HUD's state in static fields that game code sets between frames, then renders it
 * once per frame. Callers post a crosshair, tracers, a timed message or an end banner. update runs
 * the message and banner timers down by the frame delta and counts the hit and HUD flashes down by
 * one each frame. draw paints the tracers and then empties their buffer, so each tracer lasts one
 * frame. It then draws the crosshair, the top strip of counters, the bottom gauges, any live
 * message or banner, the confetti and the red hit border. The spawn methods only queue particles
 * on Engine.particles.
 */
import javax.microedition.lcdui.Graphics;

/** The race HUD: gauges, counters, messages, banners, the crosshair and tracers, drawn each frame. */
final class HudPanel {
	private static final int ANNOUNCE_TEXT = 170, BANNER_TEXT = 180;
	static GfxHelper sprites, altSprites, weaponSprites, iconSheet, flameSprite;
	static int flameFrame;
	/**
	 * A crossType of -1 hides the fixed crosshair; moveCrosshair moves it without changing whether
	 * it shows.
	 */
	private static int crossX, crossY, crossType = -1;
	/**
	 * Flat triples of x, y and length, so 60 slots hold 20 tracers.
	 */
	private static int[] tracers = new int[60];
	private static int tracerCount;
	/**
	 * The message shows while messageTime is above 0; when messageA and messageB are both 0, the
	 * number pair under it is left out.
	 */
	private static int messageText = -1, messageY, messageTime, messageA, messageB;
	private static int bannerKind = -1, bannerRank, bannerScore, bannerTime;
	private static Effect[] confetti = new Effect[10];
	private static int lastTire;

	static {
		for (int i = 0; i < confetti.length; i++) {
			confetti[i] = new Effect();
		}
	}

	static void showCrosshair(int x, int y, int type) {
		crossX = x;
		crossY = y;
		crossType = type;
	}

	static void moveCrosshair(int x, int y) {
		crossX = x;
		crossY = y;
	}

	static void drawTracer(int x, int y, int length) {
		// The count grows by 3 and the length is a multiple of 3, so this one check keeps all
		// three writes in bounds; once the buffer is full, later tracers in that frame are
		// dropped.
		if (tracerCount < tracers.length) {
			tracers[tracerCount++] = x;
			tracers[tracerCount++] = y;
			tracers[tracerCount++] = length;
		}
	}

	static void spawnSplash(int kind, int x, int y, int size) {
		// The particle count grows with size: size 3072 gives 2 + 3 = 5 particles, whose kind
		// alternates 1, 3, 1, 3, 1.
		for (int i = 0; i < 2 + (size >> 10); i++) {
			Engine.particles.add(x, y, 9, (i & 1) * 2 + 1, 0);
		}
		Engine.particles.add(x, y, 4, kind, 0);
	}

	static void spawnEffect(int x, int y, int kind) {
		for (int i = 0; i < 6; i++) {
			Engine.particles.add(x, y, 8, 0, kind % 7);
		}
	}

	static void spawnEffect(int effectId, int road, int segment, int lane, int angle, int height) {
		// Nothing is spawned when the lane centre doesn't project. The height is scaled by the
		// projected scale, so height 1000 at scale 4096 lifts the effect 500 pixels.
		if (Engine.projectPoint(road, segment, Engine.laneCenter(lane), 512)) {
			int y = Engine.projectedY - (height * Engine.projectedScale >> 13);
			Engine.particles.add(Engine.projectedX, y, 4, effectId, angle);
			spawnEffect(Engine.projectedX, y, effectId);
		}
	}

	static void showBanner(int kind, int rank, int score, int time) {
		bannerKind = kind;
		bannerRank = rank;
		bannerScore = score;
		bannerTime = time;
		// Each of the ten confetti effects is restarted with its own index, so they don't all
		// spawn alike.
		for (int i = 0; i < confetti.length; i++) {
			confetti[i].configure(0, 0, (byte) 10, 0, 0);
			confetti[i].spawn(i, 0);
		}
	}

	static void showMessage(int text, int y, int time) {
		showMessage(text, y, time, 0, 0);
	}

	static void showMessage(int text, int y, int time, int a, int b) {
		messageText = text;
		messageY = y;
		messageTime = time;
		messageA = a;
		messageB = b;
	}

	static void announce(int kind, RaceCar car) {
		showMessage(ANNOUNCE_TEXT + kind, car.screenY, 1000);
	}

	static void playTireSound(RaceCar car) {
		// Only the player's car makes the sound, at most once every 13 ticks, since the gap must
		// exceed 12.
		if (car == Engine.player && Engine.tick - lastTire > 12) {
			lastTire = Engine.tick;
			Engine.tone(45, 80);
		}
	}

	/** Runs the timers of what the HUD shows. */
	static void update() {
		int dt = (int) Engine.frameDelta;
		// The timers go below 0 and are not clamped; draw only checks that they are above 0. The
		// two flashes below count frames, not the frame delta.
		messageTime -= dt;
		bannerTime -= dt;
		if (Engine.player.hitFlash > 0) {
			Engine.player.hitFlash--;
		}
		if (Engine.hudFlash > 0) {
			Engine.hudFlash--;
		}
		for (int i = 0; i < confetti.length; i++) {
			confetti[i].tick();
		}
	}

	private static void number(Graphics g, int value, int x, int y, int anchor) {
		GfxHelper.setGraphics(g);
		Engine.fonts[Engine.fontIndex].drawText(String.valueOf(value).getBytes(), x, y, anchor, null);
	}

	/**
	 * The fill is 100 × value / max after clamping value to 0..max. For example, health 500 of 999
	 * gives 50 pixels, and nitro 204800 of 409600 gives 50.
	 */
	private static void bar(Graphics g, int colour, int y, int value, int max) {
		g.setColor(0x202020);
		g.fillRect(6, y, 102, 7);
		g.setColor(colour);
		g.fillRect(7, y + 1, 100 * Math.max(0, Math.min(value, max)) / max, 5);
	}

	static void draw(Graphics g) {
		RaceCar player = Engine.player;
		Engine.fonts[Engine.fontIndex].setPalette(0);
		for (int i = 0; i < tracerCount; i += 3) {
			g.setColor(0xFFF080);
			// Each tracer is a vertical line running down from its point, four pixels per unit of
			// length.
			g.drawLine(tracers[i], tracers[i + 1], tracers[i], tracers[i + 1] + tracers[i + 2] * 4);
		}
		tracerCount = 0;
		if (Engine.aimMode) {
			// In aim mode the crosshair follows the current weapon's aim and turns red when the
			// aim is locked; otherwise the posted crosshair is drawn in white.
			cross(g, Engine.aimLocked ? 0xFF2020 : 0xFFFFFF, player.currentWeapon.aimX, player.currentWeapon.aimY);
		} else if (crossType >= 0) {
			cross(g, 0xFFFFFF, crossX, crossY);
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 22);
		number(g, player.rank + 1, 6, 6, 0);
		number(g, Engine.cars.length, 40, 6, 0);
		// The lap shown is capped at the race's lap count, so crossing the line on the last lap
		// doesn't show one lap too many.
		number(g, Math.min(player.lap + 1, Engine.setting(5)), 100, 6, 0);
		number(g, Engine.setting(5), 130, 6, 0);
		number(g, Engine.score, 234, 6, 8);
		// Integer division drops the remainder: a lastLap of 65432 shows 65.
		number(g, (int) (Engine.lastLap / 1000), 6, 290, 0);
		number(g, player.getDisplaySpeed(), 200, 290, 8);
		number(g, player.getGearNumber(), 230, 290, 8);
		number(g, Engine.cash, 234, 306, 8);
		number(g, player.lives, 150, 306, 0);
		bar(g, 0x2060FF, 296, player.nitroShown, 409600);
		// While hudFlash runs, bit 1 of the tick makes the health bar white for two ticks and
		// normal for two. Health below 300 turns it red regardless.
		int health = Engine.hudFlash > 0 && (Engine.tick & 2) != 0 ? 0xFFFFFF : Engine.hudColor & 0xFFFFFF;
		bar(g, player.health < 300 ? 0xFF3020 : health, 306, player.health, 999);
		if (messageTime > 0) {
			Engine.drawLabel(g, messageText, 120, messageY - 20, 1);
			if (messageA != 0 || messageB != 0) {
				number(g, messageA, 110, messageY - 8, 8);
				number(g, messageB, 130, messageY - 8, 0);
			}
		}
		if (bannerTime > 0) {
			g.setColor(0x000040);
			g.fillRect(30, 120, 180, 56);
			Engine.drawLabel(g, BANNER_TEXT + bannerKind, 120, 126, 1);
			number(g, bannerRank + 1, 120, 140, 1);
			number(g, bannerScore, 120, 156, 1);
		}
		for (int i = 0; i < confetti.length; i++) {
			if (confetti[i].isVisible()) {
				confetti[i].render(g);
			}
		}
		if (player.hitFlash > 0) {
			g.setColor(0xFF0000);
			g.drawRect(0, 0, 239, 319);
			g.drawRect(1, 1, 237, 317);
		}
	}

	private static void cross(Graphics g, int colour, int x, int y) {
		g.setColor(colour);
		g.drawLine(x - 8, y, x + 8, y);
		g.drawLine(x, y - 8, x, y + 8);
	}
}
