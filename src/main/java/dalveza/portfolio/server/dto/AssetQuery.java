package dalveza.portfolio.server.dto;

/**
 * A query for assets of a catalog, optionally restricted to a gallery.
 */
public class AssetQuery {
    private String galleryId;

    public String getGalleryId() {
        return galleryId;
    }

    public void setGalleryId(String galleryId) {
        this.galleryId = galleryId;
    }
}
