/*
 * Loads a packed sprite bank and draws it, and also draws text with the MIDP system font, using
 * the bank's frames for spacing and inline icons. loadData parses the byte stream into parallel
 * tables: images (sizes and source spots), frame entries collected into frame groups, and element
 * records collected into sequences, followed by either indexed pixel data with palettes or a PNG
 * with swappable palette chunks. Drawing runs drawElement → drawFrameGroup → drawFrame →
 * drawSprite, which uses Images prebuilt by buildPaletteImages or decodes pixels on the fly.
 * currentPalette is state shared by decoding, text color and text escape codes. The static text
 * state (lineBreaks, drawStart/drawEnd, textWidth/textHeight) is shared by all instances, so text
 * calls from different instances must not interleave.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFont {
    // flip flags to drawRegion transforms
    public static final int[] transformOrder = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270 };
    // set by measureText
    public static int textWidth;
    /**
     * At least heights[0]. It is raised to lineHeight once any printable character is measured,
     * and grows by lineGap + heights[0] for each newline.
     */
    public static int textHeight;

    // maps character codes to frame indices of frame group 0
    public byte[] charMap;
    // extra space between lines
    public int lineGap = 0;
    // [0] = line count, then (line end, line width) pairs
    public static short[] lineBreaks = new short[100];
    // range of the string to draw, -1 = whole string
    public static int drawStart = -1;
    /**
     * Exclusive end index. measureText clamps it to the string length; drawChars does not.
     */
    public static int drawEnd = -1;
    // palette saved while drawing text
    public int savedPalette;
    /**
     * System face, plain style, small size in MIDP Font constants. Every instance draws printable
     * characters with it.
     */
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // defaultFont.getHeight() + 1
    public static final int lineHeight;
    /**
     * All instances share the one static font.
     */
    public final Font font = defaultFont;
    /**
     * drawChars lowers some inline frames by a quarter of this value.
     */
    public static int charHeight;
    // text color for each palette index
    public static final int[] textColors;
    // decoded pixels of one image
    public static int[] pixelBuffer;
    
    // number of sprite images
    public int frameCount;

    // source position of each image in the PNG image
    public byte[] srcX;
    /**
     * Read only in PNG mode, where each image is a region of the one stored PNG. The arrays are
     * allocated when any of flag bits 0x22 is set, but filled only when bit 2 is set.
     */
    public byte[] srcY;

    // width and height of each image
    public byte[] widths, heights;
    
    // number of frames in each frame group
    public byte[] frameCounts;

    // first frame entry of each frame group
    public short[] frameStarts;

    // image (or nested frame group) of each frame entry
    public byte[] spriteIndex;
    
    // position of each frame entry
    public short[] offsetX;
    /**
     * Signed values. With flag 0x400 they are full 16-bit values; otherwise they are sign-extended
     * bytes.
     */
    public short[] offsetY;
    // flags of each frame entry
    public byte[] frameFlags;

    // number of elements in each sequence
    public byte[] seqLengths;
    
    // first element of each sequence
    public short[] seqStarts;

    // frame group of each element
    public byte[] elementSprite;
    // frame within that group
    public byte[] elementFrame;
    // position of each element
    public byte[] elementOffsetX;
    /**
     * Signed bytes measured from the anchor. drawElement negates them when the matching flip bit
     * is set.
     */
    public byte[] elementOffsetY;
    // low 4 bits are xored into the flip flags
    public byte[] elementFlags;

    /**
     * Bit 0x1000000 selects indexed pixels with palettes and bit 0x20000000 a PNG with palette
     * chunks. Bit 2 adds per-image source positions and bit 0x400 widens frame offsets to 16 bits.
     */
    public int flags;
    // colors of each palette
    public int[][] palettes;
    // palette chunk data of each palette
    public byte[] paletteChunks;
    /**
     * Bounds the palette indices that setPalette and the 0x01 text escape accept, and sizes the
     * images array.
     */
    public int paletteCount;
    /**
     * A stored 0 means 256 colors.
     */
    public int colorsPerPalette;
    // palette in use
    private int currentPalette;
    // true if any palette color is not opaque
    public boolean hasAlpha;
    // encoding of the pixel data
    public short compressionMode;
    // mask and shift of the color index in run-length bytes
    public int indexMask;
    /**
     * Set only for compression mode 0x64F0, where it gives the shift that exposes the run length.
     */
    public int indexShift;

    /**
     * Holds either every frame's encoded pixels back to back (indexed mode) or the whole PNG file
     * bytes (PNG mode). releaseBuffers drops it.
     */
    public byte[] pixelData;
    // offset of each image in pixelData
    public short[] dataOffsets;

    // images for each palette
    public Image[][] images;

    static{
        defaultFont.charWidth( 'M' );
        // Adds one pixel of leading above the font height. charHeight starts with the same value.
        lineHeight = 1 + defaultFont.getHeight();
        charHeight = lineHeight;
        textColors = new int[]{
            0xF8E0E8, 0x833ADB, 0x974046, 0x00FF00, 0x0982B5, 0xD82797, 0xFF0000, 0xD82797, 0x0000FF, 0x00FF00, 0x833ADB, 0x000000, 0x5AADCE, 0x000000
        };
        // decodePixels writes into this one array and returns it, so a decoded frame must be used
        // before the next decode. Frames over 10240 pixels don't fit.
        pixelBuffer = new int[10240];
    }

    // draws a line of rounded dots from (x0, y0) to (x1, y1); phase moves where the dots fall
    public static void drawDottedLine(Graphics graphics, int x0, int y0, int x1, int y1, int color, int radius, int phase) {
        // Walks the line with Bresenham steps and stamps a filled dot every few pixels, then
        // restores the previous color.
        int stepX = 0;
        int stepY = 0;
        int oldColor = graphics.getColor();
        graphics.setColor(color);
        int x = x0;
        int y = y0;
        int dx = x1 - x0;
        int dy = y1 - y0;
        if(dx >= 0)
            stepX = 1;
        if(dx < 0)
        {
            stepX = -1;
            dx = Math.abs(dx);
        }
        if(dy >= 0)
            stepY = 1;
        if(dy < 0)
        {
            stepY = -1;
            dy = Math.abs(dy);
        }
        // Doubled deltas keep the error term in integers.
        int dx2 = dx * 2;
        int dy2 = dy * 2;
        int distance = 0;
        // A dot is drawn when the counter equals dotAt. The counter rises by 2 and wraps after
        // passing 6*radius, so the pattern repeats every 3*radius+1 pixels. Example: radius 2,
        // phase 1 gives dotAt 8; the counter runs 0,2,…,12 and wraps, so one dot falls every 7
        // pixels. An odd dotAt, or one outside 0..6*radius, never matches.
        int dotAt = (5 - phase) * radius;
        // Steps one pixel along the longer axis each time, moving the shorter axis when the error
        // term is non-negative.
        if(dx > dy)
        {
            int error = dy2 - dx;
            for(int step = 0; step <= dx; step++)
            {
                if(distance == dotAt)
                {
                    // Two overlapping rectangles form a 2r square with its corner pixels left out.
                    graphics.fillRect(x - radius, y - radius + 1, radius * 2, radius * 2 - 2);
                    graphics.fillRect(x - radius + 1, y - radius, radius * 2 - 2, radius * 2);
                }
                // stepX and stepY are always ±1, so the counter rises by 2 every pixel, including
                // diagonal steps.
                if((distance += stepX * stepX + stepY * stepY) > 6 * radius)
                    distance = 0;
                if(error >= 0)
                {
                    error -= dx2;
                    y += stepY;
                }
                error += dy2;
                x += stepX;
            }
        } else
        {
            int error = dx2 - dy;
            for(int step = 0; step <= dy; step++)
            {
                if(distance == dotAt)
                {
                    graphics.fillRect(x - radius, y - radius + 1, radius * 2, radius * 2 - 2);
                    graphics.fillRect(x - radius + 1, y - radius, radius * 2 - 2, radius * 2);
                }
                if((distance += stepX * stepX + stepY * stepY) > 6 * radius)
                    distance = 0;
                if(error >= 0)
                {
                    error -= dy2;
                    x += stepX;
                }
                error += dx2;
                y += stepY;
            }
        }
        // Puts back the caller's color.
        graphics.setColor(oldColor);
    }

    /**
     * Parses a sprite bank starting at offset i of data; every multi-byte field is little-endian.
     * Parsing is skipped entirely when GameState.shouldAbort() is true. Truncated or inconsistent
     * data throws; the exception is caught and printed, and fields read so far stay set.
     */
    public final void loadData(byte[] data, int i) {
        if(GameState.shouldAbort())
            return;
        try {
            System.gc();
            
            // skip the 2-byte header
            i++;
            i++;

            // Each byte is masked with 0xff so none sign-extends into the higher bytes.
            flags = (0xff & data[i++]) + (0xff & data[i++]) * 0x100 + (0xff & data[i++]) * 0x10000+(0xff & data[i++]) * 0x1000000;
            // number of images
            frameCount = (data[i++] & 0xff) + (0xff & data[i++]) * 0x100;
            if(frameCount > 0)
            {
                if((flags & 0x22) != 0)
                {
                    srcX = new byte[frameCount];
                    srcY = new byte[frameCount];
                }
                widths = new byte[frameCount];
                heights = new byte[frameCount];
                // Each image record is 2 bytes, or 4 when source positions are present.
                for(int j = 0; j < frameCount; j++)
                {
                    if((flags & 2) != 0)
                    {
                        srcX[j] = data[i++];
                        srcY[j] = data[i++];
                    }
                    widths[j] = data[i++];
                    heights[j] = data[i++];
                }

            }
            
            // frame entries
            int numSprites = (0xff & data[i++]) + (0xff & data[i++]) * 0x100;
            // Each entry is an image index, X and Y offsets of 1 or 2 bytes each, and a flag byte.
            if(numSprites > 0)
            {
                spriteIndex = new byte[numSprites];
                offsetX = new short[numSprites];
                offsetY = new short[numSprites];
                frameFlags = new byte[numSprites];
                for(int j = 0; j < numSprites; j++)
                {
                    spriteIndex[j] = data[i++];
                    // 16-bit offsets
                    if((flags & 0x400) != 0)
                    {
                        offsetX[j] = (short)((data[i++] & 0xff) + (0xff & data[i++]) * 0x100);
                        offsetY[j] = (short)((data[i++] & 0xff) + (0xff & data[i++]) * 0x100);
                    } else {
                        // signed 8-bit offsets
                        offsetX[j] = data[i++];
                        offsetY[j] = data[i++];
                    }
                    frameFlags[j] = data[i++];
                }
            }
            
            // Groups store only their entry count. Starts are running unsigned sums, so each
            // group's entries follow the previous group's: counts 3 and 2 give starts 0 and 3, and
            // group 0 always starts at entry 0.
            int numGroups = (0xff & data[i++]) + (0xff & data[i++]) * 0x100;
            if(numGroups > 0)
            {
                frameCounts = new byte[numGroups];
                frameStarts = new short[numGroups];
                short start = 0;

                for(int k = 0; k < numGroups; k++)
                {
                    frameCounts[k] = data[i++];
                    frameStarts[k] = start;
                    start += 0xff & frameCounts[k];
                }

            }
            
            // Element records are five bytes each: frame group, frame, X offset, Y offset and
            // flags.
            int numElements = (0xff & data[i++]) + (0xff & data[i++]) * 0x100;
            if(numElements > 0)
            {
                elementSprite = new byte[numElements];
                elementFrame = new byte[numElements];
                elementOffsetX = new byte[numElements];
                elementOffsetY = new byte[numElements];
                elementFlags = new byte[numElements];
                for(int l = 0; l < numElements; l++)
                {
                    elementSprite[l] = data[i++];
                    elementFrame[l] = data[i++];
                    elementOffsetX[l] = data[i++];
                    elementOffsetY[l] = data[i++];
                    elementFlags[l] = data[i++];
                }

            }
            
            // Sequences store only a length. seqStarts are running unsigned sums into the element
            // records, the same way frameStarts are built.
            int numSequences = (0xff & data[i++]) + (0xff & data[i++]) * 0x100;
            if(numSequences > 0)
            {
                seqLengths = new byte[numSequences];
                seqStarts = new short[numSequences];
                short start = 0;
                for(int n = 0; n < numSequences; n++)
                {
                    seqLengths[n] = data[i++];
                    seqStarts[n] = start;
                    start += 0xff & seqLengths[n];
                }
            }
            // A bank without images stops here, so no palette or pixel data is read.
            if(frameCount <= 0)
            {
                System.gc();
                return;
            }

            // palettes and indexed pixel data
            if((flags & 0x1000000) != 0)
            {
                // The tag chooses how palette entries are stored. An unmatched tag leaves each
                // palette all zeros and consumes no bytes for it.
                short magic = (short)((data[i++] & 0xff) + (0xff & data[i++]) * 0x100);
                paletteCount = data[i++] & 0xff;
                colorsPerPalette = data[i++] & 0xff;
                if(colorsPerPalette == 0)
                    colorsPerPalette = 256;
                // Room for 16 palettes. A larger paletteCount throws, and the catch below stops
                // the load.
                palettes = new int[16][];
                for(int pal = 0; pal < paletteCount; pal++)
                {
                    palettes[pal] = new int[colorsPerPalette];
                    if(magic == (short)0x8888)
                    {
                        // 32-bit ARGB
                        for(int entry = 0; entry < colorsPerPalette; entry++)
                        {
                            // Four bytes give the ARGB value directly. Any alpha below 0xFF sets
                            // hasAlpha.
                            int color = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
                            if((color & 0xff000000) != 0xff000000)
                                hasAlpha = true;
                            palettes[pal][entry] = color;
                        }

                    } else if(magic == 0x4444)
                    {
                        // ARGB4444
                        for(int entry = 0; entry < colorsPerPalette; entry++)
                        {
                            int color = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                            if((color & 0xf000) != 0xf000)
                                hasAlpha = true;
                            // Each 4-bit channel is repeated into both nibbles of its byte, so
                            // 0xF0A3 becomes 0xFF00AA33.
                            palettes[pal][entry] = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf;
                        }

                    } else if(magic == 0x5515)
                    {
                        // ARGB1555
                        for(int entry = 0; entry < colorsPerPalette; entry++)
                        {
                            int color = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                            int alpha = 0xff000000;
                            if((color & 0x8000) != 0x8000)
                            {
                                alpha = 0;
                                hasAlpha = true;
                            }
                            // Bit 15 chooses full or zero alpha, and each 5-bit channel is shifted
                            // up 3. For example, 0xFC00 gives 0xFFF80000.
                            palettes[pal][entry] = alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
                        }

                    } else if(magic == 0x6505)
                    {
                        // RGB565, 0xF81F is transparent
                        for(int entry = 0; entry < colorsPerPalette; entry++)
                        {
                            int color = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                            int alpha = 0xff000000;
                            if(color == 0xF81F)
                            {
                                alpha = 0;
                                hasAlpha = true;
                            }
                            // Channels widen by shifting without filling the low bits, so 0xFFFF
                            // gives 0xFFF8FCF8.
                            palettes[pal][entry] = alpha | (color & 0xf800) << 8 | (color & 0x7e0) << 5 | (color & 0x1f) << 3;
                        }

                    }
                }
                // Selects the decoder branch in decodePixels.
                compressionMode = (short)((data[i++] & 0xff) + (0xff & data[i++]) * 0x100);
                if(compressionMode == 0x64F0)
                {
                    indexMask = 1;
                    indexShift = 0;
                    // Counts the bits needed for the largest color index. 16 colors give
                    // indexShift 4 and indexMask 15. 256 colors give 8 and 255, so every run is
                    // then one pixel.
                    for(int bits = colorsPerPalette - 1; bits != 0; bits >>= 1)
                    {
                        indexMask <<= 1;
                        indexShift++;
                    }

                    indexMask--;
                }
                if(frameCount > 0)
                {
                    dataOffsets = new short[frameCount];
                    int total = 0;
                    // The first pass walks the size-prefixed blocks with its own cursor only to
                    // total them, so pixelData is allocated once before the second pass copies.
                    int pos = i;
                    for(int f = 0; f < frameCount; f++)
                    {
                        int size = (data[pos++] & 0xff) + (0xff & data[pos++]) * 0x100;
                        // Offsets are stored in shorts and read back with & 0xffff, which allows
                        // offsets up to 65535.
                        dataOffsets[f] = (short)total;
                        pos += size;
                        total += size;
                    }

                    pixelData = new byte[total];
                    for(int f = 0; f < frameCount; f++)
                    {
                        int size = (data[i++] & 0xff) + (0xff & data[i++]) * 0x100;
                        System.arraycopy(data, i, pixelData, dataOffsets[f] & 0xffff, size);
                        i += size;
                    }

                }
            }
            // PNG image; the palette chunk data of each palette is patched into it
            if((flags & 0x20000000) != 0)
            {
                // The PNG bytes are kept whole; buildPaletteImages later writes palette records
                // into this copy.
                int size = (data[i++] & 0xff) + (0xff & data[i++]) * 0x100;
                pixelData = new byte[size];
                System.arraycopy(data, i, pixelData, 0, size);
                i += size;
                paletteCount = data[i++] & 0xff;
                colorsPerPalette = data[i++] & 0xff;
                if(colorsPerPalette == 0)
                    colorsPerPalette = 256;
                // One palette record is 3 bytes per color plus 4, then 1 byte per color plus 4.
                // For example, 16 colors give 52 + 20 = 72 bytes.
                size = (colorsPerPalette * 3 + 4) + colorsPerPalette + 4;
                paletteChunks = new byte[paletteCount * size];
                System.arraycopy(data, i, paletteChunks, 0, paletteCount * size);
            }
            System.gc();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Builds Images for palette palIndex over frames firstFrame..lastFrame, where lastFrame -1
     * means the last frame. In indexed mode, a sourcePal of 0 or more copies that palette's Image
     * references instead of decoding, so it should already be built over the same range. In PNG
     * mode the frame range and sourcePal are unused, and one Image of the whole sheet is made.
     */
    public final void buildPaletteImages(int palIndex, int firstFrame, int lastFrame, int sourcePal) {
        if(frameCount == 0)
            return;
        if(lastFrame == -1)
            lastFrame = frameCount - 1;
        // Sized by paletteCount, so palIndex must be below it.
        if(images == null)
            images = new Image[paletteCount][];
        if((flags & 0x1000000) != 0)
        {
            if(images[palIndex] == null)
                images[palIndex] = new Image[frameCount];
            if(sourcePal >= 0)
            {
                // share the images of another palette
                for(int k = firstFrame; k <= lastFrame; k++)
                    images[palIndex][k] = images[sourcePal][k];

            } else
            {
                // decodePixels reads palettes[currentPalette], so the target palette is switched
                // in for the loop and the caller's palette restored afterwards.
                int previous = currentPalette;
                currentPalette = palIndex;
                System.gc();
                for(int k = firstFrame; k <= lastFrame; k++)
                {
                    int width = widths[k] & 0xff;
                    int height = heights[k] & 0xff;
                    int[] pixels;
                    // Empty images and frames that can't be decoded, such as after releaseBuffers,
                    // keep a null slot. drawSprite then decodes on each draw, or draws nothing if
                    // that also fails.
                    if(width > 0 && height > 0 && ((pixels = decodePixels(k)) != null))
                    {
                        boolean alpha = false;
                        int count = width * height;
                        // Stops at the first pixel whose alpha isn't 0xFF; createRGBImage is asked
                        // to process alpha only when one exists.
                        for(int n = 0; n < count; n++)
                        {
                            if((pixels[n] & 0xff000000) == 0xff000000)
                                continue;
                            alpha = true;
                            break;
                        }

                        images[palIndex][k] = Image.createRGBImage(pixels, width, height, alpha);
                    }
                }

                System.gc();
                currentPalette = previous;
            }
        }
        if((flags & 0x20000000) != 0)
        {
            try
            {
                if(images[palIndex] == null)
                    images[palIndex] = new Image[1];
                int paletteSize = colorsPerPalette * 3 + 4;
                int alphaSize = colorsPerPalette + 4;
                // Copies the two halves of this palette's record into the stored PNG at fixed
                // positions, the second starting eight bytes past the end of the first, then
                // decodes the patched bytes. Any failure, such as pixelData already released, is
                // ignored and leaves the slot unchanged.
                System.arraycopy(paletteChunks, palIndex * (paletteSize + alphaSize), pixelData, 41, paletteSize);
                System.arraycopy(paletteChunks, palIndex * (paletteSize + alphaSize) + paletteSize, pixelData, 41 + paletteSize + 8, alphaSize);
                images[palIndex][0] = Image.createImage(pixelData, 0, pixelData.length);
            }
            catch(Exception exception)
            {
            }
        }
        System.gc();
    }

    /**
     * After this call decodePixels returns null and PNG palettes can't be rebuilt, so every
     * palette that will be drawn should be built first.
     */
    public final void releaseBuffers() {
        if((flags & 0x20000000) != 0)
            paletteChunks = null;
        pixelData = null;
        dataOffsets = null;
        System.gc();
    }

    public final int getElementFrame(int seq, int index) {
        // The element index is the sequence start plus index; index isn't checked against the
        // sequence length.
        return elementFrame[seqStarts[seq] + index] & 0xff;
    }

    public final int getSequenceLength(int seq) {
        return seqLengths[seq] & 0xff;
    }

    private int getFrameX(int group, int index)
    {
        // The entry index is frameStarts[group] + index. The method returns 0 while
        // GameState.shouldSkip() is true.
        if(GameState.shouldSkip())
            return 0;
        return offsetX[frameStarts[group] + index];
    }

    private int getFrameY(int group, int index) {
        return offsetY[frameStarts[group] + index];
    }

    private int getFrameWidth(int group, int index) {
        // Returns 0 while GameState.shouldSkip() is true; otherwise returns the unsigned width of
        // the image the entry points to.
        if(GameState.shouldSkip())
            return 0;
        int sprite = spriteIndex[frameStarts[group] + index] & 0xff;
        return widths[sprite] & 0xff;
    }

    private int getFrameHeight(int group, int index) {
        int sprite = spriteIndex[frameStarts[group] + index] & 0xff;
        return heights[sprite] & 0xff;
    }

    /**
     * Fills bounds with left, top, right and bottom of the whole frame group, scaled by 256. The
     * box is placed at (x, y) with the anchor subtracted and mirrored by flip bits 1 and 2.
     */
    public final void computeBounds(int[] bounds, int group, int x, int y, int flip, int anchorX, int anchorY) {
        // Starts high so the first frame's edges replace it.
        int minX = 0xFF00;
        int minY = 0xFF00;
        int maxX = -0xFF00;
        int maxY = -0xFF00;
        int count = frameCounts[group] & 0xff;
        for(int f = 0; f < count; f++)
        {
            getFrameBounds(bounds, group, f);
            if(bounds[0] < minX)
                minX = bounds[0];
            if(bounds[1] < minY)
                minY = bounds[1];
            if(bounds[2] > maxX)
                maxX = bounds[2];
            if(bounds[3] > maxY)
                maxY = bounds[3];
        }
        // The box covers every frame, also one that lies left of or above an earlier one.
        int width = maxX - minX;
        int height = maxY - minY;

        anchorX <<= 8;
        anchorY <<= 8;
        int shiftX;
        // Flipping puts the group's far edge at the anchor. Example: x 50, anchor 0, frames
        // spanning -4..16 give bounds 46..66 unflipped and 34..54 flipped, all scaled by 256.
        if((flip & 1) != 0)
            shiftX = anchorX + (minX + width);
        else
            shiftX = anchorX - minX;
        int shiftY;
        if((flip & 2) != 0)
            shiftY = anchorY + (minY + height);
        else
            shiftY = anchorY - minY;
        bounds[0] = (x << 8) - shiftX;
        bounds[1] = (y << 8) - shiftY;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }

    public final void getFrameBounds(int[] bounds, int group, int index) {
        // Scales the entry offset and image size by 256 so they match the sub-pixel values used in
        // computeBounds.
        bounds[0] = getFrameX(group, index) << 8;
        bounds[1] = getFrameY(group, index) << 8;
        bounds[2] = bounds[0] + (getFrameWidth(group, index) << 8);
        bounds[3] = bounds[1] + (getFrameHeight(group, index) << 8);
    }

    public final void drawElement(Graphics graphics, int seq, int index, int x, int y, int flip, int anchorX, int anchorY) {
        // Draws one element of sequence seq. Its offset is taken relative to the anchor and
        // negated under the matching flip bit, and the resulting dx and dy are passed on as the
        // group's anchor.
        int element = seqStarts[seq] + index;
        int group = elementSprite[element] & 0xff;
        int dx;
        if((flip & 1) != 0)
            dx = anchorX + elementOffsetX[element];
        else
            dx = anchorX - elementOffsetX[element];
        int dy;
        if((flip & 2) != 0)
            dy = anchorY + elementOffsetY[element];
        else
            dy = anchorY - elementOffsetY[element];
        // & binds tighter than ^, so only the low 4 bits of the element flags change the flip.
        drawFrameGroup(graphics, group, x - dx, y - dy, flip ^ elementFlags[element] & 0xf, dx, dy);
    }

    public final void drawFrameGroup(Graphics graphics, int group, int x, int y, int flip, int anchorX, int anchorY) {
        // Entries are drawn in order, so later entries paint over earlier ones.
        int count = frameCounts[group] & 0xff;
        for(int f = 0; f < count; f++)
            drawFrame(graphics, group, f, x, y, flip, anchorX, anchorY);

    }

    private void drawFrame(Graphics graphics, int frameGroup, int frameIdx, int x, int y, int flipFlags, int anchorX, int anchorY) {
        // A group's entries are contiguous from frameStarts, so the entry index is the start plus
        // frameIdx.
        int entry = frameStarts[frameGroup] + frameIdx;
        int frameFlag = frameFlags[entry] & 0xff;
        int sprite = spriteIndex[entry] & 0xff;
        int drawX;
        int drawY;
        // flag 0x10: the entry is a nested frame group
        if((frameFlag & 0x10) != 0)
        {
            if((flipFlags & 1) != 0)
                drawX = x - offsetX[entry];
            else
                drawX = x + offsetX[entry];
            if((flipFlags & 2) != 0)
                drawY = y - offsetY[entry];
            else
                drawY = y + offsetY[entry];
        } else
        {
            // Flipped horizontally, the image's right edge takes the mirrored place of its left
            // edge: offset 2 and width 10 at x 100 span 102..112 unflipped and 88..98 flipped.
            // Nested groups mirror only their origin, because their own entries mirror themselves.
            if((flipFlags & 1) != 0)
                drawX = x - (offsetX[entry] + (widths[sprite] & 0xff));
            else
                drawX = x + offsetX[entry];
            if((flipFlags & 2) != 0)
                drawY = y - (offsetY[entry] + (heights[sprite] & 0xff));
            else
                drawY = y + offsetY[entry];
        }
        if((frameFlag & 0x10) != 0)
        {
            // The child group receives this flip xored with the entry's low 4 flag bits.
            drawFrameGroup(graphics, sprite, drawX, drawY, flipFlags ^ frameFlag & 0xf, anchorX, anchorY);
            return;
        } else
        {
            drawSprite(graphics, sprite, drawX, drawY, flipFlags ^ frameFlag & 0xf);
            return;
        }
    }

    public final void drawSprite(Graphics graphics, int id, int x, int y, int flip) {
        // Draws image id with its top-left at (x, y), mapping flip bits 0-2 through
        // transformOrder. Nothing is drawn while GameState.shouldSkip() is true or the image has
        // no area.
        if(GameState.shouldSkip())
            return;
        int width = widths[id] & 0xff;
        int height = heights[id] & 0xff;

        if(width <= 0 || height <= 0)
            return;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Returns early when the image lies wholly outside the clip rectangle.
        if(x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight)
        {
            return;
        } else
        {
            Image image = null;
            if((flags & 0x20000000) != 0)
            {
                // PNG mode draws a region of the single sheet, building the sheet for the current
                // palette on first use.
                if(images == null || images[currentPalette] == null)
                    buildPaletteImages(currentPalette, 0, 0, 0);
                graphics.drawRegion(images[currentPalette][0], srcX[id] & 0xff, srcY[id] & 0xff, width, height, transformOrder[flip & 7], x, y, 0);
            } else
            if((flags & 0x1000000) != 0)
            {
                // Uses the prebuilt Image when there is one; otherwise decodes the frame into the
                // shared buffer on every call.
                if(images != null && images[currentPalette] != null)
                    image = images[currentPalette][id];
                if(image == null)
                {
                    int[] pixels = null;
                    if((pixels = decodePixels(id)) == null)
                        return;
                    // A flipped frame is mirrored through a temporary image, as drawRGB cannot flip.
                    if((flip & 7) != 0)
                    {
                        graphics.drawRegion(Image.createRGBImage(pixels, width, height, hasAlpha), 0, 0, width, height, transformOrder[flip & 7], x, y, 0);
                        return;
                    }

                    // draw only the part right of and below the screen origin
                    int visibleWidth = width;
                    int visibleHeight = height;
                    int skipX = 0;
                    int skipY = 0;
                    // drawRGB starts at an offset into the array. For example, x -3 with width 10
                    // draws 7 columns beginning at column 3, while the row stride stays width.
                    if(x < 0)
                    {
                        visibleWidth += x;
                        skipX = -x;
                        x = 0;
                    }
                    if(y < 0)
                    {
                        visibleHeight += y;
                        skipY = -y;
                        y = 0;
                    }
                    if(visibleWidth > 0 && visibleHeight > 0)
                        graphics.drawRGB(pixels, skipY * width + skipX, width, x, y, visibleWidth, visibleHeight, hasAlpha);
                    return;
                } else
                {
                    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transformOrder[flip & 7], x, y, 0);
                }
            }
            return;
        }
    }

    private int[] decodePixels(int id) {
        // Expands image id from pixelData into pixelBuffer as ARGB colors of the current palette,
        // row by row, for width*height pixels. Returns null when the data is released or the
        // palette is missing. An unknown mode returns the buffer with whatever it already held.
        if(pixelData == null || dataOffsets == null)
            return null;
        int width = widths[id] & 0xff;
        int height = heights[id] & 0xff;
        byte[] src = pixelData;
        int pos = dataOffsets[id] & 0xffff;
        int out = 0;
        int count = width * height;
        int[] dst = pixelBuffer;
        int[] colors;
        if((colors = palettes[currentPalette]) == null)
            return null;
        if(compressionMode == 0x64F0)
        {
            // color index in the low bits, run length - 1 in the high bits
            while(out < count) 
            {
                // With 16 colors, byte 0x35 writes colors[5] four times: run value 3 means 3 + 1
                // pixels.
                int value = src[pos++] & 0xff;
                int color = colors[value & indexMask];
                value >>= indexShift;
                while(value-- >= 0)
                    dst[out++] = color;
            }
        } else
        if(compressionMode == 0x27F1)
        {
            // a byte over 127 repeats the next index, else it is an index
            while(out < count) 
            {
                // Bytes 0x83, 0x05 write colors[5] three times, while a lone 0x05 writes colors[5]
                // once.
                int value = src[pos++] & 0xff;
                if(value > 127)
                {
                    int color = colors[src[pos++] & 0xff];
                    for(value -= 128; value > 0; value--)
                        dst[out++] = color;

                } else
                {
                    dst[out++] = colors[value];
                }
            }
        } else
        if(compressionMode == 0x56F2)
        {
            // a byte over 127 is followed by that many indices, else it repeats the next index
            while(out < count) 
            {
                // Bytes 0x82, 0x01, 0x02 write colors[1] then colors[2], while 0x03, 0x07 writes
                // colors[7] three times.
                int value = src[pos++] & 0xff;
                if(value > 127)
                {
                    for(value -= 128; value > 0; value--)
                        dst[out++] = colors[src[pos++] & 0xff];

                } else
                {
                    int color = colors[src[pos++] & 0xff];
                    for(; value > 0; value--)
                        dst[out++] = color;

                }
            }
        } else
        if(compressionMode == 0x1600)
        {
            // 4 bits per pixel
            while(out < count) 
            {
                // The high nibble is the left pixel of each pair.
                dst[out++] = colors[src[pos] >> 4 & 0xf];
                dst[out++] = colors[src[pos] & 0xf];
                pos++;
            }
        } else
        if(compressionMode == 0x0400)
        {
            // 2 bits per pixel
            while(out < count) 
            {
                // The most significant pair is the leftmost pixel.
                dst[out++] = colors[src[pos] >> 6 & 3];
                dst[out++] = colors[src[pos] >> 4 & 3];
                dst[out++] = colors[src[pos] >> 2 & 3];
                dst[out++] = colors[src[pos] & 3];
                pos++;
            }
        } else
        if(compressionMode == 0x0200)
        {
            // 1 bit per pixel
            while(out < count) 
            {
                // The most significant bit is the leftmost pixel.
                dst[out++] = colors[src[pos] >> 7 & 1];
                dst[out++] = colors[src[pos] >> 6 & 1];
                dst[out++] = colors[src[pos] >> 5 & 1];
                dst[out++] = colors[src[pos] >> 4 & 1];
                dst[out++] = colors[src[pos] >> 3 & 1];
                dst[out++] = colors[src[pos] >> 2 & 1];
                dst[out++] = colors[src[pos] >> 1 & 1];
                dst[out++] = colors[src[pos] & 1];
                pos++;
            }
        } else
        if(compressionMode == 0x5602)
        {
            // 8 bits per pixel
            for(; out < count; out++)
            {
                int index = src[pos++] & 0xff;
                dst[out] = colors[index];
            }

        }
        return dst;
    }

    public final void updateLineGap() {
        // Sets the extra line spacing to half the height of image 0.
        lineGap = (heights[0] & 0xff) >> 1;
    }

    /**
     * Splits s into lines of maxWidth font pixels, each ending after the character that passes
     * maxWidth, and returns lineBreaks: slot 0 holds the line count, then each line's end index
     * and width. Returns null when GameState.shouldAbort() is true. Example: "ab\ncd" gives [2, 2,
     * width of ab, 5, width of cd].
     */
    public final short[] wrapText(String s, int maxWidth) {
        if(GameState.shouldAbort())
            return null;
        int length = s.length();
        short lineWidth = 0;
        short pos = 1;
        for(int index = 0; index < length; index++)
        {
            char c = s.charAt(index);
            short chunkStart = (short)index;
            // Spaces add width but a line never breaks at a space by itself.
            if(c == ' ')
            {
                lineWidth += font.charWidth(c);
                continue;
            }
            if(c == '\n')
            {
                // line end
                lineBreaks[pos++] = (short)index;
                // line width in pixels
                lineBreaks[pos++] = lineWidth;
                lineWidth = 0;
                continue;
            }
            // Control codes: 0x01 and its argument add no width, and 0x02 is measured as the
            // character that follows it.
            if(c < ' ')
            {
                // palette change
                if(c == '\001')
                {
                    index++;
                    continue;
                }
                if(c != '\002')
                    continue;
                index++;
                c = s.charAt(index);
            }
            int charWidth = font.charWidth(c);
            char next;
            if(this == GameState.activeFont)
            {
                next = s.charAt(index);
                if(next == 'N' || next == 'P' || next == 'T' || next == 'I')
                    charWidth -= 2;
            }
            lineWidth += charWidth;
            // closing punctuation never starts a new line
            if(lineWidth <= maxWidth || index < length - 1 && ((next = s.charAt(index + 1)) == '\uFF01' || next == '\u3002' || next == '\uFF0C' || next == '\u201D'))
                continue;
            int back;
            for(back = chunkStart; back >= 0 && s.charAt(back) == ' '; back--)
                lineWidth -= font.charWidth(c);

            // The break falls after the character that overflowed, or after the code of an inline
            // frame, and the next line starts again from zero width.
            lineBreaks[pos++] = (short)(index + 1);
            lineBreaks[pos++] = lineWidth;
            lineWidth = 0;
        }

        // Text that ends with a newline adds no empty last line.
        if(lineWidth != 0)
        {
            lineBreaks[pos++] = (short)length;
            lineBreaks[pos++] = lineWidth;
        }
        // pos is 1 plus 2 per line, so halving it gives the count.
        lineBreaks[0] = (short)(pos / 2);//line count
        return lineBreaks;
    }

    /**
     * Draws wrapText lines starting at firstLine, at most maxLines of them (-1 draws all), each
     * lineGap + lineHeight below the last. Palette escapes carry over between lines, and the
     * palette is restored at the end.
     */
    public final void drawWrappedText(Graphics graphics, String s, short[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
        if(GameState.shouldSkip())
            return;
        short lineCount = lines[0];
        if(maxLines == -1)
            maxLines = lineCount + 1;
        int step = lineGap + lineHeight;
        if((anchor & Graphics.BOTTOM) != 0)//draw text above
            y -= step * (lineCount - 1);
        else//vertical center
        if((anchor & Graphics.VCENTER) != 0)
            y -= step * (lineCount - 1) >> 1;
        savedPalette = currentPalette;
        int drawn = 0;
        for(int line = firstLine; line < lineCount && drawn <= maxLines - 1; line++, drawn++)
        {
            // end of the previous line
            drawStart = line <= 0 ? 0 : lines[(line - 1) * 2 + 1];
            drawEnd = lines[line * 2 + 1];
            // A line that ended at a newline would otherwise start on that character, so it is
            // skipped.
            if(drawStart < s.length() && s.charAt(drawStart) == '\n')
                drawStart++;
            int lineX = x;
            int lineY = y + drawn * step;
            
            if((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0)
            {
                // lines[(line+1)*2] is this line's stored width, used for right and centered
                // alignment.
                if((anchor & Graphics.RIGHT) != 0)
                    lineX -= lines[(line + 1) * 2];
                else
                if((anchor & Graphics.HCENTER) != 0)
                    lineX -= lines[(line + 1) * 2] >> 1;//line width/2
                if((anchor & Graphics.BOTTOM) != 0)
                    lineY -= lineHeight;
                else
                if((anchor & Graphics.VCENTER) != 0)
                    lineY -= lineHeight >> 1;
            }
            // Anchor 0 keeps drawChars from measuring again, and restorePalette false keeps the
            // savedPalette set here.
            drawChars(graphics, s, lineX, lineY, 0, false);
        }

        drawStart = -1;
        drawEnd = -1;
        currentPalette = savedPalette;
    }

    /**
     * Measures s, or its drawStart..drawEnd range, into textWidth and textHeight using the same
     * advances as drawChars. Printable characters use the system font width, spaces use image 0
     * width plus offsetX[0], and each newline adds lineGap + heights[0].
     */
    public final void measureText(String s) {
        textWidth = 0;
        textHeight = heights[0] & 0xff;
        int width = 0;
        int start = drawStart < 0 ? 0 : drawStart;
        int end;
        if((end = drawEnd < 0 ? s.length() : drawEnd) > s.length())
            end = s.length();
        for(int index = start; index < end; index++)
        {
            char c;
            if((c = s.charAt(index)) > ' ')
            {
                width += font.charWidth(c);
                if(textHeight < lineHeight)
                    textHeight = lineHeight;
                continue;
            }
            if(c == ' ')
            {
                width += (widths[0] & 0xff) + offsetX[0];
                continue;
            }
            if(c == '\n')
            {
                if(width > textWidth)
                    textWidth = width;
                width = 0;
                textHeight += lineGap + (heights[0] & 0xff);
                continue;
            }
            // Palette escape: its argument character is skipped and adds no width.
            if(c == '\001')
            {
                index++;
                continue;
            }
            if(c == '\002')
            {
                index++;
                char code = s.charAt(index);
                // The code character indexes frame entries directly, which lands in group 0
                // because that group always starts at entry 0.
                int sprite = spriteIndex[code] & 0xff;
                width += (widths[sprite] & 0xff) + offsetX[code] + offsetX[0];
                if(this == GameState.activeFont)
                {
                    code = s.charAt(index);
                    if(code == 'N' || code == 'P' || code == 'T' || code == 'I')
                        width -= 2;
                }
            }
        }

        if(width > textWidth)
            textWidth = width;
        if(textWidth > 0)
            //subtracting one space
            textWidth -= offsetX[0];
    }

    public final void drawText(Graphics graphics, String s, int x, int y, int anchor) {
        drawChars(graphics, s, x, y, anchor, true);
    }

     private void drawChars(Graphics graphics, String s, int x, int y, int anchor, boolean restorePalette) {
        if(GameState.shouldSkip())
            return;
        // The pen starts offsetY[0] above y.
        int top = y - offsetY[0];
        // The anchors RIGHT, HCENTER, BOTTOM and VCENTER are resolved by measuring the text
        // first; other anchor bits draw from (x, y).
        if((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0)
        {
            measureText(s);
            if((anchor & Graphics.RIGHT) != 0)
                x -= textWidth;
            else
            if((anchor & Graphics.HCENTER) != 0)
                x -= textWidth >> 1;
            if((anchor & Graphics.BOTTOM) != 0)//draw text above
                top -= textHeight;
            else
            if((anchor & Graphics.VCENTER) != 0)
                top -= textHeight >> 1;
        }
        graphics.setFont(font);
        int penX = x;
        int penY = top;
        if(restorePalette)
            savedPalette = currentPalette;
        int start = drawStart < 0 ? 0 : drawStart;
        int end = drawEnd < 0 ? s.length() : drawEnd;
        for(int index = start; index < end; index++)
        {
            char c;
            if((c = s.charAt(index)) > ' ')
            {
                graphics.setColor(textColors[currentPalette]);
                // The pen marks the character's top-left corner.
                graphics.drawChar(c, penX, penY, Graphics.TOP | Graphics.LEFT);
                penX += font.charWidth(c);
                continue;
            }
            if(c == ' ')
            {
                penX += (widths[0] & 0xff) + offsetX[0];
                continue;
            }
            if(c == '\n')
            {
                penX = x;
                penY += lineGap + (heights[0] & 0xff);
                continue;
            }
            // The next character is a palette index. Values at or above paletteCount are ignored,
            // except 0xFF, which restores savedPalette.
            if(c == '\001')
            {
                index++;
                if(s.charAt(index) < paletteCount)
                    currentPalette = s.charAt(index);
                //0xff = palette reset
                if(s.charAt(index) == '\377')
                    currentPalette = savedPalette;
                continue;
            }
            if(c == '\002')
            {
                // inline frame of frame group 0
                index++;
                char code = s.charAt(index);
                int sprite = spriteIndex[code] & 0xff;
                // The frames named by charMap entries 169 and 64 are lowered by a quarter of
                // charHeight, the second one 3 pixels further.
                if(code == (charMap[169] & 0xff))
                    drawFrame(graphics, 0, code, penX, penY + (charHeight >> 2), 0, 0, 0);
                else
                if(code == (charMap[64] & 0xff))
                    drawFrame(graphics, 0, code, penX, penY + (charHeight >> 2) + 3, 0, 0, 0);
                else
                    drawFrame(graphics, 0, code, penX, penY, 0, 0, 0);
                // The advance is the frame's image width plus its own X offset plus the spacing
                // offsetX[0].
                penX += (widths[sprite] & 0xff) + offsetX[code] + offsetX[0];
                if(this == GameState.activeFont)
                {
                    code = s.charAt(index);
                    if(code == 'N' || code == 'P' || code == 'T' || code == 'I')
                        penX -= 2;
                }
            }
        }

        // drawText passes true, so palette escapes don't outlast a single call.
        if(restorePalette)
            currentPalette = savedPalette;
    }

    // stores from - 1, each separator position and to; returns the number of parts
    private static int splitIndices(String s, int from, int to, char separator, int[] positions)
    {
        // Example: "ab\ncd" over 0..5 stores -1, 2, 5 and returns 2; line n then runs from
        // positions[n]+1 up to positions[n+1].
        int count = 0;
        positions[count] = from - 1;
        for(int index = from; index < to; index++)
            if(s.charAt(index) == separator)
            {
                positions[++count] = index;
            }
        positions[++count] = to;
        return count;
    }

    public final void drawMultiline(Graphics graphics, String s, int x, int y, int anchor) {
        if(GameState.shouldSkip())
            return;
        // Draws s split at newlines, aligning each line by itself through drawText.
        drawMultilineRange(graphics, s, x, y, anchor, 0, s.length());
    }

    private void drawMultilineRange(Graphics graphics, String s, int x, int y, int anchor, int from, int to) {
        // 100 slots hold up to 98 newlines.
        int[] positions = new int[100];
        int lineCount = splitIndices(s, from, to, '\n', positions);
        // The step uses heights[0], where drawWrappedText uses lineHeight.
        int step = lineGap + (heights[0] & 0xff);
        // The block is first moved up by its extra lines; drawText then applies the anchor to each
        // line again.
        if((anchor & Graphics.BOTTOM) != 0)//draw text above
            y -= step * (lineCount - 1);
        else
        if((anchor & Graphics.VCENTER) != 0)
            y -= step * (lineCount - 1) >> 1;
        for(int line = 0; line < lineCount; line++)
        {
            drawStart = positions[line] + 1;
            drawEnd = positions[line + 1];
            // drawStart and drawEnd limit drawText to this line. They are reset to -1 afterwards
            // so later calls draw whole strings.
            drawText(graphics, s, x, y + line * step, anchor);
        }

        drawStart = -1;
        drawEnd = -1;
    }

    public final void setPalette(int index) {
        // Indices at or above paletteCount are ignored, keeping the current palette.
        if(index < paletteCount)
            currentPalette = index;
    }

}
