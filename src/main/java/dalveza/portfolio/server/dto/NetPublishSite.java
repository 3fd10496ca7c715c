/*
 * Carries one published site's settings, fixed once it is built: ids and names, an enabled flag,
 * an optional expiration and a string property map. The constructor turns the gallery id into an
 * AssetQuery, so callers can hand the site's query straight to a search.
 */
package dalveza.portfolio.server.dto;

import java.util.Date;
import java.util.Map;

/**
 * A NetPublish site: a catalog's gallery published under a url name.
 */
public class NetPublishSite {
    private String siteId;
    private String urlName;
    private String siteName;
    private String catalogId;
    private AssetQuery assetQuery;
    private boolean enabled;
    private Date expiration;
    private Map<String, String> siteProperties;

    public NetPublishSite(String siteId, String urlName, String siteName, String catalogId, String galleryId,
            boolean enabled, Date expiration, Map<String, String> siteProperties) {
        this.siteId = siteId;
        this.urlName = urlName;
        this.siteName = siteName;
        this.catalogId = catalogId;
        // Only the gallery id is set, so a search with this query finds every asset of that
        // gallery.
        this.assetQuery = new AssetQuery();
        this.assetQuery.setGalleryId(galleryId);
        this.enabled = enabled;
        this.expiration = expiration;
        this.siteProperties = siteProperties;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getUrlName() {
        return urlName;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public AssetQuery getAssetQuery() {
        return assetQuery;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * True once the expiration date has passed; a site without one never expires.
     */
    public boolean expired() {
        return expiration != null && expiration.before(new Date());
    }

    public Map<String, String> getSiteProperties() {
        return siteProperties;
    }

    public boolean getBooleanProperty(String name) {
        // parseBoolean answers true only for "true" in any case; a missing property gives null and
        // so false.
        return Boolean.parseBoolean(siteProperties.get(name));
    }
}
