/*
 * Requests a page of one vehicle's positions from a date, turns each entry into a Posicion and
 * packs the page for the caller. Paging works as in ConsultarTareasCommand: getParams sends the
 * requested start and size, processData may overwrite them with the returned range, and getMap
 * falls back to list counts when no total comes back.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.taxista;

import android.util.Log;

import info.jalvorix.servigestion.smart.cg.entity.Posicion;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Página de posiciones y eventos de un vehículo desde un día; sin taxista, las del propio
 * terminal. getMap da "posiciones" y el total en "numero", como ConsultarServiciosCommand.
 */
public class ConsultarPosicionesCommand extends AbstractCommand {

    private List<Posicion> posiciones = new ArrayList<>();
    private String emisora;
    private String taxista;
    private Date fecha;
    private int fromIndex;
    private int numero;
    private int total;

    public ConsultarPosicionesCommand(String emisora, String taxista, Date fecha, int fromIndex, int numero) {
        this.emisora = emisora;
        this.taxista = taxista;
        this.fecha = fecha;
        this.fromIndex = fromIndex;
        this.numero = numero;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("ws", "cpv");
        // A null emisora falls back to getEmisora(); a null taxista or fecha removes its key,
        // because org.json's put drops null values.
        j.put("emisora", emisora == null ? getEmisora() : emisora);
        j.put("taxista", taxista);
        j.put("fecha", dateToString(fecha));
        j.put("from_index", fromIndex);
        j.put("numero", numero);
        return j;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {
        JSONArray arr = data.getJSONArray("posiciones");
        // A malformed entry is logged and skipped.
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject jo = arr.getJSONObject(i);
                Posicion posicion = new Posicion();
                // tipo_posicion and fecha are required, since getInt and getString throw when
                // either is absent. Unlike the tasks command, the parsed date is not checked, so
                // the entry is kept whatever parseString returns.
                posicion.setTipoPosicion(jo.getInt("tipo_posicion"));
                posicion.setFecha(parseString(jo.getString("fecha")));
                // Absent text keys become "", which makes the mostrar* checks of Posicion return
                // false; absent coordinates become 0.0.
                posicion.setIdServicio(jo.has("id_servicio") ? jo.getString("id_servicio") : "");
                posicion.setParada(jo.has("parada") ? jo.getString("parada") : "");
                posicion.setRecogida(jo.has("recogida") ? jo.getString("recogida") : "");
                posicion.setDestino(jo.has("destino") ? jo.getString("destino") : "");
                posicion.setLatitud(jo.has("latitud") ? jo.getDouble("latitud") : 0.0);
                posicion.setLongitud(jo.has("longitud") ? jo.getDouble("longitud") : 0.0);
                posiciones.add(posicion);
            } catch (JSONException ex) {
                Log.e(getTag(), "", ex);
            }
        }
        // Once numero is present, from and to are required too, and fromIndex and numero then hold
        // the range the server returned.
        if (data.has("numero")) {
            total = data.getInt("numero");
            fromIndex = data.getInt("from");
            numero = data.getInt("to");
        }
    }

    public Map<String, Object> getMap() {
        Map<String, Object> r = new HashMap<>();
        r.put("posiciones", posiciones);
        // Built with (0, 0) and no numero in the response, five entries give numero 5, from 0 and
        // to 4; an empty page gives to -1.
        r.put("numero", total == 0 ? posiciones.size() : total);
        r.put("from", fromIndex);
        r.put("to", numero == 0 ? posiciones.size() - 1 : numero);
        return r;
    }
}
