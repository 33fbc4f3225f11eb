package info.jalvorix.servigestion.smart.cg.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversión de fechas con el formato del servidor, el mismo que Taxi.setFecha(String): la Z es
 * literal y se usa la zona horaria del dispositivo. Un valor nulo o no válido da null.
 */
public class Utils {

	public static final String FORMATO_FECHA = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	public static String dateToString(Date fecha) {
		// SimpleDateFormat is not thread-safe, so each call makes its own.
		return fecha == null ? null : new SimpleDateFormat(FORMATO_FECHA).format(fecha);
	}

	public static Date parseString(String fecha) {
		return parseString(fecha, FORMATO_FECHA);
	}

	public static Date parseString(String fecha, String formato) {
		if (fecha == null)
			return null;
		try {
			// A parse error is logged and gives null. Callers must check for it, as
			// ConsultarTareasCommand does.
			return new SimpleDateFormat(formato).parse(fecha);
		} catch (ParseException e) {
			Log.e("Utils", "Error al parsear la fecha " + fecha, e);
			return null;
		}
	}
}
