/*
 * Checks site-level calls of NetPublishApplication: field definitions with nested predefined
 * values flattened into a list, server features refused for disabled or past-dated sites, and
 * password login that only works for users assigned to the site. The setup writes a freshly made
 * RSA private key to a temporary file and points a system property at it. The login helper
 * encrypts with the matching public key, so the test and the server share one key pair.
 */
package dalveza.portfolio.server.service.rest.netpublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.server.db.TestDatabase;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.DamEspException;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetPublishSiteTest {
    private static KeyPair keys;
    private final NetPublishApplication api = new NetPublishApplication();

    @BeforeAll
    static void data() throws Exception {
        TestDatabase.reset();
        long cat = TestDatabase.catalog("catS", "Sites");
        // The single definition gets the type code given here and no multivalued value. The nested
        // values below hang off it.
        TestDatabase.exec("INSERT INTO field_definitions (catalog_id, system_name, type) VALUES (?, 'Category', 1)", cat);
        TestDatabase.exec("INSERT INTO nested_values (field_definition_id, value) SELECT id, 'Places' FROM field_definitions");
        // Runs after "Places" is the only nested value, so "Paris" becomes its one child. Running
        // this again would add more children.
        TestDatabase.exec("INSERT INTO nested_values (field_definition_id, parent_id, value) SELECT field_definition_id, id, 'Paris' FROM nested_values");
        TestDatabase.site("open", "catS", "g1", true, null, "{}");
        TestDatabase.site("off", "catS", "g1", false, null, "{}");
        // Enabled like "open", but it carries a past timestamp. The features test expects
        // NotAllowed for it, just as for the disabled site.
        TestDatabase.site("old", "catS", "g1", true, "2020-01-01T00:00:00Z", "{}");
        TestDatabase.user("bob", "secret", null);
        TestDatabase.user("eve", "secret", null);
        // Only bob gets a site_users row, under 'id-open'. Eve has the same password but no row,
        // so her login on "open" must fail.
        TestDatabase.exec("INSERT INTO site_users SELECT 'id-open', id FROM users WHERE name = 'bob'");

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        File keyFile = File.createTempFile("keypair", "");
        // The key file's first line holds the Base64 PKCS#8 private key. The second line is not
        // the public key.
        Files.write(keyFile.toPath(), List.of(Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()), "unused"));
        System.setProperty("pke.keypair.file", keyFile.getPath());
    }

    /**
     * Encrypts the password with RSA and PKCS#1 padding under the test's public key, then
     * Base64-encodes it. Only a server using the private key file above can read it.
     */
    private static JSONObject login(String user, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes("UTF-8")));
        return new JSONObject().put("userName", user).put("encryptedPassword", encrypted);
    }

    @Test
    void fieldDefinitionsWithFlattenedPredefinedValues() throws Exception {
        // Asks for the Category definition with both flags true. The answer holds the nested tree
        // and a flat list, with the parent "Places" before its child "Paris".
        JSONArray defs = api.getFieldDefinitions(null, "open", new JSONArray("[\"Category\"]"), true, true);
        assertEquals(1, defs.length());
        assertEquals("Paris", defs.getJSONObject(0).getJSONArray("nestedPredefinedValues").getJSONObject(0)
                .getJSONArray("children").getJSONObject(0).getString("value"));
        assertEquals("[\"Places\",\"Paris\"]", defs.getJSONObject(0).getJSONArray("predefinedValues").toString());
    }

    @Test
    void serverFeaturesOfAnEnabledSiteOnly() throws Exception {
        assertTrue(api.getServerFeatures(null, "open").toString().contains("assetSearch"));
        // A disabled site and a past-dated site both give NotAllowed. A site that does not exist
        // gives ItemNotFound.
        assertEquals(FaultCode.NotAllowed, assertThrows(DamEspException.class, () -> api.getServerFeatures(null, "off")).getFaultCode());
        assertEquals(FaultCode.NotAllowed, assertThrows(DamEspException.class, () -> api.getServerFeatures(null, "old")).getFaultCode());
        assertEquals(FaultCode.ItemNotFound, assertThrows(DamEspException.class, () -> api.getServerFeatures(null, "none")).getFaultCode());
    }

    @Test
    void siteLoginNeedsAnAuthorizedUserAndTheRightPassword() throws Exception {
        // A successful login returns normally. A wrong password and a user not linked to the site
        // both become 401 responses.
        api.authorize(null, "open", login("bob", "secret"));
        assertEquals(401, assertThrows(RestFault.class, () -> api.authorize(null, "open", login("bob", "wrong"))).getResponse().getStatus());
        assertEquals(401, assertThrows(RestFault.class, () -> api.authorize(null, "open", login("eve", "secret"))).getResponse().getStatus());
    }
}
