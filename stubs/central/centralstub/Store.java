/*
 * Part of the replacement for the dispatch central (stubs/central): not the real server.
 * The central's data, kept in memory as org.json objects loaded from seed.json.
 * Seed dates: a number is minutes from now, "D HH:mm" is that time D days from today.
 * Seed addresses: "recogida"/"destino" holding a "direcciones" id are expanded at load
 * (to a Direccion object, or in "servicios" to its text plus latitud/longitud, destino_latitud/destino_longitud).
 */
package centralstub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    public static final String FORMATO = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final Pattern DIA_HORA = Pattern.compile("([+-]?\\d+) (\\d\\d):(\\d\\d)");
    private static final String[] FORMATOS_ENTRADA = {FORMATO, "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
            "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "yyyy-MM-dd"};

    private final JSONObject data;
    private int secuencia = 5000;

    public Store() throws Exception {
        InputStream in = Store.class.getResourceAsStream("seed.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        in.close();
        data = new JSONObject(out.toString("UTF-8"));
        Iterator<String> it = data.keys();
        while (it.hasNext()) {
            String name = it.next();
            JSONArray rows = data.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++) {
                preparar(name, rows.getJSONObject(i));
            }
        }
    }

    private void preparar(String list, JSONObject o) throws JSONException {
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.get(k);
            if (k.startsWith("fecha") || k.equals("aviso_Cliente")) {
                o.put(k, seedFecha(v));
            } else if (v instanceof JSONObject) {
                preparar(list, (JSONObject) v);
            }
        }
        for (String k : new String[]{"recogida", "destino"}) {
            Object v = o.opt(k);
            JSONObject d = v instanceof String ? find("direcciones", "id", v) : null;
            if (d == null) {
                continue;
            }
            if (list.equals("servicios")) {
                o.put(k, d.getString("via"));
                o.put(k.equals("recogida") ? "latitud" : "destino_latitud", d.getDouble("lat"));
                o.put(k.equals("recogida") ? "longitud" : "destino_longitud", d.getDouble("lon"));
            } else {
                o.put(k, direccion(d));
            }
        }
    }

    private static String seedFecha(Object v) {
        if (v instanceof Number) {
            return format(new Date(System.currentTimeMillis() / 60000 * 60000 + ((Number) v).longValue() * 60000));
        }
        Matcher m = DIA_HORA.matcher(v.toString());
        if (!m.matches()) {
            return v.toString();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(dia(new Date()));
        c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1).replace("+", "")));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
        c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
        return format(c.getTime());
    }

    /** A "direcciones" row as the client's Direccion object. */
    public static JSONObject direccion(JSONObject d) throws JSONException {
        return new JSONObject().put("via", d.getString("via")).put("latitud", d.getDouble("lat"))
                .put("longitud", d.getDouble("lon")).put("codigo_postal", d.getString("cp"))
                .put("codigo_poblacion", "").put("poblacion", d.getString("poblacion"))
                .put("codigo_provincia", "").put("provincia", "Barcelona")
                .put("codigo_pais", "ES").put("pais", "Espa\u00f1a").put("observaciones", "");
    }

    public JSONArray list(String name) {
        JSONArray a = data.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            try {
                data.put(name, a);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    /** The first row of list whose key equals value (compared as text), or null. */
    public JSONObject find(String list, String key, Object value) {
        if (value == null) {
            return null;
        }
        JSONArray a = list(list);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(key) && o.opt(key).toString().equals(value.toString())) {
                return o;
            }
        }
        return null;
    }

    /** A new id for list: prefix + number, unique in the whole store. */
    public synchronized String nextId(String prefix) {
        return prefix + (++secuencia);
    }

    public static String format(Date d) {
        return new SimpleDateFormat(FORMATO).format(d);
    }

    /** Parses the server format and the other forms a request may carry; null if empty or unknown. */
    public static Date parse(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        for (String f : FORMATOS_ENTRADA) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    /** Midnight of d's day. */
    public static Date dia(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date masDias(Date d, int dias) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, dias);
        return c.getTime();
    }

    /** The rows from params.from_index, at most params.numero of them. */
    public static JSONArray page(JSONArray all, JSONObject params) {
        int from = Math.max(0, params.optInt("from_index", 0));
        int n = params.optInt("numero", 0) > 0 ? params.optInt("numero") : all.length();
        JSONArray out = new JSONArray();
        for (int i = from; i < all.length() && out.length() < n; i++) {
            out.put(all.opt(i));
        }
        return out;
    }

    /** A reply's data holding one page of all under key, with numero (the total), from and to. */
    public static JSONObject paged(String key, JSONArray all, JSONObject params) throws JSONException {
        JSONArray p = page(all, params);
        int from = Math.max(0, params.optInt("from_index", 0));
        return new JSONObject().put(key, p).put("numero", all.length()).put("from", from)
                .put("to", from + Math.max(0, p.length() - 1));
    }

    /** The request's emisora, or the session user's when it is absent or empty. */
    public static String emisora(Call c) {
        String e = c.params.optString("emisora", "");
        return e.isEmpty() && c.user != null ? c.user.optString("emisora", "") : e;
    }

    /** The descriptions of requirement codes, from the emisora's catalogue (the code when unknown). */
    public JSONArray textosRequerimientos(String emisora, JSONArray codigos) {
        JSONArray out = new JSONArray();
        JSONObject e = find("emisoras", "codigo", emisora);
        JSONArray cat = e == null ? new JSONArray() : e.optJSONArray("requerimientos");
        for (int i = 0; codigos != null && i < codigos.length(); i++) {
            String c = codigos.optString(i);
            String t = c;
            for (int j = 0; j < cat.length(); j++) {
                if (cat.optJSONObject(j).optString("codigo").equals(c)) {
                    t = cat.optJSONObject(j).optString("descripcion");
                }
            }
            out.put(t);
        }
        return out;
    }

    private static final String[] ESTADOS_TAXI = {"Desconectado", "Libre", "En parada", "Despachado", "Ocupado",
            "Sancionado", "Fuera de servicio", "Desconocido", "Desconocido", "Sin conexi\u00f3n"};

    /** The text of a taxi state (Taxi/Conductor estado). */
    public static String estadoTaxi(int estado) {
        return estado >= 0 && estado < ESTADOS_TAXI.length ? ESTADOS_TAXI[estado] : "Desconocido";
    }

    /** The inline conductor object {codigo, nombre, taxista}, or null if the code is unknown. */
    public JSONObject conductorCorto(String codigo) throws JSONException {
        JSONObject c = find("conductores", "codigo", codigo);
        return c == null ? null : new JSONObject().put("codigo", c.getString("codigo")).put("nombre", c.getString("nombre"))
                .put("taxista", c.getString("codigo"));
    }

    /** A reservation's taxi as the client shows it: "EMISORA|TAXI" when the taxi is of another emisora. */
    public static String taxistaReserva(JSONObject r) {
        String t = r.optString("taxista", ""), e = r.optString("emisora_taxista", "");
        return t.isEmpty() || e.isEmpty() || e.equals(r.optString("emisora")) ? t : e + "|" + t;
    }

    /** Requirement codes joined by spaces (the tipo_requerimiento summary). */
    public static String tipoRequerimiento(JSONArray codigos) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; codigos != null && i < codigos.length(); i++) {
            sb.append(sb.length() > 0 ? " " : "").append(codigos.optString(i));
        }
        return sb.toString();
    }

    /** Copies to a those of the keys that de has. */
    public static void copiar(JSONObject de, JSONObject a, String... claves) throws JSONException {
        for (String k : claves) {
            if (de.has(k)) {
                a.put(k, de.get(k));
            }
        }
    }

    /** A stored reservation as a list item (cre, cpi, blo; crf with objetos: addresses as objects). */
    public JSONObject reservaItem(JSONObject r, boolean objetos) throws JSONException {
        JSONObject o = new JSONObject();
        copiar(r, o, "id_reserva", "emisora", "fecha", "estado", "telefono_principal", "telefono_secundario",
                "abonado", "nombre", "referencia", "historial", "usuario_abonado", "ruta_abonado", "cif", "piso_puerta",
                "observaciones", "observaciones_destino", "parada", "pax", "pax_child", "maletas", "importe_fijo", "importe_minimo",
                "venta", "coste", "precio_presupuesto", "comision", "credito", "ida_vuelta", "pendiente_cobro");
        o.put("taxista", taxistaReserva(r));
        JSONObject a = find("abonados", "codigo", r.optString("abonado", null));
        if (a != null) {
            o.put("nombre_abonado", a.getString("nombre"));
        }
        JSONObject rec = r.optJSONObject("recogida"), des = r.optJSONObject("destino");
        if (rec != null) {
            o.put("recogida", objetos ? rec : rec.optString("via"));
        }
        if (des != null && !des.optString("via").isEmpty()) {
            o.put("destino", objetos ? des : des.optString("via"));
        }
        o.put("requerimientos", textosRequerimientos(r.optString("emisora"), r.optJSONArray("requerimientos")));
        o.put("tipo_requerimiento", tipoRequerimiento(r.optJSONArray("requerimientos")));
        return o;
    }

    /** A stored service as the client's Servicio object (cse, cme, cpi, blo). */
    public JSONObject servicioItem(JSONObject s) throws JSONException {
        JSONObject o = new JSONObject(s.toString());
        o.put("parada", s.optString("parada", "")).put("observaciones", s.optString("observaciones", ""))
                .put("a_credito", s.optBoolean("a_credito"));
        o.put("requerimientos", textosRequerimientos(s.optString("emisora"), s.optJSONArray("requerimientos")));
        o.put("tipo_requerimiento", tipoRequerimiento(s.optJSONArray("requerimientos")));
        JSONObject c = find("conductores", "codigo", s.optString("taxista", null));
        if (c != null) {
            o.put("nombre_taxista", c.getString("nombre")).put("matricula", c.getString("matricula"))
                    .put("telefono", c.getString("telefono_vehiculo"))
                    .put("vehiculo", new JSONObject().put("latitud", c.getDouble("latitud")).put("longitud", c.getDouble("longitud")));
        }
        return o;
    }
}
