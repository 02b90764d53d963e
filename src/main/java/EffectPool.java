import javax.microedition.lcdui.Graphics;

/** A fixed pool of particle slots, each an Effect reused once it is dead or off screen. */
final class EffectPool {
	/**
	 * Slots are created once here and then reused, so no particle is allocated while the game
	 * runs.
	 */
	private final Effect[] slots;

	EffectPool(int size) {
		slots = new Effect[size];
		for (int i = 0; i < size; i++) {
			slots[i] = new Effect();
		}
	}

	/** Configures a free slot; when every slot is busy the particle is dropped. */
	void add(int x, int y, int kind, int type, int angle) {
		// The first slot that is not visible is taken, so low slots are reused before high ones.
		for (int i = 0; i < slots.length; i++) {
			if (!slots[i].isVisible()) {
				slots[i].configure(x, y, (byte) kind, type, angle);
				return;
			}
		}
	}

	void spawn(int x, int y, byte side) {
		add(x, y, 1, side, 0);
	}

	void spawnFlash(int x, int y) {
		add(x, y, 2, 0, 0);
	}

	void spawnTrail(int x, int y, int life, int heading) {
		add(x, y, 6, life, heading);
	}

	void spawnSpark(int x, int y, int heading, int delay) {
		add(x, y, 7, delay, heading);
	}

	void spawnSmoke(int x, int y, int colour, int life) {
		add(x, y, 5, colour, life);
	}

	void move() {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i].isVisible()) {
				slots[i].move();
				// A particle that leaves sight during this move is killed at once, which frees its
				// slot for the next add.
				if (!slots[i].isVisible()) {
					slots[i].kill();
				}
			}
		}
	}

	void render(Graphics g) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i].isVisible()) {
				slots[i].render(g);
			}
		}
	}
}
