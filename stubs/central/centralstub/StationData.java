/*
 * Part of the replacement for the dispatch central (stubs/central): not the real server.
 * What the station, service and driver commands compute from the store: stop counts, amounts,
 * and the taxi side of a service's changes.
 */
package centralstub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StationData {
    private StationData() {
    }

    /** The emisora of the request (the session's when absent), or error code when unknown. */
    static JSONObject emisora(Call c, int code) throws CentralError {
        JSONObject e = c.store.find("emisoras", "codigo", Store.emisora(c));
        if (e == null) {
            throw new CentralError(code, "Emisora desconocida: " + Store.emisora(c));
        }
        return e;
    }

    /** The rows of list that belong to emisora. */
    static List<JSONObject> filas(Store s, String list, String emisora) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = s.list(list);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && (emisora == null || emisora.equals(o.optString("emisora")))) {
                out.add(o);
            }
        }
        return out;
    }

    static List<JSONObject> porFecha(List<JSONObject> l, String key) {
        l.sort((a, b) -> a.optString(key).compareTo(b.optString(key)));
        return l;
    }

    static Date fecha(JSONObject o) {
        return Store.parse(o.optString("fecha"));
    }

    /** True when o's fecha is in [desde, hasta). */
    static boolean entre(JSONObject o, Date desde, Date hasta) {
        Date f = fecha(o);
        return f != null && !f.before(desde) && f.before(hasta);
    }

    /** The conductor (taxi) by code, or null. */
    static JSONObject conductor(Store s, String taxista) {
        return taxista == null || taxista.isEmpty() ? null : s.find("conductores", "codigo", taxista.trim());
    }

    /** The service of params.id_servicio, or error 1. */
    static JSONObject servicio(Call c) throws CentralError {
        JSONObject o = c.store.find("servicios", "id_servicio", c.params.optString("id_servicio"));
        if (o == null) {
            throw new CentralError(1, "Servicio no encontrado: " + c.params.optString("id_servicio"));
        }
        return o;
    }

    static boolean conectado(JSONObject t) {
        int e = t.optInt("estado", -1);
        return e != -1 && e != 0 && e != 9;
    }

    /** The taxi's state line: name, state, stop or current service. */
    static String descripcion(Store s, JSONObject t) {
        StringBuilder sb = new StringBuilder(t.optString("nombre")).append(" - ").append(Store.estadoTaxi(t.optInt("estado", -1)));
        JSONObject p = s.find("paradas", "codigo", t.optString("parada"));
        if (p != null && t.optInt("estado") == 2) {
            sb.append(" - ").append(p.optString("descripcion"));
        }
        JSONObject srv = s.find("servicios", "id_servicio", t.optString("id_servicio"));
        if (srv != null) {
            sb.append(" - ").append(srv.optString("id_servicio")).append(": ").append(via(srv.opt("recogida")));
        }
        return sb.toString();
    }

    /** An address's text: a Direccion object's via, or the text itself. */
    static String via(Object v) {
        return v instanceof JSONObject ? ((JSONObject) v).optString("via") : v == null ? "" : v.toString();
    }

    /** {lat, lon} of a row's recogida or destino, or null when it has none. */
    static double[] punto(JSONObject r, String k) {
        Object v = r.opt(k);
        if (v instanceof JSONObject) {
            return new double[]{((JSONObject) v).optDouble("latitud", 0), ((JSONObject) v).optDouble("longitud", 0)};
        }
        String pre = k.equals("recogida") ? "" : "destino_";
        return r.has(pre + "latitud") ? new double[]{r.optDouble(pre + "latitud", 0), r.optDouble(pre + "longitud", 0)} : null;
    }

    /** Metres between two points. */
    static double distancia(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** True when taxi t is connected, not in stop p, and within p's radius. */
    static boolean enArea(JSONObject t, JSONObject p) {
        return conectado(t) && !(t.optInt("estado") == 2 && p.optString("codigo").equals(t.optString("parada")))
                && distancia(t.optDouble("latitud", 0), t.optDouble("longitud", 0), p.optDouble("latitud", 0),
                p.optDouble("longitud", 0)) <= p.optDouble("radio", 300);
    }

    /** The taxis in stop p, in queue order (time of arrival). */
    static List<JSONObject> enParada(Store s, JSONObject p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : filas(s, "conductores", p.optString("emisora"))) {
            if (t.optInt("estado") == 2 && p.optString("codigo").equals(t.optString("parada"))) {
                out.add(t);
            }
        }
        return porFecha(out, "fecha_parada");
    }

    /** The unassigned reservations of stop p from today on, by date. */
    static List<JSONObject> reservasParada(Store s, JSONObject p) {
        List<JSONObject> out = new ArrayList<>();
        Date hoy = Store.dia(new Date());
        for (JSONObject r : filas(s, "reservas", p.optString("emisora"))) {
            Date f = fecha(r);
            if (r.optInt("estado") == 0 && p.optString("codigo").equals(r.optString("parada")) && f != null && !f.before(hoy)) {
                out.add(r);
            }
        }
        return porFecha(out, "fecha");
    }

    /** {taxis_parada, taxis_en_area, reservas_parada} of stop p. */
    static int[] cuentas(Store s, JSONObject p) {
        int area = 0;
        for (JSONObject t : filas(s, "conductores", p.optString("emisora"))) {
            area += enArea(t, p) ? 1 : 0;
        }
        return new int[]{enParada(s, p).size(), area, reservasParada(s, p).size()};
    }

    static JSONObject conCuentas(JSONObject o, int[] n) throws JSONException {
        return new JSONObject().put("codigo", o.optString("codigo")).put("descripcion", o.optString("descripcion"))
                .put("taxis_parada", n[0]).put("taxis_en_area", n[1]).put("reservas_parada", n[2]);
    }

    /** The sale of a service: venta, else the fare (carrera), else the fixed price. */
    static double venta(JSONObject r) {
        return r.optDouble("venta", 0) > 0 ? r.optDouble("venta") : r.optDouble("carrera", r.optDouble("importe_fijo", 0));
    }

    /** What the driver gets: coste when set, else the whole sale. */
    static double coste(JSONObject r) {
        return r.optDouble("coste", 0) > 0 ? r.optDouble("coste") : venta(r);
    }

    static String importe(double v) {
        return String.format(Locale.US, "%.2f", v).replace('.', ',') + " \u20ac";
    }

    /** Puts the amounts of an fse/nss request on the service: carrera, or venta and coste. */
    static void importes(JSONObject srv, JSONObject params) throws JSONException {
        if (params.has("carrera")) {
            srv.put("carrera", params.optDouble("carrera", 0)).put("importe_fijo", params.optDouble("carrera", 0));
        } else {
            srv.put("venta", params.optDouble("venta", 0)).put("coste", params.optDouble("coste", 0));
        }
        if (params.has("nota")) {
            srv.put("nota_taxista", params.optString("nota"));
        }
    }

    /** The taxi working on srv, or null. */
    static JSONObject taxiEn(Store s, JSONObject srv) {
        JSONObject t = conductor(s, srv.optString("taxista"));
        return t != null && srv.optString("id_servicio").equals(t.optString("id_servicio")) ? t : null;
    }

    /** Frees the taxi working on srv (free in street), recording the event tipo on its history. */
    static void liberar(Store s, JSONObject srv, int tipo) throws JSONException {
        JSONObject t = taxiEn(s, srv);
        if (t != null) {
            posicion(s, t, tipo, srv);
            t.put("estado", 1).remove("id_servicio");
        }
    }

    /** Adds an event of taxi t (for service srv, or none) to the position history. */
    static void posicion(Store s, JSONObject t, int tipo, JSONObject srv) throws JSONException {
        JSONObject p = new JSONObject().put("conductor", t.optString("codigo")).put("fecha", Store.format(new Date()))
                .put("tipo_posicion", tipo).put("latitud", t.optDouble("latitud", 0)).put("longitud", t.optDouble("longitud", 0));
        if (srv != null) {
            p.put("id_servicio", srv.optString("id_servicio")).put("recogida", via(srv.opt("recogida")))
                    .put("destino", via(srv.opt("destino")));
        }
        s.list("posiciones").put(p);
    }
}
