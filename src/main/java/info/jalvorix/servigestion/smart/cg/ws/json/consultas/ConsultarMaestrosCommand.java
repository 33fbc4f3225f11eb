/*
 * Base for paged catalog queries. Subclasses supply the service code (getWs) and the response
 * array key (getIdArray). getParams sends valor, from_index and numero. processData turns each
 * array item into a codigo/descripcion map, and getItemsData returns those items with the paging
 * values.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConsultarMaestrosCommand extends AbstractCommand {
    private String value;
    private List<Map<String, String>> maestros = null;

    /**
     * Protected so subclasses can overwrite them in their own parsing; they begin as the requested
     * window and end as the server-reported one.
     */
    protected int fromIndex;
    protected int numero;
    protected int total;

    ConsultarMaestrosCommand(String valor, int fromIndex, int numero) {
        this.value = valor;
        this.fromIndex = fromIndex;
        this.numero = numero;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ws", getWs());
        jsonObject.put("valor", value);
        jsonObject.put("from_index", fromIndex);
        jsonObject.put("numero", numero);
        return jsonObject;
    }

    abstract String getWs();
    abstract String getIdArray();

    @Override
    protected void processData(JSONObject jsoItemsObject) throws JSONException {
        maestros = new ArrayList<>();
        for (int i=0; i<jsoItemsObject.getJSONArray(getIdArray()).length(); i++) {
            Map<String, String> maestro = new HashMap<>();
            JSONObject jsoItem = jsoItemsObject.getJSONArray(getIdArray()).getJSONObject(i);
            maestro.put("codigo", jsoItem.getString("codigo"));
            // descripcion prefers "nombre" and falls back to "descripcion"; an item with neither
            // throws JSONException.
            maestro.put("descripcion", jsoItem.has("nombre") ? jsoItem.getString("nombre") : jsoItem.getString("descripcion"));
            maestros.add(maestro);
        }
        // The response's "to" is stored in numero, so a reply with numero 57, from 20 and to 40
        // leaves total 57, fromIndex 20, numero 40.
        if (jsoItemsObject.has("numero")) {
            total = jsoItemsObject.getInt("numero");
            fromIndex = jsoItemsObject.getInt("from");
            numero = jsoItemsObject.getInt("to");
        }
    }

    public boolean pararActualizacion() {
        return false;
    }

    /**
     * Before processData runs, items is null, total is 0, and to/from echo the constructor
     * arguments.
     */
    public Map<String, Object> getItemsData() {
        Map<String, Object> data = new HashMap<>();
        data.put("to", numero);
        data.put("numero", total);
        data.put("from", fromIndex);
        data.put("items", this.maestros);
        return data;
    }

}
