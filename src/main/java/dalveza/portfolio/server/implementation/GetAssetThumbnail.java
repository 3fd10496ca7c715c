/*
 * Returns raw JPEG bytes of a thumbnail, built like GetAssetPreview's result but without base64
 * and with the size given as text.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.MediaUtils;
import java.io.IOException;

/**
 * A JPEG thumbnail of an asset of the gallery.
 */
public class GetAssetThumbnail implements Invocable<byte[]> {
    String sessionId;
    String catalogId;
    String assetId;
    /**
     * Decimal text: null means 256, and anything else goes through Integer.parseInt, so "128"
     * gives 128.
     */
    String size;
    String galleryId;

    public GetAssetThumbnail(String sessionId, String catalogId, String assetId, String size, String galleryId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.size = size;
        this.galleryId = galleryId;
    }

    /**
     * The original scaled to fit size pixels (null: 256), as JPEG bytes.
     */
    @Override
    public byte[] invoke() throws DamEspException {
        try {
            // The argument order differs from this constructor's: galleryId goes before assetId,
            // as GetAssetOriginal takes them.
            return MediaUtils.write(MediaUtils.scaled(MediaUtils.read(new GetAssetOriginal(sessionId, catalogId, galleryId, assetId).invoke()),
                    size == null ? 256 : Integer.parseInt(size), false), "JPEG");
        } catch (IOException e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
