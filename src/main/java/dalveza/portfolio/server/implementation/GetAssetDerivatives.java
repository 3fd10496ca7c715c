package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import java.util.List;
import org.codehaus.jettison.json.JSONObject;

/**
 * Images derived from the originals of assets, as imageOptions ask.
 */
public class GetAssetDerivatives implements Invocable<Object> {
    public boolean async;

    public GetAssetDerivatives(String sessionId, String catalogId, String assetId, JSONObject imageOptions) {
        throw new UnsupportedOperationException("issue 6");
    }

    public GetAssetDerivatives(String sessionId, String catalogId, AssetQuery assetQuery, JSONObject imageOptions) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setCollectAssetData(boolean collectAssetData) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setAnonymousUsername(String anonymousUsername) {
        throw new UnsupportedOperationException("issue 6");
    }

    public List<Asset> getAssetData() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public Object invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 6");
    }
}
