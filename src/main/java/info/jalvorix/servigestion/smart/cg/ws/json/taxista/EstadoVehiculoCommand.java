package info.jalvorix.servigestion.smart.cg.ws.json.taxista;

import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Estado y posición del vehículo: el del propio terminal, o el del taxista indicado. Con idioma
 * envía además el idioma al servidor. El error -5 (debe autenticarse de nuevo) lo trata
 * BusinessBroker.
 */
public class EstadoVehiculoCommand extends AbstractCommand {

    private String idioma;
    private String taxista;
    private String informacion;
    private double latitud;
    private double longitud;
    /**
     * Disconnected until a reply sets it, and also when the reply has no "estado".
     */
    private int estado = ESTADO_DESCONECTADO;

    public EstadoVehiculoCommand(String idioma, String taxista) {
        this.idioma = idioma;
        this.taxista = taxista;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Null values leave the key out.
        JSONObject j = new JSONObject();
        j.put("ws", "eve");
        j.put("emisora", getEmisora());
        j.put("idioma", idioma);
        j.put("taxista", taxista);
        return j;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {
        // informacion is null before any reply, and "" when the reply lacks it.
        informacion = data.has("informacion") ? data.getString("informacion") : "";
        // Missing coordinates become 0.0. The getters box the primitives, so they never return
        // null.
        latitud = data.has("latitud") ? data.getDouble("latitud") : 0.0;
        longitud = data.has("longitud") ? data.getDouble("longitud") : 0.0;
        estado = data.has("estado") ? data.getInt("estado") : ESTADO_DESCONECTADO;
    }

    public String getInformacion() {
        return informacion;
    }

    public Double getLatitud() {
        return latitud;
    }

    public Double getLongitud() {
        return longitud;
    }

    public int getEstado() {
        return estado;
    }
}
