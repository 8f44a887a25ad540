package client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game client's model store: model data by id.
 */
public final class ModelRegistry {
    static final Map<Integer, byte[]> models = new ConcurrentHashMap<Integer, byte[]>();

    public static void c(byte[] data, int id) {
        models.put(Integer.valueOf(id), data);
    }
}
