package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import javax.ws.rs.core.Response;

/**
 * Streams the video of an asset.
 */
public class GetVideo implements Invocable<Response> {
    String sessionId;
    String catalogId;
    String assetId;
    String size;
    String startTime;
    String range;

    public GetVideo(String sessionId, String catalogId, String assetId, String size, String startTime, String range) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.size = size;
        this.startTime = startTime;
        this.range = range;
    }

    @Override
    public Response invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 6");
    }
}
