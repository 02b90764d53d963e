/*
 * Runs the whole MIDlet in the headless emulator and checks that the loop thread moves the player.
 * It also renders one race frame offscreen and samples pixels to check the road's perspective and
 * where the player's car is drawn. Last, it checks that openPack throws on a missing resource only
 * when told to.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;
import org.microemu.app.Headless;

class EngineTest {
	@Test
	void theMidletStartsTheRaceAndTheLoopDrivesThePlayerAlong() throws Exception {
		Device.start();
		// The MIDlet runs its loop on its own thread, so the test polls for up to 10 seconds until
		// the player exists and 20 ticks have passed.
		Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "Game" });
		try {
			long until = System.currentTimeMillis() + 10000;
			while ((Engine.player == null || Engine.tick < 20) && System.currentTimeMillis() < until) {
				Thread.sleep(50);
			}
			assertEquals(4096, MathUtil.cos(0), "the maths tables are loaded");
			assertEquals(160, Engine.roadLengths[0], "the track is loaded");
			// Distance is segment × 1024 + segmentPos, so progress compares correctly across
			// segments: segment 3 at 500 gives 3572.
			int before = Engine.player.segment * 1024 + Engine.player.segmentPos;
			Thread.sleep(500);
			int after = Engine.player.segment * 1024 + Engine.player.segmentPos;
			assertTrue(after > before, "the player moves along the road: " + before + " -> " + after);
			assertTrue(Engine.player.speed > 0);
		} finally {
			// Quitting in finally stops the loop thread even when an assertion fails, so it can't
			// keep running into later tests.
			Engine.quit();
			Thread.sleep(200);
		}
	}

	@Test
	void theRoadIsDrawnInPerspectiveWithTheCarsOnIt() {
		Device.race();
		Device.frames(60);
		Image screen = Image.createImage(240, 320);
		Engine.draw(screen.getGraphics());
		int[] row = new int[240];
		screen.getRGB(row, 0, 240, 0, 200, 240, 1);
		// Counts pixels of the two road greys. The row near the bottom must hold more of them than
		// the row just under the road's top.
		int nearRoad = grey(row);
		screen.getRGB(row, 0, 240, 0, Engine.roadTopY + 2, 240, 1);
		int farRoad = grey(row);
		assertTrue(nearRoad > farRoad && farRoad > 0, "the road narrows toward the horizon: " + nearRoad + " / " + farRoad);
		int[] car = new int[1];
		screen.getRGB(car, 0, 1, Engine.player.screenX, Engine.player.screenY - 10, 1, 1);
		assertEquals(0x0000F8, car[0] & 0xFFFFFF, "the player's car is drawn where it is projected");
	}

	private static int grey(int[] row) {
		int count = 0;
		for (int i = 0; i < row.length; i++) {
			int c = row[i] & 0xFFFFFF;
			count += c == 0x606060 || c == 0x686868 ? 1 : 0;
		}
		return count;
	}

	@Test
	void aMissingResourceStopsTheStart() {
		// With true, a missing pack throws; with false, the same call returns quietly.
		assertThrows(RuntimeException.class, () -> Engine.openPack("/nothing", true));
		Engine.openPack("/nothing", false);
	}
}
