package client;

/**
 * Stand-in for a game client object that the shell keeps; the wrapper only creates it.
 */
public class V {
    public static V a_6() {
        return new V();
    }
}
