package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * A JPEG preview of an asset of the gallery, base64 encoded.
 */
public class GetAssetPreview implements Invocable<String> {
    String sessionId;
    String catalogId;
    String galleryId;
    int size;
    String assetId;

    public GetAssetPreview(String sessionId, String catalogId, String galleryId, int size, String assetId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.galleryId = galleryId;
        this.size = size;
        this.assetId = assetId;
    }

    @Override
    public String invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 5");
    }
}
