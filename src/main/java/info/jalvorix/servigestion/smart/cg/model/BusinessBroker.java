/*
 * Acts as the gateway between the app's screens and the remote central. Each public operation
 * builds one JSON command, runs it through processCommand on a lazily created HttpConnection, and
 * returns what the command parsed. The class also owns the in-memory Aplicacion session and copies
 * login details and station data into Preferences so they survive a restart. conectar sets up the
 * connection with the caller's credentials and, on success, copies the server reply into the
 * session. Screen state (session JSON, fragment stack, params and per-level Bundles) is written to
 * Preferences by saveData and read back by restoreData, and desconectar clears it.
 */
package info.jalvorix.servigestion.smart.cg.model;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import info.jalvorix.servigestion.smart.cg.EyGuiaApplication;
import info.jalvorix.servigestion.smart.cg.entity.Aplicacion;
import info.jalvorix.servigestion.smart.cg.entity.Central;
import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.entity.Emisora;
import info.jalvorix.servigestion.smart.cg.entity.Parada;
import info.jalvorix.servigestion.smart.cg.entity.Requerimiento;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.entity.RutaAbonado;
import info.jalvorix.servigestion.smart.cg.entity.Taxi;
import info.jalvorix.servigestion.smart.cg.entity.UsuarioAbonado;
import info.jalvorix.servigestion.smart.cg.entity.Zona;
import info.jalvorix.servigestion.smart.cg.storage.Preferences;
import info.jalvorix.servigestion.smart.cg.ws.HttpConnection;
import info.jalvorix.servigestion.smart.cg.ws.json.CambiarOperadorUsuarioCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.ConectarCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.JsonCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.BuscarLocalizadorCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ComprobarAbonadoCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ComprobarConductorCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ComprobarEmisoraCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ComprobarRutaAbonadoCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ComprobarUsuarioAbonadoCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarAbonadosCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarCodigoCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarConductoresCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarEmisorasCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarInformacionEmisoraCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarLiquidacionesCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarMapaEmisoraCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarPanelInformacionCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarParadasCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarReservasEnParadaCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarReservasPorFieldCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarRutasAbonadoCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarTaxisEnParadaCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarUsuariosAbonadoCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.ConsultarZonasCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.DatosNuevaReservaCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.DatosReservaCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.DuplicarReservaCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.DuplicarServicioCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.reserva.AnularReservaCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.reserva.CalcularPrecioPresupuestadoCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.reserva.ConsultarReservasCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.reserva.GuardarReservaCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.reserva.InformacionReservasPorValorCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.reserva.ModificarReservaCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.servicio.AnularServicioCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.servicio.AsignarServicioCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.servicio.ConsultarServiciosCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.servicio.DatosServicioCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.servicio.FinalizarServicioCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.servicio.NoShowServicioCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.tarea.ConsultarTareasCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.tarea.DatosNuevaReservaPorTareaCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.taxista.CambiarHoraParadaCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.taxista.ConsultarPosicionesCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.taxista.EstadoVehiculoCommand;
import info.jalvorix.servigestion.smart.cg.ws.json.taxista.HabilitarRegistroCommand;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields aplicacion, serverConnection, preferences, bundles and desconectar are shared by
 * every public method, and none of the methods is synchronized.
 */
public class BusinessBroker {
	
	private static final String TAG = "BusinessBroker";
	
	static final int BROADCAST_ACTUALIZAR_DATOS = 0;
	public static final int BROADCAST_DESCONEXION_CENTRAL = 1;
	static final int BROADCAST_SIN_AVISO = -1;
	
	/**
	 * Keys of each entry object that saveBundles writes and restoreBundles reads: ID holds the
	 * level number and BUNDLE holds the array of one-key value objects.
	 */
	private static final String ID = "ID";
	private static final String BUNDLE = "BUNDLE";
	
	private EyGuiaApplication application;
	private Aplicacion aplicacion = null;
	private HttpConnection serverConnection = null;
	/**
	 * Starts false, so saveData and saveInstanceState work on a fresh instance before any login
	 * has taken place.
	 */
	private boolean desconectar = false;
	/**
	 * Saved Bundles keyed by level number (nivel). saveInstanceState fills it, restoreData
	 * replaces the whole map, and saveData serializes it to JSON.
	 */
	private Map<Integer, Bundle> bundles = new HashMap<Integer, Bundle>();
	
	/**
	 * Already set once construction finishes, because the constructor's configureLocale call goes
	 * through getAplicacion, which calls getPreferences. getLogo, saveData, restoreData and
	 * clearData read this field directly and rely on that.
	 */
	private Preferences preferences;
	
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static volatile UUID uuid;

	/**
	 * Building the broker already creates the Aplicacion, reads the terminal id and serial, and
	 * applies the session language when getIdioma returns a value, all through configureLocale.
	 */
	public BusinessBroker(EyGuiaApplication application) {
		this.application = application;
		configureLocale();
	}

	/**
	 * Creates the session object once, with the terminal id, the serial and Preferences attached.
	 * Only this first call fills them in. No code sets the field back to null, so after the
	 * constructor it stays non-null.
	 */
	public Aplicacion getAplicacion() {
		if (aplicacion == null) {
			aplicacion = new Aplicacion();
			aplicacion.setImei(getIdTerminal());
			aplicacion.setSerialNumber(getSerialNumber());
			aplicacion.setPreferences(getPreferences());
		}
		return aplicacion;
	}

	/**
	 * Runs the full id lookup again. If no system id is available, this can store a newly
	 * generated id in Preferences.
	 */
	public void actualizarIdTerminal() {
		getAplicacion().setImei(getIdTerminal());
	}

	private Preferences getPreferences() {
		if (preferences == null) {
			preferences = new Preferences(application.getApplicationContext());
		}
		return preferences;
	}

	public List<Central> getCentrales() {
		return getAplicacion().getCentrales();
	}

	/**
	 * Serializes the whole session as JSON text. A JSONException is logged and yields an empty
	 * string.
	 */
	public String dump() {
		try {
			return getAplicacion().toJSONObject().toString();
		} catch (JSONException e) {
			Log.e(TAG, "DUMP", e);
			return "";
		}
	}

	/**
	 * Fills session fields from JSON text. Malformed text is logged, and the session keeps
	 * whatever Aplicacion.set had applied before it threw.
	 */
	public void load(String s) {
		try {
			getAplicacion().set(s);
		} catch (JSONException e) {
			Log.e(TAG, "LOAD", e);
		}
	}

	/**
	 * Drops the HTTP connection, so the next command builds a new one from the session URL and
	 * credentials in getServerConnection. It then clears saved state the same way desconectar
	 * does.
	 */
	public void reset() {
		if (serverConnection != null) {
			serverConnection.disconnect();
			serverConnection = null;
		}
		desconectar();
	}
	
	/**
	 * Sets a flag that blocks saveData and saveInstanceState until the next successful conectar,
	 * so state cleared here is not written back on the next lifecycle save.
	 */
	public void desconectar() {
		// The flag is raised before clearing, so a lifecycle save that follows cannot write the
		// cleared values back.
		desconectar = true;
		clearData();
		getAplicacion().setLogin(false);
	}
	
	/**
	 * Builds a Locale from the session language code (for example "es") and applies it to both the
	 * JVM default and the app resources. When no language is set, nothing changes.
	 */
	public void configureLocale() {
		if (getAplicacion().getIdioma() != null) {
			Locale locale = new Locale(getAplicacion().getIdioma());
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			application.getResources().updateConfiguration(config, null);
		}
	}
	
	/**
	 * Writes the user code to the session and stores it in Preferences under the abonado key, so
	 * the value survives a restart.
	 */
	public void setUsuario(String usuario) {
		getAplicacion().setUsuario(usuario);
		getPreferences().setAbonado(usuario);
	}

	/**
	 * Like setUsuario, writes the password to the session and to Preferences.
	 */
	public void setPassword(String password) {
		getAplicacion().setPassword(password);
		getPreferences().setPassword(password);
	}

	/**
	 * Stores the central's code, then its URLs. setUrl and setUrlAutoCompletado skip null or empty
	 * values, so a central without URLs keeps the previous ones.
	 */
	public void setCentral(Central central) {
		getAplicacion().setCentral(central);
		getPreferences().setCentral(central.getCodigo());
		setUrl(central.getUrl());
		setUrlAutoCompletado(central.getUrlAutocompletado());
	}

	/**
	 * An empty or null URL is ignored rather than stored, which keeps the last working URL in both
	 * places.
	 */
	public void setUrl(String url) {
		if (url != null && !url.isEmpty()) {
			getAplicacion().setUrlCentral(url);
			getPreferences().setUrlCentral(url);
		}
	}
	
	public void setUrlAutoCompletado(String urlAutoCompletado) {
		if (urlAutoCompletado != null && !urlAutoCompletado.isEmpty()) {
			getAplicacion().setUrlAutoCompletado(urlAutoCompletado);
			getPreferences().setUrlAutoCompletado(urlAutoCompletado);
		}
	}
	
	/**
	 * Prefers the session value and falls back to the copy that conectar saved in Preferences. For
	 * example, after a restart the session name is empty and the stored one is returned.
	 * getTelefonoEmisora and getEmailEmisora follow the same rule.
	 */
	public String getNombreEmisora() {
		if (getAplicacion().getNombreEmisora() != null && getAplicacion().getNombreEmisora().length() > 0) {
			return getAplicacion().getNombreEmisora();
		}
		return getPreferences().getNombreEmisora();
	}
	
	public String getTelefonoEmisora() {
		if (getAplicacion().getTelefonoEmisora() != null && getAplicacion().getTelefonoEmisora().length() > 0) {
			return getAplicacion().getTelefonoEmisora();
		}
		return getPreferences().getTelefonoEmisora();
	}
	
	public String getEmailEmisora() {
		if (getAplicacion().getEmailEmisora() != null && getAplicacion().getEmailEmisora().length() > 0) {
			return getAplicacion().getEmailEmisora();
		}
		return getPreferences().getEmailEmisora();
	}
	
	/**
	 * A stored logo is one of the inputs to conectar's login flag: while it is missing, every
	 * connection sends the flag as true.
	 */
	public Bitmap getLogo() {
		return preferences.getLogo();
	}

	public void setLogo(Bitmap logo) {
		preferences.setLogo(logo);
	}

	public boolean isMapaSinIdentificadores() {
		return preferences.isMapaSinIdentificadores();
	}

	public void setMapaSinIdentificadores(boolean sinIdentificadores) {
		preferences.setMapaSinIdentificadores(sinIdentificadores);
	}
	
	public boolean getTieneZonas(){
		return getAplicacion().getTieneZonas();
	}
	
	public boolean isRadioTaxi() {
		return getAplicacion().isRadioTaxi();
	}
	
	public boolean isTransfers() {
		return getAplicacion().isTransfers();
	}
	
	public boolean isMultiEmisora(){
		return getAplicacion().isMultiEmisora();
	}
	
	public boolean isOperador(){
		return getAplicacion().isOperador();
	}
	
	public boolean isDelegado(){
		return getAplicacion().isDelegado();
	}
	
	public boolean isAbonado(){
		return getAplicacion().isAbonado();
	}
	
	public boolean isAbonadoLite(){
		return getAplicacion().isAbonadoLite();
	}
	
	public boolean isPuedeVerAgenda(){
		return getAplicacion().isPuedeVerAgenda();
	}
	
	public boolean isPuedeVerTareas(){
		return getAplicacion().isPuedeVerTareas();
	}
	
	/**
	 * Error id and text come from the most recent command run through processCommand (0 and null
	 * after a success), or from what conectar and consultarEstadoVehiculo set afterwards.
	 */
	public int getIdError(){
		return getAplicacion().getIdError();
	}
	
	public String getLastError(){
		return getAplicacion().getLastError();
	}

	/**
	 * URLs that are null or empty fall back to the central's URLs. If no URL results, for example
	 * urlEmisora "" with a null central, the method returns false without any request and without
	 * changing the session or its error state. Otherwise it reconfigures the connection, sends
	 * ConectarCommand, records the login outcome and, on success, copies the server reply into the
	 * session and Preferences.
	 */
	public boolean conectar(String codigoUsuario, String password, Central central, String urlEmisora, String urlAutocompletado) {
		
		if (urlEmisora == null || urlEmisora.isEmpty()) {
			urlEmisora = central != null ? central.getUrl() : null;
		}
		
		if (urlAutocompletado == null || urlAutocompletado.isEmpty()) {
			urlAutocompletado = central != null ? central.getUrlAutocompletado() : null;
		}
		
		if (urlEmisora != null && !urlEmisora.isEmpty()) {
			
			// True when no logo is stored, when the URL differs from the session's current central
			// URL, or when a different user code is given. Example: the same URL and user with a
			// logo already stored gives false. codigoUsuario must be non-null here, or equals
			// throws.
			boolean login = getLogo() == null || !urlEmisora.equals(getAplicacion().getUrlCentral()) || !codigoUsuario.equals(getAplicacion().getUsuario());
		
			// A null central with an explicit URL logs no code and keeps the stored central.
			Log.i(TAG, "Central " + (central != null ? central.getCodigo() : null) + " URL " + urlEmisora + " Autocompletado " + urlAutocompletado);
			// Credentials go onto the connection before the command runs, so the request uses this
			// URL and user and not the ones from the connection's first build.
			getServerConnection().configurar(urlEmisora, codigoUsuario, password);
		
			ConectarCommand consultarConexionCommand = new ConectarCommand(codigoUsuario, password, getAplicacion().getIdioma(), login);
		
			processCommand(consultarConexionCommand);
		
			// Login state follows the outcome either way, so a failed attempt marks the session as
			// logged out.
			getAplicacion().setLogin(consultarConexionCommand.isOk());
		
			if (consultarConexionCommand.isOk()) {
				// Clearing the flag lets saveData and saveInstanceState store state again.
				desconectar = false;
				setUsuario(codigoUsuario);
				setPassword(password);
				// Without a central, the stored central stays as it was and only the URLs are
				// updated.
				if (central != null)
					setCentral(central);
				setUrl(urlEmisora);
				// A non-empty autocomplete URL from the server wins over the one from the caller
				// or the central.
				setUrlAutoCompletado(!consultarConexionCommand.getUrlAutoCompletado().isEmpty() ? consultarConexionCommand.getUrlAutoCompletado() : urlAutocompletado);
				Log.i("conectar", consultarConexionCommand.getUrlAutoCompletado());
				getAplicacion().setPreferences(getPreferences());
				getAplicacion().setCodigoTaxista(consultarConexionCommand.getCodigoTaxista());
				getAplicacion().setCodigoOperador(consultarConexionCommand.getCodigoOperador());
				getAplicacion().setCodigoDelegado(consultarConexionCommand.getCodigoDelegado());
				getAplicacion().setCodigoAbonado(consultarConexionCommand.getCodigoAbonado());
				getAplicacion().setAbonadoLite(consultarConexionCommand.isAbonadoLite());
				getAplicacion().setCambiarOperador(consultarConexionCommand.isCambiarOperador());
				getAplicacion().setNombre(consultarConexionCommand.getNombre());
				getAplicacion().setEmisora(consultarConexionCommand.getEmisora());
				getAplicacion().setNombreEmisora(consultarConexionCommand.getNombreEmisora());
				getPreferences().setNombreEmisora(consultarConexionCommand.getNombreEmisora());
				getAplicacion().setEmailEmisora(consultarConexionCommand.getEmailEmisora());
				getPreferences().setEmailEmisora(consultarConexionCommand.getEmailEmisora());
				getAplicacion().setEmailEmisora(consultarConexionCommand.getEmailEmisora());
				getPreferences().setEmailEmisora(consultarConexionCommand.getEmailEmisora());
				getAplicacion().setTelefonoEmisora(consultarConexionCommand.getTelefonoEmisora());
				getPreferences().setTelefonoEmisora(consultarConexionCommand.getTelefonoEmisora());
				getAplicacion().setLatitud(consultarConexionCommand.getLatitud());
				getAplicacion().setLongitud(consultarConexionCommand.getLongitud());
				getAplicacion().setInformacion(consultarConexionCommand.getInformacion());
				getAplicacion().setPreferences(getPreferences());
				getAplicacion().setTieneZonas(consultarConexionCommand.getTieneZonas());
				getAplicacion().setEmisoras(consultarConexionCommand.getEmisoras());
				getAplicacion().setMotivosAnulacion(consultarConexionCommand.getMotivosAnulacion());
				getAplicacion().setOperadores(consultarConexionCommand.getOperadores());
				getAplicacion().setTipoEmisora(consultarConexionCommand.getTipoEmisora());
				getAplicacion().setPuedeVerAgenda(consultarConexionCommand.isPuedeVerAgenda());
				getAplicacion().setPuedeVerTareas(consultarConexionCommand.isPuedeVerTareas());
				
				// A server-supplied URL redirects requests on the live connection only. The
				// session and Preferences keep urlEmisora, so a connection rebuilt after reset or
				// restoreData uses urlEmisora again.
				if (consultarConexionCommand.getUrlServidor() != null) {
					getServerConnection().setUrl(consultarConexionCommand.getUrlServidor());
				}
				
				// The logo is replaced only when the server sends one, so a reply without a logo
				// keeps the stored one. Its presence makes the next login flag false for the same
				// URL and user.
				if (consultarConexionCommand.getLogo() != null) {
					Log.d(TAG, "Asignando Logo");
					setLogo(consultarConexionCommand.getLogo());
				}
				
			} else {
				getAplicacion().setLastError(consultarConexionCommand.getLastError());
			}
			return consultarConexionCommand.isOk();
		}
		return false;
	}
	
	/**
	 * Stores the session language in Preferences, then asks the server for the vehicle state in
	 * that language. Returns the same codes as consultarEstadoVehiculo.
	 */
	public int actualizarIdioma() {
		getPreferences().setIdioma(getAplicacion().getIdioma());
		return consultarEstadoVehiculo(getAplicacion().getIdioma(), null);
	}
	
	/**
	 * @return 1 (error -5), 0 (correcto), -1 (otro error)
	 */
	public int consultarEstadoVehiculo() {
		// Passes null for both language and driver code.
		return consultarEstadoVehiculo(null, null);
	}
		
	/**
	 * @return 1 (error -5), 0 (correcto), -1 (otro error)
	 */
	public int consultarEstadoVehiculo(String idioma, String taxista) {
		EstadoVehiculoCommand estadoVehiculoCommand = new EstadoVehiculoCommand(idioma, taxista);
		processCommand(estadoVehiculoCommand);

		// Error -5 is checked before isOk and maps to 1 without touching the session. On success,
		// information, position and state are copied into the session. Any other failure stores
		// the error text and returns -1.
		if (estadoVehiculoCommand.getError() == -5) {
			return 1;
		} else if (estadoVehiculoCommand.isOk()) {
			getAplicacion().setInformacion(estadoVehiculoCommand.getInformacion());
			getAplicacion().setLatitud(estadoVehiculoCommand.getLatitud());
			getAplicacion().setLongitud(estadoVehiculoCommand.getLongitud());
			getAplicacion().setEstado(estadoVehiculoCommand.getEstado());
			return 0;
		} else {
			getAplicacion().setLastError(estadoVehiculoCommand.getLastError());
			return -1;
		}
	}
	
	/**
	 * Like every query here: build the command, run it through processCommand, and return what it
	 * parsed. indice and numeroRegistros go unchanged to the command for paging. On failure the
	 * command's result is still returned, and the error is in getIdError and getLastError.
	 */
	public Map<String, Object> consultarPosiciones(String emisora, String taxista, Date fechaInicio, int indice, int numeroRegistros){
		ConsultarPosicionesCommand consultarPosicionesCommand = new ConsultarPosicionesCommand(emisora, taxista, fechaInicio, indice, numeroRegistros);
		processCommand(consultarPosicionesCommand);
		return consultarPosicionesCommand.getMap();
	}
	
	/**
	 * Returns only the command's success flag. The session's operator code is not updated here.
	 */
	public boolean cambiarOperador(String codigoOperador){
		CambiarOperadorUsuarioCommand cambiarOperadorUsuarioCommand = new CambiarOperadorUsuarioCommand(codigoOperador);
		processCommand(cambiarOperadorUsuarioCommand);
		return cambiarOperadorUsuarioCommand.isOk();
	}
	
	public List<Zona> consultarZonas(String emisora) {
		ConsultarZonasCommand consultarZonasCommand = new ConsultarZonasCommand(emisora);
		processCommand(consultarZonasCommand);
		return consultarZonasCommand.getZonas();
	}

	public List<Parada> consultarParadas(String emisora) {
		// Delegates with a null zone code.
		return consultarParadas(emisora, null);
	}

	public List<Parada> consultarParadas(String emisora, String codigoZona) {
		ConsultarParadasCommand consultarParadasCommand = new ConsultarParadasCommand(emisora, codigoZona);
		processCommand(consultarParadasCommand);
		return consultarParadasCommand.getParadas();
	}
	
	/**
	 * Returns the name the command parsed for the code.
	 */
	public String consultarCodigo(String codigo){
		ConsultarCodigoCommand consultarCodigoCommand = new ConsultarCodigoCommand(codigo);
		processCommand(consultarCodigoCommand);
		return consultarCodigoCommand.getNombre();
	}
	
	public Map<String, Object> consultarMapaEmisora(String codigoEmisora){
		ConsultarMapaEmisoraCommand consultarMapaEmisoraCommand = new ConsultarMapaEmisoraCommand(codigoEmisora);
		processCommand(consultarMapaEmisoraCommand);
		return consultarMapaEmisoraCommand.getMap();
	}
	
	public Map<String, Object> consultarPanelInformacion(String codigoEmisora){
		ConsultarPanelInformacionCommand consultarPanelInformacionCommand = new ConsultarPanelInformacionCommand(codigoEmisora);
		processCommand(consultarPanelInformacionCommand);
		return consultarPanelInformacionCommand.getMap();
	}
	
	/**
	 * Builds a new map on each call that holds two lists from one reply, under the keys "turnos"
	 * and "llamadas".
	 */
	public Map<String, List<?>> consultarInformacionEmisora(String codigoEmisora, Date fecha){
		ConsultarInformacionEmisoraCommand consultarInformacionEmisoraCommand = new ConsultarInformacionEmisoraCommand(codigoEmisora, fecha);
		processCommand(consultarInformacionEmisoraCommand);
		Map<String, List<?>> map = new HashMap<String, List<?>>();
		map.put("turnos", consultarInformacionEmisoraCommand.getTurnos());
		map.put("llamadas", consultarInformacionEmisoraCommand.getLlamadas());
		return map;
	}
	
	public List<Taxi> consultarTaxisEnParada(String emisora, String codigo) {
		ConsultarTaxisEnParadaCommand consultarTaxisEnParadaCommand = new ConsultarTaxisEnParadaCommand(emisora, codigo);
		processCommand(consultarTaxisEnParadaCommand);
		return consultarTaxisEnParadaCommand.getTaxis();
	}
	
	public List<Reserva> consultarReservasEnParada(String emisora, String codigo) {
		ConsultarReservasEnParadaCommand consultarReservasEnParadaCommand = new ConsultarReservasEnParadaCommand(emisora, codigo);
		processCommand(consultarReservasEnParadaCommand);
		return consultarReservasEnParadaCommand.getReservas();
	}

	public Map<String, Object> consultarServicios(String emisora, Date fecha, boolean excluirCancelados, int indice, int numeroRegistros) {
		ConsultarServiciosCommand consultarServiciosCommand = new ConsultarServiciosCommand(emisora, fecha, excluirCancelados, indice, numeroRegistros);
		processCommand(consultarServiciosCommand);
		return consultarServiciosCommand.getMap();
	}
	
	public Map<String, Object> consultarServiciosEmisora(Date fechaDesde, Date fechaHasta, String tipoDestino, boolean excluirCancelados, int indice, int numeroRegistros){
		// The eight-argument constructor takes a driver code and then a subscriber code. This
		// method passes null for both, consultarServiciosConductor fills only the first, and
		// consultarServiciosAbonado only the second.
		ConsultarServiciosCommand consultarServiciosCommand = new ConsultarServiciosCommand(null, null, fechaDesde, fechaHasta, tipoDestino, excluirCancelados, indice, numeroRegistros);
		processCommand(consultarServiciosCommand);
		return consultarServiciosCommand.getMap();
	}
	
	public Map<String, Object> consultarServiciosConductor(String conductor, Date fechaDesde, Date fechaHasta, String tipoDestino, boolean excluirCancelados, int indice, int numeroRegistros){
		ConsultarServiciosCommand consultarServiciosCommand = new ConsultarServiciosCommand(conductor, null, fechaDesde, fechaHasta, tipoDestino, excluirCancelados, indice, numeroRegistros);
		processCommand(consultarServiciosCommand);
		return consultarServiciosCommand.getMap();
	}
	
	public Map<String, Object> consultarServiciosAbonado(String codigoAbonado, Date fechaDesde, Date fechaHasta, String tipoDestino, boolean excluirCancelados, int indice, int numeroRegistros){
		ConsultarServiciosCommand consultarServiciosCommand = new ConsultarServiciosCommand(null, codigoAbonado, fechaDesde, fechaHasta, tipoDestino, excluirCancelados, indice, numeroRegistros);
		processCommand(consultarServiciosCommand);
		return consultarServiciosCommand.getMap();
	}
	
	public Map<String, Object> consultarTareas(int indice, int numeroRegistros){
		ConsultarTareasCommand consultarTareasCommand = new ConsultarTareasCommand(indice, numeroRegistros);
		processCommand(consultarTareasCommand);
		return consultarTareasCommand.getMap();
	}
	
	public Map<String, Object> consultarLiquidacionesEmisora(Date fechaInicio, Date fechaFin){
		// The two-date constructor is the station form. consultarLiquidacionesConductor and
		// consultarLiquidacionesAbonado use the four-argument form, with the driver code first and
		// the subscriber code second, leaving the other one null.
		ConsultarLiquidacionesCommand consultarLiquidacionesCommand = new ConsultarLiquidacionesCommand(fechaInicio, fechaFin);
		processCommand(consultarLiquidacionesCommand);
		return consultarLiquidacionesCommand.getMap();
	}
	
	public Map<String, Object> consultarLiquidacionesConductor(String codigoConductor, Date fechaInicio, Date fechaFin){
		ConsultarLiquidacionesCommand consultarLiquidacionesCommand = new ConsultarLiquidacionesCommand(codigoConductor, null, fechaInicio, fechaFin);
		processCommand(consultarLiquidacionesCommand);
		return consultarLiquidacionesCommand.getMap();
	}
	
	public Map<String, Object> consultarLiquidacionesAbonado(String codigoAbonado, Date fechaInicio, Date fechaFin){
		ConsultarLiquidacionesCommand consultarLiquidacionesCommand = new ConsultarLiquidacionesCommand(null, codigoAbonado, fechaInicio, fechaFin);
		processCommand(consultarLiquidacionesCommand);
		return consultarLiquidacionesCommand.getMap();
	}

	/**
	 * excluirAnuladas is a boxed Boolean that may be null. It is logged and passed to the command
	 * as is.
	 */
	public Map<String, Object> consultarReservas(String emisora, String taxista, String abonado, Date fecha, Date fechaFin, int indice, int numeroRegistros, Boolean excluirAnuladas) {
		ConsultarReservasCommand consultarReservasCommand = new ConsultarReservasCommand(emisora, taxista, abonado, fecha, fechaFin, indice, numeroRegistros, excluirAnuladas);
		Log.i("consultarReservas", "Excluir " + excluirAnuladas);
		processCommand(consultarReservasCommand);
		return consultarReservasCommand.getMap();
	}
	
	/**
	 * Returns only whether the server accepted the change. No session data is updated.
	 */
	public boolean modificarReserva(String emisora, String idReserva, Date fecha, String emisoraTaxista, String taxista){
		ModificarReservaCommand modificarReservaCommand = new ModificarReservaCommand(emisora, idReserva, fecha, emisoraTaxista, taxista);
		processCommand(modificarReservaCommand);
		return modificarReservaCommand.isOk();
	}
	
	/**
	 * Returns the map the command built from its reply, selected by criterio and valor for the
	 * given date and booking id.
	 */
	public Map<String, Object> informacionReservasPor(String criterio, String valor, Date fecha, String idReserva) {
		InformacionReservasPorValorCommand informacionReservasPorValorCommand = new InformacionReservasPorValorCommand(criterio, valor, fecha, idReserva);
		processCommand(informacionReservasPorValorCommand);
		return informacionReservasPorValorCommand.getInformacionReservas();
	}
	
	public Emisora comprobarEmisora(String codigoEmisora){
		ComprobarEmisoraCommand comprobarEmisoraCommand = new ComprobarEmisoraCommand(codigoEmisora);
		processCommand(comprobarEmisoraCommand);
		return comprobarEmisoraCommand.getEmisoraEncontrada();
	}
		
	public Map<String, Object> consultarEmisoras(String valor, int indice, int numeroRegistros){
		ConsultarEmisorasCommand consultarEmisorasCommand = new ConsultarEmisorasCommand(valor, indice, numeroRegistros);
		processCommand(consultarEmisorasCommand);
		return consultarEmisorasCommand.getItemsData();
	}
	
	public Map<String, Object> comprobarAbonado(String abonado) {
		// The short form asks for neither extended data nor tariffs.
		return comprobarAbonado(abonado, false, false);
	}
	
	public Map<String, Object> comprobarAbonado(String abonado, boolean cargarDatosAmpliados, boolean cargarTarifas){
		ComprobarAbonadoCommand comprobarAbonadoCommand = new ComprobarAbonadoCommand(abonado, cargarDatosAmpliados, cargarTarifas);
		processCommand(comprobarAbonadoCommand);
		return comprobarAbonadoCommand.getDatosAbonado();
	}
	
	public Map<String, Object> consultarAbonados(String emisora, String filtro, int indice, int numeroRegistros, boolean ampliado){
		ConsultarAbonadosCommand consultarAbonadosCommand = new ConsultarAbonadosCommand(emisora, filtro, indice, numeroRegistros, ampliado);
		processCommand(consultarAbonadosCommand);
		return consultarAbonadosCommand.getItemsData();
	}
	
	public UsuarioAbonado comprobarUsuarioAbonado(String abonado, String usuario){
		ComprobarUsuarioAbonadoCommand comprobarUsuarioAbonadoCommand = new ComprobarUsuarioAbonadoCommand(abonado, usuario);
		processCommand(comprobarUsuarioAbonadoCommand);
		return comprobarUsuarioAbonadoCommand.getUsuarioAbonado();
	}
	
	public Map<String, Object> consultarUsuariosAbonado(String abonado, String filtro, int indice, int numeroRegistros){
		ConsultarUsuariosAbonadoCommand consultarUsuariosAbonadoCommand = new ConsultarUsuariosAbonadoCommand(abonado, filtro, indice, numeroRegistros);
		processCommand(consultarUsuariosAbonadoCommand);
		return consultarUsuariosAbonadoCommand.getItemsData();
	}

	public RutaAbonado comprobarRutaAbonado(String codigoEmisora, String codigoAbonado, String codigo, Date fecha, List<Requerimiento> requerimientos) {
		ComprobarRutaAbonadoCommand comprobarRutaAbonadoCommand = new ComprobarRutaAbonadoCommand(codigoEmisora, codigoAbonado, codigo, fecha, requerimientos);
		processCommand(comprobarRutaAbonadoCommand);
		return comprobarRutaAbonadoCommand.getRutaAbonado();
	}
	
	public Map<String, Object> consultarRutasAbonado(String abonado, String filtro, int indice, int numeroRegistros){
		ConsultarRutasAbonadoCommand consultarRutasAbonadoCommand = new ConsultarRutasAbonadoCommand(abonado, filtro, indice, numeroRegistros);
		processCommand(consultarRutasAbonadoCommand);
		return consultarRutasAbonadoCommand.getItemsData();
	}
	
	/**
	 * ampliado is passed through to choose the command's extended variant for a single driver, as
	 * it does for consultarConductores.
	 */
	public Conductor comprobarConductor(String conductor, boolean ampliado){
		ComprobarConductorCommand comprobarConductorCommand = new ComprobarConductorCommand(conductor, ampliado);
		processCommand(comprobarConductorCommand);
		return comprobarConductorCommand.getConductor();
	}
	
	public Map<String, Object> consultarConductores(String emisora, String filtro, int indice, int numeroRegistros, boolean ampliado){
		ConsultarConductoresCommand consultarConductoresCommand = new ConsultarConductoresCommand(emisora, filtro, indice, numeroRegistros, ampliado);
		processCommand(consultarConductoresCommand);
		return consultarConductoresCommand.getItemsData();
	}
	
	public Map<String, Object> consultarReservasPorField(String criterio, String valor, int indice, int numeroRegistros){
		ConsultarReservasPorFieldCommand consultarReservasPorFieldCommand = new ConsultarReservasPorFieldCommand(criterio, valor, indice, numeroRegistros);
		processCommand(consultarReservasPorFieldCommand);
		return consultarReservasPorFieldCommand.getItemsData();
	}
	
	/**
	 * Returns the Reserva the command parsed. duplicarServicio returns the same type from a
	 * service id.
	 */
	public Reserva duplicarReserva(String emisora, String idReserva){
		DuplicarReservaCommand duplicarReservaCommand = new DuplicarReservaCommand(emisora, idReserva);
		processCommand(duplicarReservaCommand);
		return duplicarReservaCommand.getReserva();
	}

	public Reserva duplicarServicio(String emisora, String idServicio){
		DuplicarServicioCommand duplicarServicioCommand = new DuplicarServicioCommand(emisora, idServicio);
		processCommand(duplicarServicioCommand);
		return duplicarServicioCommand.getReserva();
	}
	
	public boolean habilitarRegistro(String taxista){
		HabilitarRegistroCommand habilitarRegistroCommand = new HabilitarRegistroCommand(taxista);
		processCommand(habilitarRegistroCommand);
		return habilitarRegistroCommand.isOk();
	}
	
	public boolean cambiarHoraParada(String taxista, Date hora){
		CambiarHoraParadaCommand cambiarHoraParadaCommand = new CambiarHoraParadaCommand(taxista, hora);
		processCommand(cambiarHoraParadaCommand);
		return cambiarHoraParadaCommand.isOk();
	}
	
	/**
	 * Takes no arguments and returns the booking template the server sends. The idTarea overload
	 * below asks for one tied to a task.
	 */
	public Reserva datosNuevaReserva() {
		DatosNuevaReservaCommand datosNuevaReservaCommand = new DatosNuevaReservaCommand();
		processCommand(datosNuevaReservaCommand);
		return datosNuevaReservaCommand.getReserva();
	}
	
	public Reserva datosReserva(String codigo){
		DatosReservaCommand datosReservaCommand = new DatosReservaCommand(codigo);
		processCommand(datosReservaCommand);
		return datosReservaCommand.getReserva();
	}
	
	public Reserva datosNuevaReserva(String idTarea){
		DatosNuevaReservaPorTareaCommand datosNuevaReservaPorTareaCommand = new DatosNuevaReservaPorTareaCommand(idTarea);
		processCommand(datosNuevaReservaPorTareaCommand);
		return datosNuevaReservaPorTareaCommand.getReserva();
	}
	
	/**
	 * Returns the command's own error text instead of a flag, so callers read the outcome from
	 * that text. processCommand also updates the shared error state.
	 */
	public String guardarReserva(Reserva reserva) {
		// Sends the operator code that the last successful conectar stored with the booking.
		GuardarReservaCommand guardarReservaCommand = new GuardarReservaCommand(reserva, getAplicacion().getCodigoOperador());
		processCommand(guardarReservaCommand);
		return guardarReservaCommand.getLastError();
	}
	
	public Double calcularPrecioPresupuestado(Reserva reserva) {
		// Sends the booking with the same operator code as guardarReserva and returns the parsed
		// price as a boxed Double.
		CalcularPrecioPresupuestadoCommand calcularPrecioPresupuestadoCommand = new CalcularPrecioPresupuestadoCommand(reserva, getAplicacion().getCodigoOperador());
		processCommand(calcularPrecioPresupuestadoCommand);
		return calcularPrecioPresupuestadoCommand.getPrecioPresupuestado();
	}
	
	public boolean asignarServicio(String emisora, String idServicio, Date fecha, String emisoraTaxista, String taxista){
		AsignarServicioCommand asignarServicioCommand = new AsignarServicioCommand(emisora, idServicio, fecha, emisoraTaxista, taxista);
		processCommand(asignarServicioCommand);
		return asignarServicioCommand.isOk();
	}
	
	public Object buscarLocalizador(String emisora, String localizador, Date fecha) {
		BuscarLocalizadorCommand buscarLocalizadorCommand = new BuscarLocalizadorCommand(emisora, localizador, fecha);
		processCommand(buscarLocalizadorCommand);
		// Returns the Reserva if the reply held one, otherwise the service object, which can also
		// be null. Callers must check the runtime type.
		return buscarLocalizadorCommand.getReserva() != null ? buscarLocalizadorCommand.getReserva() : buscarLocalizadorCommand.getServicio();
	}

	public boolean anularServicio(String emisora, String idServicio, String codigoMotivo){
		AnularServicioCommand anularServicioCommand = new AnularServicioCommand(emisora, idServicio, codigoMotivo);
		processCommand(anularServicioCommand);
		return anularServicioCommand.isOk();
	}
	
	public Map<String, Object> datosServicio(String emisora, String idServicio){
		DatosServicioCommand datosServicioCommand = new DatosServicioCommand(emisora, idServicio);
		processCommand(datosServicioCommand);
		return datosServicioCommand.getMap();
	}
	
	/**
	 * The single amount (carrera) form. The overload below sends separate sale (venta) and cost
	 * (coste) amounts.
	 */
	public boolean noShowServicio(String emisora, String idServicio, Double carrera, String nota) {
		NoShowServicioCommand noShowServicioCommand = new NoShowServicioCommand(emisora, idServicio, carrera, nota);
		processCommand(noShowServicioCommand);
		return noShowServicioCommand.isOk();
	}
	
	public boolean noShowServicio(String emisora, String idServicio, Double venta, Double coste, String nota) {
		NoShowServicioCommand noShowServicioCommand = new NoShowServicioCommand(emisora, idServicio, venta, coste, nota);
		processCommand(noShowServicioCommand);
		return noShowServicioCommand.isOk();
	}

	/**
	 * Like noShowServicio, has a one-amount form and a venta plus coste overload below. Both
	 * return only the success flag.
	 */
	public boolean finalizarServicio(String emisora, String idServicio, String taxista, String nombre, String referencia, String rutaAbonado, Double carrera, String nota) {
		FinalizarServicioCommand finalizarServicioCommand = new FinalizarServicioCommand(emisora, idServicio, taxista, nombre, referencia, rutaAbonado, carrera, nota);
		processCommand(finalizarServicioCommand);
		return finalizarServicioCommand.isOk();
	}
	
	public boolean finalizarServicio(String emisora, String idServicio, String taxista, String nombre, String referencia, String rutaAbonado, Double venta, Double coste, String nota) {
		FinalizarServicioCommand finalizarServicioCommand = new FinalizarServicioCommand(emisora, idServicio, taxista, nombre, referencia, rutaAbonado, venta, coste, nota);
		processCommand(finalizarServicioCommand);
		return finalizarServicioCommand.isOk();
	}
	
	public boolean anularReserva(String emisora, String idReserva, String codigoMotivoAnulacion) {
		AnularReservaCommand anularReservaCommand = new AnularReservaCommand(emisora, idReserva, codigoMotivoAnulacion);
		processCommand(anularReservaCommand);
		return anularReservaCommand.isOk();
	}

	/**
	 * The single path every request takes. It processes the command against the shared connection
	 * and session, then records the outcome.
	 */
	private void processCommand(JsonCommand jsonCommand) {
		jsonCommand.process(getServerConnection(), application.getBaseContext(), getAplicacion());
		// A success resets the id to 0 and the text to null, so an earlier error never remains
		// after a later successful call.
		getAplicacion().setIdError(jsonCommand.isOk() ? 0 : jsonCommand.getIdError());
		getAplicacion().setLastError(jsonCommand.isOk() ? null : jsonCommand.getLastError());
	}
	
	/**
	 * Built on first use from the URL and credentials held in the session. conectar and
	 * restoreData then adjust it, and reset sets it back to null to force a rebuild.
	 */
	private HttpConnection getServerConnection() {
		if (serverConnection == null) {
			serverConnection = new HttpConnection();
			serverConnection.configurar(getAplicacion().getUrlCentral(), getAplicacion().getUsuario(), getAplicacion().getPassword());
		}
		return serverConnection;
	}

	public boolean isDebug() {
		// True only for one fixed terminal id. Each call runs the full id lookup and logs the
		// result.
		return getIdTerminal().equals("355570060352351");
	}

	protected String getString(int id) {
		return application.getString(id);
	}
	
	protected String getString(int id, Object... args) {
		return application.getString(id, args);
	}

	/**
	 * Tries sources in order: the telephony device id, then the platform ANDROID_ID, then a serial
	 * kept in Preferences, and finally a newly generated value. The result is logged on every
	 * call.
	 */
	public String getIdTerminal(){
		TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(EyGuiaApplication.TELEPHONY_SERVICE);
		String imei = null;
		try {
			if (telephonyManager != null) {
				// getDeviceId needs the phone-state permission. Without it, the SecurityException
				// is caught and the lookup moves on to the next source.
				imei = telephonyManager.getDeviceId();
			} else {
				Log.w(TAG, "No hay acceso a la telefonia");
			}
		} catch (SecurityException e) {
			Log.e(TAG, "No est\u00e1 habilitado el permiso de telefonia");
		}
		if (imei == null) {
			imei = Settings.System.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		if (imei == null) {
			// A stored value keeps later calls stable. The first time, the current time in
			// milliseconds is stored as decimal text, so every later call that reaches this branch
			// returns that same text.
			imei = getPreferences().getNumeroSerie();
			if (imei == null) {
				imei = String.valueOf(System.currentTimeMillis());
				getPreferences().setNumeroSerie(imei);
			}
		}
		
		Log.i(TAG, "Id " + imei);
		
		return imei;
	}

	protected String getKernelVersion(){
		return System.getProperty("os.version");
	}
	
	protected String getAndroidVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	
	protected String getDeviceModel(){
		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}

	private String getSerialNumber(){
		// Read only when getAplicacion first creates the session.
		return Build.SERIAL;
	}

	/**
	 * Writes the session JSON, fragment stack, params, action bar icon and all level bundles to
	 * Preferences. Missing strings in state are stored as null, and a missing icon as 0, the
	 * getInt default. Nothing is written after desconectar. A JSONException from the session is
	 * logged, and the steps after it are skipped.
	 */
	public void saveData(Bundle state) {
		if (!desconectar) {
			try {
				preferences.setAplicacion(aplicacion.toJSONObject().toString());
				preferences.setFragmentsValues(state.getString("fragmentsStack"));
				preferences.setParamsValues(state.getString("params"));
				preferences.setActionBar(state.getInt("actionBarIcon"));
				preferences.setBundlesValues(saveBundles(bundles).toString());
				Log.d(TAG, "saveData");
				Log.d(TAG, "Fragments " + state.getString("fragmentsStack"));
				Log.d(TAG, "Params " + state.getString("params"));
				// saveBundles runs a second time here, only to build the logged text.
				Log.d(TAG, "Bundles " + saveBundles(bundles).toString());
			} catch (JSONException e) {
				Log.e(TAG, "DUMP", e);
			}
		}
	}

	/**
	 * Counterpart of saveData. It reloads the session from Preferences, refreshes the terminal id,
	 * points the connection at the saved URL and rebuilds the level bundles. It returns a new
	 * Bundle with the same three keys that saveData read.
	 */
	public Bundle restoreData() {
		try {
			if (aplicacion == null) {
				aplicacion = new Aplicacion();
			}
			// If set throws a JSONException, the error is logged, the terminal id is not
			// refreshed, and the method goes on with whatever the session holds.
			aplicacion.set(preferences.getAplicacion());
			aplicacion.setImei(getIdTerminal());
		} catch (JSONException e) {
			Log.e(TAG, "LOAD", e);
		}
		if (aplicacion.getUrlCentral() != null) {
			// May build the connection here from the restored URL and credentials. setUrl then
			// applies the URL again.
			getServerConnection().setUrl(aplicacion.getUrlCentral());			
		}
		// Replaces the in-memory map, discarding any level saved since the last saveData.
		bundles = restoreBundles(preferences.getBundlesValues());
		Bundle bundle = new Bundle();
		bundle.putString("fragmentsStack", preferences.getFragmentsValues());
		bundle.putString("params", preferences.getParamsValues());
		bundle.putInt("actionBarIcon", preferences.getActionBar());
		Log.d(TAG, "restoreData");
		Log.d(TAG, "Fragments " + preferences.getFragmentsValues());
		Log.d(TAG, "Params " + preferences.getParamsValues());
		Log.d(TAG, "Bundles " + preferences.getBundlesValues());
		return bundle;		
	}
	
	private void clearData() {
		// Clears the four saved values. The action bar icon, credentials, URLs, logo and station
		// data stay in Preferences, and the in-memory bundles map is not cleared here.
		preferences.setAplicacion(null);
		preferences.setFragmentsValues(null);
		preferences.setParamsValues(null);
		preferences.setBundlesValues(null);
	}

	/**
	 * Replaces any Bundle already stored for that level. Ignored after desconectar until the next
	 * successful conectar.
	 */
	public void saveInstanceState(Integer nivel, Bundle bundle) {
		if (!desconectar) {
			Log.d(TAG, "saveInstanceState " + nivel);
			bundles.put(nivel, bundle);
		}
	}

	/**
	 * Returns null when nothing was saved for the level. The loop only logs the stored levels, and
	 * the language is then applied again before returning.
	 */
	public Bundle restoreInstanceState(Integer nivel) {
		Log.d(TAG, "restoreInstanceState " + nivel);
		Bundle bundle = bundles.get(nivel);
		for (Integer id : bundles.keySet()) {
			try {
				Log.d(TAG, "Id " + id + " bundle " + bundles.get(id));
			} catch (Exception e) {
				Log.e(TAG, "restoreInstanceState", e);
			}
		}
		Log.d(TAG, "restoreInstanceState " + bundle);
		configureLocale();
		return bundle;
	}
	
	/**
	 * Removing a level that is absent has no effect. clearBundles below empties every level at
	 * once.
	 */
	public void removeInstanceState(Integer nivel) {
		Log.d(TAG, "removeInstanceState " + nivel);
		bundles.remove(nivel);
	}

	public void clearBundles() {
		bundles.clear();
	}

	/**
	 * Output shape: [{"ID":2,"BUNDLE":[{"k":"v"},{"n":3}]}], with one single-key object per Bundle
	 * entry and a null Bundle written as an empty array. A JSONException stops the loop and
	 * returns the entries built so far.
	 */
	private JSONArray saveBundles(Map<Integer, Bundle> values) {
		JSONArray array = new JSONArray();
		try {
			for (Integer nivel : values.keySet()) {
				JSONObject entry = new JSONObject();
				entry.put(ID, nivel);
				Bundle bundle = values.get(nivel);
				JSONArray field = new JSONArray();
				if (bundle != null) {
					for (String key : bundle.keySet()) {
						JSONObject bundleValue = new JSONObject();
						bundleValue.put(key, bundle.get(key));
						field.put(bundleValue);
					}
				}
				entry.put(BUNDLE, field);
				array.put(entry);
			}
		} catch (JSONException e) {
			Log.e(TAG, "saveBundles", e);
		}
		Log.d(TAG, "saveBundles " + array.toString());
		return array;
	}
		
	/**
	 * Rebuilds the level map, and null data gives an empty map. Only Integer, Long, Boolean and
	 * string values are put back. Anything else, such as decimals, nested arrays or JSON null, is
	 * dropped. A number that fits in an int parses as Integer, so a long 7 written by saveBundles
	 * comes back through putInt.
	 */
	private Map<Integer, Bundle> restoreBundles(String data) {
		Map<Integer, Bundle> values = new HashMap<Integer, Bundle>();
		if (data != null) {
			Log.d(TAG, "restoreBundles " + data);
			try {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					Integer nivel = entry.getInt(ID);
					JSONArray field = entry.getJSONArray(BUNDLE);
					Bundle bundle = new Bundle();
					for (int j = 0; j < field.length(); j++) {
						JSONObject bundleValue = field.getJSONObject(j);
						for (Iterator<?> it = bundleValue.keys(); it.hasNext();) {
							String key = it.next().toString();
							Object value = bundleValue.get(key);
							if (value instanceof Integer) {
								bundle.putInt(key, (Integer) value);
							} else if (value instanceof Long) {
								bundle.putLong(key, (Long) value);
							} else if (value instanceof Boolean) {
								bundle.putBoolean(key, (Boolean) value);
							} else if (value instanceof CharSequence) {
								bundle.putString(key, ((CharSequence) value).toString());
							}							
						}
					}
					values.put(nivel, bundle);
				}
			} catch (JSONException e) {
				// A malformed entry stops parsing, and the levels read before it are kept in the
				// returned map.
				Log.e(TAG, "restoreBundles", e);
			}
		}
		return values;
	}
}
