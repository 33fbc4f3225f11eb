package info.jalvorix.servigestion.smart.cg.ws.json;

import android.content.Context;

import info.jalvorix.servigestion.smart.cg.entity.Aplicacion;
import info.jalvorix.servigestion.smart.cg.ws.ConstantesComunicaciones;
import info.jalvorix.servigestion.smart.cg.ws.HttpConnection;

/**
 * Contract for a request whose result and error state are stored on the command object after
 * process returns.
 */
public interface JsonCommand extends ConstantesComunicaciones {
	/**
	 * Indica si el comando se ha ejecutado correctamente
	 * 
	 * @return true si se ha podido ejecutar correctamente
	 */
	public boolean isOk();

	/**
	 * Procesa el comando. El resultado de esta operación se almacena en el
	 * propio objeto comando
	 * 
	 * @param conn
	 *            conexión a través de la cual realizar la petición
	 */
	public void process(HttpConnection conn, Context context, Aplicacion app);

	/**
	 * devuelve el mensaje del último error del comando
	 * 
	 * @return mensaje de error
	 */
	public String getLastError();
	
	
	/**
	 * Raw numeric code behind getLastError; 0 means success.
	 */
	public int getIdError();

}
