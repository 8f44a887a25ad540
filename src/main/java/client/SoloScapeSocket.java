/*
 * Opens the client's connection. It applies host and port overrides from system properties, then
 * uses the native BrowserSocket when soloscape.webclient.websocket is true and a plain TCP socket
 * otherwise.
 */
package client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SoloScapeSocket {
    private SoloScapeSocket() {}

    public static Socket open(String host, int port) throws IOException {
        String targetHost = System.getProperty("soloscape.host", host);
        int targetPort = targetPort(port);
        if (Boolean.getBoolean("soloscape.webclient.websocket")) {
            return BrowserSocket.open(targetHost, targetPort);
        }
        System.out.println("SOLOSCAPE_SOCKET_OPEN host=" + targetHost + " port=" + targetPort);
        Socket socket = new Socket();
        // The connect attempt waits at most 10000 ms, and no-delay is set only on this TCP path.
        socket.connect(new InetSocketAddress(targetHost, targetPort), 10000);
        socket.setTcpNoDelay(true);
        System.out.println("SOLOSCAPE_SOCKET_CONNECTED host=" + targetHost + " port=" + targetPort);
        return socket;
    }

    // Maps the client's built-in game and file ports to configurable overrides.
    private static int targetPort(int port) {
        switch (port) {
            case 43594:
            case 5555:
                // Example: port 5555 with soloscape.gamePort=43600 returns 43600; with the
                // property unset, the port stays 5555.
                return Integer.getInteger("soloscape.gamePort", port).intValue();
            case 43595:
                return Integer.getInteger("soloscape.filePort", port).intValue();
            default:
                return port;
        }
    }
}
