package main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated object on a stage. Its state picks an animation from spriteDefs. Atlas images load on
 * demand and are reference-counted across all sprites.
 */
public final class Sprite {

    public Stage stage;        // owning stage
    public int animIndex;            // current frame index
    int cmdStart;                 // current draw command range [cmdStart, cmdEnd)
    int cmdEnd;
    private int atlasIndex;               // index into stage.animationSets
    int[] drawCommands;        // current animation's draw data
    public int[] frameData;           // current animation's frame data
    int[] frameOffsets;        // current animation's frame offset data
    public short loopFrame;              // XOR mask applied to the last frame index when the animation ends
    public boolean looping;                // whether animation will loop
    public short lastFrame;              // index of last frame in current animation
    public int[][] frameTable;            // animation table
    public int x;                     // x position
    public int y;                     // y position
    public int zOrder;
    public boolean finished;               // whether the current animation has ended
    // bounding box used for visibility checks
    public int offsetX;               // bounding box x offset
    public int offsetY;               // bounding box y offset
    public int boxW;                  // bounding box width
    public int boxH;                  // bounding box height
    public int[] collisionIds;         // sprite IDs checked for collisions
    // collision tracking
    public Vector touching;   // sprites currently touching this
    public Vector touchedBy;  // inverse of touching
    // state flags
    public boolean ticking;               // call onTick every frame
    public boolean flipped;
    public boolean noCollision;
    public int spriteId;              // sprite ID
    public int state;                 // current state
    public int[] extraData;           // extra properties on this sprite
    public int[] timers = new int[5];

    public Sprite(Stage stage, int id) {
        touching = new Vector(1);
        touchedBy = new Vector(1);
        this.stage = stage;
        spriteId = id;
        state = -1;
        int count;
        // spriteDefs[id][1] starts with a count followed by that many extra values. The values are
        // copied, so each sprite gets its own extraData.
        if (stage.spriteDefs[spriteId][1] != null && (count = stage.spriteDefs[spriteId][1][0]) > 0) {
            extraData = new int[count];
            System.arraycopy(stage.spriteDefs[spriteId][1], 1, extraData, 0, count);
        }
        // The low 16 bits of spriteDefs[id][0][2] give the z-order, and of [0][0] the animation
        // set.
        zOrder = stage.spriteDefs[spriteId][0][2] & 0xffff;
        atlasIndex = stage.spriteDefs[spriteId][0][0] & 0xffff;
        frameTable = stage.animationSets[atlasIndex];
        if (frameTable[0] == null) {
            frameTable = null;
        }
    }

    public final void draw(Graphics g) {
        int drawX = x;
        // World y grows upward, so it is flipped against the screen height.
        int drawY = GameCanvas.screenHeight - y;
        int screenX = drawX - stage.cameraX;
        int screenY = drawY + stage.cameraY;

        int i = cmdStart;
        while (i < cmdEnd) {
            int locator = drawCommands[i];
            int aniData = drawCommands[i + 1];
            // The region packs source x, y, width and height in 8 bits each, so a source region is
            // at most 255 pixels. The locator packs signed x and y offsets in its two low bytes
            // and the transform in its high 16 bits.
            g.drawRegion(stage.atlasImages[drawCommands[i + 2] & 0xFF],
                    aniData & 0xFF, aniData >> 8 & 0xFF,
                    aniData >> 16 & 0xFF, aniData >> 24 & 0xFF,
                    locator >> 16 & 0xFFFF,
                    screenX + (byte) locator,
                    screenY + (byte) (locator >> 8),
                    Graphics.TOP | Graphics.LEFT);
            i += 3;
        }
    }

    /**
     * Does nothing if the state is unchanged, so the animation does not restart. State n uses
     * spriteDefs entries 2n+2 (animation and flags) and 2n+3 (collision ids): state 1 uses 4 and
     * 5.
     */
    public final void setState(int newState) {
        if (state == newState) {
            return;
        }

        // clear collision data since it belongs to the old state
        int count = touching.size();
        for (int i = 0; i < count; i++) {
            Sprite obj = (Sprite) touching.elementAt(i);
            obj.touchedBy.removeElement(this);
        }
        touching.removeAllElements();
        count = touchedBy.size();
        for (int i = 0; i < count; i++) {
            Sprite obj = (Sprite) touchedBy.elementAt(i);
            obj.touching.removeElement(this);
        }
        touchedBy.removeAllElements();

        state = newState;
        int tableBase = (newState << 1) + 2;

        int bitmask = stage.spriteDefs[spriteId][tableBase][1];
        ticking = (bitmask & 0x80000000) != 0;
        flipped = (bitmask & 0x40000000) != 0;
        noCollision = (bitmask & 0x20000000) != 0;

        short animation = (short) stage.spriteDefs[spriteId][tableBase][0];

        int[] oldDrawCommands = drawCommands;

        // Each animation takes three arrays starting at index 4: animation 2 uses 10, 11 and 12.
        int offset = 4 + animation * 3;
        drawCommands = stage.animationSets[atlasIndex][offset];
        frameData = stage.animationSets[atlasIndex][offset + 1];
        frameOffsets = stage.animationSets[atlasIndex][offset + 2];

        // The header holds the frame count in bits 8-15 and the loop flag in bit 0.
        lastFrame = (short) ((drawCommands[0] >> 8 & 0xFF) - 1);
        looping = (drawCommands[0] & 0x01) == 1;
        loopFrame = looping ? lastFrame : (short) 0;
        int cbData = drawCommands[1];
        offsetX = (byte) (cbData >> 24);
        offsetY = (byte) (cbData >> 16);
        boxW = cbData >> 8 & 0xFF;
        boxH = cbData & 0xFF;

        animIndex = 0;
        int fr = frameOffsets[0];
        cmdStart = fr >>> 16;
        cmdEnd = fr & 0xFFFF;
        finished = false;

        // New atlases are counted before the old ones are released. An atlas shared by both
        // animations never drops to zero, so it is not reloaded. A failed load still adds a count
        // and leaves the image null.
        for (int i = 2, max = drawCommands.length - 2; i < max; i += 3) {
            int atlas = drawCommands[i + 2] & 0xff;
            if (stage.atlasImages[atlas] == null) {
                try {
                    stage.atlasImages[atlas] = Image.createImage(stage.atlasData[atlas]);
                } catch (Exception ex) {
                }
            }
            stage.atlasRefCounts[atlas]++;
        }

        if (oldDrawCommands != null) {
            for (int i = 2, max = oldDrawCommands.length - 2; i < max; i += 3) {
                int atlas = oldDrawCommands[i + 2] & 0xff;
                if (--stage.atlasRefCounts[atlas] == 0) {
                    stage.atlasImages[atlas] = null;
                }
            }
        }

        collisionIds = stage.spriteDefs[spriteId][tableBase + 1];
    }
}
