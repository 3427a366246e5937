/*
 * Loads one packed image sheet from a byte array and draws its frames, multi-part entries and
 * bitmap-font text to a MIDP Graphics. loadData parses little-endian tables of frame sizes, part
 * lists (four shorts per part: sub index, dx, dy, flags), group lists, and then either run-coded
 * paletted pixels per frame or a single embedded image with swappable palette records. Drawing
 * goes drawGroupPart to drawGroup to drawPart, which either recurses into another part list or
 * ends in drawFrame; drawFrame blits a cached Image or decodes pixels into the shared static
 * pixelBuffer. The text routines treat part entry 0 as a font and pass ranges and results through
 * the static textStart, textEnd, maxLineWidth, textHeight and lineBreaks fields. configure and
 * applyScale must run after loadData and before any drawing with a non-zero mode, because that
 * drawing reads the scaled size arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one sheet, but the text range, measurement outputs and pixel buffer are
 * static. Text or decode calls on different instances therefore overwrite each other's results and
 * must not interleave.
 */
class ScrollLayer implements Drawable {
    /**
     * Extra pixels added between text lines on top of the first frame's height; resetLineSpacing
     * derives it from that height.
     */
    private int lineSpacing = 0;

    /**
     * Scratch rectangle {left, top, right, bottom} that computeBounds and computePartBounds write.
     * Every bounds query overwrites it, so read it immediately after the call that filled it.
     */
    static int[] bounds = new int[4];

    /**
     * Measures text group howMuch from ResourceLoader.textData without drawing it, and leaves the
     * results in maxLineWidth, textHeight and lineBreaks. For example, with textOffsets {5, 12},
     * group 1 covers bytes 5 to 12 (end exclusive).
     */
    void drawText(int howMuch) {
        // textOffsets holds end offsets in the low 16 bits, and group n starts where group n-1 ends.
        int start = howMuch == 0 ? 0 : ResourceLoader.textOffsets[howMuch - 1] & 0xffff;

        // Unlike drawFrameRange, this end bound is not reduced by one, so the group's final byte
        // is included in the measurement.
        setTextRange(start, ResourceLoader.textOffsets[howMuch] & 0xffff);
        measureText(ResourceLoader.textData);
        // Restores the whole-array default so that later measure or draw calls are not confined to
        // this group.
        setTextRange(-1, -1);
    }

    /**
     * Start index of the text range used by measureText and drawBytes; -1 means the start of the
     * array, and every routine that sets a range puts it back to -1 afterwards.
     */
    static int textStart = -1;
    /**
     * Exclusive end index of the text range; -1 means the array's length.
     */
    static int textEnd = -1;
    static short[] scratch = new short[100];

    /**
     * Both bounds are absolute indexes into whichever byte array is passed next, with the end
     * exclusive.
     */
    static void setTextRange(int newTextStart, int newTextEnd) {
        textStart = newTextStart;
        textEnd = newTextEnd;
    }

    /**
     * Output of measureText and drawBytes: the widest line in pixels. measureText subtracts the
     * trailing letter spacing, while drawBytes keeps it.
     */
    static int maxLineWidth;
    /**
     * Output of measureText and wrapText: the total text height in pixels, counting line spacing
     * between lines.
     */
    static int textHeight;

    // flip flags (bit 0 horizontal, bit 1 vertical, bit 2 rotate) to drawRegion transforms
    static final int[] transformTable = {
        0,
        2,
        1,
        3,
        5,
        7,
        4,
        6
    };

    /**
     * Maps a byte value above space to the index of a letter part within part entry 0. The byte is
     * read unsigned, so values 0x80 to 0xFF are looked up as well.
     */
    static byte[] charIndex;
    /**
     * Palette in use when drawBytes began, so that a palette escape of 0xff and the end of the
     * text can restore it.
     */
    int paletteBeforeText;
    /**
     * 0 draws frames at their loaded sizes. Any other value uses scaledWidths and scaledHeights.
     * Mode 2 also renders scaled pixels into mutable images held in imageCache.
     */
    int mode = 0;
    /**
     * Selects bilinear (true) or nearest-index (false) sampling in scalePixels; configure always
     * sets it to true.
     */
    static boolean smoothScaling;
    boolean scalingEnabled;
    /**
     * Target size that configure picks from the orientation code; it is the divisor in every scale
     * factor.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Copied from ResourceLoader.screenWidth and screenHeight by configure, and used as the
     * numerator in the plain-ratio branch of scaleWidth and scaleHeight.
     */
    int sourceWidth;
    int sourceHeight;
    /**
     * Source-to-target ratios in 20.12 fixed point, where 4096 stands for 1.0.
     */
    int scaleX;
    int scaleY;
    /**
     * Holds one width per line from the last measureText, which writes at most 20 entries. Text
     * measured here must therefore have no more than 19 newlines.
     */
    static int[] lineBreaks = new int[20];
    /**
     * Shared ARGB output buffer for decodeFrame and scalePixels. It starts out null and must be
     * given an array large enough for the largest decoded frame before any frame is decoded.
     */
    static int[] pixelBuffer = null;
    int frameCount;
    /**
     * Where each frame sits inside the single sheet image; the arrays exist only when flag 0x2
     * (signed byte coordinates) or flag 0x20 (16-bit coordinates) is set.
     */
    short[] srcX;
    short[] srcY;
    /**
     * Unsigned frame sizes; readers mask them with 0xFFFF, or with 0xFF in the font paths.
     */
    short[] frameWidth;
    short[] frameHeight;
    /**
     * Per part entry: how many parts it has (read unsigned) and the index of its first part,
     * counted in parts. The offset in shorts is (partStart + part) * 4.
     */
    byte[] partCounts;
    short[] partStart;
    byte[] auxData;
    byte[] auxBytes;
    /**
     * Four shorts per part: sub-frame or sub-entry index, dx, dy, and flags. Flag bit 0x10 makes
     * the index refer to another part entry, and the low four bits are XORed into the flip.
     */
    short[] partData;
    /**
     * Per group: the number of entries and the first entry. Each entry is five bytes in groupData:
     * frame, one unread byte, signed dx, signed dy, and flip flags.
     */
    byte[] groupCounts;
    short[] groupStart;
    byte[] groupData;
    int[][] rowCache;
    /**
     * Layout bits read by loadData: 0x2 and 0x20 select the source-coordinate width, 0x10 selects
     * 16-bit frame sizes, 0x400 selects packed part records, 0x1000000 selects per-frame paletted
     * pixels, and 0x20000000 selects a single embedded image with palette records.
     */
    int formatFlags;
    /**
     * ARGB palettes. loadData allocates 16 slots, so the file may declare at most 16 palettes.
     */
    int[][] palettes;
    byte[][] byteCache;
    /**
     * Raw per-palette byte records that buildImages copies into the embedded image before creating
     * it.
     */
    byte[] paletteRecords;
    int paletteCount;
    int paletteSize;
    private int currentPalette;
    /**
     * Set by loadData when any palette entry loaded is not fully opaque; nothing in loadData
     * clears it.
     */
    boolean hasAlpha;
    /**
     * Selects one of the run or bit-packing decoders used by decodeFrame, decodeFrameIndexed and
     * decodeFrameToBytes.
     */
    short compressionType;
    /**
     * Used only by compression type 25840: the low indexShift bits of a token are the palette
     * index, and the remaining high bits are the count of extra repeats.
     */
    int indexMask;
    int indexShift;

    /**
     * In paletted mode, every frame's coded bytes are stored back to back; in sheet mode, it holds
     * the whole embedded image file, which buildImages patches in place.
     */
    byte[] pixelData;
    Image cachedImage;
    /**
     * Start of each frame's coded bytes within pixelData.
     */
    int[] frameOffsets;
    /**
     * Images indexed [palette][frame]. In sheet mode, only slot [palette][0] is used, and it holds
     * the whole sheet.
     */
    Image[][] imageCache;
    Image[] frameImages;
    int[] spanStarts;
    int[] spanEnds;
    int[] spanLengths;
    int[] spanFlags;
    int[] spanIds;

    /**
     * Orientation code used by the two-argument configure.
     */
    static int defaultOrientation = 0;

    /**
     * When set, applyScale recomputes every part's dy so that parts stack vertically using the
     * scaled heights.
     */
    boolean mirrored = false;

    /**
     * Null until scaleFrameSizes runs; any method running with a non-zero mode indexes these
     * arrays.
     */
    short[] scaledWidths = null;
    short[] scaledHeights = null;

    /**
     * Lookup table for crc32, filled by initCrcTable, which has to run before buildImages patches
     * a sheet-mode image.
     */
    public static int[] crcTable;

    /**
     * Drops every parsed table, cache and span array. After this, every draw or size query
     * dereferences null, so loadData has to run again before the instance is used.
     */
    void releaseBuffers() {
        srcX = null;
        srcY = null;
        frameWidth = null;
        frameHeight = null;
        partCounts = null;
        partStart = null;
        auxData = null;
        auxBytes = null;
        partData = null;
        groupCounts = null;
        groupStart = null;
        groupData = null;
        int i;
        // Only the entries of these nested caches are cleared; the outer arrays stay allocated and
        // keep their lengths.
        if (rowCache != null) {
            for (i = 0; i < rowCache.length; i++) {
                rowCache[i] = null;
            }
        }
        if (palettes != null) {
            for (i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
        }
        if (byteCache != null) {
            for (i = 0; i < byteCache.length; i++) {
                byteCache[i] = null;
            }
        }
        paletteRecords = null;
        pixelData = null;
        frameOffsets = null;
        cachedImage = null;
        if (imageCache != null) {
            for (i = 0; i < imageCache.length; i++) {
                imageCache[i] = null;
            }
        }
        frameImages = null;
        spanStarts = null;
        spanEnds = null;
        spanLengths = null;
        spanFlags = null;
        spanIds = null;
    }

    /**
     * Frees only the inputs needed for decoding, and keeps imageCache, so frames that already have
     * images still draw. Uncached frames then make decodeFrame return null, and drawFrame skips
     * them.
     */
    void releaseDecodeState() {
        pixelData = null;
        frameOffsets = null;
        cachedImage = null;
        palettes = null;
        System.gc();
    }

    /**
     * Called after the last buildImages of a font. It keeps the decode state, since later
     * buildImages calls on the same sheet still decode; it does nothing.
     */
    void finishBuild() {
    }

    /**
     * The mask reads the stored byte as 0 to 255 instead of as a negative count.
     */
    int getGroupCount(int group) {
        return groupCounts[group] & 0xFF;
    }

    int getPartCount(int frame) {
        return partCounts[frame] & 0xFF;
    }

    /**
     * Taken from the frame size table, so it throws if the layer was loaded without frames.
     */
    int getFrameCount() {
        return frameWidth.length;
    }

    /**
     * Number of part entries, including entry 0 that the text code uses as the font.
     */
    int getEntryCount() {
        return partCounts.length;
    }

    /**
     * Picks the loaded or the scaled size according to mode, so it returns the size drawFrame will
     * actually draw.
     */
    int getScaledWidth(int frame) {
        return (mode == 0 ? frameWidth[frame] : scaledWidths[frame]) & 0xFFFF;
    }

    int getScaledHeight(int frame) {
        return (mode == 0 ? frameHeight[frame] : scaledHeights[frame]) & 0xFFFF;
    }

    /**
     * Absolute width of the union of the entry's part rectangles (parts with no origin shift),
     * using the shared bounds array. For example, parts spanning -3 to 5 and 2 to 10 give 13.
     */
    int getFrameWidth(int frame) {
        int size;

        computeBounds(bounds, frame, 0, 0, 0, 0, 0);
        size = bounds[2] - bounds[0];
        return size >= 0 ? size : -size;
    }

    int getFrameHeight(int frame) {
        int size;

        computeBounds(bounds, frame, 0, 0, 0, 0, 0);
        size = bounds[3] - bounds[1];
        return size >= 0 ? size : -size;
    }

    /**
     * Horizontal span of every part of every frame that the group lists, measured with origin
     * offsets of zero. A group with no entries yields 0.
     */
    int getGroupWidth(int group) {
        int count = getGroupCount(group);

        if (count == 0) {
            return 0;
        }
        // The extremes start at 0, so the span always includes the origin even when every part
        // lies on one side of it.
        int minX = 0;
        int maxX = 0;
        // The loop begins at entry 1, so the group's first entry does not affect the width.
        for (int entry = 1; entry < count; entry++) {
            int frame = getGroupFrame(group, entry);
            int partCount = partCounts[frame] & 0xFF;
            for (int part = 0; part < partCount; part++) {
                computePartBounds(bounds, frame, part, 0, 0, 0, 0, 0);
                if (bounds[0] < minX) {
                    minX = bounds[0];
                }
                if (bounds[2] > maxX) {
                    maxX = bounds[2];
                }
            }

        }

        return (maxX - minX) < 0 ? -(maxX - minX) : maxX - minX;
    }

    int getGroupHeight(int group) {
        int count = getGroupCount(group);

        if (count == 0) {
            return 0;
        }
        int minY = 0;
        int maxY = 0;
        for (int entry = 1; entry < count; entry++) {
            int frame = getGroupFrame(group, entry);
            int partCount = partCounts[frame] & 0xFF;
            for (int part = 0; part < partCount; part++) {
                computePartBounds(bounds, frame, part, 0, 0, 0, 0, 0);
                if (bounds[1] < minY) {
                    minY = bounds[1];
                }
                if (bounds[3] > maxY) {
                    maxY = bounds[3];
                }
            }

        }

        return (maxY - minY) < 0 ? -(maxY - minY) : maxY - minY;
    }

    /**
     * Because + binds tighter than <<, this is (partStart + part) * 4, the first short of the part
     * record; getPartDy uses the same offset.
     */
    int getPartDx(int frame, int part) {
        int offset = partStart[frame] + part << 2;
        return partData[offset + 1];
    }

    int getPartDy(int frame, int part) {
        int offset = partStart[frame] + part << 2;
        return partData[offset + 2];
    }

    /**
     * The sub index is masked to 0 to 255 before it picks the frame whose size is returned.
     */
    int getPartWidth(int frame, int part) {
        int offset = partStart[frame] + part << 2;
        int subFrame = partData[offset] & 0xff;
        return (mode == 0 ? frameWidth[subFrame] : scaledWidths[subFrame]) & 0xFFFF;
    }

    int getPartHeight(int frame, int part) {
        int offset = partStart[frame] + part << 2;
        int subFrame = partData[offset] & 0xff;
        return (mode == 0 ? frameHeight[subFrame] : scaledHeights[subFrame]) & 0xFFFF;
    }

    /**
     * Byte 0 of the five-byte group entry is the frame, read unsigned.
     */
    int getGroupFrame(int group, int part) {
        int offset = (groupStart[group] + part) * 5;
        return groupData[offset] & 0xFF;
    }

    /**
     * Parses one layer starting at pos; every multi-byte value is little-endian. Any exception is
     * printed and swallowed, so a truncated array leaves the fields that were parsed before it
     * set.
     */
    void loadData(byte data[], int pos) {
        try {
            System.gc();
            // The layer type is read only to move pos past it.
            short layerType = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            formatFlags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24); // flags

            frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8); // frameCount
            if (frameCount > 0) {
                // One allocation serves both coordinate encodings; flag 0x2 reads signed bytes and
                // flag 0x20 reads 16-bit values, and if both are set the second read wins.
                if ((formatFlags & 0x22) != 0) {
                    srcX = new short[frameCount];
                    srcY = new short[frameCount];
                }
                frameWidth = new short[frameCount];
                frameHeight = new short[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    // The bytes are sign-extended, so byte coordinates range from -128 to 127.
                    if ((formatFlags & 0x2) != 0) {
                        srcX[i] = data[pos++];
                        srcY[i] = data[pos++];
                    }
                    if ((formatFlags & 0x20) != 0) {
                        srcX[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        srcY[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    if ((formatFlags & 0x10) != 0) {
                        frameWidth[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        frameHeight[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    } else {
                        frameWidth[i] = (short) (data[pos++] & 0xff);
                        frameHeight[i] = (short) (data[pos++] & 0xff);
                    }
                }

            }
            int partDataCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (partDataCount > 0) {
                partData = new short[partDataCount << 2];
                // Packed records take six bytes each: a signed byte index, 16-bit dx, 16-bit dy
                // and a signed byte of flags.
                if ((formatFlags & 0x400) != 0) {
                    for (int i = 0; i < partDataCount; i++) {
                        partData[i << 2] = data[pos++]; // part image
                        partData[(i << 2) + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        partData[(i << 2) + 2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        partData[(i << 2) + 3] = data[pos++]; // part flags
                    }

                } else {
                    // Unpacked records take four signed bytes per part, one per short, which
                    // limits offsets to -128 to 127.
                    for (int i = 0; i < partData.length; i++) {
                        partData[i] = data[pos++];
                    }

                }
            }
            int partEntryCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (partEntryCount > 0) {
                partCounts = new byte[partEntryCount];
                partStart = new short[partEntryCount];

                // Each record is a count byte, one byte that is skipped, and a 16-bit start index.
                for (int i = 0; i < partEntryCount; i++) {
                    partCounts[i] = data[pos++];
                    pos++;
                    partStart[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }

                // Skips a further four bytes per entry that follow the table and are not kept.
                pos += partEntryCount << 2;
            }
            int groupPartCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (groupPartCount > 0) {
                // Group entries are copied unparsed at five bytes each; getGroupFrame and
                // drawGroupPart decode them when they are read.
                groupData = new byte[groupPartCount * 5];
                System.arraycopy(data, pos, groupData, 0, groupData.length);
                pos += groupData.length;
            }
            int groupEntryCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (groupEntryCount > 0) {
                groupCounts = new byte[groupEntryCount];
                groupStart = new short[groupEntryCount];

                for (int i = 0; i < groupEntryCount; i++) {
                    groupCounts[i] = data[pos++];
                    pos++;
                    groupStart[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }

            }
            // Layers without frames end here, and no palette or pixel section is read.
            if (frameCount <= 0) {
                System.gc();
                return;
            }
            if ((formatFlags & 0x1000000) != 0) {
                short paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                paletteCount = data[pos++] & 0xff;
                paletteSize = data[pos++] & 0xff;
                // A stored 0 means 256, since a single byte cannot hold 256.
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                // Slots beyond paletteCount stay null, and decoders return null when
                // currentPalette points at one of them.
                palettes = new int[16][];

                for (int pal = 0; pal < paletteCount; pal++) {
                    palettes[pal] = new int[paletteSize];
                    // Four bytes form one little-endian 32-bit colour, which is stored unchanged,
                    // with alpha in the top byte.
                    if (paletteFormat == -30584) {
                        int color = 0;
                        for (int i = 0; i < paletteSize; i++) {
                            color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                            if ((color & 0xff000000) != 0xff000000) {
                                hasAlpha = true;
                            }
                            palettes[pal][i] = color;
                        }

                    } else if (paletteFormat == 17476) {
                        // Four bits per channel, each nibble doubled into a byte. For example,
                        // 0xF84C becomes alpha FF, red 88, green 44, blue CC, that is 0xFF8844CC.
                        int color = 0;
                        for (int i = 0; i < paletteSize; i++) {
                            color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                            if ((color & 0xf000) != 0xf000) {
                                hasAlpha = true;
                            }
                            palettes[pal][i] = ((color & 0xf000) << 16) | ((color & 0xf000) << 12) | ((color & 0xf00) << 12) | ((color & 0xf00) << 8) | ((color & 0xf0) << 8) | ((color & 0xf0) << 4) | ((color & 0xf) << 4) | (color & 0xf);
                        }

                    } else if (paletteFormat == 21781) {
                        // The top bit of each entry selects fully opaque or fully transparent. The
                        // three 5-bit channels are shifted into the top of their bytes, so 0x7FFF
                        // becomes 0xF8F8F8 with alpha 0.
                        int color = 0;
                        for (int i = 0; i < paletteSize; i++) {
                            color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                            int alpha = 0xff000000;
                            if ((color & 0x8000) != 32768) {
                                alpha = 0;
                                hasAlpha = true;
                            }
                            palettes[pal][i] = alpha | ((color & 0x7c00) << 9) | ((color & 0x3e0) << 6) | ((color & 0x1f) << 3);
                        }

                    } else if (paletteFormat == 25861) {
                        // Bit fields 5, 6 and 5 wide are shifted into red, green and blue. One
                        // specific stored value is made fully transparent, and every other value
                        // is opaque.
                        int color = 0;
                        for (int i = 0; i < paletteSize; i++) {
                            color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                            int alpha = 0xff000000;
                            if (color == 63519) {
                                alpha = 0;
                                hasAlpha = true;
                            }
                            palettes[pal][i] = alpha | ((color & 0xf800) << 8) | ((color & 0x7e0) << 5) | ((color & 0x1f) << 3);
                        }

                    }
                }

                // The compression type follows the palettes and applies to every frame of the
                // layer.
                compressionType = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (compressionType == 25840) {
                    int bits;
                    indexMask = 1;
                    indexShift = 0;
                    // Finds the bit width of the largest index. For paletteSize 16, bits goes
                    // 15,7,3,1, which gives indexShift 4 and indexMask 15. For 256 it gives 8 and
                    // 255.
                    for (bits = paletteSize - 1; bits != 0; bits >>= 1) {
                        indexMask <<= 1;
                        indexShift++;
                    }

                    indexMask--;
                }
                // Two passes over the frame section: the first sums the sizes so that one buffer
                // can be allocated, and the second copies each frame's bytes to its offset. For
                // example, sizes 10 and 6 give offsets 0 and 10 and a total of 16.
                if (frameCount > 0) {
                    frameOffsets = new int[frameCount];
                    int total = 0;
                    int scan = pos;
                    for (int i = 0; i < frameCount; i++) {
                        // Each frame is preceded by a 16-bit byte count that is not copied.
                        int size = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
                        frameOffsets[i] = total;
                        scan += size;
                        total += size;
                    }

                    pixelData = new byte[total];
                    for (int i = 0; i < frameCount; i++) {
                        int size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        System.arraycopy(data, pos, pixelData, frameOffsets[i], size);
                        pos += size;
                    }

                }
            }
            // The embedded image's bytes are copied unparsed. The palette records after them are
            // kept raw for buildImages rather than being turned into palettes.
            if ((formatFlags & 0x20000000) != 0) {
                int imageSize = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                pixelData = new byte[imageSize];
                System.arraycopy(data, pos, pixelData, 0, imageSize);
                int palettePos = pos + imageSize;
                paletteCount = data[palettePos++] & 0xff;
                paletteSize = data[palettePos++] & 0xff;
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                // A colour block of three bytes per entry plus four, then a transparency block of
                // one byte per entry plus four. With 16 entries that is 52 + 20 = 72 bytes per
                // palette.
                int recordSize = paletteSize * 3 + 4 + paletteSize + 4;
                paletteRecords = new byte[paletteCount * recordSize];
                System.arraycopy(data, palettePos, paletteRecords, 0, paletteCount * recordSize);
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Out-of-range indexes at or above paletteCount are ignored, and the current palette is left
     * unchanged.
     */
    void setPalette(int palette) {
        if (palette < paletteCount) {
            currentPalette = palette;
        }
    }

    /**
     * Changes alpha only on entries whose alpha is non-zero, so fully transparent entries stay
     * transparent. Images already built from this palette keep their old pixels.
     */
    void setPaletteAlpha(int palette, int alpha) {
        alpha &= 0xff;
        int last = palettes[palette].length - 1;
        for (int entry = 0; entry <= last; entry++) {
            if ((palettes[palette][entry] & 0xff000000) != 0) {
                palettes[palette][entry] = (alpha << 24) | (palettes[palette][entry] & 0xffffff);
            }
        }

    }

    int getLineSpacing() {
        return lineSpacing;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /**
     * Half the first frame's height, computed with a shift; a 14-pixel frame gives 7.
     */
    void resetLineSpacing() {
        lineSpacing = (frameHeight[0] & 0xFF) >> 1;
    }

    int getFirstFrameHeight() {
        return frameHeight[0] & 0xff;
    }

    int getFirstFrameWidth() {
        return frameWidth[0] & 0xff;
    }

    /**
     * Width of a space: the first frame's width plus the letter spacing stored in part 0's dx.
     */
    int getSpaceAdvance() {
        return (frameWidth[0] & 0xff) + partData[1];
    }

    /**
     * Colour passed to TextRenderer when text is drawn without the sheet. It depends on which
     * ResourceLoader font this instance is and on its current palette, and any other case gives
     * white.
     */
    int getTextColor() {
        if (this == ResourceLoader.mainFont) {
            if (currentPalette == 0) {
                return 0xffffff;
            }
            if (currentPalette == 1) {
                return 0xf8d000;
            }
        } else if (this == ResourceLoader.detailFont) {
            if (currentPalette == 0) {
                return 0xffffff;
            }
            if (currentPalette == 1) {
                return 0x600000;
            }
            if (currentPalette == 2) {
                return 0xf0e800;
            }
            if (currentPalette == 3) {
                return 0x6000;
            }
        }
        return 0xffffff;
    }

    /**
     * Draws text group textIndex from ResourceLoader.textData. It sets the shared range directly,
     * and drawBytes' measuring uses that same range.
     */
    void drawFrameRange(Graphics graphics, int textIndex, int x, int y, int anchor) {
        int start = (textIndex == 0 ? 0 : ResourceLoader.textOffsets[textIndex - 1] & 0xFFFF);
        // The minus one drops the group's final byte, so a group that holds only that byte has
        // length 0 and nothing is drawn.
        int length = ((ResourceLoader.textOffsets[textIndex] & 0xffff) - start) - 1;
        if (length == 0) {
            return;
        } else {
            textStart = start;
        }
        textEnd = start + length;
        drawBytes(graphics, ResourceLoader.textData, x, y, anchor);
        textStart = -1;
        textEnd = -1;
    }

    /**
     * Computes maxLineWidth, textHeight and lineBreaks for the current text range. It only
     * measures and leaves the range as it was.
     */
    void measureText(byte[] text) {
        maxLineWidth = 0;
        int start = (textStart >= 0 ? textStart : 0);
        int end = (textEnd >= 0 ? textEnd : text.length);
        // Language 0 measures with this sheet's letter widths; other languages delegate both
        // measurements to BitmapFont over the same range.
        if (ResourceLoader.languageIndex == 0) {
            int lineWidth = 0;
            int lineCount = 0;
            textHeight = getFirstFrameHeight();

            lineBreaks[0] = 0;

            for (int i = start; i < end; i++) {
                int ch = text[i] & 0xff;
                int letterIdx;

                // Bytes above space are letters. A space adds a fixed advance, a newline closes a
                // line, bytes 1 and 2 are escapes that consume the next byte, and any other
                // control byte is ignored.
                if (ch > ' ') {
                    letterIdx = charIndex[ch] & 0xff;
                } else if (ch == ' ') {
                    lineWidth += getFirstFrameWidth() + partData[1];
                    continue;
                } else if (ch == '\n') {
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    // Records the finished line's width, and zeroes the next slot so that a line
                    // with no letters still measures 0.
                    lineBreaks[lineCount++] = lineWidth;
                    lineWidth = 0;
                    lineBreaks[lineCount] = 0;
                    textHeight += getLineSpacing() + getFirstFrameHeight();
                    continue;
                } else if (ch == 1) {
                    i++; // just skip it
                    continue;
                } else if (ch == 2) {
                    i++;
                    letterIdx = text[i];
                } else {
                    continue;
                }
                int part = partData[letterIdx << 2] & 0xff;

                // A letter's advance is its frame width, plus its own dx, plus the shared spacing
                // in part 0's dx. With width 6, dx 0 and spacing 1, three letters measure 21.
                lineWidth += (frameWidth[part] & 0xff) + partData[(letterIdx << 2) + 1] + partData[1];
            }

            if (lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
            lineBreaks[lineCount] = lineWidth;
            // Drops the spacing after the last letter, so the three-letter example reports 20; the
            // per-line widths in lineBreaks keep it.
            if (maxLineWidth > 0) {
                maxLineWidth -= partData[1];
            }
        } else {
            textHeight = BitmapFont.fontHeight;
            maxLineWidth = BitmapFont.stringWidth(new String(text, start, end - start));
        }
    }

    /**
     * Returns a copy of text in which each chosen break byte is replaced by '\n', wrapping the
     * text to maxWidth. Only language 0 rewrites the bytes; other languages only count the lines.
     */
    byte[] wrapText(byte[] text, int maxWidth) {
        int end = text.length;
        int h = 0;
        byte[] modifiedText = new byte[end];
        System.arraycopy(text, 0, modifiedText, 0, end);
        int numLines = 0;
        int position = 0;
        while (position < end) {
            // findLineBreak returns the index of the space or newline to break at, or text.length
            // once the remaining text fits.
            h = findLineBreak(text, position, maxWidth);
            if (h < end) {
                if (ResourceLoader.languageIndex == 0) {
                    modifiedText[h] = '\n';
                }
                numLines++;
            }
            position = h + 1;
        }

        // Lines are the breaks plus one; two breaks with spacing 2 and height 12 give a height of
        // 3 * 14 = 42.
        textHeight = (numLines + 1) * (getLineSpacing() + getFirstFrameHeight());

        return modifiedText;
    }

    void drawWrapped(Graphics graphics, byte text[], int x, int y, int anchor) {
        drawWrappedLines(graphics, text, x, y, anchor, 0, text.length);
    }

    /**
     * Splits text[start, end) at newlines and draws each line through drawBytes, one line height
     * apart. It leaves textHeight set to the total height and the text range reset.
     */
    void drawWrappedLines(Graphics graphics, byte[] text, int x, int y, int anchor, int start, int end) {
        if (ResourceLoader.languageIndex == 0) {
            int[] lineStarts = new int[100];
            // Fixed storage for at most 99 lines, because splitLines also writes the sentinel
            // positions.
            int lineCount = splitLines(text, start, end, '\n', lineStarts);
            int lineHeight = getLineSpacing() + (frameHeight[0] & 0xff);

            // Moves the first line up so that the whole block sits on y. Each drawBytes call then
            // applies the same anchor to its own single line.
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= lineHeight * (lineCount - 1);
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= (lineHeight * (lineCount - 1)) >> 1;
            }

            for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                // Line i runs from just after delimiter position i up to position i + 1.
                setTextRange(lineStarts[lineIndex] + 1, lineStarts[lineIndex + 1]);
                drawBytes(graphics, text, x, y + lineIndex * lineHeight, anchor);
            }

            textHeight = lineHeight * lineCount;
            setTextRange(-1, -1);
        } else {
            // Non-zero languages draw through TextRenderer with the sheet's approximate text
            // colour.
            drawWrappedLinesEx(graphics, text, x, y, anchor, start, end, 8192, getTextColor());
        }
    }

    /**
     * Same line layout as drawWrappedLines, but each line is decoded as UTF-8 and drawn by
     * TextRenderer with the given flags and colour. Line height comes from BitmapFont.
     */
    void drawWrappedLinesEx(Graphics graphics, byte[] text, int x, int y, int anchor,
                            int start, int end, int flags, int color) {
        int[] lineStarts = new int[100];
        int lineCount = splitLines(text, start, end, '\n', lineStarts);
        int lineHeight = getLineSpacing() + BitmapFont.fontHeight;

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (lineHeight * (lineCount - 1)) >> 1;
        }

        for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
            setTextRange(lineStarts[lineIndex] + 1, lineStarts[lineIndex + 1]);
            try {
                // If a line cannot be decoded or drawn, the exception is swallowed and only that
                // line is missing.
                String lineText = new String(text, textStart, textEnd - textStart, "UTF-8");
                TextRenderer.drawString(graphics, lineText, x, y + lineIndex * lineHeight, anchor, flags, color);
            } catch (Exception ex) {
            }
        }

        textHeight = lineHeight * lineCount;
        setTextRange(-1, -1);
    }

    /**
     * Fills positions with start - 1, each delimiter index, and end, and returns the number of
     * lines. For example, "ab\ncd" from 0 to 5 gives {-1, 2, 5} and returns 2.
     */
    static int splitLines(byte[] text, int start, int end, char delimiter, int[] positions) {
        int count = 0;
        positions[0] = start - 1;
        for (int i = start; i < end; i++) {
            if (text[i] == delimiter) {
                positions[++count] = i;
            }
        }

        positions[++count] = end;
        return count;
    }

    /**
     * useSheet chooses the sheet glyphs or TextRenderer. The TextRenderer path takes its colour
     * from getTextColor rather than from the color argument.
     */
    void drawStringOption(Graphics graphics, String text, int x, int y, int anchor, int color, boolean useSheet) {
        if (useSheet) {
            drawString(graphics, text, x, y, anchor);
        } else {
            TextRenderer.drawString(graphics, text, x, y, anchor, 8192, getTextColor());
        }
    }

    /**
     * Same choice as drawStringOption, but for byte text; the TextRenderer path decodes the bytes
     * as UTF-8 first.
     */
    void drawBytesOption(Graphics graphics, byte[] text, int x, int y, int anchor, int color, boolean useSheet) {
        if (useSheet) {
            drawBytes(graphics, text, x, y, anchor);
        } else {
            TextRenderer.drawString(graphics, TextRenderer.decodeUtf8(text), x, y, anchor, 8192, getTextColor());
        }
    }

    /**
     * Draws the UTF-8 bytes of text, so each byte of a multi-byte character is looked up in
     * charIndex separately. Encoding failures draw nothing.
     */
    void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        try {
            drawBytes(graphics, text.getBytes("UTF-8"), x, y, anchor);
        }
        catch (Exception ex) {
        }
    }

    // Anchor manipulation operates on lines delimited by the linebreaks
    void drawBytes(Graphics graphics, byte[] data, int x, int y, int anchor) {
        // This width tracks the pen position while drawing, so unlike measureText it includes the
        // spacing after the last letter.
        maxLineWidth = 0;

        // Part 0's dy acts as a baseline shift for every glyph.
        y -= partData[2];
        // lineBreaks is only read when RIGHT or HCENTER is set, and those cases measure first, so
        // stale widths from another call are never used.
        if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            measureText(data);
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= (textHeight >> 1);
            }
        }
        int lineBreakIndex = 0;
        int drawX = x;
        // Right and centre anchors shift each line by its own width from lineBreaks, taking
        // entries in order as lines are reached.
        if ((anchor & Graphics.RIGHT) != 0) {
            drawX -= lineBreaks[lineBreakIndex++];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            drawX -= lineBreaks[lineBreakIndex++] >> 1;
        }

        int drawY = y;
        // Saves the palette so that escapes inside the text cannot change the palette left in
        // effect for later drawing.
        paletteBeforeText = currentPalette;
        int start = (textStart >= 0 ? textStart : 0);
        int end = (textEnd >= 0 ? textEnd : data.length);
        for (int i = start; i < end; i++) {
            int ch = data[i] & 0xff;
            int letterIdx;

            if (ch > ' ') {
                letterIdx = charIndex[ch] & 0xff;
            } else if (ch == ' ') {
                drawX += getFirstFrameWidth() + partData[1];
                continue;
            } else if (ch == '\n') {
                drawX = x;
                if ((anchor & Graphics.RIGHT) != 0) {
                    drawX -= lineBreaks[lineBreakIndex++];
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    drawX -= lineBreaks[lineBreakIndex++] >> 1;
                }
                drawY += getLineSpacing() + getFirstFrameHeight();
                continue;
            } else if (ch == 1) {
                // palette switch; 0xff restores the palette in use before the text
                i++;
                // The argument is a signed byte, so 0xff reads as -1 and passes this test. The
                // restore check below then overrides it, which is why these two checks must stay
                // in this order.
                if (data[i] < paletteCount) {
                    currentPalette = data[i];
                }
                if ((data[i] & 0xff) == 0xff) {
                    currentPalette = paletteBeforeText;
                }
                continue;
            } else if (ch == 2) {
                i++;
                letterIdx = data[i];
            } else {
                continue;
            }

            int part = partData[letterIdx << 2] & 0xff;
            // Letters are parts of entry 0 and are drawn without flipping, with the part's own dx
            // and dy applied by drawPart.
            drawPart(graphics, 0, letterIdx, drawX, drawY, 0);

            drawX += (frameWidth[part] & 0xff) + partData[(letterIdx << 2) + 1] + partData[1];
            if (maxLineWidth < drawX - x) {
                maxLineWidth = drawX - x;
            }

        }
        if (maxLineWidth < drawX - x) {
            maxLineWidth = drawX - x;
        }
        // Restores the palette in use before the text, even if escapes changed it.
        currentPalette = paletteBeforeText;
    }

    /**
     * Scans text from start and returns the index at which to break so that the line stays under
     * maxWidth. It alternates between measuring a word up to the next space and adding the width
     * of the following spaces. It returns the end of the text or a newline when everything fits,
     * and otherwise the last space reached before the width ran out.
     */
    int findLineBreak(byte[] text, int start, int maxWidth) {
        int blockEnd = start;
        int end = text.length;
        boolean findSpace = true;
        int textWidth = 0;
        int endOfLine = blockEnd;
        int blockStart = blockEnd;
        int chr = 0;
        while (textWidth < maxWidth) {
            if (blockEnd < end) {
                chr = text[blockEnd] & 0xFF;
            }
            if (blockEnd != end && chr != '\n') {
                if (findSpace) {
                    // a space before '-', '!' or '?' does not end a word
                    if (chr == ' ' && (blockEnd >= end - 1 || text[blockEnd + 1] != '-'
                            && text[blockEnd + 1] != '!' && text[blockEnd + 1] != '?')) {
                        // Measures the finished word. measureText overwrites the shared
                        // measurement fields, so callers of this method cannot rely on them
                        // afterwards.
                        setTextRange(blockStart, blockEnd);
                        measureText(text);
                        setTextRange(-1, -1);
                        textWidth += maxLineWidth;
                        // When the word pushes past the limit, the break goes at the previous
                        // space; if this is the first word, that is start itself.
                        if (textWidth >= maxWidth) {
                            return endOfLine;
                        }
                        // This space becomes the fallback break point, and the scan switches to
                        // counting spaces.
                        endOfLine = blockEnd;
                        findSpace = false;
                        continue;
                    }
                    blockEnd++;
                    continue;
                }
                // Each space between words adds the first frame's width, without the letter
                // spacing.
                if (chr == ' ') {
                    textWidth += getFirstFrameWidth();
                    blockEnd++;
                    continue;
                }
                // The first non-space byte after a gap starts a new word; the loop re-reads it in
                // word mode.
                blockStart = blockEnd;
                findSpace = true;
                continue;
            }
            // At the end of the text or at a newline, a word still being scanned is measured
            // before the final fit check.
            if (findSpace) {
                setTextRange(blockStart, blockEnd);
                measureText(text);
                setTextRange(-1, -1);
                textWidth += maxLineWidth;
            }
            // If the tail fits, the break is the newline or the end index; otherwise it falls back
            // to the last space.
            if (textWidth < maxWidth) {
                return blockEnd;
            }
            return endOfLine;
        }

        return endOfLine;
    }

    /**
     * Draws one frame with its top-left corner at x, y, applying flip bits 0 to 2 as horizontal,
     * vertical and rotate. It does nothing for zero-sized frames or frames wholly outside the
     * clip.
     */
    void drawFrame(Graphics graphics, int frame, int x, int y, int flip) {
        int frameW;
        int frameH;

        if (mode == 0) {
            frameW = frameWidth[frame] & 0xffff;
            frameH = frameHeight[frame] & 0xffff;
        } else {
            frameW = scaledWidths[frame] & 0xffff;
            frameH = scaledHeights[frame] & 0xffff;
        }

        if (frameW <= 0 || frameH <= 0) {
            return;
        }
        int graphX = graphics.getClipX();
        int graphY = graphics.getClipY();
        int graphWidth = graphics.getClipWidth();
        int graphHeight = graphics.getClipHeight();

        // Cheap rejection against the clip rectangle before any image is built or decoded.
        if (((x + frameW) < graphX) || ((y + frameH) < graphY) || (x >= (graphX + graphWidth)) || (y >= (graphY + graphHeight))) {
            return;
        }
        Image image = null;

        // Sheet mode draws a region of the single image, which is built for the current palette
        // the first time it is needed.
        if ((formatFlags & 0x20000000) != 0) {
            if (imageCache == null || imageCache[currentPalette] == null) {
                buildImages(currentPalette, 0, 0, 0);
            }

            graphics.drawRegion(imageCache[currentPalette][0], srcX[frame] & 0xffff, srcY[frame] & 0xffff, frameW, frameH, transformTable[flip & 7], x, y, 0);
        } else if ((formatFlags & 0x1000000) != 0) {
            // Paletted mode uses the cached image for the current palette and frame when there is
            // one; otherwise it decodes the frame on every call.
            image = (imageCache == null || imageCache[currentPalette] == null ? null : imageCache[currentPalette][frame]);
            if (image == null) {
                // The decoded pixels live in the shared pixelBuffer, and decodeFrame does not flip
                // them; the flip reaches the screen only through drawRegion on the cached-image
                // path.
                int[] pixels = decodeFrame(frame, flip);
                if (pixels == null) {
                    return;
                }
                int w;
                int h;
                if (mode == 0) {
                    w = frameWidth[frame] & 0xffff;
                    h = frameHeight[frame] & 0xffff;
                } else {
                    w = scaledWidths[frame] & 0xffff;
                    h = scaledHeights[frame] & 0xffff;
                }

                int ox = 0;
                int oy = 0;
                int ow = w;
                int oh = h;

                // clip against the top-left screen edge
                if (x < 0) {
                    // For example, x = -5 with a width of 20 skips 5 source columns, draws 15 and
                    // places them at x = 0.
                    ow += x;
                    ox = -x;
                    x = 0;
                }
                if (y < 0) {
                    oh += y;
                    oy = -y;
                    y = 0;
                }
                if (ow <= 0 || oh <= 0) {
                    return;
                }

                // The offset oy * w + ox with a scan length of w starts the copy at the first
                // visible source pixel.
                graphics.drawRGB(pixels, oy * w + ox, w, x, y, ow, oh, true);
            } else {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transformTable[flip & 7], x, y, 0);
            }
        }
    }

    /**
     * Draws text group textIndex either from the sheet or as a TextRenderer string coloured by
     * getTextColor.
     */
    void drawOption(Graphics graphics, int textIndex, int x, int y, int anchor, int color, boolean useSheet) {
        if (useSheet) {
            drawFrameRange(graphics, textIndex, x, y, anchor);
        } else {
            TextRenderer.drawString(graphics, TextRenderer.getString(textIndex), x, y, anchor, 8192, getTextColor());
        }
    }

    /**
     * Unions the rectangles of the entry's parts and shifts the result to originX and originY by
     * width and ascent, mirroring horizontally when mirror bit 0 is set and vertically when bit 1
     * is set. With all arguments 0 and parts at -3..5 and 2..10, out ends as {-3, ?, 10, ?}.
     */
    void computeBounds(int[] out, int frame, int originX, int originY, int mirror, int width, int ascent) {
        int minX = 0;
        int minY = 0;
        int maxRight = 0;
        int maxBottom = 0;
        int partCount = partCounts[frame] & 0xFF;

        for (int part = 0; part < partCount; part++) {
            computePartBounds(out, frame, part, originX, originY, mirror, width, ascent);
            if (out[0] < minX) {
                minX = out[0];
            }
            if (out[1] < minY) {
                minY = out[1];
            }
            // maxRight and maxBottom are extents measured from the running minimum, so out[2] and
            // out[3] become minimum plus extent.
            if (out[2] > minX + maxRight) {
                maxRight = out[2] - minX;
            }
            if (out[3] > minY + maxBottom) {
                maxBottom = out[3] - minY;
            }
        }

        int anchorX;
        // When mirrored, the shift accounts for the far edge of the union, so the box flips about
        // the origin.
        if ((mirror & 1) != 0) {
            anchorX = width + (minX + maxRight);
        } else {
            anchorX = width - minX;
        }

        int anchorY;
        if ((mirror & 2) != 0) {
            anchorY = ascent + (minY + maxBottom);
        } else {
            anchorY = ascent - minY;
        }
        out[0] = originX - anchorX;
        out[1] = originY - anchorY;
        out[2] = out[0] + maxRight;
        out[3] = out[1] + maxBottom;
    }

    /**
     * Writes one part's rectangle relative to the entry origin from its dx, dy and mode-dependent
     * size; the origin, mirror, width and ascent arguments do not change it.
     */
    void computePartBounds(int[] out, int frame, int part, int originX, int originY, int mirror, int width, int ascent) {
        out[0] = getPartDx(frame, part);
        out[1] = getPartDy(frame, part);
        out[2] = out[0] + getPartWidth(frame, part);
        out[3] = out[1] + getPartHeight(frame, part);
    }

    /**
     * Draws every part of part entry frame at x, y, passing the same flip to each.
     */
    void drawGroup(Graphics graphics, int frame, int x, int y, int xFlip) {
        int partCount = partCounts[frame] & 0xFF;
        for (int part = 0; part < partCount; part++) {
            drawPart(graphics, frame, part, x, y, xFlip);
        }
    }

    /**
     * Reads one five-byte group entry, moves the origin by its signed dx and dy (negated under the
     * matching flip bit) and draws the referenced entry.
     */
    void drawGroupPart(Graphics graphics, int group, int part, int x, int y, int xFlip) {
        int offset = (groupStart[group] + part) * 5;
        int groupFrame = groupData[offset] & 0xFF;
        int adjustedX;
        if ((xFlip & 1) != 0) {
            adjustedX = x - groupData[(offset += 2)];
        } else {
            adjustedX = x + groupData[(offset += 2)];
        }
        offset++;

        int adjustedY;
        if ((xFlip & 2) != 0) {
            adjustedY = y - groupData[(offset)];
        } else {
            adjustedY = y + groupData[(offset)];
        }
        offset++;
        // The entry's low four flag bits toggle the flip that was passed in.
        drawGroup(graphics, groupFrame, adjustedX, adjustedY, xFlip ^ (groupData[offset] & 0xF));
    }

    /**
     * Decodes a frame at its loaded size into dest as RGB, or as RGBA when withAlpha is set, with
     * bytes ordered R, G, B, A. It silently does nothing when there is no pixel data, dest is
     * null, the palette slot is empty or the output would exceed 0x8000 bytes.
     */
    void decodeFrameToBytes(byte[] dest, int frame, boolean withAlpha, boolean flag1) {
        if (pixelData != null && frameOffsets != null) {
            int w = frameWidth[frame] & 0xFFFF;
            int h = frameHeight[frame] & 0xFFFF;
            if (dest == null) {
                return;
            }
            byte[] data = pixelData;
            int pos = frameOffsets[frame];
            int count = 0;
            int pixelCount = w * h;
            int bytesPerPixel;
            if (withAlpha) {
                bytesPerPixel = 4;
            } else {
                bytesPerPixel = 3;
            }
            // For example, 96 by 96 RGB is 27648 bytes and decodes, while 100 by 100 RGBA is 40000
            // bytes and is skipped.
            if (pixelCount * bytesPerPixel > 0x8000) {
                return;
            }
            int palette[] = palettes[currentPalette];
            if (palette == null) {
                return;
            }
            if (compressionType == 25840) {
                while (count < pixelCount) {
                    int token = data[pos++] & 0xff;
                    int color = palette[token & indexMask];
                    // `rep-- >= 0` runs one more time than the stored repeat count. With
                    // indexShift 4, token 0x3A paints palette entry 10 four times.
                    for (int rep = token >> indexShift; rep-- >= 0; ) {
                        int o = count * bytesPerPixel;
                        dest[o + 0] = (byte) ((color >> 16) & 0xff);
                        dest[o + 1] = (byte) ((color >> 8) & 0xff);
                        dest[o + 2] = (byte) (color & 0xff);
                        if (bytesPerPixel == 4) {
                            dest[o + 3] = (byte) ((color >> 24) & 0xff);
                        }
                        count++;
                    }

                }
            } else if (compressionType == 10225) {
                while (count < pixelCount) {
                    int token = data[pos++] & 0xff;
                    // Tokens above 127 are a run of token - 128 pixels in the colour of the
                    // following byte; smaller tokens are a single pixel whose palette index is the
                    // token itself.
                    if (token > 127) {
                        int color = palette[data[pos++] & 0xff];
                        for (int rep = token - 128; rep-- > 0; ) {
                            int o = count * bytesPerPixel;
                            dest[o + 0] = (byte) ((color >> 16) & 0xff);
                            dest[o + 1] = (byte) ((color >> 8) & 0xff);
                            dest[o + 2] = (byte) (color & 0xff);
                            if (bytesPerPixel == 4) {
                                dest[o + 3] = (byte) ((color >> 24) & 0xff);
                            }
                            count++;
                        }

                    } else {
                        int o = count * bytesPerPixel;
                        dest[o + 0] = (byte) ((palette[token] >> 16) & 0xff);
                        dest[o + 1] = (byte) ((palette[token] >> 8) & 0xff);
                        dest[o + 2] = (byte) (palette[token] & 0xff);
                        if (bytesPerPixel == 4) {
                            dest[o + 3] = (byte) ((palette[token] >> 24) & 0xff);
                        }
                        count++;
                    }
                }
            } else if (compressionType == 22258) {
                // Tokens above 127 are followed by token - 128 literal indexes; smaller tokens
                // repeat the one following index token times.
                while (count < pixelCount) {
                    int token = data[pos++] & 0xff;
                    if (token > 127) {
                        for (int rep = token - 128; rep-- > 0; ) {
                            int color = palette[data[pos++] & 0xff];
                            int o = count * bytesPerPixel;
                            dest[o + 0] = (byte) ((color >> 16) & 0xff);
                            dest[o + 1] = (byte) ((color >> 8) & 0xff);
                            dest[o + 2] = (byte) (color & 0xff);
                            if (bytesPerPixel == 4) {
                                dest[o + 3] = (byte) ((color >> 24) & 0xff);
                            }
                            count++;
                        }

                    } else {
                        int color = palette[data[pos++] & 0xff];
                        for (int rep = token; rep-- > 0; ) {
                            int o = count * bytesPerPixel;
                            dest[o + 0] = (byte) ((color >> 16) & 0xff);
                            dest[o + 1] = (byte) ((color >> 8) & 0xff);
                            dest[o + 2] = (byte) (color & 0xff);
                            if (bytesPerPixel == 4) {
                                dest[o + 3] = (byte) ((color >> 24) & 0xff);
                            }
                            count++;
                        }

                    }
                }
            } else if (compressionType == 5632) {
                // Two 4-bit pixels per byte, the high nibble first; the shift works out to 4 -
                // k*4.
                while (count < pixelCount) {
                    for (int k = 0; k < 2; k++) {
                        int o = count * bytesPerPixel;
                        int color = palette[(data[pos] >> 4 - k * 4) & 0xf];
                        dest[o + 0] = (byte) ((color >> 16) & 0xff);
                        dest[o + 1] = (byte) ((color >> 8) & 0xff);
                        dest[o + 2] = (byte) (color & 0xff);
                        if (bytesPerPixel == 4) {
                            dest[o + 3] = (byte) ((color >> 24) & 0xff);
                        }
                        count++;
                    }
                    pos++;
                }

            } else if (compressionType == 1024) {
                // Four 2-bit pixels per byte, taken from the most significant bits first.
                while (count < pixelCount) {
                    for (int k = 0; k < 4; k++) {
                        int o = count * bytesPerPixel;
                        int color = palette[(data[pos] >> 6 - k * 2) & 3];
                        dest[o + 0] = (byte) ((color >> 16) & 0xff);
                        dest[o + 1] = (byte) ((color >> 8) & 0xff);
                        dest[o + 2] = (byte) (color & 0xff);
                        if (bytesPerPixel == 4) {
                            dest[o + 3] = (byte) ((color >> 24) & 0xff);
                        }
                        count++;
                    }
                    pos++;
                }
            } else if (compressionType == 22018) {
                // One palette index byte per pixel.
                for (; count < pixelCount; count++) {
                    int color = palette[data[pos++] & 0xff];
                    int o = count * bytesPerPixel;
                    dest[o + 0] = (byte) ((color >> 16) & 0xff);
                    dest[o + 1] = (byte) ((color >> 8) & 0xff);
                    dest[o + 2] = (byte) (color & 0xff);
                    if (bytesPerPixel == 4) {
                        dest[o + 3] = (byte) ((color >> 24) & 0xff);
                    }
                }

            }
        }
    }

    /**
     * Decodes a frame into ARGB pixels in pixelBuffer and returns that shared array, which the
     * next decode overwrites. It returns null when there is no pixel data or the palette slot is
     * empty.
     */
    int[] decodeFrame(int frame, int flip) {
        if (pixelData == null || frameOffsets == null) {
            return null;
        }
        int w = frameWidth[frame] & 0xffff;
        int h = frameHeight[frame] & 0xffff;

        // frames whose scaled size differs go through the resampling path
        if (mode != 0 && (scaledWidths[frame] != w || scaledHeights[frame] != h)) {
            return decodeFrameIndexed(frame, flip);
        }

        byte[] data = pixelData;
        int i = frameOffsets[frame];
        int count = 0;
        int pixelCount = w * h;
        // Packed formats always write whole bytes, so a frame whose pixel count is not a multiple
        // of the pixels per byte writes a few entries past w * h.
        int[] out = pixelBuffer;

        int rep;
        int[] palette = palettes[currentPalette];
        if (palette == null) {
            return null;
        }
        if (compressionType == 25840) {
            while (count < pixelCount) {
                int token = data[i++] & 0xff;
                int colorIndex = palette[token & indexMask];
                // Same run rule as in decodeFrameToBytes: the stored repeat count plus one pixels.
                for (rep = token >> indexShift; rep-- >= 0; )
                    out[count++] = colorIndex;

            }
        } else if (compressionType == 10225) {
            while (count < pixelCount) {
                int token = data[i++] & 0xff;
                if (token > 127) {
                    int colorIndex = palette[data[i++] & 0xff];
                    for (rep = token - 128; rep-- > 0; )
                        out[count++] = colorIndex;

                } else {
                    out[count++] = palette[token];
                }
            }
        } else if (compressionType == 22258) {
            while (count < pixelCount) {
                int token = data[i++] & 0xff;
                if (token > 127) {
                    for (rep = token - 128; rep-- > 0; ) {
                        out[count++] = palette[data[i++] & 0xff];
                    }

                } else {
                    int color = palette[data[i++] & 0xff];
                    for (rep = token; rep-- > 0; )
                        out[count++] = color;

                }
            }
        } else if (compressionType == 5632) {
            while (count < pixelCount) {
                for (rep = 0; rep < 2; rep++)
                    out[count++] = palette[(data[i] >> 4 - rep * 4) & 0xf];

                i++;
            }
        } else if (compressionType == 1024) {
            while (count < pixelCount) {
                for (rep = 0; rep < 4; rep++)
                    out[count++] = palette[(data[i] >> 6 - rep * 2) & 3];

                i++;
            }
        } else if (compressionType == 512) {
            while (count < pixelCount) {
                for (rep = 0; rep < 8; rep++)
                    out[count++] = palette[(data[i] >> 7 - rep) & 1];

                i++;
            }
        } else if (compressionType == 22018) {
            for (; count < pixelCount; count++) {
                out[count] = palette[data[i++] & 0xff];
            }
        }
        return out;
    }

    /**
     * Expands a frame to one palette index byte per pixel in ResourceLoader.packedBuffer and then
     * resamples it to the frame's scaled size. Only the byte-oriented formats are handled, and the
     * others return null.
     */
    int[] decodeFrameIndexed(int frame, int flip) {
        if (pixelData == null || frameOffsets == null) {
            return null;
        }
        int w = frameWidth[frame] & 0xffff;
        int h = frameHeight[frame] & 0xffff;

        byte[] data = pixelData;
        int i = frameOffsets[frame];
        int count = 0;
        int pixelCount = w * h;
        int rep;
        // The shared index buffer must hold w * h bytes for the largest frame that goes through
        // this path.
        byte[] indices = ResourceLoader.packedBuffer;
        int[] palette = palettes[currentPalette];
        if (palette == null) {
            return null;
        }
        if (compressionType == 25840) {
            while (count < pixelCount) {
                int token = data[i++] & 0xff;
                int colorIndex = palette[token & indexMask];
                colorIndex = token & indexMask;
                for (rep = token >> indexShift; rep-- >= 0; ) {
                    indices[count++] = (byte) colorIndex;
                }
            }
        } else if (compressionType == 10225) {
            while (count < pixelCount) {
                int token = data[i++] & 0xff;
                if (token > 127) {
                    int value = data[i++] & 0xff;
                    int colorIndex = palette[value];
                    for (rep = token - 128; rep-- > 0; )
                        indices[count++] = (byte) value;

                } else {
                    indices[count++] = (byte) token;
                }
            }
        } else if (compressionType == 22258) {
            while (count < pixelCount) {
                int token = data[i++] & 0xff;
                if (token > 127) {
                    for (rep = token - 128; rep-- > 0; ) {
                        indices[count++] = data[i++];
                        int color = palette[data[i - 1] & 0xff];
                    }
                } else {
                    int color = palette[data[i++] & 0xff];
                    for (rep = token; rep-- > 0; )
                        indices[count++] = data[i - 1];

                }
            }
        } else if (compressionType == 22018) {
            // Uncompressed indexes need no expansion and are copied directly.
            System.arraycopy(data, i, indices, 0, pixelCount);
        } else {
            return null;
        }
        Graphics target = null;


        // Mode 2 renders into the image that buildImages created for this palette and frame, so
        // that image must already exist.
        if (mode == 2) {
            target = imageCache[currentPalette][frame].getGraphics();
        }
        return scalePixels(indices, palette, w, h, scaledWidths[frame], scaledHeights[frame], target);
    }

    /**
     * Resamples w-by-h palette indexes to sw by sh using 16.16 fixed-point steps. Modes other than
     * 2 fill pixelBuffer with the whole image and return it. Mode 2 fills the buffer in bands of
     * rows, draws each band into target and returns null.
     */
    int[] scalePixels(byte[] indices, int[] palette, int w, int h, int sw, int sh, Graphics target) {
        int maxWh = sh;
        if (mode == 2) {
            // In mode 2, the band height is as many rows as pixelBuffer holds at width w.
            maxWh = pixelBuffer.length / w;
        }

        int count = 0;
        int rowCount = 0;
        // For example, w = 10 and sw = 20 give a step of 32768, that is 0.5, so output column 7
        // samples source column 3 with a weight of half.
        int scaleW = (w << 16) / sw;
        int scaleH = (h << 16) / sh;

        if (smoothScaling) {
            for (int y = 0; y < sh; y++) {
                int sy0 = y * scaleH >> 16;
                int sy1 = sy0 + 1;
                if (sy1 >= h) {
                    sy1 = sy0;
                }

                // The fractional part, 0 to 65535, of the source row position, used to blend the
                // top and bottom rows.
                int yWeight = y * scaleH - (sy0 << 16);
                int topRowOffset = sy0 * w;
                int bottomRowOffset = sy1 * w;
                for (int x = 0; x < sw; x++) {
                    int sx0 = x * scaleW >> 16;
                    int sx1 = sx0 + 1;
                    if (sx1 >= w) {
                        sx1 = sx0;
                    }

                    int xWeight = (x * scaleW) - (sx0 << 16);
                    int c0 = palette[indices[sx0 + topRowOffset] & 255];
                    int c1 = palette[indices[sx1 + topRowOffset] & 255];
                    int c2 = palette[indices[sx0 + bottomRowOffset] & 255];
                    int c3 = palette[indices[sx1 + bottomRowOffset] & 255];
                    int a0, r0, g0, b0, a1, r1, g1, b1, a2, r2, g2, b2, a3, r3, g3, b3;
                    a0 = (c0 >> 24) & 0xFF;
                    a1 = (c1 >> 24) & 0xFF;
                    a2 = (c2 >> 24) & 0xFF;
                    a3 = (c3 >> 24) & 0xFF;
                    // Colour channels from corners that are not fully opaque are replaced by
                    // black. Their original alpha was already captured, so alpha still blends from
                    // the real values.
                    if (a0 < 255) {
                        c0 = 0xFF000000;
                    }
                    if (a1 < 255) {
                        c1 = 0xFF000000;
                    }
                    if (a2 < 255) {
                        c2 = 0xFF000000;
                    }
                    if (a3 < 255) {
                        c3 = 0xFF000000;
                    }

                    b0 = c0 & 0xFF;
                    g0 = (c0 >> 8) & 0xFF;
                    r0 = (c0 >> 16) & 0xFF;
                    b1 = c1 & 0xFF;
                    g1 = (c1 >> 8) & 0xFF;
                    r1 = (c1 >> 16) & 0xFF;
                    b2 = c2 & 0xFF;
                    g2 = (c2 >> 8) & 0xFF;
                    r2 = (c2 >> 16) & 0xFF;
                    b3 = c3 & 0xFF;
                    g3 = (c3 >> 8) & 0xFF;
                    r3 = (c3 >> 16) & 0xFF;

                    int aia = (a0 + (((a1 - a0) * xWeight) >> 16));
                    int aib = (a2 + (((a3 - a2) * xWeight) >> 16));
                    int ai = (aia + (((aib - aia) * yWeight) >> 16));
                    // The blended alpha is forced to 0 or 255, so scaled pixels are either opaque
                    // or fully transparent.
                    if ((ai & 0xFF) > 0x7F) {
                        ai = 0xff;
                    } else {
                        ai = 0x00;
                    }

                    int bia = (b0 + (((b1 - b0) * xWeight) >> 16));
                    int bib = (b2 + (((b3 - b2) * xWeight) >> 16));
                    int bi = (bia + (((bib - bia) * yWeight) >> 16)) & 0xFF;

                    int gia = (g0 + (((g1 - g0) * xWeight) >> 16));
                    int gib = (g2 + (((g3 - g2) * xWeight) >> 16));
                    int gi = (gia + (((gib - gia) * yWeight) >> 16)) & 0xFF;

                    int ria = (r0 + (((r1 - r0) * xWeight) >> 16));
                    int rib = (r2 + (((r3 - r2) * xWeight) >> 16));
                    int ri = (ria + (((rib - ria) * yWeight) >> 16)) & 0xFF;

                    pixelBuffer[x + count] = (ai << 24) | (ri << 16) | (gi << 8) | bi;
                }
                count += sw;
                // flush a full band of rows (or the last row) into the target image
                if ((count < maxWh * sw) && (y != sh - 1)) {
                    continue;
                }
                // A full band, or the final row, is flushed into the target image, and the buffer
                // is then refilled from its start.
                if (mode == 2) {
                    target.drawRGB(pixelBuffer, 0, sw, 0, rowCount * maxWh, sw, maxWh, true);
                }
                rowCount++;
                count = 0;
            }
        } else {
            for (int y = 0; y < sh; y++) {
                // Nearest sampling: each output pixel takes the palette colour of the source index
                // under it.
                int rowOffset = (y * scaleH >> 16) * w;

                for (int x = 0; x < sw; x++) {
                    int index = indices[(x * scaleW >> 16) + rowOffset] & 0xFF;
                    pixelBuffer[x + count] = palette[index];
                }

                count += sw;
                if ((count < maxWh * sw) && (y != sh - 1)) {
                    continue;
                }
                if (mode == 2) {
                    target.drawRGB(pixelBuffer, 0, sw, 0, rowCount * maxWh, sw, maxWh, true);
                }
                rowCount++;
                count = 0;
            }
        }

        if (mode == 2) {
            return null;
        }
        return pixelBuffer;
    }

    /**
     * Builds cached images for palette pal over frames start to end inclusive, where -1 means the
     * last frame. With activePal >= 0, paletted mode reuses that palette's images instead of
     * decoding.
     */
    void buildImages(int pal, int start, int end, int activePal) {
        if (frameCount == 0) {
            return;
        }
        if (end == -1) {
            end = frameCount - 1;
        }
        if (imageCache == null) {
            // The cache is sized by paletteCount, so pal must be below it.
            imageCache = new Image[paletteCount][];
        }
        if ((formatFlags & 0x1000000) != 0) {
            if (imageCache[pal] == null) {
                imageCache[pal] = new Image[frameCount];
            }
            if (activePal >= 0) {
                for (int i = start; i <= end; i++) {
                    imageCache[pal][i] = imageCache[activePal][i];
                }

            } else {
                // Decoding reads currentPalette, so it is switched to pal temporarily and restored
                // afterwards.
                int savedPalette = currentPalette;
                currentPalette = pal;
                System.gc();
                for (int frame = start; frame <= end; frame++) {
                    // In mode 2 the mutable image is created first, because decodeFrameIndexed
                    // renders scaled frames straight into it and returns null, which leaves it in
                    // place.
                    if (mode == 2) {
                        imageCache[pal][frame] = Image.createImage(scaledWidths[frame], scaledHeights[frame]);
                    }
                    int pixels[] = decodeFrame(frame, 0);
                    int w;
                    int h;
                    if (mode == 0) {
                        w = frameWidth[frame] & 0xffff;
                        h = frameHeight[frame] & 0xffff;
                    } else {
                        w = scaledWidths[frame] & 0xffff;
                        h = scaledHeights[frame] & 0xffff;
                    }
                    if (pixels != null) {
                        // Each frame is checked separately, and the image is created with alpha
                        // only if some pixel is not fully opaque.
                        boolean hasAlpha = false;
                        int area = w * h;
                        for (int c = 0; c < area; c++) {
                            if ((pixels[c] & 0xff000000) != 0xff000000) {
                                hasAlpha = true;
                                break;
                            }
                        }
                        imageCache[pal][frame] = Image.createRGBImage(pixels, w, h, hasAlpha);
                        pixels = null;
                    }
                }

                System.gc();
                currentPalette = savedPalette;
            }
        }
        if ((formatFlags & 0x20000000) != 0) {
            try {
                if (imageCache[pal] == null) {
                    imageCache[pal] = new Image[1];
                }
                // copy the palette into the embedded PNG's PLTE and tRNS chunks and recompute their CRCs
                int palSize = paletteSize * 3 + 4;
                int transSize = paletteSize + 4;
                // Each palette record in paletteRecords is palSize then transSize bytes, and both
                // end in 4 bytes that land on a CRC slot and are overwritten below. With 16
                // colours: palSize 52, transSize 20, record 72 bytes, and the colour block is
                // copied to pixelData[41..93).
                System.arraycopy(paletteRecords, pal * (palSize + transSize), pixelData, 41, palSize);
                // The CRC covers the four bytes before the copied colours and the colours
                // themselves, and is written big-endian straight after them.
                int offset = 37;
                int crc = crc32(pixelData, offset, 4 + paletteSize * 3, 0);
                int pos = offset + 4 + paletteSize * 3;
                pixelData[pos++] = (byte) ((crc >> 24) & 0xff);
                pixelData[pos++] = (byte) ((crc >> 16) & 0xff);
                pixelData[pos++] = (byte) ((crc >> 8) & 0xff);
                pixelData[pos++] = (byte) (crc & 0xff);
                // The transparency block lands eight bytes past the end of the colour record,
                // leaving room for the colour CRC and the four bytes that precede the transparency
                // data.
                System.arraycopy(paletteRecords, pal * (palSize + transSize) + palSize, pixelData, 41 + palSize + 8, transSize);

                // With 16 colours, the CRC here covers bytes 97 to 117 and is written to bytes 117
                // to 121, over the record's final four bytes.
                offset = 41 + paletteSize * 3 + 4 + 4;
                crc = crc32(pixelData, offset, 4 + paletteSize, 0);
                pos = offset + 4 + paletteSize;
                pixelData[pos++] = (byte) ((crc >> 24) & 0xff);
                pixelData[pos++] = (byte) ((crc >> 16) & 0xff);
                pixelData[pos++] = (byte) ((crc >> 8) & 0xff);
                pixelData[pos++] = (byte) (crc & 0xff);

                // Any failure in patching or creating the image is swallowed, which leaves the
                // slot null, and drawFrame would then fail when it draws the region.
                imageCache[pal][0] = Image.createImage(pixelData, 0, pixelData.length);
            } catch (Exception ex) {
            }
        }
        System.gc();
    }

    /**
     * Picks the target size from the orientation code (unknown codes fall back to 176 by 220),
     * stores the mode and computes the scale factors. It has to run before applyScale, which uses
     * these fields.
     */
    public void configure(int newMode, boolean mirror, int orientation) {
        smoothScaling = true;
        scalingEnabled = true;
        mirrored = mirror;
        if (orientation == 0) {
            screenWidth = 240;
            screenHeight = 320;
        } else if (orientation == 1) {
            screenWidth = 176;
            screenHeight = 220;
        } else if (orientation == 3) {
            screenWidth = 280;
            screenHeight = 320;
        } else if (orientation == 4) {
            screenWidth = 320;
            screenHeight = 240;
        } else if (orientation == 9) {
            screenWidth = 240;
            screenHeight = 320;
        } else if (orientation == 5) {
            screenWidth = 400;
            screenHeight = 300;
        } else if (orientation == 6) {
            screenWidth = 370;
            screenHeight = 300;
        } else if (orientation == 7) {
            screenWidth = 352;
            screenHeight = 316;
        } else if (orientation == 8) {
            screenWidth = 291;
            screenHeight = 291;
        } else {
            screenWidth = 176;
            screenHeight = 220;
        }
        sourceWidth = ResourceLoader.screenWidth;
        sourceHeight = ResourceLoader.screenHeight;
        mode = newMode;
        // For example, a ResourceLoader width of 480 with orientation 0 (240 wide) gives scaleX =
        // 480 * 4096 / 240 = 8192, that is 2.0.
        if (scalingEnabled) {
            // 20.12 fixed-point scale factors
            scaleX = (ResourceLoader.screenWidth << 12) / screenWidth;
            scaleY = (ResourceLoader.screenHeight << 12) / screenHeight;
        }
    }

    public void configure(int newMode, boolean mirror) {
        configure(newMode, mirror, defaultOrientation);
    }

    /**
     * Scales a horizontal length by the larger of the two factors, so width and height scale
     * uniformly. When scaleY is not larger, the plain width ratio is used instead.
     */
    public int scaleWidth(int n) {
        int result = 0;
        if (scalingEnabled && scaleY > scaleX) {
            result = (n * scaleY) >> 12;
        } else {
            result = (n * sourceWidth) / screenWidth;
        }
        // Non-zero inputs never scale to 0; they become 1 or -1, so thin parts and small offsets
        // do not disappear.
        if (result == 0) {
            if (n < 0) {
                result = -1;
            } else if (n > 0) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Mirror of scaleWidth for vertical lengths, using the larger factor.
     */
    public int scaleHeight(int n) {
        int result = 0;
        if (scalingEnabled && scaleX > scaleY) {
            result = (n * scaleX) >> 12;
        } else {
            result = (n * sourceHeight) / screenHeight;
        }
        if (result == 0) {
            if (n < 0) {
                result = -1;
            } else if (n > 0) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Stores each frame's scaled size as a short; the drawing paths for non-zero modes read these.
     */
    public void scaleFrameSizes() {

        int i;
        scaledWidths = new short[frameWidth.length];
        scaledHeights = new short[frameHeight.length];
        for (i = 0; i < frameWidth.length; i++) {
            scaledWidths[i] = (short) scaleWidth(frameWidth[i] & 0xffff);
            scaledHeights[i] = (short) scaleHeight(frameHeight[i] & 0xffff);
        }
    }

    /**
     * Scales every part's dx and dy in place, so calling it twice scales them twice.
     */
    public void scalePartOffsets() {
        for (int k = 0; k < partCounts.length; k++) {
            int partCount = partCounts[k] & 0xff;

            for (int i = 0; i < partCount; i++) {
                // The parentheses fall as (partStart + i) * 4 because + binds tighter than <<.
                int offset = partStart[k] + i << 2;
                partData[offset + 1] = (short) scaleWidth(partData[offset + 1]);
                partData[offset + 2] = (short) scaleHeight(partData[offset + 2]);

            }
        }
    }

    /**
     * Makes each part after start sit directly below the previous one: its dy becomes the previous
     * dy plus the previous sub-frame's scaled height. numParts of -1 means every part of the
     * entry.
     */
    public void propagateY(int frame, int start, int numParts) {
        if (numParts == -1) {
            numParts = (partCounts[frame] & 0xFF);
        }
        for (int part = start + 1; part < numParts; part++) {
            partData[(partStart[frame] + part << 2) + 2] =
                    (short) (partData[((partStart[frame] + (part - 1)) << 2) + 2] + scaledHeights[partData[((partStart[frame] + (part - 1)) << 2)]]);
        }
    }

    /**
     * Horizontal counterpart of propagateY, built from scaled widths.
     */
    public void propagateX(int frame, int start, int numParts) {
        if (numParts == -1) {
            numParts = (partCounts[frame] & 0xFF);
        }
        for (int part = start + 1; part < numParts; part++) {
            partData[(partStart[frame] + part << 2) + 1] =
                    (short) (partData[((partStart[frame] + (part - 1)) << 2) + 1] + scaledWidths[partData[((partStart[frame] + (part - 1)) << 2)]]);
        }
    }

    /**
     * The order is required: the scaled sizes must exist before the offsets are restacked. Like
     * scalePartOffsets, repeating the call compounds the scaling.
     */
    public void applyScale() {
        scaleFrameSizes();
        scalePartOffsets();
        if (mirrored) {
            for (int i = 0; i < partCounts.length; i++) {
                propagateY(i, 0, -1);
            }
        }
    }

    /**
     * Builds the byte-wise table for the reflected CRC-32 used in PNG chunk checksums.
     */
    public static void initCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 8; k > 0; --k) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }

    }

    /**
     * Continues a CRC-32 from prevCrc over length bytes; pass 0 to start a new checksum. A length
     * of 0 returns prevCrc unchanged.
     */
    public static int crc32(byte[] data, int offset, int length, int prevCrc) {
        int crc = ~prevCrc;

        while (length-- != 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
        }

        return ~crc;
    }

    /**
     * Draws part `part` of entry frame at x, y under the given flip, recursing into drawGroup when
     * the part refers to another entry. The part's own flag bits toggle the flip passed down.
     */
    void drawPart(Graphics graphics, int frame, int part, int x, int y, int flip) {
        int offset = partStart[frame] + part << 2;
        short partMirror = partData[offset + 3];
        short subFrame = partData[offset];
        short dx = partData[offset + 1];
        short dy = partData[offset + 2];
        int adjustedX;
        int adjustedY;
        // A sub-entry is positioned by its offset alone, negated per flipped axis, since its own
        // parts flip about the origin.
        if ((partMirror & 0x10) != 0) {
            if ((flip & 1) != 0) {
                adjustedX = x - dx;
            } else {
                adjustedX = x + dx;
            }

            if ((flip & 2) != 0) {
                adjustedY = y - dy;
            } else {
                adjustedY = y + dy;
            }
        } else {
            // A single frame flipped horizontally is moved so that it mirrors about x. With dx 4
            // and width 10 it spans x - 14 to x - 4 instead of x + 4 to x + 14.
            if ((flip & 1) != 0) {
                if (mode == 0) {
                    adjustedX = x - (dx + (frameWidth[subFrame] & 0xffff));
                } else {
                    adjustedX = x - (dx + (scaledWidths[subFrame] & 0xffff));
                }
            } else {
                adjustedX = x + dx;
            }

            if ((flip & 2) != 0) {
                if (mode == 0) {
                    adjustedY = y - (dy + (frameHeight[subFrame] & 0xffff));
                } else {
                    adjustedY = y - (dy + (scaledHeights[subFrame] & 0xffff));
                }
            } else {
                adjustedY = y + dy;
            }
        }
        // Flag 0x10 chooses between recursing into another part entry and drawing a single frame.
        if ((partMirror & 0x10) != 0) {
            drawGroup(graphics, subFrame, adjustedX, adjustedY, flip ^ (partMirror & 0xf));
        } else {
            drawFrame(graphics, subFrame, adjustedX, adjustedY, flip ^ (partMirror & 0xf));
        }
    }
}
