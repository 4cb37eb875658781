/*
 * Plays stage 1 from the language screen through the menu, help, the first scene, the puzzle and
 * the closing chain, using only cursor moves, clicks and key taps. Levels are reached by
 * awaitLevel, and sprites are looked up by id each time because screens replace them. toMenu,
 * toFirstScene and toPuzzle build on each other, each starting where the previous one ends;
 * solvePuzzle and deliver carry items onto the hero.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Every screen of stage 1 after the start, played with the phone's keys. */
public class ScreensTest extends PhoneTest {

    /**
     * The middle of the 176 by 208 stage, in stage coordinates.
     */
    static final int CENTRE_X = 88;
    static final int CENTRE_Y = 104;
    static final int HERO_Y = 120;      // the chain spot, the centre plus sizes[7]

    @Test
    public void clickingALabelChoosesItsLanguageForTheMenu() throws Exception {
        // Sprite 16 is the second label; clicking it sets langIndex 1 and loads the menu text in
        // that language.
        moveCursor(CENTRE_X, intOf(sprite(16), "y"));
        click();
        awaitLevel(2);
        assertEquals(1, get("CGameLogics1", "langIndex"));
        assertEquals("PLAY", ((String[]) get(logic(), "textLines"))[0]);
    }

    @Test
    public void menuOpensHelpAndItsLabelLeadsBackThenExitEndsTheMidlet() throws Exception {
        toMenu();
        moveCursor(CENTRE_X, intOf(sprite(3), "y"));
        click();
        awaitLevel(4);
        // The help text is read on the screen row of the stage's centre, 214 - 104 = 110: its
        // RUS_FONT pixels must cross x 88 and be centred within 7 pixels, left + right + 1 being
        // 176 for an exact centre.
        int[] screen = paint();
        int left = 176;
        int right = 0;
        for (int x = 0; x < 176; x++) {
            if ((screen[(SCREEN_BOTTOM - CENTRE_Y) * 176 + x] & 0xFFFFFF) == RUS_FONT) {
                left = Math.min(left, x);
                right = x;
            }
        }
        assertTrue("a row across the centre", left < CENTRE_X && right > CENTRE_X);
        assertTrue("centred", Math.abs(left + right + 1 - 176) <= 7);
        Field rows = logic().getClass().getDeclaredField("textLines");
        rows.setAccessible(true);
        // With textLines replaced directly, a text holding an empty row must paint exactly like
        // the same text without it.
        rows.set(logic(), new String[] {"", "A", "B"});
        screen = paint();
        rows.set(logic(), new String[] {"", "A", "", "B"});
        assertArrayEquals("an empty row is skipped", screen, paint());

        // The help screen starts with the cursor on sprite 10, whose click returns to the menu.
        assertEquals(intOf(sprite(10), "y"), intOf(cursor(), "y"));
        click();
        awaitLevel(2);
        moveCursor(CENTRE_X, intOf(sprite(4), "y"));
        // Key 5 on sprite 4 ends the MIDlet; the loop polls up to 100 times 50 ms, 5 seconds, for
        // the emulator's current MIDlet to change.
        press(Canvas.KEY_NUM5);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotEquals("main.Main", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    @Test
    public void heroTakesTwoClicksToOpenThePuzzleAndTheLabelLeadsToTheMenu() throws Exception {
        toFirstScene();
        // Sprite 21 must already be gone when the first scene is reached.
        assertNull("21 is removed as it appears", sprite(21));
        moveCursor(CENTRE_X, intOf(sprite(0), "y"));
        click();
        // The first click on the hero only moves it to state 1.
        assertEquals(1, intOf(sprite(0), "state"));
        moveCursor(CENTRE_X, intOf(sprite(9), "y"));
        click();
        awaitLevel(2);

        // After a round trip to the menu the hero again needs two clicks: the first leaves level 1
        // in place, the second opens level 3.
        click();
        awaitLevel(1);
        moveCursor(CENTRE_X, intOf(sprite(0), "y"));
        click();
        assertEquals(1, level());
        click();
        awaitLevel(3);
    }

    @Test
    public void itemsGivenInOrderGrowTheHeroAndWrongOnesGoHome() throws Exception {
        toPuzzle();
        Object hero = sprite(14);
        Object item = sprite(6);
        // Item 6 given first is refused: the hero stays in state 0, the item drops back to state
        // 0, and atlas 2 stays loaded.
        deliver(6);
        assertEquals("a wrong item", 0, intOf(hero, "state"));
        assertEquals(0, intOf(item, "state"));
        assertEquals(CENTRE_X, intOf(item, "x"));
        Object[] atlas = (Object[]) get(stage(), "atlasImages");
        assertNotNull(atlas[2]);

        // After items 5, 6 and 7 the hero is in state 3 and all three items are removed, which
        // releases atlas 2.
        solvePuzzle();
        assertEquals(3, intOf(hero, "state"));
        assertNull(sprite(5));
        assertNull(sprite(6));
        assertNull(sprite(7));
        assertEquals(0, ((int[]) get(stage(), "atlasRefCounts"))[2]);
        assertNull(atlas[2]);
    }

    @Test
    public void theHeroGivesWayToTheChainThatEndsOnTheMenu() throws Exception {
        toPuzzle();
        solvePuzzle();
        // Each click advances the chain: the hero gives way to sprite 12 at the chain spot, 12 to
        // 13, and the click on 13 returns to the menu.
        click();
        assertNull(sprite(14));
        assertNotNull(sprite(12));
        assertEquals(HERO_Y, intOf(sprite(12), "y"));
        click();
        assertNull(sprite(12));
        assertNotNull(sprite(13));
        click();
        awaitLevel(2);
    }

    void toMenu() throws Exception {
        click();
        awaitLevel(2);
    }

    void toFirstScene() throws Exception {
        toMenu();
        click();
        awaitLevel(1);
        assertEquals(5, intOf(stage(), "type"));
    }

    void toPuzzle() throws Exception {
        toFirstScene();
        moveCursor(CENTRE_X, intOf(sprite(0), "y"));
        click();
        click();
        awaitLevel(3);
    }

    /** Items 5, 6 and 7 given in order; each goes home with key 0 once the hero has taken it. */
    void solvePuzzle() throws Exception {
        for (int id = 5; id <= 7; id++) {
            int x = intOf(sprite(id), "x");
            int y = intOf(sprite(id), "y");
            deliver(id);
            // Each accepted item raises the hero's state to id - 4, so 5 gives 1, 6 gives 2 and 7
            // gives 3.
            assertEquals(id - 4, intOf(sprite(14), "state"));
            if (id < 7) {
                // Key 0 sends the taken item back to its starting spot in state 0; the last item
                // is not sent back.
                tap(Canvas.KEY_NUM0);
                assertEquals(x, intOf(sprite(id), "x"));
                assertEquals(y, intOf(sprite(id), "y"));
                assertEquals(0, intOf(sprite(id), "state"));
            }
        }
    }

    /** Clicks the item to hold it, carries it over the hero and holds fire there. */
    void deliver(int id) throws Exception {
        Object item = sprite(id);
        moveCursor(intOf(item, "x"), intOf(item, "y"));
        click();
        // The click picks the item up into state 1, and it then follows the cursor, as its y at
        // the hero shows.
        assertEquals(1, intOf(item, "state"));
        moveCursor(CENTRE_X, HERO_Y);
        assertEquals(HERO_Y, intOf(item, "y"));
        int fire = canvas.getKeyCode(Canvas.FIRE);
        // Fire is held for three frames and the outcome read two frames after release.
        press(fire);
        frames(3);
        release(fire);
        frames(2);
    }
}
