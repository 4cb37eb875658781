package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no window, as a phone would, and reaches its classes
 * through the MIDlet's own class loader. Keys are given to the canvas on the event thread, between
 * two frames, as the phone gives them.
 */
@SuppressWarnings("unchecked")
public abstract class PhoneTest {

    static final int SCREEN_BOTTOM = 214;   // the stage's y 0 on a 220 high screen
    static final int RUS_FONT = 0xFFFFFF;
    static final int ENG_FONT = 0x80FFFF;

    MIDlet midlet;
    Canvas canvas;

    @Before
    public void startGame() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "main.Main"});
        midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("main.Main", midlet.getClass().getName());
        canvas = (Canvas) get("GameCanvas", "instance");
        frames(1);
    }

    Object get(String className, String name) throws Exception {
        Field field = midlet.getClass().getClassLoader().loadClass("main." + className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static int intOf(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** Calls the only method of that name, on the object or, given a class name, statically. */
    Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof String
                ? midlet.getClass().getClassLoader().loadClass("main." + target) : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object stage() throws Exception {
        return get("GameCanvas", "currentStage");
    }

    Object logic() throws Exception {
        return get(stage(), "logic");
    }

    int level() throws Exception {
        return intOf(stage(), "level");
    }

    /** The first sprite with that id, or null. */
    Object sprite(int id) throws Exception {
        for (Object sprite : (Vector<?>) get(stage(), "sprites")) {
            if (intOf(sprite, "spriteId") == id) {
                return sprite;
            }
        }
        return null;
    }

    Object cursor() throws Exception {
        return get(logic(), "cursorSprite");
    }

    void press(int keyCode) throws Exception {
        between(() -> call(canvas, "keyPressed", keyCode));
    }

    void release(int keyCode) throws Exception {
        between(() -> call(canvas, "keyReleased", keyCode));
    }

    void tap(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
        frames(3);
    }

    /**
     * Runs the task on the game's event thread, where the phone delivers keys, after the next
     * frame, and gives back its result.
     */
    <T> T between(Callable<T> task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            fail("the game's event thread is stuck");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        return (T) result[0];
    }

    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            between(() -> null);
        }
    }

    void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (between(condition)) {
                return;
            }
        }
        fail("waited in vain for " + what);
    }

    void awaitLevel(int level) throws Exception {
        await("level " + level, () -> level() == level);
    }

    /** Holds a direction key until the cursor stands on x, then on y. */
    void moveCursor(int x, int y) throws Exception {
        steer("x", x, Canvas.KEY_NUM6, Canvas.KEY_NUM4);
        steer("y", y, Canvas.KEY_NUM2, Canvas.KEY_NUM8);
    }

    private void steer(String axis, int to, int upKey, int downKey) throws Exception {
        int from = intOf(cursor(), axis);
        if (from != to) {
            int key = to > from ? upKey : downKey;
            press(key);
            // Released in the frame that reaches the spot, so the cursor stops on it.
            await("the cursor's " + axis + " at " + to, () -> {
                int at = intOf(cursor(), axis);
                if (to > from ? at < to : at > to) {
                    return false;
                }
                call(canvas, "keyReleased", key);
                return true;
            });
            frames(1);
        }
        assertEquals(to, intOf(cursor(), axis));
    }

    void click() throws Exception {
        tap(Canvas.KEY_NUM5);
    }

    /** The canvas drawn as the phone would draw it, 176 x 220 pixels. */
    int[] paint() throws Exception {
        Image image = Image.createImage(176, 220);
        between(() -> call(canvas, "paint", image.getGraphics()));
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }
}
