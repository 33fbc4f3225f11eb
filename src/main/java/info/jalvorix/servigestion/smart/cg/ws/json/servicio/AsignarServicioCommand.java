/*
 * Asks the server to assign an existing service to a driver of a given emisora at a given date.
 * The response body is ignored, so only the error code matters, and getLastError maps codes 1 to 6
 * to user messages.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.servicio;

import android.util.Log;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AsignarServicioCommand extends AbstractCommand {

    private String idServicio;
    private String emisoraTaxista;
    private String taxista;
    private String emisora;
    private Date fecha;

    public AsignarServicioCommand(String emisora, String idServicio, Date fecha, String emisoraTaxista, String taxista) {
        this.emisora = emisora;
        this.idServicio = idServicio;
        this.emisoraTaxista = emisoraTaxista;
        this.taxista = taxista;
        this.fecha = fecha;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("ws", "tse");
        // When no emisora is given, the one supplied by the base class is used instead.
        j.put("emisora", emisora == null ? getEmisora() : emisora);
        j.put("id_servicio", idServicio);
        j.put("emisora_taxista", emisoraTaxista);
        j.put("taxista", taxista);
        // The date is turned into text by the inherited dateToString, so its format is set in the
        // base class and shared with the other service commands.
        j.put("fecha", dateToString(fecha));
        Log.i("AsignarServicio", "P " + j);
        return j;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {

    }

    public boolean pararActualizacion() {
        return true;
    }

    public String getLastError() {
        switch (getError()) {
            case 1:
                return getString(R.string.error_no_encuentro_servicio);
            case 2:
                return getString(R.string.error_servicio_finalizado);
            case 3:
                return getString(R.string.error_no_existe_taxista);
            case 4:
                return getString(R.string.error_taxista_sin_vehiculo);
            case 5:
                return getString(R.string.error_taxista_sin_conductor_conectado);
            // Codes 5 and 6 both give the message about the driver having no connected conductor;
            // codes outside 1 to 6 use the base class text.
            case 6:
                return getString(R.string.error_taxista_sin_conductor_conectado);
            default:
                return super.getLastError();
        }
    }
}
