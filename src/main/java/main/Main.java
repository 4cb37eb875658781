/*
 * Starts the game on the first startApp by creating and initialising a GameCanvas; storing the
 * MIDlet in instance makes later calls skip this.
 */
package main;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    protected void startApp() {

        if (instance == null) {

            instance = this;
            GameCanvas gamecanvas = new GameCanvas();
            gamecanvas.init();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean flag) {
    }

    public static Main instance;
}
