/*
 * Checks that SoloScapeSocket.open over plain TCP replaces the host with soloscape.host and the
 * port with soloscape.filePort for 43595 and soloscape.gamePort for any other, so 43594, 5555 and
 * the game listener's own port all reach the game listener. Connections to the unresolvable
 * game.invalid succeed only through that host replacement.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SoloScapeSocketTest {
    @Test
    public void overridesHostAndGameAndFilePortsOverPlainTcp() throws Exception {
        try (ServerSocket game = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                ServerSocket files = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("soloscape.host", "127.0.0.1");
            System.setProperty("soloscape.gamePort", String.valueOf(game.getLocalPort()));
            System.setProperty("soloscape.filePort", String.valueOf(files.getLocalPort()));
            // The listeners never accept; connects complete through their backlog of 50.
            try (Socket first = SoloScapeSocket.open("game.invalid", 43594);
                    Socket second = SoloScapeSocket.open("game.invalid", 5555);
                    Socket cache = SoloScapeSocket.open("game.invalid", 43595);
                    Socket other = SoloScapeSocket.open("game.invalid", game.getLocalPort())) {
                assertEquals(game.getLocalPort(), first.getPort());
                assertEquals(game.getLocalPort(), second.getPort());
                assertEquals(files.getLocalPort(), cache.getPort());
                assertEquals(game.getLocalPort(), other.getPort());
                assertTrue(first.getTcpNoDelay());
                // The socket comes back with TCP_NODELAY on and as a plain Socket, not a subclass.
                assertEquals(Socket.class, first.getClass());
            }
        }
    }
}
