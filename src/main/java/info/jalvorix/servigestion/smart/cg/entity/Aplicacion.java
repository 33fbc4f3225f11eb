/*
 * Holds the app's session and configuration state: device identity, user credentials, station
 * data, position, connection status, role codes and the lists of cancellation reasons, stations
 * and operators. The server is picked from a lazily built, cached list of Central entries.
 * setPreferences selects one by code and loads URL overrides, and getUrlCentral and
 * getUrlAutoCompletado prefer those overrides to the Central's own URLs. toJSONObject and
 * set(String) turn the state into, and back from, a JSONObject keyed by the constant names,
 * handing each list element to its own toJSONObject or set. Role checks such as isOperador or
 * isPuedeVerAgenda are worked out from the stored codes and flags, not stored separately.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import android.util.Log;

import info.jalvorix.servigestion.smart.cg.storage.Preferences;
import info.jalvorix.servigestion.smart.cg.ws.ConstantesComunicaciones;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Aplicacion {
	/**
	 * JSON keys shared by toJSONObject and set, so renaming one stops earlier serialized objects
	 * from being read back. The codigoTaxista field travels under the key CODIGO_CONDUCTOR.
	 */
	private static final String SERIAL_NUMBER = "SERIAL_NUMBER";
    private static final String IMEI = "IMEI";
    private static final String INFORMACION = "INFORMACION";
    private static final String CODIGO_OPERADOR = "CODIGO_OPERADOR";
    private static final String CODIGO_DELEGADO = "CODIGO_DELEGADO";
    private static final String CODIGO_TAXISTA = "CODIGO_CONDUCTOR";
    private static final String NOMBRE_EMISORA = "NOMBRE_EMISORA";
    private static final String TELEFONO_EMISORA = "TELEFONO_EMISORA";
    private static final String EMAIL_EMISORA = "EMAIL_EMISORA";
    private static final String CODIGO_EMISORA = "CODIGO_EMISORA";
    private static final String LATITUD = "LATITUD";
    private static final String LONGITUD = "LONGITUD";
    private static final String ESTADO = "ESTADO";
    private static final String EMISORAS = "EMISORAS";
    private static final String MOTIVOS = "MOTIVOS";
    private static final String OPERADORES = "OPERADORES";
    private static final String IDIOMA = "IDIOMA";
    private static final String USUARIO = "USUARIO";
    private static final String CODIGO_ABONADO = "CODIGO_ABONADO";
    private static final String ABONADO_LITE = "ABONADO_LITE";
    private static final String NOMBRE = "NOMBRE";
    private static final String CAMBIAR_OPERADOR = "CAMBIAR_OPERADOR";
    private static final String LOGIN = "LOGIN";
    private static final String PASSWORD = "PASSWORD";
    private static final String TIPO_EMISORA = "TIPO_EMISORA";
    private static final String TIENE_ZONAS = "TIENE_ZONAS";
    private static final String PUEDE_VER_AGENDA = "PUEDE_VER_AGENDA";
	private static final String PUEDE_VER_TAREAS = "PUEDE_VER_TAREAS";

    /**
     * Device identifiers checked by isDevelopmentTerminal; a match adds an extra selectable
     * Central in getCentrales.
     */
    private static final String S_N_GALAXY_TAB_DEVELOPMENT = "3100ad7bbb084300";
	private static final String IMEI_TABLET_HUAWEI = "864272034575597";
	private static final String IMEI_NURA_DEVELOPMENT = "355570060244327";
    private static final String IMEI_ANTONIO_1 = "353187071608135";
    private static final String IMEI_ANTONIO_2 = "353187071608143";
	private static final String IMEI_XIAOMI_1 = "865181039975927";
	private static final String IMEI_XIAOMI_2 = "865181039975935";

    /**
     * Values of tipoEmisora; isRadioTaxi also treats a null type as RADIO_TAXI.
     */
    private static final Integer RADIO_TAXI = 0;
    private static final Integer TRANSFERS = 1;

    private String imei;
    private String serialNumber;
    private String password;
    private String usuario;
    private String nombreEmisora;
    private String telefonoEmisora;
    private String emailEmisora;
    private String informacion;
    private int idError;
    private String lastError;
    /**
     * The selected server; url and urlAutoCompletado below override its URLs when they are
     * non-null.
     */
    private Central central;
    private String emisora;
    private Double latitud;
    private Double longitud;
    private int estado;
    private String url;
    private String urlAutoCompletado;
    private String idioma;
    private String codigoTaxista;
    private String codigoOperador;
    private String codigoDelegado;
    private String codigoAbonado;
    private boolean abonadoLite;
    private String nombre;
    private boolean cambiarOperador;
    private boolean login;
    private boolean tieneZonas;
    private Integer tipoEmisora;
    private boolean puedeVerAgenda;
	private boolean puedeVerTareas;

    /**
     * These lists stay null until set or parsed, so callers of the getters must handle null; set()
     * always leaves motivosAnulacion non-null but may leave the other two null.
     */
    private List<MotivoAnulacion> motivosAnulacion;
    private List<Emisora> emisoras;
    private List<Operador> operadores;

    /**
     * Cache for getCentrales; null means not built yet, and setImei resets it.
     */
    private List<Central> centrales;

    /**
     * Starts disconnected and logged out, with language "es", position 0,0, every permission flag
     * false and no lists loaded.
     */
    public Aplicacion() {
        idioma = "es";
        cambiarOperador = false;
        puedeVerAgenda = false;
		puedeVerTareas = false;
        motivosAnulacion = null;
        emisoras = null;
        operadores = null;
        latitud = longitud = 0d;
        estado = ConstantesComunicaciones.ESTADO_DESCONECTADO;
        login = false;
    }

    public String getIdioma() {
        return idioma;
    }

    public void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        // The list built by getCentrales depends on the IMEI through isDevelopmentTerminal, so
        // changing the IMEI drops the cache and the next call rebuilds it.
        centrales = null;
        this.imei = imei;
    }

    private String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getNombreEmisora() {
        return nombreEmisora;
    }

    public void setNombreEmisora(String nombreEmisora) {
        this.nombreEmisora = nombreEmisora;
    }

    public String getTelefonoEmisora() {
        return telefonoEmisora;
    }

    public void setTelefonoEmisora(String telefonoEmisora) {
        this.telefonoEmisora = telefonoEmisora;
    }

    public String getEmailEmisora() {
        return emailEmisora;
    }

    public void setEmailEmisora(String emailEmisora) {
        this.emailEmisora = emailEmisora;
    }

    public String getInformacion() {
        return informacion;
    }

    public void setInformacion(String informacion) {
        this.informacion = informacion;
    }

    public int getIdError() {
        return idError;
    }

    public void setIdError(int idError) {
        this.idError = idError;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public Central getCentral() {
        // Logs on every call, including when no central has been chosen.
        Log.i("Aplicacion", (central == null ? "nula" : central.toString()));
        return central;
    }

    public void setUrlCentral(String url) {
        this.url = url;
    }

    public String getUrlCentral() {
        // An explicit URL, set directly or loaded by setPreferences, wins over the selected
        // Central's URL. Returns null only when neither exists.
        return (this.url != null ? this.url : (central != null ? central.getUrl() : null));
    }

    public void setUrlAutoCompletado(String url) {
        this.urlAutoCompletado = url;
    }

    public String getUrlAutoCompletado() {
        // Same precedence as getUrlCentral: the override first, then the selected Central's
        // autocomplete URL, then null.
        return (this.urlAutoCompletado != null ? this.urlAutoCompletado : (central != null ? central.getUrlAutocompletado() : null));
    }

    public void setCentral(Central central) {
        this.central = central;
    }

    public boolean isDesarrollo() {
        // True only when the selected Central has the code PRUEBAS, which getCentrales gives to
        // its third entry.
        return (this.central != null && this.central.getCodigo().equals("PRUEBAS"));
    }

    public String getEmisora() {
        return emisora;
    }

    public void setEmisora(String emisora) {
        this.emisora = emisora;
    }

    public Double getLatitud() {
        return latitud;
    }

    public void setLatitud(Double latitud) {
        this.latitud = latitud;
    }

    public Double getLongitud() {
        return longitud;
    }

    public void setLongitud(Double longitud) {
        this.longitud = longitud;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getCodigoTaxista() {
        return codigoTaxista;
    }

    public void setCodigoTaxista(String codigoTaxista) {
        this.codigoTaxista = codigoTaxista;
    }

    public String getCodigoOperador() {
        return codigoOperador;
    }

    public void setCodigoOperador(String codigoOperador) {
        this.codigoOperador = codigoOperador;
    }

    public String getCodigoDelegado() {
        return codigoDelegado;
    }

    public void setCodigoDelegado(String codigoDelegado) {
        this.codigoDelegado = codigoDelegado;
    }

    /**
     * An empty string counts as no subscriber code, the same as null; isOperador and isDelegado
     * below follow the same rule.
     */
    public boolean isAbonado() { return codigoAbonado != null && !codigoAbonado.isEmpty(); }

    public String getCodigoAbonado() {
        return codigoAbonado;
    }

    public void setCodigoAbonado(String codigoAbonado) {
        this.codigoAbonado = codigoAbonado;
    }

    public boolean isAbonadoLite() {
        return abonadoLite;
    }

    public void setAbonadoLite(boolean abonadoLite) { this.abonadoLite = abonadoLite; }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    private boolean isCambiarOperador() { return cambiarOperador; }

    public void setCambiarOperador(boolean cambiarOperador) { this.cambiarOperador = cambiarOperador; }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean getTieneZonas() {
        return tieneZonas;
    }

    public void setTieneZonas(boolean tieneZonas) { this.tieneZonas = tieneZonas; }

    public void setTipoEmisora(Integer tipoEmisora) {
        this.tipoEmisora = tipoEmisora;
    }

    private Integer getTipoEmisora() { return tipoEmisora; }

    public boolean isRadioTaxi() {
        // A null type counts as radio taxi, so an object whose type was never set reports
        // isRadioTaxi true and isTransfers false.
        return (tipoEmisora == null || tipoEmisora.equals(RADIO_TAXI));
    }

    public boolean isTransfers() {
        return (tipoEmisora != null && tipoEmisora.equals(TRANSFERS));
    }

    public boolean isMultiEmisora() {
        // Needs more than one station; a list with exactly one entry, an empty list and null all
        // give false.
        return (getEmisoras() != null && getEmisoras().size() > 1);
    }

    public boolean isOperador() {
        return (getCodigoOperador() != null && !getCodigoOperador().isEmpty());
    }

    public boolean isDelegado() {
        return (getCodigoDelegado() != null && !getCodigoDelegado().isEmpty());
    }

    /**
     * Delegates never see the agenda, whatever the stored flag says. toJSONObject writes this
     * derived value, so for a delegate the flag comes back false after a round trip.
     */
    public boolean isPuedeVerAgenda() { return (puedeVerAgenda && !isDelegado()); }

    public void setPuedeVerAgenda(boolean puedeVerAgenda) { this.puedeVerAgenda = puedeVerAgenda; }

	public boolean isPuedeVerTareas() {
		return puedeVerTareas;
	}

	public void setPuedeVerTareas(boolean puedeVerTareas) {
		this.puedeVerTareas = puedeVerTareas;
	}

	public void setEmisoras(List<Emisora> emisoras) {
        this.emisoras = emisoras;
    }

    public List<Emisora> getEmisoras() {
        return emisoras;
    }

    public void setMotivosAnulacion(List<MotivoAnulacion> motivos) {
        this.motivosAnulacion = motivos;
    }

    public List<MotivoAnulacion> getMotivosAnulacion() {
        return this.motivosAnulacion;
    }

    /**
     * Builds a new list holding only the reasons marked for direct cancellation. It is empty,
     * never null, when no reasons are loaded.
     */
    public List<MotivoAnulacion> getMotivosAnulacionDirectos() {
        List<MotivoAnulacion> motivos = new ArrayList<>();

        if (getMotivosAnulacion() != null)
            for (MotivoAnulacion motivo : getMotivosAnulacion())
                if (motivo.isAnulacionDirecta())
                    motivos.add(motivo);
        return motivos;
    }

    public void setOperadores(List<Operador> operadores) {
        this.operadores = operadores;
    }

    public List<Operador> getOperadores() {
        return this.operadores;
    }

    private boolean isDevelopmentTerminal() {
		// True when any listed IMEI matches, or the serial number matches. A null IMEI or serial
		// simply fails to match, because equals is called on the constants.
		return (IMEI_NURA_DEVELOPMENT.equals(getImei()) ||
                IMEI_ANTONIO_1.equals(getImei()) ||
                IMEI_ANTONIO_2.equals(getImei()) ||
				IMEI_XIAOMI_1.equals(getImei()) ||
				IMEI_XIAOMI_2.equals(getImei()) ||
                S_N_GALAXY_TAB_DEVELOPMENT.equals(getSerialNumber()) ||
                IMEI_TABLET_HUAWEI.equals(getImei()));
    }

    /**
     * Built once and cached until setImei clears it: four fixed entries in the order COLZENT,
     * COLZENT2, PRUEBAS, DEMO, plus a fifth DESARROLLO on development terminals.
     * getCentralSelectedPosition returns an index into this list, so reordering entries shifts
     * those positions.
     */
    public List<Central> getCentrales() {
        if (this.centrales == null) {
            this.centrales = new ArrayList<>();
            this.centrales.add(createCentral("COLZENT", "Servidor (1)", "https://ws1.servidor.example:9998/smartapp.ws/services/ws", "https://geo1.servidor.example:8443/SmartRouting/api/suggestion"));
            this.centrales.add(createCentral("COLZENT2", "Servidor (2)", "https://ws2.servidor.example:9998/smartapp.ws/services/ws", "https://geo2.servidor.example:8443/SmartRouting/api/suggestion"));
            this.centrales.add(createCentral("PRUEBAS", "Servidor (Desarrollo)", "http://dev.servidor.example:9999/smartapp.ws/services/ws", "https://geo.dev.servidor.example:8443/SmartRouting/api/suggestion"));
            this.centrales.add(createCentral("DEMO", "Servidor (Pruebas)", "https://ws1.servidor.example:9998/smartapp.ws/services/ws", "https://geo.dev.servidor.example:8443/SmartRouting/api/suggestion"));
            // The DESARROLLO entry has an empty service URL, so getUrlCentral yields an empty
            // string for it unless the url override is set.
            if (isDevelopmentTerminal())
                this.centrales.add(createCentral("DESARROLLO", "Servidor (Definible)", "", "https://geo.dev.servidor.example:8443/SmartRouting/api/suggestion"));
        }
        return this.centrales;
    }

    private Central createCentral(String codigo, String nombre, String url, String urlAutocompletado) {
        Central central = new Central();

        central.setCodigo(codigo);
        central.setNombre(nombre);
        central.setUrl(url);
        central.setUrlAutocompletado(urlAutocompletado);
        return central;
    }

    /**
     * Applies saved preferences. The language changes only if the saved value is non-null, while
     * user and password are always replaced, so null clears them. The central is matched by code
     * and stays as it was if nothing matches. Call this after setImei, because a saved DESARROLLO
     * code only matches once the IMEI has made the list include that entry.
     */
    public void setPreferences(Preferences preferences) {
        if (preferences.getIdioma() != null)
            setIdioma(preferences.getIdioma());
        setUsuario(preferences.getUsuario());
        setPassword(preferences.getPassword());
        if (preferences.getCentral() != null)
            for (Central central : getCentrales())
                if (central.getCodigo().equals(preferences.getCentral())) {
                    // Keeps the list's own instance, so later changes to this Central also change
                    // the cached entry.
                    this.central = central;
                    break;
                }
        // Always replaced; a null saved value lets getUrlCentral fall back to the Central's URL.
        this.url = preferences.getUrlCentral();
        this.urlAutoCompletado = preferences.getUrlAutoCompletado();
        Log.i("Aplicacion", "Url " + this.url + " urlautocompletado " + this.urlAutoCompletado);
    }

    /**
     * Compares by code, not identity, so the entry is still found after setImei has rebuilt the
     * list with new objects. For example, a central with code PRUEBAS gives 2. With no central, or
     * no matching code, the result is -1.
     */
    public int getCentralSelectedPosition() {
        if (central != null) {
            int pos = 0;
            for (Central mcentral : getCentrales()) {
                if (mcentral.getCodigo().equals(this.central.getCodigo())) {
                    Log.i("Aplicacion", mcentral.getCodigo() + " = " + this.central.getCodigo());
                    return pos;
                } else
                    Log.i("Aplicacion", mcentral.getCodigo() + " != " + this.central.getCodigo());
                pos++;
            }
        }
        return -1;
    }

    /**
     * With org.json, putting a null value leaves the key out, so null strings are missing from the
     * output and set() reads them back as null. A null tipoEmisora is likewise omitted and comes
     * back as RADIO_TAXI. The selected central, the URL overrides and the error fields are not
     * written.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject japlicacion = new JSONObject();
        JSONArray jmotivoanulacions, joperadores;

        japlicacion.put(IDIOMA, getIdioma());
        japlicacion.put(IMEI, getImei());
        japlicacion.put(SERIAL_NUMBER, getSerialNumber());
        japlicacion.put(PASSWORD, getPassword());
        japlicacion.put(USUARIO, getUsuario());
        japlicacion.put(NOMBRE_EMISORA, getNombreEmisora());
        japlicacion.put(TELEFONO_EMISORA, getTelefonoEmisora());
        japlicacion.put(EMAIL_EMISORA, getEmailEmisora());
        japlicacion.put(INFORMACION, informacion);
        // Written only when present; set() maps a missing key back to null.
        if (getEmisora() != null)
            japlicacion.put(CODIGO_EMISORA, getEmisora());
        japlicacion.put(LATITUD, getLatitud());
        japlicacion.put(LONGITUD, getLongitud());
        japlicacion.put(ESTADO, getEstado());
        japlicacion.put(CODIGO_TAXISTA, getCodigoTaxista());
        japlicacion.put(CODIGO_OPERADOR, getCodigoOperador());
        japlicacion.put(CODIGO_DELEGADO, getCodigoDelegado());
        japlicacion.put(CODIGO_ABONADO, getCodigoAbonado());
        japlicacion.put(ABONADO_LITE, isAbonadoLite());
        japlicacion.put(NOMBRE, getNombre());
        japlicacion.put(CAMBIAR_OPERADOR, isCambiarOperador());
        japlicacion.put(LOGIN, isLogin());
        japlicacion.put(TIENE_ZONAS, getTieneZonas());
        japlicacion.put(TIPO_EMISORA, getTipoEmisora());
        japlicacion.put(PUEDE_VER_AGENDA, isPuedeVerAgenda());
		japlicacion.put(PUEDE_VER_TAREAS, isPuedeVerTareas());
        // Each list is written only when non-null. Stations and operators keep null apart from
        // empty, but set() always rebuilds the reasons list, so a null list here comes back empty.
        if (motivosAnulacion != null) {
            jmotivoanulacions = new JSONArray();
            for (MotivoAnulacion motivoanulacion : getMotivosAnulacion())
                jmotivoanulacions.put(motivoanulacion.toJSONObject());
            japlicacion.put(MOTIVOS, jmotivoanulacions);
        }
        if (emisoras != null) {
            JSONArray jemisoras = new JSONArray();
            for (Emisora emisora : getEmisoras())
                jemisoras.put(emisora.toJSONObject());
            japlicacion.put(EMISORAS, jemisoras);
        }
        if (operadores != null) {
            joperadores = new JSONArray();
            for (Operador operador : getOperadores())
                joperadores.put(operador.toJSONObject());
            japlicacion.put(OPERADORES, joperadores);
        }
        return japlicacion;
    }

    /**
     * Replaces the state from a JSON string such as toJSONObject produces; a null string changes
     * nothing. Missing string keys become null, missing booleans false, a missing IDIOMA becomes
     * "es" and a missing TIPO_EMISORA becomes RADIO_TAXI. PASSWORD is written by toJSONObject but
     * not read here, so password keeps its current value.
     */
    public void set(String japlicacion) throws JSONException {
        JSONObject jAplicacion;

        if (japlicacion != null) {
            JSONArray joperadores, jemisoras;
            Operador operador;
            Emisora emisora;
            jAplicacion = new JSONObject(japlicacion);
            setIdioma(jAplicacion.has(IDIOMA) ? jAplicacion.getString(IDIOMA) : "es");
            // Goes through setImei, which also discards the cached central list.
            setImei(jAplicacion.has(IMEI) ? jAplicacion.getString(IMEI) : null);
            setSerialNumber(jAplicacion.has(SERIAL_NUMBER) ? jAplicacion.getString(SERIAL_NUMBER) : null);
            setUsuario(jAplicacion.has(USUARIO) ? jAplicacion.getString(USUARIO) : null);
            setNombreEmisora(jAplicacion.has(NOMBRE_EMISORA) ? jAplicacion.getString(NOMBRE_EMISORA) : null);
            setEmailEmisora(jAplicacion.has(EMAIL_EMISORA) ? jAplicacion.getString(EMAIL_EMISORA) : null);
            setTelefonoEmisora(jAplicacion.has(TELEFONO_EMISORA) ? jAplicacion.getString(TELEFONO_EMISORA) : null);
            setInformacion(jAplicacion.has(INFORMACION) ? jAplicacion.getString(INFORMACION) : null);
            setEmisora(jAplicacion.has(CODIGO_EMISORA) ? jAplicacion.getString(CODIGO_EMISORA) : null);
            // LATITUD, LONGITUD and ESTADO are required: getDouble and getInt throw JSONException
            // when the key is absent, and by then the fields above have already been overwritten.
            setLatitud(jAplicacion.getDouble(LATITUD));
            setLongitud(jAplicacion.getDouble(LONGITUD));
            setEstado(jAplicacion.getInt(ESTADO));
            setCodigoTaxista(jAplicacion.has(CODIGO_TAXISTA) ? jAplicacion.getString(CODIGO_TAXISTA) : null);
            setCodigoOperador(jAplicacion.has(CODIGO_OPERADOR) ? jAplicacion.getString(CODIGO_OPERADOR) : null);
            setCodigoDelegado(jAplicacion.has(CODIGO_DELEGADO) ? jAplicacion.getString(CODIGO_DELEGADO) : null);
            setCodigoAbonado(jAplicacion.has(CODIGO_ABONADO) ? jAplicacion.getString(CODIGO_ABONADO) : null);
            // The && short-circuits, so getBoolean runs only when the key exists; a present value
            // that is not a boolean still throws.
            setAbonadoLite(jAplicacion.has(ABONADO_LITE) && jAplicacion.getBoolean(ABONADO_LITE));
            setNombre(jAplicacion.has(NOMBRE) ? jAplicacion.getString(NOMBRE) : null);
            setCambiarOperador(jAplicacion.has(CAMBIAR_OPERADOR) && jAplicacion.getBoolean(CAMBIAR_OPERADOR));
            setLogin(jAplicacion.has(LOGIN) && jAplicacion.getBoolean(LOGIN));
            setTieneZonas(jAplicacion.has(TIENE_ZONAS) && jAplicacion.getBoolean(TIENE_ZONAS));
            setTipoEmisora(jAplicacion.has(TIPO_EMISORA) ? jAplicacion.getInt(TIPO_EMISORA) : RADIO_TAXI);
            setPuedeVerAgenda(jAplicacion.has(PUEDE_VER_AGENDA) && jAplicacion.getBoolean(PUEDE_VER_AGENDA));
			setPuedeVerTareas(jAplicacion.has(PUEDE_VER_TAREAS) && jAplicacion.getBoolean(PUEDE_VER_TAREAS));
            // Always a fresh list, even when MOTIVOS is absent, so getMotivosAnulacion is non-null
            // after any successful set.
            List<MotivoAnulacion> motivos = new ArrayList<>();
            if (jAplicacion.has(MOTIVOS)) {
                JSONArray jmotivoanulacion = jAplicacion.getJSONArray(MOTIVOS);
                for (int pos = 0; pos < jmotivoanulacion.length(); pos += 1) {
                    MotivoAnulacion motivoanulacion = new MotivoAnulacion();
                    // Each element is turned back into a string and parsed by the element's own
                    // set, which may throw on its own missing keys.
                    motivoanulacion.set(jmotivoanulacion.getJSONObject(pos).toString());
                    motivos.add(motivoanulacion);
                }
            }
            setMotivosAnulacion(motivos);
            // A missing key leaves stations null rather than empty, so isMultiEmisora and
            // toJSONObject see no list at all.
            if (jAplicacion.has(EMISORAS)) {
                List<Emisora> listaEmisoras = new ArrayList<>();
                jemisoras = jAplicacion.getJSONArray(EMISORAS);
                for (int posemisos = 0; posemisos < jemisoras.length(); posemisos += 1) {
                    emisora = new Emisora();
                    emisora.set(jemisoras.getJSONObject(posemisos).toString());
                    listaEmisoras.add(emisora);
                }
                setEmisoras(listaEmisoras);
            } else
                setEmisoras(null);
            if (jAplicacion.has(OPERADORES)) {
                List<Operador> listaOperadores = new ArrayList<>();
                joperadores = jAplicacion.getJSONArray(OPERADORES);
                for (int posop = 0; posop < joperadores.length(); posop += 1) {
                    operador = new Operador();
                    operador.set(joperadores.getJSONObject(posop).toString());
                    listaOperadores.add(operador);
                }
                setOperadores(listaOperadores);
            } else
                setOperadores(null);
        }
    }
}
