/*
 * Checks that SoloScapeModelFallback.inflateOrFallback returns a gzip file's inflated bytes and
 * otherwise the caller's fallback, and that ensureModelLoaded puts a model into ModelRegistry only
 * once HD is requested.
 */
package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoloScapeModelFallbackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void inflatesTheResourceOrGivesTheFallback() throws Exception {
        // assertSame below checks that this very array is returned, both for a missing file and
        // for one that is not gzip.
        byte[] fallback = new byte[0];
        assertArrayEquals("model 17".getBytes("US-ASCII"), SoloScapeModelFallback.inflateOrFallback("stubs/cache/models/17.gz", fallback));
        assertSame(fallback, SoloScapeModelFallback.inflateOrFallback("stubs/cache/models/404.gz", fallback));
        File notGzip = folder.newFile("18.gz");
        Files.write(notGzip.toPath(), new byte[] { 1, 2, 3 });
        assertSame(fallback, SoloScapeModelFallback.inflateOrFallback(notGzip.getPath(), fallback));
    }

    @Test
    public void loadsHdModelsIntoTheRegistryOnlyInHdMode() {
        System.setProperty("soloscape.cacheTarget", "stubs/cache");
        // The hd property is unset here, so model 42 is refused and the registry stays without it.
        assertFalse(SoloScapeModelFallback.ensureModelLoaded(42));
        assertFalse(ModelRegistry.models.containsKey(42));
        System.setProperty("soloscape.webclient.hd", "true");
        assertTrue(SoloScapeModelFallback.ensureModelLoaded(42));
        assertTrue(ModelRegistry.models.containsKey(42));
        // Model 17, whose plain file inflates above, still gives false in HD mode.
        assertFalse(SoloScapeModelFallback.ensureModelLoaded(17));
    }
}
