/*
 * Queries a page of services from the server and converts each JSON entry into a Servicio. A query
 * covers either one conductor or abonado over a date range, or a whole emisora on a single date.
 * getParams builds the request from whichever constructor was used. processData fills the
 * servicios list and overwrites the paging fields with what the server reports, and getMap then
 * packs the list and paging values into a map for the caller. Before processData runs, getMap sees
 * an empty list.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.servicio;

import android.util.Log;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarServiciosCommand extends AbstractCommand {

    /**
     * Filled by processData with one entry per response element that parsed without error; both
     * constructors start it empty.
     */
    private List<Servicio> servicios;
    private String conductor;
    private String abonado;
    private String emisora;
    private String tipoDestino;
    private Date from, to;
    /**
     * fromIndex and numero begin as the requested page start and size, but processData replaces
     * them with the server's "from" and "to" values when the response carries paging data.
     */
    private int fromIndex;
    private int numero;
    /**
     * Total count reported by the server; it stays 0 when the response has no "numero" key, and
     * getMap then uses the list size instead.
     */
    private int totalServicios;
    private boolean excluirAnulados;

    /**
     * Get servicios
     * <p/>
     * Recupera los servicios asignados a un conductor en un rango de fechas
     *
     * @param conductor Identificador del conductor en el sistema.
     */
    public ConsultarServiciosCommand(String conductor, String abonado,
                                     Date from, Date to, String tipoDestino, boolean excluirCancelados, int fromIndex, int numero) {
        // This form leaves emisora null, so the request uses the base class emisora; from and to
        // must both be non-null for any date range to be sent.
        totalServicios = 0;
        servicios = new ArrayList<>();
        this.conductor = conductor;
        this.abonado = abonado;
        this.from = from;
        this.to = to;
        this.fromIndex = fromIndex;
        this.numero = numero;
        excluirAnulados = excluirCancelados;
        this.tipoDestino = tipoDestino;

    }

    /**
     * Get servicios
     * <p/>
     * Recupera los servicios de la emisora
     */
    public ConsultarServiciosCommand(String emisora, Date fecha, boolean excluirCancelados, int fromIndex, int numero) {
        // This form leaves conductor, abonado and tipoDestino null, so those keys are omitted, and
        // because to is null the date goes out as a single "fecha".
        totalServicios = 0;
        servicios = new ArrayList<>();
        this.emisora = emisora;
        this.from = fecha;
        to = null;
        this.fromIndex = fromIndex;
        this.numero = numero;
        excluirAnulados = excluirCancelados;
    }


    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("ws", "cse");
        j.put("emisora", emisora == null ? getEmisora() : emisora);
        if (conductor != null)
            j.put("conductor", conductor);
        if (abonado != null)
            j.put("abonado", abonado);
        j.put("emisora", emisora == null ? getEmisora() : emisora);
        // When both ends are set, "to" is moved to 23:59:59 of its own day so the whole last day
        // is included: a to of 10:15 becomes 23:59:59 on that date. With only from, a single
        // "fecha" is sent; with only to, no date key is sent at all.
        if (from != null && to != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(to);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            j.put("from", dateToString(from));
            j.put("to", dateToString(c.getTime()));
        } else if (from != null)
            j.put("fecha", dateToString(from));
        j.put("excluir_anulados", excluirAnulados);
        if (tipoDestino != null)
            j.put("tipo_destino", tipoDestino);
        j.put("from_index", fromIndex);
        j.put("numero", numero);
        return j;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {
        // A missing "servicios" array throws before any element is read, so the list stays empty.
        JSONArray arr = data.getJSONArray("servicios");
        Log.i("__jpb", arr.toString());
        for (int i = 0; i < arr.length(); i++) {

            // Each element is parsed inside its own try. An entry missing a required key such as
            // id_servicio, fecha, parada, recogida, observaciones or a_credito is logged and
            // skipped, and the remaining entries are still added.
            try {
                JSONObject jo = arr.getJSONObject(i);
                Servicio servicio = new Servicio();
                servicio.setIdServicio(jo.getString("id_servicio"));
                Log.i("_jpb", jo.toString());
                servicio.setEmisora(jo.getString("emisora"));
                servicio.setFecha(parseString(jo.getString("fecha")));
                servicio.setParada(jo.getString("parada"));
                // Optional text fields default to an empty string. Two fields differ: destino
                // defaults to null, and color_tipo_servicio defaults to Servicio.COLOR_RED.
                servicio.setNombre(jo.has("nombre") ? jo.getString("nombre") : "");
                servicio.setReferencia(jo.has("referencia") ? jo.getString("referencia") : "");
                servicio.setHistorial(jo.has("historial") ? jo.getString("historial") : "");
                servicio.setRecogida(jo.getString("recogida"));
                servicio.setPisoPuerta(jo.has("piso_puerta") ? jo.getString("piso_puerta") : "");
                servicio.setDestino(jo.has("destino") ? jo.getString("destino") : null);
                servicio.setObservaciones(jo.getString("observaciones"));
                servicio.setACredito(jo.getBoolean("a_credito"));
                servicio.setTipoServicio(jo.has("tipo_servicio") ? jo.getString("tipo_servicio") : "");
                servicio.setColorTipoServicio(jo.has("color_tipo_servicio") ? jo.getInt("color_tipo_servicio") : Servicio.COLOR_RED);
                servicio.setTipoRequerimiento(jo.has("tipo_requerimiento") ? jo.getString("tipo_requerimiento") : "");
                servicio.setAbonado(jo.has("abonado") ? jo.getString("abonado") : "");
                servicio.setRutaAbonado(jo.has("ruta_abonado") ? jo.getString("ruta_abonado") : "");
                servicio.setTelefono(jo.has("telefono_cliente") ? jo.getString("telefono_cliente") : "");
                servicio.setTelefono2(jo.has("telefono2_cliente") ? jo.getString("telefono2_cliente") : "");
                servicio.setTelefonoVehiculo(jo.has("telefono") ? jo.getString("telefono") : "");
                servicio.setTaxista(jo.has("taxista") ? jo.getString("taxista") : "");
                servicio.setNombreTaxista(jo.has("nombre_taxista") ? jo.getString("nombre_taxista") : "");
                servicio.setMatricula(jo.has("matricula") ? jo.getString("matricula") : "");
                servicio.setLatitud(jo.has("latitud") ? jo.getDouble("latitud") : 0.0);
                servicio.setLongitud(jo.has("longitud") ? jo.getDouble("longitud") : 0.0);
                // requerimientos is set only when present, so entries without it keep the
                // Servicio's own default.
                if (jo.has("requerimientos")) {
                    List<String> requerimientos = new ArrayList<>();
                    JSONArray reqArr = jo.getJSONArray("requerimientos");
                    for (int j = 0; j < reqArr.length(); j++) {
                        requerimientos.add(reqArr.getString(j));
                    }
                    servicio.setRequerimientos(requerimientos);
                }
                // Vehicle coordinates come from a nested object. A missing latitud or longitud
                // inside it becomes 0.0, and without the object they are not set at all.
                if (jo.has("vehiculo")) {
                    JSONObject vehiculo = jo.getJSONObject("vehiculo");
                    servicio.setLatitudVehiculo(vehiculo.has("latitud") ? vehiculo.getDouble("latitud") : 0.0);
                    servicio.setLongitudVehiculo(vehiculo.has("longitud") ? vehiculo.getDouble("longitud") : 0.0);
                }
                servicio.setTelefonoVehiculo(jo.has("telefono") ? jo.getString("telefono") : "");
                servicio.setPax(jo.has("pax") ? jo.getInt("pax") : 0);
                servicio.setMaletas(jo.has("maletas") ? jo.getInt("maletas") : 0);
                servicio.setEstado(jo.has("estado") ? jo.getInt("estado") : 0);
                servicio.setImporteFijo(jo.has("importe_fijo") ? jo.getDouble("importe_fijo") : 0.0);
                servicio.setNotaTaxista(jo.has("nota_taxista") ? jo.getString("nota_taxista") : "");

                servicio.setVenta(jo.has("venta") ? jo.getDouble("venta") : 0.0);
                servicio.setCoste(jo.has("coste") ? jo.getDouble("coste") : 0.0);
                // The venta/coste prompt flag is true only when the entry carries both keys, even
                // if either value is 0.
                servicio.setPedirVentaCoste(jo.has("venta") && jo.has("coste"));
                // no_show and comision are false when absent and otherwise take the boolean sent.
                servicio.setNoShow(jo.has("no_show") && jo.getBoolean("no_show"));
                servicio.setServicioConComision(jo.has("comision") && jo.getBoolean("comision"));
                servicio.setMotivoAnulacion(jo.has("motivo_anulacion") ? jo.getString("motivo_anulacion") : "");
                servicio.setConductorPreasignado(jo.has("conductor_preasignado") ? jo.getString("conductor_preasignado") : "");
                servicios.add(servicio);
                Log.i("jpb", servicio.getIdServicio());
            } catch (Exception ex) {
                Log.e("jpb", "", ex);
            }
        }
        // Paging data is read only when "numero" is present, and then "from" and "to" are required
        // too. If either is missing, a JSONException leaves processData after the list has already
        // been filled.
        if (data.has("numero")) {
            totalServicios = data.getInt("numero");
            fromIndex = data.getInt("from");
            numero = data.getInt("to");
        }
    }

    public Map<String, Object> getMap() {
        Map<String, Object> r = new HashMap<>();
        r.put("servicios", servicios);
        // With no paging data and a requested numero of 0, three parsed services give numero 3,
        // the requested fromIndex as from, and to 2; an empty list gives to -1. If the request
        // numero was 20 and the server sent no paging data, "to" stays 20.
        r.put("numero", totalServicios == 0 ? servicios.size() : totalServicios);
        r.put("from", fromIndex);
        r.put("to", numero == 0 ? servicios.size() - 1 : numero);
        return r;
    }

    public boolean pararActualizacion() {
        return false;
    }

    public String getLastError() {
        switch (getError()) {
            case 1:
                return getString(R.string.error_al_solicitar_los_servicios);
            default:
                return super.getLastError();
        }
    }
}
