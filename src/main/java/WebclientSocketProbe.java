/*
 * Checks whether a TCP connection can be opened to a host and port taken from system properties,
 * printing one result line with an OK or FAIL marker and the elapsed milliseconds. A failed
 * connection makes the process exit with status 2. Blank, unparsable or out-of-range property
 * values fall back to defaults.
 */
import java.net.InetSocketAddress;
import java.net.Socket;

public final class WebclientSocketProbe {
    private WebclientSocketProbe() {
    }

    public static void main(String[] args) {
        String host = prop("soloscape.host", "127.0.0.1");
        int gamePort = port("soloscape.gamePort", 43594);
        // The timeout is read through port(), so it is also limited to 1..65535 ms; for example,
        // 70000 falls back to 5000.
        int timeoutMillis = port("soloscape.probeTimeoutMs", 5000);

        boolean ok = probe("game", host, gamePort, timeoutMillis);

        // On success main simply returns, leaving exit status 0.
        if (!ok) {
            System.exit(2);
        }
    }

    private static boolean probe(String label, String host, int port, int timeoutMillis) {
        long startedAt = System.currentTimeMillis();

        // try-with-resources closes the socket right after connecting, so only reachability is
        // tested and nothing is sent.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);

            long elapsed = System.currentTimeMillis() - startedAt;

            System.out.println(
                    "SOLOSCAPE_SOCKET_OK "
                            + label
                            + " "
                            + host
                            + ":"
                            + port
                            + " "
                            + elapsed
                            + "ms"
            );

            return true;
        } catch (Exception ex) {
            long elapsed = System.currentTimeMillis() - startedAt;

            System.out.println(
                    "SOLOSCAPE_SOCKET_FAIL "
                            + label
                            + " "
                            + host
                            + ":"
                            + port
                            + " "
                            + elapsed
                            + "ms "
                            + ex.getClass().getName()
                            + ": "
                            + ex.getMessage()
            );

            return false;
        }
    }

    private static String prop(String key, String defaultValue) {
        String value = System.getProperty(key);

        // Values that are only whitespace count as unset.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }

        return value.trim();
    }

    private static int port(String key, int defaultValue) {
        try {
            int value = Integer.parseInt(prop(key, String.valueOf(defaultValue)));

            // Out-of-range values such as 0 or 70000 return the default.
            if (value < 1 || value > 65535) {
                return defaultValue;
            }

            return value;
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
