/*
 * Requests a station's statistics for one date from the "cie" service. The reply is parsed into
 * per-shift counters and a list of calls. Shift entries are matched by description through
 * findTurno, so a description already in turnos reuses its Turno instead of adding a new one. Both
 * lists are created with the instance and only appended to, so calling processData again on the
 * same object adds to earlier results.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Llamada;
import info.jalvorix.servigestion.smart.cg.entity.Turno;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarInformacionEmisoraCommand extends AbstractCommand {
    /**
     * Package-private and never replaced, so the list returned by getTurnos is the same object
     * that processData fills.
     */
    List<Turno> turnos = new ArrayList<>();
    List<Llamada> llamadas = new ArrayList<>();
    private String emisora;
    private Date fecha;

    public ConsultarInformacionEmisoraCommand(String emisora, Date fecha) {
        this.emisora = emisora;
        this.fecha = fecha;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ws", "cie");
        // The date is formatted by the inherited dateToString; a null station falls back to
        // getEmisora().
        jsonObject.put("fecha", dateToString(this.fecha));
        jsonObject.put("emisora", emisora == null ? getEmisora() : emisora);

        return jsonObject;
    }

    @Override
    protected void processData(JSONObject jsoItemsObject) throws JSONException {
        // "turnos" is a JSON object keyed by shift description, not an array.
        if (jsoItemsObject.has("turnos")) {
            JSONObject jsoTurnos = jsoItemsObject.getJSONObject("turnos");
            Iterator<String> iterKey = jsoTurnos.keys();
            while (iterKey.hasNext()) {
                String description = iterKey.next();
                Turno turno = findTurno(description);
                JSONObject jsoTurno = jsoTurnos.getJSONObject(description);
                // All five counters are required ints for every shift and are passed to the
                // Turno's add methods.
                turno.addNumeroServicios(jsoTurno.getInt("servicios_realizados"));
                turno.addNumeroServiciosAnulados(jsoTurno.getInt("servicios_anulados"));
                turno.addNumeroReservas(jsoTurno.getInt("reservas"));
                turno.addNumeroLlamadas(jsoTurno.getInt("llamadas"));
                turno.addNumeroLlamadasPerdidas(jsoTurno.getInt("llamadas_perdidas"));
            }
        }

        if (jsoItemsObject.has("llamadas")) {
            JSONArray jsaLlamadas = jsoItemsObject.getJSONArray("llamadas");
            for (int i=0; i<jsaLlamadas.length(); i++) {
                JSONObject jsoLlamada = jsaLlamadas.getJSONObject(i);
                Llamada llamada = new Llamada();
                llamada.setEstado(jsoLlamada.getInt("estado"));
                // Only extension is optional (default ""); estado, fecha, linea, remitente and
                // tiempo are required, and fecha is parsed with the inherited parseString.
                llamada.setExtension(jsoLlamada.has("extension") ? jsoLlamada.getString("extension") : "");
                llamada.setFecha(parseString(jsoLlamada.getString("fecha")));
                llamada.setLinea(jsoLlamada.getString("linea"));
                llamada.setRemitente(jsoLlamada.getString("remitente"));
                llamada.setTiempo(jsoLlamada.getInt("tiempo"));
                llamadas.add(llamada);
            }
        }
    }

    public List<Turno> getTurnos() {
        return turnos;
    }

    public List<Llamada> getLlamadas() {
        return llamadas;
    }

    @Override
    public String getLastError() {
        // Error code 1 maps to the station-information error message.
        if (getError() == 1) {
            return getString(R.string.error_al_solicitar_la_informacion_emisora);
        } else {
            return super.getLastError();
        }
    }

    /**
     * Linear search by exact description match that stops at the first hit. On a miss it creates a
     * Turno with that description and appends it, so looking up "Noche" twice returns the same
     * object.
     */
    private Turno findTurno(String description) {
        Iterator<Turno> iterTurnos = turnos.iterator();
        Turno turnoFinded = null;
        while (turnoFinded == null && iterTurnos.hasNext()) {
            Turno turno = iterTurnos.next();
            if (turno.getDescripcion().equals(description)) {
                turnoFinded = turno;
            }
        }
        if (turnoFinded == null) {
            turnoFinded = new Turno();
            turnoFinded.setDescripcion(description);
            turnos.add(turnoFinded);
        }
        return turnoFinded;
    }

    public boolean pararActualizacion() {
        return false;
    }

}
