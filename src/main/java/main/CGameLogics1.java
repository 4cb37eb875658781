/*
 * Runs one set of game stages through the callbacks GameCanvas makes. onLoad reads the stage
 * layout, centres the camera, loads both fonts and picks a text table. onAdded records the hero,
 * cursor and item sprites as they appear. Key handlers set the shared stepX and stepY, which
 * onTick applies to the cursor (sprite 8), and collision callbacks turn contact into state
 * changes, held items or setTarget calls. drawSprite and drawOverlay render text through drawText,
 * which needs the fonts that onLoad loaded.
 */
package main;

import javax.microedition.lcdui.Graphics;

public final class CGameLogics1 extends GameLogic {

    /**
     * Moves every cursor sprite (id 8) by the current step on each tick.
     */
    public final void onTick(Sprite sprite) {

        switch (sprite.spriteId) {

            case 8:
                sprite.x += stepX;
                sprite.y += stepY;

                // A move that leaves the range 0 to stageWidth or 0 to stageHeight is undone on
                // that axis only; e.g. at x 2 with stepX -3 the sprite reaches -1 and is put back
                // to 2, while its y move still applies.
                if ((sprite.x < 0) || (sprite.x > stageWidth)) {

                    sprite.x -= stepX;
                }

                if ((sprite.y < 0) || (sprite.y > stageHeight)) {

                    sprite.y -= stepY;
                }

                switch (GameCanvas.currentStage.type) {

                    // On stage type 3 a held item (activeSprite in state 1) is placed on the
                    // cursor each tick, so it follows the cursor.
                    case 3:
                        if ((activeSprite != null)
                                && (activeSprite.state == 1)) {

                            activeSprite.x = sprite.x;
                            activeSprite.y = sprite.y;
                        }
                }
                break;
        }
    }

    /**
     * Drops the held item only when activeSprite exists and is in state 1: it returns to state 0
     * and to the home position that onAdded stored in timers[0] and timers[1]. Key 0 calls this,
     * and so does onCollisionContinue when items are used in the wrong order.
     */
    private void resetActiveSprite() {

        if ((activeSprite == null) || (activeSprite.state != 1)) {

            return;
        }

        activeSprite.setState(0);

        activeSprite.x = activeSprite.timers[0];
        activeSprite.y = activeSprite.timers[1];
    }

    /**
     * Sprites 0, 14, 2, 10 and 15 each spawn a cursor sprite 8, and cursorSprite is overwritten
     * each time, so it refers to the most recently spawned cursor.
     */
    public final void onAdded(Sprite sprite) {

        switch (sprite.spriteId) {

            // heroSprite is only set here, and onCollisionContinue reads its state without a null
            // check.
            case 0:
            case 14:
                heroSprite = sprite;

                // The cursor starts at the stage centre; e.g. a 240 by 320 stage puts it at 120,
                // 160.
                cursorSprite = GameCanvas.spawnSprite(8,
                        stageWidth >> 1, stageHeight >> 1);
                break;

            case 2:
            case 10:
                cursorSprite = GameCanvas.spawnSprite(8,
                        sprite.x,
                        sprite.y);
                break;

            case 5:
                itemSprite1 = sprite;

                // Items 5, 6 and 7 keep their starting position in timers[0] and timers[1] so
                // resetActiveSprite can send them back there.
                sprite.timers[0] = sprite.x;
                sprite.timers[1] = sprite.y;
                break;

            case 6:
                itemSprite2 = sprite;

                sprite.timers[0] = sprite.x;
                sprite.timers[1] = sprite.y;
                break;

            case 7:
                itemSprite3 = sprite;

                sprite.timers[0] = sprite.x;
                sprite.timers[1] = sprite.y;
                break;

            case 15:
                cursorSprite = GameCanvas.spawnSprite(8,
                        sprite.x,
                        sprite.y);
                break;

            // Sprite 21 is removed right after being added.
            case 21:
                GameCanvas.removeSprite(sprite);
                break;

        }
    }

    /**
     * Draws text sprites: extraData[0] indexes textLines and the string is drawn at the sprite
     * position. Sprites 2, 3, 4, 9 and 10 use the font for langIndex, while 15 and 16 always use
     * fonts 0 and 1.
     */
    public final void drawSprite(Sprite sprite, Graphics graphics) {

        switch (sprite.spriteId) {

            case 2:
            case 3:
            case 4:
            case 9:
            case 10:
                // Spacing 0 and anchor 6 (bits 2 and 4) make drawText centre the string both
                // horizontally and vertically on the sprite position.
                drawText(graphics,
                        textLines[sprite.extraData[0]],
                        sprite.x,
                        sprite.y,
                        0, 6,
                        langIndex);
                break;

            case 15:
                drawText(graphics,
                        textLines[sprite.extraData[0]],
                        sprite.x,
                        sprite.y,
                        0, 6,
                        0/*RUS*/);
                break;

            case 16:
                drawText(graphics,
                        textLines[sprite.extraData[0]],
                        sprite.x,
                        sprite.y,
                        0, 6,
                        1/*ENG*/);
                break;
        }
    }

    /**
     * While an item sprite (5, 6 or 7) keeps touching another sprite and key 5 or action is down,
     * heroSprite.state counts progress through the items.
     */
    public final void onCollisionContinue(Sprite sprite0, Sprite sprite1) {

        switch (sprite0.spriteId) {

            case 5:
            case 6:
            case 7:
                if (keyDown[GameCanvas.KEY_5]
                        || keyDown[GameCanvas.KEY_ACTION]) {

                    // Item 5 moves state 0 to 1, item 6 moves 1 to 2, and item 7 moves 2 to 3 and
                    // removes all three items. Repeating the item just used does nothing, any
                    // other out-of-order item calls resetActiveSprite, and states above 2 ignore
                    // items.
                    switch (heroSprite.state) {

                        case 0:
                            if (sprite0.spriteId == 5) {

                                heroSprite.setState(1);

                            } else {

                                resetActiveSprite();
                            }
                            break;

                        case 1:
                            if (sprite0.spriteId == 5) {

                                break;
                            }

                            if (sprite0.spriteId == 7) {

                                resetActiveSprite();
                                break;
                            }

                            heroSprite.setState(2);
                            break;

                        case 2:
                            if (sprite0.spriteId == 6) {

                                break;
                            }

                            if (sprite0.spriteId == 7) {

                                heroSprite.setState(3);

                                GameCanvas.removeSprite(itemSprite1);
                                GameCanvas.removeSprite(itemSprite2);
                                GameCanvas.removeSprite(itemSprite3);

                                sprite0.setState(0);

                            } else {

                                resetActiveSprite();
                            }
                            break;

                        default:
                            break;
                    }

                }
                break;
        }
    }

    /**
     * Handles the end of a cursor animation: state 1 returns to state 0 once neither fire key is
     * held, and state 2 always returns to 0, so the action that onKeyPressed starts plays through
     * once.
     */
    public final void onAnimationEnd(Sprite sprite) {

        switch (sprite.spriteId) {

            case 8:
                switch (sprite.state) {

                    case 1:
                        if (!keyDown[GameCanvas.KEY_ACTION] && !keyDown[GameCanvas.KEY_5]) {

                            sprite.setState(0);
                            break;
                        }

                        // Restart the animation while fire is held
                        sprite.animIndex = 0;
                        int frame = sprite.frameOffsets[sprite.animIndex];
                        // Each frame packs its draw command start in the high 16 bits and its end
                        // in the low 16 bits.
                        sprite.cmdStart = frame >>> 16;
                        // E.g. a frame value of 0x00030007 gives cmdStart 3 and cmdEnd 7.
                        sprite.cmdEnd = frame & 0xffff;
                        sprite.finished = false;
                        break;

                    case 2:
                        sprite.setState(0);
                        break;
                }
                break;
        }
    }

    /**
     * Reacts when sprite1 first touches sprite0 and switches on sprite1's id. Ids 2, 3, 9, 10, 15
     * and 16 call setTarget, id 4 exits, and the hero (id 0) goes to state 1 on its first touch
     * and calls setTarget(1, 3) on a touch while in state 1.
     */
    public final void onCollisionStart(Sprite sprite0, Sprite sprite1) {

        switch (sprite1.spriteId) {

            case 0:
                switch (sprite1.state) {

                    case 0:
                        sprite1.setState(1);
                        break;

                    case 1:
                        GameCanvas.setTarget(1, 3);
                        break;
                }
                break;

            case 2:
                GameCanvas.setTarget(1, 1);
                break;

            case 3:
                GameCanvas.setTarget(1, 4);
                break;

            case 4:
                GameCanvas.exit();
                break;

            case 5:
            case 6:
            case 7:
                // An item already in state 1 is left as is; otherwise it becomes activeSprite in
                // state 1. An earlier held item is replaced without being reset.
                if (sprite1.state != 1) {

                    sprite1.setState(1);
                    activeSprite = sprite1;
                }
                break;

            // When sprite1 is the cursor, sprite0's id picks the step of a chain. Touching 14
            // removes the hero and spawns 12, touching 12 removes it and spawns 13, and touching
            // 13 calls setTarget(1, 2). Each spawn first sets the cursor back to state 0.
            case 8:
                switch (sprite0.spriteId) {

                    case 12:
                        cursorSprite.setState(0);

                        GameCanvas.removeSprite(sprite0);

                        // The new sprite sits at the stage centre moved by sizes[7]; e.g. height
                        // 320 and sizes[7] 40 give y 200.
                        GameCanvas.spawnSprite(13,
                                stageWidth >> 1,
                                (stageHeight >> 1)
                                + GameCanvas.currentStage.sizes[7]);
                        break;

                    case 13:
                        GameCanvas.setTarget(1, 2);
                        break;

                    case 14:
                        cursorSprite.setState(0);
                        GameCanvas.removeSprite(heroSprite);

                        GameCanvas.spawnSprite(12,
                                stageWidth >> 1,
                                (stageHeight >> 1)
                                + GameCanvas.currentStage.sizes[7]);
                        break;
                }
                break;

            case 9:
                GameCanvas.setTarget(1, 2);
                break;

            case 10:
                GameCanvas.setTarget(1, 2);
                break;

            case 15:
                // langIndex is stored before switching, so the next onLoad uses it to pick the
                // text table row.
                langIndex = 0/*RUS*/;
                GameCanvas.setTarget(1, 2);
                break;

            case 16:
                langIndex = 1/*ENG*/;
                GameCanvas.setTarget(1, 2);
                break;


        }
    }

    /**
     * Keys only act while cursorSprite exists and is in state 0, so nothing steers or fires during
     * an action animation. Direction keys set stepX and stepY to plus or minus speed, with keys 1,
     * 3, 7 and 9 moving diagonally, and onTick applies them until onKeyReleased clears them.
     */
    public final void onKeyPressed(int key) {

        if (cursorSprite == null) {

            return;
        }

        if (cursorSprite.state != 0) {

            return;
        }

        if ((key == GameCanvas.KEY_8)
                || (key == GameCanvas.KEY_DOWN)) {

            stepX = 0;
            stepY = -speed;
            return;
        }

        if ((key == GameCanvas.KEY_4)
                || (key == GameCanvas.KEY_LEFT)) {

            stepX = -speed;
            stepY = 0;
            return;
        }

        if ((key == GameCanvas.KEY_6)
                || (key == GameCanvas.KEY_RIGHT)) {

            stepX = speed;
            stepY = 0;
            return;
        }

        if ((key == GameCanvas.KEY_2)
                || (key == GameCanvas.KEY_UP)) {

            stepX = 0;
            stepY = speed;
            return;
        }

        if (key == GameCanvas.KEY_7) {

            stepX = -speed;
            stepY = -speed;
            return;
        }

        if (key == GameCanvas.KEY_9) {

            stepX = speed;
            stepY = -speed;
            return;
        }

        if (key == GameCanvas.KEY_1) {

            stepX = -speed;
            stepY = speed;
            return;
        }

        if (key == GameCanvas.KEY_3) {

            stepX = speed;
            stepY = speed;
            return;
        }

        // Fire starts the action (cursor state 2) on stage types 1, 2, 4, 5 and 6 and on type 3
        // when nothing is held. Any other stage type ignores it.
        if ((key == GameCanvas.KEY_5)
                || (key == GameCanvas.KEY_ACTION)) {

            switch (GameCanvas.currentStage.type) {

                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                    cursorSprite.setState(2);
                    break;

                // On stage type 3, fire while holding an item does not start the action. Releasing
                // the item is handled in onCollisionContinue.
                case 3:
                    if ((activeSprite == null)
                            || (activeSprite.state != 1)) {

                        cursorSprite.setState(2);
                    }
                    break;


            }

            return;
        }

        // KEY_0 returns the held item to its home position.
        if (key == GameCanvas.KEY_0) {

            resetActiveSprite();
        }
    }

    /**
     * Any key release stops movement, even if another direction key is still down.
     */
    public final void onKeyReleased(int key) {

        stepX = 0;
        stepY = 0;
    }

    /**
     * Reads the stage layout from currentStage.sizes: 0 and 1 give width and height, 2 to 5 go to
     * loadImage with the two font images, and 6 gives the speed. The camera offset centres the
     * stage; e.g. a 240-wide screen and a 200-wide stage give x 20.
     */
    public final void onLoad() {

        stageWidth = GameCanvas.currentStage.sizes[0];
        stageHeight = GameCanvas.currentStage.sizes[1];

        GameCanvas.setCamera((GameCanvas.screenWidth - stageWidth) / 2,
                (GameCanvas.screenHeight - stageHeight) / 2,
                stageWidth, stageHeight);

        stepX = 0;
        stepY = 0;

        speed = GameCanvas.currentStage.sizes[6];

        try {

            GameCanvas.loadImage("font_rus.png",
                    GameCanvas.currentStage.sizes[2],
                    GameCanvas.currentStage.sizes[3]);

            GameCanvas.loadImage("font_eng.png",
                    GameCanvas.currentStage.sizes[4],
                    GameCanvas.currentStage.sizes[5]);
        } catch (Exception ex) {

        }


        // Stage types 2, 4, 5 and 6 load a text table from resources /c, /b, /a and /d and keep
        // the row for langIndex, except type 6, which always takes row 0. Other types leave
        // textLines unchanged.
        switch (GameCanvas.currentStage.type) {

            case 2:
                textLines = GameCanvas.loadTextTable("/c",
                        51)[langIndex];
                break;

            case 4:
                textLines = GameCanvas.loadTextTable("/b",
                        51)[langIndex];

                break;

            case 5:
                textLines = GameCanvas.loadTextTable("/a",
                        51)[langIndex];

                break;

            case 6:
                textLines = GameCanvas.loadTextTable("/d",
                        51)[0/*RUS*/];

                break;
        }
    }

    public final void onUnload() {

        GameCanvas.unloadStage();
    }

    public final void drawOverlay(Graphics graphics) {

        // If the canvas has grown taller than the recorded screen height, the screen size and
        // camera are refreshed so the stage stays centred.
        if (GameCanvas.screenHeight < GameCanvas.instance.getHeight()) {

            GameCanvas.screenWidth = GameCanvas.instance.getWidth();
            GameCanvas.screenHeight = GameCanvas.instance.getHeight();

            GameCanvas.setCamera((GameCanvas.screenWidth - stageWidth) / 2,
                    (GameCanvas.screenHeight - stageHeight) / 2,
                    stageWidth, stageHeight);
        }

        // On stage types 4 and 5 the text table is shown as centred rows, skipping row 0 and empty
        // rows. The clip is then reset to the full screen, because drawText leaves it on the last
        // glyph, before the cursor is drawn on top.
        switch (GameCanvas.currentStage.type) {

            case 4:
            case 5:
                String[] lines = textLines;
                int nLines = textLines.length - 1;
                int anchorXCoord = stageWidth >> 1;
                int anchorYCoord = stageHeight >> 1;
                int langType = langIndex;

                if (lines != null) {

                    int nLinesVisible = nLines;
                    int lineHeight = GameCanvas.currentStage.loadedImageInfo[langType] & 0xFF;

                    // Empty rows are not counted
                    for (int i = 0; i < nLines; i++) {

                        if (lines[(i + 1)].length() == 0) {

                            nLinesVisible--;
                        }
                    }

                    // One pixel is added between rows; e.g. 3 visible rows with glyph height 15
                    // give lineHeight 16 and topY = anchor - (48 - 16) / 2 = anchor - 16.
                    lineHeight++;

                    // Rows are centered vertically around the anchor
                    int topY = anchorYCoord
                            - ((nLinesVisible * lineHeight - lineHeight) >> 1);

                    // Empty rows are skipped, so each visible row takes the next non-empty one.
                    int row = 0;
                    // i counts down while row counts up, so the first non-empty row gets the
                    // largest y, and because drawText measures y up from the bottom of the screen
                    // it appears at the top.
                    for (int i = nLinesVisible - 1; i >= 0; i--) {

                        do {
                            row++;
                        } while (lines[row].length() == 0);
                        drawText(graphics, lines[row],
                                anchorXCoord,
                                topY + i * lineHeight,
                                0, 6, langType);
                    }
                }

                graphics.setClip(0, 0,
                        GameCanvas.screenWidth,
                        GameCanvas.screenHeight);

                cursorSprite.draw(graphics);
                break;
        }
    }

    /**
     * Draws a string with font number align (0 or 1). Each glyph is cut from a strip image by
     * clipping to one cell and shifting the image left by the glyph's index in that font's
     * character string. flags is extra spacing between glyphs, anchorPos holds anchor bits, and y
     * counts up from the bottom of the screen.
     */
    private static void drawText(Graphics graphics, String message,
            int x, int y, int flags, int anchorPos, int align) {

        // loadedImageInfo packs the glyph width in bits 8 to 15 and the height in bits 0 to 7. For
        // example, 0x0810 gives width 8 and height 16.
        int fontW = GameCanvas.currentStage.loadedImageInfo[align] >> 8 & 0xFF;
        int fontH = GameCanvas.currentStage.loadedImageInfo[align] & 0xFF;

        int charY = GameCanvas.screenHeight - y;
        int index;
        int charX;
        int charW;

        index = 0;
        charW = 0;
        charX = 0;
        final int nc = message.length();

        if ((anchorPos & 2) != 0 /*ANCHOR_HORIZONTAL*/) {

            // Centring subtracts half the full advance; e.g. 5 characters of width 8 with spacing
            // 0 shift x left by 20. Right anchoring uses the width without spacing.
            x -= message.length() * (fontW + flags) >> 1;
        } else if ((anchorPos & 8) != 0/*ANCHOR_RIGHT*/) {

            x -= message.length() * fontW;
        }

// Vertical anchors processing
        if ((anchorPos & 4) != 0) {

            charY -= fontH >> 1;
        }

// Characters are drawn one by one
        while (index < nc) {

            charW = message.charAt(index);
            // Spaces draw nothing but still advance charX.
            if (charW != ' ') {

                switch (align) {

                    case 0:
                        charW = "ABVGDEWZI&KLMNOPRSTUFHC{}X[]^QY~.,!?0123456789".indexOf(charW);
                        break;

                    case 1:
                        charW = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!?0123456789".indexOf(charW);
                        break;

                    default:
                        charW = 0;
                        break;
                }
// Clip mode character drawing
                charW *= fontW;
                graphics.setClip(charX + x, charY,
                        fontW, fontH);
                graphics.drawImage(GameCanvas.currentStage.loadedImages[(align)],
                        charX + x - charW, charY,
                        Graphics.TOP | Graphics.LEFT);
            }

            charX += fontW + flags;
            index++;
        }
    }

    /**
     * langIndex is static and starts at 0, so the language chosen through sprite 15 or 16 carries
     * over to stages loaded later.
     */
    private static int langIndex = 0;
    private static int speed;
    /**
     * Per-tick cursor movement, set by the key handlers and read by onTick.
     */
    private static int stepX;
    private static int stepY;
    private static int stageWidth;
    private static int stageHeight;
    private Sprite heroSprite;
    private Sprite cursorSprite;
    private String[] textLines;
    /**
     * The item last touched in onCollisionStart; state 1 means it is held, follows the cursor on
     * stage type 3 and can be reset.
     */
    private Sprite activeSprite;
    private Sprite itemSprite1;
    private Sprite itemSprite2;
    private Sprite itemSprite3;
}
