/*
 * Creates a gallery in a catalog on behalf of the session's user. invoke sets the owner to that
 * user and validates the gallery. It then requires canAdministerCatalog or canManagePublicGallery
 * for non-private galleries and lets non-admins create only galleries they own. Finally it runs
 * CreateGalleryTransaction and bumps the catalog's galleriesAdded change counter. The transaction
 * inserts the gallery and, for a private one, adds the creator as a member.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.db.DB.Transaction;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory.Session;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateGallery implements Invocable<Gallery> {

	private static final Logger log = LoggerFactory.getLogger(CreateGallery.class);
	private String sessionId;
	private String catalogId;
	private Gallery newGallery;

	public CreateGallery(String sessionId, String catalogId, Gallery newGallery) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.newGallery = newGallery;
	}

	@Override
	public Gallery invoke() throws DamEspException {
		log.debug("CreateGallery_Impl.invoke");
		ImplementationUtils.checkValidCatalog(catalogId);
		Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		String userName = session.getUsernameLowerCase();
		// The owner is overwritten with the session user, so any owner supplied by the client is
		// ignored; validation runs after this and sees that owner.
		if (newGallery != null) {
			newGallery.setOwner(userName);
		}
		Gallery.validateForCreate(newGallery);
		/* Before proceeding further, let's check if the user has insufficients privileges */
		boolean canAdministerCatalog = false;
		boolean canManagePublicGallery = false;
		try {
			canAdministerCatalog = session.hasPermission(catalogId, UserPermission.canAdministerCatalog);
			canManagePublicGallery = session.hasPermission(catalogId, UserPermission.canManagePublicGallery);
		} catch (EspException e) {
			throw DamEspException.damEspExceptionForEspException(e);
		}
		// A private gallery needs neither permission; a user with only canManagePublicGallery may
		// create public galleries but still faces the owner check below.
		if (false == canAdministerCatalog && false == canManagePublicGallery && GalleryAccessType.privateAccess != newGallery.getAccessType()) {
			throw new DamEspException(FaultCode.InsufficientPrivileges, UserPermission.canManagePublicGallery.name());
		}
		/* If we get here, then the user has permission to create either a private or public gallery */

		/* But we may need to check something else: if he owns the gallery, or if he has admin privileges */
		boolean isOwner = session.getUsernameLowerCase().toLowerCase().equals(newGallery.getOwner().toLowerCase());
		if (!canAdministerCatalog && !isOwner) {
			throw new DamEspException(FaultCode.InsufficientPrivileges, UserPermission.canAdministerCatalog.name());
		}

		/* Proceed from here with the gallery creation */
		try {
			// The counter is incremented only after the transaction returns, and a failure in
			// either step is converted into a DamEspException.
			Gallery g = new CreateGalleryTransaction(Cache.getCachedCatalogInfo(catalogId).internalId, newGallery, userName).execute();
			Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.galleriesAdded);
			return g;
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	/**
	 * Runs against a fresh DB; catalog_id is the catalog's internal numeric id taken from the
	 * cache, not the catalog id string.
	 */
	public static class CreateGalleryTransaction extends Transaction<Gallery> {

		private long catalog_id;
		private String userName;
		private Gallery gallery;

		public CreateGalleryTransaction(long catalog_id, Gallery gallery, String userName) {
			super(new DB());
			this.catalog_id = catalog_id;
			this.gallery = gallery;
			this.userName = userName;
		}

		@Override
		public Gallery runDatabaseCommands() throws Exception {
			Gallery result = db.createGallery(catalog_id, gallery);
			/* For a private gallery, make the creator a member */
			if (result.isPrivate() && userName != null) {
				Long userId = db.getUserIdForUserName(userName);
				List<Long> userIds = new ArrayList<>();
				userIds.add(userId);
				db.setMembersForCollection(Gallery.convertIdToRid(result.getGalleryId()), userIds);
			}
			return result;
		}
	}
}
