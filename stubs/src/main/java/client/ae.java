package client;

/**
 * Stand-in for the game client's model loader.
 */
public final class ae {
    /**
     * True when the model is loaded: already registered, loaded by the HD hook, or read from
     * {@code <cache>/models/<id>.gz}.
     */
    public static boolean g(int id) {
        if (ModelRegistry.models.containsKey(Integer.valueOf(id)) || SoloScapeModelFallback.ensureModelLoaded(id)) {
            return true;
        }
        byte[] model = Client.cacheFile("models/" + id + ".gz");
        if (model == null) {
            return false;
        }
        ModelRegistry.c(model, id);
        return true;
    }
}
