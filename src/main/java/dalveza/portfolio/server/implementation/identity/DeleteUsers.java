/*
 * Deletes a set of users and cleans up what they leave behind in the database. invoke checks that
 * the caller is an administrator and reads the caller's catalog ids from the session. It then runs
 * DeleteUsersTransaction, which handles each user in turn: it fixes their galleries in every
 * catalog, reverts their checkouts, optionally removes their LDAP source DN from directory-service
 * identity mappings, and deletes the user record. The catalog data cache for those users is
 * invalidated only after the transaction has completed without throwing.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.IdentityMappingEntry;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteUsers implements Invocable<Void>
{
	private Set<String> userNames;
	/**
	 * Starts empty so that a null cleanupTokens argument leaves no tokens, which makes the
	 * transaction fall back to making private galleries public.
	 */
	private Set<CleanupToken> cleanupTokens = EnumSet.noneOf(CleanupToken.class);
	private String sessionId;
	private boolean updateIdentityMappings = true;

	public DeleteUsers(String sessionId, Set<String> userNames, Set<String> cleanupTokens)
	{
		this.sessionId = sessionId;
		// Copied into a HashSet, so duplicate names collapse and later changes to the caller's set
		// do not affect this operation; a null set throws NullPointerException here.
		this.userNames = new HashSet<String>(userNames);
		if (null != cleanupTokens)
		{
			for (String c: cleanupTokens)
				this.cleanupTokens.add(CleanupToken.fromString(c));
		}
	}

	/**
	 * @param updateIdentityMappings If true, identity mappings of the directory service that reference
	 *                               the LDAP users being deleted are updated.
	 */
	public DeleteUsers(String sessionId, Set<String> userNames, Set<String> cleanupTokens, boolean updateIdentityMappings)
	{
		this(sessionId, userNames, cleanupTokens);
		// Overrides the default of true set on the field, so only this constructor can turn
		// identity-mapping updates off.
		this.updateIdentityMappings = updateIdentityMappings;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		// Runs before any session or database access, so a non-admin session fails without
		// touching data.
		ImplementationUtils.checkIfAdmin(sessionId, false);

		try
		{
			// Catalog ids come from the caller's session and are used only to revert the deleted
			// users' checkouts.
			Set<String> catalogIds = SessionFactory.getInstance().getSession(sessionId).listCatalogIds();

			new DeleteUsersTransaction(userNames, cleanupTokens, updateIdentityMappings, catalogIds).execute();
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}

		// Reached only when the transaction did not throw, because any failure is rethrown above;
		// the null first argument is passed through as it stands.
		SessionFactory.getInstance().invalidateCatalogDataCache(null, userNames);

		return null;
	}

	public static class DeleteUsersTransaction extends DB.Transaction<Void>
	{
		private Set<String> userNames;
		private Set<CleanupToken> cleanupTokens;
		private boolean updateIdentityMappings = false;
		private Set<String> catalogIds;

		public DeleteUsersTransaction(Set<String> userNames, Set<CleanupToken> cleanupTokens, boolean updateIdentityMappings, Set<String> catalogIds)
		{
			super(new DB());
			this.userNames = userNames;
			this.cleanupTokens = cleanupTokens;
			this.updateIdentityMappings = updateIdentityMappings;
			this.catalogIds = catalogIds;
		}

		@Override
		public Void runDatabaseCommands() throws Exception
		{
			// deletePrivateGalleries wins whenever it is among the tokens; for example
			// {makePrivateGalleriesPublic, deletePrivateGalleries} deletes. With no tokens, or
			// none matching, private galleries are made public.
			CleanupToken cleanupToken = CleanupToken.makePrivateGalleriesPublic;
			if ((cleanupTokens != null) && (cleanupTokens.size() >= 1))
			{
				for (CleanupToken token : cleanupTokens)
				{
					if (CleanupToken.deletePrivateGalleries == token)
					{
						cleanupToken = CleanupToken.deletePrivateGalleries;
						break;
					}
				}
			}
			
			for (String name: userNames)
			{
				switch (cleanupToken)
				{
					// Every token takes this single branch. The order matters because gallery
					// cleanup and the identity-mapping update both look the user up by name and do
					// nothing once the record is gone, so deleteUser has to come last.
					default:
						// Clean up the galleries owned by or shared with this user.
						galleryCleanupForDelete (name, cleanupToken);
						
						// Revert any items this user has checked out, releasing their lock.
						if (null != catalogIds && 0 < catalogIds.size())
						{
							ImplementationUtils.revertCheckoutsForUser(name, catalogIds);
						}

						// Optionally, update identity mappings that reference this user.
						if (updateIdentityMappings)
						{
							updateIdentityMappings(db, name);
						}
						// Finally, delete the user record.
						db.deleteUser(name);
						break;

				}
			}
			return null;
		}

		private void galleryCleanupForDelete(String userName, CleanupToken cleanupToken) throws DamEspException
		{
			try
			{
				User user = db.getUserForName(userName);
				if (user == null)
					return;
				
				// Loop through all catalogs and fix this user's galleries in each one.
				
				Set<String> guidsOfAllCatalogs = new HashSet<String>();
				// Catalog ids are gathered into a set first, so a catalog listed twice is cleaned
				// once.
				List<Catalog> allCatalogs = db.listCatalogs(); 
				for (Catalog cat : allCatalogs)
				{
					guidsOfAllCatalogs.add(cat.getCatalogId());
				}

				for (String catalogGuid : guidsOfAllCatalogs)
				{
					// The gallery query needs the internal numeric catalog id, which is resolved
					// from the catalog GUID through the cache.
					long internalCatalogId = Cache.getCachedCatalogInfo(catalogGuid).internalId;
					List<Gallery> galleries = db.listGalleriesForDeleteUser(internalCatalogId,user.getUuid(),user.getDbId());
					for (Gallery gallery : galleries)
					{
						galleryCleanupImpl(user, cleanupToken, gallery, internalCatalogId);
					}
				}
			}
			catch (Exception e)
			{
				throw DamEspException.damEspExceptionForException(e);
			}
		}

		private void galleryCleanupImpl(User user, CleanupToken cleanupToken, Gallery gallery, long internalCatalogId) throws Exception
		{
			Long galleryId = Long.valueOf(gallery.getGalleryId());
			boolean isOwner = (gallery.getOwner() != null) && gallery.getOwner().equals(user.getName());
			// The member count is read before any change to the gallery, so it includes the user
			// being deleted; a count of 1 means this user is the only member.
			boolean isSoleMember = gallery.isPrivate() && (db.getGalleryMemberCount(galleryId.longValue()) == 1);
			
			if (isOwner)
				gallery.setOwner(null);
			
			// Public or locked galleries always stay, forced to public access and saved with the
			// owner cleared when the user owned them; no membership row is removed in this branch.
			// A private gallery the user owned is made public or deleted depending on the token.
			if (gallery.isPublic() || gallery.isLocked())
			{
				gallery.setAccessType(GalleryAccessType.publicAccess);
				db.updateGallery(internalCatalogId, gallery);
			}
			else if (isOwner)
			{	
				// Delete if requested, else make gallery public
				if (CleanupToken.makePrivateGalleriesPublic == cleanupToken)
				{
					gallery.setAccessType(GalleryAccessType.publicAccess);
					db.updateGallery(internalCatalogId, gallery);
				}
				else if (CleanupToken.deletePrivateGalleries == cleanupToken)
				{
					db.deleteGallery(internalCatalogId, galleryId);
				}
			}
			else if (isSoleMember && gallery.getOwner() == null)
			{
				// A private gallery with no owner whose only member is this user would be left
				// with no one, so it is deleted; in every other case only this user's membership
				// is removed.
				db.deleteGallery(internalCatalogId,galleryId);
			}
			else
				db.removeMemberFromCollection(user.getDbId(), galleryId);
		}

		private void updateIdentityMappings(DB db, String name) throws DamEspException
		{
			// Reads the user through the transaction's own db field and skips users that are not
			// from LDAP or have no source DN.
			User u = this.db.getUserForName(name);
			if (null != u && u.isFromLDAP() && null != u.getLdapSourceDN())
			{
				removeLdapUserFromGroups(db, u.getLdapSourceDN());
			}
		}

		private static void removeLdapUserFromGroups(DB db, String userSourceDN) throws DamEspException
		{
			DirectoryServiceDescription service = ManagerUtils.getDirectoryService();

			if (null == service)
			{
				throw new DamEspException(FaultCode.UnexpectedError, "Error retrieving directory service.");
			}
			// Every identity mapping of the configured directory service is rewritten without the
			// entries whose source DN equals the user's.
			List<IdentityMapping> mappings = new DB().getIdentityMappingsForService(service.getUuid());
			if (null != mappings && !mappings.isEmpty())
			{
				for (IdentityMapping mapping: mappings)
				{
					boolean madeChanges = false;
					List<IdentityMappingEntry> newEntries = new ArrayList<IdentityMappingEntry>();
					if (null != mapping.getEntries())
					{

						for (IdentityMappingEntry entry: mapping.getEntries())
						{
							if (!entry.getSourceDN().equals(userSourceDN))
							{
								newEntries.add(entry);
							}
							else
							{
								madeChanges = true;
							}
						}
					}
					if (madeChanges)
					{
						mapping.setEntries(newEntries);
					}

					// Source types 2 and 1 are group and OU sources.
					boolean groupOrOuMappingExists = false;
					for (IdentityMappingEntry entry: newEntries)
					{
						if (entry.getSourceType().intValue() == 2 ||
							entry.getSourceType().intValue() == 1)
						{
							groupOrOuMappingExists = true;
							break;
						}
					}

					// If a group or OU mapping exists, preserve this user's group membership by sourcing them as a user,
					// in the mappings that referenced this user.
					if (madeChanges && groupOrOuMappingExists)
					{
						// Example: entries [type 2 group G, the user's DN] become [G], and because
						// G remains the user's DN is added back as a type 4 entry. A mapping that
						// only had the user's DN is saved with no entries.
						IdentityMappingEntry entry = new IdentityMappingEntry();
						entry.setSourceType(4);
						entry.setSourceDN(userSourceDN);
						mapping.getEntries().add(entry);
						madeChanges = true;
					}

					if (madeChanges)
					{
						try 
						{
							UpdateIdentityMapping.UpdateIdentityMappingTransaction.updateIdentityMapping(db, mapping);
						}
						catch (Exception e)
						{
							throw DamEspException.damEspExceptionForException(e);  
						}
					}
				}
			}
		}

	}

}
