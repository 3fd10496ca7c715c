/*
 * Cuts a JPEG tile out of the default-size preview of an asset. invoke first gets the original
 * through GetAssetOriginal and scales it to GetAssetPreview.DEFAULT_SIZE. It then parses the four
 * integers from the query map and clips the rectangle to the image bounds. Finally it encodes the
 * remaining sub-image.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.MediaUtils;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;

/**
 * A tile of the preview of an asset of the gallery. The tile query names the region in pixels of
 * the default-size preview: integers x, y, width and height; the region is clipped to the preview.
 */
public class GetAssetTile implements Invocable<byte[]> {
    String sessionId;
    String catalogId;
    String galleryId;
    String assetId;
    /**
     * Only the keys x, y, width and height are read; other keys are ignored.
     */
    Map<String, String> tileQuery;

    public GetAssetTile(String sessionId, String catalogId, String galleryId, String assetId, Map<String, String> tileQuery) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.galleryId = galleryId;
        this.assetId = assetId;
        this.tileQuery = tileQuery;
    }

    /**
     * The region as JPEG bytes; InvalidParameters when a value is missing or not an integer or
     * the region lies outside the preview.
     */
    @Override
    public byte[] invoke() throws DamEspException {
        // The image is built before the query is parsed, so the original is read and scaled even
        // when the query turns out to be invalid.
        BufferedImage image = MediaUtils.scaled(MediaUtils.read(new GetAssetOriginal(sessionId, catalogId, galleryId, assetId).invoke()),
                GetAssetPreview.DEFAULT_SIZE, false);
        Rectangle region;
        try {
            // A missing key gives null, which Integer.parseInt rejects with NumberFormatException,
            // so it gets the same fault as a non-integer value.
            region = new Rectangle(Integer.parseInt(tileQuery.get("x")), Integer.parseInt(tileQuery.get("y")),
                    Integer.parseInt(tileQuery.get("width")), Integer.parseInt(tileQuery.get("height")));
        } catch (NumberFormatException e) {
            throw new DamEspException(FaultCode.InvalidParameters, "a tile query needs integer x, y, width and height");
        }
        // Example: a 1024x768 preview with x=900, y=700, width=300, height=200 clips to 124x68 at
        // (900,700). A negative width, or a region wholly past an edge, leaves an empty rectangle.
        region = region.intersection(new Rectangle(image.getWidth(), image.getHeight()));
        if (region.isEmpty()) {
            throw new DamEspException(FaultCode.InvalidParameters, "the tile lies outside the preview");
        }
        try {
            return MediaUtils.write(image.getSubimage(region.x, region.y, region.width, region.height), "JPEG");
        } catch (IOException e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
