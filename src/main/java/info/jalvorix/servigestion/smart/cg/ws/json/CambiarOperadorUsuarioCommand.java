/*
 * Sends the given operator code to the server under service code "cop", building its own params
 * without the base credentials; the reply data is ignored, so only isOk and the error code report
 * the outcome.
 */
package info.jalvorix.servigestion.smart.cg.ws.json;

import org.json.JSONException;
import org.json.JSONObject;

public class CambiarOperadorUsuarioCommand extends AbstractCommand {

    private String codigo;

    public CambiarOperadorUsuarioCommand(String operador) {
        codigo = operador;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("ws", "cop");
        jsonParams.put("codigo", codigo);
        return jsonParams;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {

    }

}
