package client;

/**
 * Stand-in for the game client's object definition: each object has the model of its own id.
 */
public final class ar {
    public int[] cl;
    public boolean bt, bl;

    public static ar a(int id) {
        ar definition = new ar();
        definition.cl = new int[] { id };
        return definition;
    }

    public boolean i() {
        for (int index = 0; index < cl.length; index++) {
            if (!ae.g(cl[index])) {
                return false;
            }
        }
        return true;
    }
}
