package client;

/**
 * Stand-in for one of the game client's audio devices; it plays nothing.
 */
public class Class56 {
}
