package client;

import java.net.InetAddress;

/**
 * Stand-in for the game client's network settings: the address the client connects to.
 */
public final class aY {
    public static int nE;
    static InetAddress address;

    public static void a(InetAddress address) {
        aY.address = address;
    }
}
