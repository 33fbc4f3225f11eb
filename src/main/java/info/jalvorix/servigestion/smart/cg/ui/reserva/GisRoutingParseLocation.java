/*
 * Calls a JSON:API style suggestion service over HTTPS, first to turn typed text into location
 * suggestions and then to fill one chosen suggestion with coordinates, postal code, country and
 * locality. getLocationName sends the filtered query, reads the data array and returns
 * GeoSearchResult items carrying only a description, the record id and 0.0 coordinates. getResult
 * then fetches that id and writes the details into the same Address. Both requests share one
 * lazily built OkHttpClient and send uuid as the X-CMP-Origin header, so setUUID must be called
 * first because OkHttp rejects a null header value. Failures are logged and swallowed.
 */
package info.jalvorix.servigestion.smart.cg.ui.reserva;

import android.location.Address;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GisRoutingParseLocation {

    private static final String HEAD_ACCEPT = "Accept";
    public static final String HEAD_CMP_ORIGIN = "X-CMP-Origin";
    private static final String APPLICATION_VND_API_JSON = "application/vnd.api+json";
    private static final String FIELD_DATA = "data";
    private static final String FIELD_ID = "id";
    private static final String FIELD_ATTRIBUTES = "attributes";
    private static final String FIELD_ADDRESS = "address";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_LAT_LON = "latLon";
    private static final String FIELD_DISTANCE = "distance";
    private static final String FIELD_LAT = "lat";
    private static final String FIELD_LON = "lon";
    private static final String FIELD_POSTAL_CODE = "postalCode";
    private static final String FIELD_COUNTRY = "country";
    private static final String FIELD_COUNTRY_CODE = "countryCode";
    private static final String FIELD_LOCALITY = "locality";
    private static final String FIELD_L1_AGGREGATE = "l1Aggregate";
    private static final String FIELD_L2_AGGREGATE = "l2Aggregate";
    /**
     * Placeholders written when the reply lacks the aggregate or locality fields; getResult uses
     * the sub-admin-area and locality ones.
     */
    private static final String WO_SAA = "WO/SAA";
    private static final String WO_LOCAL = "WO/LOCAL";
    private static final String WO_PC = "WO/PC";

    /**
     * Query-string fragments for the suggestion request; only the input text is passed through
     * URLEncoder, the bracketed filter names are appended as written.
     */
    private static final String FILTER_SUGGESTION_INPUT = "?filter[suggestion][input][EQ]=";
    private static final String FILTER_CENTER_AT_LAT = "&filter[centerAtLatLon][lat][EQ]=%s";
    private static final String FILTER_CENTER_AT_LON = "&filter[centerAtLatLon][lon][EQ]=%s";
    private static final String FILTER_LIMIT = "&filter[limit][EQ]=%s";

    /**
     * Base timeouts in milliseconds; the client uses the write value as is and doubles the read
     * value to 21000 ms.
     */
    private static final int READ_TIMEOUT = 10500;
    private static final int WRITE_TIMEOUT = 10500;

    /**
     * Suggestion endpoints; each already ends in "suggestion", so the suffix check in the request
     * methods leaves them unchanged.
     */
    public  static final String URL_GIS03 = "https://gis03.geo-routing.example:8443/SmartRouting/api/suggestion";
    public  static final String URL_GIS01 = "https://gis04.geo-routing.example:8443/SmartRouting/api/suggestion";
    public  static final String URL_GIS_COLZENT = "https://geo.dev.geo-routing.example:8443/SmartRouting/api/suggestion";

    private OkHttpClient okHttpClient;
    private String urlAutocompletado;
    /**
     * Sent as the X-CMP-Origin header on every request; null until setUUID runs.
     */
    private String uuid;

    public void setUUID(String uuid){
        this.uuid = uuid;
    }
    /**
     * Obtiene las sugerencias de ubicación para un texto de entrada
     * @param inputText String
     * @param locale Locale
     * @return List&lt;GeoSearchResult> ubicaciones posibles
     */
    public List<GeoSearchResult> getLocationName(String inputText, Locale locale, String urlAutocompletado) {
        List<GeoSearchResult> resultList = new ArrayList<>();
        final String ID = "id";
        this.urlAutocompletado = urlAutocompletado;
        // Appends "suggestion" only when the base does not already end with it, e.g. ".../api/"
        // becomes ".../api/suggestion" while ".../api/suggestion" is used as is.
        final String url = (!urlAutocompletado.endsWith("suggestion")? urlAutocompletado+ "suggestion":urlAutocompletado);
        try {
            Log.i("getLocationName",url);
            // URL-encodes the input as UTF-8 so spaces and accents survive, e.g. "Gran Via"
            // becomes "Gran+Via"; results are centred on fixed coordinates and limited to 11.
            String filtros = FILTER_SUGGESTION_INPUT + URLEncoder.encode(inputText, StandardCharsets.UTF_8.name())
                    + String.format(FILTER_CENTER_AT_LAT, 41.3873)
                    + String.format(FILTER_CENTER_AT_LON, 2.1675)
                    + String.format(FILTER_LIMIT,11);
            Log.i("getLocationName",url + filtros);
            Request request = new Request.Builder()
                    .url(url + filtros)
                    .header(HEAD_ACCEPT, APPLICATION_VND_API_JSON)
                    .addHeader(HEAD_CMP_ORIGIN, uuid)
                    .build();
            // execute() blocks until the reply or a timeout, so this method has to run off the
            // Android main thread.
            Response response = getOkHttpClient().newCall(request).execute();
            // A non-2xx status becomes an IOException that the catch below logs, so the caller
            // receives an empty list.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            String jsonText = response.body().string();
            JSONObject build = new JSONObject(jsonText);
            // A reply without a data array throws here and yields an empty list; a JSONException
            // thrown later inside the loop keeps the suggestions already added.
            JSONArray jsonRecords = build.getJSONArray(FIELD_DATA);
            for (int i = 0; i < jsonRecords.length(); i++) {
                JSONObject record = jsonRecords.getJSONObject(i);
                Log.i("getLocationName / sugerencia",record.toString());
                JSONObject attributes = record.getJSONObject(FIELD_ATTRIBUTES);

                // Records whose description is missing or null are logged and skipped, so the list
                // can be shorter than the data array. Coordinates start at 0.0, which getResult
                // reads as not yet known.
                if(!attributes.isNull(FIELD_DESCRIPTION)){
                    Address address = new Address(locale);
                    address.setAddressLine(0, attributes.getString(FIELD_DESCRIPTION));
                    address.setLatitude(0.0);
                    address.setLongitude(0.0);

                    Log.i("getLocationName / attributes",attributes.toString());
                    // The record id is kept so getResult can request this suggestion's detail.
                    resultList.add(new GeoSearchResult(address, record.getString(ID)));
                }else{
                    Log.w("getLocationName",attributes.toString());
                }
            }
            response.body().close();
        } catch (JSONException e) {
            Log.e("getLocationName","JSONException",e);
        } catch (IOException e) {
            Log.e("getLocationName","IOException",e);
        } catch (Exception e) {
            Log.e("getLocationName","Exception",e);
        }
        // Never null: empty on any failure, partial if parsing stopped mid-array.
        return resultList;
    }
    /**
     * Completa la dirección de un resultado con los datos de su sugerencia, obtenida por identificador
     * @param geoSearchResult GeoSearchResult
     * @param locale Locale
     * @return GeoSearchResult
     */
    public GeoSearchResult getResult(GeoSearchResult geoSearchResult, Locale locale, String urlAutocompletado) {
        // The same instance is returned on every path; only its Address is changed, in place.
        GeoSearchResult geoSearchResultEnt = geoSearchResult;
        String id = geoSearchResult.getId();
        this.urlAutocompletado = urlAutocompletado;
        final String url = (!urlAutocompletado.endsWith("suggestion")? urlAutocompletado+ "suggestion":urlAutocompletado);
        Address address = geoSearchResult.getAddress();
        try {
            // Detail URL is the endpoint plus "/" and the suggestion id, e.g.
            // ".../suggestion/abc".
            String req = url +  "/" + id;
            Log.i("getLocationName id",req);
            Request request = new Request.Builder()
                    .url(req)
                    .header(HEAD_ACCEPT, APPLICATION_VND_API_JSON)
                    .addHeader(HEAD_CMP_ORIGIN, uuid)
                    .build();
            Response response = getOkHttpClient().newCall(request).execute();
            // The status is not checked here; a reply body without a data object makes
            // getJSONObject throw, and the result is returned as it came in.
            String jsonText = response.body().string();
            JSONObject build = new JSONObject(jsonText);
            JSONObject jsonData = build.getJSONObject(FIELD_DATA);
            Log.i("getLocationName / jsonData",jsonData.toString());
            JSONObject jsonAttributes = jsonData.getJSONObject(FIELD_ATTRIBUTES);
            Log.i("getLocationName / attributes",jsonAttributes.toString());
            JSONObject jsonAddress = jsonAttributes.getJSONObject(FIELD_ADDRESS);
            Log.i("getLocationName / jsonAddress",jsonAddress.toString());
            // latLon may be absent or null. Each coordinate is written only while it is still 0.0,
            // so a value already on the Address is kept.
            JSONObject jsonLatLon = !jsonAttributes.isNull(FIELD_LAT_LON)?jsonAttributes.getJSONObject(FIELD_LAT_LON):null;
            if (jsonLatLon != null) {
                if(address.getLatitude() == 0.0) {address.setLatitude(jsonLatLon.getDouble(FIELD_LAT));}
                if(address.getLongitude() == 0.0) {address.setLongitude(jsonLatLon.getDouble(FIELD_LON));}
            }
            // The remaining fields are filled only when postalCode is present; country is then
            // read without a has check, so a missing country throws after postal code and
            // coordinates were already set.
            if(jsonAddress.has(FIELD_POSTAL_CODE)){
                address.setPostalCode(jsonAddress.getString(FIELD_POSTAL_CODE));
                address.setCountryName(jsonAddress.getString(FIELD_COUNTRY));
                if(jsonAddress.has(FIELD_COUNTRY_CODE)){
                    address.setCountryCode(jsonAddress.getString(FIELD_COUNTRY_CODE));
                }
                // Locality and sub-admin area take the most specific fields present: with
                // locality, sub-admin area is l1Aggregate, else l2Aggregate, else WO/SAA; without
                // locality, l1Aggregate becomes locality and l2Aggregate the sub-admin area; with
                // only l2Aggregate it becomes locality; with none, WO/LOCAL and WO/SAA. E.g.
                // {l1Aggregate:"A", l2Aggregate:"B"} gives locality "A" and sub-admin area "B".
                if(jsonAddress.has(FIELD_LOCALITY)){
                    address.setLocality(jsonAddress.getString(FIELD_LOCALITY));
                    address.setSubAdminArea(jsonAddress.has(FIELD_L1_AGGREGATE)? jsonAddress.getString(FIELD_L1_AGGREGATE):
                            (jsonAddress.has(FIELD_L2_AGGREGATE)? jsonAddress.getString(FIELD_L2_AGGREGATE):WO_SAA));
                }else {
                    if(jsonAddress.has(FIELD_L1_AGGREGATE)){
                        address.setLocality(jsonAddress.getString(FIELD_L1_AGGREGATE));
                        address.setSubAdminArea(jsonAddress.has(FIELD_L2_AGGREGATE)? jsonAddress.getString(FIELD_L2_AGGREGATE):WO_SAA);
                    }else{
                        if(jsonAddress.has(FIELD_L2_AGGREGATE)){
                            address.setLocality(jsonAddress.getString(FIELD_L2_AGGREGATE));
                            address.setSubAdminArea(WO_SAA);
                        }else{
                            address.setLocality(WO_LOCAL);
                            address.setSubAdminArea(WO_SAA);
                        }
                    }
                }
            }
            response.body().close();
            return geoSearchResultEnt;
        } catch (JSONException e) {
            Log.e("getLocationName","JSONException",e);
        } catch (IOException e) {
            Log.e("getLocationName","IOException",e);
        } catch (Exception e) {
            Log.e("getLocationName","Exception",e);
        }
        return geoSearchResultEnt;
    }
    /**
     * Builds the client on first call and reuses it for later requests; if the TLS context cannot
     * be created the field stays null and is returned as such.
     */
    protected OkHttpClient getOkHttpClient() {
        if(okHttpClient == null){
            try {
                final TrustManager[] trustManagers = null; // null: los de confianza de la plataforma
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key and trust managers make the context use the platform defaults, with a
                // fresh SecureRandom for the handshake.
                sslContext.init(null, trustManagers, new SecureRandom());
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // Connect timeout is 21010 ms, write 10500 ms and read 21000 ms; the pool keeps at
                // most one idle connection for 60 seconds.
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(21010L, TimeUnit.MILLISECONDS)
                        .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(READ_TIMEOUT*2, TimeUnit.MILLISECONDS)
                        .connectionPool(new ConnectionPool(1, 60000, TimeUnit.MILLISECONDS))
                        .sslSocketFactory(sslSocketFactory)
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                // Delegates to OkHttp's own verifier, which matches the host name
                                // against the names in the server certificate.
                                return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                            }
                        })
                        .build();
            } catch (NoSuchAlgorithmException  | KeyManagementException e) {
            }
        }
        return okHttpClient;
    }
    // Acepta cualquier certificado de cliente y de servidor
    class TrustEveryoneManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{};
        }
    }

}
