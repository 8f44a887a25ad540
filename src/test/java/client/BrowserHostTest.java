/*
 * Exercises BrowserSocket and BrowserCanvas through the native library. The socket test makes
 * SoloScapeSocket.open return a BrowserSocket aimed at a local echo server, then checks that
 * writes wait for flush, that read returns what is buffered, that SO_TIMEOUT applies, that the
 * peer's close reads as -1 and that closing twice prints a single close line. The canvas test
 * checks the frame file named by BROWSER_CANVAS.
 */
package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** The browser runtime's natives, here from target/libbrowserhost.so (Surefire loads it). */
public class BrowserHostTest {
    @Test
    public void browserSocketSendsOnFlushReadsWhatIsBufferedAndClosesOnce() throws Exception {
        try (final ServerSocket echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Echoes the first bytes it gets, then ends the stream at the next.
            new Thread(new Runnable() {
                public void run() {
                    try (Socket peer = echo.accept()) {
                        byte[] buffer = new byte[64];
                        // Echoes whatever one read returns, here the three bytes; the next read
                        // holds the connection open until another byte comes, then the try closes
                        // it.
                        peer.getOutputStream().write(buffer, 0, peer.getInputStream().read(buffer));
                        peer.getInputStream().read();
                    } catch (Exception ignored) {
                    }
                }
            }).start();
            System.setProperty("soloscape.webclient.websocket", "true");
            System.setProperty("soloscape.gamePort", String.valueOf(echo.getLocalPort()));
            // Port 43594 is mapped to soloscape.gamePort, so this reaches the echo server.
            Socket socket = SoloScapeSocket.open("127.0.0.1", 43594);
            assertEquals(BrowserSocket.class, socket.getClass());
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            out.write(new byte[] { 1, 2, 3 });
            Thread.sleep(300L);
            // Nothing has arrived 300 ms after the write, because bytes are sent only on flush.
            assertEquals(0, in.available());
            out.flush();
            // Polls up to 50 × 20 ms = 1 s for the echo.
            for (int wait = 0; wait < 50 && in.available() < 3; wait++) {
                Thread.sleep(20L);
            }
            byte[] read = new byte[8];
            // Only the three buffered bytes come back, though the array holds eight.
            assertEquals(3, in.read(read));
            assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(read, 3));

            socket.setSoTimeout(200);
            try {
                // The echo sends nothing more until it gets a byte, so this read must time out
                // after 200 ms.
                in.read();
                fail("read did not time out");
            } catch (SocketTimeoutException expected) {
            }
            socket.setSoTimeout(0);
            // No timeout now; byte 9 wakes the echo's second read, it closes, and the read returns
            // -1.
            out.write(9);
            out.flush();
            assertEquals(-1, in.read());

            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            PrintStream console = System.out;
            System.setOut(new PrintStream(printed, true));
            try {
                socket.close();
                socket.close();
            } finally {
                System.setOut(console);
            }
            assertTrue(socket.isClosed());
            // Two closes print one line; the handle number varies and is removed before comparing.
            assertEquals("SOLOSCAPE_BROWSER_SOCKET_CLOSE", printed.toString().trim().replaceAll(" handle=\\d+", ""));
        }
    }

    @Test
    public void canvasBlitWritesTheFrame() throws Exception {
        // A 2 × 1 frame of 0xff0000 and 0x00ff80; the file must be a binary PPM header followed by
        // each pixel's red, green and blue bytes, here ff 00 00 and 00 ff 80.
        assertTrue(BrowserCanvas.blit(new int[] { 0xff0000, 0x00ff80 }, 2, 1, 0, 0));
        byte[] header = "P6\n2 1\n255\n".getBytes("US-ASCII");
        byte[] expected = Arrays.copyOf(header, header.length + 6);
        System.arraycopy(new byte[] { (byte) 0xff, 0, 0, 0, (byte) 0xff, (byte) 0x80 }, 0, expected, header.length, 6);
        assertArrayEquals(expected, Files.readAllBytes(Paths.get(System.getenv("BROWSER_CANVAS"))));
    }
}
