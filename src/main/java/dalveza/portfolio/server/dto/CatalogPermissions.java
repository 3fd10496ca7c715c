/*
 * Pairs a catalog guid with the permissions a user has there. DB.getCatalogPermissionsForUser
 * builds one for each catalog and fills the list it sets.
 */
package dalveza.portfolio.server.dto;

import java.util.List;

/**
 * The permissions a user holds in one catalog.
 */
public class CatalogPermissions {
    private String catalogId;
    /**
     * Null until set. The getter returns the stored list itself, so callers can add to it.
     */
    private List<UserPermission> enabledPermissions;

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public List<UserPermission> getEnabledPermissions() {
        return enabledPermissions;
    }

    public void setEnabledPermissions(List<UserPermission> enabledPermissions) {
        this.enabledPermissions = enabledPermissions;
    }
}
