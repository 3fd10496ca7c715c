package dalveza.portfolio.server.vault;

/**
 * The vault folder tree.
 */
public class VaultFolderTree {
    public static void stopTreePersistor() {
        throw new UnsupportedOperationException("issue 7");
    }
}
