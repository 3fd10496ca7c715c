package dalveza.portfolio.util;

import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import java.util.Map;

/**
 * Image operations done in-process.
 */
public class MediaUtils {
    public static byte[] applyWatermark(Map<Parameter, String> parameters, byte[] image, String format) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }
}
