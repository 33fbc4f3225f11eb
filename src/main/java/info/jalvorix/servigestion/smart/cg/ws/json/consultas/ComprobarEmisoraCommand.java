/*
 * Looks up a station by code through the "cem" call and builds an Emisora with its code, name and
 * the requirements listed in the reply. getEmisoraEncontrada returns null until a reply or a
 * failure has been handled. After a failure it returns an Emisora with the requested code and the
 * error message as its name: the not-found message for errors 1 and 99, otherwise the inherited
 * one.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Emisora;
import info.jalvorix.servigestion.smart.cg.entity.Requerimiento;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComprobarEmisoraCommand extends AbstractCommand {

    private String value;
    private Emisora emisora = null;

    public ComprobarEmisoraCommand(String value) {
        this.value = value;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("ws", "cem");
        params.put("emisora", value);
        return params;
    }

    @Override
    protected void processData(JSONObject returnObject) throws JSONException {
        emisora = new Emisora();

        emisora.setCodigo(returnObject.getString("codigo"));
        emisora.setNombre(returnObject.getString("nombre"));

        // Without "requerimientos", no requirement is added.
        if (returnObject.has("requerimientos")) {
            JSONArray requerimientos = returnObject.getJSONArray("requerimientos");
            for (int i = 0; i < requerimientos.length(); i++) {
                Requerimiento requerimiento = new Requerimiento();
                // Each array entry must be a JSON object, which Requerimiento.set reads.
                // Requirements are added in reply order.
                requerimiento.set(requerimientos.getJSONObject(i));
                emisora.add(requerimiento);
            }
        }
    }

    public Emisora getEmisoraEncontrada() {
        return emisora;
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
        emisora = new Emisora();
        emisora.setCodigo(value);
        emisora.setNombre(error);
        return error;
    }
}
