/*
 * Sends JSON POST requests to a central server through a lazily built OkHttp client, and
 * authenticates each request with whatever Credentials object is current. configurar must run
 * before post, because post reads the credentials and getOkHttpClient reads the url. A successful
 * response that carries the token header replaces the credentials with that token. A successful
 * response without that header triggers one retry with the username and password. Changing the URL
 * or calling disconnect drops the cached client, so the next request rebuilds it.
 */
package info.jalvorix.servigestion.smart.cg.ws;

import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase de conexi&oacute;n al servidor mediante OkHttp que abstrae la comunicación contra la central.
 */
public class HttpConnection implements ConstantesComunicaciones {

    /**
     * Header read from each successful response; its value becomes the credentials for later
     * requests.
     */
    public static final String TOKEN_RESPONSE_HEADER = "X-aleph-token";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String TAG = "HttpConnect";
    private OkHttpClient okHttpClient;

    /**
     * 20 × 1000 + 500 = 20500 ms; doubled it gives the read timeout (41000 ms), and doubled plus
     * 10 it gives the connect timeout (41010 ms).
     */
    private static final int READ_TIMEOUT = 20*1000 + 500;
    private static final int WRITE_TIMEOUT = 20*1000 + 500;

    private Credentials credentials;

    private String url = null;
    /**
     * Kept so post can rebuild username and password credentials when a response brings no token.
     */
    private String usuario = null;
    private String password = null;

    /**
     * Limits post to a single retry: it is set before the nested call so that call does not retry
     * again, then reset.
     */
    private boolean reconectar = false;

    /**
     * Configura la url del servidor y las credenciales de conexi&oacute;n
     *
     * @param servidor url del servidor centralita
     * @param usuario  username
     * @param password password
     */
    public void configurar(String servidor, String usuario, String password) {
        // A null server falls back to SERVIDOR_CENTRAL.
        setUrl(servidor == null ? SERVIDOR_CENTRAL : servidor);
        this.usuario = usuario;
        this.password = password;
        // Starting credentials, replaced by token credentials once a response carries the token
        // header.
        credentials = new UsernamePasswordCredentials(usuario, password);
    }

    public void disconnect() {
        // The next request builds a new client through getOkHttpClient.
        okHttpClient = null;
    }

    /**
     * Configura la url
     *
     * @param url
     */
    public void setUrl(String url) {
        if (this.url != null && (url == null || this.url.equals(url))) {
            return;
        }
        this.url = url;
        // Dropping the client makes the next request build one that matches the new url's scheme.
        this.okHttpClient = null;
    }

    public String getUrl() {
        return this.url;
    }

    class TrustEveryoneManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                       String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                       String authType) throws CertificateException {
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[]{};
        }
    }

    /**
     * Synchronized because calls share and replace credentials and the reconectar flag. It returns
     * the parsed object, or null when the status is not successful or the body does not start with
     * "{".
     */
    public synchronized Object post(JSONObject params) throws IOException, JSONException {
        Log.d(TAG, "Url " + getSendURL() + " params " + params);

        RequestBody body = RequestBody.create(JSON, params.toString());
        Request request = new Request.Builder()
                .url(getSendURL())
                .header("Authorization", "Basic "+ credentials.encondeForBasicAuth())
                .post(body)
                .build();

        Response response = getOkHttpClient().newCall(request).execute();
        String responseData = response.body().string();
        JSONObject data = null;
        if (response.isSuccessful()) {
            // check if we got a valid JSON response
            if (responseData.startsWith("{"))
            {
                // The body goes through Html.fromHtml before parsing, so HTML entities in it are
                // decoded first.
                data = new JSONObject(Html.fromHtml(responseData).toString());
                Log.d(TAG, "Data " + data.toString());
            } else {
                Log.w(TAG, "Response erronea " + responseData);
            }
            response.body().close();

            String apiKey = response.header(TOKEN_RESPONSE_HEADER);
            if (apiKey != null) {
                // Later posts send this token in the same "Basic " Authorization header.
                this.credentials = new TokenCredentials(apiKey);
            } else {
                // sin token: se repite una vez la petición con usuario y password
                if (!reconectar) {
                    Log.d(TAG, "Reconectando");
                    reconectar = true;
                    credentials = new UsernamePasswordCredentials(usuario, password);
                    // The nested call's result replaces data; because reconectar is already true,
                    // that call will not retry again.
                    data = (JSONObject) post(params);
                }
            }
            // Reset so the next post may retry once more; a non-successful status skips this block
            // entirely.
            reconectar = false;
        }
        return data;
    }

    /**
     * Hook que permite personalizar la url de conexión al servidor.
     */
    protected String getSendURL() {
        // Subclasses may override this to post elsewhere; getOkHttpClient still chooses the scheme
        // from url.
        return this.url;
    }

    protected OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            if (url.startsWith("https")) {
                SSLContext sslContext = null; // Certificates checked against the platform's trusted ones.
                try {
                    sslContext = SSLContext.getInstance("TLS");
                    // Null managers make the context use the platform's default key and trust
                    // managers.
                    sslContext.init(null, null, null);
                    okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(READ_TIMEOUT * 2 + 10, TimeUnit.MILLISECONDS)
                            .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                            .readTimeout(READ_TIMEOUT * 2, TimeUnit.MILLISECONDS)
                            .connectionPool(new ConnectionPool(1, 60000, TimeUnit.MILLISECONDS))
                            .sslSocketFactory(sslContext.getSocketFactory())
                            .hostnameVerifier(new HostnameVerifier() {
                                @Override
                                public boolean verify(String s, SSLSession sslSession) {
                                    // Delegates to OkHttp's standard hostname check against the
                                    // certificate.
                                    return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                                }
                            })
                            .build();
                } catch (NoSuchAlgorithmException | KeyManagementException e) {
                }
            } else {
                // Plain HTTP uses the same timeouts and a one-connection pool, with no socket
                // factory set.
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(READ_TIMEOUT * 2 + 10, TimeUnit.MILLISECONDS)
                        .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(READ_TIMEOUT * 2, TimeUnit.MILLISECONDS)
                        .connectionPool(new ConnectionPool(1, 60000, TimeUnit.MILLISECONDS))
                        .build();
            }
        }
        return okHttpClient;
    }
}
