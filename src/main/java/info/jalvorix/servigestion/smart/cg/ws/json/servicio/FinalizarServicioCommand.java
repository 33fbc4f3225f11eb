/*
 * Closes a service on the server, sending who drove it, optional client data, a note, and the
 * pricing. The pricing is either a single fare (carrera) or a separate sale and cost (venta,
 * coste). The two constructors decide which pricing fields are filled, getParams sends whichever
 * is non-null, and the reply is not read.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.servicio;

import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class FinalizarServicioCommand extends AbstractCommand {

    private String idServicio;
    private String rutaAbonado;
    private String referencia;
    private String nombre;
    private String taxista;
    private String nota;
    private Double venta = null;
    private Double coste = null;
    private Double carrera = null;
    private String emisora;

    /**
     * Sale-and-cost form: carrera stays null, so getParams sends venta and coste.
     */
    public FinalizarServicioCommand(String emisora, String idServicio, String taxista, String nombre, String referencia, String rutaAbonado, Double venta, Double coste, String nota) {
        this.emisora = emisora;
        this.idServicio = idServicio;
        this.rutaAbonado = rutaAbonado;
        this.nombre = nombre;
        this.referencia = referencia;
        this.nota = nota;
        this.venta = venta;
        this.coste = coste;
        this.taxista = taxista;
    }

    /**
     * Single-fare form: venta and coste stay null, and a null carrera passed here still leads
     * getParams into the venta/coste branch.
     */
    public FinalizarServicioCommand(String emisora, String idServicio, String taxista, String nombre, String referencia, String rutaAbonado, Double carrera, String nota) {
        this.emisora = emisora;
        this.idServicio = idServicio;
        this.rutaAbonado = rutaAbonado;
        this.nombre = nombre;
        this.referencia = referencia;
        this.nota = nota;
        this.carrera = carrera;
        this.taxista = taxista;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("ws", "fse");
        j.put("emisora", emisora == null ? getEmisora() : emisora);
        j.put("id_servicio", idServicio);
        if (taxista != null)
            j.put("taxista", taxista);
        // nombre, referencia and rutaAbonado are sent only when non-empty, whereas taxista is sent
        // whenever it is non-null, even as an empty string.
        if (nombre != null && !nombre.isEmpty())
            j.put("nombre", nombre);
        if (referencia != null && !referencia.isEmpty())
            j.put("referencia", referencia);
        if (rutaAbonado != null && !rutaAbonado.isEmpty())
            j.put("ruta_abonado", rutaAbonado);
        j.put("nota", nota);
        // A carrera of 15.0 sends only "carrera":15.0; otherwise a venta of 12.5 and a coste of
        // 10.0 send both keys. With org.json a null value passed to put removes the key rather
        // than storing null, so a null venta, coste or nota does not appear in the request.
        if (carrera != null)
            j.put("carrera", carrera);
        else {
            j.put("venta", venta);
            j.put("coste", coste);
        }
        return j;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {

    }

    public boolean pararActualizacion() {
        return true;
    }
}
