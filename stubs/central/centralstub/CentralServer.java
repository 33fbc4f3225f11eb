/*
 * Replacement for the dispatch central and its address autocomplete ("SmartRouting"), for tests and the start:
 * not the real server. A JDK HttpServer on 127.0.0.1; POST {imei, version_app, params{ws, ...}} on any path
 * runs the handler registered for params.ws; GET .../suggestion answers the autocomplete.
 */
package centralstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class CentralServer {
    static final String TOKEN = "X-aleph-token";
    private final HttpServer http;
    private final Store store;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, JSONObject> sesiones = new HashMap<>();

    private CentralServer(int port) throws Exception {
        store = new Store();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::atender);
        CentralHandlers.register(this);
        StationHandlers.register(this);
    }

    public static CentralServer start(int port) throws Exception {
        CentralServer s = new CentralServer(port);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        CentralServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("url=" + s.url());
        System.out.println("url_autocompletado=" + s.autocompleteUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/smartapp.ws/services/ws";
    }

    public String autocompleteUrl() {
        return "http://127.0.0.1:" + port() + "/SmartRouting/api/suggestion";
    }

    public void stop() {
        http.stop(0);
    }

    public void on(String ws, Handler h) {
        handlers.put(ws, h);
    }

    public Store store() {
        return store;
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            String cuerpo;
            synchronized (store) {
                if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().contains("/suggestion")) {
                    cuerpo = Autocompletado.responder(store, ex.getRequestURI().getPath(), consulta(ex.getRequestURI().getRawQuery()));
                    if (cuerpo == null) {
                        enviar(ex, 404, "{\"errors\":[{\"status\":\"404\"}]}");
                        return;
                    }
                } else {
                    cuerpo = procesar(ex, new JSONObject(leer(ex.getRequestBody())));
                }
            }
            enviar(ex, 200, cuerpo);
        } catch (Exception e) {
            e.printStackTrace();
            enviar(ex, 500, "{}");
        }
    }

    private String procesar(HttpExchange ex, JSONObject peticion) throws Exception {
        JSONObject params = peticion.optJSONObject("params");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        auth = auth != null && auth.startsWith("Basic ") ? auth.substring(6).trim() : "";
        String ws = params == null ? "" : params.optString("ws");
        String token = auth;
        JSONObject user = sesiones.get(auth);
        if ("con".equals(ws)) {
            user = usuario(params.optString("user"), params.optString("password"));
            token = null;
        } else if (user == null) {
            user = basic(auth);
            token = null;
            if (user == null) {
                // unknown token: no token header, so the client repeats the request with user and password
                return respuesta(-5, new JSONObject().put("error_message", "Debe autenticarse de nuevo"));
            }
        }
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (user != null) {
                sesiones.put(token, user);
            }
        }
        ex.getResponseHeaders().set(TOKEN, token);
        Handler h = params == null ? null : handlers.get(ws);
        if (h == null) {
            return respuesta(params == null ? -3 : -2, new JSONObject().put("error_message", "Comando desconocido: " + ws));
        }
        try {
            return respuesta(0, h.handle(new Call(params, user, store)));
        } catch (CentralError e) {
            return respuesta(e.code, new JSONObject().put("error_message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return respuesta(-4, new JSONObject().put("error_message", "Error al procesar " + ws + ": " + e));
        }
    }

    private JSONObject usuario(String user, String password) {
        JSONObject u = store.find("usuarios", "user", user);
        return u != null && u.optString("password").equals(password) ? u : null;
    }

    private JSONObject basic(String auth) {
        try {
            String s = new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8);
            int i = s.indexOf(':');
            return i < 0 ? null : usuario(s.substring(0, i), s.substring(i + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The reply body: compact JSON with &lt; &gt; &amp;, non-ASCII and repeated spaces escaped (the client runs it through Html.fromHtml). */
    private static String respuesta(int error, JSONObject data) throws Exception {
        data = data == null ? new JSONObject() : data;
        data.put("milis", System.currentTimeMillis());
        return escapar(new JSONObject().put("error", error).put("data", data).toString());
    }

    static String escapar(String json) {
        StringBuilder sb = new StringBuilder(json.length() + 16);
        char antes = 0;
        for (char c : json.toCharArray()) {
            if (c == '<' || c == '>' || c == '&' || c > 126 || c == ' ' && antes == ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
            antes = c;
        }
        return sb.toString();
    }

    private static Map<String, String> consulta(String q) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String p : q == null ? new String[0] : q.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void enviar(HttpExchange ex, int status, String cuerpo) throws IOException {
        byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
