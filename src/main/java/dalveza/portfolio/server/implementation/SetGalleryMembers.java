/*
 * Replaces the member list of a private gallery with the users named. invoke validates the catalog
 * and the session, then loads the gallery through db. It rejects a missing or public gallery,
 * checks gallery permissions, and then calls execute. runDatabaseCommands resolves each user name
 * to a database id on the same db, removes all current members and stores the resolved ids. A
 * membership event is sent only after that succeeds.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.List;

public class SetGalleryMembers extends DB.Transaction<Void> implements Invocable<Void>
{
	private String sessionId;
	private String catalogId;
	private long galleryId;
	private List<String> userNames;

	public SetGalleryMembers(String sessionId, String catalogId, long galleryId, List<String> userNames)
	{
		super(null);
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.galleryId = galleryId;
		this.userNames = userNames;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		dalveza.portfolio.server.implementation.ImplementationUtils.checkValidCatalog(catalogId);
		dalveza.portfolio.session.SessionFactory.Session session = dalveza.portfolio.server.implementation.ImplementationUtils.checkSessionId(sessionId, catalogId);

		db = new DB();
		
		// The gallery is read with the same db before the transaction runs, so the checks below
		// come before any change.
		Gallery gallery =  db.getGalleryById(galleryId);
		
		if (null == gallery)
		{
			throw new DamEspException(FaultCode.ItemNotFound, "No gallery with that id");
		}
		// Public galleries are rejected before the permission check and before any change is made.
		if (false == gallery.isPrivate())
		{
			throw new DamEspException(FaultCode.InvalidOperation, "Adding members to public galleries not supported");
		}
		dalveza.portfolio.server.implementation.ImplementationUtils.checkGalleryPermissions(session, catalogId, gallery, gallery);
		
		try
		{
			execute();	
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		
		// Not reached if execute throws, so no event is sent for a failed update.
		RTI_Utils.sendEventForSetGalleryMembership();

		return null;
	}

	@Override
	public Void runDatabaseCommands() throws Exception
	{
		// Names with no user id are dropped without error, so ["a", "unknown"] leaves only a as a
		// member.
		List<Long> userIds = new ArrayList<Long>();
		for (String userName : userNames)
		{
			Long userId = db.getUserIdForUserName(userName);
			if (null != userId)
			{
				userIds.add(userId);
			}
		}

		// Every member is removed before the new ones are set, so an empty or fully unknown name
		// list leaves the gallery with no members.
		db.removeAllMembersFromCollection(galleryId);
		db.setMembersForCollection(galleryId, userIds);
		return null;
	}
}
