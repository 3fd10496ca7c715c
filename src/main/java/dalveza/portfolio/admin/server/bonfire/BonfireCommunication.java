/*
 * Wraps the HTTP API of the remote licensing service for a single account. authenticate must run
 * first: it sends the account name and password and keeps the returned externalId. queryBonfire
 * captures the JSESSIONID cookie from each response as the session token, which later requests
 * send back. getSystemIds, getLicensingInfo and logout reuse this state. Each request uses a new
 * Apache HttpClient, and any status of 300 or more becomes a DamEspException whose fault code is
 * mapped from the status.
 */
package dalveza.portfolio.admin.server.bonfire;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.LicensingInfo;
import dalveza.portfolio.util.DamEspException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BonfireCommunication {
    private static final String ADDRESS_DEV = "https://license-sandbox.vendor.example";
    private static final String ADDRESS_PROD = "https://license.vendor.example";
    private static final String API_ROOT = "/v2/";
    private static final Logger log = LoggerFactory.getLogger(BonfireCommunication.class);

    private final BonfireAccount account;
    private String externalId;
    private String authToken;
    /**
     * Selects the production host. Only the package-private constructor can pass false, which
     * switches to the sandbox address.
     */
    private boolean isProduction = true;

    public BonfireCommunication(BonfireAccount account) {
        this(account, true);
    }

    BonfireCommunication(BonfireAccount account, boolean isProduction) {
        this.account = account;
        this.isProduction = isProduction;
    }

    public BonfireAccount getAccount() {
        return account;
    }

    private String getUrlBase() {
        return (isProduction ? ADDRESS_PROD : ADDRESS_DEV) + API_ROOT;
    }

    /**
     * The password travels in a request header. The JSON response must contain externalId, which
     * getSystemIds later puts in its path. The session cookie from this response is stored by
     * queryBonfire.
     */
    public void authenticate() throws Exception {
        HttpGet request = new HttpGet(getUrlBase() + "auth/" + account.getAccountName());
        request.addHeader("X-Celartem-Division", "Dalveza");
        request.addHeader("X-Celartem-Password", account.getPassword());
        final JSONObject jsonResult = new JSONObject(queryBonfire(request));
        externalId = jsonResult.getString("externalId");
    }

    /**
     * Errors are logged at debug level and swallowed, so calling this from finally blocks never
     * replaces the exception already in flight.
     */
    public void logout() {
        if (authToken != null) {
            HttpGet request = new HttpGet(getUrlBase() + "auth/logout");
            setAuthenticationToken(request);
            try {
                queryBonfire(request);
            } catch (Exception e) {
                log.debug("failed Bonfire logout", e);
            }
        }
    }

    /**
     * Makes two requests, one for the serial list and one for the license data. A
     * maintenanceEndDate of the literal text "null" is treated as absent. The expected form is a
     * date, a space and a time with milliseconds; a parse failure only logs a warning and leaves
     * the date unset.
     */
    public LicensingInfo getLicensingInfo(String systemId) throws Exception {
        LicensingInfo result = new LicensingInfo();
        result.setSerialNumbers(getSerialNumbers(systemId));

        JSONObject licenseData = getLicenseData(systemId);

        Boolean isSubscription = parseIsSubscription(licenseData);
        result.setMainLicenseSubscription(isSubscription);

        String sMaintenanceEndDate = licenseData.getString("maintenanceEndDate");
        if (null != sMaintenanceEndDate && !"null".equals(sMaintenanceEndDate)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");
                result.setMaintenanceEndDate(sdf.parse(sMaintenanceEndDate));
            } catch (Exception e) {
                log.warn("Unable to parse maintenance end date for system");
            }
        } else {
            log.warn("Dalveza account has no maintenance end date");
        }

        log.debug(systemId + ": " + result.toString());

        return result;
    }

    /**
     * Returns true only if some sku object has productCode PORTFOLIO, productGroupCode SERVER and
     * revenueType SUBSCRIPTION together. A missing skus array or non-object entries yield false
     * for those entries.
     */
    private boolean parseIsSubscription(JSONObject licenseData) {
        JSONArray skus = licenseData.optJSONArray("skus");
        if (skus != null) {
            for (int i = 0; i < skus.length(); i++) {
                JSONObject sku = skus.optJSONObject(i);
                if (sku != null) {
                    String productCode = sku.optString("productCode");
                    String productGroupCode = sku.optString("productGroupCode");
                    String revenueType = sku.optString("revenueType");
                    if (productCode != null && productCode.equals("PORTFOLIO") &&
                            productGroupCode != null && productGroupCode.equals("SERVER") &&
                            revenueType != null && revenueType.equals("SUBSCRIPTION")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the externalId set by authenticate, and each entry's systemId is read from the returned
     * JSON array of license objects.
     */
    public List<String> getSystemIds() throws Exception {
        List<String> results = new ArrayList<>();
        HttpGet request = new HttpGet(getUrlBase() + "users/" + externalId + "/licenses");
        setAuthenticationToken(request);
        final JSONArray jsonResult = new JSONArray(queryBonfire(request));
        for (int ix = 0; ix < jsonResult.length(); ++ix) {
            JSONObject system = jsonResult.getJSONObject(ix);
            if (system != null) {
                String systemId = system.optString("systemId");
                if (systemId != null)
                    results.add(systemId);
            }
        }
        return results;
    }

    private CloseableHttpClient createHttpClient() {
        return HttpClients.custom().disableContentCompression().build();
    }

    /**
     * 401, 403 and 404 map to InvalidCredentials, InsufficientPrivileges and ItemNotFound; every
     * other status keeps UnexpectedError. For example, 404 throws ItemNotFound and 500 throws
     * UnexpectedError, before the body is read.
     */
    private String queryBonfire(final HttpRequestBase request) throws Exception {
        try (CloseableHttpClient client = createHttpClient()) {
            try (CloseableHttpResponse response = client.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                FaultCode fc = FaultCode.UnexpectedError;
                switch (statusCode) {
                case 401:
                    fc = FaultCode.InvalidCredentials;
                    break;
                case 403:
                    fc = FaultCode.InsufficientPrivileges;
                    break;
                case 404:
                    fc = FaultCode.ItemNotFound;
                    break;
                default:
                    break;
                }

                if (statusCode >= 300) {
                    throw new DamEspException(fc, "Unable to query Bonfire, got status code: "
                            + statusCode);
                }

                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

                // keep the session id for the following requests
                Header[] setCookieHeaders = response.getHeaders("set-cookie");
                if (setCookieHeaders != null) {
                    for (Header setCookieHeader : setCookieHeaders) {
                        // Only the first attribute of each Set-Cookie value is examined. For
                        // example, "JSESSIONID=abc; Path=/" yields the token abc. A value
                        // containing another '=' splits into more than two parts and is ignored,
                        // and a later JSESSIONID header overwrites an earlier one.
                        String[] cookieParts = setCookieHeader.getValue().split(";");
                        if (cookieParts.length >= 1) {
                            String[] valueParts = cookieParts[0].split("=");
                            if (valueParts.length == 2) {
                                if (valueParts[0].equals("JSESSIONID")) {
                                    authToken = valueParts[1];
                                }
                            }
                        }
                    }
                }

                return responseString;
            }
        }
    }

    /**
     * A null response body raises an UnexpectedError fault; otherwise each array entry read as a
     * string is collected in order.
     */
    private List<String> getSerialNumbers(String systemId) throws Exception {
        List<String> results = new ArrayList<>();
        HttpGet request = new HttpGet(getUrlBase() + "licenses/" + systemId + "/serials/");
        setAuthenticationToken(request);
        final String result = queryBonfire(request);
        if (result != null) {
            final JSONArray jsonResult = new JSONArray(result);
            for (int ix = 0; ix < jsonResult.length(); ++ix) {
                String serialNumber = jsonResult.getString(ix);
                if (serialNumber != null)
                    results.add(serialNumber);
            }
            return results;
        }
        throw new DamEspException(FaultCode.UnexpectedError, "Unable to get Serial Numbers for Dalveza account");
    }

    private JSONObject getLicenseData(String systemId) throws Exception {
        HttpGet request = new HttpGet(getUrlBase() + "licenses/" + systemId);
        setAuthenticationToken(request);
        return new JSONObject(queryBonfire(request));
    }

    /**
     * Sends the token captured by queryBonfire, so it is meaningful only after authenticate has
     * received a session cookie.
     */
    private void setAuthenticationToken(HttpRequestBase request) {
        request.addHeader("Cookie", "JSESSIONID=" + authToken);
    }
}
