package dalveza.portfolio.server.scripting;

/**
 * Server scripts.
 */
public class ScriptManager {
    /**
     * Nothing to stop: this program runs no server scripts.
     */
    public static void shutdown() {
    }
}
