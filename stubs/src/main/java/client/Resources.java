package client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the game client's cache file access.
 */
public final class Resources {
    /**
     * The file's bytes, or null when it cannot be read.
     */
    public static byte[] a(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The gunzipped bytes, or null when they don't inflate.
     */
    public static byte[] b(byte[] gz) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            SoloScapeModelFallback.logCacheInflateSkip("SOLOSCAPE_CACHE_INFLATE_SKIP " + e);
            return null;
        }
    }
}
