/*
 * Drives the cursor with every direction key in the emulator and reads its position by reflection
 * after fixed frame counts. The first loop checks each key's direction and that the cursor stops
 * on release; the second part holds diagonals until the cursor is pinned at the stage's corners.
 */
package main;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CursorTest extends PhoneTest {

    @Test
    public void keysMoveTheCursorUntilReleasedAndKeepItOnTheStage() throws Exception {
        // Each row is a key code and the expected signs of the x and y change; y grows upward, so
        // key 2 and UP give +1.
        int[][] keys = {
            {Canvas.KEY_NUM2, 0, 1}, {Canvas.KEY_NUM8, 0, -1}, {Canvas.KEY_NUM4, -1, 0}, {Canvas.KEY_NUM6, 1, 0},
            {canvas.getKeyCode(Canvas.UP), 0, 1}, {canvas.getKeyCode(Canvas.DOWN), 0, -1},
            {canvas.getKeyCode(Canvas.LEFT), -1, 0}, {canvas.getKeyCode(Canvas.RIGHT), 1, 0},
            {Canvas.KEY_NUM1, -1, 1}, {Canvas.KEY_NUM3, 1, 1}, {Canvas.KEY_NUM7, -1, -1}, {Canvas.KEY_NUM9, 1, -1},
        };
        for (int[] key : keys) {
            int x = intOf(cursor(), "x");
            int y = intOf(cursor(), "y");
            press(key[0]);
            frames(3);
            release(key[0]);
            frames(2);
            int dx = intOf(cursor(), "x") - x;
            int dy = intOf(cursor(), "y") - y;
            assertEquals("key " + key[0], key[1], Integer.signum(dx));
            assertEquals("key " + key[0], key[2], Integer.signum(dy));
            // Three more frames with no key held must leave the cursor where the release left it.
            frames(3);
            assertEquals("stopped after key " + key[0], x + dx, intOf(cursor(), "x"));
            assertEquals("stopped after key " + key[0], y + dy, intOf(cursor(), "y"));
        }

        press(Canvas.KEY_NUM3);
        // Sixty frames of key 3 pin the cursor at the far corner, 176 by 208, and key 7 then
        // brings it to 0, 0.
        frames(60);
        assertEquals(176, intOf(cursor(), "x"));
        assertEquals(208, intOf(cursor(), "y"));
        release(Canvas.KEY_NUM3);
        press(Canvas.KEY_NUM7);
        frames(60);
        assertEquals(0, intOf(cursor(), "x"));
        assertEquals(0, intOf(cursor(), "y"));
    }
}
