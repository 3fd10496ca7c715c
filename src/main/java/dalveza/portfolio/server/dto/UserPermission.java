/*
 * Lists permission flags, from administering a catalog through viewing, downloading and editing.
 */
package dalveza.portfolio.server.dto;

/**
 * Permissions a catalog grants a user.
 */
public enum UserPermission {
    canAdministerCatalog,
    canViewAssets,
    canDownloadAssets,
    canEditFieldValues
}
