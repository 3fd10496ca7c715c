package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import javax.ws.rs.core.Response;

/**
 * The content of an asset's original, whole or the asked range.
 */
public class GetAssetContent implements Invocable<Response> {
    String sessionId;
    String catalogId;
    String assetId;
    String range;

    public GetAssetContent(String sessionId, String catalogId, String assetId, String range) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.range = range;
    }

    public void setCanDownloadAllContent(boolean canDownloadAllContent) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public Response invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 5");
    }
}
