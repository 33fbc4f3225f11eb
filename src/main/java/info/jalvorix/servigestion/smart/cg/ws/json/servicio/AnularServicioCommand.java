/*
 * Sends a request to annul one service, identified by its id and a cancellation reason code, and
 * turns the server's error code into a readable message; the reply carries no data that is read.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.servicio;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class AnularServicioCommand extends AbstractCommand {

    private String idServicio;
    private String codigoMotivoAnulacion;
    private String emisora;

    public AnularServicioCommand(String emisora, String idServicio, String codigoMotivo) {
        this.emisora = emisora;
        this.idServicio = idServicio;
        this.codigoMotivoAnulacion = codigoMotivo;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("ws", "ase");
        // A null emisora given to the constructor falls back to the inherited getEmisora(), so
        // callers may leave it out.
        j.put("emisora", emisora == null ? getEmisora() : emisora);
        j.put("id_servicio", idServicio);
        j.put("codigo", codigoMotivoAnulacion);
        return j;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {

    }

    public boolean pararActualizacion() {
        return true;
    }

    public String getLastError() {
        // Error 1 gets its own message; every other code falls through to the base class text.
        switch (getError()) {
            case 1:
                return getString(R.string.error_no_encuentro_servicio);
            default:
                return super.getLastError();
        }
    }
}
