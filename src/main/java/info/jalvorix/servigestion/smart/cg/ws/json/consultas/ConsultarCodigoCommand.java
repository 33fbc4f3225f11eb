/*
 * Sends a code to the "cco" service and keeps the name it returns. Error code 1 is reported as a
 * code-not-found message.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarCodigoCommand extends AbstractCommand {
    private String codigo;
    private String nombre;

    public ConsultarCodigoCommand(String codigo) {
        this.codigo = codigo;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ws", "cco");
        // The code goes under the key "taxista", and unlike the other queries no station is sent.
        jsonObject.put("taxista", this.codigo);

        return jsonObject;
    }

    @Override
    protected void processData(JSONObject jsoItemsObject) throws JSONException {
        // nombre stays null when the response has no name, so callers must handle null.
        if (jsoItemsObject.has("nombre")) {
            this.nombre = jsoItemsObject.getString("nombre");
        }
    }

    public String getNombre() {
        return nombre;
    }

    @Override
    public String getLastError() {
        // Error code 1 gets a specific message; every other code uses the inherited message.
        if (getError() == 1) {
            return getString(R.string.error_codigo_no_encontrado);
        } else {
            return super.getLastError();
        }
    }

    public boolean pararActualizacion() {
        return false;
    }
}
