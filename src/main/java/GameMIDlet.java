/*
 * Starts the game: loads the shipped sprite bank into a SpriteFont and paints its sprites and
 * text on a Canvas. The lifecycle sets GameState, which SpriteFont reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private SpriteFont bank;
    private final View view = new View();
    // wrapped once at start, since wrapText refuses while the game shuts down
    private String story;
    private short[] lines;

    private final class View extends Canvas {
        protected void paint(Graphics g) {
            g.setColor(0x102030);
            g.fillRect(0, 0, getWidth(), getHeight());
            // the sequence's elements, the middle one flipped by its flags
            for(int i = 0; i < bank.getSequenceLength(0); i++)
                bank.drawElement(g, 0, i, getWidth() >> 1, 40, 0, 0, 0);
            // palette escape 0x01 1, restored by 0xFF, and inline icons
            bank.drawText(g, "Gold " + icon('@') + " \u0001\u0001x12\u0001\u00FF " + icon(169) + icon('*'), getWidth() >> 1, 46, Graphics.HCENTER | Graphics.TOP);
            bank.drawWrappedText(g, story, lines, 4, 66, 0, -1, Graphics.LEFT | Graphics.TOP);
            bank.drawMultiline(g, "Score\n1200", getWidth() - 4, getHeight() - 4, Graphics.RIGHT | Graphics.BOTTOM);
            bank.setPalette(1);
            bank.drawText(g, "Night " + icon('@'), 4, getHeight() - 4, Graphics.LEFT | Graphics.BOTTOM);
            bank.setPalette(0);
            SpriteFont.drawDottedLine(g, 4, getHeight() - 40, getWidth() - 4, getHeight() - 40, 0xFFFFFF, 2, 1);
        }

        protected void hideNotify() {
            GameState.paused = true;
        }

        protected void showNotify() {
            GameState.paused = false;
        }
    }

    // the escape that draws the icon charMap gives character c
    private String icon(int c) {
        return "\u0002" + (char)(bank.charMap[c] & 0xff);
    }

    protected void startApp() {
        if(bank == null)
        {
            bank = new SpriteFont();
            bank.loadData(read("/sprites.bin"), 0);
            bank.updateLineGap();
            bank.charMap = new byte[256];
            bank.charMap['@'] = 1;
            bank.charMap[169] = 2;
            bank.charMap['*'] = 3;
            GameState.activeFont = bank;
            for(int p = 0; p < bank.paletteCount; p++)
                bank.buildPaletteImages(p, 0, -1, -1);
            bank.releaseBuffers();
            story = "The \u0001\u0001night\u0001\u00FF market opens. Trade " + icon('@') + " for " + icon(169) + " and mind the guards.";
            lines = bank.wrapText(story, view.getWidth() - 28);
        }
        GameState.paused = false;
        Display.getDisplay(this).setCurrent(view);
    }

    protected void pauseApp() {
        GameState.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        GameState.exiting = true;
    }

    private byte[] read(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            byte[] chunk = new byte[512];
            for(int n; (n = in.read(chunk)) > 0; )
                out.write(chunk, 0, n);
            in.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return out.toByteArray();
    }
}
