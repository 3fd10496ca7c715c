/*
 * Lists the galleries in one catalog for the user behind a session. invoke validates the catalog
 * and the session, sets the inherited db field and calls execute. runDatabaseCommands reads the
 * user's uuid and database id from the session and passes them, with the catalog's internal id, to
 * listGalleries on that db.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

public class GetGalleries extends DB.Transaction<List<Gallery>> implements Invocable<List<Gallery>>
{
	private String sessionId;
	private String catalogId;

	public GetGalleries(String sessionId, String catalogId)
	{
		// No DB is supplied here, so invoke must assign db before execute.
		super(null);
		this.sessionId = sessionId;
		this.catalogId = catalogId;
	}

	@Override
	public List<Gallery> invoke() throws DamEspException
	{
		dalveza.portfolio.server.implementation.ImplementationUtils.checkValidCatalog(catalogId);
		dalveza.portfolio.server.implementation.ImplementationUtils.checkSessionId(sessionId, catalogId);

		// runDatabaseCommands uses this field, so it has to be set before execute is called.
		db = new DB();
		
		try
		{
			List<Gallery> result = execute();	
			return result;
		}
		catch (Exception e)
		{
			// Every failure, checked or not, is converted through damEspExceptionForException.
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	@Override
	public List<Gallery> runDatabaseCommands() throws Exception
	{		
		// The session is looked up by id again; invoke has already checked it against the catalog.
		SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
		String userGuid = session.getUserUuid();
		Long userId = session.getUserDbId();
		return db.listGalleries(Cache.getCachedCatalogInfo(catalogId).internalId, userGuid, userId);
	}
}
