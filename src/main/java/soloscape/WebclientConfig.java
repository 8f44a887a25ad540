package soloscape;

/**
 * The web client's settings, read from system properties. HD and resizable mode may be requested
 * at startup and switched on later at run time.
 */
public final class WebclientConfig {
    /**
     * These are volatile so that a switch made on one thread is seen by the client's other
     * threads.
     */
    private static volatile boolean runtimeHd;
    private static volatile boolean runtimeResizable;

    private WebclientConfig() {}

    public static String host() {
        return System.getProperty("soloscape.host", "127.0.0.1");
    }

    /**
     * Integer.getInteger falls back to the default when the property is missing or not a number.
     */
    public static int gamePort() {
        return Integer.getInteger("soloscape.gamePort", 43594).intValue();
    }

    public static int filePort() {
        return Integer.getInteger("soloscape.filePort", 43595).intValue();
    }

    public static boolean requestedHdMode() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        return Boolean.getBoolean("soloscape.webclient.hd");
    }

    public static boolean deferredHdMode() {
        return Boolean.getBoolean("soloscape.webclient.deferHd");
    }

    /**
     * Turns HD on for the rest of the run; refused when HD was not requested.
     */
    public static boolean enableRuntimeHd() {
        if (!requestedHdMode()) {
            return false;
        }
        runtimeHd = true;
        return true;
    }

    // A deferred HD mode waits for enableRuntimeHd.
    public static boolean hdMode() {
        // For example, hd=true without deferHd turns HD on at once. With deferHd=true it stays off
        // until enableRuntimeHd succeeds.
        return requestedHdMode() && (!deferredHdMode() || runtimeHd);
    }

    public static boolean requestedResizableMode() {
        return Boolean.getBoolean("soloscape.webclient.resizable");
    }

    public static void allowRuntimeResizable() {
        // The requested mode is not checked here. resizableMode still requires it.
        runtimeResizable = true;
    }

    public static boolean runtimeResizableAllowed() {
        return runtimeResizable;
    }

    // Resizable mode waits for allowRuntimeResizable, so the client starts fixed.
    public static boolean resizableMode() {
        return requestedResizableMode() && runtimeResizable;
    }

    public static int webclientWidth() {
        // The defaults give a 765 by 503 client area.
        return Integer.getInteger("soloscape.webclient.width", 765).intValue();
    }

    public static int webclientHeight() {
        return Integer.getInteger("soloscape.webclient.height", 503).intValue();
    }
}
