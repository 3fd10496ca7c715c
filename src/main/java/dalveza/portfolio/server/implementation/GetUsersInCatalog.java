/*
 * Lists the account names of every membership in a catalog. The session is checked first, then the
 * catalog's internal id from the cache selects the membership rows read through a new DB.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Collection;
import java.util.List;

public class GetUsersInCatalog implements Invocable<Collection<String>>
{
    private String sessionId;
    private String catalogId;

    public GetUsersInCatalog(String sessionId, String catalogId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
    }

	@Override
	public Collection<String> invoke() throws DamEspException
	{
		dalveza.portfolio.server.implementation.ImplementationUtils.checkSessionId(sessionId, catalogId);
		
		long internalId = dalveza.portfolio.server.manager.Cache.getCachedCatalogInfo(catalogId).internalId;
		Collection<String> results = new java.util.ArrayList<String>();
		DB db = new DB();
		List<UserCatalogInfo> infos = db.getCatalogMemberships(internalId);
		// Adds one account name per membership row, in list order. An empty list yields an empty
		// collection.
		for (UserCatalogInfo i : infos)
		{
		    results.add(i.getAccountName());
		}
		
		return results;
	}

}
