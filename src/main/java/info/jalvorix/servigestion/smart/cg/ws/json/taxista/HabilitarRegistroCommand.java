/*
 * Asks the server to enable registration for one driver code and keeps no data from the reply.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.taxista;

import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Habilita el registro del taxista indicado; la respuesta no trae datos, sólo cuenta isOk.
 */
public class HabilitarRegistroCommand extends AbstractCommand {

    private String taxista;

    public HabilitarRegistroCommand(String taxista) {
        this.taxista = taxista;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("ws", "hre");
        j.put("emisora", getEmisora());
        // taxista is sent as given; a null value removes the key from the request.
        j.put("taxista", taxista);
        return j;
    }

    /**
     * Nothing is read from data, so the command holds no result of its own.
     */
    @Override
    protected void processData(JSONObject data) throws JSONException {

    }
}
