/*
 * A modal box spanning the screen width and its middle half, showing wrapped text above a short
 * list of labelled choices. show resets it with either the two-entry default list or the one-entry
 * yes/no list. update moves the selection and latches done from key bits in Engine.keys, and
 * render draws the current state. Callers then read isDone and isChanged. Style and spacing from
 * the setters persist across show calls.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {

    private int width, height, x, y;
    private String text;
    private int selected;
    private boolean done;
    private boolean framed;
    private int[] options;
    private int spacing;
    private int style;
    /**
     * Entries are label ids handed to Engine.drawLabel.
     */
    private static int[] defaultOptions = {1, 0};
    private static int[] yesNoOptions = {368};

    Menu() {
        this.spacing = 0;
        this.style = 3;
        this.width = 0;
        this.height = 0;
        this.text = "";
        this.selected = 1;
        this.done = false;
        this.options = defaultOptions;
    }

    final void setStyle(int i) {
        this.style = i;
    }

    final void setSpacing(int i) {
        this.spacing = i;
    }

    public final void show(String text, int onXOffset, int onYOffset, boolean isYesNo, boolean isPaused) {
        this.framed = isPaused;
        this.done = false;
        this.text = text;
        this.width = 240;
        this.height = 160;
        // With the fixed 240 by 160 size the box sits at x 0, y 80.
        this.x = (240 - this.width) >> 1;
        this.y = (320 - this.height) >> 1;
        Engine.menuAlign = 3;
        Engine.menuFocus = -1;
        if (isYesNo) {
            this.options = yesNoOptions;
            this.selected = 0;
            return;
        }
        this.options = defaultOptions;
        this.selected = 1;
    }

    public final void render(Graphics g) {
        GfxHelper.setGraphics(g);
        // Clipping to the box confines the full-screen black fill to the box.
        g.setClip(x, y, width, height);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (framed) {
            g.setColor(9447432);
            g.drawLine(x, y, x + width, y);
            g.drawLine(x, (y + height) - 1, x + width, (y + height) - 1);
        }
        // Spacing applies only to the body text and is reset to 0 before the options are drawn.
        Engine.setTextMode(spacing);
        Engine.fonts[Engine.fontIndex].setPalette(0);
        short[] lines = Engine.fonts[Engine.fontIndex].wrapText(text, width - 10);
        Engine.fonts[Engine.fontIndex].drawLines(text, lines, 120, 160 - (height >> 2), 0, style, 3);
        Engine.setTextMode(0);
        for (int i = 0; i < options.length; i++) {
            if (selected == i) {
                // Rows sit two line heights apart, starting one line height above y 200. With line
                // height 12, row 0 is at 188 and row 1 at 212. The selected row gets cursor
                // character 11 and palette 1.
                Engine.cursor.drawChar(g, 11, 120, ((160 + (height >> 2)) - Engine.fonts[Engine.fontIndex].getLineHeight()) + ((i << 1) * Engine.fonts[Engine.fontIndex].getLineHeight()), 0);
                Engine.fonts[Engine.fontIndex].setPalette(1);
            } else {
                Engine.fonts[Engine.fontIndex].setPalette(0);
            }
            Engine.drawLabel(g, options[i], 120, ((160 + (height >> 2)) - Engine.fonts[Engine.fontIndex].getLineHeight()) + ((i << 1) * Engine.fonts[Engine.fontIndex].getLineHeight()), 3);
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, 240, 320);
    }

    public final void update() {
        if ((Engine.keys & 2304) != 0 || (Engine.keys & 1028) != 0) {
            // With the one-entry yes/no list, (0 + 1) % 1 keeps the selection at 0.
            selected = (selected + 1) % options.length;
        }
        if ((Engine.keys & 49184) != 0) {
            // done stays set until the next show.
            done = true;
        }
    }

    public final boolean isDone() {
        return done;
    }

    public final boolean isYesNo() {
        if (options == yesNoOptions) {
            return true;
        }
        return false;
    }

    public final boolean isChanged() {
        // For the yes/no list, selected is always 0, so this is always true there.
        if (selected == 1) {
            return false;
        }
        return true;
    }

    public final void toggleOptions() {
        // Resets the selection to the starting entry of the current list rather than flipping it.
        if (options == yesNoOptions) {
            selected = 0;
        } else {
            selected = 1;
        }
    }
}
