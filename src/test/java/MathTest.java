/*
 * Checks the tables a race loads. A full turn is 4096 angle units, so a quarter is 1024, and sine
 * and cosine are scaled to ±4096. The deltas allow for rounding; angle(1732, 1000) is about 30
 * degrees, or 341 units.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MathTest {
	@Test
	void theLoadedTablesGiveSineCosineAndAngleInEveryQuarter() {
		Device.race();
		assertEquals(4096, MathUtil.sin(1024));
		assertEquals(-4096, MathUtil.sin(3072));
		assertEquals(-4096, MathUtil.cos(2048));
		assertEquals(2896, MathUtil.cos(-512), 1);
		assertEquals(0, MathUtil.angle(10, 0));
		assertEquals(1024, MathUtil.angle(0, 10));
		assertEquals(2048, MathUtil.angle(-10, 0));
		assertEquals(3072, MathUtil.angle(0, -10));
		assertEquals(512, MathUtil.angle(10, 10), 2);
		assertEquals(2048 + 512, MathUtil.angle(-10, -10), 2);
		assertEquals(341, MathUtil.angle(1732, 1000), 2);
	}
}
