/*
 * Part of the replacement for the dispatch central (stubs/central): not the real server.
 * The station, service and driver commands.
 */
package centralstub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static centralstub.StationData.*;

final class StationHandlers {
    private static final long DESPACHO = 15 * 60000L;

    private StationHandlers() {
    }

    static void register(CentralServer server) {
        Store s = server.store();
        server.on("cem", c -> {
            JSONObject e = emisora(c, 1);
            return new JSONObject().put("codigo", e.getString("codigo")).put("nombre", e.getString("nombre"))
                    .put("requerimientos", e.optJSONArray("requerimientos") == null ? new JSONArray() : e.getJSONArray("requerimientos"));
        });
        server.on("czo", c -> {
            String em = emisora(c, 1).getString("codigo");
            JSONArray zonas = new JSONArray();
            for (JSONObject z : filas(s, "zonas", em)) {
                int[] n = new int[3];
                for (JSONObject p : filas(s, "paradas", em)) {
                    if (z.optString("codigo").equals(p.optString("zona"))) {
                        int[] np = cuentas(s, p);
                        for (int i = 0; i < 3; i++) {
                            n[i] += np[i];
                        }
                    }
                }
                zonas.put(conCuentas(z, n));
            }
            return new JSONObject().put("zonas", zonas);
        });
        Handler paradas = c -> {
            String em = emisora(c, 1).getString("codigo");
            String zona = "cpz".equals(c.params.optString("ws")) ? c.params.optString("codigo") : null;
            if (zona != null && !filas(s, "zonas", em).contains(s.find("zonas", "codigo", zona))) {
                throw new CentralError(1, "Zona desconocida: " + zona);
            }
            JSONArray out = new JSONArray();
            for (JSONObject p : filas(s, "paradas", em)) {
                if (zona == null || zona.equals(p.optString("zona"))) {
                    out.put(conCuentas(p, cuentas(s, p)));
                }
            }
            return new JSONObject().put("paradas", out);
        };
        server.on("cpa", paradas);
        server.on("cpz", paradas);
        server.on("ctp", c -> {
            JSONObject p = parada(c);
            JSONArray out = new JSONArray();
            for (JSONObject t : enParada(s, p)) {
                out.put(taxiParada(t).put("fecha", t.optString("fecha_parada")));
            }
            List<JSONObject> area = new ArrayList<>();
            for (JSONObject t : filas(s, "conductores", p.optString("emisora"))) {
                if (enArea(t, p)) {
                    area.add(t);
                }
            }
            area.sort((a, b) -> Double.compare(metros(a, p), metros(b, p)));
            for (JSONObject t : area) {
                out.put(taxiParada(t));
            }
            return new JSONObject().put("taxis", out);
        });
        server.on("crp", c -> {
            JSONObject p = parada(c);
            JSONArray out = new JSONArray();
            for (JSONObject r : reservasParada(s, p)) {
                out.put(new JSONObject().put("id_reserva", r.optString("id_reserva")).put("fecha", r.optString("fecha"))
                        .put("servicios", r.optInt("numero_taxis", 1)).put("tipo_servicio", r.optString("tipo_servicio"))
                        .put("requerimientos", s.textosRequerimientos(p.optString("emisora"), r.optJSONArray("requerimientos"))));
            }
            return new JSONObject().put("reservas_parada", out);
        });
        server.on("cme", c -> {
            JSONObject e = emisora(c, 1);
            JSONArray taxis = new JSONArray();
            for (JSONObject t : filas(s, "conductores", e.getString("codigo"))) {
                if (conectado(t)) {
                    JSONObject o = new JSONObject().put("taxista", t.optString("codigo") + " " + t.optString("nombre") + " " + t.optInt("licencia"))
                            .put("licencia", t.optInt("licencia"))
                            .put("latitud", t.optDouble("latitud", 0)).put("longitud", t.optDouble("longitud", 0))
                            .put("estado", t.optInt("estado")).put("descripcion", descripcion(s, t))
                            .put("tipo_requerimiento", Store.tipoRequerimiento(t.optJSONArray("requerimientos")))
                            .put("emisora", t.optString("emisora")).put("telefono", t.optString("telefono_vehiculo"))
                            .put("nombre", t.optString("nombre"));
                    if (!t.optString("parada").isEmpty()) {
                        o.put("parada", t.getString("parada"));
                    }
                    if (t.has("id_servicio")) {
                        o.put("id_servicio", t.getString("id_servicio"));
                    }
                    taxis.put(o);
                }
            }
            return new JSONObject().put("latitud", e.optDouble("latitud", 0)).put("longitud", e.optDouble("longitud", 0))
                    .put("taxis", taxis).put("servicios", servicios(s, e.getString("codigo"), 0, 1, 2, 3, 5, 8));
        });
        server.on("cpi", c -> {
            String em = emisora(c, 1).getString("codigo");
            JSONArray reservas = new JSONArray();
            Date hoy = Store.dia(new Date());
            for (JSONObject r : porFecha(filas(s, "reservas", em), "fecha")) {
                if (r.optInt("estado") == 0 && r.optString("taxista").isEmpty() && entre(r, hoy, new Date(Long.MAX_VALUE))) {
                    reservas.put(s.reservaItem(r, false));
                }
            }
            return new JSONObject().put("servicios_pendientes", servicios(s, em, 0, 5, 8))
                    .put("servicios_asignados", servicios(s, em, 1, 2, 3)).put("reservas_sin_asignar", reservas);
        });
        server.on("cie", c -> {
            JSONObject e = emisora(c, 1);
            Date dia = Store.dia(fechaODia(c.params.optString("fecha")));
            JSONObject turnos = new JSONObject();
            JSONArray ts = e.optJSONArray("turnos") == null ? new JSONArray() : e.getJSONArray("turnos");
            for (int i = 0; i < ts.length(); i++) {
                JSONObject t = ts.getJSONObject(i);
                Date ini = hora(dia, t.optString("hora_ini", "00:00")), fin = hora(dia, t.optString("hora_fin", "00:00"));
                fin = fin.after(ini) ? fin : Store.masDias(fin, 1);
                int[] n = new int[5];
                for (JSONObject r : filas(s, "servicios", e.getString("codigo"))) {
                    if (entre(r, ini, fin)) {
                        n[0] += r.optInt("estado") == 4 ? 1 : 0;
                        n[1] += r.optInt("estado") == 9 ? 1 : 0;
                    }
                }
                for (JSONObject r : filas(s, "reservas", e.getString("codigo"))) {
                    n[2] += entre(r, ini, fin) ? 1 : 0;
                }
                for (JSONObject l : filas(s, "llamadas", e.getString("codigo"))) {
                    if (entre(l, ini, fin)) {
                        n[l.optInt("estado") == 99 ? 4 : 3]++;
                    }
                }
                turnos.put(t.getString("nombre"), new JSONObject().put("servicios_realizados", n[0]).put("servicios_anulados", n[1])
                        .put("reservas", n[2]).put("llamadas", n[3]).put("llamadas_perdidas", n[4]));
            }
            JSONArray llamadas = new JSONArray();
            for (JSONObject l : porFecha(filas(s, "llamadas", e.getString("codigo")), "fecha")) {
                if (entre(l, dia, Store.masDias(dia, 1))) {
                    llamadas.put(new JSONObject().put("estado", l.optInt("estado")).put("extension", l.optString("extension"))
                            .put("fecha", l.getString("fecha")).put("linea", l.optString("linea"))
                            .put("remitente", l.optString("remitente")).put("tiempo", l.optInt("tiempo")));
                }
            }
            return new JSONObject().put("turnos", turnos).put("llamadas", llamadas);
        });
        server.on("cli", c -> {
            JSONObject e = emisora(c, 1);
            Date desde = Store.parse(c.params.optString("from")), hasta = Store.parse(c.params.optString("to"));
            if (desde == null || hasta == null) {
                throw new CentralError(1, "Fechas incorrectas");
            }
            String abonado = abonado(c);
            int total = 0, realizados = 0, anulados = 0;
            double ventas = 0, costes = 0, comisiones = 0, gestion = 0, credito = 0, cash = 0, cashAbonado = 0, pendiente = 0;
            for (JSONObject r : filas(s, "servicios", e.getString("codigo"))) {
                if (!entre(r, Store.dia(desde), Store.masDias(Store.dia(hasta), 1))
                        || !r.optString("taxista").equals(c.params.optString("conductor", r.optString("taxista")))
                        || !r.optString("abonado").equals(abonado == null ? r.optString("abonado") : abonado)) {
                    continue;
                }
                total++;
                anulados += r.optInt("estado") == 9 ? 1 : 0;
                if (r.optInt("estado") != 4) {
                    continue;
                }
                realizados++;
                double v = venta(r), k = coste(r);
                ventas += v;
                costes += k;
                JSONObject a = s.find("abonados", "codigo", r.optString("abonado"));
                comisiones += r.optBoolean("comision") && a != null ? v * porcentaje(a.optString("comision")) / 100 : 0;
                if (r.optBoolean("a_credito")) {
                    credito += v;
                    gestion += e.optDouble("gastos_gestion", 0);
                    pendiente += k;
                } else {
                    cash += v;
                    cashAbonado += a != null ? v : 0;
                    pendiente -= v - k;
                }
            }
            return new JSONObject().put("total_servicios", total).put("total_servicios_realizados", String.valueOf(realizados))
                    .put("total_servicios_anulados", String.valueOf(anulados)).put("total_ventas", importe(ventas))
                    .put("total_costes", importe(costes)).put("total_comisiones", importe(comisiones))
                    .put("total_gastos_gestion", importe(gestion)).put("total_credito", importe(credito))
                    .put("total_cash", importe(cash)).put("total_cash_abonado", importe(cashAbonado))
                    .put("total_pendiente", importe(pendiente)).put("total_beneficio", importe(ventas - costes - comisiones));
        });
        server.on("cse", c -> {
            String em = emisora(c, 1).getString("codigo");
            Date dia = Store.parse(c.params.optString("fecha")), desde = Store.parse(c.params.optString("from")),
                    hasta = Store.parse(c.params.optString("to"));
            if (dia != null) {
                desde = Store.dia(dia);
                hasta = Store.masDias(desde, 1);
            } else if (desde != null && hasta != null) {
                hasta = Store.masDias(Store.dia(hasta), 1);
            }
            String abonado = abonado(c), conductor = c.params.optString("conductor", null), tipo = c.params.optString("tipo_destino", "T");
            Date hoy = Store.dia(new Date());
            JSONArray out = new JSONArray();
            for (JSONObject r : porFecha(filas(s, "servicios", em), "fecha")) {
                int est = r.optInt("estado");
                boolean enFechas = desde != null && hasta != null ? entre(r, desde, hasta)
                        : est != 4 && est != 9 || entre(r, hoy, Store.masDias(hoy, 1));
                String textos = (via(r.opt("recogida")) + " " + via(r.opt("destino"))).toLowerCase();
                if (enFechas && !(est == 9 && c.params.optBoolean("excluir_anulados"))
                        && (conductor == null || conductor.equals(r.optString("taxista")))
                        && (abonado == null || abonado.equals(r.optString("abonado")))
                        && (tipo.equals("A") ? textos.matches(".*(aeroport|aeropuerto|airport).*")
                        : !tipo.equals("F") || textos.matches(".*(estaci|ferrocarril|renfe).*"))) {
                    out.put(s.servicioItem(r));
                }
            }
            return Store.paged("servicios", out, c.params);
        });
        server.on("dse", c -> {
            JSONObject srv = servicio(c);
            JSONArray puntos = new JSONArray();
            for (JSONObject p : porFecha(filas(s, "posiciones", null), "fecha")) {
                if (srv.getString("id_servicio").equals(p.optString("id_servicio"))) {
                    puntos.put(new JSONArray().put(p.optDouble("latitud", 0)).put(p.optDouble("longitud", 0)));
                }
            }
            JSONObject t = taxiEn(s, srv);
            if (t != null) {
                puntos.put(new JSONArray().put(t.optDouble("latitud", 0)).put(t.optDouble("longitud", 0)));
            }
            JSONObject out = new JSONObject().put("puntos", puntos);
            double[] r = punto(srv, "recogida"), d = punto(srv, "destino");
            if (r != null) {
                out.put("recogida", new JSONObject().put("descripcion", via(srv.opt("recogida")))
                        .put("piso_puerta", srv.optString("piso_puerta")).put("latitud", r[0]).put("longitud", r[1]));
            }
            if (d != null) {
                out.put("destino", new JSONObject().put("descripcion", via(srv.opt("destino"))).put("latitud", d[0]).put("longitud", d[1]));
            }
            return out;
        });
        server.on("tse", c -> {
            JSONObject srv = servicio(c);
            if (!srv.optString("emisora").equals(Store.emisora(c))) {
                throw new CentralError(1, "Servicio no encontrado en " + Store.emisora(c));
            }
            if (srv.optInt("estado") == 4 || srv.optInt("estado") == 9) {
                throw new CentralError(2, "El servicio ya est\u00e1 finalizado");
            }
            String emT = c.params.optString("emisora_taxista").trim();
            JSONObject t = conductor(s, c.params.optString("taxista").trim());
            if (t == null || !emT.isEmpty() && !emT.equals(t.optString("emisora"))) {
                throw new CentralError(3, "No existe el taxista " + c.params.optString("taxista"));
            }
            if (t.optString("matricula").isEmpty()) {
                throw new CentralError(4, "El taxista no tiene veh\u00edculo");
            }
            int te = t.optInt("estado", -1);
            if (!conectado(t)) {
                throw new CentralError(te == 9 ? 6 : 5, "El taxista no tiene conductor conectado");
            }
            liberar(s, srv, 5);
            Date f = Store.parse(c.params.optString("fecha"));
            if (f != null) {
                srv.put("fecha", Store.format(f));
            }
            srv.put("taxista", t.getString("codigo")).put("emisora_taxista", t.getString("emisora"));
            boolean despachar = (te == 1 || te == 2) && !fechaODia(srv.optString("fecha")).after(new Date(System.currentTimeMillis() + DESPACHO));
            srv.put("estado", despachar ? 2 : 1);
            if (despachar) {
                t.put("estado", 3).put("id_servicio", srv.getString("id_servicio")).put("parada", "").remove("fecha_parada");
                posicion(s, t, 0, srv);
            }
            return new JSONObject();
        });
        server.on("ase", c -> {
            JSONObject srv = servicio(c);
            if (srv.optInt("estado") == 4 || srv.optInt("estado") == 9) {
                throw new CentralError(2, srv.optInt("estado") == 4 ? "El servicio ya est\u00e1 finalizado" : "El servicio ya est\u00e1 anulado");
            }
            JSONObject m = s.find("motivos", "codigo", c.params.optString("codigo"));
            if (m == null) {
                throw new CentralError(3, "Motivo de anulaci\u00f3n desconocido: " + c.params.optString("codigo"));
            }
            liberar(s, srv, 6);
            srv.put("estado", 9).put("motivo_anulacion", m.getString("descripcion"));
            return new JSONObject();
        });
        server.on("nss", c -> {
            JSONObject srv = servicio(c);
            if (srv.optInt("estado") == 9) {
                throw new CentralError(2, "El servicio est\u00e1 anulado");
            }
            importes(srv, c.params);
            liberar(s, srv, 4);
            srv.put("estado", 4).put("no_show", true);
            return new JSONObject();
        });
        server.on("fse", c -> {
            JSONObject srv = servicio(c);
            if (srv.optInt("estado") == 9) {
                throw new CentralError(2, "El servicio est\u00e1 anulado");
            }
            if (c.params.has("taxista")) {
                JSONObject t = conductor(s, c.params.getString("taxista"));
                if (t == null) {
                    throw new CentralError(3, "No existe el taxista " + c.params.getString("taxista"));
                }
                if (!t.getString("codigo").equals(srv.optString("taxista"))) {
                    liberar(s, srv, 5);
                    srv.put("taxista", t.getString("codigo")).put("emisora_taxista", t.getString("emisora"));
                }
            }
            for (String k : new String[]{"nombre", "referencia", "ruta_abonado"}) {
                if (c.params.has(k)) {
                    srv.put(k, c.params.getString(k));
                }
            }
            importes(srv, c.params);
            liberar(s, srv, 4);
            srv.put("estado", 4);
            return new JSONObject();
        });
        server.on("eve", c -> {
            if (!c.params.optString("idioma").isEmpty()) {
                c.user.put("idioma", c.params.getString("idioma"));
            }
            String propio = c.user.optString("taxista"), pedido = c.params.optString("taxista", propio);
            if (pedido.isEmpty()) {
                JSONObject e = emisora(c, 1);
                return new JSONObject().put("informacion", e.optString("informacion")).put("latitud", e.optDouble("latitud", 0))
                        .put("longitud", e.optDouble("longitud", 0)).put("estado", 0);
            }
            JSONObject t = conductor(s, pedido);
            if (t == null) {
                throw new CentralError(1, "Taxista no encontrado: " + pedido);
            }
            if (pedido.equals(propio) && !t.optBoolean("activo", true)) {
                throw new CentralError(-5, "El registro del taxi " + propio + " no est\u00e1 habilitado: debe autenticarse de nuevo");
            }
            return new JSONObject().put("informacion", descripcion(s, t)).put("latitud", t.optDouble("latitud", 0))
                    .put("longitud", t.optDouble("longitud", 0)).put("estado", t.optInt("estado", -1));
        });
        server.on("cpv", c -> {
            JSONObject t = conductor(s, c.params.optString("taxista", c.user.optString("taxista")));
            if (t == null) {
                throw new CentralError(1, "Taxista no encontrado: " + c.params.optString("taxista", c.user.optString("taxista")));
            }
            Date dia = Store.dia(fechaODia(c.params.optString("fecha")));
            JSONArray out = new JSONArray();
            for (JSONObject p : porFecha(filas(s, "posiciones", null), "fecha")) {
                if (t.getString("codigo").equals(p.optString("conductor")) && entre(p, dia, Store.masDias(dia, 1))) {
                    JSONObject o = new JSONObject(p.toString());
                    o.remove("conductor");
                    out.put(o);
                }
            }
            return Store.paged("posiciones", out, c.params);
        });
        server.on("chp", c -> {
            JSONObject t = taxi(c);
            if (t.optInt("estado") != 2) {
                throw new CentralError(2, "El taxista " + t.getString("codigo") + " no est\u00e1 en parada");
            }
            Date f = Store.parse(c.params.optString("fecha"));
            if (f != null) {
                t.put("fecha_parada", Store.format(f));
            }
            return new JSONObject();
        });
        server.on("hre", c -> {
            taxi(c).put("activo", true);
            return new JSONObject();
        });
    }

    /** The taxi of params.taxista (or codigo, conductor), or error 1. */
    private static JSONObject taxi(Call c) throws CentralError {
        String cod = c.params.optString("taxista", c.params.optString("codigo", c.params.optString("conductor")));
        JSONObject t = conductor(c.store, cod);
        if (t == null) {
            throw new CentralError(1, "Taxista no encontrado: " + cod);
        }
        return t;
    }

    /** The stop of params.codigo in the request's emisora, or error 1. */
    private static JSONObject parada(Call c) throws CentralError {
        String em = emisora(c, 1).optString("codigo");
        for (JSONObject p : filas(c.store, "paradas", em)) {
            if (p.optString("codigo").equals(c.params.optString("codigo"))) {
                return p;
            }
        }
        throw new CentralError(1, "Parada desconocida: " + c.params.optString("codigo"));
    }

    private static JSONObject taxiParada(JSONObject t) throws Exception {
        return new JSONObject().put("taxista", t.getString("codigo")).put("licencia", t.optInt("licencia"))
                .put("parada", t.optString("parada")).put("estado", t.optInt("estado"));
    }

    private static double metros(JSONObject t, JSONObject p) {
        return distancia(t.optDouble("latitud", 0), t.optDouble("longitud", 0), p.optDouble("latitud", 0), p.optDouble("longitud", 0));
    }

    /** The emisora's services in the given states, by date. */
    private static JSONArray servicios(Store s, String em, int... estados) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject r : porFecha(filas(s, "servicios", em), "fecha")) {
            for (int e : estados) {
                if (r.optInt("estado") == e) {
                    out.put(s.servicioItem(r));
                }
            }
        }
        return out;
    }

    /** The abonado filter: a subscriber's login sees only its own; others the requested one (or null). */
    private static String abonado(Call c) {
        String propio = c.user.optString("abonado");
        return !propio.isEmpty() ? propio : c.params.has("abonado") ? c.params.optString("abonado") : null;
    }

    private static Date fechaODia(String fecha) {
        Date d = Store.parse(fecha);
        return d == null ? new Date() : d;
    }

    /** dia at "HH:mm". */
    private static Date hora(Date dia, String hhmm) {
        Calendar c = Calendar.getInstance();
        c.setTime(dia);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3, 5)));
        return c.getTime();
    }

    private static double porcentaje(String s) {
        try {
            return Double.parseDouble(s.replace("%", "").replace(',', '.').trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
