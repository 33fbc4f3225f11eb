/*
 * Looks up a driver by code through the "ccd" call and builds a Conductor from the reply, adding a
 * fuller profile and requirement list when ampliado is set. processData and getLastError both
 * leave a Conductor in place, so getConductor returns null only before either has run. An unknown
 * code can arrive as an empty "codigo" in a successful reply or as error 1 or 99. In both cases
 * the result holds the requested code and the not-found message as its name.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComprobarConductorCommand extends AbstractCommand {

    private String codigoConductor;
    /**
     * Sent with every request and also decides whether processData reads the extended fields.
     */
    private boolean ampliado;
    private Conductor conductor = null;

    public ComprobarConductorCommand(String value, boolean ampliado) {
        this.codigoConductor = value;
        this.ampliado = ampliado;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("ws", "ccd");
        params.put("conductor", codigoConductor);
        // Sent as true or false, never omitted.
        params.put("ampliado", ampliado);
        return params;
    }

    @Override
    protected void processData(JSONObject returnObject) throws JSONException {
        conductor = new Conductor();

        // An empty "codigo" in an otherwise valid reply means the driver was not found. The key
        // itself must be present, or getString throws.
        if (!returnObject.getString("codigo").isEmpty()) {
            conductor.setCodigo(returnObject.getString("codigo"));
            conductor.setNombre(returnObject.getString("nombre"));
            conductor.setCodigoTaxista(returnObject.getString("taxista"));

            if (ampliado) {
                // In extended mode, nivel, email, telefono, licencia, vehiculo, estado and
                // descripcion are required. A missing "activo" counts as active and missing
                // "observaciones" becomes an empty string.
                conductor.setNivel(returnObject.getInt("nivel"));
                conductor.setEmail(returnObject.getString("email"));
                conductor.setTelefono(returnObject.getString("telefono"));
                conductor.setLicencia(returnObject.getInt("licencia"));
                conductor.setVehiculo(returnObject.getString("vehiculo"));
                conductor.setEstado(returnObject.getInt("estado"));
                conductor.setDescripcion(returnObject.getString("descripcion"));
                conductor.setActivo(!returnObject.has("activo") || returnObject.getBoolean("activo"));
                conductor.setObservaciones(returnObject.has("observaciones") ? returnObject.getString("observaciones") : "");
                // In extended mode the list is always set, empty when "requerimientos" is absent.
                // Its maps use the upper-case keys CODIGO and DESCRIPCION, unlike the JSON names.
                List<Map<String, String>> requerimientos = new ArrayList<Map<String, String>>();
                if (returnObject.has("requerimientos")) {
                    JSONArray requirimientos = returnObject.getJSONArray("requerimientos");
                    for (int i = 0; i < requirimientos.length(); i++) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("CODIGO", requirimientos.getJSONObject(i).getString("codigo"));
                        map.put("DESCRIPCION", requirimientos.getJSONObject(i).getString("descripcion"));
                        requerimientos.add(map);
                    }
                }
                conductor.setRequerimientos(requerimientos);
            }
        } else {
            conductor.setCodigo(codigoConductor);
            conductor.setNombre(getString(R.string.error_codigo_no_encontrado));
        }
    }

    public Conductor getConductor() {
        return conductor;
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
        // Replaces any Conductor built from an earlier reply.
        conductor = new Conductor();
        conductor.setCodigo(codigoConductor);
        conductor.setNombre(error);
        return error;
    }
}
