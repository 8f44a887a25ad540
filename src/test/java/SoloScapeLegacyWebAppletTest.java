/*
 * Checks that SoloScapeLegacyWebApplet answers its applet parameters and code base from the
 * soloscape system properties, and that after init it puts Client's mode fields back to fixed 765
 * x 503 mode. System.out is captured to see the applet's log line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import client.Client;

public class SoloScapeLegacyWebAppletTest {
	@Test
	public void answersFromWebclientConfigAndKeepsFixedMode() throws Exception {
		// The port of a listener already closed, so any connection init tries is refused instead
		// of reaching a server.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("soloscape.host", "localhost");
		System.setProperty("soloscape.gamePort", String.valueOf(closedPort));
		System.setProperty("soloscape.filePort", "43600");
		SoloScapeLegacyWebApplet applet = new SoloScapeLegacyWebApplet();
		assertEquals("localhost", applet.getParameter("game_host"));
		assertEquals(String.valueOf(closedPort), applet.getParameter("server_port"));
		assertEquals("43600", applet.getParameter("cache_port"));
		assertEquals("http://localhost:80/webclient-legacy/", applet.getCodeBase().toString());

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(output, true));
		try {
			applet.init();
			// Set after init, so the applet must notice them and reset them; the loop waits at
			// most 40 × 100 ms = 4 s for its log line.
			Client.ch = 1;
			Client.ci = 1024;
			Client.cj = 768;
			for (int wait = 0; wait < 40 && !output.toString().contains("enforced fixed webclient mode"); wait++) {
				Thread.sleep(100L);
			}
		} finally {
			// Restored in finally so a failure does not leave the console captured for later
			// tests.
			System.setOut(console);
		}
		assertEquals(0, Client.ch);
		assertEquals(765, Client.ci);
		assertEquals(503, Client.cj);
		assertTrue(output.toString(), output.toString().contains("SoloScapeLegacyWebApplet: enforced fixed webclient mode"));
	}
}
