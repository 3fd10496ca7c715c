package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * Checks that a user may log in to a NetPublish site.
 */
public class NetpublishAuthorize implements Invocable<Void> {
    String userName;
    String encryptedPassword;
    String siteId;

    public NetpublishAuthorize(String userName, String encryptedPassword, String siteId) {
        this.userName = userName;
        this.encryptedPassword = encryptedPassword;
        this.siteId = siteId;
    }

    @Override
    public Void invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 3");
    }
}
