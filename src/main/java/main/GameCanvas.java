/*
 * Drives the game on a MIDP canvas, one frame per call of run, which re-queues itself through
 * Display.callSerially so frames stay serialized with input and painting. keyPressed and
 * keyReleased queue events in keyBits; each frame run pops one, passes it to the stage's
 * GameLogic, ticks sprites, tests collisions, advances animations, switches stage when setTarget
 * has changed Stage.nextStageId or nextLevel, and asks for a repaint. All state is static and
 * reached through currentStage, so loadStage must run before any other stage call, and after
 * unloadStage nothing that reads currentStage may run until the next loadStage.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Stages are cached by Integer stage id. A cached stage is reused by later loadStage calls
     * until unloadStage removes it. loadStage for another level builds a new one in its place.
     */
    private static Hashtable stages = new Hashtable(1);
    public static Stage currentStage;

    /**
     * Virtual key codes returned by mapKeyCode; all fit in 7 bits (the largest is 23), which
     * leaves 0x80 free for the press flag and lets run index the 24-entry keyDown array with them.
     */
    private static final int KEY_PRIMARY = 6;
    private static final int KEY_SECONDARY = 7;
    public static final int KEY_UP = 1;
    public static final int KEY_RIGHT = 4;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 3;
    public static final int KEY_ACTION = 5;
    private static final int KEY_CANCEL = 8;
    private static final int KEY_MENU = 9;
    public static final int KEY_0 = 10;
    public static final int KEY_1 = 11;
    public static final int KEY_2 = 12;
    public static final int KEY_3 = 13;
    public static final int KEY_4 = 14;
    public static final int KEY_5 = 15;
    public static final int KEY_6 = 16;
    public static final int KEY_7 = 17;
    public static final int KEY_8 = 18;
    public static final int KEY_9 = 19;
    private static final int KEY_ASTERISK = 20;
    private static final int KEY_POUND = 21;
    private static final int KEY_SOFT_SELECT = 22;
    private static final int KEY_SOFT_CANCEL = 23;

    /**
     * Queue of up to four key events, one per byte, oldest in the low byte; each byte is a virtual
     * key, plus KEY_PRESSED for a press. A zero byte marks an empty slot.
     */
    private static int keyBits;
    private static int currentKey;
    private static final int SOFT_SHIFT = 0;
    private static final int KEY_PRESSED = 0x80;    // flag indicating key is pressed
    public static int screenWidth;                         // screen dimensions
    public static int screenHeight;
    public static int clipY;                        // y-clip for camera rendering
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int loadProgressA;
    private static int loadProgressB;
    /**
     * Start time of the current frame, read by the frame limiter at the end of run.
     */
    private static long lastFrameTime = 0;
    public static GameCanvas instance = null;

    /**
     * Only records the request; run compares these ids with the current stage at the end of its
     * frame and calls loadStage there, so the rest of that frame still runs on the old stage.
     */
    public static void setTarget(int stageId, int level) {
        Stage.nextStageId = stageId;
        Stage.nextLevel = level;
    }

    /**
     * Builds the stage the first time, or reuses the cached one. Data files are named from the
     * ids: stage 1, level 6 reads a1.dat, g1.dat and p6l1.dat. reset() and onLoad() run in both
     * cases. A cached stage of another level is built again.
     */
    public static void loadStage(int stageId, int level) {
        // The outgoing logic gets onUnload before anything is replaced; on the first load, or
        // after unloadStage, currentStage is null and this is skipped.
        if (currentStage != null) {
            currentStage.logic.onUnload();
        }

        // The offscreen buffer and progress counters are cleared on every load, including when the
        // stage comes from the cache.
        offscreenImage = null;
        offscreenGraphics = null;
        loadProgressA = 0;
        loadProgressB = 0;

        currentStage = (Stage) stages.get(new Integer(stageId));
        // Gives the runtime a chance to reclaim released memory before new data files are read.
        System.gc();
        Thread.yield();

        // A cached stage of another level is replaced under the same id, so the cache holds at
        // most one level per stage id.
        if (currentStage == null || currentStage.level != level) {
            Stage stage = new Stage();
            currentStage = stage;
            stage.stageId = stageId;
            stage.level = level;
            // Matching nextStageId and nextLevel to the loaded ids keeps the end-of-frame check in
            // run from loading again on the next frame.
            Stage.nextStageId = stageId;
            Stage.nextLevel = level;
            // Five image slots for loadImage; a zero info entry marks a slot as free.
            stage.loadedImages = new Image[5];
            stage.loadedImageInfo = new int[5];
            try {
                // The logic class is chosen by stage id: stage 1 uses main.CGameLogics1.
                stage.logic = (GameLogic) Class.forName("main.CGameLogics" + stageId).newInstance();
            } catch (Exception e) {
            }
            try {
                Stage.loadAnimationData(stage, "a" + stageId + ".dat");
            } catch (Exception e) {
            }
            try {
                Stage.loadGraphicsData(stage, "g" + stageId + ".dat");
            } catch (Exception e) {
            }
            try {
                Stage.loadLevelData(stage, "p" + stage.level + "l" + stageId + ".dat");
            } catch (Exception e) {
            }
            Stage.prepare(stage);
            stages.put(new Integer(stageId), currentStage);
        }
        // These run for cached and newly built stages alike, so per-visit state is set up on every
        // load.
        currentStage.reset();
        currentStage.logic.onLoad();
    }

    /**
     * Drops the stage from the cache without calling onUnload; the next loadStage sees no current
     * stage and builds that id again from its files.
     */
    public static void unloadStage() {
        stages.remove(new Integer(currentStage.stageId));
        currentStage = null;
        System.gc();
        Thread.yield();
    }

    public static Sprite spawnSprite(int spriteId, int x, int y) {
        return currentStage.addSprite(spriteId, x, y);
    }

    public static void removeSprite(Sprite sprite) {
        Stage stage = currentStage;
        // Only a sprite still in the list is processed, so a second removal of the same sprite
        // does nothing.
        if (stage.sprites.removeElement(sprite)) {
            // release the images used by the sprite's current animation
            if (sprite.drawCommands != null) {
                // Draw commands start at index 2 in groups of three, with the atlas number in the
                // low byte of the third word. Each use lowers that atlas's reference count, and
                // the image is dropped at zero, matching the counting done in Sprite.setState.
                int max = sprite.drawCommands.length - 2;
                for (int i = 2; i < max; i += 3) {
                    int atlas = sprite.drawCommands[i + 2] & 0xff;
                    if (sprite.stage.atlasImages[atlas] != null && --sprite.stage.atlasRefCounts[atlas] == 0) {
                        sprite.stage.atlasImages[atlas] = null;
                    }
                }
            }
            // Unlinks the sprite from both sides of every collision pair so no other sprite keeps
            // it in touching or touchedBy; no collision callback runs.
            int count = sprite.touching.size();
            for (int i = 0; i < count; i++) {
                Sprite other = (Sprite) sprite.touching.elementAt(i);
                other.touchedBy.removeElement(sprite);
            }
            count = sprite.touchedBy.size();
            for (int i = 0; i < count; i++) {
                Sprite other = (Sprite) sprite.touchedBy.elementAt(i);
                other.touching.removeElement(sprite);
            }
            // run and paint loop up to spriteCount, so it must drop together with the list.
            stage.spriteCount--;
        }
    }

    /**
     * Sets the view rectangle in screen pixels, with ry measured up from the bottom of the screen:
     * with screenHeight 320, ry 0 and rh 240, viewY is 80 and clipY is 80. Width and height are
     * clamped to 0 up to the map size in pixels.
     */
    public static void setCamera(int rx, int ry, int rw, int rh) {
        if (rw < 0) {
            rw = 0;
        } else if (rw > currentStage.columns * currentStage.tileWidth) {
            rw = currentStage.columns * currentStage.tileWidth;
        }
        if (rh < 0) {
            rh = 0;
        } else if (rh > currentStage.rows * currentStage.tileHeight) {
            rh = currentStage.rows * currentStage.tileHeight;
        }

        // When the view grows the highest valid camera position drops, so the camera is clamped
        // first: a 320-pixel-wide map with camera 200 and view growing from 100 to 176 gets
        // maxCameraX 144 and camera 144. A shrinking view only raises the limit, so no clamp is
        // needed.
        if (currentStage.viewWidth < rw || currentStage.viewHeight < rh) {
            currentStage.viewWidth = rw;
            currentStage.viewHeight = rh;
            clipY = screenHeight - currentStage.viewHeight;
            currentStage.maxCameraX = currentStage.columns * currentStage.tileWidth - currentStage.viewWidth;
            currentStage.maxCameraY = currentStage.rows * currentStage.tileHeight - currentStage.viewHeight;
            int cx = currentStage.cameraX;
            int cy = currentStage.cameraY;
            if (cx < 0) {
                cx = 0;
            } else if (cx > currentStage.maxCameraX) {
                cx = currentStage.maxCameraX;
            }
            if (cy < 0) {
                cy = 0;
            } else if (cy > currentStage.maxCameraY) {
                cy = currentStage.maxCameraY;
            }
            currentStage.cameraX = cx;
            currentStage.cameraY = cy;
        }

        currentStage.viewX = rx;
        currentStage.viewY = screenHeight - ry - rh;
        currentStage.viewWidth = rw;
        currentStage.viewHeight = rh;
        clipY = screenHeight - currentStage.viewHeight;
        currentStage.maxCameraX = currentStage.columns * currentStage.tileWidth - currentStage.viewWidth;
        currentStage.maxCameraY = currentStage.rows * currentStage.tileHeight - currentStage.viewHeight;
    }

    /**
     * Takes the first slot whose info is zero and returns its index, or -1 when all five are used.
     * The info word packs maxWidth in bits 8 to 15 and maxHeight in bits 0 to 7, each cut to 8
     * bits: 40 and 30 give 0x281E. A call with 0 and 0 leaves its slot marked free for the next
     * call.
     */
    public static int loadImage(String path, int maxWidth, int maxHeight) throws IOException {
        Stage stage = currentStage;
        // find the first free image slot
        int slot;
        for (slot = 0; slot < stage.loadedImageInfo.length && stage.loadedImageInfo[slot] != 0; slot++) {
        }
        if (slot == stage.loadedImageInfo.length) {
            return -1;
        }
        // The leading slash makes the name absolute within the application's resources.
        stage.loadedImages[slot] = Image.createImage("/" + path);
        stage.loadedImageInfo[slot] = (maxWidth & 0xff) << 8 | maxHeight & 0xff;
        return slot;
    }

    public static void exit() {
        // A MIDlet must call notifyDestroyed itself to end; destroyApp runs first so the MIDlet's
        // cleanup happens before that.
        Main.instance.destroyApp(false);
        Main.instance.notifyDestroyed();
    }

    /**
     * Keypad digits, star, pound and the soft key codes -6, -7, 7777 and 7778 are matched by code
     * first, so a digit key that the device also maps to a game action reports the digit. Only
     * unmatched codes go through getGameAction. Returns -1 for anything else, which keyPressed and
     * keyReleased ignore.
     */
    private int mapKeyCode(int keyCode) {
        // map phone keypad to virtual key
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return KEY_0;
            case Canvas.KEY_NUM1:
                return KEY_1;
            case Canvas.KEY_NUM2:
                return KEY_2;
            case Canvas.KEY_NUM3:
                return KEY_3;
            case Canvas.KEY_NUM4:
                return KEY_4;
            case Canvas.KEY_NUM5:
                return KEY_5;
            case Canvas.KEY_NUM6:
                return KEY_6;
            case Canvas.KEY_NUM7:
                return KEY_7;
            case Canvas.KEY_NUM8:
                return KEY_8;
            case Canvas.KEY_NUM9:
                return KEY_9;
            case Canvas.KEY_STAR:
                return KEY_ASTERISK;
            case Canvas.KEY_POUND:
                return KEY_POUND;
            case -6:
            case 7777:
                return KEY_SOFT_SELECT;
            case -7:
            case 7778:
                return KEY_SOFT_CANCEL;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.DOWN:
                return KEY_DOWN;
            case Canvas.LEFT:
                return KEY_LEFT;
            case Canvas.RIGHT:
                return KEY_RIGHT;
            case Canvas.UP:
                return KEY_UP;
            case Canvas.FIRE:
                return KEY_ACTION;
            case Canvas.GAME_A:
                return KEY_PRIMARY;
            case Canvas.GAME_B:
                return KEY_SECONDARY;
            case Canvas.GAME_C:
                return KEY_CANCEL;
            case Canvas.GAME_D:
                return KEY_MENU;
            default:
                return -1;
        }
    }

    public final void keyPressed(int keyCode) {
        int key = mapKeyCode(keyCode);
        int shift = SOFT_SHIFT;
        // The top byte in use means four events are already queued, and the new one is dropped.
        if (key < 0 || (keyBits & ~0xffffff) != 0) {
            return;
        }
        for (; (keyBits >> shift & 0xff) != 0; shift += 8) {
            ;
        }
        // The event goes into the lowest empty byte: with keyBits 0x85 (fire pressed), pressing UP
        // (1) finds byte 1 empty and gives 0x8185.
        keyBits |= (key | KEY_PRESSED) << shift;
    }

    public final void keyReleased(int keyCode) {
        int key = mapKeyCode(keyCode);
        int shift = SOFT_SHIFT;
        if (key < 0 || (keyBits & ~0xffffff) != 0) {
            return;
        }
        for (; (keyBits >> shift & 0xff) != 0; shift += 8) {
            ;
        }
        // Same queue as keyPressed, but without KEY_PRESSED, so run treats the byte as a release.
        keyBits |= key << shift;
    }

    public final void init() {
        instance = this;
        random.setSeed(System.currentTimeMillis());

        // Full-screen mode is set before reading the size so screenWidth and screenHeight match
        // the area paint and setCamera use.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        loadStage(1, 6);
        Display.getDisplay(Main.instance).setCurrent(this);
        // Queues the first frame; each run queues the next.
        Display.getDisplay(Main.instance).callSerially(this);
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    /**
     * Reads an obfuscated text resource and splits it into tables of lines.
     * Each byte is XORed with a key starting at 51 and decreasing by one per byte.
     * A backslash followed by 'P' starts a new table; lines end with a carriage return.
     * Returns null if the resource cannot be read.
     */
    public static String[][] loadTextTable(String path, int reserved) {
        // The key restarts at 51 for each pass and drops once per byte read, including the byte
        // after a backslash, so both passes decode every byte the same way.
        int key = 51;
        short lineCount = 0;
        short tableCount = 0;
        String line = "";
        Vector lineCounts = new Vector(2);
        int afterSeparator = 0;
        InputStream in = path.getClass().getResourceAsStream(path);
        String[][] tables;
        try {
            // first pass: count tables and lines per table
            int read;
            while ((read = in.read()) != -1) {
                byte ch = (byte) ((byte) read ^ key--);
                // A carriage return counts a line, except the one ending a separator line, which
                // afterSeparator holds back.
                if (ch == 13) {
                    if (afterSeparator == 0) {
                        lineCount++;
                    }
                    afterSeparator = 0;
                }
                int next;
                // A \P sequence closes the current table: its line count is saved and counting
                // restarts at zero for the next one.
                if (ch == 92 && (next = in.read()) != -1) {
                    byte escaped = (byte) ((byte) next ^ key--);
                    if (escaped == 80) {
                        lineCounts.addElement(new Integer(lineCount));
                        lineCount = 0;
                        tableCount++;
                        afterSeparator = 1;
                        continue;
                    }
                    if (escaped == 13) {
                        lineCount++;
                    }
                }
            }
            // Lines after the last separator form a final table only if at least one was counted;
            // text with no closing carriage return adds no line.
            if (lineCount > 0) {
                tableCount++;
                lineCounts.addElement(new Integer(lineCount));
            }
            tables = new String[tableCount][];
            in.close();

            // second pass: collect the lines
            InputStream in2 = path.getClass().getResourceAsStream(path);
            key = 51;
            short table = 0;
            short index = 0;
            int skipLine = 0;
            while ((read = in2.read()) != -1) {
                byte ch = (byte) ((byte) read ^ key--);
                // Second pass: characters above 31 are appended to the line, and other control
                // bytes except carriage return are dropped.
                if (ch != 13) {
                    int next;
                    if (ch == 92 && (next = in2.read()) != -1) {
                        if ((ch = (byte) ((byte) next ^ key--)) == 80) {
                            index = 0;
                            table++;
                            skipLine = 1;
                            continue;
                        }
                    }
                    if (ch > 31) {
                        line = new StringBuffer().append(line).append((char) ch).toString();
                    }
                    continue;
                }
                // The carriage return ending the separator line discards any text that followed \P
                // on it.
                if (skipLine != 0) {
                    skipLine = 0;
                    line = "";
                    continue;
                }
                if (tables[table] == null) {
                    // Each table's row array is made at its first stored line, sized from the
                    // first pass.
                    tables[table] = new String[((Integer) lineCounts.elementAt(table)).intValue()];
                }
                tables[table][index++] = line;
                line = "";
            }
            in2.close();
        } catch (Exception e) {
            tables = null;
        }
        return tables;
    }

    public final void paint(Graphics g) {
        g.setColor(currentStage.backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Moves the origin right by viewX and vertically by viewY minus clipY. Sprite.draw places
        // a sprite at screenHeight minus y plus cameraY, so after this shift world y equal to
        // cameraY lands on the bottom edge of the view and y grows upward: with screenHeight 320,
        // viewY 80 and viewHeight 240, clipY is 80 and the shift is 0.
        g.translate(currentStage.viewX, -(clipY - currentStage.viewY));
        Stage stage = currentStage;
        for (int i = 0; i < stage.spriteCount; i++) {
            Sprite sprite = (Sprite) stage.sprites.elementAt(i);
            int left = sprite.x + sprite.offsetX - stage.cameraX;
            int top = sprite.y - sprite.offsetY - stage.cameraY;
            // draw only sprites whose bounding box overlaps the view
            if (left + sprite.boxW >= 0 && left <= stage.viewWidth && top - sprite.boxH <= stage.viewHeight && top >= 0) {
                // The clip is set back to the view rectangle before each sprite and its drawSprite
                // hook.
                g.setClip(0, clipY, stage.viewWidth, stage.viewHeight);
                sprite.draw(g);
                stage.logic.drawSprite(sprite, g);
            }
        }
        // Runs once after all sprites, in the translated origin.
        stage.logic.drawOverlay(g);
    }

    public final void run() {
        // get current time for frame management
        lastFrameTime = System.currentTimeMillis();

        // ── input ───────────────────────────────────────────────────────

        // shift out the oldest queued key event
        currentKey = keyBits & 0xff;
        // The unsigned shift brings the next event into the low byte and frees the top byte for
        // new keys. Only one event is handled per frame, so a burst of keys spreads over several
        // frames.
        keyBits >>>= 8;

        // store the event on the stage and update the key state
        Stage stage = currentStage;
        stage.keyEvent = currentKey;
        if (stage.keyEvent != 0) {
            // keyDown is set to true on a press and false on a release before the press or release
            // callback runs, so the callback sees the new state.
            stage.logic.keyDown[stage.keyEvent & 0x7f] = (stage.keyEvent & KEY_PRESSED) != 0;
        }

        // dispatch key events to game logic
        if (stage.keyEvent != 0) {
            switch (stage.keyEvent & KEY_PRESSED)  // check press flag
            {
                case KEY_PRESSED:
                    stage.logic.onKeyPressed(stage.keyEvent & 0x7f);
                    break;
                default:
                    stage.logic.onKeyReleased(stage.keyEvent & 0x7f);
                    break;
            }
        }


        // ── step all sprites ────────────────────────────────────────────
        for (int es = 0; es < stage.spriteCount; es++) {
            Sprite sprite = (Sprite) stage.sprites.elementAt(es);

            // per-frame callback for sprites whose state sets this flag
            if (sprite.ticking) {
                // Called every frame for as long as the sprite's state keeps ticking set.
                stage.logic.onTick(sprite);
            }

            // check collisions against the sprite types listed in collisionIds
            if (sprite.collisionIds != null) {

                // Each sprite tests only from its own side, so a pair whose sprites list each
                // other's ids gets callbacks from both directions.
                int[] types = sprite.collisionIds;
                int count = sprite.collisionIds.length;

                // The current frame's hitbox: bits 0 to 7 are a signed x offset, 8 to 15 a signed
                // y offset subtracted from y, 16 to 23 the width and 24 to 31 the height.
                // 0x1008FE04 gives x plus 4, y plus 2, width 8 and height 16. A zero width means
                // no hitbox this frame.
                int ox = sprite.x + (byte) sprite.frameData[sprite.animIndex];
                int oy = sprite.y - (byte) (sprite.frameData[sprite.animIndex] >> 8);
                int ow = sprite.frameData[sprite.animIndex] >> 16 & 0xff;
                int oh = sprite.frameData[sprite.animIndex] >> 24 & 0xff;

                if (ow != 0) {
                    for (int n = 0; n < stage.spriteCount; n++) {
                        Sprite target = (Sprite) stage.sprites.elementAt(n);
                        if (target == sprite) {
                            continue;
                        }
                        int tw = target.frameData[target.animIndex] >> 16 & 0xff;
                        if (tw == 0) {
                            continue;
                        }

                        // Only targets whose spriteId appears in collisionIds are tested; the
                        // break after the first matching id keeps duplicate ids from testing a
                        // pair twice.
                        for (int t = 0; t < count; t++) {
                            if (types[t] != target.spriteId) {
                                continue;
                            }

                            int tx = target.x + (byte) target.frameData[target.animIndex];
                            int ty = target.y - (byte) (target.frameData[target.animIndex] >> 8);
                            int th = target.frameData[target.animIndex] >> 24 & 0xff;

                            // A box spans [x, x + w) across and (y - h, y] vertically. Boxes that
                            // only share an edge don't overlap: ox 0 with width 10 misses tx 10
                            // but hits tx 9.
                            boolean xOverlap = (ox >= tx && ox < tx + tw)
                                    || (ox + ow > tx && ox + ow < tx + tw)
                                    || (tx >= ox && tx < ox + ow)
                                    || (tx + tw > ox && tx + tw < ox + ow);
                            boolean yOverlap = (oy > ty - th && oy <= ty)
                                    || (oy - oh < ty && oy - oh > ty - th)
                                    || (ty > oy - oh && ty <= oy)
                                    || (ty - th < oy && ty - th > oy - oh);

                            // The first overlapping frame links both sprites and calls
                            // onCollisionStart, and each later one calls onCollisionContinue.
                            // Separation unlinks the pair with no callback.
                            if (xOverlap && yOverlap) {
                                if (sprite.touching.indexOf(target, 0) < 0) {
                                    target.touchedBy.addElement(sprite);
                                    sprite.touching.addElement(target);
                                    stage.logic.onCollisionStart(sprite, target);
                                } else {
                                    stage.logic.onCollisionContinue(sprite, target);
                                }
                            } else if (sprite.touching.removeElement(target)) {
                                target.touchedBy.removeElement(sprite);
                            }
                            break;
                        }
                    }
                }
            }

            if (!sprite.finished) {
                // XOR is zero when animIndex equals lastFrame. A looping animation has loopFrame
                // equal to lastFrame, so it restarts at 0. Otherwise loopFrame is 0, so it stays
                // on the last frame and onAnimationEnd runs once.
                if ((sprite.animIndex ^ sprite.lastFrame) == 0) {
                    sprite.animIndex = (short) (sprite.lastFrame ^ sprite.loopFrame);
                    // The frame's draw command range: start in the high 16 bits, end in the low
                    // 16, so 0x0002000B covers commands at 2, 5 and 8.
                    int rangePacked = sprite.frameOffsets[sprite.animIndex];
                    sprite.cmdStart = rangePacked >>> 16;
                    sprite.cmdEnd = rangePacked & 0xffff;

                    // A finished sprite stops advancing until setState starts a new animation and
                    // clears the flag.
                    if (!sprite.looping) {
                        sprite.finished = true;
                        sprite.stage.logic.onAnimationEnd(sprite);
                    }
                } else {
                    sprite.animIndex++;
                    int rangePacked = sprite.frameOffsets[sprite.animIndex];

                    sprite.cmdStart = rangePacked >>> 16;
                    sprite.cmdEnd = rangePacked & 0xffff;
                }
            }
        }

        if (stage.stageId != Stage.nextStageId || stage.level != Stage.nextLevel) {
            // The repaint below then draws the new stage, and its first logic frame is the next
            // run.
            loadStage(Stage.nextStageId, Stage.nextLevel);
        }

        // paint the frame asynchronously
        repaint(0, 0, screenWidth, screenHeight);

        // frame limiter
        int frameSleep = (1000 / 12) - (int) (System.currentTimeMillis() - lastFrameTime);
        if (frameSleep > 0) {
            try {
                Thread.sleep(frameSleep);
            } catch (Exception ex) {
            }
        }

        // callSerially runs this again after the pending repaint is done, so each frame follows
        // the paint of the one before.
        Display.getDisplay(Main.instance).callSerially(this);
    }
}
