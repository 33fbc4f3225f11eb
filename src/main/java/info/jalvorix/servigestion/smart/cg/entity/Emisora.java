/*
 * Holds a record with code, name, phone, email and a list of Requerimiento objects. toJSONObject
 * converts it to JSON with lower-case keys, set reads it back from a JSON string, and getBundle
 * wraps that JSON text in a Bundle. add creates the list on first use, and setSolicitado marks an
 * entry found by its code.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Emisora {

    private static final String CODIGO = "codigo";
    private static final String NOMBRE = "nombre";
    private static final String TELEFONO = "telefono";
    private static final String EMAIL = "email";

    private static final String REQUERIMIENTOS = "requerimientos";

    public static final String JSON = "JSON";

    private String codigo;
    private String nombre;
    private String telefono;
    private String email;

    private List<Requerimiento> requerimientos;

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

    public String getTelefono() {
        // Null reads as "", so toJSONObject always writes TELEFONO and EMAIL, and set's getString
        // finds both keys.
        return telefono == null ? "" : telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<Requerimiento> getRequerimientos() {
        return requerimientos;
    }

    public void setRequerimientos(List<Requerimiento> requerimientos) {
        this.requerimientos = requerimientos;
    }

    /**
     * Creates the list lazily, so add works on a fresh instance, while getRequerimientos returns
     * null until the first add or set.
     */
    public void add(Requerimiento requerimiento) {
        if (requerimientos == null) {
            requerimientos = new ArrayList<Requerimiento>();
        }
        requerimientos.add(requerimiento);
    }

    /**
     * Updates only the first entry whose code equals the argument's. The list must exist and each
     * entry checked must have a non-null code, since the loop dereferences both.
     */
    public void setSolicitado(Requerimiento requerimiento, boolean solicitado) {
        for (Requerimiento r : getRequerimientos()) {
            if (r.getCodigo().equals(requerimiento.getCodigo())) {
                r.setSolicitado(solicitado);
                break;
            }
        }
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(CODIGO, getCodigo());
        jsonObject.put(NOMBRE, getNombre());
        jsonObject.put(TELEFONO, getTelefono());
        jsonObject.put(EMAIL, getEmail());
        // A null list omits REQUERIMIENTOS entirely, while an empty list writes an empty array.
        if (requerimientos != null) {
            JSONArray jsonArrayRequerimientos = new JSONArray();
            for (Requerimiento requerimiento : getRequerimientos()) {
                jsonArrayRequerimientos.put(requerimiento.toJSONObject());
            }
            jsonObject.put(REQUERIMIENTOS, jsonArrayRequerimientos);
        }
        return jsonObject;
    }

    public void set(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        setCodigo(jsonObject.getString(CODIGO));
        setNombre(jsonObject.getString(NOMBRE));
        setTelefono(jsonObject.getString(TELEFONO));
        setEmail(jsonObject.getString(EMAIL));
        // Without the key, the current list is kept rather than cleared. The value is read as text
        // and parsed again, so it is accepted both as an embedded array and as a string holding
        // one.
        if (jsonObject.has(REQUERIMIENTOS)) {
            requerimientos = new ArrayList<Requerimiento>();
            JSONArray jsonArrayRequerimientos = new JSONArray(jsonObject.getString(REQUERIMIENTOS));
            for (int i = 0; i < jsonArrayRequerimientos.length(); i++) {
                Requerimiento r = new Requerimiento();
                r.set(jsonArrayRequerimientos.getJSONObject(i));
                requerimientos.add(r);
            }
        }
    }

    public Bundle getBundle() {
        Bundle result = new Bundle();
        try {
            result.putString(JSON, toJSONObject().toString());
        } catch (JSONException error) {
            Log.e("Emisora", "EmisoraBundle", error);
        }
        return result;
    }
}
