/*
 * Pairs one page of assets with the total found, which is larger than the page's size when more
 * pages remain.
 */
package dalveza.portfolio.server.dto;

import java.util.List;

/**
 * One page of the assets a query found, with the total count found.
 */
public class AssetQueryResults {
    private List<Asset> assets;
    /**
     * Counts every match, not only the assets on this page.
     */
    private long totalNumberOfAssets;

    public AssetQueryResults(List<Asset> assets, long totalNumberOfAssets) {
        this.assets = assets;
        this.totalNumberOfAssets = totalNumberOfAssets;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public long getTotalNumberOfAssets() {
        return totalNumberOfAssets;
    }
}
