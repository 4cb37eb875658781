/*
 * Checks one engine rule per test by calling GameCanvas and Sprite methods through reflection on
 * the game's event thread, so each step falls between two frames. The rules covered are text
 * tables, the key queue, camera clamping, atlas reference counts, overlap links and the click
 * animation. Steps that must see no frame between them run inside one between task.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules that the screens rest on, each tested in the running game. */
public class RulesTest extends PhoneTest {

    @Test
    public void textTablesSplitIntoTablesOfLines() throws Exception {
        // The menu resource splits into two tables of lines, the second holding the three menu
        // words.
        String[][] menu = (String[][]) call("GameCanvas", "loadTextTable", "/c", 51);
        assertEquals(2, menu.length);
        assertEquals(3, menu[0].length);
        assertArrayEquals(new String[] {"PLAY", "HELP", "EXIT"}, menu[1]);
        String[][] language = (String[][]) call("GameCanvas", "loadTextTable", "/d", 51);
        assertEquals(1, language.length);
        assertArrayEquals(new String[] {"RUSSKI&", "ENGLISH"}, language[0]);
        // A resource that does not exist gives null rather than an exception.
        assertNull(call("GameCanvas", "loadTextTable", "/none", 51));
    }

    @Test
    public void theKeyQueueKeepsFourEventsOldestFirst() throws Exception {
        int x = intOf(cursor(), "x");
        int y = intOf(cursor(), "y");
        // All five events are queued inside one task, so no frame consumes any of them before
        // keyBits is read.
        Object queued = between(() -> {
            call(canvas, "keyPressed", Canvas.KEY_NUM6);
            call(canvas, "keyReleased", Canvas.KEY_NUM6);
            call(canvas, "keyPressed", Canvas.KEY_NUM2);
            call(canvas, "keyReleased", Canvas.KEY_NUM2);
            call(canvas, "keyPressed", Canvas.KEY_NUM8);
            return get("GameCanvas", "keyBits");
        });
        assertEquals(0x0C8C1090, ((Integer) queued).intValue());
        // Four frames drain the queue to 0, and the queued events move the cursor 4 in x and 4 in
        // y.
        frames(4);
        assertEquals(0, ((Integer) get("GameCanvas", "keyBits")).intValue());
        assertEquals(x + 4, intOf(cursor(), "x"));
        assertEquals(y + 4, intOf(cursor(), "y"));
    }

    @Test
    public void theCameraStaysInsideTheMap() throws Exception {
        Object stage = stage();
        between(() -> {
            // With a 100 by 100 size the horizontal limit comes out as 76.
            call("GameCanvas", "setCamera", 0, 6, 100, 100);
            assertEquals(76, intOf(stage, "maxCameraX"));
            set(stage, "cameraX", 50);
            set(stage, "cameraY", -3);
            // The camera is put out of range at 50, -3; a call with a 500 by 500 size pulls both
            // back to 0 and the view fills 176 by 208 from y 6.
            call("GameCanvas", "setCamera", 0, 6, 500, 500);
            return null;
        });
        assertEquals(176, intOf(stage, "viewWidth"));
        assertEquals(208, intOf(stage, "viewHeight"));
        assertEquals(6, intOf(stage, "viewY"));
        assertEquals(0, intOf(stage, "cameraX"));
        assertEquals(0, intOf(stage, "cameraY"));
        // A negative size leaves an empty view.
        between(() -> call("GameCanvas", "setCamera", 0, 6, -1, -1));
        assertEquals(0, intOf(stage, "viewWidth"));
        assertEquals(0, intOf(stage, "viewHeight"));
    }

    @Test
    public void atlasesLoadOnceAndAreReleasedWithTheirLastSprite() throws Exception {
        int[] counts = (int[]) get(stage(), "atlasRefCounts");
        Object[] images = (Object[]) get(stage(), "atlasImages");
        // Sprites 5 and 6 both draw from atlas 2, so spawning them loads it once and counts two
        // users.
        Object[] items = between(() -> new Object[] {
            call("GameCanvas", "spawnSprite", 5, 20, 20), call("GameCanvas", "spawnSprite", 6, 40, 20)});
        assertEquals(2, counts[2]);
        Object image = images[2];
        assertNotNull(image);
        // A change of state keeps the sprite's hold on the atlas and must not load the image
        // again.
        between(() -> call(items[0], "setState", 1));
        assertEquals(2, counts[2]);
        assertSame("not loaded again", image, images[2]);
        between(() -> call("GameCanvas", "removeSprite", items[0]));
        // Removing the same sprite a second time must not drop the count again.
        between(() -> call("GameCanvas", "removeSprite", items[0]));
        assertEquals(1, counts[2]);
        // The last user's removal releases the image, leaving a null slot.
        between(() -> call("GameCanvas", "removeSprite", items[1]));
        assertEquals(0, counts[2]);
        assertNull(images[2]);
    }

    @Test
    public void overlapLinksOnceAndSeparationUnlinks() throws Exception {
        // Hero 14 and item 5 in state 1 are spawned in one task; with the item at x 36 their boxes
        // only share an edge.
        Object[] pair = between(() -> {
            Object hero = call("GameCanvas", "spawnSprite", 14, 20, 20);
            Object item = call("GameCanvas", "spawnSprite", 5, 36, 20);
            call(item, "setState", 1);
            return new Object[] {hero, item};
        });
        Vector<?> touching = (Vector<?>) get(pair[1], "touching");
        Vector<?> touchedBy = (Vector<?>) get(pair[0], "touchedBy");
        frames(2);
        assertEquals("boxes sharing an edge", 0, touching.size());
        // At x 35 they overlap, and within three frames the item lists the hero in touching and
        // the hero lists the item in touchedBy.
        between(() -> set(pair[1], "x", 35));
        frames(3);
        assertEquals(1, touching.size());
        assertEquals(1, touchedBy.size());
        // Moving apart unlinks both lists within one frame.
        between(() -> set(pair[1], "x", 60));
        frames(1);
        assertEquals(0, touching.size());
        assertEquals(0, touchedBy.size());
        between(() -> set(pair[1], "x", 35));
        frames(3);
        String unlinked = between(() -> {
            // setState on the touched sprite clears both lists in the same call, before any frame
            // runs.
            call(pair[0], "setState", 1);
            return touching.size() + " " + touchedBy.size();
        });
        assertEquals("the touched side's change of state unlinks both lists", "0 0", unlinked);
        frames(3);
        assertEquals(1, touchedBy.size());
        // The toucher's setState clears both lists as well, again without waiting for a frame.
        between(() -> call(pair[1], "setState", 0));
        assertEquals("the toucher's change of state unlinks both lists", "0 0",
                touching.size() + " " + touchedBy.size());
    }

    @Test
    public void aClickEndsOnItsLastFrameAndTheCursorIdlesAgain() throws Exception {
        moveCursor(40, 120);
        Object cursor = cursor();
        // Key 5 is pressed with the cursor at 40, 120 and never released.
        press(Canvas.KEY_NUM5);
        // Read on the event thread, so each read falls between the same two frames.
        Callable<String> look = () -> get(cursor, "state") + " " + get(cursor, "finished");
        // The click state 2 lasts through two frame gaps; the third read finds state 0 with
        // finished still false.
        assertEquals("2 false", between(look));
        assertEquals("2 false", between(look));
        assertEquals("0 false", between(look));
        frames(5);
        // Five frames later it is still state 0 and not finished, so the idle animation loops.
        assertEquals("looping", "0 false", between(look));
    }

    /**
     * Only public int fields can be set; returning true lets the call serve as a Callable's
     * result.
     */
    static boolean set(Object target, String name, int value) throws Exception {
        target.getClass().getField(name).setInt(target, value);
        return true;
    }
}
