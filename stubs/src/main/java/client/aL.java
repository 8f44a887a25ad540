package client;

/**
 * Stand-in for the game client's player. It has no animations, so hY stays -1.
 */
public class aL {
    public String name;
    public int x, y, ih, iw, hY = -1, hZ, ia, hV, hW, iF, iG, iH, iI, hT, hU, iE, ii, ij, il, ib;
    public boolean bA;

    aL(String name, int x, int y) {
        this.name = name;
        this.x = x;
        this.y = y;
        bA = true;
    }
}
