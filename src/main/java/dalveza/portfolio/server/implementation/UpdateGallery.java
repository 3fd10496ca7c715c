/*
 * Updates an existing gallery in a catalog after checking the catalog, the session and the
 * caller's permissions against the stored gallery. invoke validates the input, loads the stored
 * gallery by id, copies its owner onto the incoming gallery, then calls the static updateGallery.
 * updateGallery resolves the catalog's internal id, runs UpdateGalleryTransaction, and bumps the
 * catalog's galleriesModified change number. The transaction writes the gallery, then resets
 * collection membership when the gallery moves between private and public.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.List;

public class UpdateGallery implements Invocable<Void> {

    private String sessionId;
    private String catalogId;
    private Gallery gallery;

    public UpdateGallery(String sessionId, String catalogId, Gallery gallery) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.gallery = gallery;
    }

    @Override
    public Void invoke() throws DamEspException {

        //---------------------------------------------------------------------------
        // Make sure the catalog is valid, and the session id is good.

        ImplementationUtils.checkValidCatalog(catalogId);

        // The returned session feeds the permission check below, so this must run before the
        // gallery is loaded and compared.
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

        //---------------------------------------------------------------------------
        // Validate the gallery we've been given.

        Gallery.validateForUpdate(gallery);

        //---------------------------------------------------------------------------
        // Grab the original gallery.
        Gallery originalGallery = new DB().getGalleryById(Long.valueOf(gallery.getGalleryId()));

        // Needs both the stored and the incoming gallery, so it can only run once the stored copy
        // has been fetched.
        ImplementationUtils.checkGalleryPermissions(session, catalogId, originalGallery, gallery);

        //-------------------------------------------------------------------------
        // Users aren't allowed to change the gallery owner, but the model
        // requires a valid value

        gallery.setOwner(originalGallery.getOwner());

        //---------------------------------------------------------------------------
        // We have a valid gallery! Update it

        try {
            // Exceptions from the cache lookup, the transaction or the counter update all reach
            // the catch below and are rethrown as DamEspException.
            UpdateGallery.updateGallery(catalogId, gallery, originalGallery);
            return null;
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    //---------------------------------------------------------------------------

    public static void updateGallery(String catalogId, Gallery gallery, Gallery originalGallery) throws Exception {
        //---------------------------------------------------------------------------
        // Retrieve the catalog's internal ID and use it to atomically update the
        // gallery.

        long internalId = Cache.getCachedCatalogInfo(catalogId).internalId;
        DB.clearHandle();
        // The change number is only incremented if execute returns without throwing, so a failed
        // update leaves it untouched.
        new UpdateGalleryTransaction(internalId, gallery, originalGallery).execute();

        //---------------------------------------------------------------------------
        // Update the corresponding change status type for this catalog.

        Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.galleriesModified);
    }

    //---------------------------------------------------------------------------

    public static class UpdateGalleryTransaction extends DB.Transaction<Void> {
        private long catalog_id;
        private Gallery gallery;
        private Gallery originalGallery;

        //---------------------------------------------------------------------------

        public UpdateGalleryTransaction(long catalog_id, Gallery gallery, Gallery originalGallery) {
            // The transaction gets its own DB instance, which runDatabaseCommands reaches through
            // the inherited db field.
            super(new DB());
            this.catalog_id = catalog_id;
            this.gallery = gallery;
            this.originalGallery = originalGallery;
        }

        //---------------------------------------------------------------------------

        @Override
        public Void runDatabaseCommands() throws Exception {
            // The gallery row is written first; the membership changes below run inside the same
            // transaction.
            db.updateGallery(catalog_id, gallery);

            //---------------------------------------------------------------------------
            // Did our privacy change? If so, we need to clean up

            String galleryIdString = gallery.getGalleryId();
            // The string id is turned into the numeric id that the membership calls take.
            long galleryId = Gallery.convertIdToRid(galleryIdString);

            // With no stored gallery to compare against, the privacy change can't be detected and
            // membership is left as it is.
            if(originalGallery != null) {
                //---------------------------------------------------------------------------
                // Scenario 1: Previously private, now public

                if(originalGallery.isPrivate() && gallery.isPublic()) {
                    // Going from private to public empties the member list of the collection.
                    db.removeAllMembersFromCollection(galleryId);
                }

                //---------------------------------------------------------------------------
                // Scenario 2: Previously public, now private

                if(originalGallery.isPublic() && gallery.isPrivate()) {
                    // Going from public to private makes the owner the only member. The owner here
                    // is the stored owner, because invoke copied it onto the gallery; if no user
                    // id is found for that name, membership is not changed.
                    Long userId = db.getUserIdForUserName(gallery.getOwner());
                    if(userId != null) {
                        List<Long> userIds = new ArrayList<Long>();
                        userIds.add(userId);
                        db.setMembersForCollection(galleryId, userIds);
                    }
                }
            }

            // Any other combination of flags, such as private to private, leaves membership as it
            // was.
            return null;
        }
    }
}
