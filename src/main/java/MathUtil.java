/*
 * Fixed-point trigonometry and integer helpers, with 4096 angle steps per turn. loadData fills
 * cosTable and atanTable from a resource pack, so it must run before sin, cos or angle; until then
 * those tables are null. The remaining helpers interpolate, rescale ranges, take signs and draw
 * random numbers from one shared Random.
 */
import java.util.Random;

final class MathUtil {
	private static short[] cosTable = null;
	private static byte[] atanTable = null;
	private static Random rng = new Random();
	private static int ratioScale = 512;

	public MathUtil() {
	}

	/**
	 * Pack entries are read in order 0, 1, 2, and each setStream is paired with a release before
	 * the next entry is opened; entry 2 is read and its bytes are discarded.
	 */
	public static void loadData() {
		Engine.openPack("/math", true);
		Engine.setStream(Engine.readPackEntry(0, false));
		MathUtil.cosTable = Engine.readShorts();
		Engine.release();
		Engine.setStream(Engine.readPackEntry(1, false));
		MathUtil.atanTable = Engine.readBytes();
		Engine.release();
		Engine.setStream(Engine.readPackEntry(2, false));
		Engine.readBytes();
		Engine.release();
		Engine.closePack();
	}

	public static int sin(int a) {
		while (a < 0) {
			a += 4096;
		}
		while (a >= 4096) {
			a -= 4096;
		}
		int sign = 1;
		// Folds the angle into the first quarter turn. For a=3000 the sign becomes -1 and a
		// becomes 952, so the result is -cosTable[72].
		if (a >= 2048) {
			sign = -1;
			a -= 2048;
		}
		if (a >= 1024) {
			a = 2048 - a;
		}
		// Folded into the first quarter and read in reverse: the table holds cosine, so
		// cosTable[1024-a] is sin(a) over 4096 steps per turn.
		return sign * cosTable[1024 - a];
	}

	public static int cos(int angle) {
		while (angle < 0) {
			angle += 4096;
		}
		while (angle >= 4096) {
			angle -= 4096;
		}
		int sign = 1;
		// Mirrors the angle about half a turn, then into the first quarter. For angle=3000,
		// 4096-3000=1096, which is over 1024, so the sign is -1 and the index is 952.
		if (angle > 2048) {
			angle = 4096 - angle;
		}
		if (angle > 1024) {
			sign = -1;
			angle = 2048 - angle;
		}
		return sign * cosTable[angle];
	}

	/**
	 * The ratio is the smaller leg over the larger times 512, so atanTable needs 513 entries; the
	 * result is 0..4095 with 1024 on +y.
	 */
	public static int angle(int x, int y) {
		int angle = 0;
		if (x == 0) {
			if (y >= 0) {
				angle = 1024;
			} else {
				angle = 3072;
			}
		} else if (x > 0) {
			if (y >= 0) {
				if (x >= y) {
					// The table byte is read unsigned and doubled. For x=100, y=50 the ratio is
					// 50*512/100=256, and the result is atanTable[256]*2 in the first octant.
					int ratio = y * ratioScale / x;
					angle = ((atanTable[ratio]) & 255) << 1;
				} else {
					int ratio = x * ratioScale / y;
					angle = 1024 - (((atanTable[ratio]) & 255) << 1);
				}
			} else if (x >= -y) {
				int ratio = -y * ratioScale / x;
				angle = 4096 - (((atanTable[ratio]) & 255) << 1);
			} else {
				int ratio = x * ratioScale / -y;
				angle = 3072 + (((atanTable[ratio]) & 255) << 1);
			}
		} else if (y >= 0) {
			if (-x >= y) {
				int ratio = y * ratioScale / -x;
				angle = 2048 - (((atanTable[ratio]) & 255) << 1);
			} else {
				int ratio = -x * ratioScale / y;
				angle = 1024 + (((atanTable[ratio]) & 255) << 1);
			}
		} else if (-x >= -y) {
			int ratio = -y * ratioScale / -x;
			angle = 2048 + (((atanTable[ratio]) & 255) << 1);
		} else {
			int ratio = -x * ratioScale / -y;
			angle = 3072 - (((atanTable[ratio]) & 255) << 1);
		}
		return angle;
	}

	static int lerp(int a, int b, int w) {
		// The weight w is scaled by 10/1024, so w=25 moves 250/1024 of the way. For a=0, b=1024,
		// w=25 the result is 250.
		return a + ((b - a) * (w * 10) >> 10);
	}

	static int mapRange(int sMin, int sMax, int dMin, int value, int dMax) {
		if (dMin == dMax) {
			return dMin;
		}
		if (sMin > sMax) {
			int t = sMin;
			sMin = sMax;
			sMax = t;
			value = dMin + (dMax - value);
		}
		// Maps value from dMin..dMax into sMin..sMax. For 0, 100, 0, 500, 1000 the result is 50.
		// When sMin > sMax the bounds swap and value is mirrored inside dMin..dMax.
		return (int) ((long) sMin + (sMax - sMin) * (value - dMin) / (dMax - dMin));
	}

	static int scaleDown(int value, int bits1, int bits2) {
		// Arithmetic shift by 2, which divides by 4 rounding toward negative infinity. The two
		// bit-count arguments do not affect the result.
		return value >> 2;
	}

	static int iabs(int value) {
		return value < 0 ? -value : value;
	}

	static int sign(int value) {
		return value < 0 ? -1 : value > 0 ? 1 : 0;
	}

	public static int randomBelow(int max) {
		int x;
		// A negative remainder is negated, so for a positive max the result lies in 0..max-1.
		if ((x = rng.nextInt() % max) < 0) {
			x = -x;
		}
		return x;
	}

	public static int randomRange(int min, int max) {
		if (min > max) {
			return randomRange(max, min);
		}
		// Masking clears the sign bit, so the remainder is never negative and the range includes
		// both ends. For (-4, 4) this computes %9 and then subtracts 4.
		return (rng.nextInt() & Integer.MAX_VALUE) % (max - min + 1) + min;
	}

	public static int packColor(int r, int g, int b) {
		return (255 << 16) + (g << 8) + b;
	}
}
