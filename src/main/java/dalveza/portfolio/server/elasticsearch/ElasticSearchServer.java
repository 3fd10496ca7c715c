/*
 * Builds each Elasticsearch request body as a Jackson tree and sends it through request(), which
 * first makes sure the index template is in place; the answer is read back as a JSON tree. send()
 * resolves the node's base URL on every call and runs the request on one lazily created HTTP
 * client, shared by all callers until shutdownRecentlyAddedAssetsManager closes it. Every failure
 * surfaces as UncheckedIOException: search and getCompletionTerms turn it into a DamEspException,
 * and the other methods let it through. find() is the one query path: it builds a bool filter from
 * an AssetQuery and turns the hits back into Asset objects.
 */
package dalveza.portfolio.server.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.util.DamEspException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The search index: each catalog's assets, and the log events, on the Elasticsearch node at the
 * setting elasticsearch.url, spoken to over its REST API. One index per catalog
 * ("catalog_" + catalogId.toLowerCase(), document id = asset id, flat source of field name to
 * string values, "galleryIds" the asset's galleries) and the index "log_events". An index
 * template, put once per JVM, maps every string field as keyword (copied into the keyword field
 * "quickFind" that quick-find searches), "timestamp" as date and "File Size" as long.
 */
public class ElasticSearchServer {
    private static final Logger log = LoggerFactory.getLogger(ElasticSearchServer.class);

    /**
     * One Jackson mapper serves all threads: it builds request bodies and parses every response.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String ALL_CATALOGS = "/catalog_*";
    private static final String LOG_EVENTS = "/log_events";
    private static final String QUICK_FIND_FIELD = "quickFind";
    /**
     * Size of the terms aggregation in getCompletionTerms, so at most this many suggestions come
     * back.
     */
    private static final int COMPLETION_TERMS = 10;
    /**
     * Runs over the Filename doc values, which the keyword mapping provides: "Photo.JPG" gives
     * "jpg", "a.tar.gz" gives "gz" and "README" gives "".
     */
    private static final String EXTENSION_SCRIPT = "if (!doc.containsKey('Filename') || doc['Filename'].size() == 0) { return null; } "
            + "String name = doc['Filename'].value; int dot = name.lastIndexOf('.'); "
            + "return dot < 0 ? '' : name.substring(dot + 1).toLowerCase();";
    /**
     * Keyword strings make equals an exact whole-value match and let prefix and wildcard queries
     * see the full value; the long mapping of "File Size" is what the sum aggregation adds up. A
     * template applies only to indexes created after it is put.
     */
    private static final String INDEX_TEMPLATE = "{\"index_patterns\":[\"catalog_*\",\"log_events\"],\"template\":{"
            + "\"settings\":{\"number_of_replicas\":0},\"mappings\":{"
            + "\"dynamic_templates\":[{\"strings\":{\"match_mapping_type\":\"string\",\"mapping\":{\"type\":\"keyword\",\"copy_to\":\"" + QUICK_FIND_FIELD + "\"}}}],"
            + "\"properties\":{\"timestamp\":{\"type\":\"date\"},\"File Size\":{\"type\":\"long\"},\"" + QUICK_FIND_FIELD + "\":{\"type\":\"keyword\"}}}}}";

    /**
     * Created by client() on first use, closed and nulled by shutdownRecentlyAddedAssetsManager,
     * and so recreated by the next request.
     */
    private static CloseableHttpClient client;
    /**
     * Set only after the PUT succeeds, so a failed install is tried again on the next request.
     */
    private static boolean templateInstalled;

    /**
     * The asset with the given fields (null: all fields), or null when it doesn't exist. The user
     * name is not used: the index holds no per-user restrictions.
     */
    public static Asset getAssetById(String catalogId, String assetId, Set<String> fields, String userName) {
        AssetQuery query = new AssetQuery();
        query.setAssetIds(new String[] { assetId });
        AssetQueryResultOptions options = new AssetQueryResultOptions();
        // A null field set stays null, which find() treats as all fields.
        options.setFieldNames(fields == null ? null : fields.toArray(new String[0]));
        options.setPageSize(1);
        List<Asset> assets = find(catalogId, query, options).getAssets();
        // An ids query finds at most one document, so an empty page means the asset isn't indexed.
        return assets.isEmpty() ? null : assets.get(0);
    }

    /**
     * A query for the assets with these ids that are in the gallery.
     */
    public static AssetQuery getAssetQueryByIdFilteredByGallery(String[] assetIds, String galleryId) throws DamEspException {
        // A missing or empty id array is rejected up front; a null galleryId then means no gallery
        // filter in find().
        if (assetIds == null || assetIds.length == 0) {
            throw new DamEspException(FaultCode.InvalidParameters, "no asset ids given");
        }
        AssetQuery query = new AssetQuery();
        query.setAssetIds(assetIds);
        query.setGalleryId(galleryId);
        return query;
    }

    /**
     * Runs a query against the catalog's index: one page of the found assets, in index order, with
     * the asked fields (null: all), and the total found. A catalog with no index finds nothing.
     */
    public static AssetQueryResults search(String catalogId, AssetQuery query, AssetQueryResultOptions options) throws DamEspException {
        try {
            return find(catalogId, query, options);
        } catch (UncheckedIOException e) {
            // Only the unchecked form thrown by send() is translated; other runtime exceptions
            // pass through.
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * Up to 10 values of the catalog's Keywords field that start with the term (ignoring case),
     * sorted: a terms aggregation whose include regex matches the prefix.
     */
    public static List<String> getCompletionTerms(String catalogId, String term) throws DamEspException {
        StringBuilder regex = new StringBuilder();
        // Letters become case classes, and other characters except digits are escaped: "Ab1."
        // gives "[aA][bB]1\.", then ".*" is appended because include must match the whole key.
        for (char c : term.toCharArray()) {
            if (Character.isLetter(c)) {
                regex.append('[').append(Character.toLowerCase(c)).append(Character.toUpperCase(c)).append(']');
            } else {
                regex.append(Character.isDigit(c) ? "" : "\\").append(c);
            }
        }
        // size 0 returns no hits, only the aggregation; buckets are ordered by key, so the first
        // ten in alphabetical order come back.
        ObjectNode body = mapper.createObjectNode().put("size", 0);
        body.putObject("aggs").putObject("terms").putObject("terms").put("field", "Keywords").put("include", regex + ".*")
                .put("size", COMPLETION_TERMS).putObject("order").put("_key", "asc");
        List<String> terms = new ArrayList<String>();
        try {
            // ignore_unavailable lets a catalog with no index answer an empty list.
            JsonNode response = request("POST", index(catalogId) + "/_search?ignore_unavailable=true", body);
            response.path("aggregations").path("terms").path("buckets").forEach(bucket -> terms.add(bucket.get("key").asText()));
        } catch (UncheckedIOException e) {
            throw DamEspException.damEspExceptionForException(e);
        }
        return terms;
    }

    /**
     * Adds an event to the log index, visible to searches at once.
     */
    public static void addLogEvent(ObjectNode event) throws Exception {
        // A send failure propagates as UncheckedIOException.
        request("POST", LOG_EVENTS + "/_doc?refresh=true", event);
    }

    /**
     * Deletes the log events of exactly this type whose timestamp is from "from" (inclusive) to "to"
     * (exclusive); a null bound is open.
     */
    public static void removeLogEvents(String type, String from, String to) {
        ObjectNode body = mapper.createObjectNode();
        ArrayNode filter = body.putObject("query").putObject("bool").putArray("filter");
        filter.addObject().putObject("term").put("type", type);
        // Either bound may be absent: from = a with to = null keeps every event of the type at or
        // after a.
        ObjectNode range = filter.addObject().putObject("range").putObject("timestamp");
        if (from != null) {
            range.put("gte", from);
        }
        if (to != null) {
            range.put("lt", to);
        }
        // conflicts=proceed keeps deleting past version conflicts, refresh=true makes the
        // deletions visible at once, and ignore_unavailable lets a missing log index delete
        // nothing.
        JsonNode response = request("POST", LOG_EVENTS + "/_delete_by_query?refresh=true&conflicts=proceed&ignore_unavailable=true", body);
        // deleted is read with path(), so a response without it logs 0.
        log.debug("Removed " + response.path("deleted").asLong() + " " + type + " events");
    }

    /**
     * The most frequent file extensions of a catalog's assets (null: of all catalogs), each as
     * {"extension", "count"[, "fileSize" = sum of "File Size"]}. The extension is derived by a
     * painless script from the Filename value: the part after its last dot, lower-cased ("" when
     * it has none).
     */
    public static JSONArray getTopExtensionsWithFileSize(String catalogId, boolean withFileSize, int count) {
        ObjectNode body = mapper.createObjectNode().put("size", 0);
        ObjectNode extensions = body.putObject("aggs").putObject("extensions");
        extensions.putObject("terms").put("size", count).putObject("script").put("source", EXTENSION_SCRIPT);
        if (withFileSize) {
            // A nested sub-aggregation: each extension bucket gets the sum of its assets' File
            // Size.
            extensions.putObject("aggs").putObject("fileSize").putObject("sum").put("field", "File Size");
        }
        // A null catalog searches catalog_* only, so log events never count.
        JsonNode response = request("POST", (catalogId == null ? ALL_CATALOGS : index(catalogId)) + "/_search", body);
        JSONArray result = new JSONArray();
        for (JsonNode bucket : response.path("aggregations").path("extensions").path("buckets")) {
            JSONObject extension = new JSONObject().put("extension", bucket.get("key").asText()).put("count", bucket.get("doc_count").asLong());
            if (withFileSize) {
                // The sum comes back as a floating value, and asLong drops any fraction: 2048.0
                // gives 2048.
                extension.put("fileSize", bucket.path("fileSize").path("value").asLong());
            }
            result.put(extension);
        }
        return result;
    }

    /**
     * The number of assets, across all catalogs, that have a Keywords value.
     */
    public static String getNumberOfKeywordedAssets() {
        ObjectNode body = mapper.createObjectNode();
        body.putObject("query").putObject("exists").put("field", "Keywords");
        // Counts documents with at least one indexed Keywords value, answered as text.
        return String.valueOf(request("POST", ALL_CATALOGS + "/_count", body).get("count").asLong());
    }

    /**
     * The number of assets across all catalogs.
     */
    public static long getTotalAssetCount() {
        // A _count without a query counts every document of the catalog indexes.
        return request("GET", ALL_CATALOGS + "/_count", null).get("count").asLong();
    }

    /**
     * The number of assets of a catalog (0 when it has no index yet).
     */
    public static long getAssetCount(String catalogId) {
        return request("GET", index(catalogId) + "/_count?ignore_unavailable=true", null).get("count").asLong();
    }

    /**
     * Nothing here tracks recently added assets: this closes the HTTP client this class holds.
     */
    public static synchronized void shutdownRecentlyAddedAssetsManager() {
        if (client != null) {
            try {
                // Closing releases its pooled connections; nulling the field lets client() build a
                // fresh one later.
                client.close();
            } catch (IOException e) {
                log.warn("Unable to close the Elasticsearch client", e);
            }
            client = null;
        }
    }

    /**
     * Puts the index template of the catalog and log indexes once per JVM.
     */
    static synchronized void installIndexTemplate() {
        if (!templateInstalled) {
            send("PUT", "/_index_template/netpublish", INDEX_TEMPLATE);
            templateInstalled = true;
        }
    }

    /**
     * Sends a request with a JSON body (null: none) once the index template is in place, and
     * answers the JSON response; a failure or an error status throws UncheckedIOException.
     */
    static JsonNode request(String method, String path, Object body) {
        // The template goes in first, so an index that a later write creates already gets its
        // mappings.
        installIndexTemplate();
        return send(method, path, body);
    }

    /**
     * A String body is sent as it is, any other as Jackson writes it.
     */
    private static JsonNode send(String method, String path, Object body) {
        // The base URL is read anew on each call, and the path, which starts with "/", is appended
        // as is.
        RequestBuilder builder = RequestBuilder.create(method).setUri(new PreferencesManager().getDefaultPreference("elasticsearch.url") + path);
        try {
            if (body != null) {
                // The template is already JSON text; Jackson trees and other objects are
                // serialized.
                String json = body instanceof String ? (String) body : mapper.writeValueAsString(body);
                builder.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            }
            // try-with-resources closes the response after the entity is read, freeing the
            // connection for the next call.
            try (CloseableHttpResponse response = client().execute(builder.build())) {
                String text = EntityUtils.toString(response.getEntity());
                // Any status of 300 or more becomes an IOException carrying the status line and
                // the response body.
                if (response.getStatusLine().getStatusCode() >= 300) {
                    throw new IOException("Elasticsearch " + method + " " + path + ": " + response.getStatusLine() + " " + text);
                }
                return mapper.readTree(text);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized CloseableHttpClient client() {
        // Synchronized on the class like shutdownRecentlyAddedAssetsManager, so a client is never
        // created and closed at once.
        if (client == null) {
            client = HttpClients.createDefault();
        }
        return client;
    }

    private static String index(String catalogId) {
        // Elasticsearch index names must be lower case: catalog "AB12" maps to "/catalog_ab12".
        return "/catalog_" + catalogId.toLowerCase();
    }

    private static AssetQueryResults find(String catalogId, AssetQuery query, AssetQueryResultOptions options) {
        // from and size page through the hits; track_total_hits makes the total exact past
        // Elasticsearch's default cap.
        ObjectNode body = mapper.createObjectNode().put("from", options.getStartingIndex()).put("size", options.getPageSize())
                .put("track_total_hits", true);
        // Sorting by _doc returns index order and skips scoring.
        body.putArray("sort").add("_doc");
        if (options.getFieldNames() != null) {
            // _source filtering keeps only the asked fields.
            ArrayNode fields = body.putArray("_source");
            Arrays.stream(options.getFieldNames()).forEach(fields::add);
        }
        // Filter clauses must all match: gallery, ids and terms are ANDed, and with none of them
        // every document matches.
        ArrayNode filter = body.putObject("query").putObject("bool").putArray("filter");
        if (query.getGalleryId() != null) {
            filter.addObject().putObject("term").put("galleryIds", query.getGalleryId());
        }
        if (query.getAssetIds() != null) {
            ArrayNode ids = filter.addObject().putObject("ids").putArray("values");
            Arrays.stream(query.getAssetIds()).forEach(ids::add);
        }
        if (!query.getTerms().isEmpty()) {
            // The terms sit in their own bool: filter requires all of them, should with
            // minimum_should_match 1 any one of them.
            ObjectNode terms = filter.addObject().putObject("bool");
            if (query.isMatchAnyTerm()) {
                terms.put("minimum_should_match", 1);
            }
            ArrayNode clauses = terms.putArray(query.isMatchAnyTerm() ? "should" : "filter");
            query.getTerms().forEach(term -> clauses.add(toElasticQuery(term)));
        }
        JsonNode response = request("POST", index(catalogId) + "/_search?ignore_unavailable=true", body);
        List<Asset> assets = new ArrayList<Asset>();
        for (JsonNode hit : response.path("hits").path("hits")) {
            Asset asset = new Asset();
            asset.setAssetId(hit.get("_id").asText());
            // Each source field becomes a string list: an array keeps every element as text, and a
            // single value such as File Size 2048 becomes ["2048"].
            hit.path("_source").fields().forEachRemaining(field -> {
                List<String> values = new ArrayList<String>();
                if (field.getValue().isArray()) {
                    field.getValue().forEach(value -> values.add(value.asText()));
                } else {
                    values.add(field.getValue().asText());
                }
                asset.setValuesForName(field.getKey(), values);
            });
            assets.add(asset);
        }
        // hits.total.value is exact because of track_total_hits.
        return new AssetQueryResults(assets, response.path("hits").path("total").path("value").asLong());
    }

    /**
     * A term matches when any of its values does: equals is exact, contains and startsWith ignore
     * case, and quickFind is contains over every string field (their copies in "quickFind").
     */
    private static ObjectNode toElasticQuery(AssetQueryTerm term) {
        ObjectNode result = mapper.createObjectNode();
        // One should clause per value with at least one required, so a term with values a and b
        // matches a field holding either.
        ArrayNode should = result.putObject("bool").put("minimum_should_match", 1).putArray("should");
        for (String value : term.getValues()) {
            switch (term.getOperator()) {
                case equals:
                    should.addObject().putObject("term").put(term.getFieldName(), value);
                    break;
                case startsWith:
                    // prefix on a keyword field compares against the start of the whole stored
                    // value.
                    should.addObject().putObject("prefix").putObject(term.getFieldName()).put("value", value).put("case_insensitive", true);
                    break;
                case contains:
                case quickFind:
                    String field = term.getOperator() == QueryOperator.quickFind ? QUICK_FIND_FIELD : term.getFieldName();
                    // Wildcard characters and backslashes in the value are escaped, then the value
                    // is wrapped in *: "a*b" becomes "*a\*b*", matching it anywhere in the value.
                    should.addObject().putObject("wildcard").putObject(field)
                            .put("value", "*" + value.replaceAll("([*?\\\\])", "\\\\$1") + "*").put("case_insensitive", true);
            }
        }
        return result;
    }
}
