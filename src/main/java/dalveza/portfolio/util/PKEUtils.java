/*
 * Loads the server's RSA private key once per JVM and uses it to turn base64 cipher text back into
 * text. Each decrypt call asks privateKey for the key. On the first call the synchronized accessor
 * generates and writes a new pair if the key file is absent, then reads the file and caches the
 * parsed key in a static field. Later calls return that cached key without touching the file.
 */
package dalveza.portfolio.util;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

/**
 * RSA decryption with the server's key pair. The pair is kept in the file named by the setting
 * pke.keypair.file: the base64 private key (PKCS#8) on the first line, the base64 public key
 * (X.509) on the second; the file is created with a new pair when missing.
 */
public class PKEUtils {
    private static PrivateKey privateKey;

    /**
     * Synchronized so that concurrent first calls cannot both generate and write a pair. Once the
     * field is set, the file is never read again, so later edits to it are not seen by this JVM.
     */
    private static synchronized PrivateKey privateKey() throws Exception {
        if (privateKey == null) {
            File file = new File(new PreferencesManager().getDefaultPreference("pke.keypair.file"));
            if (!file.exists()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                Files.write(file.toPath(), List.of(Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()),
                        Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())));
            }
            // Only the first line, the private key, is read; the public key line is not used here.
            String encoded = Files.readAllLines(file.toPath()).get(0);
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        }
        return privateKey;
    }

    /**
     * Decrypts base64 RSA (PKCS#1 padding) cipher text to a UTF-8 string.
     */
    public static String decrypt(String base64CipherText) throws Exception {
        // A new Cipher is made on every call, since a Cipher instance holds state between init and
        // doFinal.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey());
        // If the cipher text does not match the key or the padding, doFinal throws, and the
        // exception passes to the caller.
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64CipherText)), StandardCharsets.UTF_8);
    }
}
