/*
 * Runs searches, completions, counts and audit events against a real Elasticsearch node.
 * indexAssets starts the node and fills it once for the class with four assets of the Srch
 * catalog. Queries are written as single-quoted JSON, mapped by the REST mappers into query and
 * options objects and handed to ElasticSearchServer, so each test covers both the mapping and the
 * search. The audit tests write log events and read them back with a raw search on log_events
 * filtered by type and catalog.
 */
package dalveza.portfolio.server.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dalveza.portfolio.server.audit.Audit;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetQueryResultsToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQueryResultOptions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.codehaus.jettison.json.JSONObject;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchIndexTest {

    @BeforeAll
    static void indexAssets() throws Exception {
        TestElasticsearch.start();
        TestElasticsearch.index("Srch", "a1", Map.of("Filename", "beach.jpg", "Keywords", List.of("Beach", "Sun"), "galleryIds", List.of("g1"), "File Size", "100"));
        TestElasticsearch.index("Srch", "a2", Map.of("Filename", "bear.png", "Keywords", List.of("Bear"), "galleryIds", List.of("g1", "g2"), "File Size", "50"));
        TestElasticsearch.index("Srch", "a3", Map.of("Filename", "beacon.JPG", "Keywords", List.of("Beacon", "beach"), "galleryIds", List.of("g2"), "File Size", "25"));
        // a4 has no keywords and no File Size, only a path, which the quickFind and extension-size
        // checks rely on.
        TestElasticsearch.index("Srch", "a4", Map.of("Filename", "notes.txt", "Path", "/docs/Meeting Notes.txt", "galleryIds", List.of("g1")));
    }

    /**
     * The mapper's JSONObject parses the single-quoted text used throughout.
     */
    private static AssetQueryResults search(String query, String options) throws Exception {
        return ElasticSearchServer.search("Srch", new JsonObjectToAssetQuery().map(new JSONObject(query)),
                new JsonObjectToAssetQueryResultOptions().map(new JSONObject(options)));
    }

    @Test
    void searchesTheGalleryOnlyWithTheAskedFieldsAndPages() throws Exception {
        // Keywords starting with bea inside gallery g1 match a1 (Beach) and a2 (Bear); a3 also
        // matches but is only in g2.
        String bea = "{'galleryId':'g1','query':{'term':{'field':'Keywords','operator':'startsWith','values':['bea']}}}";
        AssetQueryResults first = search(bea, "{'fields':['Filename'],'pageSize':1}");
        // startingIndex 1 with page size 1 gives the second hit, so the two pages together hold
        // both assets.
        AssetQueryResults second = search(bea, "{'fields':['Filename'],'pageSize':1,'startingIndex':1}");
        assertEquals(2, first.getTotalNumberOfAssets());
        // Compared as a set because the order of the two hits is not fixed by the query.
        assertEquals(Set.of("a1", "a2"), Set.of(first.getAssets().get(0).getAssetId(), second.getAssets().get(0).getAssetId()));
        // Only the asked field appears in the JSON, its value wrapped in an array, with the total
        // count first.
        assertEquals("{\"totalNumberOfAssets\":2,\"assets\":[{\"id\":\"" + first.getAssets().get(0).getAssetId() + "\",\"attributes\":{\"Filename\":[\""
                + first.getAssets().get(0).getSingleValueForName("Filename") + "\"]}}]}",
                new AssetQueryResultsToJSONObject("Srch", new AssetQueryResultOptions()).map(first).toString());

        // quickFind finds "meeting" in a4's path "Meeting Notes" even though the case differs.
        assertEquals(List.of("a4"), ids(search("{'galleryId':'g1','query':{'term':{'operator':'quickFind','values':['meeting']}}}", "{}")));
        // or: a1 matches keyword Sun, a3 matches CON inside beacon.JPG, so contains ignores case.
        assertEquals(Set.of("a1", "a3"), Set.copyOf(ids(search("{'query':{'operator':'or','subqueries':["
                + "{'term':{'field':'Keywords','operator':'equals','values':['Sun']}},{'term':{'field':'Filename','operator':'contains','values':['CON']}}]}}", "{}"))));
        // and: only a2 is both in g2 and named .png; a3 is in g2 but is a jpg.
        assertEquals(List.of("a2"), ids(search("{'query':{'operator':'and','subqueries':["
                + "{'term':{'field':'galleryIds','operator':'equals','values':['g2']}},{'term':{'field':'Filename','operator':'contains','values':['png']}}]}}", "{}")));

        // A requested field set limits the attributes returned, and an unknown id gives null
        // rather than throwing.
        assertEquals("bear.png", ElasticSearchServer.getAssetById("Srch", "a2", Set.of("Filename"), null).getSingleValueForName("Filename"));
        assertNull(ElasticSearchServer.getAssetById("Srch", "none", null, null));
        // A catalog with no index searches as empty instead of failing.
        assertEquals(0, ElasticSearchServer.search("NoSuchCatalog", new JsonObjectToAssetQuery().map(new JSONObject("{}")),
                new JsonObjectToAssetQueryResultOptions().map(new JSONObject("{}"))).getTotalNumberOfAssets());

        // Each bad query is rejected by the mapper itself: a query that is not an object, the
        // unknown operator like, empty values, and the unknown boolean operator xor.
        for (String bad : new String[] { "{'query':'x'}", "{'query':{'term':{'field':'Filename','operator':'like','values':['x']}}}",
                "{'query':{'term':{'field':'Filename','operator':'equals','values':[]}}}", "{'query':{'operator':'xor','subqueries':[]}}" }) {
            RestFault fault = assertThrows(RestFault.class, () -> new JsonObjectToAssetQuery().map(new JSONObject(bad)));
            assertEquals(400, fault.getResponse().getStatus());
            assertTrue(fault.getResponse().getEntity().toString().contains("InvalidParameters"));
        }
    }

    @Test
    void completesIndexedKeywordsStartingWithTheTerm() throws Exception {
        // Matching ignores the case of the term but returns the indexed spelling, so Beach and
        // beach are separate terms, sorted with capitals first.
        assertEquals(List.of("Beach", "Beacon", "Bear", "beach"), ElasticSearchServer.getCompletionTerms("Srch", "bea"));
        assertEquals(List.of("Beach", "Beacon", "beach"), ElasticSearchServer.getCompletionTerms("Srch", "BEAC"));
        // b.* finds nothing, so the term is taken literally and not as a pattern.
        assertEquals(List.of(), ElasticSearchServer.getCompletionTerms("Srch", "b.*"));
        assertEquals(List.of(), ElasticSearchServer.getCompletionTerms("NoSuchCatalog", "b"));
    }

    @Test
    void countsExtensionsAndKeywordedAssets() {
        // jpg counts a1 and a3 regardless of case, 100 + 25 = 125; txt has no File Size, so it
        // sums to 0.
        assertTrue(new JSONArray("[{'extension':'jpg','count':2,'fileSize':125},{'extension':'png','count':1,'fileSize':50},"
                + "{'extension':'txt','count':1,'fileSize':0}]").similar(ElasticSearchServer.getTopExtensionsWithFileSize("Srch", true, 5)));
        // These are lower bounds, since the counts cover every catalog on the shared node.
        assertTrue(Long.parseLong(ElasticSearchServer.getNumberOfKeywordedAssets()) >= 3);
        assertTrue(ElasticSearchServer.getTotalAssetCount() >= 4);
    }

    @Test
    void recordsOneEventPerAssetAndQuickFindValuesWithoutQuotes() throws Exception {
        Map<String, String> assets = new LinkedHashMap<>(Map.of("x1", "x1.jpg", "x2", "x2.jpg"));
        Audit.recordAssetsDeleted("Aud1", assets, "alice");
        List<JsonNode> deleted = events("audit,asset,deleted", "Aud1");
        // Two assets give two events, each with a one-element assets list.
        assertEquals(2, deleted.size());
        Set<String> ids = Set.of(deleted.get(0).get("assets").get(0).get("asset_id").asText(), deleted.get(1).get("assets").get(0).get("asset_id").asText());
        assertEquals(Set.of("x1", "x2"), ids);
        deleted.forEach(event -> assertEquals("alice", event.get("username").asText()));

        // The quote marks around big sky are stripped before the term is recorded.
        Audit.recordQuickfindSearchValues("Aud1", List.of("\"big sky\"", "sun"), true);
        List<String> terms = new ArrayList<>();
        events("netpublish,quickfind,search_term", "Aud1").forEach(event -> terms.add(event.get("search_term").asText()));
        assertEquals(Set.of("big sky", "sun"), Set.copyOf(terms));
    }

    @Test
    void reapsOnlyOldDeletionEvents() throws Exception {
        for (String type : new String[] { "audit,asset,deleted", "audit,asset,downloaded" }) {
            // Backdated events of two types are written directly as log events.
            ObjectNode old = new ObjectMapper().createObjectNode().put("catalog_id", "Aud2").put("type", type).put("timestamp", "2020-01-01T00:00:00.000Z");
            ElasticSearchServer.addLogEvent(old);
        }
        Audit.recordAssetsDeleted("Aud2", Map.of("z", "z.jpg"), "bob");
        // With a limit of 30, only the backdated deletion goes; bob's fresh deletion and the old
        // download event stay.
        Audit.reapAssetDeletionEvents(30);
        List<JsonNode> deleted = events("audit,asset,deleted", "Aud2");
        assertEquals(1, deleted.size());
        assertEquals("bob", deleted.get(0).get("username").asText());
        assertEquals(1, events("audit,asset,downloaded", "Aud2").size());
    }

    private static List<String> ids(AssetQueryResults results) {
        List<String> ids = new ArrayList<>();
        // Keeps the engine's hit order.
        results.getAssets().forEach(asset -> ids.add(asset.getAssetId()));
        return ids;
    }

    private static List<JsonNode> events(String type, String catalogId) throws Exception {
        // An exact filter on type and catalog_id, up to 100 hits; only each hit's _source is kept.
        JsonNode query = new ObjectMapper().readTree("{\"size\":100,\"query\":{\"bool\":{\"filter\":[{\"term\":{\"type\":\"" + type
                + "\"}},{\"term\":{\"catalog_id\":\"" + catalogId + "\"}}]}}}");
        List<JsonNode> events = new ArrayList<>();
        ElasticSearchServer.request("POST", "/log_events/_search", query).path("hits").path("hits").forEach(hit -> events.add(hit.get("_source")));
        return events;
    }
}
