/*
 * Builds and parses a paged driver query against the "cds" service. Requests carry the station and
 * an expanded flag on top of the base paging parameters. In expanded mode processData builds
 * Conductor objects with their requirements; otherwise the base class builds plain
 * codigo/descripcion maps. getItemsData returns the matching list in the same map layout.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.entity.Conductor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarConductoresCommand extends ConsultarMaestrosCommand {
    /**
     * Null until an expanded processData call fills it.
     */
    private List<Conductor> conductores = null;
    private String emisora;
    private boolean ampliado;

    public ConsultarConductoresCommand(String emisora,
                                       String valor,
                                       int fromIndex,
                                       int numero,
                                       boolean ampliado) {
        super(valor, fromIndex, numero);
        this.emisora = emisora;
        this.ampliado = ampliado;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject jsonObject = super.getParams();
        // A null station falls back to getEmisora().
        jsonObject.put("emisora", emisora == null ? getEmisora() : emisora);
        jsonObject.put("ampliado", ampliado);

        return jsonObject;
    }

    @Override
    protected void processData(JSONObject jsoItemsObject) throws JSONException {
        if (ampliado) {
            conductores = new ArrayList<>();
            for (int i=0; i<jsoItemsObject.getJSONArray(getIdArray()).length(); i++) {
                Conductor conductor = new Conductor();
                JSONObject jsoItem = jsoItemsObject.getJSONArray(getIdArray()).getJSONObject(i);
                // codigo, nombre and taxista are required; getString throws when any is missing.
                conductor.setCodigo(jsoItem.getString("codigo"));
                conductor.setNombre(jsoItem.getString("nombre"));
                conductor.setCodigoTaxista(jsoItem.getString("taxista"));
                if (ampliado) {
                    // nivel, licencia and estado must be readable as ints, and email, telefono,
                    // vehiculo and descripcion as strings; a missing key throws and aborts the
                    // whole list.
                    conductor.setNivel(jsoItem.getInt("nivel"));
                    conductor.setEmail(jsoItem.getString("email"));
                    conductor.setTelefono(jsoItem.getString("telefono"));
                    conductor.setLicencia(jsoItem.getInt("licencia"));
                    conductor.setVehiculo(jsoItem.getString("vehiculo"));
                    conductor.setEstado(jsoItem.getInt("estado"));
                    conductor.setDescripcion(jsoItem.getString("descripcion"));
                    // activo defaults to true and observaciones to "" when the response omits
                    // them.
                    conductor.setActivo(!jsoItem.has("activo") || jsoItem.getBoolean("activo"));
                    conductor.setObservaciones(jsoItem.has("observaciones") ? jsoItem.getString("observaciones") : "");
                    // Requirements are always set, as an empty list when absent. Each entry uses
                    // the uppercase keys CODIGO and DESCRIPCION, unlike the lowercase keys of the
                    // base maps.
                    List<Map<String, String>> requerimientos = new ArrayList<>();
                    if (jsoItem.has("requerimientos")) {
                        JSONArray jsarRequerimientos = jsoItem.getJSONArray("requerimientos");
                        for (int j=0; j<jsarRequerimientos.length(); j++) {
                            Map<String, String> requerimiento = new HashMap<>();
                            requerimiento.put("CODIGO", jsarRequerimientos.getJSONObject(j).getString("codigo"));
                            requerimiento.put("DESCRIPCION", jsarRequerimientos.getJSONObject(j).getString("descripcion"));
                            requerimientos.add(requerimiento);
                        }
                    }
                    conductor.setRequerimientos(requerimientos);
                }
                conductores.add(conductor);
            }
            // The response's "to" overwrites numero and "numero" becomes total; all three keys
            // must be present once "numero" is.
            if (jsoItemsObject.has("numero")) {
                total = jsoItemsObject.getInt("numero");
                fromIndex = jsoItemsObject.getInt("from");
                numero = jsoItemsObject.getInt("to");
            }
        } else {
            super.processData(jsoItemsObject);
        }
    }

    @Override
    public Map<String, Object> getItemsData() {
        // Same key layout as the base result so callers can read both modes alike.
        if (ampliado) {
            Map<String, Object> data = new HashMap<>();
            data.put("to", numero);
            data.put("numero", total);
            data.put("from", fromIndex);
            data.put("items", this.conductores);
            return data;
        } else {
            return super.getItemsData();
        }
    }

    @Override
    String getIdArray() {
        return "conductores";
    }

    @Override
    String getWs() {
        return "cds";
    }
}
