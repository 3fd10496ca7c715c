package dalveza.portfolio.server.scripting;

/**
 * Server scripts.
 */
public class ScriptManager {
    public static void shutdown() {
        throw new UnsupportedOperationException("issue 7");
    }
}
