/*
 * Checks the game's first screen and that a second startApp, as on resume, keeps the same canvas.
 * The screen is painted offscreen and read on the row SCREEN_BOTTOM minus a sprite's y, since
 * stage y grows upward from the screen's bottom.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends PhoneTest {

    @Test
    public void opensTheLanguageScreenOnceAndKeepsItsCanvasOnResume() throws Exception {
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        // The game opens on level 6 with the cursor on label 15.
        assertEquals(6, level());
        Object label = sprite(15);
        assertEquals(intOf(label, "x"), intOf(cursor(), "x"));
        assertEquals(intOf(label, "y"), intOf(cursor(), "y"));

        int[] screen = paint();
        assertEquals(intOf(stage(), "backgroundColor"), screen[0] & 0xFFFFFF);
        assertTrue("Russian label", rowHas(screen, SCREEN_BOTTOM - intOf(label, "y"), RUS_FONT));
        assertTrue("English label", rowHas(screen, SCREEN_BOTTOM - intOf(sprite(16), "y"), ENG_FONT));

        // Calling startApp again must not build a new GameCanvas or replace the display's current
        // screen.
        call(midlet, "startApp");
        frames(1);
        assertSame(canvas, get("GameCanvas", "instance"));
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    }

    static boolean rowHas(int[] screen, int y, int color) {
        // Scans one 176-pixel row, ignoring the alpha byte.
        for (int x = 0; x < 176; x++) {
            if ((screen[y * 176 + x] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }
}
