package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

/**
 * Decodes a base64 string.
 */
public class Base64StringToByteArray implements JSONMapper<String, byte[]> {
    @Override
    public byte[] map(String value) {
        throw new UnsupportedOperationException("issue 5");
    }
}
