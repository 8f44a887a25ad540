package client;

import java.awt.Color;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Stand-in for the game client, a whole game engine that is not part of this project. It holds the
 * members that the web client wrapper uses, logs in to the stand-in server (StandInGameServer),
 * loads the region it is sent from the cache and says when the scene is ready. It draws one line of
 * text and plays no sound.
 */
public class Client extends aQ {
    /**
     * One game cycle of the stand-in. It loads one region file a cycle, so the scene comes up about
     * 3 s after login, as a real load takes a while; the applet's welcome handling settles first.
     */
    private static final long CYCLE_MS = 1000L;

    public static int cu, ch, ci, cj, cl, dT, dU, fE, eO, fM;
    public static boolean J, m, n, o, p, q, r, I, H, af;
    /** In game; written last at login. */
    public static volatile boolean ax;
    public static bg[] a;
    public static Client b;
    public static Class5 soundDevice;
    public static Class56 musicDevice;
    public static aL localPlayer;
    static String cacheRoot;

    public int cS, ep, eo, en, ey, ad, ge, g, eX, fX, gO, dc, fY, cL, gt, gE, eI, gi, eA, eB, loginState;
    public boolean D, E, B, as, aD, ap, aE, aH, az, ao;
    /** Region ids of the scene, and of its map and land files (-1 where there is none). */
    public int[] aI, aJ, aK;
    /** Land data, one slot a region. */
    public byte[][] c;
    private DataOutputStream stream;
    private String shown;

    public static void main(String[] args) {
        aY.a(InetAddress.getLoopbackAddress());
        J();
        p();
        o();
        Client game = new Client();
        b = game;
        aS frame = new aS(game, 765, 503);
        ((aQ) game).a = frame.getGraphics();
        game.A = new R(765, 503);
        ((aQ) game).c = V.a_6();
        game.mq = 765;
        game.mr = 503;
        game.a(game, 1);
    }

    static void J() {
        cacheRoot = System.getProperty("soloscape.cacheTarget", "/files/cache");
    }

    /** High-memory mode. */
    public static void p() {
        client.as.ag = false;
    }

    static void o() {
        soundDevice = new Class5();
        musicDevice = new Class56();
    }

    /**
     * A cache file, inflated; null when it is absent or does not inflate.
     */
    static byte[] cacheFile(String name) {
        byte[] gz = Resources.a(cacheRoot + "/" + name);
        return gz == null ? null : Resources.b(gz);
    }

    public void run() {
        loginState = 1;
        draw();
        Socket socket = null;
        while (socket == null) {
            try {
                socket = SoloScapeSocket.open(aY.address.getHostAddress(), 43594);
            } catch (IOException e) {
                System.out.println("Client: cannot reach the server (" + e + "); trying again in 5 s");
                pause(5000L);
            }
        }
        try {
            stream = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            stream.writeUTF(System.getProperty("user.name"));
            stream.write(BrowserSocket.hardwareAddress());
            stream.flush();
            fY = loginState = in.readUnsignedByte();
            if (loginState != 2) {
                System.out.println("Client: login refused, response " + loginState);
                draw();
                return;
            }
            enterScene(in.readInt(), in.readInt(), in.readInt());
            ax = true;
            while (true) {
                pause(CYCLE_MS);
                cycle();
                draw();
            }
        } catch (IOException e) {
            System.out.println("Client: connection lost (" + e + ")");
        }
    }

    private void enterScene(int tileX, int tileY, int interfaceId) {
        localPlayer = new aL(System.getProperty("user.name"), tileX, tileY);
        int regionId = (tileX >> 6) << 8 | (tileY >> 6);
        eA = (tileX >> 6) << 6;
        eB = (tileY >> 6) << 6;
        aI = new int[] { regionId };
        aJ = new int[] { new File(cacheRoot, regionFile("m", regionId)).exists() ? regionId : -1 };
        aK = new int[] { new File(cacheRoot, regionFile("l", regionId)).exists() ? regionId : -1 };
        super.b = new byte[1][];
        c = new byte[1][];
        ey = 1;
        gO = interfaceId;
        dc = -1;
    }

    private static String regionFile(String kind, int regionId) {
        return "maps/" + kind + (regionId >> 8) + "_" + (regionId & 0xff) + ".gz";
    }

    /**
     * Loads the next pending region file; once none is pending, ey goes to 2 when every region has
     * the models of its objects.
     */
    private void cycle() {
        for (int index = 0; index < aI.length; index++) {
            if (aJ[index] != -1 && super.b[index] == null) {
                super.b[index] = cacheFile(regionFile("m", aJ[index]));
                return;
            }
            if (aK[index] != -1 && c[index] == null) {
                c[index] = cacheFile(regionFile("l", aK[index]));
                return;
            }
        }
        if (ey != 1) {
            return;
        }
        for (int index = 0; index < aI.length; index++) {
            if (c[index] != null && !client.as.b((aI[index] >> 8 << 6) - eA, c[index], ((aI[index] & 0xff) << 6) - eB)) {
                return;
            }
        }
        ey = 2;
    }

    /** Closes the open interfaces and tells the server. */
    private void S() throws IOException {
        gO = dc = -1;
        stream.write(1);
        stream.flush();
    }

    private void draw() {
        String line = "login " + loginState + "   ey " + ey + "   interface " + gO;
        if (line.equals(shown) || A == null) {
            return;
        }
        shown = line;
        Graphics graphics = A.image.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, A.image.getWidth(), A.image.getHeight());
        graphics.setColor(Color.WHITE);
        graphics.drawString(line, 20, 40);
        graphics.dispose();
        A.draw(super.a, 0, 0);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
