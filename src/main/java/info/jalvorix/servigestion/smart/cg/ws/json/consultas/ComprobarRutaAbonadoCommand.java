/*
 * Checks a subscriber route code for a station and subscriber, with an optional date and
 * requirement set, through the "cra" call. It fills a RutaAbonado with the description, amounts
 * and pickup and destination addresses from the reply. The constructor creates the RutaAbonado
 * with the requested code. As a result, getRutaAbonado never returns null, and getLastError writes
 * the error message into its description instead of replacing the object.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Requerimiento;
import info.jalvorix.servigestion.smart.cg.entity.RutaAbonado;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComprobarRutaAbonadoCommand extends AbstractCommand {

    private String codigoEmisora;
    private String codigoAbonado;
    private RutaAbonado rutaAbonado;
    private String codigo;
    private Date fecha;
    private List<Requerimiento> requerimientos;

    public ComprobarRutaAbonadoCommand(String codigoEmisora, String codigoAbonado, String codigo, Date fecha, List<Requerimiento> requerimientos) {
        this.codigoEmisora = codigoEmisora;
        this.codigoAbonado = codigoAbonado;
        this.codigo = codigo;
        this.fecha = fecha;
        this.requerimientos = requerimientos;
        this.rutaAbonado = new RutaAbonado();
        rutaAbonado.setCodigo(codigo);
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("ws", "cra");
        params.put("emisora", codigoEmisora);
        params.put("abonado", codigoAbonado);
        params.put("codigo", codigo);
        // A null date omits the "fecha" key; otherwise it is formatted by the inherited
        // dateToString.
        if (fecha != null)
            params.put("fecha", dateToString(fecha));
        // Only requirement codes are sent, in list order. A null list omits the key, while an
        // empty list sends an empty array; for example, two requirements send an array of their
        // two codes.
        if (requerimientos != null) {
            JSONArray requerimientosList = new JSONArray();
            for (Requerimiento requerimiento : requerimientos)
                requerimientosList.put(requerimiento.getCodigo());
            params.put("requerimientos", requerimientosList);
        }
        return params;
    }

    @Override
    protected void processData(JSONObject returnObject) throws JSONException {
        // The code returned by the server replaces the requested one. "codigo" and "descripcion"
        // are required, and each missing amount becomes 0.0.
        rutaAbonado.setCodigo(returnObject.getString("codigo"));
        rutaAbonado.setDescripcion(returnObject.getString("descripcion"));
        rutaAbonado.setImporteFijo(returnObject.has("importe_fijo") ? returnObject.getDouble("importe_fijo") : 0.0);
        rutaAbonado.setImporteMinimo(returnObject.has("importe_minimo") ? returnObject.getDouble("importe_minimo") : 0.0);
        rutaAbonado.setVenta(returnObject.has("venta") ? returnObject.getDouble("venta") : 0.0);
        rutaAbonado.setCoste(returnObject.has("coste") ? returnObject.getDouble("coste") : 0.0);
        rutaAbonado.setComision(returnObject.has("comision") ? returnObject.getDouble("comision") : 0.0);
        rutaAbonado.setImporteMinimo(returnObject.has("importe_minimo") ? returnObject.getDouble("importe_minimo") : 0.0);
        rutaAbonado.setImporteFijo(returnObject.has("importe_fijo") ? returnObject.getDouble("importe_fijo") : 0.0);
        // An address is set only when its key is present, otherwise it stays as the constructor
        // left it.
        if (returnObject.has("recogida"))
            rutaAbonado.setDireccionRecogida(AbstractDatosReservaCommand.loadDireccion(returnObject.getJSONObject("recogida")));
        if (returnObject.has("destino"))
            rutaAbonado.setDireccionDestino(AbstractDatosReservaCommand.loadDireccion(returnObject.getJSONObject("destino")));

    }

    public RutaAbonado getRutaAbonado()
    {
        return rutaAbonado;
    }

    public boolean pararActualizacion() {
        return false;
    }

    @Override
    public String getLastError() {
        String error;
        if (getError() == 1 || getError() == 99)
            error = getString(R.string.error_codigo_no_encontrado);
        else
            error = super.getLastError();
        // Keeps the current code and puts the error text in the description, the not-found message
        // for errors 1 and 99.
        rutaAbonado.setDescripcion(error);
        return error;
    }
}
