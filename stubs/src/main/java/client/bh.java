package client;

/**
 * Stand-in for the game client's custom sprites. The art is not here, so each is a blank
 * placeholder.
 */
public final class bh {
    public static bg[] m;
    public static bg[] n;

    public static void bf() {
        m = new bg[] { new bg(1, 1) };
    }

    public static void bg() {
        n = new bg[] { new bg(1, 1) };
    }
}
