package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import java.io.File;

/**
 * The original file of an asset of the gallery.
 */
public class GetAssetOriginal implements Invocable<File> {
    String sessionId;
    String catalogId;
    String galleryId;
    String assetId;

    public GetAssetOriginal(String sessionId, String catalogId, String galleryId, String assetId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.galleryId = galleryId;
        this.assetId = assetId;
    }

    @Override
    public File invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 5");
    }
}
