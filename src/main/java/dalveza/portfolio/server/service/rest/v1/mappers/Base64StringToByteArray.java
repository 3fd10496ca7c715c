/*
 * Decodes a base64 request value into raw bytes using the standard alphabet. Malformed input
 * throws IllegalArgumentException, which is not turned into a RestFault here.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import java.util.Base64;

/**
 * Decodes a base64 string.
 */
public class Base64StringToByteArray implements JSONMapper<String, byte[]> {
    @Override
    public byte[] map(String value) {
        return Base64.getDecoder().decode(value);
    }
}
