/*
 * Produces a base64 string of a JPEG preview. It reuses GetAssetOriginal for the checks and the
 * file, then reads, scales and re-encodes the image through MediaUtils.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.MediaUtils;
import java.io.IOException;
import java.util.Base64;

/**
 * A JPEG preview of an asset of the gallery, base64 encoded.
 */
public class GetAssetPreview implements Invocable<String> {
    /**
     * GetAssetTile scales to this size too, so tile coordinates refer to a default-size preview.
     */
    static final int DEFAULT_SIZE = 1024;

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

    /**
     * The original scaled to fit size pixels (0: 1024), as base64 JPEG bytes.
     */
    @Override
    public String invoke() throws DamEspException {
        try {
            // A size of 0 picks 1024, so sizes 0 and 1024 give the same string. IOExceptions from
            // reading or writing become a DamEspException, while faults from GetAssetOriginal pass
            // through unchanged.
            return Base64.getEncoder().encodeToString(MediaUtils.write(MediaUtils.scaled(
                    MediaUtils.read(new GetAssetOriginal(sessionId, catalogId, galleryId, assetId).invoke()), size == 0 ? DEFAULT_SIZE : size, false), "JPEG"));
        } catch (IOException e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
