/*
 * Checks a NetPublish login against the database and throws when it fails. The user's stored hash
 * is read first, then site authorization is tested, then the decrypted password is hashed with
 * SHA-256 and compared as lowercase hex. The && chain stops at the first test that fails.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that a user may log in to a NetPublish site: the user is authorized for the site and
 * the RSA-encrypted password matches the stored SHA-256 hash.
 */
public class NetpublishAuthorize implements Invocable<Void> {
    private static final Logger log = LoggerFactory.getLogger(NetpublishAuthorize.class);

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
        // This stays false unless every test passes. Any exception is only logged, so it ends in
        // the same InvalidCredentials fault as a wrong password.
        boolean authorized = false;
        try {
            DB db = new DB();
            String hash = db.getPasswordHash(userName);
            authorized = hash != null && db.isUserAuthorizedForSite(userName, siteId)
                    && hash.equals(DigestUtils.sha256Hex(PKEUtils.decrypt(encryptedPassword)));
        } catch (Exception e) {
            log.error("unable to check the login of " + userName + " to site " + siteId, e);
        } finally {
            // This runs on every path, whether the checks succeed or throw.
            DB.clearHandle();
        }
        if (!authorized) {
            // Every cause gets the same message, so the caller can't tell an unknown user from a
            // wrong password.
            throw new DamEspException(FaultCode.InvalidCredentials, "invalid user name or password");
        }
        return null;
    }
}
