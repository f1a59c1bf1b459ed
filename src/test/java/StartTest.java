import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

public class StartTest {
    @Test
    public void emulatorRunsTheMidletThatPaintsTheShippedBank() throws Exception {
        Headless.main(new String[] { "GameMIDlet" });
        assertEquals("GameMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
        Image screen = null;
        for(int wait = 0; wait < 100 && screen == null; wait++, Thread.sleep(100))
            screen = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        // the canvas starts below the status bar, at the first row of its background, and is
        // painted down to its dotted line
        int top = 40;
        for(int wait = 0; wait < 100 && (top == 40 || Bank.pixel(screen, 8, top + 136) != -1); wait++, Thread.sleep(100))
            for(top = 0; top < 40 && Bank.pixel(screen, 0, top) != 0xFF102030; top++)
                ;
        // sprites of sequence 0 stand at x 58, 88 and 118; the eye shows the middle one flipped
        assertEquals(0xFF000000, Bank.pixel(screen, 59, top + 27));
        assertEquals(0xFF000000, Bank.pixel(screen, 85, top + 27));
        assertEquals(0xFF4488DD, Bank.pixel(screen, 89, top + 27));
        int[] colors = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(colors, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int text = 0;
        int escaped = 0;
        for(int color : colors)
        {
            text += color == 0xFFF8E0E8 ? 1 : 0;
            escaped += color == 0xFF833ADB ? 1 : 0;
        }
        // text in palette 0's color, and in palette 1's after the escape and setPalette
        assertTrue(text > 50 && escaped > 50);
    }
}
