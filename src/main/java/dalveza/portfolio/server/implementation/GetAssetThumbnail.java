package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * A JPEG thumbnail of an asset of the gallery.
 */
public class GetAssetThumbnail implements Invocable<byte[]> {
    String sessionId;
    String catalogId;
    String assetId;
    String size;
    String galleryId;

    public GetAssetThumbnail(String sessionId, String catalogId, String assetId, String size, String galleryId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.size = size;
        this.galleryId = galleryId;
    }

    @Override
    public byte[] invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 5");
    }
}
