/*
 * Wraps LDAP access through DirectoryServiceConnection for the identity service.
 * queryIdentityService turns name/value search criteria into one LDAP search and collects the
 * results. verifyAndResolveIdentityService binds with the configured login, retrying with a DN
 * resolved through an anonymous bind if that fails, and fills in the default search base from the
 * root DSE. verifyLdapCredentialsValid runs a fixed group search through queryIdentityService.
 * authenticateLDAPBindCredentials checks a user's password by binding as that user. Failures come
 * back as DamEspException with a fixed message, except in authenticateLDAPBindCredentials, which
 * throws InvalidCredentialsException.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.directoryservices.DirectoryServiceConnection;
import dalveza.portfolio.server.directoryservices.DirectoryServiceLDAPQueries;
import dalveza.portfolio.server.directoryservices.DirectoryServiceQueries;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResult;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResultItem;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.util.CollectionUtils;
import dalveza.portfolio.util.DamEspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryServiceUtils
{
	private static final Logger log = LoggerFactory.getLogger(DirectoryServiceUtils.class);

	/**
	 * Queries the configured directory service and returns the results.
	 */
	public static DirectoryServiceQueryResult queryIdentityService(DirectoryServiceDescription service, Attribute[] searchCriteria, String[] restrictions) throws DamEspException
	{
		boolean searchBaseSpecified = false;
		String searchBaseDN = "";
		String searchFilter = "";
		Integer searchScope = SearchControls.SUBTREE_SCOPE;

		// Criterion names are matched case-insensitively and any other names are ignored; if a
		// name appears twice, the later value wins.
		for (Attribute paramAttr: searchCriteria)
		{
			if ("searchBaseDN".equalsIgnoreCase(paramAttr.getName()))
			{
				searchBaseDN = paramAttr.getValue();
				searchBaseSpecified = true;
			}
			else if ("searchFilter".equalsIgnoreCase(paramAttr.getName()))
			{
				searchFilter = paramAttr.getValue();
			}
			else if ("searchScope".equalsIgnoreCase(paramAttr.getName()))
			{
				// This parse happens outside the try block, so a non-numeric scope throws
				// NumberFormatException before any connection is opened.
				searchScope = Integer.valueOf(paramAttr.getValue());
			}
		}

		if (searchBaseSpecified)
		{
			log.debug("IDLOGIC client query request, base: " + searchBaseDN + " filter: " + searchFilter);
		}
		else
		{
			log.debug("IDLOGIC client query request, filter: " + searchFilter);
		}

		// A search base given explicitly, even an empty one, is kept; otherwise the service
		// default is used, and if that is null too the base stays the empty string.
		if (!searchBaseSpecified && null != service.getDefaultSearchBase())
		{
			searchBaseDN = service.getDefaultSearchBase();
		}

		DirectoryServiceQueryResult results = new DirectoryServiceQueryResult();

		// Escape forward slashes in the search base and filter.
		if (null != searchBaseDN)
		{
			// The Java literal is the replacement string backslash-backslash-slash, which inserts
			// a literal backslash before each slash, so "ou=a/b" becomes "ou=a\/b".
			searchBaseDN = searchBaseDN.replaceAll("/", "\\\\/");
		}

		if (null != searchFilter)
		{
			searchFilter = searchFilter.replaceAll("/", "\\\\/");
		}

		DirectoryServiceConnection conn = new DirectoryServiceConnection(service);
		try
		{
			conn.connect();

			log.debug("Performing LDAP query: searchBase " + searchBaseDN + ", searchFilter " + searchFilter + ", searchScope " + searchScope.toString());
			NamingEnumeration<SearchResult> jndiResults = conn.search(searchBaseDN, searchFilter, CollectionUtils.emptyListIfNull(restrictions), searchScope);

			// Null results and items the converter returns as null are skipped instead of ending
			// the loop.
			while (null != jndiResults && jndiResults.hasMoreElements())
			{
				SearchResult r = jndiResults.next();
				if (null != r)
				{
					DirectoryServiceQueryResultItem e = DirectoryServiceQueries.createResultItemFromJndiSearchResult(r);
					if (null != e)
					{
						results.addItem(e);
					}
				}
			}
			if (null != jndiResults)
			{
				jndiResults.close();
			}
			conn.disconnect();
		}
		catch (Exception ex)
		{
			// Any failure, whether connecting, searching or reading results, disconnects quietly
			// and is rethrown with its class name in the message, for example
			// "CommunicationException communicating with identity service".
			log.debug("Error connecting to directory service: ", ex);
			try
			{
				conn.disconnect();
			}
			catch (Exception e)
			{
				//  we don't care if disconnect() fails.
			}

			throw new DamEspException(FaultCode.UnexpectedError, ex.getClass().getSimpleName() + " communicating with identity service", ex);
		}

		return results;
	}

	/**
	 * Verifies that the LDAP connection defined by the given <code>service</code> is valid, and resolves some of its properties.
	 *
	 * Tries to connect to the service using the user name and password defined by <code>service</code>. If it
	 * successfully connects, it retrieves the server's root DSE, which will contain either <code>defaultNamingContext</code>
	 * or <code>namingContexts</code> attributes, depending on whether the service type is Active Directory or Open Directory, respectively.
	 * If no search base was passed in, this is returned to the caller via the <code>defaultSearchBase</code> property.
	 *
	 * If the user name/password fails to authenticate, this function will attempt to
	 * connect anonymously and resolve the supplied user name to a fully-qualified DN, which
	 * is used as the bind DN for the next connection attempt. If the user's DN cannot be resolved,
	 * the original authentication failure is reported.
	 *
	 * @param service (input, output) A <code>DirectoryServiceDescription</code> object which describes the directory service.
	 * @throws dalveza.portfolio.util.DamEspException
	 */
	public static void verifyAndResolveIdentityService(DirectoryServiceDescription service) throws DamEspException
	{
		// Save the original login DN in case we need to revert to it.
		String originalLoginDN = service.getLoginDN();

		DirectoryServiceConnection connection = new DirectoryServiceConnection(service);

		try
		{
			try
			{
				// The first bind uses the login DN and password stored in the service.
				connection.connect();
			}
			catch (AuthenticationException ae)
			{
				//
				// We were unable to bind as the user specified in the form. We now try a little harder
				// to figure out what they want the bind DN to be. Specifically, we try connecting anonymously and
				// resolving their user name to a DN.
				//
				try
				{
					// Only an AuthenticationException leads here. The resolved DN replaces the
					// login DN on the service object, so the caller sees it after this method
					// returns.
					connection.anonymousConnect();
					String resolvedUserFQDN = connection.resolveOpenDirectoryUserDN(originalLoginDN);
					connection.disconnect();
					if (null != resolvedUserFQDN && !resolvedUserFQDN.isEmpty())
					{
						service.setLoginDN(resolvedUserFQDN);
					}
					else
					{
						throw ae;
					}
				}
				catch (Exception ex)
				{
					// Any failure during the fallback, including an empty resolved DN, reports the
					// original authentication failure and not the fallback error.
					throw ae;
				}

				//
				// Retry the bind with the new bind DN.
				//
				connection.connect();
			}

			//
			// Attempt to retrieve the root DSE, which will contain the default naming context (search base).
			//
			Map<String, Collection<String>> rootDSE = connection.queryForRootDSEAttributes();
			// When the root DSE is null, the search base is left unchanged.
			if (null != rootDSE)
			{
				if(log.isDebugEnabled())
				{
					log.debug("rootDSE:\n" + rootDSE.toString());
				}
				Collection<String> values = null;
				String defaultSearchBase = null;
				String krb5Realm = null;

				// Active Directory takes its base from defaultNamingContext; any other service
				// type takes it from namingContexts.
				if (service.isServiceTypeActiveDirectory())
				{
					values = rootDSE.get("defaultNamingContext");
					if (null != values && 0 < values.size())
					{
						defaultSearchBase = values.iterator().next();
					}

					values = rootDSE.get("ldapServiceName");
					if (null != values && 0 < values.size())
					{
						String serviceName = values.iterator().next();
						if (serviceName.contains("@"))
						{
							krb5Realm = serviceName.split("@")[1];
						}
					}

				}
				else
				{
					values = rootDSE.get("namingContexts");
					if (null != values && 0 < values.size())
					{
						// Use the first naming context other than "cn=accesslog".
						for (String value: values)
						{
							// Example: namingContexts ["cn=accesslog", "dc=example,dc=com"] gives
							// "dc=example,dc=com". If every value is cn=accesslog, the base stays
							// null.
							if (!"cn=accesslog".equalsIgnoreCase(value))
							{
								defaultSearchBase = value;
								break;
							}
						}
					}

					values = rootDSE.get("krbName");
					if (null != values && 0 < values.size())
					{
						String serviceName = values.iterator().next();
						if (serviceName.contains("@"))
						{
							krb5Realm = serviceName.split("@")[1];
						}
					}
				}

				// A non-empty search base already on the service always wins over the one found in
				// the root DSE.
				String passedInSearchBase = service.getDefaultSearchBase();
				if (null == passedInSearchBase || passedInSearchBase.isEmpty())
				{
					service.setDefaultSearchBase(defaultSearchBase);
				}
			}

			connection.disconnect();
		}
		catch (Exception ex)
		{
			try
			{
				connection.disconnect();
			}
			catch (Exception de)
			{
				log.warn("Exception disconnecting identity service", de);
			}

			log.debug("Error verifying/resolving identity service", ex);

			// This call always throws, so the outer exception surfaces only as one of four fixed
			// messages; its details go only to the debug log above.
			handleIdentityServiceConnectionException(ex);
		}
	}

	/**
	 * Shared by every verifyLdapCredentialsValid call. Scope "2" equals
	 * SearchControls.SUBTREE_SCOPE, the same default queryIdentityService uses.
	 */
	private static final Attribute
		// OpenDirectory
		testODSearchFilter = new Attribute("searchFilter", "(objectClass=apple-group)"),
		// Active Directory
		testADSearchFilter = new Attribute("searchFilter", "(objectClass=group)"),
		// Same search scope for OD and AD
		testSearchScope    = new Attribute("searchScope", "2");

	/**
	 * Tests whether the LDAP credentials of the given <code>service</code> are valid
	 * by running a group query under its default search base.
	 *
	 * @param service
	 * @throws dalveza.portfolio.util.DamEspException
	 */
	public static void verifyLdapCredentialsValid(DirectoryServiceDescription service) throws DamEspException
	{
		try
		{
			List<Attribute> criteria = new ArrayList<Attribute>();
			List<String> restrictions = new ArrayList<String>();
			// The base is passed explicitly, so queryIdentityService never falls back to its own
			// default; this is usually called after verifyAndResolveIdentityService has filled it
			// in.
			criteria.add(new Attribute("searchBaseDN", service.getDefaultSearchBase()));

			if (service.isServiceTypeActiveDirectory())
			{
				criteria.add(testADSearchFilter);
				restrictions.add("name");
			}
			else
			{
				criteria.add(testODSearchFilter);
				restrictions.add("apple-group-realname");
			}
			criteria.add(testSearchScope);

			// The results are discarded; only whether the search throws matters.
			queryIdentityService(service, criteria.toArray(new Attribute[0]),
								 restrictions.toArray(new String[0]));

		}
		catch (EspException e)
		{
			log.error(e.getMessage(), e);
			// Every EspException caught here is reported with the same authentication message,
			// whatever its real cause was.
			throw new DamEspException(FaultCode.UnexpectedError, "AuthenticationException communicating with identity service");
		}
	}

	/**
	 * Picks a message from the exception's type, checked in order, and always throws
	 * UnexpectedError without the original exception attached.
	 */
	private static void handleIdentityServiceConnectionException(Exception ex) throws DamEspException
	{
		String msg = null;

		if (ex instanceof AuthenticationException)
		{
			msg = "AuthenticationException communicating with identity service.";
		}
		else if (ex instanceof InvalidNameException)
		{
			msg = "InvalidNameException communicating with identity service.";
		}
		else if (ex instanceof CommunicationException)
		{
			msg = "CommunicationException communicating with identity service.";
		}
		else
		{
			msg = "Exception communicating with Identity service";
		}

		throw new DamEspException(FaultCode.UnexpectedError, msg);
	}

	/**
	 *	Authenticates against the given LDAP server using the supplied "bind" principal (if any) and password
	 *	from the <code>user</code> object.
	 *
	 *	@param  dirSvc LDAP server configuration
	 *	@param 	user   <code>dalveza.portfolio.server.dto.User</code> object containing the supplied user name and password
	 *						to bind to the LDAP server
	 *
	 *	@throws InvalidCredentialsException if the bind operation fails
	 */
	public static void authenticateLDAPBindCredentials (DirectoryServiceDescription dirSvc, User user) throws InvalidCredentialsException
	{
		if (null == user)
		{
			// Checked before any connection is opened.
			throw new IllegalArgumentException ("user cannot be null.");
		}

		DirectoryServiceConnection connection = new DirectoryServiceConnection(dirSvc);

		try 
		{
			// This first connection uses the service's configured credentials and serves only the
			// Active Directory lookup below; if it fails, the user's credentials are rejected
			// without being tried.
			connection.connect();
		}
		catch (Exception e) 
		{
			throw new InvalidCredentialsException ("Failed to connect to LDAP server", e);
		}

		String principal = user.getLdapSourceDN();
		// The stored source DN is the bind principal only for non-Open Directory servers. On Open
		// Directory, or when there is no DN, the plain user name is used; on Active Directory that
		// name is then exchanged for the account's userPrincipalName when the lookup finds one.
		if (null == principal || principal.isEmpty() || connection.isOpenDirectory())
		{
			/*
				If we do not have the LDAP source DN, or this is Open Directory, use the user name by itself.
			 */
			principal = user.getName();
			
			if (connection.isActiveDirectory())
			{
				/* 
					Use the user name to look up the user's Active Directory account and bind with its
					"userPrincipalName", which may differ from the account name.
				 */
				String adPrincipal = null;
				try
				{
					// A failed lookup, including a null item, is only logged, and the bind falls
					// back to the plain user name.
					DirectoryServiceQueryResultItem item = DirectoryServiceLDAPQueries.queryForLdapUserByAccountName(principal, connection);
					adPrincipal = item.getAttributeValue("userPrincipalName");
				}
				catch(Exception e)
				{
					log.error("Unable to query for user [" + principal + "]", e);
				}
				
				if (null != adPrincipal)
				{
					log.debug("userPrincipalName=" + adPrincipal);
					principal = adPrincipal;
				}
			}
		}

		try 
		{
			// Any bind failure, whatever its cause, is reported as the same
			// InvalidCredentialsException.
			connection.connectAs(principal, user.getPassword());
		}
		catch (Exception e) 
		{
			log.debug(e.getMessage(), e);
			throw new InvalidCredentialsException("LDAP bind authentication failed");
		}
		finally
		{
			// Runs on both success and failure, so the connection never stays open after
			// authentication.
			if (connection.isConnected())
			{
				try
				{
						connection.disconnect();
				}
				catch (Exception e) 
				{
					log.warn("An error occurred when closing the LDAP Bind connection used for authentication", e);
				}
			}
		}
	}
}
