/*
 * The MIDlet subclass the host runs; its start, pause and destroy callbacks do nothing.
 */
package main;

import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. The game itself is not part of this code.
 */
public class XConnection extends MIDlet {

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
