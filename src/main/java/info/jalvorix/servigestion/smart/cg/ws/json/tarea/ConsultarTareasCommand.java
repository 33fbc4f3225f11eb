/*
 * Requests one page of tasks, builds a Tarea for each valid entry and packs the page for the
 * caller. getParams sends the requested start and size. processData fills the list and, when the
 * response has paging data, overwrites fromIndex and numero with the returned range. getMap
 * reports that range, or falls back to counts from the list.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.tarea;

import android.util.Log;

import info.jalvorix.servigestion.smart.cg.entity.Tarea;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Página de tareas de la emisora; getMap da "tareas" y el total en "numero".
 */
public class ConsultarTareasCommand extends AbstractCommand {

    private List<Tarea> tareas = new ArrayList<>();
    private int fromIndex;
    private int numero;
    private int total;

    public ConsultarTareasCommand(int fromIndex, int numero) {
        this.fromIndex = fromIndex;
        this.numero = numero;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("ws", "cta");
        j.put("emisora", getEmisora());
        j.put("from_index", fromIndex);
        j.put("numero", numero);
        return j;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {
        // getJSONArray throws when "tareas" is absent, so the whole response fails instead of
        // giving an empty page.
        JSONArray arr = data.getJSONArray("tareas");
        // A malformed entry is logged and skipped.
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject jo = arr.getJSONObject(i);
                Tarea tarea = new Tarea();
                tarea.setIdTarea(jo.getString("id_tarea"));
                tarea.setFecha(parseString(jo.getString("fecha")));
                // The list groups tasks by day, so a task without a valid date is skipped.
                if (tarea.getFecha() == null)
                    throw new JSONException("fecha " + jo.getString("fecha"));
                // An absent descripcion becomes "" and an absent reserva becomes false; a reserva
                // value that cannot be read as a boolean throws and the entry is skipped.
                tarea.setDescripcion(jo.has("descripcion") ? jo.getString("descripcion") : "");
                tarea.setReserva(jo.has("reserva") && jo.getBoolean("reserva"));
                tareas.add(tarea);
            } catch (JSONException ex) {
                Log.e(getTag(), "", ex);
            }
        }
        // Once numero is present, from and to are required, since getInt throws. fromIndex and
        // numero are reused to hold the returned range.
        if (data.has("numero")) {
            total = data.getInt("numero");
            fromIndex = data.getInt("from");
            numero = data.getInt("to");
        }
    }

    public Map<String, Object> getMap() {
        Map<String, Object> r = new HashMap<>();
        r.put("tareas", tareas);
        // Without a total from the server, the counts come from the list. Built with (0, 0) and
        // given three tasks, getMap reports numero 3, from 0 and to 2. Built with (0, 20), it
        // reports to 20, because numero still holds the requested size.
        r.put("numero", total == 0 ? tareas.size() : total);
        r.put("from", fromIndex);
        r.put("to", numero == 0 ? tareas.size() - 1 : numero);
        return r;
    }
}
