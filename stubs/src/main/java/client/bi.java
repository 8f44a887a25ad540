package client;

/**
 * Stand-in for the game client's byte buffer reader.
 */
public final class bi {
    private final byte[] data;
    private int position;

    public bi(byte[] data) {
        this.data = data;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    /**
     * An unsigned smart: one byte below 128, else two bytes less 32768.
     */
    public int F() {
        if ((data[position] & 0xff) < 128) {
            return readUnsignedByte();
        }
        return (readUnsignedByte() << 8 | readUnsignedByte()) - 32768;
    }
}
