import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.Consumer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class SpriteFontTest {
    // palette 0: transparent, red, green, blue; palette 1: transparent, cyan, magenta, yellow
    static final int[] COLORS = { 0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFFF00 };
    static Font font;

    // the emulator's device, as org.microemu.app.Headless sets it up, before SpriteFont asks for a Font
    @BeforeClass
    public static void device() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, SpriteFontTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        font = SpriteFont.defaultFont;
    }

    @Before
    public void reset() {
        GameState.exiting = false;
        GameState.paused = false;
        GameState.activeFont = null;
    }

    // image 0 is red, image 1 green and blue; group 0 places them at (1, 0) and (2, 1), group 1
    // nests group 0 at (1, 2), and sequence 0 holds group 1 at (3, 1) with flip 1
    static Bank sprites() {
        return new Bank(0x1000000).images(1, 1, 2, 1).entries(0, 1, 0, 0, 1, 2, 1, 0, 0, 1, 2, 0x10).groups(2, 1)
            .elements(1, 0, 3, 1, 1).sequences(1).palettes(0x8888, 4, COLORS).pixels(0x5602, new int[] { 1 }, new int[] { 2, 3 });
    }

    // image 0 (4 by 10, at x offset 1) spaces the text; every other frame of group 0 is image 1, one
    // red pixel; charMap names frames 1 and 2 for characters 169 and 64
    static SpriteFont text() {
        int[] entries = new int[85 * 4];
        entries[1] = 1;
        for(int i = 4; i < entries.length; i += 4)
            entries[i] = 1;
        SpriteFont bank = new Bank(0x1000000).images(4, 10, 1, 1).entries(entries).groups(85).elements().sequences()
            .palettes(0x8888, 4, COLORS).pixels(0x5602, new int[40], new int[] { 1 }).load();
        bank.charMap = new byte[256];
        bank.charMap[169] = 1;
        bank.charMap[64] = 2;
        return bank;
    }

    // what draw paints on a white 24 by 24 image, as x,y=rrggbb for each other pixel, row by row
    static String paint(Consumer<Graphics> draw) {
        Image image = Image.createImage(24, 24);
        draw.accept(image.getGraphics());
        StringBuilder text = new StringBuilder();
        for(int y = 0; y < 24; y++)
            for(int x = 0; x < 24; x++)
                if(Bank.pixel(image, x, y) != -1)
                    text.append(text.length() > 0 ? " " : "").append(String.format("%d,%d=%06x", x, y, Bank.pixel(image, x, y) & 0xffffff));
        return text.toString();
    }

    static int width(String s) {
        int width = 0;
        for(int i = 0; i < s.length(); i++)
            width += font.charWidth(s.charAt(i));
        return width;
    }

    static void assertLines(short[] lines, int... expected) {
        assertEquals(Arrays.toString(expected), Arrays.toString(Arrays.copyOf(lines, 1 + 2 * lines[0])));
    }

    @Test
    public void loadDataReadsEveryTableOfAnIndexedBank() {
        SpriteFont bank = new Bank(0x1000402).images(7, 8, 2, 1, 0, 0, 1, 1).entries(0, -300, 200, 0x10, 1, 5, -6, 0, 1, 0, 0, 0)
            .groups(2, 1).elements(0, 0, -3, 4, 1, 1, 0, 0, 0, 0).sequences(1, 1)
            .palettes(0x8888, 2, 0xFF112233, 0x80445566).pixels(0x5602, new int[] { 1, 0 }, new int[] { 1 }).load();
        assertArrayEquals(new byte[] { 7, 0 }, bank.srcX);
        assertArrayEquals(new byte[] { 2, 1 }, bank.widths);
        assertArrayEquals(new short[] { -300, 5, 0 }, bank.offsetX);
        assertArrayEquals(new short[] { 200, -6, 0 }, bank.offsetY);
        assertArrayEquals(new short[] { 0, 2 }, bank.frameStarts);
        assertArrayEquals(new byte[] { -3, 0 }, bank.elementOffsetX);
        assertArrayEquals(new short[] { 0, 1 }, bank.seqStarts);
        assertArrayEquals(new int[] { 0xFF112233, 0x80445566 }, bank.palettes[0]);
        assertTrue(bank.hasAlpha);
        assertArrayEquals(new short[] { 0, 2 }, bank.dataOffsets);
        assertArrayEquals(new byte[] { 1, 0, 1 }, bank.pixelData);
    }

    @Test
    public void loadDataWidensEachPaletteFormat() {
        int[][] formats = {
            { 0x4444, 0xF0A3, 0x7123, 0xFF00AA33, 0x77112233 },
            { 0x5515, 0xFC00, 0x7FFF, 0xFFF80000, 0x00F8F8F8 },
            { 0x6505, 0xFFFF, 0xF81F, 0xFFF8FCF8, 0x00F800F8 } };
        for(int[] format : formats)
        {
            SpriteFont bank = new Bank(0x1000000).images(1, 1).entries().groups().elements().sequences()
                .palettes(format[0], 2, format[1], format[2]).pixels(0x5602, new int[] { 0 }).load();
            assertArrayEquals(new int[] { format[3], format[4] }, bank.palettes[0]);
            assertTrue(bank.hasAlpha);
        }
    }

    @Test
    public void loadDataPrintsTruncatedData() {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        SpriteFont bank = new SpriteFont();
        try {
            bank.loadData(Arrays.copyOf(sprites().bytes(), 20), 0);
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("ArrayIndexOutOfBoundsException"));
        assertArrayEquals(new byte[] { 1, 2 }, bank.widths);
    }

    @Test
    public void decodePixelsExpandsEachModeIntoTheBuiltPalette() {
        int[] indices = { 1, 1, 1, 2, 0, 3, 3, 3 };
        int[][] modes = {
            { 0x64F0, 9, 2, 0, 11 },
            { 0x27F1, 0x83, 1, 2, 0, 0x83, 3 },
            { 0x56F2, 3, 1, 0x82, 2, 0, 3, 3 },
            { 0x1600, 0x11, 0x12, 0x03, 0x33 },
            { 0x0400, 0x56, 0x3F },
            { 0x5602, 1, 1, 1, 2, 0, 3, 3, 3 },
            { 0x0200, 0xB1 } };
        for(int[] mode : modes)
        {
            SpriteFont bank = new Bank(0x1000000).images(4, 2).entries().groups().elements().sequences()
                .palettes(0x8888, 4, COLORS).pixels(mode[0], Arrays.copyOfRange(mode, 1, mode.length)).load();
            bank.buildPaletteImages(1, 0, -1, -1);
            int[] pixels = new int[8];
            bank.images[1][0].getRGB(pixels, 0, 4, 0, 0, 4, 2);
            for(int i = 0; i < 8; i++)
                assertEquals(COLORS[4 + (mode[0] == 0x0200 ? 0xB1 >> 7 - i & 1 : indices[i])], pixels[i]);
        }
    }

    @Test
    public void pngBankDrawsRegionsInEachPatchedPalette() throws Exception {
        byte[] primaries = { 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, -1, -1, -1 };
        byte[] secondaries = { 0, 0, 0, 0, -1, -1, -1, 0, -1, -1, -1, 0, 0, -1, -1, -1 };
        SpriteFont bank = new Bank(0x20000002).images(2, 0, 2, 2).entries().groups().elements().sequences()
            .png(4, 2, new byte[] { 0, 1, 2, 3, 3, 2, 1, 0 }, primaries, secondaries).load();
        assertEquals("0,0=00ff00 1,0=0000ff 0,1=ff0000", paint(g -> bank.drawSprite(g, 0, 0, 0, 0)));
        bank.setPalette(1);
        assertEquals("0,0=ff00ff 1,0=ffff00 0,1=00ffff", paint(g -> bank.drawSprite(g, 0, 0, 0, 0)));
    }

    @Test
    public void prebuiltPaletteImagesOutliveReleasedBuffers() {
        SpriteFont bank = sprites().load();
        bank.buildPaletteImages(0, 1, -1, -1);
        bank.buildPaletteImages(1, 1, 1, 0);
        assertNull(bank.images[0][0]);
        assertSame(bank.images[0][1], bank.images[1][1]);
        bank.releaseBuffers();
        assertNull(bank.pixelData);
        assertEquals("1,0=00ff00 2,0=0000ff", paint(g -> {
            bank.drawSprite(g, 0, 0, 0, 0);
            bank.drawSprite(g, 1, 1, 0, 0);
        }));
    }

    @Test
    public void drawSpriteFlipsPrebuiltImagesAndCutsDecodedOnes() {
        SpriteFont bank = new Bank(0x1000000).images(2, 2).entries().groups().elements().sequences()
            .palettes(0x8888, 4, COLORS).pixels(0x5602, new int[] { 1, 2, 3, 1 }).load();
        // decoded: only the part right of and below the origin, and nothing wholly outside the clip
        assertEquals("0,0=00ff00 0,1=ff0000", paint(g -> bank.drawSprite(g, 0, -1, 0, 0)));
        assertEquals("", paint(g -> {
            g.setClip(0, 0, 2, 2);
            bank.drawSprite(g, 0, 2, 0, 0);
        }));
        bank.buildPaletteImages(0, 0, -1, -1);
        assertEquals("0,0=00ff00 1,0=ff0000 0,1=ff0000 1,1=0000ff", paint(g -> bank.drawSprite(g, 0, 0, 0, 1)));
        assertEquals("0,0=0000ff 1,0=ff0000 0,1=ff0000 1,1=00ff00", paint(g -> bank.drawSprite(g, 0, 0, 0, 2)));
        assertEquals("0,0=ff0000 1,0=0000ff 0,1=00ff00 1,1=ff0000", paint(g -> bank.drawSprite(g, 0, 0, 0, 3)));
    }

    @Test
    public void frameGroupsAndElementsPlaceMirrorAndNest() {
        SpriteFont bank = sprites().load();
        bank.buildPaletteImages(0, 0, -1, -1);
        assertEquals("3,2=ff0000 4,3=00ff00 5,3=0000ff", paint(g -> bank.drawFrameGroup(g, 0, 2, 2, 0, 0, 0)));
        assertEquals("4,2=ff0000 2,3=0000ff 3,3=00ff00", paint(g -> bank.drawFrameGroup(g, 0, 6, 2, 1, 0, 0)));
        assertEquals("4,4=ff0000 5,5=00ff00 6,5=0000ff", paint(g -> bank.drawFrameGroup(g, 1, 2, 2, 0, 0, 0)));
        // the element's flip 1 is xored in, its offset taken against the anchor and mirrored
        assertEquals("2,5=ff0000 0,6=0000ff 1,6=00ff00", paint(g -> bank.drawElement(g, 0, 0, 2, 2, 0, 0, 0)));
        assertEquals("7,3=00ff00 8,3=0000ff 6,4=ff0000", paint(g -> bank.drawElement(g, 0, 0, 8, 8, 3, 1, 0)));
    }

    @Test
    public void sequencesGiveLengthsAndUnsignedStarts() {
        int[] elements = new int[201 * 5];
        elements[1 * 5 + 1] = 6;
        elements[200 * 5 + 1] = 250;
        // no images: the palette after the sequences is not read
        SpriteFont bank = new Bank(0x1000000).images().entries().groups().elements(elements).sequences(200, 1)
            .palettes(0x8888, 1, 0).load();
        assertEquals(200, bank.getSequenceLength(0));
        assertEquals(6, bank.getElementFrame(0, 1));
        assertEquals(250, bank.getElementFrame(1, 0));
        assertNull(bank.palettes);
    }

    @Test
    public void boundsCoverEveryFrameScaledAnchoredAndMirrored() {
        // the later frame lies further left: offset 0 width 10, then offset -5 width 5
        SpriteFont bank = new Bank(0).images(10, 4, 5, 4).entries(0, 0, 0, 0, 1, -5, 0, 0).groups(2).elements().sequences().load();
        int[] bounds = new int[4];
        bank.getFrameBounds(bounds, 0, 1);
        assertArrayEquals(new int[] { -5 << 8, 0, 0, 4 << 8 }, bounds);
        bank.computeBounds(bounds, 0, 50, 20, 0, 2, 1);
        assertArrayEquals(new int[] { 43 << 8, 19 << 8, 58 << 8, 23 << 8 }, bounds);
        bank.computeBounds(bounds, 0, 50, 20, 3, 2, 1);
        assertArrayEquals(new int[] { 38 << 8, 15 << 8, 53 << 8, 19 << 8 }, bounds);
    }

    @Test
    public void measureTextAddsFontFrameAndSpaceWidths() {
        SpriteFont bank = text();
        bank.lineGap = 2;
        // a space is image 0's width plus offsetX[0], and one offsetX[0] is taken off the end
        bank.measureText("ab c");
        assertEquals(width("ab") + 5 + width("c") - 1, SpriteFont.textWidth);
        assertEquals(SpriteFont.lineHeight, SpriteFont.textHeight);
        // an inline frame is its image width plus offsetX[0]; a palette escape adds nothing
        bank.measureText("\u0001\u0001\u0002\u0001\n\u0002\u0001\u0002\u0001");
        assertEquals(4 - 1, SpriteFont.textWidth);
        assertEquals(10 + 2 + 10, SpriteFont.textHeight);
        SpriteFont.drawStart = 1;
        SpriteFont.drawEnd = 99;
        bank.measureText("abc");
        SpriteFont.drawStart = -1;
        SpriteFont.drawEnd = -1;
        assertEquals(width("bc") - 1, SpriteFont.textWidth);
    }

    @Test
    public void drawTextAnchorsEscapesAndInlineFrames() {
        SpriteFont bank = text();
        assertEquals("19,0=ff0000", paint(g -> bank.drawText(g, "\u0002\u0003", 20, 10, Graphics.RIGHT | Graphics.BOTTOM)));
        assertEquals("19,5=ff0000 21,5=ff0000", paint(g -> bank.drawText(g, "\u0002\u0003\u0002\u0003", 20, 10, Graphics.HCENTER | Graphics.VCENTER)));
        // 0x01 1 switches to palette 1, 0xFF restores, and 5 is past paletteCount
        assertEquals("0,0=00ffff 2,0=ff0000 4,0=ff0000", paint(g -> bank.drawText(g, "\u0001\u0001\u0002\u0003\u0001\u00FF\u0002\u0003\u0001\u0005\u0002\u0003", 0, 0, 0)));
        // the frames charMap[169] and charMap[64] name are lowered
        int lowered = SpriteFont.charHeight >> 2;
        assertEquals("4,0=ff0000 0," + lowered + "=ff0000 2," + (lowered + 3) + "=ff0000", paint(g -> bank.drawText(g, "\u0002\u0001\u0002\u0002\u0002\u0003", 0, 0, 0)));
        assertTrue(paint(g -> bank.drawText(g, "M", 0, 0, 0)).contains("=f8e0e8"));
        // the active font's N code is 2 pixels narrower
        assertEquals("0,0=ff0000 2,0=ff0000", paint(g -> bank.drawText(g, "\u0002N\u0002\u0003", 0, 0, 0)));
        GameState.activeFont = bank;
        assertEquals("0,0=ff0000", paint(g -> bank.drawText(g, "\u0002N\u0002\u0003", 0, 0, 0)));
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndAfterTheOverflow() {
        SpriteFont bank = text();
        bank.updateLineGap();
        assertEquals(5, bank.lineGap);
        assertLines(bank.wrapText("ab\ncd", 100), 2, 2, width("ab"), 5, width("cd"));
        assertLines(bank.wrapText("\u0001\u0001abcd", width("ab") + 1), 2, 5, width("abc"), 6, width("d"));
        // closing punctuation stays on the line of the character before it
        assertLines(bank.wrapText("ab\uFF01c", width("a") + 1), 2, 3, width("ab\uFF01"), 4, width("c"));
        // an inline frame's code stays with its escape
        assertLines(bank.wrapText("aa\u0002Aaa", 2 * width("a") + 1), 2, 4, width("aaA"), 6, width("aa"));
    }

    @Test
    public void drawWrappedTextDrawsChosenLinesAnchoredWithPalettesCarried() {
        SpriteFont bank = text();
        String s = "\u0001\u0001\u0002\u0003\n\u0002\u0003\u0002\u0003\n\u0002\u0003";
        short[] lines = bank.wrapText(s, 100);
        assertEquals("0,0=ff0000 2,0=ff0000", paint(g -> bank.drawWrappedText(g, s, lines, 0, 0, 1, 1, 0)));
        int step = SpriteFont.lineHeight;
        int first = 20 - width("\u0003");
        int second = 20 - 2 * width("\u0003");
        // BOTTOM lifts the block by its lines less one, then each line by lineHeight
        assertEquals(String.format("%d,%d=00ffff %d,%d=00ffff %d,%d=00ffff", first, 40 - 3 * step, second, 40 - 2 * step, second + 2, 40 - 2 * step),
            paint(g -> bank.drawWrappedText(g, s, lines, 20, 40, 0, 2, Graphics.RIGHT | Graphics.BOTTOM)));
        // the palette is restored after the call
        assertEquals("0,0=ff0000", paint(g -> bank.drawText(g, "\u0002\u0003", 0, 0, 0)));
    }

    @Test
    public void drawMultilineAnchorsEachLine() {
        SpriteFont bank = text();
        assertEquals("19,10=ff0000 17,20=ff0000 19,20=ff0000", paint(g -> bank.drawMultiline(g, "\u0002\u0003\n\u0002\u0003\u0002\u0003", 20, 30, Graphics.RIGHT | Graphics.BOTTOM)));
    }

    @Test
    public void setPaletteColorsSpritesAndTextBelowPaletteCount() {
        SpriteFont bank = sprites().load();
        bank.setPalette(1);
        bank.setPalette(2);
        assertEquals("0,0=00ffff", paint(g -> bank.drawSprite(g, 0, 0, 0, 0)));
        assertTrue(paint(g -> bank.drawText(g, "M", 0, 0, 0)).contains("=833adb"));
    }

    @Test
    public void dottedLineStampsDotsByRadiusAndPhase() {
        Image image = Image.createImage(24, 24);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        // radius 2: a dot every 7 pixels, the first 4 in at phase 1 and 2 in at phase 3
        SpriteFont.drawDottedLine(g, 0, 5, 20, 5, 0xFF0000, 2, 1);
        SpriteFont.drawDottedLine(g, 5, 8, 5, 23, 0x0000FF, 2, 3);
        assertEquals(0x123456, g.getColor());
        int[] dots = { 4, 5, 11, 5, 18, 5, 5, 10, 5, 17 };
        for(int i = 0; i < dots.length; i += 2)
            assertTrue(Bank.pixel(image, dots[i], dots[i + 1]) != -1);
        assertEquals(-1, Bank.pixel(image, 7, 5));
        assertEquals(-1, Bank.pixel(image, 5, 13));
    }

    @Test
    public void gameStateStopsLoadingWrappingAndDrawing() {
        SpriteFont bank = text();
        GameState.exiting = true;
        assertEquals(0, sprites().load().frameCount);
        assertNull(bank.wrapText("ab", 100));
        GameState.exiting = false;
        short[] lines = bank.wrapText("ab", 100);
        GameState.paused = true;
        assertEquals("", paint(g -> {
            bank.drawFrameGroup(g, 0, 0, 0, 0, 0, 0);
            bank.drawText(g, "M\u0002\u0003", 0, 0, 0);
            bank.drawWrappedText(g, "ab", lines, 0, 0, 0, -1, 0);
            bank.drawMultiline(g, "ab", 0, 0, 0);
        }));
    }
}
