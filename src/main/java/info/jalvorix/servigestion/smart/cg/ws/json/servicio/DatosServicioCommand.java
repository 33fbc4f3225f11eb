/*
 * Requests the stored details of one service and collects them into a map: the list of route
 * points, plus pickup and destination descriptions with their coordinates. getMap returns that
 * same map, which is empty until processData has run.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.servicio;

import com.google.android.gms.maps.model.LatLng;

import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatosServicioCommand extends AbstractCommand {

    private String idServicio;
    private String emisora;
    /**
     * Holds "puntos", always set by processData, and "recogida" and "destino" only when the
     * response contains them. Each point map holds descripcion, latitud and longitud, and recogida
     * also holds piso_puerta.
     */
    private Map<String, Object> map = new HashMap<>();

    public DatosServicioCommand(String emisora, String idServicio) {
        this.emisora = emisora;
        this.idServicio = idServicio;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("ws", "dse");
        j.put("emisora", emisora == null ? getEmisora() : emisora);
        j.put("id_servicio", idServicio);
        return j;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {
        List<LatLng> puntos = new ArrayList<>();
        // Each point arrives as a two-element array read as latitude, then longitude; with no
        // "puntos" key an empty list is still stored.
        if (data.has("puntos")) {
            JSONArray arrPuntos = data.getJSONArray("puntos");
            for (int i = 0; i < arrPuntos.length(); i++) {
                JSONArray punto = arrPuntos.getJSONArray(i);
                puntos.add(new LatLng(punto.getDouble(0), punto.getDouble(1)));
            }
        }
        map.put("puntos", puntos);
        if (data.has("recogida")) {
            // In recogida every field is required, so a missing one throws; in destino only
            // descripcion is optional and becomes an empty string.
            JSONObject jo = data.getJSONObject("recogida");
            Map<String, Object> pto = new HashMap<>();
            pto.put("descripcion", jo.getString("descripcion"));
            pto.put("piso_puerta", jo.getString("piso_puerta"));
            pto.put("latitud", jo.getDouble("latitud"));
            pto.put("longitud", jo.getDouble("longitud"));
            map.put("recogida", pto);
        }
        if (data.has("destino")) {
            JSONObject jo = data.getJSONObject("destino");
            Map<String, Object> pto = new HashMap<>();
            pto.put("descripcion", jo.has("descripcion") ? jo.getString("descripcion") : "");
            pto.put("latitud", jo.getDouble("latitud"));
            pto.put("longitud", jo.getDouble("longitud"));
            map.put("destino", pto);
        }
    }

    public Map<String, Object> getMap() {
        return map;
    }


    public boolean pararActualizacion() {
        return true;
    }
}
