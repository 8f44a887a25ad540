package client;

/**
 * Stand-in for the game client's sprite.
 */
public class bg {
    public final int width;
    public final int height;
    public final int[] pixels;

    public bg(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }
}
