/*
 * Looks up a subscriber by code through the "cab" web-service call and turns the JSON reply into
 * an Abonado, plus an optional route, station and user name. getParams builds the request from the
 * code and two optional flags. processData fills the fields, and getDatosAbonado later packs them
 * into one map for the caller. On failure, getLastError replaces abonado with one that holds the
 * requested code and the error message as its name, so the map still carries a readable subscriber
 * entry.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Abonado;
import info.jalvorix.servigestion.smart.cg.entity.DatosEdicionReserva;
import info.jalvorix.servigestion.smart.cg.entity.Emisora;
import info.jalvorix.servigestion.smart.cg.entity.RutaAbonado;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComprobarAbonadoCommand extends AbstractCommand {

    /**
     * Subscriber code from the caller: sent as "abonado" and reused as the code of the Abonado
     * built by getLastError.
     */
    private String value;
    private Emisora emisora;
    /**
     * Null until processData or getLastError runs, so getDatosAbonado called earlier returns null
     * under "abonado".
     */
    private Abonado abonado = null;
    /**
     * Built only when the reply has "datos_edicion", and then also attached to abonado; otherwise
     * it stays null and setDatosEdicionReserva is not called.
     */
    private DatosEdicionReserva datosEdicionReserva = null;
    /**
     * Never attached to abonado, so callers reach the route only through the "rutaAbonado" key of
     * getDatosAbonado.
     */
    private RutaAbonado rutaAbonado = null;
    private String nombreUsuario = null;
    /**
     * Both flags default to false, which keeps the "ampliado" and "tarifas" keys out of the
     * request.
     */
    private boolean cargarDatosAmpliados = false;
    private boolean cargarTarifas = false;

    public ComprobarAbonadoCommand(String value) {
        this.value = value;
    }

    public ComprobarAbonadoCommand(String value, boolean cargarDatosAmpliados, boolean cargarTarifas) {
        this(value);
        this.cargarDatosAmpliados = cargarDatosAmpliados;
        this.cargarTarifas = cargarTarifas;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("ws", "cab");
        params.put("abonado", value);
        // A flag is only sent when true; false omits the key instead of sending false.
        if (cargarDatosAmpliados)
            params.put("ampliado", true);
        if (cargarTarifas)
            params.put("tarifas", true);
        return params;
    }


    @Override
    protected void processData(JSONObject returnObject) throws JSONException {
        // "codigo" and "nombre" are required, and org.json throws JSONException when either is
        // missing. The other fields fall back to defaults.
        abonado = new Abonado();
        abonado.setCodigo(returnObject.getString("codigo"));
        abonado.setNombre(returnObject.getString("nombre"));
        abonado.setTelefono(returnObject.has("telefono") ? returnObject.getString("telefono") : "");
        abonado.setEmail(returnObject.has("email") ? returnObject.getString("email") : "");
        // A missing "activo" counts as active, while a missing "credito" counts as no credit. For
        // example, {"codigo":"A1","nombre":"X"} yields activo true, credito false, empty telefono,
        // email, tipo and comision, and COLOR_RED.
        abonado.setActivo(!returnObject.has("activo") || returnObject.getBoolean("activo"));
        abonado.setTipoAbonado(returnObject.has("tipo_abonado") ? returnObject.getString("tipo_abonado") : "");
        abonado.setComision(returnObject.has("comision") ? returnObject.getString("comision") : "");
        abonado.setColorTipoServicio(returnObject.has("color_abonado") ? returnObject.getInt("color_abonado") : Abonado.COLOR_RED);
        abonado.setCredito(returnObject.has("credito") && returnObject.getBoolean("credito"));

        if (returnObject.has("datos_edicion")) {
            JSONObject datosEdicionData = returnObject.getJSONObject("datos_edicion");
            datosEdicionReserva = new DatosEdicionReserva();
            // Each missing "solicitar_*" key becomes RESULT_NO_SOLICITAR, and a missing
            // "titulo_referencia" becomes an empty string.
            datosEdicionReserva.setSolicitarNombre(datosEdicionData.has("solicitar_nombre") ? datosEdicionData.getInt("solicitar_nombre") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setSolicitarResponsable(datosEdicionData.has("solicitar_responsable") ? datosEdicionData.getInt("solicitar_responsable") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setSolicitarCif(datosEdicionData.has("solicitar_cif") ? datosEdicionData.getInt("solicitar_cif") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setSolicitarReferencia(datosEdicionData.has("solicitar_referencia") ? datosEdicionData.getInt("solicitar_referencia") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setTituloReferencia(datosEdicionData.has("titulo_referencia") ? datosEdicionData.getString("titulo_referencia") : "");
            datosEdicionReserva.setSolicitarHistorial(datosEdicionData.has("solicitar_historial") ? datosEdicionData.getInt("solicitar_historial") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setSolicitarUsuarioAbonado(datosEdicionData.has("solicitar_usuario_abonado") ? datosEdicionData.getInt("solicitar_usuario_abonado") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setSolicitarRutaAbonado(datosEdicionData.has("solicitar_ruta_abonado") ? datosEdicionData.getInt("solicitar_ruta_abonado") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setSolicitarImportes(datosEdicionData.has("solicitar_importes") ? datosEdicionData.getInt("solicitar_importes") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setSolicitarCreditoCash(datosEdicionData.has("solicitar_credito_contado") ? datosEdicionData.getInt("solicitar_credito_contado") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setSolicitarVentaCoste(datosEdicionData.has("solicitar_venta_coste") ? datosEdicionData.getInt("solicitar_venta_coste") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setSolicitarComision(datosEdicionData.has("solicitar_comision") ? datosEdicionData.getInt("solicitar_comision") : RESULT_NO_SOLICITAR);
            datosEdicionReserva.setSolicitarPrecioPresupuesto(datosEdicionData.has("solicitar_precio_presupuesto") ? datosEdicionData.getInt("solicitar_precio_presupuesto") : RESULT_NO_SOLICITAR);
            abonado.setDatosEdicionReserva(datosEdicionReserva);
        }
        if (returnObject.has("ruta_abonado")) {
            JSONObject rutaAbonadoData = returnObject.getJSONObject("ruta_abonado");
            rutaAbonado = new RutaAbonado();
            // Inside "ruta_abonado", "codigo" and "descripcion" are required, and each missing
            // amount becomes 0.0.
            rutaAbonado.setCodigo(rutaAbonadoData.getString("codigo"));
            rutaAbonado.setDescripcion(rutaAbonadoData.getString("descripcion"));
            rutaAbonado.setImporteFijo(rutaAbonadoData.has("importe_fijo") ? rutaAbonadoData.getDouble("importe_fijo") : 0.0);
            rutaAbonado.setImporteMinimo(rutaAbonadoData.has("importe_minimo") ? rutaAbonadoData.getDouble("importe_minimo") : 0.0);
            rutaAbonado.setVenta(rutaAbonadoData.has("venta") ? rutaAbonadoData.getDouble("venta") : 0.0);
            rutaAbonado.setCoste(rutaAbonadoData.has("coste") ? rutaAbonadoData.getDouble("coste") : 0.0);
            // Addresses are parsed only when present; an absent "recogida" or "destino" leaves
            // that address unset on the fresh RutaAbonado.
            if (rutaAbonadoData.has("recogida"))
                rutaAbonado.setDireccionRecogida(AbstractDatosReservaCommand.loadDireccion(rutaAbonadoData.getJSONObject("recogida")));
            if (rutaAbonadoData.has("destino"))
                rutaAbonado.setDireccionDestino(AbstractDatosReservaCommand.loadDireccion(rutaAbonadoData.getJSONObject("destino")));
        }
        if (returnObject.has("tarifas")) {
            JSONArray tarifasData = returnObject.getJSONArray("tarifas");
            List<Map<String, Object>> tarifas = new ArrayList<Map<String, Object>>();
            // Each tariff becomes a map keyed by the JSON names. "codigo", "descripcion",
            // "requerimiento", "venta" and "coste" are required, so one incomplete entry aborts
            // the whole parse with JSONException.
            for (int i = 0; i < tarifasData.length(); i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("codigo", tarifasData.getJSONObject(i).getString("codigo"));
                item.put("descripcion", tarifasData.getJSONObject(i).getString("descripcion"));
                item.put("requerimiento", tarifasData.getJSONObject(i).getString("requerimiento"));
                item.put("venta", tarifasData.getJSONObject(i).getDouble("venta"));
                item.put("coste", tarifasData.getJSONObject(i).getDouble("coste"));
                // Only "comision" is optional per tariff, defaulting to 0.0.
                item.put("comision", tarifasData.getJSONObject(i).has("comision") ? tarifasData.getJSONObject(i).getDouble("comision") : 0.0);
                tarifas.add(item);
            }
            abonado.setTarifas(tarifas);
        }
        if (returnObject.has("emisora")) {
            emisora = new Emisora();
            // The station object is handed to Emisora.set in its string form instead of being read
            // field by field.
            emisora.set(returnObject.getJSONObject("emisora").toString());
        }
        // Assigned on every reply, so a reply without "nombre_usuario_abonado" resets the name to
        // null.
        nombreUsuario = returnObject.has("nombre_usuario_abonado") ? returnObject.getString("nombre_usuario_abonado") : null;

    }

    /**
     * "abonado", "rutaAbonado" and "nombre_usuario" are always put, possibly as null. "emisora" is
     * present only when the reply carried a station.
     */
    public Map<String, Object> getDatosAbonado() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("abonado", abonado);
        map.put("rutaAbonado", rutaAbonado);
        map.put("nombre_usuario", nombreUsuario);
        if (emisora != null)
            map.put("emisora", emisora);

        return map;
    }

    /**
     * Always returns false.
     */
    public boolean pararActualizacion() {
        return false;
    }

    @Override
    public String getLastError() {
        String error;
        // Error codes 1 and 99 map to the not-found message; any other code keeps the message from
        // AbstractCommand.
        if (getError() == 1 || getError() == 99)
            error = getString(R.string.error_codigo_no_encontrado);
        else
            error = super.getLastError();
        // Replaces abonado on each call, while rutaAbonado, emisora and nombreUsuario keep
        // whatever an earlier reply set.
        abonado = new Abonado();
        abonado.setCodigo(value);
        abonado.setNombre(error);
        return error;
    }
}
