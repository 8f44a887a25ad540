package client;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Stand-in for the game client's drawing surface: an RGB image over an int[] of pixels.
 */
public class R {
    final BufferedImage image;
    private final int[] pixels;
    private final int width;
    private final int height;

    public R(int width, int height) {
        this.width = width;
        this.height = height;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    /**
     * The browser's canvas takes the frame when there is one; else it is drawn with AWT.
     */
    public void draw(Graphics graphics, int x, int y) {
        if (!BrowserCanvas.blit(pixels, width, height, x, y) && graphics != null) {
            graphics.drawImage(image, x, y, null);
        }
    }
}
