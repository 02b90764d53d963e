/*
 * Tests the pause and leave menus, the sparks from scraping the road edge, and drawing debris and
 * boost flames. Keys go through the Canvas keyPressed and keyReleased pair, and press runs one
 * frame so that step acts on them. Sparks are checked by rendering only Engine.sparks onto a
 * cleared image and looking for any lit pixel.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

class PauseTest {
	/**
	 * The key is released before the frame, so the press must still be acted on in the step that
	 * follows.
	 */
	private static void press(Engine engine, int key) {
		engine.keyPressed(key);
		engine.keyReleased(key);
		Device.frames(1);
	}

	private static int distance() {
		return Engine.player.segment * 1024 + Engine.player.segmentPos;
	}

	@Test
	void thePauseKeyHoldsTheRaceUntilGoOnIsTaken() {
		Engine engine = Device.race();
		Device.frames(30);
		press(engine, Canvas.KEY_POUND);
		assertTrue(Engine.paused);
		// gameState is 20 while the pause menu is open and returns to 0 on resume.
		assertEquals(20, Engine.gameState);
		int held = distance();
		Device.frames(10);
		assertEquals(held, distance(), "nothing moves while paused");
		press(engine, Canvas.KEY_NUM5);
		assertFalse(Engine.paused);
		assertEquals(0, Engine.gameState);
		Device.frames(5);
		assertTrue(distance() > held);
	}

	@Test
	void leavingAsksOnceMoreThenEndsTheGame() {
		Engine engine = Device.race();
		Engine.running = true;
		Device.frames(10);
		// The star key opens the menu, 2 moves the selection, and 5 picks it; a second 5 answers
		// yes to the confirmation.
		press(engine, Canvas.KEY_STAR);
		press(engine, Canvas.KEY_NUM2);
		press(engine, Canvas.KEY_NUM5);
		assertTrue(Engine.paused && Engine.menu.isYesNo(), "leaving is confirmed first");
		assertTrue(Engine.running);
		press(engine, Canvas.KEY_NUM5);
		assertFalse(Engine.running);
	}

	@Test
	void scrapingTheRoadEdgeThrowsSparksThatDieOut() {
		Engine engine = Device.race();
		Device.frames(60);
		RaceCar player = Engine.player;
		Device.sendRivalsTo(100);
		Device.place(player, 0, 5, 1000);
		player.speed = 3000;
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
		engine.keyPressed(Canvas.KEY_NUM6);
		boolean sparks = false;
		for (int i = 0; i < 10 && !sparks; i++) {
			Device.frames(1);
			sparks = lit(screen);
		}
		engine.keyReleased(Canvas.KEY_NUM6);
		// Holding right at laneX 1000 stops at 1024, the road's edge.
		assertEquals(1024, player.laneX, "held at the edge");
		assertTrue(sparks, "sparks are drawn");
		Device.place(player, 0, 10, 0);
		Device.frames(30);
		// Thirty frames away from the edge are enough for every spark to die.
		assertFalse(lit(screen), "and gone");
	}

	private static boolean lit(javax.microedition.lcdui.Image screen) {
		javax.microedition.lcdui.Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		Engine.sparks.render(g);
		int[] pixels = new int[240 * 320];
		screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	void debrisAndBoostFlamesDrawThroughTheirWholeLife() {
		Engine engine = Device.race();
		Device.frames(80);
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
		// An explosion plus a held boost across 120 drawn frames; the test passes if no drawing
		// call throws.
		Engine.explode(10, 8, Engine.player);
		engine.keyPressed(Canvas.KEY_NUM2);
		for (int i = 0; i < 120; i++) {
			Device.frames(1);
			Engine.draw(screen.getGraphics());
		}
		engine.keyReleased(Canvas.KEY_NUM2);
	}
}
