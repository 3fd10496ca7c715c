/*
 * Resolves an asset's original file on disk after the catalog and session checks. The preview,
 * thumbnail, tile and video operations each build one of these and call invoke to get their
 * source. The asset is fetched with only its Path field, plus galleryIds for the gallery test. Its
 * path is turned into a File, and any gap along the way becomes ItemNotFound.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;
import java.io.File;
import java.util.Collections;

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

    /**
     * The file the asset's Path names (a null gallery id allows any gallery); ItemNotFound when
     * the asset is outside the gallery or catalog or its file is missing.
     */
    @Override
    public File invoke() throws DamEspException {
        // The catalog is checked first, so an unknown catalog is reported as ItemNotFound before
        // the session's access to it is tested.
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);
        Asset asset = ImplementationUtils.getAssetInGallery(catalogId, assetId, galleryId, Collections.singleton("Path"));
        String path = asset.getSingleValueForName("Path");
        // A missing Path value gives null here. It then falls into the same ItemNotFound as a file
        // that is absent or is a directory.
        File original = path == null ? null : new PortfolioPath(path).getFile();
        if (original == null || !original.isFile()) {
            throw new DamEspException(FaultCode.ItemNotFound, "no original file for asset " + assetId);
        }
        return original;
    }
}
