/*
 * Stores the app's settings in a private SharedPreferences file named "conf", each under a fixed
 * key. Every public setter goes through one of two private set overloads, which delete the key
 * when given null and otherwise write and commit at once. Getters read with a null or false
 * default, so an unset key reads as absent. A logo bitmap is kept as Base64 text of its PNG bytes
 * and rebuilt on read. A separate group of keys holds backup strings and an action bar icon number
 * kept as text.
 */
package info.jalvorix.servigestion.smart.cg.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Preferences {

	private static final String CENTRAL = "central";
	private static final String URL = "url";
	private static final String URL_AUTOCOMPLETADO = "url_autocompletado";
	private static final String USUARIO = "abonado";
	private static final String PASSWORD = "password";
	private static final String IDIOMA = "idioma";
	private static final String NOMBRE_EMISORA = "nombre_emisora";
	private static final String TELEFONO_EMISORA = "telefono_emisora";
	private static final String EMAIL_EMISORA = "email_emisora";
	private static final String SERIAL_NUMBER = "serial_number";
	private static final String LOGO = "logo";

	private static final String BACKUP_APLICACION = "backup";
	private static final String BACKUP_FRAGMENTS = "fragments";
	private static final String BACKUP_PARAMS = "params";
	private static final String BACKUP_ACTION_BAR = "action_bar";
	private static final String BACKUP_BUNDLES = "bundles";

	private static final String MAPA_SIN_ID = "mapa_sin_identificadores";

	/**
	 * get treats a stored string equal to this marker as absent; of the getters, only getLogo
	 * reads through get.
	 */
	private static final String NULL_VALUE = "_null";

	private SharedPreferences prefs;

	public Preferences(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app; every Preferences instance made
		// with any Context shares the same "conf" file.
		prefs = context.getSharedPreferences("conf", Context.MODE_PRIVATE);
	}

	public void setCentral(String central) {
		set(CENTRAL, central);
	}

	public String getCentral() {
		return getString(CENTRAL);
	}

	public void setUrlCentral(String central) {
		set(URL, central);
	}

	public String getUrlCentral() {
		return getString(URL);
	}

	public void setUrlAutoCompletado(String url) {
		set(URL_AUTOCOMPLETADO, url);
	}

	public String getUrlAutoCompletado() {
		return getString(URL_AUTOCOMPLETADO);
	}

	public void setIdioma(String idioma) {
		set(IDIOMA, idioma);
	}

	public String getIdioma() {
		return getString(IDIOMA);
	}

	public void setPassword(String password) {
		set(PASSWORD, password);
	}

	public String getPassword() {
		return getString(PASSWORD);
	}

	public void setAbonado(String usuario) {
		set(USUARIO, usuario);
	}

	public String getUsuario() {
		return getString(USUARIO);
	}

	public void setNombreEmisora(String nombre_emisora) {
		set(NOMBRE_EMISORA, nombre_emisora);
	}

	public String getNombreEmisora() {
		return getString(NOMBRE_EMISORA);
	}

	public void setTelefonoEmisora(String telefono_emisora) {
		set(TELEFONO_EMISORA, telefono_emisora);
	}

	public String getTelefonoEmisora() {
		return getString(TELEFONO_EMISORA);
	}

	public void setEmailEmisora(String email_emisora) {
		set(EMAIL_EMISORA, email_emisora);
	}

	public String getEmailEmisora() {
		return getString(EMAIL_EMISORA);
	}

	public void setNumeroSerie(String serial_number) {
		set(SERIAL_NUMBER, serial_number);
	}

	public String getNumeroSerie() {
		return getString(SERIAL_NUMBER);
	}

	public void setMapaSinIdentificadores(boolean mapa_sin_identificadores) {
		set(MAPA_SIN_ID, Boolean.valueOf(mapa_sin_identificadores));
	}
	
	public boolean isMapaSinIdentificadores() {
		// A key that was never written reads as false.
		return getBoolean(MAPA_SIN_ID);
	}

	public void setLogo(Bitmap logo) {
		set(LOGO, encodeTobase64(logo));
	}

	public Bitmap getLogo() {
		// Returns null when the key is missing or holds the null marker, so decodeBase64 is never
		// called on null.
		if (get(LOGO) == null)
			return null;

		return decodeBase64(get(LOGO));
	}
	
	// --------------------------------
	// BACKUP
	// --------------------------------
	public void setAplicacion(String aplicacion) {
		set(BACKUP_APLICACION, aplicacion);
	}

	public String getAplicacion() {
		return getString(BACKUP_APLICACION);
	}
	
	public void setFragmentsValues(String fragmentValues) {
		set(BACKUP_FRAGMENTS, fragmentValues);
	}
	
	public String getFragmentsValues() {
		return getString(BACKUP_FRAGMENTS);
	}
	
	public void setParamsValues(String paramValues) {
		set(BACKUP_PARAMS, paramValues);
	}
	
	public String getParamsValues() {
		return getString(BACKUP_PARAMS);
	}
	
	/**
	 * The icon is stored as text, so getActionBar must parse it back.
	 */
	public void setActionBar(int actionBarIcon) {
		set(BACKUP_ACTION_BAR, String.valueOf(actionBarIcon));
	}
	
	public int getActionBar() {
		// Returns 0 when nothing was stored. Only setActionBar writes this key, and it writes
		// String.valueOf of an int, so the text parses back, e.g. -5 is stored as "-5" and read as
		// -5.
		if (getString(BACKUP_ACTION_BAR)!=null) {
			return Integer.valueOf(getString(BACKUP_ACTION_BAR));
		} else
			return 0;
	}
	
	public void setBundlesValues(String bundlesValues) {
		set(BACKUP_BUNDLES, bundlesValues);
	}
	
	public String getBundlesValues() {
		return getString(BACKUP_BUNDLES);
	}

	@SuppressLint("CommitPrefEdits")
	private void set(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		// Removing the key instead of storing text makes a later getString fall back to its null
		// default.
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		// commit writes to storage before returning, so a following read sees the new value; it
		// blocks the calling thread while it writes.
		editor.commit();
	}

	private String getString(String key) {
		return prefs.getString(key, null);
	}

	@SuppressLint("CommitPrefEdits")
	private String get(String key) {
		String r = prefs.getString(key, null);

		if (r != null && r.equals(NULL_VALUE)) {
			return null;
		} else
			return r;
	}

	@SuppressLint("CommitPrefEdits")
	private void set(String key, Boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value == null)
			editor.remove(key);
		else
			editor.putBoolean(key, value.booleanValue());

		editor.commit();
	}

	private Boolean getBoolean(String key) {
		// Wraps the primitive read with a false default into a Boolean, which
		// isMapaSinIdentificadores unboxes.
		return Boolean.valueOf(prefs.getBoolean(key, false));
	}

	private String encodeTobase64(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the bytes and the image
		// reads back unchanged.
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] b = baos.toByteArray();
		// Base64.DEFAULT inserts line breaks. decodeBase64 uses Base64.DEFAULT as well, so
		// the two round-trip.
		return Base64.encodeToString(b, Base64.DEFAULT);

	}

	private Bitmap decodeBase64(String input) {
		// Base64.decode throws IllegalArgumentException on malformed text, and BitmapFactory
		// returns null when the bytes are not a readable image.
		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedByte, 0,
				decodedByte.length);
	}
}
