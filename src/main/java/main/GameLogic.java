/*
 * Rules for one stage, picked by GameCanvas from the stage id, which calls these for loading,
 * unloading, keys, sprite ticks, collisions, animation ends and drawing.
 */
package main;

import javax.microedition.lcdui.Graphics;

public abstract class GameLogic {

    /**
     * Indexed by virtual key; set on each press and release.
     */
    public boolean[] keyDown = new boolean[24];

    public abstract void onAdded(Sprite s);

    public abstract void onCollisionStart(Sprite a, Sprite b);

    public abstract void onCollisionContinue(Sprite a, Sprite b);

    public abstract void onAnimationEnd(Sprite s);

    public abstract void onTick(Sprite s);

    public abstract void drawSprite(Sprite s, Graphics g);

    public abstract void drawOverlay(Graphics g);

    public abstract void onLoad();

    public abstract void onUnload();

    public abstract void onKeyPressed(int key);

    public abstract void onKeyReleased(int key);
}
