/*
 * Requests settlement totals from the "cli" service for a date range, optionally filtered by
 * driver and subscriber. The twelve totals are copied into a map. The station always comes from
 * getEmisora().
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarLiquidacionesCommand extends AbstractCommand {
    private String conductor;
    private Date from, to;
    private String abonado;
    private Map<String, Object> map;

    public ConsultarLiquidacionesCommand(String conductor, String abonado, Date from, Date to) {
        this.abonado = abonado;
        this.conductor = conductor;
        this.from = from;
        this.to = to;
    }

    /**
     * With no filters, neither conductor nor abonado is put in the request.
     */
    public ConsultarLiquidacionesCommand(Date from, Date to) {
        this(null, null, from, to);
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ws", "cli");
        jsonObject.put("emisora", getEmisora());
        // Null filters are left out of the request rather than sent as null values.
        if (this.conductor != null) {
            jsonObject.put("conductor", this.conductor);
        }
        if (this.abonado != null) {
            jsonObject.put("abonado", this.abonado);
        }
        jsonObject.put("from", dateToString(from));
        jsonObject.put("to", dateToString(to));
        return jsonObject;
    }

    @Override
    protected void processData(JSONObject jsoItemsObject) throws JSONException {
        // A fresh map replaces any earlier one, and getMap returns null until processData runs.
        // All twelve keys are required; total_servicios is stored as an Integer and the rest as
        // Strings, so callers must cast to match.
        map = new HashMap<>();
        map.put("total_servicios_realizados", jsoItemsObject.getString("total_servicios_realizados"));
        map.put("total_servicios_anulados", jsoItemsObject.getString("total_servicios_anulados"));
        map.put("total_servicios", jsoItemsObject.getInt("total_servicios"));
        map.put("total_ventas", jsoItemsObject.getString("total_ventas"));
        map.put("total_costes", jsoItemsObject.getString("total_costes"));
        map.put("total_comisiones", jsoItemsObject.getString("total_comisiones"));
        map.put("total_gastos_gestion", jsoItemsObject.getString("total_gastos_gestion"));
        map.put("total_credito", jsoItemsObject.getString("total_credito"));
        map.put("total_cash", jsoItemsObject.getString("total_cash"));
        map.put("total_cash_abonado", jsoItemsObject.getString("total_cash_abonado"));
        map.put("total_pendiente", jsoItemsObject.getString("total_pendiente"));
        map.put("total_beneficio", jsoItemsObject.getString("total_beneficio"));
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public boolean pararActualizacion() {
        return false;
    }

    @Override
    public String getLastError() {
        // Error code 1 maps to the settlements error message.
        if (getError() == 1) {
            return getString(R.string.error_al_solicitar_las_liquidaciones);
        } else {
            return super.getLastError();
        }
    }

}
