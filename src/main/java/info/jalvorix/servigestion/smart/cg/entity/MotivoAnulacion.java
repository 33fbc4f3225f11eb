/*
 * Holds a code, a description and an anulacionDirecta flag, converted to JSON by toJSONObject and
 * read back from a JSON string by set.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class MotivoAnulacion {

    private static final String CODIGO = "CODIGO";
    private static final String DESCRIPCION = "DESCRIPCION";
    private static final String ANULACION_DIRECTA = "ANULACION_DIRECTA";

    private String codigo;
    private String descripcion;
    /**
     * Boxed and null until assigned. isAnulacionDirecta unboxes it, so calling that method or
     * toJSONObject before a setter or set throws NullPointerException.
     */
    private Boolean anulacionDirecta;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public boolean isAnulacionDirecta() {
        return anulacionDirecta;
    }

    public void setAnulacionDirecta(boolean anulacionDirecta) {
        this.anulacionDirecta = anulacionDirecta;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(CODIGO, getCodigo());
        jsonObject.put(DESCRIPCION, getDescripcion());
        jsonObject.put(ANULACION_DIRECTA, isAnulacionDirecta());
        return jsonObject;
    }

    public void set(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        setCodigo(jsonObject.getString(CODIGO));
        setDescripcion(jsonObject.getString(DESCRIPCION));
        // A missing ANULACION_DIRECTA reads as false, which also fills the boxed field so later
        // reads cannot hit null. CODIGO and DESCRIPCION are required, and getString throws
        // JSONException when either is absent.
        setAnulacionDirecta(jsonObject.has(ANULACION_DIRECTA) && jsonObject.getBoolean(ANULACION_DIRECTA));
    }
}
