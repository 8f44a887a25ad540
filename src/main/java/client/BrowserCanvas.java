/*
 * Hands a pixel array with its size and origin to a native blit, and turns any Throwable from that
 * call into a false result.
 */
package client;

public final class BrowserCanvas {
    private BrowserCanvas() {}

    public static boolean blit(int[] pixels, int width, int height, int originX, int originY) {
        try {
            return nativeBlit(pixels, width, height, originX, originY);
        } catch (Throwable t) {
            return false;
        }
    }

    private static native boolean nativeBlit(int[] pixels, int width, int height, int originX, int originY);
}
