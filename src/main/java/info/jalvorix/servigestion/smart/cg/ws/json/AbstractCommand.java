/*
 * Base for JSON web-service commands: process wraps the subclass's getParams output with an app
 * tag, a timestamp, the IMEI and the app version, posts it through HttpConnection, and records the
 * result in error and milis. Replies with error 0 go to processData; other codes keep any
 * error_message, and getLastError maps the code to a localized string. Context and Aplicacion are
 * stored by process, so the helpers that read them need it to have run first.
 */
package info.jalvorix.servigestion.smart.cg.ws.json;

import android.content.Context;
import android.util.Log;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Aplicacion;
import info.jalvorix.servigestion.smart.cg.util.Utils;
import info.jalvorix.servigestion.smart.cg.ws.HttpConnection;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractCommand implements JsonCommand {

	/**
	 * Result code: 0 for success, the server's code from the reply, or 99 or 100 set locally by
	 * process.
	 */
	private int error;
	private Object response;

	/**
	 * Server time in milliseconds from the reply's data, or local time when the request failed
	 * locally; left unchanged when the server returns -5.
	 */
	private long milis;

	private Aplicacion aplicacion;

	private Context context;

	private String errorMessage;

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	@Override
    public boolean isOk() {
		return error == 0;
	}

	public long getMilis() {
		return milis;
	}

	public void setMilis(long milis) {
		this.milis = milis;
	}

	@Override
    public void process(HttpConnection conn, Context context,  Aplicacion app) {
		aplicacion = app;
		this.context = context;
		try {
			JSONObject main = new JSONObject();
			JSONObject jsonParams = getParams();
			// getParams must put a "ws" entry; without it getString throws and the command ends
			// with error 100.
			if (jsonParams.getString("ws").equals("ws")) {
				Log.i(getTag(), "Params " + jsonParams.toString());
			}
			jsonParams.put("app","cg");
			jsonParams.put("milis", System.currentTimeMillis());
			main.put("imei", getAplicacion().getImei());
			
			main.put("version_app", "1.60");
			main.put("params", jsonParams);
			// With no connection the command fails with 100 and the local clock as milis, without
			// posting anything.
			if (conn == null) {
				error = 100;
				milis = System.currentTimeMillis();
				return;
			}
			Object jsonResponse = conn.post(main);
			if(jsonResponse != null) {
				processResponse(jsonResponse);
			} else {
				error = 100;
				milis = System.currentTimeMillis();
			}
		} catch (IOException e) {
			Log.e(getTag(), "Error IOException", e);
			error = 99;
			milis = System.currentTimeMillis();
		} catch (JSONException e) {
			Log.e(getTag(), "Error JSONException", e);
			error = 100;
			milis = System.currentTimeMillis();
		}

	}

	/**
	 * Expects an object with "data" and "error"; a missing key throws into process, which records
	 * 100. Exceptions from processData also land there, so a reply with error 0 can still end as
	 * 100 with the local time in milis.
	 */
	private void processResponse(Object jsonResponse) throws JSONException {
		this.response = jsonResponse;
		JSONObject json = (JSONObject) jsonResponse;
		JSONObject data = json.getJSONObject("data");
		error = json.getInt("error");
		if (error != -5) {
			milis = data.getLong("milis");
		}
		Log.i("Command", data.toString());
		if (error == 0) {
			processData(data);
		} else {
			// errorMessage is only set here, so getLastError's fallback is null unless a failing
			// reply carried this field.
			if (data.has("error_message")) {
				Log.i("Command", "Error " + data.getString("error_message"));
				errorMessage = data.getString("error_message");
			}
		}
	}

	@Override
	public String toString() {
		return getTag() + " " + (response == null ? "null" : response.toString());
	}

	protected String getTag() {
		return getClass().getName();
	}

	protected abstract JSONObject getParams() throws JSONException;

	protected abstract void processData(JSONObject data) throws JSONException;

	protected Aplicacion getAplicacion() {
		return aplicacion;
	}

	protected String getEmisora() {
		return aplicacion.getEmisora();
	}

	protected JSONObject createDefaultParams(String servicio) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("ws", servicio);
		jsonParams.put("user", getAplicacion().getUsuario());
		jsonParams.put("password", getAplicacion().getPassword());
		return jsonParams;
	}

	@Override
	public String getLastError() {
		return getCommonsError(error);
	}

	@Override
	public int getIdError() {
		return error;
	}

	/**
	 * Codes -1 to -4, -6, 98, 99 and 100 map to fixed strings; any other code, e.g. a server 7
	 * with error_message "x", returns "x".
	 */
	private String getCommonsError(int err) {
		String message = null;
		switch (err) {
		case -1:
			message = getString(R.string.error_no_existe_imei);
			break;
		case -2:
			message = getString(R.string.error_no_existe_ws);
			break;
		case -3:
			message = getString(R.string.error_al_parsear_el_ws);
			break;
		case -4:
			message = getString(R.string.error_al_procesar_el_ws);
			break;
		case 98:
			message = getString(R.string.error_comunicaciones_bus);
			break;
		case 99:
			message = getString(R.string.error_comunicaciones);
			break;
		case 100:
			message = getString(R.string.error_respuesta_mal_formada);
			break;
		case -6:
			message = getString(R.string.error_terminal_hora_incorrecta);
			break;
		}
		// Sin mensaje común: se usa el recibido del servidor
		if (message == null)
			return errorMessage;
		return message;
	}

	public boolean pararActualizacion() {
		return false;
	}

	protected String dateToString(Date date) {
		return Utils.dateToString(date);
	}

	protected Date parseString(String date) {
		return Utils.parseString(date);
	}

	protected String getString(int resource) {
		return context.getString(resource);
	}

	protected String getString(int resource, Object... args) {
		return context.getString(resource, args);
	}
}
