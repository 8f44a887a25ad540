/*
 * Checks the two run-time gates of WebclientConfig in one JVM, where set properties and the static
 * flags persist.
 */
package soloscape;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebclientConfigTest {
    @Test
    public void deferredHdWaitsForTheRuntimeSwitchWhichNeedsARequest() {
        // Needs soloscape.webclient.hd unset: enableRuntimeHd is refused and HD stays off.
        assertFalse(WebclientConfig.enableRuntimeHd());
        assertFalse(WebclientConfig.hdMode());
        System.setProperty("soloscape.webclient.hd", "true");
        System.setProperty("soloscape.webclient.deferHd", "true");
        // Requested but deferred, HD stays off until enableRuntimeHd.
        assertFalse(WebclientConfig.hdMode());
        assertTrue(WebclientConfig.enableRuntimeHd());
        assertTrue(WebclientConfig.hdMode());
    }

    @Test
    public void resizableModeNeedsARequestAndTheRuntimeAllowance() {
        System.setProperty("soloscape.webclient.resizable", "true");
        // Requested, but the static allowance is still false until allowRuntimeResizable.
        assertFalse(WebclientConfig.resizableMode());
        WebclientConfig.allowRuntimeResizable();
        assertTrue(WebclientConfig.resizableMode());
    }
}
