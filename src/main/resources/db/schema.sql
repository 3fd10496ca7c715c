-- The tables of the server; applied at every start, so each statement may run again.
CREATE TABLE IF NOT EXISTS catalogs (
    id BIGSERIAL PRIMARY KEY,
    guid TEXT NOT NULL UNIQUE,
    name TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS field_definitions (
    id BIGSERIAL PRIMARY KEY,
    catalog_id BIGINT NOT NULL REFERENCES catalogs(id) ON DELETE CASCADE,
    system_name TEXT NOT NULL,
    type INT NOT NULL,
    multivalued BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS predefined_values (
    field_definition_id BIGINT NOT NULL REFERENCES field_definitions(id) ON DELETE CASCADE,
    value TEXT NOT NULL,
    list_order INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS nested_values (
    id BIGSERIAL PRIMARY KEY,
    field_definition_id BIGINT NOT NULL REFERENCES field_definitions(id) ON DELETE CASCADE,
    parent_id BIGINT REFERENCES nested_values(id) ON DELETE CASCADE,
    value TEXT NOT NULL,
    list_order INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS users (
    id BIGSERIAL PRIMARY KEY,
    guid TEXT NOT NULL UNIQUE,
    name TEXT NOT NULL UNIQUE,
    password_hash TEXT,
    api_token TEXT UNIQUE
);
CREATE TABLE IF NOT EXISTS catalog_permissions (
    user_id BIGINT NOT NULL REFERENCES users(id) ON DELETE CASCADE,
    catalog_id BIGINT NOT NULL REFERENCES catalogs(id) ON DELETE CASCADE,
    permission TEXT NOT NULL,
    PRIMARY KEY (user_id, catalog_id, permission)
);
CREATE TABLE IF NOT EXISTS sites (
    site_id TEXT PRIMARY KEY,
    url_name TEXT NOT NULL UNIQUE,
    name TEXT NOT NULL,
    catalog_guid TEXT NOT NULL,
    gallery_id TEXT,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    expiration TIMESTAMPTZ,
    properties TEXT NOT NULL DEFAULT '{}'
);
CREATE TABLE IF NOT EXISTS site_users (
    site_id TEXT NOT NULL REFERENCES sites(site_id) ON DELETE CASCADE,
    user_id BIGINT NOT NULL REFERENCES users(id) ON DELETE CASCADE,
    PRIMARY KEY (site_id, user_id)
);
CREATE TABLE IF NOT EXISTS server_properties (
    name TEXT PRIMARY KEY,
    value TEXT
);
CREATE TABLE IF NOT EXISTS media_engines (
    id BIGSERIAL PRIMARY KEY,
    host TEXT NOT NULL,
    capacity INT NOT NULL
);
