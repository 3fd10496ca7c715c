/*
 * Logs a user in and returns the result of ManagerUtils.authenticateUser. An encrypted password is
 * decrypted first, and demo mode and non-empty parameters are checked. A known prefix at the start
 * of the password is then stripped off, and that prefix decides the session type, whether the API
 * license is checked, and whether seats are prechecked. Mobile licensing and settings are checked
 * only after authentication. On success the password hash is saved for WebDAV use, and isApi
 * reports whether the API license applied.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.manager.WebDavPasswordHashManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;
import dalveza.portfolio.util.ValidationUtils;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Login implements Invocable<String> {
	private static final Logger log = LoggerFactory.getLogger(Login.class);

	/**
	 * The session limit is the licensed seat count times this value, so 10 seats allow up to 20
	 * sessions.
	 */
	private final static int SEAT_COUNT_FORGIVENESS_MULTIPLIER = 2;

	private String userName;
	private String password;
	/**
	 * When true, the password arrives Base64-encoded and encrypted; it is decrypted and read as
	 * UTF-8 before any check.
	 */
	private boolean isPasswordEncrypted;
	/**
	 * Stays false until invoke gets past the API license check.
	 */
	private boolean isApi;

	public Login(String userName, String password, boolean isPasswordEncrypted) {
		this.userName = userName;
		this.password = password;
		this.isPasswordEncrypted = isPasswordEncrypted;
	}

	public boolean isApi() {
		return isApi;
	}

	@Override
	public String invoke() throws DamEspException {
		// Decryption runs outside the try, so its failures are not converted by
		// damEspExceptionForException.
		if (isPasswordEncrypted) {
			password = new String(PKEUtils.decrypt(Base64.decodeBase64(password)), Charset.forName("UTF-8"));
		}
		if (log.isDebugEnabled()) {
			log.debug("[login] params={userName=" + userName + ", password=******}.");
		}
		String result = null;
		try {
			ManagerUtils.doCheckDemoMode();

			// trim the username to remove any whitespace around it
			userName = userName.trim();
			// these will throw an exception if the username or
			// password is null or empty string
			ValidationUtils.checkNullOrEmptyParameter(userName, "userName");
			ValidationUtils.checkNullOrEmptyParameter(password, "decrypted password");

			SessionFactory.SessionType sessionType = SessionFactory.SessionType.Regular;
			boolean checkApiLicense = true;
			boolean checkUploadsEnabled = false;
			// The stripped remainder replaces password. No matching prefix leaves the token empty,
			// which takes the default branch: a Regular session with the API license required.
			ParsedPassword parsedPassword = getSpecialLoginToken(password);
			password = parsedPassword.password;
			switch (parsedPassword.specialToken) {
			// Skips the API license check, creates an AuthenticatedNonseated session, and requires
			// the mobile license and setting after authentication.
			case "AAFAC8EA-24BE-49DF-BC9E-E4AD28D63E89":
				checkApiLicense = false;
				checkUploadsEnabled = true;
				sessionType = SessionFactory.SessionType.AuthenticatedNonseated;
				break;
			// Skips the API license check but requires a free seat.
			case "7A101F65-337B-4f16-8C73-D9301F310C91":
				checkApiLicense = false;
				precheckLicenseCount();
				break;
			// Like the previous branch, but the Lite Desktop license is also required.
			case "6CC57AC8-5EF7-4a4b-8493-A9440E8C8986":
				if (!LicenseUtils.isLicensedForLiteDesktop()) {
					throw new DamEspException(FaultCode.NotSerialized, "Not serialized for Lite Desktop Client use");
				}
				checkApiLicense = false;
				precheckLicenseCount();
				break;
			// Requires a free seat. The value sent to authentication is the token string itself,
			// not the stripped remainder.
			case "7C91D356-D289-428E-925C-C01404C18B65":
				precheckLicenseCount();
				password = "7C91D356-D289-428E-925C-C01404C18B65";
				checkApiLicense = false;
				break;
			default:
				break;
			}
			// check to see if we are licensed for the API
			if (checkApiLicense && !LicenseUtils.isLicensedForApi()) {
				throw new DamEspException(FaultCode.NotSerialized, "Not serialized for API use");
			}

			// set this so that the caller gets feedback about what kind of
			// login this was
			isApi = checkApiLicense;

			// authenticate the user
			result = ManagerUtils.authenticateUser(userName, password, true, sessionType);
			// These checks run after authenticateUser has already returned, so a rejection here
			// comes after the user was authenticated.
			if (checkUploadsEnabled) {
				if (!LicenseUtils.isLicensedForPortfolioMobile()) {
					throw new DamEspException(FaultCode.NotSerialized, "PortfolioMobile is not licensed.");
				}
				if (!GlobalSettingsManager.getMobileUploadsEnabled()) {
					throw new DamEspException(FaultCode.NotAllowed, "Mobile uploads are not enabled.");
				}

				RTI_Utils.sendEventForMobileAppLogin();
			}
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}

		// Reached only on success. It saves the stripped or replaced password, not the raw input.
		WebDavPasswordHashManager.savePasswordHash(userName, password);

		return result;
	}

	private static class ParsedPassword {
		protected String specialToken = "";
		protected String password = null;
	}

	/**
	 * The first token in kSpecialLoginTokens order that prefixes the input wins. With input
	 * token+"abc", the token is recorded and the password becomes "abc". Without a match the token
	 * stays "" and the password is unchanged.
	 */
	private static ParsedPassword getSpecialLoginToken(String passwordString) {
		ParsedPassword result = new ParsedPassword();
		result.password = passwordString;
		for (String token : DamConstants.kSpecialLoginTokens) {
			if (passwordString.startsWith(token)) {
				result.specialToken = token;
				result.password = passwordString.substring(token.length());
				break;
			}
		}
		return result;
	}

	/**
	 * Throws LicenseCountExceededException when the sessions taken reach the seat count times
	 * SEAT_COUNT_FORGIVENESS_MULTIPLIER. With 5 licensed seats the limit is 10, so a call made
	 * with 10 seats taken fails. When the seat count stays 0 the limit is 0 and every call fails.
	 */
	private void precheckLicenseCount() throws EspException {
		int numSeatsFromLicense = 0;
		int numSeatsTaken = 0;
		int numSeatsAvail = 0;

		try
		{

			// Get the number of seats (default = 0)
			if (LicenseUtils.isInDemoMode()) {
				numSeatsFromLicense = LicenseUtils.ASSET_CAP_FOR_DEMO_LICENSE;
			} else if (!LicenseUtils.hasExpiredMaintenanceEndDate() || !LicenseUtils.isSubscription()) {
				// Ensure that we are not an expired subscription
				LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
				// Reached when not in demo mode and either maintenance has not expired or the
				// license is not a subscription. Otherwise the seat count stays 0.
				numSeatsFromLicense = licenseManager.getNumSeats(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
			}

			// Get nominal number of seats taken
			numSeatsTaken = SessionFactory.getInstance().getSeatCount();

			// Calculate the allowable limit, including our forgiveness
			// algorithm
			numSeatsAvail = numSeatsFromLicense * SEAT_COUNT_FORGIVENESS_MULTIPLIER;

			if (numSeatsTaken >= numSeatsAvail) {
				LicenseCountExceededException e = new LicenseCountExceededException(numSeatsAvail + " total seats already taken.");
				throw e;
			}

		}
		catch (SerialNumberException sne)
		{
			// Only a SerialNumberException is logged here before it is rethrown. Other exceptions
			// propagate without logging.
			log.debug(sne.getMessage(), sne);
			throw sne;
		}

		// The +1 counts the session about to be created.
		log.info((numSeatsTaken + 1) + " seats taken out of " + numSeatsFromLicense + " nominal seats (" + numSeatsAvail + " maximum)");
	}
}
