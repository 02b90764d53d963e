/*
 * Parses a binary sprite resource into parallel glyph, frame, character and animation arrays,
 * turns palette-indexed pixel blocks into ARGB data, and draws characters, animations and text
 * through one static Graphics target. loadData must run first; prepareImages can then build Image
 * objects per palette, or the private drawChar decodes pixels on demand. Drawing always flows from
 * drawText, drawChar or drawAnimation through drawCharFrames and drawFrame into the private
 * drawChar, which either records bounds (while measureMode is 1) or puts pixels on screen.
 * Animation channels are stepped by advanceAnimation and drawn by drawAnimation. Text layout needs
 * setCharMap for metrics; wrapText fills the static lineBreaks table, and the static
 * textStart/textEnd pair limits which bytes computeTextSize and drawText read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
// GfxHelper: sprite font and animation renderer
//------------------------------------------------------------------------------

final class GfxHelper
{

    // Animation channel state (max 40 channels)
    private int[] animSeq = new int[40];
    /**
     * These per-channel arrays are indexed by a channel number from 0 to 39. A negative animSeq
     * entry marks a channel idle, making drawAnimation and advanceAnimation return -1; new arrays
     * hold 0, so an untouched channel refers to sequence 0. animFrame is the position within the
     * sequence and is added to sequenceStart to index the per-frame arrays.
     */
    private int[] animFrame = new int[40];
    /**
     * Ticks spent on the current frame, compared against that frame's frameDuration in
     * advanceAnimation and isAnimationDone.
     */
    private int[] animTicks = new int[40];
    /**
     * Sequence queued to start when the current one ends; -2 means nothing is queued, and both
     * setAnimation and the switch in advanceAnimation reset it to -2.
     */
    private int[] animNextSeq = new int[40];
    /**
     * Repeat setting used when the queued sequence takes over: advanceAnimation stores it minus
     * one in animRepeatsLeft, so 3 becomes 2 and 0 becomes -1, which loops without end.
     */
    private int[] animRepeatCount = new int[40];
    /**
     * Passes still to play: -1 loops forever, 0 means the current pass is the last, and a positive
     * value is decremented each time the sequence wraps back to frame 0.
     */
    private byte[] animRepeatsLeft = new byte[40];

    // Image transform table (converts op flags to drawRegion Sprite constants)
    private static int[] transformTable = { 0, 2, 1, 3, 5, 7, 4, 6 };

    // Scratch buffers for image transforms
    private static int[] scratchPixels = null;
    /**
     * Grows to the largest turned glyph area seen; scratchPixels is reallocated only when this
     * exceeds its length, so the buffer never shrinks.
     */
    private static int scratchCapacity = 32768;

    // --- Text layout state ---
    static int maxLineWidth;
    /**
     * Set by computeTextSize together with maxLineWidth: one lineHeight, plus leading + lineHeight
     * for each newline in the measured range. For lineHeight 10 and leading 2, "ab\ncd" gives 22.
     */
    static int textHeight;
    /**
     * Written at the end of drawText as the last line's baseline y plus leading + lineHeight, so a
     * caller can place following text below it.
     */
    static int textBottom;
    /**
     * ascent + descent, set in setCharMap; ascent is the negated Y offset of character 0's first
     * frame and descent the Y offset of its second frame.
     */
    private int lineHeight;
    /**
     * drawText adds this to the requested y, so y names the top of the text rather than the glyph
     * origin row.
     */
    private int ascent;
    private int descent;
    /**
     * Advance added for each space byte in layout and drawing; taken from the first-frame X offset
     * of the character that byte 32 maps to.
     */
    private int spaceWidth;
    /**
     * Shared break table filled by wrapText: slot 0 holds the line count, and line k uses slot 1 +
     * 2k for its end offset in the text and slot 2 + 2k for its pixel width. With 100 slots it
     * holds at most 49 lines.
     */
    private static short[] lineBreaks = new short[100];
    /**
     * textStart and textEnd limit computeTextSize and drawText to a byte range; -1 means start of
     * text and end of text. drawLines and drawWrappedBytes set them per line and put them back to
     * -1 afterwards.
     */
    private static int textStart = -1;
    private static int textEnd = -1;
    /**
     * Palette to restore after a 0x01 0xFF colour code and at the end of drawLines or drawText.
     */
    private int savedFrame;
    /**
     * drawText sets this to true and never clears it; it saves and restores currentPalette only
     * when the flag was already true on entry. drawLines clears it before each line so its own
     * saved palette stays in force.
     */
    private boolean inDraw;
    /**
     * Shared output of decodePixels and decodeIndices. Each call overwrites it, so a caller must
     * use or copy the result before the next decode. A glyph's width times height must fit its
     * 32768 entries.
     */
    static int[] decodeBuffer = new int[32768];


    // Glyph and frame data
    private int glyphCount;
    /**
     * Atlas positions, read as 8-bit values under flag 0x02 or 16-bit values under flag 0x20; only
     * the packed-atlas draw path uses them, masking with 0xFFFF.
     */
    private short[] atlasX;
    private short[] atlasY;
    /**
     * Sizes are kept in signed bytes and read through & 0xFF, so a stored byte of 200 means 200
     * pixels; a zero width or height makes drawChar skip the glyph.
     */
    byte[] glyphWidth;
    byte[] glyphHeight;
    /**
     * Present only under format flag 0x80; a nonzero entry keeps the glyph out of prepareImages
     * and the draw path, though its box still counts when measuring.
     */
    byte[] glyphHidden;
    /**
     * charFrameCount gives each character's frame count and charFrameStart is the running sum of
     * those counts, so counts 2, 3, 1 give starts 0, 2, 5 into the per-frame arrays.
     */
    byte[] charFrameCount;
    short[] charFrameStart;
    /**
     * Glyph of each character frame. drawFrame ORs in bits 0xC0 of frameFlags shifted left by 2,
     * so byte 5 with flags 0x40 selects glyph 5 | 0x100 = 261.
     */
    byte[] frameGlyph;
    /**
     * Per-frame placement offsets, 8-bit signed or 16-bit under flag 0x400. The X offset of a
     * character's first frame also serves as its advance width in text layout.
     */
    short[] glyphOffsetX;
    short[] glyphOffsetY;
    /**
     * Palette index per frame under flag 0x4000; drawFrame writes it into currentPalette and does
     * not restore it.
     */
    private byte[] glyphPage;
    /**
     * Per-frame bits: the low nibble is XORed into the draw flags as a transform, value 4 triggers
     * the axis swap adjustment in drawFrame, and 0xC0 supplies the glyph index high bits.
     */
    byte[] frameFlags;
    /**
     * sequenceLength and sequenceStart work like charFrameCount and charFrameStart, but index the
     * animation frame arrays (frameTile through frameMirror).
     */
    byte[] sequenceLength;
    private short[] sequenceStart;
    /**
     * Character index drawn for each animation frame, passed to drawCharFrames after drawAnimation
     * adds frameMirror's high bits.
     */
    private byte[] frameTile;
    /**
     * Ticks each animation frame stays on screen, read unsigned; advanceAnimation moves on once
     * animTicks reaches this value.
     */
    private byte[] frameDuration;
    private byte[] frameOffsetX;
    private byte[] frameOffsetY;
    /**
     * Per animation frame: the low nibble is XORed into the draw flags, bit 4 triggers a width
     * shift, and bits 0xC0 shifted left by 2 extend the character index.
     */
    private byte[] frameMirror;

    // Glyph remap tables
    private short[][] remapTables;
    /**
     * Index into remapTables; -1 disables remapping. loadData allocates four empty slots, and
     * drawChar remaps only when the selected slot is non-null.
     */
    private int activeRemap;

    // Format and palette state
    private int formatFlags;
    /**
     * One ARGB array per palette, built from whichever colour layout loadData finds.
     */
    int[][] palettes;
    /**
     * Raw palette blocks for the packed atlas, palBytes + alphaBytes per palette, copied into
     * pixelData by prepareImages.
     */
    private byte[] packedFrames;
    int paletteCount;
    /**
     * Entries per palette; a stored 0 means 256.
     */
    private int paletteSize;
    /**
     * Selects both the palette used by decodePixels and the row of images used for drawing.
     * drawFrame (page indices), colour codes in text and setPalette change it.
     */
    private int currentPalette;
    /**
     * Set once any palette entry is not fully opaque, and passed to drawRGB for every decoded
     * glyph.
     */
    boolean hasAlpha;

    // Compressed pixel decoding
    private short compression;
    /**
     * Used only by the 0x64F0 run-length format: codeShift is the number of bits needed for
     * paletteSize - 1 and codeMask is (1 << codeShift) - 1. For paletteSize 16, the loop runs four
     * times, giving shift 4 and mask 15.
     */
    private int codeMask;
    private int codeShift;
    /**
     * Concatenated compressed blocks for every glyph, or the single packed-atlas block under flag
     * 0x20000000; after clearCaches empties it, decodePixels returns null.
     */
    byte[] pixelData;
    /**
     * Start of each glyph's block within pixelData.
     */
    private int[] dataOffsets;

    // Cached images per palette
    private Image[][] images;

    // Measurement state
    private static int measureMode = 0;
    /**
     * Running extremes kept by the private drawChar while measureMode is 1. These fields are
     * static, so all instances share one measurement at a time.
     */
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;

    /**
     * Reads a little-endian resource from buf, beginning at index 0, in a fixed order: format
     * word, glyph table, frame table, character table, animation frames, sequences, a second
     * format word, then palette/pixel data and the packed atlas. Each section is a 16-bit count
     * followed by one array per field. Any exception ends parsing and leaves fields filled up to
     * that point.
     */
    final void loadData(byte[] buf, int start)
    {
        int pos = 0;
        try
        {
            // Read FORMAT field (4 bytes LE)
            formatFlags = (buf[pos++] & 0xFF) | ((buf[pos++] & 0xFF) << 8)
                        | ((buf[pos++] & 0xFF) << 16) | ((buf[pos++] & 0xFF) << 24);

            // Glyph count
            glyphCount = (buf[pos++] & 0xFF) + ((buf[pos++] & 0xFF) << 8);

            // With no glyphs, the glyph arrays stay null and any later draw that reaches them
            // fails.
            if (glyphCount > 0)
            {
                // Glyph positions in atlas
                if ((formatFlags & 0x22) != 0)
                {
                    // flags 0x20 or 0x02: atlas positions present
                    atlasX = new short[glyphCount];
                    atlasY = new short[glyphCount];
                }
                // If both 0x02 and 0x20 are set, both lists are consumed and the 16-bit values
                // overwrite the 8-bit ones.
                if ((formatFlags & 2) != 0)
                {
                    for (int i = 0; i < glyphCount; i++)
                    {
                        atlasX[i] = (short)(buf[pos++] & 0xFF);
                    }
                    for (int i = 0; i < glyphCount; i++)
                    {
                        atlasY[i] = (short)(buf[pos++] & 0xFF);
                    }
                }
                if ((formatFlags & 0x20) != 0)
                {
                    // 16-bit atlas positions
                    for (int i = 0; i < glyphCount; i++)
                    {
                        // & binds tighter than |, so the low byte is masked before the high byte
                        // is ORed in: bytes 0x34 0x12 give 0x1234. The short cast turns values
                        // above 32767 negative.
                        atlasX[i] = (short)(buf[pos++] & 0xFF | ((buf[pos++] & 0xFF) << 8));
                    }
                    for (int i = 0; i < glyphCount; i++)
                    {
                        atlasY[i] = (short)(buf[pos++] & 0xFF | ((buf[pos++] & 0xFF) << 8));
                    }
                }

                // Glyph widths
                glyphWidth = new byte[glyphCount];
                for (int i = 0; i < glyphCount; i++)
                {
                    glyphWidth[i] = buf[pos++];
                }

                // Glyph heights
                glyphHeight = new byte[glyphCount];
                for (int i = 0; i < glyphCount; i++)
                {
                    glyphHeight[i] = buf[pos++];
                }

                // Hidden glyph mask
                if ((formatFlags & 0x80) != 0)
                {
                    glyphHidden = new byte[glyphCount];
                    for (int i = 0; i < glyphCount; i++)
                    {
                        glyphHidden[i] = buf[pos++];
                    }
                }
            }

            // Frame-to-glyph mapping
            int fcount = (buf[pos++] & 0xFF) + ((buf[pos++] & 0xFF) << 8);
            if (fcount > 0)
            {
                frameGlyph = new byte[fcount];
                for (int i = 0; i < fcount; i++)
                {
                    frameGlyph[i] = buf[pos++];
                }

                // Frame X offsets
                glyphOffsetX = new short[fcount];
                for (int i = 0; i < fcount; i++)
                {
                    // In the 16-bit form the bytes are masked, and the short cast alone restores
                    // the sign (0xFE 0xFF gives -2). In the 8-bit form the byte's own sign carries
                    // over (0xFE gives -2).
                    if ((formatFlags & 0x400) != 0)
                    {
                        glyphOffsetX[i] = (short)((buf[pos++] & 0xFF) + ((buf[pos++] & 0xFF) << 8));
                    }
                    else
                    {
                        glyphOffsetX[i] = (short) buf[pos++];
                    }
                }

                // Frame Y offsets
                glyphOffsetY = new short[fcount];
                for (int i = 0; i < fcount; i++)
                {
                    if ((formatFlags & 0x400) != 0)
                    {
                        glyphOffsetY[i] = (short)((buf[pos++] & 0xFF) + ((buf[pos++] & 0xFF) << 8));
                    }
                    else
                    {
                        glyphOffsetY[i] = (short) buf[pos++];
                    }
                }

                // Page indices
                if ((formatFlags & 0x4000) != 0)
                {
                    glyphPage = new byte[fcount];
                    for (int i = 0; i < fcount; i++)
                    {
                        glyphPage[i] = buf[pos++];
                    }
                }

                // Frame flags
                frameFlags = new byte[fcount];
                for (int i = 0; i < fcount; i++)
                {
                    frameFlags[i] = buf[pos++];
                }
            }

            // Character-to-frame mapping
            int charCount = (buf[pos++] & 0xFF) + ((buf[pos++] & 0xFF) << 8);
            if (charCount > 0)
            {
                charFrameCount = new byte[charCount];
                charFrameStart = new short[charCount];
                // Counts are summed as unsigned values, and the total must stay below 32768 to fit
                // the short starts.
                short frameStart = 0;
                for (int i = 0; i < charCount; i++)
                {
                    charFrameCount[i] = buf[pos++];
                    charFrameStart[i] = frameStart;
                    frameStart = (short)(frameStart + (charFrameCount[i] & 0xFF));
                }
            }

            // Animation frame data
            int animCount = (buf[pos++] & 0xFF) + ((buf[pos++] & 0xFF) << 8);
            if (animCount > 0)
            {
                frameTile = new byte[animCount];
                for (int i = 0; i < animCount; i++)
                {
                    frameTile[i] = buf[pos++];
                }
                frameDuration = new byte[animCount];
                for (int i = 0; i < animCount; i++)
                {
                    frameDuration[i] = buf[pos++];
                }
                frameOffsetX = new byte[animCount];
                for (int i = 0; i < animCount; i++)
                {
                    frameOffsetX[i] = buf[pos++];
                }
                frameOffsetY = new byte[animCount];
                for (int i = 0; i < animCount; i++)
                {
                    frameOffsetY[i] = buf[pos++];
                }
                frameMirror = new byte[animCount];
                for (int i = 0; i < animCount; i++)
                {
                    frameMirror[i] = buf[pos++];
                }
            }

            // Animation sequences
            int seqCount = (buf[pos++] & 0xFF) + ((buf[pos++] & 0xFF) << 8);
            if (seqCount > 0)
            {
                sequenceLength = new byte[seqCount];
                sequenceStart = new short[seqCount];
                short seqStart = 0;
                for (int i = 0; i < seqCount; i++)
                {
                    sequenceLength[i] = buf[pos++];
                    sequenceStart[i] = seqStart;
                    seqStart = (short)(seqStart + (sequenceLength[i] & 0xFF));
                }
            }

            // Palette/pixel data
            int fmt2 = (buf[pos++] & 0xFF) | ((buf[pos++] & 0xFF) << 8)
                     | ((buf[pos++] & 0xFF) << 16) | ((buf[pos++] & 0xFF) << 24);
            // Flags from the second word are ORed in, so either word can enable the palette and
            // atlas sections. The earlier sections were read with the first word alone.
            formatFlags |= fmt2;

            if ((formatFlags & 0x1000000) != 0)
            {
                // Read palette color format
                short bom = (short)((buf[pos++] & 0xFF) | ((buf[pos++] & 0xFF) << 8));

                // Read PALETTE field
                paletteCount = buf[pos++] & 0xFF;
                paletteSize = buf[pos++] & 0xFF;
                if (paletteSize == 0)
                {
                    paletteSize = 256;
                }

                // Read palette colors
                palettes = new int[paletteCount][];
                for (int p = 0; p < paletteCount; p++)
                {
                    palettes[p] = new int[paletteSize];
                    if (bom == (short)0x8888)
                    {
                        // ARGB 4 bytes per color
                        for (int c = 0; c < paletteSize; c++)
                        {
                            int b0 = buf[pos++] & 0xFF;
                            // The four bytes build the colour lowest byte first, so the fourth
                            // byte lands in the top (alpha) byte; -16777216 is 0xFF000000, fully
                            // opaque.
                            int b1 = b0 + ((buf[pos++] & 0xFF) << 8);
                            int b2 = b1 + ((buf[pos++] & 0xFF) << 16);
                            int r4 = b2 + ((buf[pos++] & 0xFF) << 24);
                            if ((r4 & 0xFF000000) != -16777216)
                            {
                                hasAlpha = true;
                            }
                            palettes[p][c] = r4;
                        }
                    }
                    else if (bom == (short)0x4444)
                    {
                        // ARGB4444
                        for (int c = 0; c < paletteSize; c++)
                        {
                            int b0 = buf[pos++] & 0xFF;
                            int b1 = b0 + ((buf[pos++] & 0xFF) << 8);
                            if ((b1 & 0xF000) != 0xF000)
                            {
                                hasAlpha = true;
                            }
                            // Each nibble is doubled into a full byte; the top nibble fills the
                            // alpha byte, then red, green and blue follow. 0xF80F becomes
                            // 0xFF8800FF.
                            int r = (b1 & 0xF000) << 16 | (b1 & 0xF000) << 12;
                            int g = (b1 & 0xF00) << 12 | (b1 & 0xF00) << 8;
                            int bv = (b1 & 0xF0) << 8 | (b1 & 0xF0) << 4;
                            int av = (b1 & 0x0F) << 4 | b1 & 0x0F;
                            palettes[p][c] = r | g | bv | av;
                        }
                    }
                    else if (bom == (short)0x6505)
                    {
                        // RGB565, 0xF81F is transparent
                        for (int c = 0; c < paletteSize; c++)
                        {
                            int b0 = buf[pos++] & 0xFF;
                            int b1 = b0 + ((buf[pos++] & 0xFF) << 8);
                            int alpha = -16777216;
                            // Only the exact value 0xF81F becomes transparent; all other entries
                            // are opaque. The shifts move each field to the top of its byte, so
                            // 0xFFFF becomes 0xFFF8FCF8 with the low bits zero.
                            if (b1 == 0xF81F)
                            {
                                alpha = 0;
                                hasAlpha = true;
                            }
                            int r = (b1 & 0xF800) << 8;
                            int g = (b1 & 0x7E0) << 5;
                            int bv = (b1 & 0x1F) << 3;
                            palettes[p][c] = alpha | r | g | bv;
                        }
                    }
                }

                // Read compression type
                compression = (short)((buf[pos++] & 0xFF) + ((buf[pos++] & 0xFF) << 8));

                // If indexed compression, compute bit mask and shift
                if (compression == (short)0x64F0)
                {
                    // Counts the bits in paletteSize - 1 by shifting it to zero, doubling codeMask
                    // each step.
                    int bits = paletteSize - 1;
                    codeMask = 1;
                    codeShift = 0;
                    while (bits != 0)
                    {
                        bits >>= 1;
                        codeMask <<= 1;
                        codeShift++;
                    }
                    codeMask--;
                }

                // Read compressed pixel data blocks
                if (glyphCount > 0)
                {
                    dataOffsets = new int[glyphCount];
                    int totalSize = 0;
                    // The first pass only peeks, to get each block's offset and the total size so
                    // pixelData can be allocated once. Every block is a 2-byte length followed by
                    // that many bytes.
                    int peek = pos;
                    for (int i = 0; i < glyphCount; i++)
                    {
                        int blockSize = (buf[peek++] & 0xFF) + ((buf[peek++] & 0xFF) << 8);
                        dataOffsets[i] = totalSize;
                        peek += blockSize;
                        totalSize += blockSize;
                    }

                    // Read concatenated data
                    pixelData = new byte[totalSize];
                    for (int i = 0; i < glyphCount; i++)
                    {
                        // The second pass walks the same length-prefixed blocks again, this time
                        // copying them.
                        int blockSize = (buf[pos++] & 0xFF) + ((buf[pos++] & 0xFF) << 8);
                        System.arraycopy(buf, pos, pixelData, dataOffsets[i], blockSize);
                        pos += blockSize;
                    }
                }
            }

            // Packed/combined atlas (flag 0x20000000)
            if ((formatFlags & 0x20000000) != 0)
            {
                // Read combined atlas as a single block
                int atlasSize = (buf[pos++] & 0xFF) + ((buf[pos++] & 0xFF) << 8);
                // Replaces any pixelData read above; the whole atlas block stays encoded and
                // prepareImages hands it to Image.createImage.
                pixelData = new byte[atlasSize];
                System.arraycopy(buf, pos, pixelData, 0, atlasSize);
                pos += atlasSize;

                // Read palette
                paletteCount = buf[pos++] & 0xFF;
                paletteSize = buf[pos++] & 0xFF;
                if (paletteSize == 0)
                {
                    paletteSize = 256;
                }

                // Packed palette+alpha layout
                int palBytes = paletteSize * 3 + 4;
                int alphaBytes = paletteSize + 4;
                packedFrames = new byte[paletteCount * (palBytes + alphaBytes)];
                System.arraycopy(buf, pos, packedFrames, 0, paletteCount * (palBytes + alphaBytes));
            }

            // Initialize remap tables
            remapTables = new short[4][];
            // Disables remapping until a caller selects a table.
            activeRemap = -1;

            // Release intermediate buffers
            System.gc();
        }
        catch (Exception e)
        {
            // Truncated data -- leave fields as loaded so far
        }
    }

    /**
     * Builds Image objects for glyphs first through last (last -1 means the final glyph) under the
     * given palette, allocating a row per palette on first use. In RGB mode, a sharedPalette of 0
     * or more copies references from that already-prepared row instead of decoding; otherwise each
     * visible, non-empty glyph is decoded and wrapped. Hidden or empty glyphs leave null entries,
     * and the draw path then decodes them on demand or skips them.
     */
    final void prepareImages(int palette, int first, int last, int sharedPalette)
    {
        if (glyphCount == 0)
        {
            return;
        }
        if (last == -1)
        {
            last = glyphCount - 1;
        }

        // Ensure image cache exists
        if (images == null)
        {
            images = new Image[paletteCount][];
        }

        if ((formatFlags & 0x1000000) != 0)
        {
            // RGB mode -- allocate per-palette image cache
            if (images[palette] == null)
            {
                images[palette] = new Image[glyphCount];
            }

            if (sharedPalette >= 0)
            {
                // alias from another cache entry
                for (int i = first; i <= last; i++)
                {
                    images[palette][i] = images[sharedPalette][i];
                }
            }
            else
            {
                // decode each glyph and create RGB image
                int savedPal = currentPalette;
                currentPalette = palette;
                int ni = 0;
                System.gc();
                for (int i = first; i <= last; i++)
                {
                    if ((formatFlags & 0x80) == 0 || glyphHidden[i] == 0)
                    {
                        int w = glyphWidth[i] & 0xFF;
                        int h = glyphHeight[i] & 0xFF;
                        if (w > 0 && h > 0)
                        {
                            int[] argb = decodePixels(i);
                            if (argb != null)
                            {
                                // Glyphs whose pixels are all opaque are created with alpha
                                // processing off.
                                boolean anyAlpha = false;
                                int total = w * h;
                                for (int j = 0; j < total; j++)
                                {
                                    if ((argb[j] & 0xFF000000) != 0xFF000000)
                                    {
                                        anyAlpha = true;
                                        break;
                                    }
                                }
                                images[palette][i] = Image.createRGBImage(
                                    argb, w, h, anyAlpha);
                            }
                        }
                    }
                }
                System.gc();
                currentPalette = savedPal;
            }
        }
        // Packed mode keeps a single image per palette at index 0. The chosen palette's blocks are
        // written into pixelData at fixed offsets, so pixelData afterwards carries the last
        // palette prepared. A failure is swallowed and leaves that entry unset.
        if ((formatFlags & 0x20000000) != 0)
        {
            // Packed/combined atlas -- create single image from palette region
            try
            {
                if (images[palette] == null)
                {
                    images[palette] = new Image[1];
                }
                int palBytes = paletteSize * 3 + 4;
                int alphaBytes = paletteSize + 4;
                // Copy this palette's entries into the atlas data
                System.arraycopy(packedFrames, palette * (palBytes + alphaBytes),
                                 pixelData, 41, palBytes);
                System.arraycopy(packedFrames, palette * (palBytes + alphaBytes) + palBytes,
                                 pixelData, palBytes + 41 + 8, alphaBytes);
                images[palette][0] = Image.createImage(pixelData, 0, pixelData.length);
            }
            catch (Exception e)
            {
                // image creation failed
            }
        }
        System.gc();
    }

    /**
     * Drops the source data once images are built. Afterwards decodePixels returns null, uncached
     * RGB glyphs are no longer drawn, and packed images cannot be rebuilt.
     */
    final void clearCaches()
    {
        if ((formatFlags & 0x20000000) != 0)
        {
            packedFrames = null;
        }
        pixelData = null;
        dataOffsets = null;
        palettes = null;
        System.gc();
    }

    /**
     * Number of frames in animation sequence seq, read unsigned.
     */
    final int getSequenceLength(int seq)
    {
        return sequenceLength[seq] & 0xFF;
    }

    /**
     * Each bounds getter runs a full measuring pass of character seq at origin 0,0 with no flags
     * and allocates its own array; measure returns all four values in one pass. With no drawable
     * glyph the sentinels remain, so left is 26214400 and width is -52428800.
     */
    final int getBoundsLeft(int seq)
    {
        int[] bounds = new int[4];
        measureBounds(bounds, seq, 0, 0, 0);
        return bounds[0];
    }

    final int getBoundsTop(int seq)
    {
        int[] bounds = new int[4];
        measureBounds(bounds, seq, 0, 0, 0);
        return bounds[1];
    }

    final int getBoundsWidth(int seq)
    {
        int[] bounds = new int[4];
        measureBounds(bounds, seq, 0, 0, 0);
        return bounds[2] - bounds[0];
    }

    final int getBoundsHeight(int seq)
    {
        int[] bounds = new int[4];
        measureBounds(bounds, seq, 0, 0, 0);
        return bounds[3] - bounds[1];
    }

    /**
     * Offset of a character's frame-th frame; frame 0's X offset doubles as the character's
     * advance in text.
     */
    final int getGlyphOffsetX(int seq, int frame)
    {
        return glyphOffsetX[charFrameStart[seq] + frame];
    }

    final int getGlyphOffsetY(int seq, int frame)
    {
        return glyphOffsetY[charFrameStart[seq] + frame];
    }

    /**
     * Uses the frame's raw glyph byte, without the high bits that drawFrame adds from frameFlags.
     */
    final int getGlyphHeight(int seq, int frame)
    {
        int gid = frameGlyph[charFrameStart[seq] + frame] & 0xFF;
        return glyphHeight[gid] & 0xFF;
    }

    /**
     * Character index stored for frame number frame of animation sequence seq.
     */
    final int getFrameTile(int seq, int frame)
    {
        return frameTile[sequenceStart[seq] + frame] & 0xFF;
    }

    /**
     * Only seq is passed on, so bounds are always relative to 0,0 with no transform.
     */
    final void measure(int[] bounds, int seq, int x, int y, int flags)
    {
        measureBounds(bounds, seq, 0, 0, 0);
    }

    private void measureBounds(int[] bounds, int seq, int x, int y, int flags)
    {
        // 25 << 20 is 26214400; every measured glyph pulls these extremes inward, and measureMode
        // 1 turns drawing into bounds tracking.
        boundsLeft = 25 << 20;
        boundsTop = 25 << 20;
        boundsRight = -(25 << 20);
        boundsBottom = -(25 << 20);
        measureMode = 1;
        drawCharFrames(seq, x, y, flags);
        measureMode = 0;
        bounds[0] = boundsLeft;
        bounds[1] = boundsTop;
        bounds[2] = boundsRight;
        bounds[3] = boundsBottom;
    }

    /**
     * Measures the single frame fr of character seq at the origin, with smaller sentinels: 25 <<
     * 12 is 102400.
     */
    final void measureWrapped(int[] bounds, int seq, int fr, int x, int y, int flags)
    {
        boundsLeft = 25 << 12;
        boundsTop = 25 << 12;
        boundsRight = -(25 << 12);
        boundsBottom = -(25 << 12);
        measureMode = 1;
        drawFrame(seq, fr, 0, 0, 0);
        measureMode = 0;
        bounds[0] = boundsLeft;
        bounds[1] = boundsTop;
        bounds[2] = boundsRight;
        bounds[3] = boundsBottom;
    }

    // Graphics target shared by all draw methods
    private static Graphics currentGraphics;

    /**
     * Every draw path reads this static target. drawChar, drawAnimation and drawStringAt set it;
     * drawString, drawText and drawLines use whatever was set last.
     */
    static void setGraphics(Graphics g)
    {
        currentGraphics = g;
    }

    static Graphics getGraphics()
    {
        return currentGraphics;
    }

    /**
     * Restarts the channel at frame 0 with zero ticks. loop gives -1 repeats (endless), otherwise
     * 0, and any queued sequence is dropped.
     */
    final void setAnimation(int channel, int seq, boolean loop)
    {
        animSeq[channel] = seq;
        animFrame[channel] = 0;
        animTicks[channel] = 0;
        if (loop)
        {
            animRepeatsLeft[channel] = -1;
        }
        else
        {
            animRepeatsLeft[channel] = 0;
        }
        animNextSeq[channel] = -2;
    }

    /**
     * Draws the channel's current frame and returns its index, or -1 when idle. The frame's
     * character comes from frameTile extended with frameMirror bits 0xC0. Bits 1 and 2 of flags
     * subtract the frame offset instead of adding it; the axis-swap bit 4 in frameMirror then
     * shifts x by the character's measured height.
     */
    final int drawAnimation(Graphics g, int channel, int x, int y, int flags)
    {
        if (animSeq[channel] < 0)
        {
            return -1;
        }
        setGraphics(g);
        int ft = getFrameTile(animSeq[channel], animFrame[channel]);
        // Look up the frame's transform bits
        int frameIdx = sequenceStart[animSeq[channel]] + animFrame[channel];
        int transformFlags = frameMirror[frameIdx] & 0xFF;
        int mirrorBits = transformFlags & 0x0F;
        int tile = ft;
        tile = tile | (transformFlags & 0xC0) << 2;
        int dx;
        int dy;
        if ((flags & 4) != 0)
        {
            if ((flags & 1) != 0)
            {
                dx = x - frameOffsetX[frameIdx];
            }
            else
            {
                dx = x + frameOffsetX[frameIdx];
            }
            if ((flags & 2) != 0)
            {
                dy = y - frameOffsetY[frameIdx];
            }
            else
            {
                dy = y + frameOffsetY[frameIdx];
            }
        }
        else
        {
            if ((flags & 1) != 0)
            {
                dx = x - frameOffsetX[frameIdx];
            }
            else
            {
                dx = x + frameOffsetX[frameIdx];
            }
            if ((flags & 2) != 0)
            {
                dy = y - frameOffsetY[frameIdx];
            }
            else
            {
                dy = y + frameOffsetY[frameIdx];
            }
        }
        if ((mirrorBits & 4) != 0)
        {
            // Runs a full measuring pass over the character; the shift direction depends on mirror
            // bit 2.
            int fh = getBoundsHeight(tile);
            if ((mirrorBits & 2) == 0)
            {
                dx -= fh;
            }
            else
            {
                dx += fh;
            }
        }
        // & binds before ^, so only the frame's low nibble toggles the caller's flags: flags 1
        // with nibble 3 gives 2.
        drawCharFrames(tile, dx, dy, flags ^ transformFlags & 0x0F);
        return animFrame[channel];
    }

    /**
     * Counts one tick and returns the frame index. When ticks reach the frame's duration the frame
     * advances and ticks reset; past the last frame the sequence wraps if repeats remain. A queued
     * sequence starts once repeats are 0 or -1, so an endless loop still yields to it at the end
     * of a pass. With nothing queued and no repeats left, the index steps back one.
     */
    final int advanceAnimation(int channel)
    {
        if (animSeq[channel] < 0)
        {
            return -1;
        }
        // frameIdx is taken before the increment, so the duration tested is the one of the frame
        // just shown.
        int frameIdx = sequenceStart[animSeq[channel]] + animFrame[channel];
        animTicks[channel]++;
        if (animTicks[channel] >= (frameDuration[frameIdx] & 0xFF))
        {
            animFrame[channel]++;
            if (animFrame[channel] >= (sequenceLength[animSeq[channel]] & 0xFF))
            {
                if (animRepeatsLeft[channel] != 0)
                {
                    animTicks[channel] = 0;
                    animFrame[channel] = 0;
                    if (animRepeatsLeft[channel] != -1)
                    {
                        animRepeatsLeft[channel]--;
                    }
                }
                if (animRepeatsLeft[channel] <= 0 && animNextSeq[channel] != -2)
                {
                    setAnimation(channel, animNextSeq[channel], animRepeatCount[channel] != 0);
                    // Overrides the repeat value setAnimation just wrote: a count of 0 gives
                    // (byte) -1, an endless loop, and 3 gives 2.
                    animRepeatsLeft[channel] = (byte)(animRepeatCount[channel] - 1);
                    animNextSeq[channel] = -2;
                }
                else if (animRepeatsLeft[channel] == 0)
                {
                    // Ticks are not reset here, so on a play-once sequence of 3 frames each later
                    // call moves to 3 and back to 2, always returning 2.
                    animFrame[channel]--;
                }
            }
            else
            {
                animTicks[channel] = 0;
            }
        }
        return animFrame[channel];
    }

    /**
     * True when the channel is idle, or when on its final pass it sits on the last frame with its
     * duration used up; this matches the state advanceAnimation holds at the end of a play-once
     * sequence.
     */
    final boolean isAnimationDone(int channel)
    {
        if (animSeq[channel] < 0)
        {
            return true;
        }
        int frameIdx = sequenceStart[animSeq[channel]] + animFrame[channel];
        if (animRepeatsLeft[channel] == 0
            && animFrame[channel] + 1 >= (sequenceLength[animSeq[channel]] & 0xFF)
            && animTicks[channel] >= (frameDuration[frameIdx] & 0xFF))
        {
            return true;
        }
        return false;
    }

    final void renderChar(Graphics g, int seq, int x, int y, int flags)
    {
        drawChar(g, seq, x, y, flags);
    }

    final void drawChar(Graphics g, int seq, int x, int y, int flags)
    {
        setGraphics(g);
        drawCharFrames(seq, x, y, flags);
    }

    /**
     * All frames of a character are drawn at the same origin; each frame carries its own offset,
     * glyph and transform.
     */
    private void drawCharFrames(int seq, int x, int y, int flags)
    {
        int fc = charFrameCount[seq] & 0xFF;
        for (int i = 0; i < fc; i++)
        {
            drawFrame(seq, i, x, y, flags);
        }
    }

    /**
     * Places one character frame. The glyph index gains bits from frameFlags, and a page index may
     * switch currentPalette. Flag bits 1 and 2 mirror the offset around the origin: with x 100,
     * offset 3 and width 10, flipped X gives dx 87, so the glyph spans 87 to 97 instead of 103 to
     * 113. Flag 4 swaps the axes, so the X offset moves dy and the Y offset moves dx.
     */
    private void drawFrame(int seq, int fr, int x, int y, int flags)
    {
        int frameIdx = charFrameStart[seq] + fr;
        int tflags = frameFlags[frameIdx] & 0xFF;
        int gi = frameGlyph[frameIdx] & 0xFF;

        if ((0 & tflags) != 0)
        {
            return;
        }
        gi = gi | (tflags & 0xC0) << 2;

        // Apply page (palette) selection
        if ((formatFlags & 0x4000) != 0)
        {
            currentPalette = glyphPage[frameIdx] & 0xFF;
        }

        // Compute draw position from frame offset
        int dx;
        int dy;
        if ((flags & 4) != 0)
        {
            // Swapped axis mode
            if ((flags & 1) != 0)
            {
                dy = y - (glyphOffsetX[frameIdx] + (glyphWidth[gi] & 0xFF));
            }
            else
            {
                dy = y + glyphOffsetX[frameIdx];
            }
            if ((flags & 2) != 0)
            {
                dx = x - (glyphOffsetY[frameIdx] + (glyphHeight[gi] & 0xFF));
            }
            else
            {
                dx = x + glyphOffsetY[frameIdx];
            }
        }
        else
        {
            // Normal axis mode
            if ((flags & 1) != 0)
            {
                dx = x - (glyphOffsetX[frameIdx] + (glyphWidth[gi] & 0xFF));
            }
            else
            {
                dx = x + glyphOffsetX[frameIdx];
            }
            if ((flags & 2) != 0)
            {
                dy = y - (glyphOffsetY[frameIdx] + (glyphHeight[gi] & 0xFF));
            }
            else
            {
                dy = y + glyphOffsetY[frameIdx];
            }
        }

        // Apply mirror swap if frame has mirror flag
        if ((tflags & 4) != 0)
        {
            if ((flags & 3) == 1)
            {
                flags = flags & ~1 | 2;
                dx -= (glyphHeight[gi] & 0xFF) - (glyphWidth[gi] & 0xFF);
            }
            else if ((flags & 3) == 2)
            {
                flags = flags & ~2 | 1;
                dy -= (glyphWidth[gi] & 0xFF) - (glyphHeight[gi] & 0xFF);
            }
            else if ((flags & 3) == 3)
            {
                dx -= (glyphHeight[gi] & 0xFF) - (glyphWidth[gi] & 0xFF);
                dy -= (glyphWidth[gi] & 0xFF) - (glyphHeight[gi] & 0xFF);
            }
        }

        // Draw the glyph
        int xf = flags ^ tflags & 0x0F;
        drawChar(dx, dy, 0, xf, gi);
    }

    /**
     * Final stage of every draw: applies the remap, skips empty glyphs, records bounds while
     * measuring, skips hidden glyphs, rejects glyphs fully outside the clip, then draws from the
     * packed atlas, a cached image, or freshly decoded pixels. Empty glyphs are skipped before
     * measuring, so they never affect bounds.
     */
    private void drawChar(int dx, int dy, int scaleX, int transform, int gi)
    {
        // Apply remap if active
        if (activeRemap >= 0 && remapTables[activeRemap] != null)
        {
            gi = remapTables[activeRemap][gi];
        }

        int w = glyphWidth[gi] & 0xFF;
        int h = glyphHeight[gi] & 0xFF;
        if (w <= 0 || h <= 0)
        {
            return;
        }

        // Measurement mode: update bounds and return
        if (measureMode == 1)
        {
            if (dx < boundsLeft)
            {
                boundsLeft = dx;
            }
            if (dy < boundsTop)
            {
                boundsTop = dy;
            }
            if (dx + w > boundsRight)
            {
                boundsRight = dx + w;
            }
            if (dy + h > boundsBottom)
            {
                boundsBottom = dy + h;
            }
            return;
        }

        // Skip hidden glyphs
        if ((formatFlags & 0x80) != 0 && glyphHidden[gi] != 0)
        {
            return;
        }

        // Clip check
        int clipX = currentGraphics.getClipX();
        int clipY = currentGraphics.getClipY();
        int clipW = currentGraphics.getClipWidth();
        int clipH = currentGraphics.getClipHeight();
        // Comparisons are strict on the near side, so a glyph whose edge just touches the clip is
        // still drawn.
        if (dx + w < clipX || dy + h < clipY || dx >= clipX + clipW || dy >= clipY + clipH)
        {
            return;
        }

        // Packed/combined atlas mode (flag 0x20000000)
        if ((formatFlags & 0x20000000) != 0)
        {
            // The atlas image is created on first use for the current palette.
            if (images == null || images[currentPalette] == null)
            {
                prepareImages(currentPalette, 0, 0, 0);
            }
            Image img = images[currentPalette][0];
            switch (measureMode)
            {
                case 0:
                    // The glyph's atlas rectangle is drawn with a transform from transformTable;
                    // anchor 0 is treated by MIDP as top-left.
                    currentGraphics.drawRegion(img,
                        atlasX[gi] & 0xFFFF, atlasY[gi] & 0xFFFF,
                        w, h,
                        transformTable[transform & 7], dx, dy, 0);
                    break;
                default:
                    break;
            }
            return;
        }

        // Image path: RGB mode with cached images
        if ((formatFlags & 0x1000000) != 0)
        {
            // Try cached image first, then decode fresh
            Image img = null;
            // A cached image from prepareImages wins; otherwise the glyph is decoded now and drawn
            // with drawRGB, without being cached.
            if (images != null && images[currentPalette] != null)
            {
                img = images[currentPalette][gi];
            }
            if (img == null)
            {
                int[] argb = decodePixels(gi);
                if (argb != null)
                {
                    // Apply transform to pixel buffer before drawing
                    int hh = h;
                    int ww = w;
                    int[] src = argb;
                    // Source rows are h pixels wide (the untransformed width, now held in hh), so
                    // src[(ww - 1 - c) * hh + r] reads source row ww - 1 - c, column r. The result
                    // goes to scratchPixels, so the decoded data is read without being
                    // overwritten.
                    if ((transform & 4) != 0)
                    {
                        // Swapped axes: build the rotated pixels in the scratch buffer, ww by hh
                        // now being the turned glyph's width and height
                        ww = h;
                        hh = w;
                        int total = ww * hh;
                        // Capacity only grows, so a large turned glyph keeps a large buffer
                        // allocated.
                        if (total > scratchCapacity)
                        {
                            scratchCapacity = total;
                        }
                        if (scratchPixels == null || scratchCapacity > scratchPixels.length)
                        {
                            scratchPixels = new int[scratchCapacity];
                        }
                        int idx = 0;
                        switch (transform & 7)
                        {
                            case 4:
                                for (int r = 0; r < hh; r++)
                                {
                                    for (int c = 0; c < ww; c++)
                                    {
                                        scratchPixels[idx++] = src[(ww - 1 - c) * hh + r];
                                    }
                                }
                                break;
                            case 5:
                                for (int r = 0; r < hh; r++)
                                {
                                    for (int c = 0; c < ww; c++)
                                    {
                                        scratchPixels[idx++] = src[(ww - 1 - c) * hh + (hh - 1 - r)];
                                    }
                                }
                                break;
                            case 6:
                                for (int r = 0; r < hh; r++)
                                {
                                    for (int c = 0; c < ww; c++)
                                    {
                                        scratchPixels[idx++] = src[c * hh + r];
                                    }
                                }
                                break;
                            case 7:
                                for (int r = 0; r < hh; r++)
                                {
                                    for (int c = 0; c < ww; c++)
                                    {
                                        scratchPixels[idx++] = src[c * hh + (hh - 1 - r)];
                                    }
                                }
                                break;
                        }
                        src = scratchPixels;
                    }
                    else
                    {
                        // Simple mirror, in place
                        switch (transform & 3)
                        {
                            case 1: // horizontal mirror
                                // Swaps ww / 2 pairs per row; with ww 5, columns 0 and 4 and
                                // columns 1 and 3 trade places and the middle column stays.
                                for (int r = 0; r < hh; r++)
                                {
                                    int right = (r + 1) * ww;
                                    int left = r * ww;
                                    for (int c = 0; c < ww / 2; c++)
                                    {
                                        int tmp = src[right - 1];
                                        src[right - 1] = src[left];
                                        src[left] = tmp;
                                        left++;
                                        right--;
                                    }
                                }
                                break;
                            case 2: // vertical mirror
                                // bottom + 1 is the first pixel of row hh - 1 - r, so row r trades
                                // with its mirror row; with hh 4, rows 0 and 3 and rows 1 and 2
                                // swap.
                                for (int r = 0; r < hh / 2; r++)
                                {
                                    int bottom = (hh - r - 1) * ww - 1;
                                    int top = r * ww;
                                    for (int c = 0; c < ww; c++)
                                    {
                                        int tmp = src[bottom + 1];
                                        src[bottom + 1] = src[top];
                                        src[top] = tmp;
                                        top++;
                                        bottom++;
                                    }
                                }
                                break;
                            case 3: // 180 rotation
                                // Reversing the whole buffer turns the glyph half a turn; for 3 by
                                // 3, pixels 0 to 3 swap with 8 down to 5 and pixel 4 stays.
                                int mid = (ww * hh >> 1) - 1;
                                int last = ww * hh - 1;
                                for (int c = 0; c <= mid; c++)
                                {
                                    int tmp = src[c];
                                    src[c] = src[last];
                                    src[last] = tmp;
                                    last--;
                                }
                                break;
                        }
                    }
                    // Scan length ww matches the row stride written above. hasAlpha comes from the
                    // palettes, not from this glyph.
                    currentGraphics.drawRGB(src, 0, ww, dx, dy, ww, hh, hasAlpha);
                }
            }
            else
            {
                // Draw cached image
                switch (measureMode)
                {
                    case 0:
                        // An untransformed glyph uses plain drawImage; other transforms draw the
                        // full image through drawRegion.
                        if ((transform & 7) == 0)
                        {
                            currentGraphics.drawImage(img, dx, dy, 0);
                        }
                        else
                        {
                            currentGraphics.drawRegion(img, 0, 0, w, h, transformTable[transform & 7], dx, dy, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands glyph gi's block into ARGB colours in decodeBuffer through palettes[currentPalette].
     * The compression value chosen at load selects the decoder; with an unknown value the buffer
     * is returned unchanged. An exception ends decoding early, and the rest of the buffer keeps
     * whatever an earlier decode left there.
     */
    final int[] decodePixels(int gi)
    {
        if (pixelData == null || dataOffsets == null)
        {
            return null;
        }
        int w = glyphWidth[gi] & 0xFF;
        int h = glyphHeight[gi] & 0xFF;

        // Setup decoding state
        byte[] buf = pixelData;
        int pos = dataOffsets[gi];
        int numPixels = 0;
        int total = w * h;
        int[] dst = decodeBuffer;
        int[] pal = palettes[currentPalette];
        if (pal == null)
        {
            return null;
        }

        try
        {
            // Run-length: low bits palette index, high bits extra repeat count
            if (compression == (short)0x64F0)
            {
                while (numPixels < total)
                {
                    int val = buf[pos++] & 0xFF;
                    int c = pal[val & codeMask];
                    int n = val >> codeShift;
                    // n-- >= 0 runs n + 1 times: with shift 4 and mask 15, byte 0x35 writes pal[5]
                    // four times.
                    while (n-- >= 0)
                    {
                        dst[numPixels++] = c;
                    }
                }
            }
            // Run-length: high bit marks a repeated index, else a literal index
            else if (compression == (short)0x27F1)
            {
                while (numPixels < total)
                {
                    int val = buf[pos++] & 0xFF;
                    // A byte above 127 holds a count in its low 7 bits followed by one index byte:
                    // 0x83 0x07 writes pal[7] three times. Smaller bytes are literal indices 0 to
                    // 127.
                    if (val > 127)
                    {
                        val = val & 0x7F;
                        int c = pal[buf[pos++] & 0xFF];
                        while (val-- > 0)
                        {
                            dst[numPixels++] = c;
                        }
                    }
                    else
                    {
                        dst[numPixels++] = pal[val];
                    }
                }
            }
            // Run-length: high bit marks a literal run, else a repeated index
            else if (compression == (short)0x56F2)
            {
                while (numPixels < total)
                {
                    int val = buf[pos++] & 0xFF;
                    // A byte above 127 starts a run of (byte & 0x7F) literal index bytes: 0x82
                    // 0x01 0x04 writes pal[1] then pal[4]. A smaller byte repeats the next index
                    // that many times: 0x05 0x02 writes pal[2] five times.
                    if (val > 127)
                    {
                        val = val & 0x7F;
                        while (val-- > 0)
                        {
                            dst[numPixels++] = pal[buf[pos++] & 0xFF];
                        }
                    }
                    else
                    {
                        int c = pal[buf[pos++] & 0xFF];
                        while (val-- > 0)
                        {
                            dst[numPixels++] = c;
                        }
                    }
                }
            }
            // 4-bit indices (2 per byte)
            else if (compression == (short)0x1600)
            {
                while (numPixels < total)
                {
                    // The high nibble is the first pixel; the mask removes the byte's sign
                    // extension.
                    int val = buf[pos];
                    int hi = pal[val >> 4 & 0x0F];
                    dst[numPixels++] = hi;
                    int lo = pal[val & 0x0F];
                    dst[numPixels++] = lo;
                    pos++;
                }
            }
            // 3-bit indices (8 pixels per 3 bytes)
            else if (compression == (short)0x0800)
            {
                while (numPixels < total)
                {
                    // Three bytes hold eight 3-bit indices, most significant bit first. The third
                    // index takes the two low bits of byte 0 and the top bit of byte 1, and the
                    // sixth takes the low bit of byte 1 and the top two bits of byte 2. buf[pos +=
                    // 1] advances and reads in one step; the early returns stop before reading a
                    // byte the glyph does not need.
                    int val = buf[pos];
                    int c = pal[val >> 5 & 7];
                    dst[numPixels++] = c;
                    c = pal[val >> 2 & 7];
                    dst[numPixels++] = c;
                    if (numPixels >= total)
                    {
                        return dst;
                    }
                    c = pal[(val << 1 & 6) | (buf[pos += 1] >> 7 & 1)];
                    dst[numPixels++] = c;
                    val = buf[pos];
                    c = pal[val >> 4 & 7];
                    dst[numPixels++] = c;
                    c = pal[val >> 1 & 7];
                    dst[numPixels++] = c;
                    if (numPixels >= total)
                    {
                        return dst;
                    }
                    c = pal[(val << 2 & 4) | (buf[pos += 1] >> 6 & 3)];
                    dst[numPixels++] = c;
                    val = buf[pos];
                    c = pal[val >> 3 & 7];
                    dst[numPixels++] = c;
                    c = pal[val & 7];
                    dst[numPixels++] = c;
                    pos++;
                }
            }
            // 2-bit indices (4 per byte)
            else if (compression == (short)0x0400)
            {
                while (numPixels < total)
                {
                    // Four 2-bit indices per byte, most significant pair first.
                    int val = buf[pos];
                    int c = pal[val >> 6 & 3];
                    dst[numPixels++] = c;
                    c = pal[val >> 4 & 3];
                    dst[numPixels++] = c;
                    c = pal[val >> 2 & 3];
                    dst[numPixels++] = c;
                    c = pal[val & 3];
                    dst[numPixels++] = c;
                    pos++;
                }
            }
            // 1-bit indices (8 per byte)
            else if (compression == (short)0x0200)
            {
                while (numPixels < total)
                {
                    // Eight 1-bit indices per byte, most significant bit first.
                    int val = buf[pos];
                    int c = pal[val >> 7 & 1];
                    dst[numPixels++] = c;
                    c = pal[val >> 6 & 1];
                    dst[numPixels++] = c;
                    c = pal[val >> 5 & 1];
                    dst[numPixels++] = c;
                    c = pal[val >> 4 & 1];
                    dst[numPixels++] = c;
                    c = pal[val >> 3 & 1];
                    dst[numPixels++] = c;
                    c = pal[val >> 2 & 1];
                    dst[numPixels++] = c;
                    c = pal[val >> 1 & 1];
                    dst[numPixels++] = c;
                    c = pal[val & 1];
                    dst[numPixels++] = c;
                    pos++;
                }
            }
            // Uncompressed: raw 8-bit palette indices
            else if (compression == (short)0x5602)
            {
                while (numPixels < total)
                {
                    int c = pal[buf[pos++] & 0xFF];
                    dst[numPixels++] = c;
                }
            }
        }
        catch (Exception e)
        {
            // buffer bounds exceeded -- return partial data
        }
        return dst;
    }

    /**
     * Same formats as decodePixels, but returns raw palette indices instead of colours, so no
     * palette is needed. It writes to the same decodeBuffer, replacing any decodePixels result.
     */
    final int[] decodeIndices(int stripIdx)
    {
        if (pixelData == null || dataOffsets == null)
        {
            return null;
        }
        int w = glyphWidth[stripIdx] & 0xFF;
        int h = glyphHeight[stripIdx] & 0xFF;

        // Setup decoding state
        byte[] buf = pixelData;
        int pos = dataOffsets[stripIdx];
        int numPixels = 0;
        int total = w * h;
        int[] dst = decodeBuffer;

        try
        {
            // Run-length: low bits index, high bits extra repeat count
            if (compression == (short)0x64F0)
            {
                while (numPixels < total)
                {
                    int val = buf[pos++] & 0xFF;
                    int idx = val & codeMask;
                    // As in decodePixels, each byte yields n + 1 copies of its low-bit index.
                    int n = val >> codeShift;
                    while (n-- >= 0)
                    {
                        dst[numPixels++] = idx;
                    }
                }
            }
            // Run-length: high bit marks a repeated index, else a literal index
            else if (compression == (short)0x27F1)
            {
                while (numPixels < total)
                {
                    int val = buf[pos++] & 0xFF;
                    if (val > 127)
                    {
                        val = val & 0x7F;
                        int c = buf[pos++] & 0xFF;
                        while (val-- > 0)
                        {
                            dst[numPixels++] = c;
                        }
                    }
                    else
                    {
                        dst[numPixels++] = val;
                    }
                }
            }
            // Run-length: high bit marks a literal run, else a repeated index
            else if (compression == (short)0x56F2)
            {
                while (numPixels < total)
                {
                    int val = buf[pos++] & 0xFF;
                    if (val > 127)
                    {
                        val = val & 0x7F;
                        while (val-- > 0)
                        {
                            dst[numPixels++] = buf[pos++] & 0xFF;
                        }
                    }
                    else
                    {
                        int c = buf[pos++] & 0xFF;
                        while (val-- > 0)
                        {
                            dst[numPixels++] = c;
                        }
                    }
                }
            }
            // 4-bit indices (2 per byte)
            else if (compression == (short)0x1600)
            {
                while (numPixels < total)
                {
                    int val = buf[pos];
                    dst[numPixels++] = val >> 4 & 0x0F;
                    dst[numPixels++] = val & 0x0F;
                    pos++;
                }
            }
            // 3-bit indices (8 pixels per 3 bytes)
            else if (compression == (short)0x0800)
            {
                while (numPixels < total)
                {
                    int val = buf[pos];
                    dst[numPixels++] = val >> 5 & 7;
                    dst[numPixels++] = val >> 2 & 7;
                    if (numPixels >= total)
                    {
                        return dst;
                    }
                    dst[numPixels++] = (val << 1 & 6) | (buf[pos += 1] >> 7 & 1);
                    val = buf[pos];
                    dst[numPixels++] = val >> 4 & 7;
                    dst[numPixels++] = val >> 1 & 7;
                    if (numPixels >= total)
                    {
                        return dst;
                    }
                    dst[numPixels++] = (val << 2 & 4) | (buf[pos += 1] >> 6 & 3);
                    val = buf[pos];
                    dst[numPixels++] = val >> 3 & 7;
                    dst[numPixels++] = val & 7;
                    pos++;
                }
            }
            // 2-bit indices (4 per byte)
            else if (compression == (short)0x0400)
            {
                while (numPixels < total)
                {
                    int val = buf[pos];
                    dst[numPixels++] = val >> 6 & 3;
                    dst[numPixels++] = val >> 4 & 3;
                    dst[numPixels++] = val >> 2 & 3;
                    dst[numPixels++] = val & 3;
                    pos++;
                }
            }
            // 1-bit indices (8 per byte)
            else if (compression == (short)0x0200)
            {
                while (numPixels < total)
                {
                    int val = buf[pos];
                    dst[numPixels++] = val >> 7 & 1;
                    dst[numPixels++] = val >> 6 & 1;
                    dst[numPixels++] = val >> 5 & 1;
                    dst[numPixels++] = val >> 4 & 1;
                    dst[numPixels++] = val >> 3 & 1;
                    dst[numPixels++] = val >> 2 & 1;
                    dst[numPixels++] = val >> 1 & 1;
                    dst[numPixels++] = val & 1;
                    pos++;
                }
            }
            // Uncompressed (1 byte per index)
            else if (compression == (short)0x5602)
            {
                while (numPixels < total)
                {
                    dst[numPixels++] = buf[pos++] & 0xFF;
                }
            }
        }
        catch (Exception e)
        {
            // buffer bounds exceeded -- return partial data
        }
        return dst;
    }

    // Character-to-glyph mapping
    private short[][] charMap;
    private short charMapSize;
    private int leading;

    /**
     * text[0] is the slot count N, followed by N pairs (character, index) stored in slot i. Extra
     * records follow: a slot number, a pair count n, then n pairs, which are appended after that
     * slot's base pair. charToGlyph looks characters up by ch % N. Font metrics are then read from
     * character 0, which needs at least two frames.
     */
    final void setCharMap(short[] text)
    {
        int pos = 0;
        charMapSize = text[pos++];

        // Initialize table
        charMap = new short[charMapSize][];

        // Read base mappings
        for (int i = 0; i < charMapSize; i++)
        {
            charMap[i] = new short[2];
            charMap[i][0] = (short) text[pos++];
            charMap[i][1] = (short) text[pos++];
        }

        // Read extended (multi-glyph) entries
        while (pos < text.length)
        {
            // The first value of each extra record is used directly as a slot index, not as a
            // character code.
            int ch = text[pos++];
            int n = text[pos++];
            short[] entry = new short[(n << 1) + 2];
            entry[0] = (short) charMap[ch][0];
            entry[1] = (short) charMap[ch][1];
            for (int j = 0; j < n; j++)
            {
                entry[(j << 1) + 2] = (short) text[pos++];
                entry[(j << 1) + 3] = (short) text[pos++];
            }
            charMap[ch] = entry;
        }

        // Derive font metrics from the first character's frame offsets
        ascent = -getGlyphOffsetY(0, 0);
        descent = getGlyphOffsetY(0, 1);
        leading = (glyphHeight[0] & 0xFF) >> 1;
        lineHeight = ascent + descent;
        // spaceWidth goes through the same lookup as any byte 32 in text, then takes the
        // first-frame X offset as the advance.
        spaceWidth = getGlyphOffsetX(charToGlyph(32), 0);  // char 32 = space
    }

    /**
     * Looks in slot ch % charMapSize: first the primary pair, then the appended (char, index)
     * pairs from position 2. For N 64, 129 lands in slot 1; if that slot's primary is 65, the
     * appended pairs are scanned. A character with no entry maps to 1.
     */
    private int charToGlyph(int ch)
    {
        int s = ch % charMapSize;
        if (charMap[s][0] == ch)
        {
            return charMap[s][1];
        }
        int idx = 2;
        int len = charMap[s].length;
        while (idx < len && charMap[s][idx] != ch)
        {
            idx += 2;
        }
        if (idx >= len)
        {
            return 1;
        }
        return charMap[s][idx + 1];
    }

    final int getLineHeight()
    {
        return lineHeight;
    }

    final int getLeading()
    {
        return leading;
    }

    /**
     * Height of glyph 0, used with leading as the line pitch by drawLines and drawWrappedBytes.
     */
    final int getCellHeight()
    {
        return glyphHeight[0] & 0xFF;
    }

    // Word-wrap text to maxWidth; returns the line break table
    final short[] wrapText(String str, int maxWidth)
    {
        // Breaks the string's default-charset bytes into lines no wider than maxWidth, preferring
        // breaks after spaces, and returns the shared static lineBreaks table, which the next call
        // overwrites. Widths come from each character's first-frame X offset. Example: maxWidth
        // 40, glyphs 10 wide, space 5, "ab cd" breaks at offset 3 with width 20 and ends at offset
        // 5 with width 20, giving a count of 2.
        byte[] text = str.getBytes();

        // Find word breaks and compute line widths
        short lineCount = 1;
        short wordWidth = 0;
        short lastSpaceIdx = 0;
        boolean spaceSeen = false;
        short lineWidth = 0;
        int end = text.length;

        for (int i = 0; i < end; i++)
        {
            int ch = text[i] & 0xFF;
            // A space that pushes the line past maxWidth ends the line there: trailing spaces are
            // subtracted from the width, and the next line starts after the whole run of spaces.
            if (ch == 32)
            {
                // Space
                lineWidth += spaceWidth;
                wordWidth = 0;
                spaceSeen = true;
                lastSpaceIdx = (short) i;
                if (lineWidth > maxWidth)
                {
                    // Back up past trailing spaces
                    spaceSeen = false;
                    int j = lastSpaceIdx;
                    while (j >= 0 && (text[j] & 0xFF) == 32)
                    {
                        j--;
                        lineWidth -= spaceWidth;
                    }
                    // Skip forward to next non-space
                    j = lastSpaceIdx;
                    // i is set to the last space so the loop increment resumes at the first
                    // non-space byte.
                    while (j < end && (text[j] & 0xFF) == 32)
                    {
                        j++;
                    }
                    lastSpaceIdx = (short)(j - 1);
                    i = lastSpaceIdx;
                    lineBreaks[lineCount++] = (short)(lastSpaceIdx + 1);   // text offset
                    lineBreaks[lineCount++] = (short) lineWidth; // pixel width
                    lineWidth = 0;
                }
            }
            else if (ch == 10)
            {
                // The stored offset is the newline itself; drawLines skips that byte when the next
                // line starts with it.
                lineBreaks[lineCount++] = (short) i;            // newline offset
                lineBreaks[lineCount++] = (short) lineWidth;    // line width
                lineWidth = 0;
                wordWidth = 0;
            }
            else
            {
                int gi;
                // Byte 1 and its colour byte take no width; byte 2 takes the next byte as an
                // explicit character index; any other byte below 32 is ignored.
                if (ch < 32)
                {
                    // Control codes
                    if (ch == 1)
                    {
                        i++;  // skip color byte
                        continue;
                    }
                    if (ch != 2)
                    {
                        continue;
                    }
                    i++;
                    gi = text[i] & 0xFF;
                }
                else
                {
                    gi = charToGlyph(ch);
                }
                int w = getGlyphOffsetX(gi, 0);
                wordWidth += w;
                lineWidth += w;
                // A word overflowing after a space breaks after that space. The stored width drops
                // the partial word, and i rewinds to the space so the word is measured again on
                // the new line. A single word with no earlier space is never broken.
                if (lineWidth > maxWidth && spaceSeen)
                {
                    // Back up past trailing spaces
                    spaceSeen = false;
                    int j = lastSpaceIdx;
                    while (j >= 0 && (text[j] & 0xFF) == 32)
                    {
                        j--;
                        lineWidth -= spaceWidth;
                    }
                    lineBreaks[lineCount++] = (short)(lastSpaceIdx + 1);
                    lineBreaks[lineCount++] = (short)(lineWidth - wordWidth);
                    i = lastSpaceIdx;
                    lineWidth = 0;
                }
            }
        }
        // A trailing segment is recorded only if it has width, so text ending in a newline adds no
        // empty final line.
        if (lineWidth != 0)
        {
            lineBreaks[lineCount++] = (short) end;              // final offset
            lineBreaks[lineCount++] = (short) lineWidth;        // final width
        }
        // lineCount starts at 1 and grows by 2 per line, so half of it is the number of lines.
        lineBreaks[0] = (short)(lineCount / 2);
        return lineBreaks;
    }

    // Draw a range of lines from a line break table
    final void drawLines(String str, short[] lines, int x, int y, int lineIdx, int maxLines, int flags)
    {
        // Draws up to maxLines lines (-1 for all) starting at lineIdx from a break table, or from
        // the shared lineBreaks when lines is null. Each line's byte range runs from the previous
        // line's end offset to its own, set through textStart/textEnd. Flags 32 and 2 lift the
        // whole block by its full or half height, and flags 8 and 1 right-align or centre each
        // line by its stored width.
        byte[] text = str.getBytes();
        int clipW = maxLines;
        int ax = x;
        int ay = y;
        if (lines == null)
        {
            lines = lineBreaks;
        }
        int count;
        if (clipW != -1 && lines[0] - lineIdx > clipW)
        {
            count = clipW;
        }
        else
        {
            count = lines[0] - lineIdx;
        }
        int h = glyphHeight[0] & 0xFF;
        // With no limit, clipW becomes count + 1, so the break check in the loop can never fire.
        if (clipW == -1)
        {
            clipW = count + 1;
        }
        int lineStep = leading + h;
        if ((flags & 32) != 0)
        {
            ay -= lineStep * (count - 1);
        }
        else if ((flags & 2) != 0)
        {
            ay -= (lineStep * (count - 1)) >> 1;
        }
        // inDraw is cleared before each line, so drawText neither saves nor restores the palette.
        // Colour codes therefore carry over from line to line until the palette saved here is
        // restored after the loop.
        savedFrame = currentPalette;
        for (int j = 0; j < count; j++)
        {
            if (j > clipW - 1)
            {
                break;
            }
            int li = lineIdx + j;
            textStart = li > 0
                ? lines[((li - 1) << 1) + 1] : 0;
            textEnd = lines[(li << 1) + 1];
            if (textStart < text.length && text[textStart] == 10)
            {
                textStart++;
            }
            int drawX = ax;
            int drawY = ay + j * lineStep;
            // Each line is aligned here and then drawn with flags 0, so drawText does not measure
            // or shift it a second time.
            if ((flags & 43) != 0)
            {
                if ((flags & 8) != 0)
                {
                    drawX -= lines[(lineIdx + j + 1) << 1];
                }
                else if ((flags & 1) != 0)
                {
                    drawX -= lines[(lineIdx + j + 1) << 1] >> 1;
                }
                if ((flags & 32) != 0)
                {
                    drawY -= lineHeight;
                }
                else if ((flags & 2) != 0)
                {
                    drawY -= lineHeight >> 1;
                }
            }
            inDraw = false;
            drawBytes(text, drawX, drawY, 0);
        }
        textStart = -1;
        textEnd = -1;
        currentPalette = savedFrame;
    }

    // Measure text width and height
    final void computeTextWidth(String str)
    {
        computeTextSize(str.getBytes());
    }

    /**
     * Measures the bytes between textStart and textEnd (or the whole array). Width is the sum of
     * first-frame X offsets and space advances, with the widest line kept; height starts at
     * lineHeight and grows by leading + lineHeight per newline. Colour codes and other control
     * bytes add no width.
     */
    private void computeTextSize(byte[] text)
    {
        maxLineWidth = 0;
        textHeight = lineHeight;
        int lineWidth = 0;
        int end;
        int i;
        if (textStart >= 0)
        {
            i = textStart;
        }
        else
        {
            i = 0;
        }
        if (textEnd >= 0)
        {
            end = textEnd;
        }
        else
        {
            end = text.length;
        }
        while (i < end)
        {
            int ch = text[i] & 0xFF;
            int gi;
            if (ch > 32)
            {
                gi = charToGlyph(ch);
            }
            else
            {
                if (ch == 32)
                {
                    // Space
                    lineWidth += spaceWidth;
                    i++;
                    continue;
                }
                if (ch == 10)
                {
                    // Newline
                    if (lineWidth > maxLineWidth)
                    {
                        maxLineWidth = lineWidth;
                    }
                    lineWidth = 0;
                    textHeight = textHeight + (leading + lineHeight);
                    i++;
                    continue;
                }
                if (ch == 1)
                {
                    // Color byte, skip
                    i++;
                    i++;
                    continue;
                }
                if (ch != 2)
                {
                    i++;
                    continue;
                }
                // Explicit glyph index byte
                i++;
                gi = text[i] & 0xFF;
            }
            lineWidth += getGlyphOffsetX(gi, 0);
            i++;
        }
        if (lineWidth > maxLineWidth)
        {
            maxLineWidth = lineWidth;
        }
        if (maxLineWidth > 0)
        {
            maxLineWidth += 0;
        }
    }

    // Draw a string at a position
    final void drawString(String str, int x, int y, int flags)
    {
        // Uses the last Graphics given to setGraphics.
        byte[] text = str.getBytes();
        drawBytes(text, x, y, flags);
    }

    private void drawBytes(byte[] text, int x, int y, int flags)
    {
        drawText(text, x, y, flags, null);
    }

    // Draw a string on the given Graphics
    final void drawStringAt(Graphics g, String str, int x, int y, int flags)
    {
        setGraphics(g);
        byte[] text = str.getBytes();
        drawText(text, x, y, flags, null);
    }

    /**
     * Draws text starting at y + ascent. When any alignment bit in 43 (1, 2, 8 or 32) is set, the
     * text is measured first: 8 right-aligns and 1 centres using the widest line, so every line
     * shares one left edge; 32 and 2 lift the text by its full or half height. Each character is
     * drawn with no transform and advanced by its first-frame X offset.
     */
    final void drawText(byte[] text, int x, int y, int flags, int[] result)
    {
        boolean wasInDraw = inDraw;
        inDraw = true;

        // Compute position adjustments
        int lineW = 0;
        int totalH = 0;
        int adjX;
        int adjY = y + ascent;

        if ((flags & 43) != 0)
        {
            computeTextSize(text);
            lineW = maxLineWidth;
            totalH = textHeight;

            adjX = x;
            if ((flags & 8) != 0)
            {
                adjX -= lineW;
            }
            else if ((flags & 1) != 0)
            {
                adjX -= lineW >> 1;
            }
            if ((flags & 32) != 0)
            {
                adjY -= totalH;
            }
            else if ((flags & 2) != 0)
            {
                adjY -= totalH >> 1;
            }
        }
        else
        {
            adjX = x;
        }

        int cx = adjX;
        int cy = adjY;

        // Remember the palette to restore after color codes
        if (wasInDraw)
        {
            // Only a nested or repeated call saves the palette here. The first call after a reset
            // of inDraw keeps the palette saved by its caller, which lets drawLines keep control
            // of restoring it.
            savedFrame = currentPalette;
        }

        int pos;
        if (textStart >= 0)
        {
            pos = textStart;
        }
        else
        {
            pos = 0;
        }
        int end;
        if (textEnd >= 0)
        {
            end = textEnd;
        }
        else
        {
            end = text.length;
        }

        while (pos < end)
        {
            int ch = text[pos] & 0xFF;
            int gi;

            if (ch > 32)
            {
                // Regular character
                gi = charToGlyph(ch);
            }
            else if (ch == 32)
            {
                // Space
                cx += spaceWidth;
                pos++;
                continue;
            }
            else if (ch == 10)
            {
                // Newline
                cx = adjX;
                cy = cy + (leading + lineHeight);
                pos++;
                continue;
            }
            else if (ch == 1)
            {
                // Color: 0x01 NN (NN = palette index, 0xFF = restore saved palette)
                pos++;
                int nn = text[pos] & 0xFF;
                if (nn == 255)
                {
                    currentPalette = savedFrame;
                }
                else if (nn < paletteCount)
                {
                    currentPalette = nn;
                }
                pos++;
                continue;
            }
            else if (ch == 2)
            {
                // Explicit glyph: next byte is the glyph index
                pos++;
                gi = text[pos] & 0xFF;
            }
            else
            {
                // Other control byte, skip
                pos++;
                continue;
            }

            // drawFrame may also change currentPalette through page indices; those changes persist
            // into later characters.
            drawCharFrames(gi, cx, cy, 0);

            // Advance position
            cx += getGlyphOffsetX(gi, 0);
            pos++;
        }

        // Restore saved palette
        if (wasInDraw)
        {
            currentPalette = savedFrame;
        }

        textBottom = cy + leading + lineHeight;
    }

    // Draw text split at newlines, with vertical alignment
    final void drawWrappedBytes(byte[] text, int x, int y, int flags)
    {
        // Splits text at newline bytes and draws each line through drawBytes with the given flags,
        // spaced by leading plus glyph 0's height. offsets[0] is -1 so the first line starts at 0,
        // and each start skips its newline: "ab\ncd" gives offsets -1, 2, 5 and ranges 0 to 2 and
        // 3 to 5. The offsets array limits this to 99 lines.
        int len = text.length;
        int lineCount = 0;

        // Find line break offsets (newlines)
        int[] offsets = new int[100];
        int pos = 0;
        offsets[lineCount] = pos - 1;
        while (pos < len)
        {
            if ((text[pos] & 0xFF) == 10)
            {
                lineCount++;
                offsets[lineCount] = pos;
            }
            pos++;
        }
        lineCount++;
        offsets[lineCount] = len;

        // Draw each line
        int lineH = leading + (glyphHeight[0] & 0xFF);
        // This lifts the block as a whole; drawText then applies flags 32 and 2 again to each
        // single line, measured alone.
        if ((flags & 32) != 0)
        {
            y -= lineH * (lineCount - 1);
        }
        else if ((flags & 2) != 0)
        {
            y -= (lineH * (lineCount - 1)) >> 1;
        }

        for (int i = 0; i < lineCount; i++)
        {
            int start = offsets[i] + 1;
            int end = offsets[i + 1];

            textStart = start;
            textEnd = end;

            drawBytes(text, x, y + i * lineH, flags);
        }
        textStart = -1;
        textEnd = -1;
    }

    // Set palette
    final void setPalette(int pal)
    {
        // Indices at or above paletteCount are ignored and the current palette is kept.
        if (pal < paletteCount)
        {
            currentPalette = pal;
        }
    }

    final int getPalette()
    {
        return currentPalette;
    }
}
