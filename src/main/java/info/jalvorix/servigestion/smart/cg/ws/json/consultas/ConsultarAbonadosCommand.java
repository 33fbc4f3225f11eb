/*
 * Builds and parses a paged subscriber query against the "cca" service. getParams adds the station
 * and the expanded flag to the base request. processData then either fills a list of Abonado
 * objects (expanded) or hands off to the base class's generic code/description parsing.
 * getItemsData returns whichever result matches, in the same map shape either way. The flag is
 * fixed at construction, so request, parsing and result always take the same branch. The paging
 * fields inherited from ConsultarMaestrosCommand start as the requested window and are overwritten
 * by the response.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.entity.Abonado;
import info.jalvorix.servigestion.smart.cg.entity.DatosEdicionReserva;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarAbonadosCommand extends ConsultarMaestrosCommand {
    /**
     * Stays null until processData runs in expanded mode, so an expanded getItemsData called
     * earlier returns null under "items".
     */
    private List<Abonado> abonados = null;
    /**
     * When null, the station from getEmisora() is sent instead, as getParams shows.
     */
    private String emisora;
    private boolean ampliado;

    public ConsultarAbonadosCommand(String emisora,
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
        jsonObject.put("emisora", emisora == null ? getEmisora() : emisora);
        jsonObject.put("ampliado", ampliado);
        return jsonObject;
    }

    @Override
    protected void processData(JSONObject jsoItemsObject) throws JSONException {
        // In non-expanded mode only the base class's codigo/descripcion maps are built and this
        // list stays null.
        if (ampliado) {
            abonados = new ArrayList<>();
            // The array is looked up by getIdArray() ("abonados") on every pass; if the key is
            // missing, getJSONArray throws JSONException and no list is kept.
            for (int i=0; i<jsoItemsObject.getJSONArray(getIdArray()).length(); i++) {
                Abonado abonado = new Abonado();
                JSONObject jsoItem = jsoItemsObject.getJSONArray(getIdArray()).getJSONObject(i);
                // codigo and nombre are required: getString throws when either key is absent.
                abonado.setCodigo(jsoItem.getString("codigo"));
                abonado.setNombre(jsoItem.getString("nombre"));
                if (ampliado) {
                    // email and telefono are required too. The optional fields below get defaults:
                    // tipo_abonado and comision become "", color_abonado becomes
                    // Abonado.COLOR_RED, credito is false when absent and activo is true when
                    // absent.
                    abonado.setEmail(jsoItem.getString("email"));
                    abonado.setTelefono(jsoItem.getString("telefono"));
                    abonado.setTipoAbonado(jsoItem.has("tipo_abonado") ?
                            jsoItem.getString("tipo_abonado") : "");
                    abonado.setComision(jsoItem.has("comision") ?
                            jsoItem.getString("comision") : "");
                    abonado.setColorTipoServicio(jsoItem.has("color_abonado") ?
                            jsoItem.getInt("color_abonado") : Abonado.COLOR_RED);
                    abonado.setCredito(jsoItem.has("credito") &&
                            jsoItem.getBoolean("credito"));
                    abonado.setActivo(!jsoItem.has("activo") ||
                            jsoItem.getBoolean("activo"));
                    // datos_edicion is read from the top-level response, not from the item. Each
                    // subscriber therefore gets its own DatosEdicionReserva with the same values,
                    // and none is set when the key is absent.
                    if (jsoItemsObject.has("datos_edicion")) {
                        JSONObject jsoDatosEdicionObject = jsoItemsObject.getJSONObject("datos_edicion");
                        DatosEdicionReserva datosEdicionReserva = new DatosEdicionReserva();
                        // Each missing solicitar_* key falls back to RESULT_NO_SOLICITAR;
                        // titulo_referencia falls back to "".
                        datosEdicionReserva.setSolicitarNombre(jsoDatosEdicionObject.has("solicitar_nombre") ? jsoDatosEdicionObject.getInt("solicitar_nombre") : RESULT_NO_SOLICITAR);
                        datosEdicionReserva.setSolicitarResponsable(jsoDatosEdicionObject.has("solicitar_responsable") ? jsoDatosEdicionObject.getInt("solicitar_responsable") : RESULT_NO_SOLICITAR);
                        datosEdicionReserva.setSolicitarCif(jsoDatosEdicionObject.has("solicitar_cif") ? jsoDatosEdicionObject.getInt("solicitar_cif") : RESULT_NO_SOLICITAR);
                        datosEdicionReserva.setSolicitarReferencia(jsoDatosEdicionObject.has("solicitar_referencia") ? jsoDatosEdicionObject.getInt("solicitar_referencia") : RESULT_NO_SOLICITAR);
                        datosEdicionReserva.setTituloReferencia(jsoDatosEdicionObject.has("titulo_referencia") ? jsoDatosEdicionObject.getString("titulo_referencia") : "");
                        datosEdicionReserva.setSolicitarHistorial(jsoDatosEdicionObject.has("solicitar_historial") ? jsoDatosEdicionObject.getInt("solicitar_historial") : RESULT_NO_SOLICITAR);
                        datosEdicionReserva.setSolicitarUsuarioAbonado(jsoDatosEdicionObject.has("solicitar_usuario_abonado") ? jsoDatosEdicionObject.getInt("solicitar_usuario_abonado") : RESULT_NO_SOLICITAR);
                        datosEdicionReserva.setSolicitarRutaAbonado(jsoDatosEdicionObject.has("solicitar_ruta_abonado") ? jsoDatosEdicionObject.getInt("solicitar_ruta_abonado") : RESULT_NO_SOLICITAR);
                        datosEdicionReserva.setSolicitarImportes(jsoDatosEdicionObject.has("solicitar_importes") ? jsoDatosEdicionObject.getInt("solicitar_importes") : RESULT_NO_SOLICITAR);
                        // The JSON key is solicitar_credito_contado even though the setter says
                        // CreditoCash.
                        datosEdicionReserva.setSolicitarCreditoCash(jsoDatosEdicionObject.has("solicitar_credito_contado") ? jsoDatosEdicionObject.getInt("solicitar_credito_contado") : RESULT_NO_SOLICITAR);
                        datosEdicionReserva.setSolicitarVentaCoste(jsoDatosEdicionObject.has("solicitar_venta_coste") ? jsoDatosEdicionObject.getInt("solicitar_venta_coste") : RESULT_NO_SOLICITAR);
                        datosEdicionReserva.setSolicitarComision(jsoDatosEdicionObject.has("solicitar_comision") ? jsoDatosEdicionObject.getInt("solicitar_comision") : RESULT_NO_SOLICITAR);
                        datosEdicionReserva.setSolicitarPrecioPresupuesto(jsoDatosEdicionObject.has("solicitar_precio_presupuesto") ? jsoDatosEdicionObject.getInt("solicitar_precio_presupuesto") : RESULT_NO_SOLICITAR);
                        abonado.setDatosEdicionReserva(datosEdicionReserva);
                    }
                }
                abonados.add(abonado);
            }
            // If "numero" is present, "from" and "to" must be too. The response's "to" lands in
            // numero, so for a reply with numero 57, from 0 and to 20 the fields become total 57,
            // fromIndex 0, numero 20.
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
        // Uses the same keys as the base map so callers read both modes alike; only the item type
        // differs.
        if (ampliado) {
            Map<String, Object> data = new HashMap<>();
            data.put("to", numero);
            data.put("numero", total);
            data.put("from", fromIndex);
            data.put("items", this.abonados);
            return data;
        } else {
            return super.getItemsData();
        }
    }

    @Override
    String getIdArray() {
        return "abonados";
    }

    @Override
    String getWs() {
        return "cca";
    }

}
