/*
 * Holds a driver record and converts it to and from a JSONObject with upper-case keys:
 * toJSONObject writes them and set reads them back. It also builds two android.os.Bundle forms
 * from the record. The is* queries compare the estado integer against Taxi's state constants.
 * requerimientos is a list of maps, each keyed by CODIGO and DESCRIPCION. set overwrites every
 * scalar field and replaces the requirement list, so a loaded instance keeps nothing from its
 * earlier state.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conductor {

    /**
     * CODIGO, NOMBRE and DESCRIPCION are public, and CODIGO and DESCRIPCION are also the keys
     * inside each requirement map built by set and read by toJSONObject and getRequerimientosText.
     */
    public static final String CODIGO = "CODIGO";
    public static final String NOMBRE = "NOMBRE";
    private static final String TAXISTA = "TAXISTA";
    public static final String DESCRIPCION = "DESCRIPCION";
    private static final String TELEFONO = "TELEFONO";
    private static final String EMAIL = "EMAIL";
    private static final String NIVEL = "NIVEL";
    private static final String ESTADO = "ESTADO";
    private static final String LICENCIA = "LICENCIA";
    private static final String VEHICULO = "VEHICULO";
    /**
     * The activo flag travels under this key: toJSONObject writes isActivo() here and set reads it
     * back into setActivo.
     */
    private static final String EN_ESTADO_BAJA = "EN_ESTADO_BAJA";
    private static final String OBSERVACIONES = "OBSERVACIONES";
    private static final String REQUERIMIENTOS = "REQUERIMIENTOS";

    public static final String JSON = "JSON";

    private String codigo;
    private String nombre;
    private String descripcion;
    private String codigoTaxista;
    private String telefono;
    private String email;
    private int nivel;
    private int licencia;
    private String vehiculo;
    private String observaciones;
    /**
     * A new instance starts in the disconnected state, but set falls back to 0 rather than this
     * value when ESTADO is absent from the JSON.
     */
    private int estado = Taxi.ESTADO_DESCONECTADO;
    private boolean activo = false;

    /**
     * Null until set or setRequerimientos runs; set always installs a new list, which is empty
     * when the JSON has no requirements.
     */
    private List<Map<String, String>> requerimientos;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getCodigoTaxista() {
        return codigoTaxista;
    }

    public void setCodigoTaxista(String codigoTaxista) {
        this.codigoTaxista = codigoTaxista;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Private; within this class only toJSONObject reads nivel.
     */
    private int getNivel() {
        return nivel;
    }

    public void setNivel(int nivel) {
        this.nivel = nivel;
    }

    public int getLicencia() {
        return licencia;
    }

    public void setLicencia(int licencia) {
        this.licencia = licencia;
    }

    public String getVehiculo() {
        return vehiculo;
    }

    public void setVehiculo(String vehiculo) {
        this.vehiculo = vehiculo;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public List<Map<String, String>> getRequerimientos() {
        return requerimientos;
    }

    public void setRequerimientos(List<Map<String, String>> requerimientos) {
        this.requerimientos = requerimientos;
    }

    /**
     * Builds one "- " line per requirement, joined by newlines with no trailing newline:
     * descriptions "A" and "B" give "- A\n- B". A null or empty list gives "", and a map without
     * DESCRIPCION contributes "- null" because StringBuilder appends a null String as text.
     */
    public String getRequerimientosText() {
        StringBuilder sbRequerimientos = new StringBuilder();
        if (getRequerimientos() != null) {
            for (Map<String, String> requerimiento : getRequerimientos()) {
                // The separator goes before every entry except the first, so no newline is left at
                // the end.
                if (sbRequerimientos.length() > 0)
                    sbRequerimientos.append('\n');
                sbRequerimientos.append("- ");
                sbRequerimientos.append(requerimiento.get(DESCRIPCION));
            }
        }
        return sbRequerimientos.toString();
    }

    /**
     * org.json drops a key whose value is put as null, so null string fields are left out of the
     * result. REQUERIMIENTOS is always present, as an empty array when the list is null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(CODIGO, getCodigo());
        jsonObject.put(NOMBRE, getNombre());
        jsonObject.put(TAXISTA, getCodigoTaxista());
        jsonObject.put(DESCRIPCION, getDescripcion());
        jsonObject.put(TELEFONO, getTelefono());
        jsonObject.put(EMAIL, getEmail());
        jsonObject.put(NIVEL, getNivel());
        jsonObject.put(ESTADO, getEstado());
        jsonObject.put(LICENCIA, getLicencia());
        jsonObject.put(VEHICULO, getVehiculo());
        jsonObject.put(EN_ESTADO_BAJA, isActivo());
        jsonObject.put(OBSERVACIONES, getObservaciones());
        JSONArray jsonRequerimientos = new JSONArray();
        if (getRequerimientos() != null) {
            for (Map<String, String> requerimiento : getRequerimientos()) {
                JSONObject jsonObjectRequerimiento = new JSONObject();
                jsonObjectRequerimiento.put(CODIGO, requerimiento.get(CODIGO));
                jsonObjectRequerimiento.put(DESCRIPCION, requerimiento.get(DESCRIPCION));
                jsonRequerimientos.put(jsonObjectRequerimiento);
            }
        }
        jsonObject.put(REQUERIMIENTOS, jsonRequerimientos);
        return jsonObject;
    }

    /**
     * A null string leaves the object unchanged instead of throwing.
     */
    public void set(String json) throws JSONException {
        if (json != null) {
            set(new JSONObject(json));
        }
    }

    /**
     * CODIGO, NOMBRE and TAXISTA are required, and getString throws JSONException when one is
     * missing, with the fields set before it already overwritten. Optional strings fall back to
     * "", numbers to 0 and the boolean to false.
     */
    public void set(JSONObject jsonObject) throws JSONException {
        setCodigo(jsonObject.getString(CODIGO));
        setNombre(jsonObject.getString(NOMBRE));
        setCodigoTaxista(jsonObject.getString(TAXISTA));
        setDescripcion(jsonObject.has(DESCRIPCION) ? jsonObject.getString(DESCRIPCION) : "");
        setTelefono(jsonObject.has(TELEFONO) ? jsonObject.getString(TELEFONO) : "");
        setEmail(jsonObject.has(EMAIL) ? jsonObject.getString(EMAIL) : "");
        setNivel(jsonObject.has(NIVEL) ? jsonObject.getInt(NIVEL) : 0);
        setLicencia(jsonObject.has(LICENCIA) ? jsonObject.getInt(LICENCIA) : 0);
        setEstado(jsonObject.has(ESTADO) ? jsonObject.getInt(ESTADO) : 0);
        setVehiculo(jsonObject.has(VEHICULO) ? jsonObject.getString(VEHICULO) : "");
        setActivo(jsonObject.has(EN_ESTADO_BAJA) && jsonObject.getBoolean(EN_ESTADO_BAJA));
        setObservaciones(jsonObject.has(OBSERVACIONES) ? jsonObject.getString(OBSERVACIONES) : "");
        List<Map<String, String>> listaRequerimientos = new ArrayList<Map<String, String>>();
        // Each element must carry both CODIGO and DESCRIPCION, or getString throws. The old
        // requirement list then survives, because the new list is only installed after the loop.
        if (jsonObject.has(REQUERIMIENTOS)) {
            JSONArray jsonArrayRequerimientos = jsonObject.getJSONArray(REQUERIMIENTOS);
            for (int i = 0; i < jsonArrayRequerimientos.length(); i++) {
                Map<String, String> requerimiento = new HashMap<String, String>();
                requerimiento.put(CODIGO, jsonArrayRequerimientos.getJSONObject(i).getString(CODIGO));
                requerimiento.put(DESCRIPCION, jsonArrayRequerimientos.getJSONObject(i).getString(DESCRIPCION));
                listaRequerimientos.add(requerimiento);
            }
        }
        setRequerimientos(listaRequerimientos);
    }

    /**
     * Carries only the code and the name, under CODIGO_CONDUCTOR and DESCRIPCION_TAXISTA, not the
     * full JSON.
     */
    public Bundle getTaxistaBundle() {
        Bundle result = new Bundle();
        result.putString("CODIGO_CONDUCTOR", getCodigo());
        result.putString("DESCRIPCION_TAXISTA", getNombre());
        return result;
    }

    /**
     * Wraps the full JSON text under the JSON key. If serialization throws, the error is logged
     * and an empty Bundle is returned, so a reader must handle a missing JSON entry.
     */
    public Bundle getConductorBundle() {
        Bundle result = new Bundle();
        try {
            result.putString(JSON, toJSONObject().toString());
        } catch (JSONException error) {
            Log.e("Conductor", "ConductorBundle", error);
        }
        return result;
    }

    public boolean isLibre() {
        return estado == Taxi.ESTADO_LIBRE;
    }

    public boolean isDespachado() {
        return estado == Taxi.ESTADO_DESPACHADO;
    }

    public boolean isOcupado() {
        return estado == Taxi.ESTADO_OCUPADO;
    }

    public boolean isEnParada() {
        return estado == Taxi.ESTADO_EN_PARADA;
    }

    public boolean isSancionado() {
        return estado == Taxi.ESTADO_SANCIONADO;
    }

    public boolean isFueraDeServicio() {
        return estado == Taxi.ESTADO_FUERA_SERVICIO;
    }

    /**
     * Groups three Taxi states under disconnected, the unknown and no-connection states among
     * them; a fresh instance satisfies this test.
     */
    public boolean isDesconectado() {
        return estado == Taxi.ESTADO_DESCONECTADO || estado == Taxi.ESTADO_DESCONOCIDO || estado == Taxi.ESTADO_SIN_CONEXION;
    }
}
