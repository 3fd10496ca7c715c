/*
 * Returns the member strings of one gallery. invoke validates the catalog and the session, sets
 * the inherited db field and calls execute. runDatabaseCommands passes galleryId to
 * getMembersForCollection on that same db.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Collection;

public class GetGalleryMembers extends DB.Transaction<Collection<String>> implements Invocable<Collection<String>>
{
	private String sessionId;
	private String catalogId;
	private long galleryId;

	public GetGalleryMembers(String sessionId, String catalogId, long galleryId)
	{
		super(null);
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.galleryId = galleryId;
	}

	@Override
	public Collection<String> invoke() throws DamEspException
	{
		dalveza.portfolio.server.implementation.ImplementationUtils.checkValidCatalog(catalogId);
		dalveza.portfolio.server.implementation.ImplementationUtils.checkSessionId(sessionId, catalogId);

		// This must be assigned before execute, because the constructor passed null and
		// runDatabaseCommands reads db.
		db = new DB();
		
		try
		{
			Collection<String> result = execute();	
			return result;
		}
		catch (Exception e)
		{
			// Any failure from execute is converted to a DamEspException.
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	@Override
	public Collection<String> runDatabaseCommands() throws Exception
	{		
		return db.getMembersForCollection(galleryId);
	}
}
