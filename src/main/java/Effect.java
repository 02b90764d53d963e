/*
 * Particle and sprite effects for a 240 by 320 screen. An effect is started either by spawn, which
 * places it in a 24-pixel column with a life counter that tick wears down while drifting it away
 * from the centre line, or by configure, which picks one of ten kinds and seeds its life, speed,
 * angle and look. After configure, move advances the effect and render draws it, both switching on
 * the same kind. Direction is a signed angle turned into a step through MathUtil's sine and
 * cosine. An effect counts as live only while life is non-negative and its position stays on
 * screen, and kill ends it at once.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect implements Tables {

    /**
     * Both coordinates start at -1, which together with life -1 keeps a fresh effect invisible
     * until spawn or configure places it.
     */
    public int x = -1, y = -1;
    /**
     * kind selects the branch in configure, move and render. frameCount is a frame cycle length
     * for kind 1 but a turn-direction flag, 0 or 1, for kinds 8 and 9.
     */
    private byte kind, life = -1, size, frame, frameCount;
    /**
     * spin is reused per kind: streak length for kinds 1 and 7, icon index for kind 4, per-step
     * turn for kinds 8 and 9. step is the life lost per tick.
     */
    private int speed, angle, spin, color, step;
    /**
     * Column index recorded by spawn; it fixes the 24-pixel band that x is drawn from.
     */
    public int slot;

    /**
     * Seven colours indexed by the effectAngle argument of a kind 8 configure. altPalette is used
     * instead when the frame coin flip comes out 0, and both need the index in 0..6.
     */
    private static int[] palette = {7274032, 16739587, 16739587, 5102334, 16739587, 16739587, 16739587};
    private static int[] altPalette = {3185922, 13502753, 11089664, 162505, 11089664, 11089664, 11089664};

    /**
     * Bounds are inclusive, so an effect exactly at x 240 or y 320 still counts. Life -1, as set
     * by kill, hides it wherever it is.
     */
    public final boolean isVisible() {
        if (life >= 0 && x >= 0 && x <= 240 && y >= 0 && y <= 320) {
            return true;
        }
        return false;
    }

    public final void spawn(int slotIndex, int index) {
        slot = slotIndex;
        // x lands in the slot's 24-pixel band plus a random offset; slot 3 starts at 72.
        x = 24 * slot + MathUtil.randomBelow(24);
        // index both pushes y down, from 40 plus a random amount, and becomes the drift angle
        // below.
        y = index + 40 + MathUtil.randomBelow(160);
        life = 40;
        // With life 40 and step 4 the effect survives 10 ticks (life 0 is still visible) and
        // vanishes on the 11th at -4. With step 8 it vanishes on the 6th.
        step = 4 + MathUtil.randomBelow(5);
        angle = index;
    }

    public final void tick() {
        // Hidden effects are frozen here: once life is negative or the position is off screen,
        // neither changes again in tick.
        if (!isVisible()) {
            return;
        }
        life -= step;
        // The same sine term is mirrored by side, so for a positive sine an effect left of x 120
        // moves further left and one right of it moves further right. The smaller shift (>>4
        // against >>9) makes sideways drift far stronger than vertical.
        if (x < 120) {
            x -= MathUtil.sin(angle) >> 4;
        } else {
            x += MathUtil.sin(angle) >> 4;
        }
        y += MathUtil.cos(angle) >> 9;
    }

    public final void move() {
        // angles use 4096 units per full turn, results are 12-bit fixed point
        int rotatedAngle = 1024 - (angle < 0 ? -angle : angle);
        // Angle 0 gives a rotated quarter turn, so the x term vanishes (its sign factor is also 0)
        // and y moves the full speed straight down. Angle 1024 moves right by speed and -1024
        // moves left. The product is widened to long so it cannot overflow before the shift.
        x += (int) (((long) (angle < 0 ? -1 : (angle > 0 ? 1 : 0)) * (long) MathUtil.cos(rotatedAngle) * speed) >> 12);
        y += (MathUtil.sin(rotatedAngle) * speed) >> 12;
        // Per-kind aging runs after the position update, so a speed change here only shows on the
        // next call. Kinds 1 and 7 never lower life here.
        switch (kind) {
            case 1:
                spin += 6;
                // frameCount must not be zero; configure sets it for kind 1. Each wrap back to
                // frame 0 grows size by one, so frameCount 3 grows size every third call while
                // spin lengthens by 6 per call.
                frame = (byte) ((frame + 1) % frameCount);
                if (frame == 0) {
                    size++;
                    return;
                }
                break;
            case 2:
                life--;
                // The sprite frame advances only while size, which is the configure type, is below
                // 5, and it holds at 10.
                if (size < 5) {
                    frame++;
                }
                if (frame > 10) {
                    frame = 10;
                    return;
                }
                break;
            case 3:
                life--;
                // The frame holds until life falls below 3, then advances up to 5.
                if (life < 3) {
                    frame++;
                }
                if (frame > 5) {
                    frame = 5;
                    return;
                }
                break;
            case 4:
                life--;
                // configure leaves speed at 0, so the first move keeps the effect in place and
                // later moves travel size pixels per call. spin, used by render as the icon,
                // climbs by 512 each time.
                spin += 512;
                speed = size;
                return;
            case 5:
                life--;
                // Speed doubles every step, for example 3, 6, 12, 24.
                speed <<= 1;
                return;
            case 6:
                life--;
                return;
            case 7:
                speed += 10;
                return;
            case 8:
                life--;
                // frameCount holds the direction chosen in configure: 0 curves by +spin each step,
                // anything else by -spin.
                if (frameCount == 0) {
                    angle += spin;
                    return;
                }
                angle -= spin;
                return;
            case 9:
                life--;
                // This is the same turn as kind 8 with the flag's meaning flipped: 1 adds spin.
                if (frameCount == 1) {
                    angle += spin;
                    return;
                }
                angle -= spin;
                return;
            case 10:
                life--;
                // The angle steps toward 0 by 227 until it is at most 341: from 1592 it goes 1365,
                // 1138, 911, 684, 457, 230 and then stays.
                if (angle > 341) {
                    angle -= 227;
                    return;
                }
                return;
        }
    }

    public final void kill() {
        // Marks the effect dead without moving it; isVisible then fails and tick stops.
        life = -1;
    }

    /**
     * Sets position and kind, then kind-specific state. effectType and effectAngle mean different
     * things per kind. Fields a kind does not set keep what the previous use left, and an unknown
     * kind changes only x, y and kind.
     */
    public final void configure(int effectX, int effectY, byte effectKind, int effectType, int effectAngle) {
        x = effectX;
        y = effectY;
        kind = effectKind;
        switch (kind) {
            case 1:
                life = 10;
                speed = MathUtil.randomRange(18, 25);
                // (d << 12) / 360 converts degrees to the 4096-per-turn units, so 44 degrees gives
                // 500.
                int spread = ((MathUtil.randomBelow(45) << 12) / 360);
                angle = 0;
                // Type 1 aims down-right at 512 plus spread, type 3 mirrors it down-left, and any
                // other type keeps angle 0, straight down.
                if (effectType == 1) {
                    angle = spread + 512;
                }
                if (effectType == 3) {
                    angle = -512 - spread;
                }
                spin = 15;
                color = MathUtil.packColor(255, MathUtil.randomRange(180, 232), MathUtil.randomRange(0, 177));
                size = (byte) MathUtil.randomBelow(2);
                frameCount = (byte) MathUtil.randomRange(2, 5);
                frame = 0;
                return;
            case 2:
                life = (byte) MathUtil.randomRange(4, 5);
                speed = MathUtil.randomRange(5, 10);
                angle = effectAngle;
                spin = 0;
                color = 0;
                size = (byte) effectType;
                frame = (byte) (3 + MathUtil.randomBelow(2));
                // The clamp keeps the sprite frame within 3..10 whatever randomBelow returns.
                frame = frame < 3 ? 3 : frame > 10 ? (byte) 10 : frame;
                // Types 5 and above keep the 4..5 life, with 5 and 6 slowed to speed 1. Lower
                // types are reassigned a life of 2..3.
                if (effectType >= 5) {
                    if (effectType < 7) {
                        speed = 1;
                        return;
                    }
                    return;
                }
                life = (byte) MathUtil.randomRange(2, 3);
                return;
            case 3:
                life = (byte) MathUtil.randomRange(4, 6);
                speed = MathUtil.randomRange(10, 14);
                spread = ((MathUtil.randomBelow(20) << 12) / 360);
                // Types 1 and 3 bend -effectAngle by up to 20 degrees to opposite sides; other
                // types leave angle unchanged.
                if (effectType == 1) {
                    angle = -effectAngle + spread;
                }
                if (effectType == 3) {
                    angle = -effectAngle - spread;
                }
                frameCount = (byte) MathUtil.randomRange(2, 5);
                frame = (byte) MathUtil.randomBelow(2);
                return;
            case 4:
                life = (byte) MathUtil.randomRange(2, 3);
                speed = 0;
                size = (byte) MathUtil.randomRange(2, 4);
                spread = ((MathUtil.randomBelow(40) << 12) / 360);
                // The net angle is -effectAngle minus half the spread: spread 443 (39 degrees)
                // gives -effectAngle - 222.
                angle = -effectAngle + (spread >> 1) - spread;
                frame = 0;
                spin = effectType;
                return;
            case 5:
                life = (byte) (1 + MathUtil.randomBelow(2));
                color = effectType;
                size = (byte) MathUtil.randomBelow(2);
                // A size 0 spark drops the requested colour for a fixed one. effectAngle becomes
                // the starting speed that move doubles.
                if (size == 0) {
                    color = 15204350;
                }
                speed = effectAngle;
                angle = MathUtil.randomBelow(4096);
                return;
            case 6:
                life = (byte) (3 + MathUtil.randomBelow(2));
                frame = (byte) (effectType + 3);
                frame = frame < 3 ? 3 : frame > 10 ? (byte) 10 : frame;
                size = 5;
                speed = effectType;
                // Jitter of 5 - randomBelow(10) degrees: 5 gives +56 units and -4 gives -45, as
                // integer division truncates toward zero.
                angle = effectAngle + ((5 - MathUtil.randomBelow(10)) << 12) / 360;
                return;
            case 7:
                life = (byte) (1 + MathUtil.randomBelow(2));
                color = (MathUtil.randomRange(152, 237) << 16) + (MathUtil.randomRange(193, 245) << 8) + MathUtil.randomRange(225, 251);
                angle = 1024 + MathUtil.randomBelow(2048);
                spin = MathUtil.randomRange(30, 50);
                speed = effectType + MathUtil.randomRange(5, 20);
                return;
            case 8:
                life = (byte) (5 + MathUtil.randomRange(2, 4));
                angle = 1024 + MathUtil.randomBelow(2048);
                speed = MathUtil.randomRange(10, 15);
                color = palette[effectAngle];
                frame = (byte) MathUtil.randomBelow(2);
                if (frame == 0) {
                    color = altPalette[effectAngle];
                }
                size = (byte) MathUtil.randomRange(2, 3);
                spin = ((MathUtil.randomRange(10, 15) << 12) / 360);
                // Above 2048 sets flag 0, which makes move add spin; the rest get flag 1 and
                // subtract it.
                if (angle > 2048) {
                    frameCount = 0;
                    return;
                }
                frameCount = 1;
                return;
            case 9:
                color = MathUtil.packColor(255, MathUtil.randomRange(180, 232), MathUtil.randomRange(0, 177));
                life = (byte) MathUtil.randomRange(5, 7);
                spread = ((MathUtil.randomBelow(30) << 12) / 360);
                angle = 0;
                spin = ((MathUtil.randomRange(5, 20) << 12) / 360);
                size = 2;
                // Type 1 launches at 796 plus spread with flag 0, and type 3 mirrors it with flag
                // 1. In move, both then curve back toward angle 0.
                if (effectType == 1) {
                    angle = spread + 796;
                    frameCount = 0;
                }
                if (effectType == 3) {
                    angle = -796 - spread;
                    frameCount = 1;
                }
                speed = MathUtil.randomRange(8, 15);
                return;
            case 10:
                life = (byte) MathUtil.randomRange(7, 10);
                speed = MathUtil.randomRange(6, 10);
                // The angle is 140 to 170 degrees, which is 1592 to 1934 units.
                angle = ((MathUtil.randomRange(140, 170) << 12) / 360);
                return;
            default:
                return;
        }
    }

    public final void render(Graphics g) {
        // Draws from the state move keeps current; kinds outside 1..10 draw nothing.
        switch (kind) {
            case 1: {
                int rotatedAngle = 1024 - (angle < 0 ? -angle : angle);
                // The tip lies spin pixels from the origin along the direction move uses, so the
                // flame lengthens as spin grows.
                int tipX = x + (int) (((long) (angle < 0 ? -1 : (angle > 0 ? 1 : 0)) * (long) MathUtil.cos(rotatedAngle) * spin) >> 12);
                int tipY = y + ((MathUtil.sin(rotatedAngle) * spin) >> 12);
                int baseY = y + size;
                // The tail sits one and a half sizes below the tip (size 2 gives 3). The two
                // triangles fill the shape between origin, base, tip and tail.
                int tailY = tipY + (3 * size >> 1);
                g.setColor(color);
                g.fillTriangle(x, y, tipX, tipY, tipX, tailY);
                g.fillTriangle(x, y, x, baseY, tipX, tailY);
                return;
            }
            case 2:
                HudPanel.sprites.drawChar(g, frame, x, y, 0);
                return;
            case 3:
                HudPanel.altSprites.drawChar(g, frame, x, y, 0);
                return;
            case 4:
                // spin is passed as the icon index, so the icon shown changes as move adds 512.
                Engine.drawIcon(g, HudPanel.iconSheet, spin, x, y, 0);
                return;
            case 5:
                g.setColor(color);
                g.fillRect(x, y, 2, 2);
                return;
            case 6:
                HudPanel.sprites.drawChar(g, frame, x, y, 0);
                return;
            case 7: {
                int rotatedAngle = 1024 - (angle < 0 ? -angle : angle);
                int tipX = x + (int) (((long) (angle < 0 ? -1 : (angle > 0 ? 1 : 0)) * (long) MathUtil.cos(rotatedAngle) * spin) >> 12);
                int tipY = y + ((MathUtil.sin(rotatedAngle) * spin) >> 12);
                g.setColor(color);
                // A thin streak: a triangle from the origin to a two-pixel-wide tip spin pixels
                // away.
                g.fillTriangle(x, y, tipX, tipY, tipX + 2, tipY);
                return;
            }
            case 8:
                g.setColor(color);
                g.fillRect(x, y, size, size);
                return;
            case 9:
                g.setColor(color);
                g.fillRect(x, y, size, size);
                return;
            case 10:
                g.setColor(13421568);
                g.fillRect(x, y, 2, 3);
                return;
        }
    }

    Effect() {}
}
