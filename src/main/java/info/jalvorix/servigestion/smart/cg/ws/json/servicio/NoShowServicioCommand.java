/*
 * Reports a client no-show for a service, sending either a single fare (carrera) or a sale and
 * cost (venta, coste), plus a note; the reply is not read.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.servicio;

import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class NoShowServicioCommand extends AbstractCommand {

    private String idServicio;
    private String nota;
    private Double venta = null;
    private Double coste = null;
    private Double carrera = null;
    private String emisora;

    public NoShowServicioCommand(String emisora, String idServicio, Double venta, Double coste, String nota) {
        this.emisora = emisora;
        this.idServicio = idServicio;
        this.venta = venta;
        this.coste = coste;
        this.nota = nota;
    }

    /**
     * Single-fare form; venta and coste stay null, while the other constructor leaves carrera
     * null.
     */
    public NoShowServicioCommand(String emisora, String idServicio, Double carrera, String nota) {
        this.emisora = emisora;
        this.idServicio = idServicio;
        this.carrera = carrera;
        this.nota = nota;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("ws", "nss");
        j.put("emisora", emisora == null ? getEmisora() : emisora);
        j.put("id_servicio", idServicio);
        // A non-null carrera takes precedence, and venta and coste are sent only when it is null.
        // Null values passed to put leave the key out of the request.
        if (carrera != null)
            j.put("carrera", carrera);
        else {
            j.put("venta", venta);
            j.put("coste", coste);
        }
        j.put("nota", nota);
        return j;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {

    }

    public boolean pararActualizacion() {
        return true;
    }
}
