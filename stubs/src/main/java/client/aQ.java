package client;

import java.applet.Applet;
import java.awt.Graphics;

/**
 * Stand-in for the game client's applet shell. The game client is not part of this project; this
 * holds only the members that the web client wrapper uses.
 */
public abstract class aQ extends Applet implements Runnable {
    public int mq, mr;
    public Graphics a;
    public R A;
    public V c;
    /** Map data, one slot a region. */
    public byte[][] b;

    protected final void a(Runnable runnable, int priority) {
        Thread thread = new Thread(runnable, "client game thread");
        thread.setPriority(priority);
        thread.start();
    }
}
