/*
 * Checks NetPublishApplication's asset search and search-term completion for published sites. Two
 * assets in one catalog sit in different galleries, so the results show that a site's own gallery
 * bounds the search. A second site with empty settings shows that completion depends on the site's
 * suggestSearchTerms setting.
 */
package dalveza.portfolio.server.service.rest.netpublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dalveza.portfolio.server.db.TestDatabase;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.elasticsearch.TestElasticsearch;
import dalveza.portfolio.util.DamEspException;

import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetPublishSearchTest {
    private final NetPublishApplication api = new NetPublishApplication();

    @BeforeAll
    static void data() throws Exception {
        TestDatabase.reset();
        TestDatabase.catalog("catN", "Search");
        TestDatabase.site("pub", "catN", "g1", true, null, "{\"suggestSearchTerms\":\"true\"}");
        TestDatabase.site("quiet", "catN", "g1", true, null, "{}");
        TestElasticsearch.start();
        TestElasticsearch.index("catN", "n1", Map.of("Filename", "paris.jpg", "Keywords", List.of("Paris"), "galleryIds", List.of("g1")));
        // n2 is in gallery g2, which neither site publishes, so search must never return it.
        TestElasticsearch.index("catN", "n2", Map.of("Filename", "paris2.jpg", "Keywords", List.of("Parc"), "galleryIds", List.of("g2")));
    }

    @Test
    void searchesOnlyTheSitesGallery() throws Exception {
        JSONObject all = api.getAssets(null, "pub", null);
        assertEquals(1, all.getInt("totalNumberOfAssets"));
        // The attribute values come back as arrays, so the filename is read as element 0.
        assertEquals("paris.jpg", all.getJSONArray("assets").getJSONObject(0).getJSONObject("attributes").getJSONArray("Filename").getString(0));

        // The request body names gallery g2, yet the result holds only n1 from g1, so the site's
        // gallery wins over the one in the request. The fields list limits attributes to Keywords.
        JSONObject found = api.getAssetsPost(null, "pub", new JSONObject(
                "{'galleryId':'g2','query':{'term':{'operator':'quickFind','values':['paris']}},'fields':['Keywords']}"));
        assertEquals("{\"totalNumberOfAssets\":1,\"assets\":[{\"id\":\"n1\",\"attributes\":{\"Keywords\":[\"Paris\"]}}]}", found.toString());
        // A query string that is not valid JSON raises DamEspException with InvalidParameters
        // rather than returning no assets.
        assertEquals(FaultCode.InvalidParameters, assertThrows(DamEspException.class, () -> api.getAssets(null, "pub", "{bad")).getFaultCode());
    }

    @Test
    void completionTermsOnlyWhenTheSiteSuggestsThem() throws Exception {
        // The expected list includes "Parc", which only n2 holds, in sorted order. The site with
        // empty settings gets an empty array and no fault.
        assertEquals("[\"Parc\",\"Paris\"]", api.getCompletionTerms(null, "pub", "par").toString());
        assertEquals("[]", api.getCompletionTerms(null, "quiet", "par").toString());
    }
}
