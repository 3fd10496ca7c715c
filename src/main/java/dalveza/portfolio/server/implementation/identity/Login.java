/*
 * Logs a user into an admin session and returns the new session id, accepting only the server
 * administrator or an administrator of at least one catalog. The password arrives either
 * RSA-encrypted and Base64-encoded, which is checked through ManagerUtils.authenticateUser, or in
 * plain form, which is checked through DB.checkLogin. On both paths, a session that fails the
 * checks is invalidated before the fault is thrown.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;
import dalveza.portfolio.util.ValidationUtils;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class Login implements Invocable<String>
{
	private String userName;
	private String password;
	private boolean isRsaEncryption;

	public Login(String userName, String password, boolean isRsaEncryption)
	{
		this.userName = userName;
		this.password = password;
		this.isRsaEncryption = isRsaEncryption;
	}

	@Override
	public String invoke() throws DamEspException
	{
		try
		{
			// throws if the server is in demo mode
			ManagerUtils.doCheckDemoMode();

			// Surrounding spaces are trimmed before validation, so a name made only of spaces
			// fails the empty check.
			if (null != userName)
				userName = userName.trim();

			ValidationUtils.checkNullOrEmptyParameter(userName, "userName");
			ValidationUtils.checkNullOrEmptyParameter(password, "password");

			String newSessionId;

			if (isRsaEncryption)
			{
				// The password is Base64-decoded, decrypted, and the bytes are read as UTF-8
				// before authentication.
				String decryptedPassword = new String(PKEUtils.decrypt(Base64.decodeBase64(password)), Charset.forName("UTF-8"));

				// Will throw DamEspException if credentials are invalid
				newSessionId = ManagerUtils.authenticateUser(userName, decryptedPassword, true, SessionFactory.SessionType.Admin);

				// Throws DamEspException if user is not server administrator or catalog administrator
				try
				{
					ImplementationUtils.checkIfAdminOrCatalogAdmin(newSessionId);
				}
				catch (DamEspException e)
				{
					// Authentication already created the session, so it is invalidated when the
					// role check fails.
					SessionFactory.getInstance().invalidateSession(newSessionId);
					throw e;
				}
			}
			else
			{
                DB db = new DB();
			    // The session is created before the password is checked; each failure path below
			    // invalidates it through clearSessionAndThrowFault.
			    newSessionId = SessionFactory.getInstance().newSession(db.getUserForName(userName), password, SessionFactory.SessionType.Admin);

                // 	Verify the credentials; on failure the new session is invalidated.
				if (db.checkLogin(userName, password))
				{
					// is this the super user?
					if (!isServerAdministrator(userName))
					{
						// Otherwise the user must administer at least one catalog.
						List<Catalog> catalogs = db.listCatalogsForCatalogAdmin(userName);
						if (null == catalogs || 0 == catalogs.size())
							clearSessionAndThrowFault(newSessionId);
					}
				}
				else
					clearSessionAndThrowFault(newSessionId);
			}
			return newSessionId;
		} 
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	private boolean isServerAdministrator(String userName)
	{
		if (null == userName)
			return false;
		
		// The server administrator is recognised only by the name "administrator", compared
		// case-insensitively.
		return "administrator".equalsIgnoreCase(userName);
	}

	private void clearSessionAndThrowFault(String sessionToInvalidate) throws DamEspException
	{
		SessionFactory.getInstance().invalidateSession(sessionToInvalidate);
		throw new DamEspException(FaultCode.InvalidCredentials, "invalid credentials.");
	}
}
