/*
 * Supplies model bytes with guarded fallbacks and rate-limited console logging. inflateOrFallback
 * returns the bytes from Resources.b for a path, or the caller's fallback when either Resources
 * call yields null or anything throws. ensureModelLoaded works only when HD mode is on: it builds
 * a per-model path and passes the resulting bytes and the id to ModelRegistry.c. Each kind of log
 * message prints at most a fixed number of times, counted in static fields.
 */
package client;

import soloscape.WebclientConfig;

public final class SoloScapeModelFallback {
    /**
     * Caps on log output: 40 missing-model lines, 20 inflate-skip lines and 40 loaded lines.
     */
    private static int missingLogs;
    private static int inflateSkipLogs;
    private static int loadedLogs;

    private SoloScapeModelFallback() {}

    public static byte[] inflateOrFallback(String path, byte[] fallback) {
        try {
            byte[] compressed = Resources.a(path);
            if (compressed == null) {
                logMissing(path, "missing");
                return fallback;
            }
            byte[] inflated = Resources.b(compressed);
            if (inflated == null) {
                logMissing(path, "inflate-null");
                return fallback;
            }
            return inflated;
        } catch (Throwable t) {
            // The reason logged is the class name of the exception, for example
            // java.io.IOException.
            logMissing(path, t.getClass().getName());
            return fallback;
        }
    }

    public static boolean ensureModelLoaded(int modelId) {
        try {
            if (!hdModelsEnabled()) {
                return false;
            }
            String cacheBaseUrl = System.getProperty("soloscape.cacheTarget", "/files/cache");
            // Example: with the property unset, model 123 resolves to
            // /files/cache/hdmod/Models/123.gz.
            String path = cacheBaseUrl + "/hdmod/Models/" + modelId + ".gz";
            byte[] compressed = Resources.a(path);
            if (compressed == null) {
                return false;
            }
            byte[] inflated = Resources.b(compressed);
            if (inflated == null) {
                return false;
            }
            ModelRegistry.c(inflated, modelId);
            logLoaded(path);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean hdModelsEnabled() {
        try {
            return WebclientConfig.hdMode();
        } catch (Throwable t) {
            // If the config call throws, HD is on only when soloscape.webclient.hd is true and
            // soloscape.webclient.deferHd is not.
            boolean legacyHd = Boolean.getBoolean("soloscape.webclient.hd");
            boolean deferHd = Boolean.getBoolean("soloscape.webclient.deferHd");
            return legacyHd && !deferHd;
        }
    }

    private static void logMissing(String path, String reason) {
        if (missingLogs < 40) {
            missingLogs++;
            System.out.println("SOLOSCAPE_HD_MODEL_FALLBACK path=" + path + " reason=" + reason);
        }
    }

    public static void logCacheInflateSkip(String message) {
        if (inflateSkipLogs < 20) {
            inflateSkipLogs++;
            System.out.println(message);
        }
    }

    private static void logLoaded(String path) {
        if (loadedLogs < 40) {
            loadedLogs++;
            System.out.println("SOLOSCAPE_HD_MODEL_LOADED path=" + path);
        }
    }
}
