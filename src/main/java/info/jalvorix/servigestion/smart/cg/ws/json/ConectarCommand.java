/*
 * Login request: getParams sends user, password, language and, when asked, a logo flag under
 * service code "con", and processData copies the reply's data into fields that callers read
 * through the getters once process has succeeded. Absent optional keys fall back to empty strings,
 * false, 0 or empty lists, except the server URL, which stays null. getLastError adds a message
 * for code 1 before the base mapping.
 */
package info.jalvorix.servigestion.smart.cg.ws.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Emisora;
import info.jalvorix.servigestion.smart.cg.entity.MotivoAnulacion;
import info.jalvorix.servigestion.smart.cg.entity.Operador;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConectarCommand extends AbstractCommand {

    private String usuario;
    private String password;
    private String idioma;
    private String codigoTaxista;
    private String codigoOperador;
    private String codigoDelegado;
    private String codigoAbonado;
    private boolean abonadoLite;
    private String nombre;
    private boolean cambiarOperador;
    private String emisora;
    private String nombreEmisora;
    private String emailEmisora;
    private String telefonoEmisora;
    private String informacion;
    private double latitud;
    private double longitud;
    /**
     * Null both before a successful reply and when the reply has no "url_servidor", unlike the
     * other strings, which default to empty.
     */
    private String urlServidor = null;
    /**
     * The three lists stay null until processData runs, then are new and possibly empty lists.
     */
    private List<MotivoAnulacion> motivosAnulacion = null;
    private List<Emisora> emisoras = null;
    private List<Operador> operadores = null;
    private boolean cargarLogo;
    private Bitmap logo;
    private boolean tieneZonas;

    /**
     * Boxed, so getTipoEmisora returns null until processData sets it, with 0 when the key is
     * missing.
     */
    private Integer tipoEmisora;

    private boolean puedeVerAgenda;
    private boolean puedeVerTareas;
    private String urlAutoCompletado;

    /**
     * Only stores the credentials and options; nothing is sent until process is called.
     */
    public ConectarCommand(String usuario, String password, String idioma,
                           boolean cargarLogo) {
        super();
        setUsuario(usuario);
        setPassword(password);
        setIdioma(idioma);
        setCargarLogo(cargarLogo);
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("ws", "con");
        jsonParams.put("user", getUsuario());
        jsonParams.put("password", getPassword());
        jsonParams.put("idioma", getIdioma());
        // The flag is only sent when true; whatever "logo" entry the reply holds is read back in
        // processData.
        if (isCargarLogo())
            jsonParams.put("logo", true);
        return jsonParams;
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {
        // Recreated on each call so lists from an earlier reply are not mixed with this one.
        motivosAnulacion = new ArrayList<MotivoAnulacion>();
        emisoras = new ArrayList<Emisora>();
        operadores = new ArrayList<Operador>();
        // A key with the wrong type makes the getter throw JSONException; process then records
        // error 100, and the fields set before that point keep their new values.
        emisora = data.has("emisora") ? data.getString("emisora") : "";
        nombreEmisora = data.has("nombre_emisora") ? data.getString("nombre_emisora") : "";
        emailEmisora = data.has("email_emisora") ? data.getString("email_emisora") : "";
        telefonoEmisora = data.has("telefono_emisora") ? data.getString("telefono_emisora") : "";
        codigoTaxista = data.has("taxista") ? data.getString("taxista") : "";
        codigoOperador = data.has("operador") ? data.getString("operador") : "";
        codigoDelegado = data.has("delegado") ? data.getString("delegado") : "";
        codigoAbonado = data.has("abonado") ? data.getString("abonado") : "";
        // has guards each flag so a missing key reads as false rather than throwing.
        abonadoLite = (data.has("abonado_lite") && data.getBoolean("abonado_lite"));
        nombre = data.has("nombre") ? data.getString("nombre") : "";
        cambiarOperador = (data.has("cambiar_operador") && data.getBoolean("cambiar_operador")) ? true : false;
        puedeVerAgenda = data.has("puede_ver_agenda") && data.getBoolean("puede_ver_agenda");
        puedeVerTareas = data.has("puede_ver_tareas") && data.getBoolean("puede_ver_tareas");
        urlAutoCompletado = data.has("url_servidor_autocompletado") ? data.getString("url_servidor_autocompletado") : "";
        // Operators are only read when cambiar_operador is true; otherwise the list stays empty
        // even if "operadores" is present.
        if (cambiarOperador && data.has("operadores")) {
            JSONArray jsonOpeds = data.getJSONArray("operadores");
            for (int i = 0; i < jsonOpeds.length(); i++) {
                JSONObject jsonOperador = jsonOpeds.getJSONObject(i);
                Operador operador = new Operador();
                operador.setCodigo(jsonOperador.getString("codigo"));
                operador.setNombre(jsonOperador.getString("nombre"));
                operadores.add(operador);
            }
        }
        // Missing coordinates become 0.0, so callers cannot tell a missing position from one at
        // 0,0.
        latitud = data.has("latitud") ? data.getDouble("latitud") : 0.0;
        longitud = data.has("longitud") ? data.getDouble("longitud") : 0.0;

        informacion = data.has("informacion") ? data.getString("informacion") : "";
        urlServidor = data.has("url_servidor") ? data.getString("url_servidor")
                : null;
        tieneZonas = (data.has("tiene_zonas") && data.getBoolean("tiene_zonas"));
        tipoEmisora = data.has("tipo_emisora") ? data.getInt("tipo_emisora") : 0;
        if (data.has("logo")) {
            // El logo llega como un array de bytes en JSON
            JSONArray bytes = data.getJSONArray("logo");
            byte[] buffer = new byte[bytes.length()];
            for (int i = 0; i < bytes.length(); i++) {
                // Each JSON number is narrowed to a byte, so values above 127 wrap, e.g. 200
                // becomes -56, giving the raw file bytes.
                buffer[i] = (byte) bytes.getInt(i);
            }
            // decodeByteArray returns null for data it cannot decode; the failure is only logged
            // and getLogo then returns null.
            logo = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            if (logo == null) {
                Log.e("ConectarCommand", "Error al decodificar el logo");
            }
        }
        if (data.has("motivos")) {
            JSONArray jsonMotivos = data.getJSONArray("motivos");
            for (int i = 0; i < jsonMotivos.length(); i++) {
                JSONObject jsonMotivo = jsonMotivos.getJSONObject(i);
                MotivoAnulacion motivo = new MotivoAnulacion();
                motivo.setCodigo(jsonMotivo.getString("codigo"));
                motivo.setDescripcion(jsonMotivo.getString("descripcion"));
                // A motivo without "anulacion_directa" gets true.
                motivo.setAnulacionDirecta(!jsonMotivo.has("anulacion_directa") || jsonMotivo.getBoolean("anulacion_directa"));
                motivosAnulacion.add(motivo);
            }
        }
        // Each entry must have "codigo" and "nombre"; one missing key ends processing with error
        // 100.
        if (data.has("emisoras")) {
            JSONArray jsonEmisoras = data.getJSONArray("emisoras");
            for (int i = 0; i < jsonEmisoras.length(); i++) {
                JSONObject jsonEmisora = jsonEmisoras.getJSONObject(i);
                Emisora emi = new Emisora();
                emi.setCodigo(jsonEmisora.getString("codigo"));
                emi.setNombre(jsonEmisora.getString("nombre"));
                Log.i("ConectarCommand", "Emisora " + emi.getCodigo());
                emisoras.add(emi);
            }
        }

    }

    public Bitmap getLogo() {
        // Null unless the reply carried a decodable "logo" array.
        return logo;
    }

    private String getUsuario() {
        return usuario;
    }

    private void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    private String getPassword() {
        return password;
    }

    private void setPassword(String password) {
        this.password = password;
    }

    private String getIdioma() {
        return idioma;
    }

    private void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    private boolean isCargarLogo() {
        return cargarLogo;
    }

    private void setCargarLogo(boolean cargarLogo) {
        this.cargarLogo = cargarLogo;
    }

    public String getCodigoTaxista() {
        return codigoTaxista;
    }

    public String getCodigoOperador() {
        return codigoOperador;
    }

    public String getCodigoDelegado() {
        return codigoDelegado;
    }

    public String getCodigoAbonado() {
        return codigoAbonado;
    }

    public boolean isAbonadoLite() {
        return abonadoLite;
    }

    public String getNombre() { return nombre; }

    public boolean isCambiarOperador() { return cambiarOperador; }

    /**
     * Replaces the base version, which reads the Aplicacion, with the code from this reply: empty
     * when absent, null before success.
     */
    @Override
    public String getEmisora() {
        return emisora;
    }

    public String getNombreEmisora() {
        return nombreEmisora;
    }

    public String getEmailEmisora() {
        return emailEmisora;
    }

    public String getTelefonoEmisora() {
        return telefonoEmisora;
    }

    public String getInformacion() {
        return informacion;
    }

    /**
     * Autoboxes the primitive field, so these never return null; they give 0.0 before processData.
     */
    public Double getLatitud() {
        return latitud;
    }

    public Double getLongitud() {
        return longitud;
    }

    public String getUrlServidor() {
        return urlServidor;
    }

    public boolean getTieneZonas() {
        return tieneZonas;
    }

    public List<MotivoAnulacion> getMotivosAnulacion() {
        return motivosAnulacion;
    }

    public List<Emisora> getEmisoras() {
        return emisoras;
    }

    public List<Operador> getOperadores() { return operadores; }

    public Integer getTipoEmisora() {
        return tipoEmisora;
    }

    public boolean isPuedeVerAgenda() {
        return puedeVerAgenda;
    }

    public boolean isPuedeVerTareas() {
        return puedeVerTareas;
    }

    public String getUrlAutoCompletado() {
        return urlAutoCompletado;
    }

    @Override
    public String getLastError() {

        // Code 1 gets its own message here; every other code falls through to the shared mapping
        // and the server message.
        if (getError() == 1)
            return getString(R.string.error_clave_incorrecta);
        return super.getLastError();

    }

}
