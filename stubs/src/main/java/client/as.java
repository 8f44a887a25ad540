package client;

/**
 * Stand-in for the game client's scene: the check that a region's objects have their models.
 */
public final class as {
    /** Low-memory mode. */
    public static boolean ag;

    /**
     * The land data lists object ids, delta-coded from -1 and ended by 0; each with its entries,
     * a position delta stored plus one (0 ends them) and an attribute byte whose type is its high
     * six bits.
     */
    public static boolean b(int originX, byte[] land, int originY) {
        bi stream = new bi(land);
        int id = -1;
        int idDelta;
        while ((idDelta = stream.F()) != 0) {
            id += idDelta;
            int position = 0;
            int positionDelta;
            while ((positionDelta = stream.F()) != 0) {
                int type = stream.readUnsignedByte() >> 2;
                position += positionDelta - 1;
                int x = (position >> 6 & 0x3f) + originX;
                int y = (position & 0x3f) + originY;
                if (x <= 0 || y <= 0 || x >= 103 || y >= 103) {
                    continue;
                }
                ar object = ar.a(id);
                if ((type != 22 || !ag || object.bt || object.bl) && !object.i()) {
                    return false;
                }
            }
        }
        return true;
    }
}
