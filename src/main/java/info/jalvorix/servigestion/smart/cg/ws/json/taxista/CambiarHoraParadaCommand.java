/*
 * Sends a new arrival time at the stand for one driver code and reads nothing back from the reply.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.taxista;

import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cambia la hora de llegada a la parada del taxista indicado. Sin hora, "fecha" no se envía.
 */
public class CambiarHoraParadaCommand extends AbstractCommand {

    /**
     * Both values are fixed at construction; a null taxista also leaves its key out of the
     * request.
     */
    private String taxista;
    private Date fecha;

    public CambiarHoraParadaCommand(String taxista, Date fecha) {
        this.taxista = taxista;
        this.fecha = fecha;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("ws", "chp");
        j.put("emisora", getEmisora());
        j.put("taxista", taxista);
        j.put("fecha", dateToString(fecha));
        return j;
    }

    /**
     * Nothing is read from data, so the command holds no result of its own.
     */
    @Override
    protected void processData(JSONObject data) throws JSONException {

    }
}
