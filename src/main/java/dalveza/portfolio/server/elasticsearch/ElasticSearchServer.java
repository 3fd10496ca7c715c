package dalveza.portfolio.server.elasticsearch;

import com.fasterxml.jackson.databind.node.ObjectNode;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.util.DamEspException;
import java.util.Set;
import org.json.JSONArray;

/**
 * The search index: each catalog's assets, and the log events.
 */
public class ElasticSearchServer {
    public static Asset getAssetById(String catalogId, String assetId, Set<String> fields, String userName) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static AssetQuery getAssetQueryByIdFilteredByGallery(String[] assetIds, String galleryId) throws DamEspException {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void addLogEvent(ObjectNode event) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void removeLogEvents(String type, String from, String to) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static JSONArray getTopExtensionsWithFileSize(String catalogId, boolean withFileSize, int count) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getNumberOfKeywordedAssets() {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void shutdownRecentlyAddedAssetsManager() {
        throw new UnsupportedOperationException("issue 4");
    }
}
