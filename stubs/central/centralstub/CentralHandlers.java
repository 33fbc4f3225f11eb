/*
 * Part of the replacement for the dispatch central (stubs/central): not the real server.
 * Session, booking, lookup and task commands; every answer is computed from the store and the request.
 */
package centralstub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CentralHandlers {
    private static final String[] TEXTOS = {"telefono_principal", "telefono_secundario", "responsable", "nombre", "cif",
            "referencia", "historial", "abonado", "usuario_abonado", "ruta_abonado", "observaciones", "piso_puerta", "parada"};
    private static final String[] IMPORTES = {"importe_fijo", "importe_minimo", "venta", "coste", "precio_presupuesto", "comision"};
    private static final String[] MARCAS = {"credito", "ida_vuelta", "pendiente_cobro"};
    private static final String[] CUENTAS = {"pax", "pax_child", "maletas"};

    private CentralHandlers() {
    }

    static void register(CentralServer s) {
        s.on("con", CentralHandlers::con);
        s.on("cop", CentralHandlers::cop);
        s.on("dnr", CentralHandlers::dnr);
        s.on("dar", c -> detalle(c.store, reserva(c)));
        s.on("nre", CentralHandlers::nre);
        s.on("mre", CentralHandlers::mre);
        s.on("cpp", c -> new JSONObject().put("precio_presupuesto", precio(c)));
        s.on("ars", CentralHandlers::ars);
        s.on("cre", CentralHandlers::cre);
        s.on("nrv", CentralHandlers::nrv);
        s.on("crf", CentralHandlers::crf);
        s.on("blo", CentralHandlers::blo);
        s.on("cab", CentralHandlers::cab);
        s.on("cca", CentralHandlers::cca);
        s.on("cua", CentralHandlers::cua);
        s.on("ccu", c -> maestros(c, "usuarios_abonado", "nombre", c.store.list("usuarios_abonado"), c.params.optString("abonado")));
        s.on("cra", CentralHandlers::cra);
        s.on("ccr", c -> maestros(c, "rutas_abonado", "descripcion", c.store.list("rutas_abonado"), c.params.optString("abonado")));
        s.on("ccd", CentralHandlers::ccd);
        s.on("cds", CentralHandlers::cds);
        s.on("cco", CentralHandlers::cco);
        s.on("cce", CentralHandlers::cce);
        s.on("cta", CentralHandlers::cta);
        s.on("dnt", CentralHandlers::dnt);
    }

    // --- session

    private static JSONObject con(Call c) throws Exception {
        JSONObject u = c.user;
        if (u == null) {
            throw new CentralError(1, "Usuario o contrase\u00f1a incorrectos");
        }
        Store st = c.store;
        if (c.params.has("idioma")) {
            u.put("idioma", c.params.getString("idioma"));
        }
        JSONObject e = st.find("emisoras", "codigo", u.getString("emisora"));
        JSONObject d = new JSONObject().put("emisora", e.getString("codigo")).put("nombre_emisora", e.getString("nombre"))
                .put("email_emisora", e.getString("email")).put("telefono_emisora", e.getString("telefono"))
                .put("latitud", e.getDouble("latitud")).put("longitud", e.getDouble("longitud"))
                .put("informacion", e.getString("informacion")).put("tiene_zonas", e.getBoolean("tiene_zonas"))
                .put("tipo_emisora", e.getInt("tipo_emisora")).put("nombre", u.optString("nombre"));
        for (String k : new String[]{"taxista", "operador", "delegado", "abonado"}) {
            if (u.has(k)) {
                d.put(k, u.getString(k));
            }
        }
        for (String k : new String[]{"abonado_lite", "cambiar_operador", "puede_ver_agenda", "puede_ver_tareas"}) {
            d.put(k, u.optBoolean(k));
        }
        d.put("operadores", codigosNombres(st, "operadores", u.optJSONArray("operadores")));
        d.put("emisoras", codigosNombres(st, "emisoras", u.optJSONArray("emisoras")));
        d.put("motivos", new JSONArray(st.list("motivos").toString()));
        if (c.params.optBoolean("logo")) {
            d.put("logo", e.getJSONArray("logo"));
        }
        return d;
    }

    private static JSONArray codigosNombres(Store st, String list, JSONArray codigos) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; codigos != null && i < codigos.length(); i++) {
            JSONObject o = st.find(list, "codigo", codigos.getString(i));
            out.put(new JSONObject().put("codigo", o.getString("codigo")).put("nombre", o.getString("nombre")));
        }
        return out;
    }

    private static JSONObject cop(Call c) throws Exception {
        String cod = c.params.optString("codigo");
        JSONObject op = c.store.find("operadores", "codigo", cod);
        if (op == null || !c.user.optBoolean("cambiar_operador") || !contiene(c.user.optJSONArray("operadores"), cod)) {
            throw new CentralError(1, "Operador no permitido: " + cod);
        }
        c.user.put("operador", cod).put("nombre", op.getString("nombre"));
        return new JSONObject().put("operador", cod).put("nombre", op.getString("nombre"));
    }

    // --- bookings

    private static JSONObject reserva(Call c) throws CentralError {
        JSONObject r = c.store.find("reservas", "id_reserva", c.params.optString("id_reserva", null));
        if (r == null) {
            throw new CentralError(1, "Reserva no encontrada: " + c.params.optString("id_reserva"));
        }
        return r;
    }

    private static JSONObject dnr(Call c) throws Exception {
        Store st = c.store;
        if (c.params.has("id_reserva")) {
            return detalle(st, reserva(c));
        }
        if (c.params.has("id_servicio")) {
            JSONObject s = st.find("servicios", "id_servicio", c.params.getString("id_servicio"));
            if (s == null) {
                throw new CentralError(1, "Servicio no encontrado: " + c.params.getString("id_servicio"));
            }
            JSONObject r = new JSONObject().put("emisora", s.getString("emisora")).put("fecha", Store.format(new Date()))
                    .put("telefono_principal", s.optString("telefono_cliente")).put("telefono_secundario", s.optString("telefono2_cliente"))
                    .put("credito", s.optBoolean("a_credito")).put("recogida", direccionDeTexto(st, s.getString("recogida"),
                            s.optDouble("latitud", 0), s.optDouble("longitud", 0)));
            Store.copiar(s, r, "nombre", "referencia", "historial", "abonado", "ruta_abonado", "observaciones",
                    "piso_puerta", "parada", "pax", "maletas", "importe_fijo", "venta", "coste", "requerimientos");
            if (!s.optString("destino").isEmpty()) {
                r.put("destino", direccionDeTexto(st, s.getString("destino"), s.optDouble("destino_latitud", 0), s.optDouble("destino_longitud", 0)));
            }
            return detalle(st, r);
        }
        String em = c.user.has("abonado") ? c.user.getString("emisora") : Store.emisora(c);
        JSONObject r = new JSONObject().put("emisora", em).put("fecha", Store.format(new Date())).put("pax", 1);
        JSONArray req = new JSONArray();
        JSONArray cat = st.find("emisoras", "codigo", em).getJSONArray("requerimientos");
        for (int i = 0; i < cat.length(); i++) {
            if (cat.getJSONObject(i).optBoolean("seleccionado")) {
                req.put(cat.getJSONObject(i).getString("codigo"));
            }
        }
        r.put("requerimientos", req);
        if (c.user.has("abonado")) {
            JSONObject a = st.find("abonados", "codigo", c.user.getString("abonado"));
            r.put("abonado", a.getString("codigo")).put("credito", a.optBoolean("credito"));
        }
        return detalle(st, r);
    }

    private static JSONObject direccionDeTexto(Store st, String via, double lat, double lon) throws JSONException {
        JSONObject d = st.find("direcciones", "via", via);
        return d != null ? Store.direccion(d) : new JSONObject().put("via", via).put("latitud", lat).put("longitud", lon);
    }

    /** A stored reservation as the detail object (dar, dnr, dnt), with its own requirements only. */
    private static JSONObject detalle(Store st, JSONObject r) throws JSONException {
        JSONObject o = new JSONObject();
        Store.copiar(r, o, "id_reserva", "emisora", "fecha", "telefono_principal", "telefono_secundario", "abonado",
                "usuario_abonado", "ruta_abonado", "responsable", "nombre", "cif", "referencia", "historial", "importe_fijo",
                "importe_minimo", "venta", "coste", "precio_presupuesto", "comision", "credito", "ida_vuelta", "pendiente_cobro",
                "observaciones", "piso_puerta", "parada", "pax", "pax_child", "maletas", "recogida");
        String em = r.optString("emisora");
        o.put("taxista", Store.taxistaReserva(r));
        JSONObject cond = st.conductorCorto(r.optString("taxista", null));
        if (cond != null) {
            o.put("conductor", cond);
        }
        JSONObject a = st.find("abonados", "codigo", r.optString("abonado", null));
        if (a != null) {
            o.put("nombre_abonado", a.getString("nombre"));
        }
        if (r.has("destino")) {
            o.put("destino", new JSONObject(r.getJSONObject("destino").toString()).put("observaciones", r.optString("observaciones_destino")));
        }
        JSONArray sel = r.optJSONArray("requerimientos");
        JSONArray req = new JSONArray();
        JSONArray cat = st.find("emisoras", "codigo", em).getJSONArray("requerimientos");
        for (int i = 0; i < cat.length(); i++) {
            JSONObject q = cat.getJSONObject(i);
            if (contiene(sel, q.getString("codigo"))) {
                req.put(new JSONObject().put("codigo", q.getString("codigo")).put("descripcion", q.getString("descripcion"))
                        .put("seleccionado", true));
            }
        }
        o.put("requerimientos", req).put("tipo_requerimiento", Store.tipoRequerimiento(sel));
        o.put("datos_edicion", datosEdicion(st, em, a));
        return o;
    }

    private static JSONObject datosEdicion(Store st, String emisora, JSONObject abonado) throws JSONException {
        return abonado != null && abonado.has("datos_edicion") ? abonado.getJSONObject("datos_edicion")
                : st.find("emisoras", "codigo", emisora).getJSONObject("datos_edicion");
    }

    private static JSONObject nre(Call c) throws Exception {
        JSONObject p = c.params;
        Store st = c.store;
        Date fecha = fechaOAhora(p.optString("fecha"));
        List<Date> fechas = new ArrayList<>();
        String semana = p.optString("reservas_semana", "");
        Date fin = Store.parse(p.optString("fecha_periodo_final"));
        if (!semana.isEmpty() && fin != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(fecha);
            for (int i = 0; i < 400 && !Store.dia(cal.getTime()).after(fin); i++, cal.add(Calendar.DAY_OF_MONTH, 1)) {
                if (semana.indexOf("DLMXJVS".charAt(cal.get(Calendar.DAY_OF_WEEK) - 1)) >= 0) {
                    fechas.add(cal.getTime());
                }
            }
            if (fechas.isEmpty()) {
                throw new CentralError(5, "Ning\u00fan d\u00eda del periodo coincide con los d\u00edas de la semana elegidos");
            }
        } else {
            fechas.add(fecha);
        }
        JSONArray ids = new JSONArray();
        for (Date f : fechas) {
            for (int k = 0; k < Math.max(1, p.optInt("numero_reservas", 1)); k++) {
                JSONObject r = new JSONObject().put("id_reserva", st.nextId("R")).put("estado", 0)
                        .put("origen", p.optInt("origen", 0) > 0 ? p.getInt("origen") : 1);
                rellenar(c, r, f);
                st.list("reservas").put(r);
                ids.put(r.getString("id_reserva"));
            }
        }
        return new JSONObject().put("id_reserva", ids.getString(0)).put("reservas", ids);
    }

    private static JSONObject mre(Call c) throws Exception {
        JSONObject p = c.params;
        JSONObject r = reserva(c);
        if (p.has("recogida") || p.has("destinos")) {
            rellenar(c, r, fechaOAhora(p.optString("fecha")));
            return new JSONObject().put("id_reserva", r.getString("id_reserva"));
        }
        if (!r.getString("emisora").equals(Store.emisora(c))) {
            throw new CentralError(4, "La reserva es de otra emisora");
        }
        if (r.optInt("estado") == 3) {
            throw new CentralError(5, "La reserva est\u00e1 anulada");
        }
        if (r.optInt("estado") == 2 || r.has("id_servicio")) {
            throw new CentralError(2, "La reserva ya est\u00e1 en servicio");
        }
        Date f = Store.parse(p.optString("fecha"));
        if (f != null && !f.equals(Store.parse(r.getString("fecha"))) && f.getTime() < System.currentTimeMillis() - 60000) {
            throw new CentralError(3, "La fecha de recogida es anterior a la actual");
        }
        if (!c.user.optBoolean("abonado_lite")) {
            String t = p.optString("taxista", "").trim();
            String et = p.optString("emisora_taxista", "").trim();
            if (t.isEmpty()) {
                r.remove("taxista");
                r.remove("emisora_taxista");
            } else {
                JSONObject cond = c.store.find("conductores", "codigo", t);
                if (cond == null || !et.isEmpty() && !et.equals(cond.getString("emisora"))) {
                    throw new CentralError(5, "No existe el taxi " + (et.isEmpty() ? "" : et + "|") + t);
                }
                r.put("taxista", t).put("emisora_taxista", cond.getString("emisora"));
            }
        }
        if (f != null) {
            r.put("fecha", Store.format(f));
        }
        return new JSONObject().put("id_reserva", r.getString("id_reserva")).put("taxista", Store.taxistaReserva(r));
    }

    private static Date fechaOAhora(String s) {
        Date f = Store.parse(s);
        return f != null ? f : new Date(System.currentTimeMillis() / 60000 * 60000);
    }

    /** Copies the booking form of the request (nre, full mre) into r. */
    private static void rellenar(Call c, JSONObject r, Date fecha) throws Exception {
        JSONObject p = c.params;
        Store st = c.store;
        String em = p.optString("emisora", "").isEmpty() ? Store.emisora(c) : p.getString("emisora");
        if (st.find("emisoras", "codigo", em) == null) {
            throw new CentralError(5, "Emisora desconocida: " + em);
        }
        if (c.user.has("abonado")) {
            p.put("abonado", c.user.getString("abonado"));
        }
        String ab = p.optString("abonado", "");
        if (!ab.isEmpty() && st.find("abonados", "codigo", ab) == null) {
            throw new CentralError(5, "Abonado desconocido: " + ab);
        }
        JSONObject rec = direccion(p.optJSONObject("recogida"));
        if (rec == null || rec.optString("via").isEmpty() || rec.optDouble("latitud", 0) == 0) {
            throw new CentralError(5, "La direcci\u00f3n de recogida no es correcta");
        }
        r.put("emisora", em).put("fecha", Store.format(fecha)).put("recogida", rec)
                .put("operador", p.optString("operador", c.user.optString("operador")));
        for (String k : TEXTOS) {
            r.put(k, p.optString(k, ""));
        }
        for (String k : IMPORTES) {
            r.put(k, p.optDouble(k, 0));
        }
        for (String k : MARCAS) {
            r.put(k, p.optBoolean(k));
        }
        for (String k : CUENTAS) {
            r.put(k, p.optInt(k, 0));
        }
        r.put("numero_taxis", Math.max(1, p.optInt("numero_taxis", 1)));
        JSONObject cond = p.optJSONObject("conductor");
        String t = cond != null ? cond.optString("CODIGO", "") : p.optString("taxista", "");
        r.remove("taxista");
        r.remove("emisora_taxista");
        if (!t.isEmpty()) {
            String tx = t.substring(t.indexOf('|') + 1);
            JSONObject cd = st.find("conductores", "codigo", tx);
            if (cd == null) {
                throw new CentralError(5, "No existe el taxi " + t);
            }
            r.put("taxista", tx).put("emisora_taxista", cd.getString("emisora"));
        }
        r.remove("destino");
        r.put("observaciones_destino", "");
        JSONArray ds = p.optJSONArray("destinos");
        for (int i = 0; ds != null && i < ds.length(); i++) {
            JSONObject d = direccion(ds.optJSONObject(i));
            if (d != null && !d.optString("via").isEmpty()) {
                r.put("destino", d).put("observaciones_destino", d.optString("observaciones"));
            }
        }
        JSONArray req = new JSONArray();
        JSONArray pr = p.optJSONArray("requerimientos");
        for (int i = 0; pr != null && i < pr.length(); i++) {
            JSONObject q = pr.optJSONObject(i);
            if (q == null) {
                req.put(pr.getString(i));
            } else if (q.optBoolean("seleccionado") || q.optBoolean("solicitado")) {
                req.put(q.getString("codigo"));
            }
        }
        r.put("requerimientos", req);
        Date ff = Store.parse(p.optString("fecha_final"));
        if (ff != null && !r.has("id_servicio")) {
            if (!r.has("taxista")) {
                throw new CentralError(5, "Un servicio ya realizado necesita un taxi");
            }
            JSONObject s = new JSONObject().put("id_servicio", st.nextId("S")).put("id_reserva", r.getString("id_reserva"))
                    .put("emisora", em).put("fecha", r.getString("fecha")).put("fecha_final", Store.format(ff)).put("estado", 4)
                    .put("parada", r.getString("parada")).put("recogida", rec.getString("via"))
                    .put("latitud", rec.getDouble("latitud")).put("longitud", rec.getDouble("longitud"))
                    .put("observaciones", r.getString("observaciones")).put("a_credito", r.getBoolean("credito"))
                    .put("taxista", r.getString("taxista")).put("nombre", r.getString("nombre"))
                    .put("telefono_cliente", r.getString("telefono_principal")).put("telefono2_cliente", r.getString("telefono_secundario"))
                    .put("abonado", ab).put("ruta_abonado", r.getString("ruta_abonado")).put("referencia", r.getString("referencia"))
                    .put("historial", r.getString("historial")).put("piso_puerta", r.getString("piso_puerta"))
                    .put("pax", r.getInt("pax")).put("maletas", r.getInt("maletas")).put("requerimientos", req)
                    .put("importe_fijo", p.optDouble("carrera", r.getDouble("importe_fijo"))).put("distancia", p.optDouble("distancia", 0))
                    .put("no_show", p.optBoolean("no_show")).put("nota_taxista", p.optString("nota", "")).put("origen_alta", 1);
            if (r.getDouble("venta") != 0 || r.getDouble("coste") != 0) {
                s.put("venta", r.getDouble("venta")).put("coste", r.getDouble("coste"));
            }
            if (r.has("destino")) {
                JSONObject d = r.getJSONObject("destino");
                s.put("destino", d.getString("via")).put("destino_latitud", d.getDouble("latitud")).put("destino_longitud", d.getDouble("longitud"));
            }
            st.list("servicios").put(s);
            r.put("estado", 2).put("id_servicio", s.getString("id_servicio"));
        }
    }

    /** A Direccion of the request with the keys the client requires when reading it back. */
    private static JSONObject direccion(JSONObject in) throws JSONException {
        if (in == null) {
            return null;
        }
        JSONObject d = new JSONObject(in.toString());
        d.put("via", d.optString("via", "")).put("latitud", d.optDouble("latitud", 0)).put("longitud", d.optDouble("longitud", 0))
                .put("observaciones", d.optString("observaciones", ""));
        if (d.has("codigo_postal")) {
            for (String k : new String[]{"codigo_poblacion", "poblacion", "codigo_provincia", "provincia", "codigo_pais", "pais"}) {
                d.put(k, d.optString(k, ""));
            }
        }
        return d;
    }

    /** cpp: the abonado's tariff for the route and requirements, else the emisora's rate by distance. */
    private static double precio(Call c) throws Exception {
        JSONObject p = c.params;
        Store st = c.store;
        JSONArray req = new JSONArray();
        JSONArray pr = p.optJSONArray("requerimientos");
        for (int i = 0; pr != null && i < pr.length(); i++) {
            JSONObject q = pr.optJSONObject(i);
            if (q != null && (q.optBoolean("seleccionado") || q.optBoolean("solicitado"))) {
                req.put(q.getString("codigo"));
            }
        }
        JSONObject ruta = deAbonado(st, "rutas_abonado", p.optString("abonado"), p.optString("ruta_abonado"));
        if (ruta != null) {
            return tarifa(st, ruta, req).getDouble("venta");
        }
        String em = p.optString("emisora", "").isEmpty() ? Store.emisora(c) : p.getString("emisora");
        JSONObject e = st.find("emisoras", "codigo", em);
        JSONObject o = p.optJSONObject("recogida");
        JSONObject d = null;
        JSONArray ds = p.optJSONArray("destinos");
        for (int i = 0; ds != null && i < ds.length(); i++) {
            if (ds.optJSONObject(i) != null && ds.getJSONObject(i).optDouble("latitud", 0) != 0) {
                d = ds.getJSONObject(i);
            }
        }
        double km = o == null || d == null || o.optDouble("latitud", 0) == 0 ? 0
                : 1.3 * distancia(o.getDouble("latitud"), o.getDouble("longitud"), d.getDouble("latitud"), d.getDouble("longitud"));
        return Math.round((e.getDouble("bajada_bandera") + km * e.getDouble("precio_km")) * 100) / 100.0;
    }

    private static double distancia(double la1, double lo1, double la2, double lo2) {
        double dla = Math.toRadians(la2 - la1), dlo = Math.toRadians(lo2 - lo1);
        double a = Math.pow(Math.sin(dla / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dlo / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** The entry of a subscriber's list (rutas_abonado, usuarios_abonado) with that subscriber and code, or null. */
    private static JSONObject deAbonado(Store st, String lista, String abonado, String codigo) {
        JSONArray rs = st.list(lista);
        for (int i = 0; i < rs.length(); i++) {
            JSONObject r = rs.optJSONObject(i);
            if (r.optString("abonado").equals(abonado) && r.optString("codigo").equals(codigo)) {
                return r;
            }
        }
        return null;
    }

    /** The route's tariff: the dearest one for a requested requirement, else the plain one, else the route's prices. */
    private static JSONObject tarifa(Store st, JSONObject ruta, JSONArray req) {
        JSONObject best = null;
        JSONArray ts = st.list("tarifas");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.optJSONObject(i);
            if (!t.optString("abonado").equals(ruta.optString("abonado")) || !t.optString("ruta").equals(ruta.optString("codigo"))) {
                continue;
            }
            String q = t.optString("requerimiento");
            if (q.isEmpty() ? best == null : contiene(req, q) && (best == null || best.optString("requerimiento").isEmpty()
                    || t.optDouble("venta") > best.optDouble("venta"))) {
                best = t;
            }
        }
        return best != null ? best : ruta;
    }

    private static JSONObject ars(Call c) throws Exception {
        JSONObject r = reserva(c);
        String cod = c.params.optString("codigo", "");
        if (!cod.isEmpty() && c.store.find("motivos", "codigo", cod) == null) {
            throw new CentralError(4, "Motivo de anulaci\u00f3n desconocido: " + cod);
        }
        if (r.optInt("estado") == 3) {
            throw new CentralError(2, "La reserva ya est\u00e1 anulada");
        }
        if (r.optInt("estado") == 2) {
            throw new CentralError(3, "La reserva ya se ha realizado");
        }
        r.put("estado", 3).put("motivo_anulacion", cod);
        return new JSONObject().put("id_reserva", r.getString("id_reserva")).put("estado", 3);
    }

    private static JSONObject cre(Call c) throws Exception {
        JSONObject p = c.params;
        Store st = c.store;
        String em = Store.emisora(c);
        String taxista = p.optString("taxista", "");
        String abonado = c.user.has("abonado") ? c.user.getString("abonado") : p.optString("abonado", "");
        Date from = Store.parse(p.optString("from"));
        Date to = Store.parse(p.optString("to"));
        to = to == null ? null : Store.masDias(Store.dia(to), 1);
        JSONArray todas = ordenadas(st.list("reservas"), false);
        JSONArray out = new JSONArray();
        for (int i = 0; i < todas.length(); i++) {
            JSONObject r = todas.getJSONObject(i);
            Date f = Store.parse(r.getString("fecha"));
            if (r.getString("emisora").equals(em) && (taxista.isEmpty() || taxista.equals(r.optString("taxista")))
                    && (abonado.isEmpty() || abonado.equals(r.optString("abonado")))
                    && (from == null || !f.before(from)) && (to == null || f.before(to))
                    && !(p.optBoolean("excluir_anuladas", true) && r.optInt("estado") == 3)) {
                out.put(st.reservaItem(r, false));
            }
        }
        JSONObject d = Store.paged("reservas", out, p);
        JSONObject cond = st.conductorCorto(taxista);
        if (cond != null) {
            d.put("conductor", cond);
        }
        return d;
    }

    private static JSONArray ordenadas(JSONArray a, boolean desc) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        l.sort((x, y) -> (desc ? -1 : 1) * x.optString("fecha").compareTo(y.optString("fecha")));
        return new JSONArray(l);
    }

    /** The bookings whose field (telefono: either phone; abonado_telefono: "ABONADO|TELEFONO") matches, newest first. */
    private static List<JSONObject> porCampo(Call c) throws Exception {
        JSONObject p = c.params;
        String campo = null;
        for (String k : new String[]{"telefono", "abonado_telefono", "cif", "referencia", "historial"}) {
            if (p.has(k)) {
                campo = k;
            }
        }
        if (campo == null) {
            throw new CentralError(-3, "Falta el campo de b\u00fasqueda");
        }
        String v = p.getString(campo).trim();
        String ab = null;
        if (campo.equals("abonado_telefono")) {
            ab = v.substring(0, Math.max(0, v.indexOf('|')));
            v = v.substring(v.indexOf('|') + 1);
        }
        List<JSONObject> out = new ArrayList<>();
        JSONArray todas = ordenadas(c.store.list("reservas"), true);
        for (int i = 0; i < todas.length(); i++) {
            JSONObject r = todas.getJSONObject(i);
            boolean ok = campo.endsWith("telefono")
                    ? !v.isEmpty() && (v.equals(r.optString("telefono_principal")) || v.equals(r.optString("telefono_secundario")))
                    && (ab == null || ab.equals(r.optString("abonado")))
                    : !v.isEmpty() && v.equalsIgnoreCase(r.optString(campo));
            if (ok && !r.getString("id_reserva").equals(p.optString("id_reserva"))) {
                out.add(r);
            }
        }
        return out;
    }

    private static JSONObject nrv(Call c) throws Exception {
        List<JSONObject> l = porCampo(c);
        Date f = Store.parse(c.params.optString("fecha"));
        int warning = 0;
        String obs = null;
        for (JSONObject r : l) {
            Date rf = Store.parse(r.getString("fecha"));
            if (f != null && r.optInt("estado") != 3 && Store.dia(rf).equals(Store.dia(f))) {
                int w = Math.abs(rf.getTime() - f.getTime()) <= 3600000 ? 2 : 1;
                if (w > warning) {
                    warning = w;
                    obs = "Ya hay una reserva ese d\u00eda a las " + r.getString("fecha").substring(11, 16) + " (" + r.getString("id_reserva") + ")";
                }
            }
        }
        JSONObject d = new JSONObject().put("numero", l.size()).put("warning", warning);
        if (obs != null) {
            d.put("observaciones", obs);
        }
        return d;
    }

    private static JSONObject crf(Call c) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject r : porCampo(c)) {
            out.put(c.store.reservaItem(r, true));
        }
        return Store.paged("reservas", out, c.params);
    }

    private static JSONObject blo(Call c) throws Exception {
        Store st = c.store;
        String loc = c.params.optString("localizador", "").trim();
        JSONArray rs = st.list("reservas");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject r = rs.getJSONObject(i);
            if (r.getString("id_reserva").equalsIgnoreCase(loc)) {
                JSONObject d = new JSONObject().put("reserva", st.reservaItem(r, false));
                JSONObject cond = st.conductorCorto(r.optString("taxista", null));
                return cond == null ? d : d.put("conductor", cond);
            }
        }
        JSONArray ss = st.list("servicios");
        for (int i = 0; i < ss.length(); i++) {
            if (ss.getJSONObject(i).getString("id_servicio").equalsIgnoreCase(loc)) {
                return new JSONObject().put("servicio", st.servicioItem(ss.getJSONObject(i)));
            }
        }
        throw new CentralError(1, "Localizador no encontrado: " + loc);
    }

    // --- lookups

    private static JSONObject abonado(Call c, String codigo) throws CentralError {
        JSONObject a = c.store.find("abonados", "codigo", codigo);
        if (a == null || c.user.has("abonado") && !c.user.optString("abonado").equals(codigo)) {
            throw new CentralError(1, "Abonado no encontrado: " + codigo);
        }
        return a;
    }

    private static JSONObject cab(Call c) throws Exception {
        Store st = c.store;
        JSONObject a = abonado(c, c.params.optString("abonado"));
        JSONObject d = new JSONObject();
        for (String k : new String[]{"codigo", "nombre", "telefono", "tipo_abonado", "comision", "color_abonado", "credito", "email", "activo"}) {
            d.put(k, a.get(k));
        }
        d.put("datos_edicion", datosEdicion(st, a.getString("emisora"), a));
        JSONObject ruta = deAbonado(st, "rutas_abonado", a.getString("codigo"), a.optString("ruta"));
        if (ruta != null) {
            d.put("ruta_abonado", new JSONObject(ruta.toString()));
        }
        JSONObject u = deAbonado(st, "usuarios_abonado", a.getString("codigo"), a.optString("usuario"));
        if (u != null) {
            d.put("nombre_usuario_abonado", u.getString("nombre"));
        }
        if (c.params.optBoolean("tarifas")) {
            JSONArray ts = new JSONArray();
            JSONArray all = st.list("tarifas");
            for (int i = 0; i < all.length(); i++) {
                JSONObject t = all.getJSONObject(i);
                JSONObject r = deAbonado(st, "rutas_abonado", a.getString("codigo"), t.getString("ruta"));
                if (t.getString("abonado").equals(a.getString("codigo")) && r != null) {
                    ts.put(new JSONObject().put("codigo", r.getString("codigo")).put("descripcion", r.getString("descripcion"))
                            .put("requerimiento", t.getString("requerimiento")).put("venta", t.getDouble("venta"))
                            .put("coste", t.getDouble("coste")).put("comision", t.getDouble("comision")));
                }
            }
            d.put("tarifas", ts);
        }
        JSONObject e = st.find("emisoras", "codigo", a.getString("emisora"));
        d.put("emisora", new JSONObject().put("codigo", e.getString("codigo")).put("nombre", e.getString("nombre"))
                .put("telefono", e.getString("telefono")).put("email", e.getString("email")).put("requerimientos", e.getJSONArray("requerimientos")));
        return d;
    }

    private static boolean coincide(JSONObject o, String valor, String... claves) {
        String v = Autocompletado.normal(valor == null ? "" : valor);
        for (String k : claves) {
            if (Autocompletado.normal(o.optString(k)).contains(v)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject cca(Call c) throws Exception {
        Store st = c.store;
        String em = Store.emisora(c);
        boolean ampliado = c.params.optBoolean("ampliado");
        JSONArray out = new JSONArray();
        JSONArray all = st.list("abonados");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.getString("emisora").equals(em) && coincide(a, c.params.optString("valor"), "codigo", "nombre")
                    && (!c.user.has("abonado") || c.user.getString("abonado").equals(a.getString("codigo")))) {
                JSONObject o = new JSONObject().put("codigo", a.getString("codigo")).put("nombre", a.getString("nombre"));
                if (ampliado) {
                    for (String k : new String[]{"email", "telefono", "tipo_abonado", "comision", "color_abonado", "credito", "activo"}) {
                        o.put(k, a.get(k));
                    }
                }
                out.put(o);
            }
        }
        JSONObject d = Store.paged("abonados", out, c.params);
        if (ampliado && st.find("emisoras", "codigo", em) != null) {
            d.put("datos_edicion", datosEdicion(st, em, null));
        }
        return d;
    }

    private static JSONObject cua(Call c) throws Exception {
        String ab = c.params.optString("abonado");
        abonado(c, ab);
        JSONObject u = deAbonado(c.store, "usuarios_abonado", ab, c.params.optString("codigo"));
        if (u == null) {
            throw new CentralError(1, "Usuario no encontrado: " + c.params.optString("codigo"));
        }
        return new JSONObject().put("codigo", u.getString("codigo")).put("nombre", u.getString("nombre"));
    }

    /** A paged list of {codigo, nombre|descripcion} of the abonado's rows matching valor (ccu, ccr). */
    private static JSONObject maestros(Call c, String clave, String texto, JSONArray all, String abonado) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.getString("abonado").equals(abonado) && coincide(o, c.params.optString("valor"), "codigo", texto)) {
                out.put(new JSONObject().put("codigo", o.getString("codigo")).put(texto, o.getString(texto)));
            }
        }
        return Store.paged(clave, out, c.params);
    }

    private static JSONObject cra(Call c) throws Exception {
        Store st = c.store;
        String ab = c.params.optString("abonado");
        abonado(c, ab);
        JSONObject r = deAbonado(st, "rutas_abonado", ab, c.params.optString("codigo"));
        if (r == null) {
            throw new CentralError(1, "Ruta no encontrada: " + c.params.optString("codigo"));
        }
        JSONObject t = tarifa(st, r, c.params.optJSONArray("requerimientos"));
        return new JSONObject(r.toString()).put("venta", t.getDouble("venta")).put("coste", t.getDouble("coste"))
                .put("comision", t.getDouble("comision")).put("importe_fijo", t.getDouble("venta"));
    }

    private static JSONObject conductor(Store st, JSONObject cd, boolean ampliado) throws JSONException {
        JSONObject o = new JSONObject().put("codigo", cd.getString("codigo")).put("nombre", cd.getString("nombre"))
                .put("taxista", cd.getString("codigo"));
        if (ampliado) {
            for (String k : new String[]{"nivel", "email", "telefono", "licencia", "vehiculo", "estado", "activo", "observaciones"}) {
                o.put(k, cd.get(k));
            }
            o.put("descripcion", Store.estadoTaxi(cd.getInt("estado")));
            JSONArray req = new JSONArray();
            JSONArray codigos = cd.getJSONArray("requerimientos");
            JSONArray textos = st.textosRequerimientos(cd.getString("emisora"), codigos);
            for (int i = 0; i < codigos.length(); i++) {
                req.put(new JSONObject().put("codigo", codigos.getString(i)).put("descripcion", textos.getString(i)));
            }
            o.put("requerimientos", req);
        }
        return o;
    }

    private static JSONObject ccd(Call c) throws Exception {
        JSONObject cd = c.store.find("conductores", "codigo", c.params.optString("conductor").trim());
        return cd == null ? new JSONObject().put("codigo", "") : conductor(c.store, cd, c.params.optBoolean("ampliado"));
    }

    private static JSONObject cds(Call c) throws Exception {
        String em = Store.emisora(c);
        JSONArray out = new JSONArray();
        JSONArray all = c.store.list("conductores");
        for (int i = 0; i < all.length(); i++) {
            JSONObject cd = all.getJSONObject(i);
            if (cd.getString("emisora").equals(em) && coincide(cd, c.params.optString("valor"), "codigo", "nombre")) {
                out.put(conductor(c.store, cd, c.params.optBoolean("ampliado")));
            }
        }
        return Store.paged("conductores", out, c.params);
    }

    private static JSONObject cco(Call c) throws Exception {
        JSONObject cd = c.store.find("conductores", "codigo", c.params.optString("taxista").trim());
        if (cd == null) {
            throw new CentralError(1, "C\u00f3digo no encontrado: " + c.params.optString("taxista"));
        }
        return new JSONObject().put("nombre", cd.getString("nombre") + " - " + cd.getString("matricula") + " ("
                + Store.estadoTaxi(cd.getInt("estado")) + ")");
    }

    private static JSONObject cce(Call c) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = c.store.list("emisoras");
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (contiene(c.user.optJSONArray("emisoras"), e.getString("codigo")) && coincide(e, c.params.optString("valor"), "codigo", "nombre")) {
                out.put(new JSONObject().put("codigo", e.getString("codigo")).put("nombre", e.getString("nombre")));
            }
        }
        return Store.paged("emisoras", out, c.params);
    }

    // --- tasks

    private static JSONObject cta(Call c) throws Exception {
        if (!c.user.optBoolean("puede_ver_tareas")) {
            throw new CentralError(1, "El usuario no puede ver tareas");
        }
        String em = Store.emisora(c);
        JSONArray all = ordenadas(c.store.list("tareas"), false);
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (t.getString("emisora").equals(em)) {
                out.put(new JSONObject().put("id_tarea", t.getString("id_tarea")).put("fecha", t.getString("fecha"))
                        .put("descripcion", t.getString("descripcion")).put("reserva", t.getBoolean("reserva")));
            }
        }
        return Store.paged("tareas", out, c.params);
    }

    private static JSONObject dnt(Call c) throws Exception {
        JSONObject t = c.store.find("tareas", "id_tarea", c.params.optString("id_tarea", null));
        if (t == null) {
            throw new CentralError(1, "Tarea no encontrada: " + c.params.optString("id_tarea"));
        }
        if (!t.has("plantilla")) {
            throw new CentralError(2, "La tarea no tiene datos de reserva");
        }
        Date f = Store.parse(t.getString("fecha"));
        JSONObject r = new JSONObject(t.getJSONObject("plantilla").toString()).put("emisora", t.getString("emisora"))
                .put("fecha", Store.format(f.getTime() > System.currentTimeMillis() ? f : new Date()));
        return detalle(c.store, r).put("id_reserva", "");
    }

    private static boolean contiene(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optString(i).equals(v)) {
                return true;
            }
        }
        return false;
    }
}
