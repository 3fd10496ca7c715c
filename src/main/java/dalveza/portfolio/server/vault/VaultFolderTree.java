package dalveza.portfolio.server.vault;

/**
 * The vault folder tree.
 */
public class VaultFolderTree {
    /**
     * Nothing to stop: this program keeps no vault folder tree.
     */
    public static void stopTreePersistor() {
    }
}
