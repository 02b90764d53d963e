/*
 * Tests the loaded font sheet: glyph measurements, where the alignment flags place text, wrapped
 * lines, and glyphs decoded without the image cache. Each test starts a new race so that
 * Engine.fonts is loaded, draws onto a black 240 × 320 image and checks single pixels. The
 * uncached sheets are read straight from the raw bytes of the font's pack entry. One test edits
 * those bytes to grow the palette block.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The font sheet: character 1 is a 5 by 8 box drawn from its top left, advancing 7; the space is empty. */
class GfxTest {
	private Image screen;
	private Graphics g;

	@BeforeEach
	void newRace() {
		Device.race();
		screen = Image.createImage(240, 320);
		g = screen.getGraphics();
	}

	private boolean lit(int x, int y) {
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Lit means any non-black RGB value, whatever the palette colour.
		return (pixel[0] & 0xFFFFFF) != 0;
	}

	private void clear() {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	/** A sheet read from the font's bytes, with no image cache, so glyphs are decoded at each draw. */
	private static GfxHelper uncached(byte[] data) {
		GfxHelper sheet = new GfxHelper();
		sheet.loadData(data, 0);
		return sheet;
	}

	private static byte[] fontData() {
		// The pack must be opened before an entry is read and closed afterwards; entry 0 holds the
		// font bytes.
		Engine.openPack("/gfx", true);
		byte[] data = Engine.readPackEntry(0, false);
		Engine.closePack();
		return data;
	}

	@Test
	void theFontMeasuresTheCharacterAskedFor() {
		GfxHelper font = Engine.fonts[0];
		assertEquals(0, font.getBoundsLeft(1));
		assertEquals(-8, font.getBoundsTop(1));
		assertEquals(5, font.getBoundsWidth(1));
		assertEquals(8, font.getGlyphHeight(1, 1));
		assertEquals(10, font.getGlyphHeight(1, 0), "the empty glyph only lends its height");
	}

	@Test
	void textIsDrawnWhereItsAlignmentFlagsPutIt() {
		GfxHelper font = Engine.fonts[0];
		clear();
		font.drawStringAt(g, "a", 100, 100, 0);
		// Anchored left and top at (100, 100), the 5 × 8 box covers x 100–104 and y 100–107, so 99
		// stays dark.
		assertTrue(lit(101, 101) && lit(104, 107) && !lit(99, 101), "left and top aligned at the point");
		clear();
		GfxHelper.setGraphics(g);
		font.drawString("a", 100, 100, 8);
		// Anchor 8 ends the box at the point, so it covers x 95–99 and 101 stays dark.
		assertTrue(lit(96, 101) && !lit(101, 101), "right aligned to the point");
		clear();
		// A width of 6 is less than the advance of 7, so "a a" cannot fit on one line and wraps.
		short[] lines = font.wrapText("a a", 6);
		font.drawLines("a a", lines, 50, 200, 0, -1, 0);
		assertTrue(lit(51, 201), "maxLines -1 draws every line");
		assertTrue(lit(51, 201 + font.getLineHeight() + font.getLeading()), "the second line below the first");
	}

	@Test
	void anUncachedGlyphDrawnWithSwappedAxesIsTurned() {
		GfxHelper sheet = uncached(fontData());
		clear();
		sheet.drawChar(g, 1, 50, 50, 4);
		// Flag 4 swaps the axes, so the box is 8 wide and 5 tall, running left of x 50 and down
		// from y 50; row 56 is past its 5 rows.
		assertTrue(lit(43, 51) && lit(49, 54), "8 wide and 5 tall from the turned offsets");
		assertFalse(lit(43, 56), "not 8 tall");
	}

	@Test
	void aSheetWithMoreThanTenPalettesLoadsThemAllAndItsPixels() {
		byte[] font = fontData();
		int at = 0;
		// Finds the marker that the test takes as the head of the palette block. The byte after it
		// holds the palette count and the next holds the size; each palette is size × 2 bytes.
		while (!(font[at] == 0x05 && font[at + 1] == 0x65)) {
			at++;
		}
		// For example, a count of 2 and a size of 4 give 8 bytes per palette and an end 20 bytes
		// past the marker.
		int size = font[at + 3], bytes = size * 2, end = at + 4 + font[at + 2] * bytes;
		byte[] data = new byte[font.length + 9 * bytes];
		System.arraycopy(font, 0, data, 0, end);
		// Nine copies of the first palette go right after the existing palettes, the rest of the
		// sheet follows them, and the count byte is set to 11 to match.
		for (int p = 0; p < 9; p++) {
			System.arraycopy(font, at + 4, data, end + p * bytes, bytes);
		}
		System.arraycopy(font, end, data, end + 9 * bytes, font.length - end);
		data[at + 2] = 11;
		GfxHelper sheet = uncached(data);
		assertEquals(11, sheet.paletteCount);
		sheet.setPalette(10);
		clear();
		sheet.drawChar(g, 1, 50, 50, 0);
		assertTrue(lit(51, 43), "the last palette draws");
	}
}
