/*
 * Holds search criteria in plain mutable fields, and nothing here checks or evaluates them.
 */
package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A query for assets of a catalog, optionally restricted to a gallery and to asset ids: its terms
 * must all match, or with matchAnyTerm any one of them; no terms match every asset.
 */
public class AssetQuery {
    private String galleryId;
    /**
     * Starts empty and has no setter, so callers add terms to the list that getTerms returns.
     */
    private List<AssetQueryTerm> terms = new ArrayList<AssetQueryTerm>();
    private boolean matchAnyTerm;
    /**
     * Null unless set, in which case all assets of the query are candidates. The array is kept as
     * given.
     */
    private String[] assetIds;

    public String getGalleryId() {
        return galleryId;
    }

    public void setGalleryId(String galleryId) {
        this.galleryId = galleryId;
    }

    public List<AssetQueryTerm> getTerms() {
        return terms;
    }

    public boolean isMatchAnyTerm() {
        return matchAnyTerm;
    }

    public void setMatchAnyTerm(boolean matchAnyTerm) {
        this.matchAnyTerm = matchAnyTerm;
    }

    public String[] getAssetIds() {
        return assetIds;
    }

    public void setAssetIds(String[] assetIds) {
        this.assetIds = assetIds;
    }
}
