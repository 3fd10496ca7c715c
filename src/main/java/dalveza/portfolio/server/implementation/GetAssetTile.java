package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import java.util.Map;

/**
 * A tile of the preview of an asset of the gallery.
 */
public class GetAssetTile implements Invocable<byte[]> {
    String sessionId;
    String catalogId;
    String galleryId;
    String assetId;
    Map<String, String> tileQuery;

    public GetAssetTile(String sessionId, String catalogId, String galleryId, String assetId, Map<String, String> tileQuery) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.galleryId = galleryId;
        this.assetId = assetId;
        this.tileQuery = tileQuery;
    }

    @Override
    public byte[] invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 5");
    }
}
