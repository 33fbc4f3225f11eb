/*
 * Turns a booking JSON object from the web service into a Reserva, plus an optional
 * DatosEdicionReserva. processData overrides the AbstractCommand hook and hands the whole response
 * to loadReserva. loadReserva builds a fresh Reserva on each call and passes the pickup and
 * destination objects to the static loadDireccion. Most optional keys fall back to empty strings,
 * zero or false, and a few nested blocks are attached only when present. Callers read the parsed
 * objects back through getReserva and getDatosEdicionReserva.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import android.util.Log;

import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.entity.DatosEdicionReserva;
import info.jalvorix.servigestion.smart.cg.entity.Direccion;
import info.jalvorix.servigestion.smart.cg.entity.Requerimiento;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metodos comunes de lectura de datos de reservas.
 */
public abstract class AbstractDatosReservaCommand extends AbstractCommand 
{
	/**
	 * Replaced by a new instance on every loadReserva call; it is protected so subclasses can read
	 * or adjust it after loading.
	 */
	protected Reserva reserva;	
	/**
	 * Stays null until a loaded response carries a datos_edicion object, because it is assigned
	 * only inside that branch of loadReserva.
	 */
	private DatosEdicionReserva datosEdicionReserva = null;
	public Reserva getReserva() 
	{
		return reserva;
	}


	public DatosEdicionReserva getDatosEdicionReserva() {
		return datosEdicionReserva;
	}

	/**
	 * Builds a Direccion from one address object. via, latitud and longitud are mandatory, so a
	 * missing one throws JSONException. pdi is set only when present, and observaciones falls back
	 * to an empty string.
	 */
	public static Direccion loadDireccion(JSONObject jsonDir) throws JSONException 
	{
		Direccion dir = new Direccion();
		if (jsonDir.has("pdi")) 
		{
			dir.setPdi(jsonDir.getString("pdi"));
		}
		dir.setVia(jsonDir.getString("via"));
		dir.setLatitud(jsonDir.getDouble("latitud"));
		dir.setLongitud(jsonDir.getDouble("longitud"));
		// The postal block is all or nothing: codigo_postal acts as the marker, and once it is
		// present the other six keys must all exist or getString throws.
		if (jsonDir.has("codigo_postal"))
		{
			dir.setCodigoPostal(jsonDir.getString("codigo_postal"));
			dir.setCodigoPoblacion(jsonDir.getString("codigo_poblacion"));
			dir.setPoblacion(jsonDir.getString("poblacion"));
			dir.setCodigoProvincia(jsonDir.getString("codigo_provincia"));
			dir.setProvincia(jsonDir.getString("provincia"));
			dir.setCodigoPais(jsonDir.getString("codigo_pais"));
			dir.setPais(jsonDir.getString("pais"));
		}
		dir.setObservaciones(jsonDir.has("observaciones") ? jsonDir.getString("observaciones") : "");
		return dir;
	}
	
	/**
	 * Delegates the whole response to loadReserva, so subclasses that need extra fields can
	 * override either method.
	 */
	@Override
	protected void processData(JSONObject json) throws JSONException 
	{
		loadReserva(json);
	}
		
	/**
	 * The new Reserva is assigned to the field before any key is read. A JSONException part-way
	 * through therefore leaves a partly filled Reserva in the field and propagates to the caller.
	 */
	protected void loadReserva(JSONObject json) throws JSONException
	{
		Log.i("DatosNuevaReserva", "Json " + json);
		reserva = new Reserva();
		reserva.setIdReserva(json.has("id_reserva") ? json.getString("id_reserva") : "");
		reserva.setEmisora(json.has("emisora") ? json.getString("emisora") : "");
		// fecha is parsed only when present; when it is absent the Reserva keeps its constructor
		// default, unlike the string fields that default to empty.
		if (json.has("fecha"))
		{
			reserva.setFecha(parseString(json.getString("fecha")));
		}
		reserva.setTaxista(json.has("taxista") ? json.getString("taxista") : "");
		
		// A conductor object, when sent, must contain codigo, nombre and taxista; taxista is
		// stored as the driver's codigoTaxista.
		if (json.has("conductor"))
		{
			JSONObject jConductor = json.getJSONObject("conductor");
			Conductor conductor = new Conductor();
			conductor.setCodigo(jConductor.getString("codigo"));
			conductor.setNombre(jConductor.getString("nombre"));
			conductor.setCodigoTaxista(jConductor.getString("taxista"));
			reserva.setConductor(conductor);
		}
		
		reserva.setTelefonoPrincipal(json.has("telefono_principal") ? json.getString("telefono_principal") : "");
		reserva.setTelefonoSecundario(json.has("telefono_secundario") ? json.getString("telefono_secundario") : "");
		reserva.setAbonado(json.has("abonado") ? json.getString("abonado") : "");
		reserva.setNombreAbonado(json.has("nombre_abonado") ? json.getString("nombre_abonado") : "");
		reserva.setUsuarioAbonado(json.has("usuario_abonado") ? json.getString("usuario_abonado") : "");
		reserva.setRutaAbonado(json.has("ruta_abonado") ? json.getString("ruta_abonado") : "");
		reserva.setResponsable(json.has("responsable") ? json.getString("responsable") : "");
		reserva.setNombre(json.has("nombre") ? json.getString("nombre") : "");
		reserva.setCif(json.has("cif") ? json.getString("cif") : "");
		reserva.setReferencia(json.has("referencia") ? json.getString("referencia") : "");
		reserva.setHistorial(json.has("historial") ? json.getString("historial") : "");
		// Missing amounts default to 0, so an absent amount cannot be told apart from an explicit
		// zero.
		reserva.setImporteFijo(json.has("importe_fijo") ? json.getDouble("importe_fijo") : 0);
		reserva.setImporteMinimo(json.has("importe_minimo") ? json.getDouble("importe_minimo") : 0);
		reserva.setVenta(json.has("venta") ? json.getDouble("venta") : 0);
		reserva.setCoste(json.has("coste") ? json.getDouble("coste") : 0);
		reserva.setPrecioPresupuesto(json.has("precio_presupuesto") ? json.getDouble("precio_presupuesto") : 0.0);
		reserva.setComision(json.has("comision") ? json.getDouble("comision") : 0);
		// Freshly loaded prices always start as unmodified.
		reserva.setPreciosModificados(false);
		// The has() && getBoolean() pattern makes an absent key read as false without throwing.
		reserva.setCredito(json.has("credito") && json.getBoolean("credito"));
		reserva.setIdaVuelta(json.has("ida_vuelta") && json.getBoolean("ida_vuelta"));
		reserva.setPendienteCobro(json.has("pendiente_cobro") && json.getBoolean("pendiente_cobro"));
		reserva.setObservaciones(json.has("observaciones") ? json.getString("observaciones") : "");
		// Pickup and destination are parsed as full address objects and left unset when their key
		// is missing; a JSONException from loadDireccion aborts the whole load.
		if (json.has("recogida")) 
		{
			reserva.setDireccionRecogida(loadDireccion(json.getJSONObject("recogida")));
		}
		reserva.setPisoPuerta(json.has("piso_puerta") ? json.getString("piso_puerta") : "");
		if (json.has("destino"))
		{
			Log.i("DatosNuevaReserva", "Destino " + json.getJSONObject("destino"));
			reserva.setDireccionDestino(loadDireccion(json.getJSONObject("destino")));
		}
						
		// The list is set even when requerimientos is absent, so readers get an empty list. An
		// array of two objects yields two Requerimiento entries in the same order. Each entry
		// needs codigo and descripcion, and seleccionado, defaulting to false, becomes solicitado.
		List<Requerimiento> requerimientos = new ArrayList<Requerimiento>();
		if (json.has("requerimientos"))
		{
			JSONArray jReqs = json.getJSONArray("requerimientos");
			JSONObject jReq;
			Requerimiento req;
			for (int i=0; i < jReqs.length(); i++)
			{
				jReq = jReqs.getJSONObject(i);
				req = new Requerimiento();
				req.setCodigo(jReq.getString("codigo"));
				req.setDescripcion(jReq.getString("descripcion"));
				req.setSolicitado(jReq.has("seleccionado") && jReq.getBoolean("seleccionado"));
				requerimientos.add(req);
			}
		}
		reserva.setRequerimientos(requerimientos);
		reserva.setTipoRequerimiento(json.has("tipo_requerimiento") ? json.getString("tipo_requerimiento") : "");
		reserva.setParada(json.has("parada") ? json.getString("parada") : "");
		reserva.setPax(json.has("pax") ? json.getInt("pax") : 0);
		reserva.setPaxChild(json.has("pax_child") ? json.getInt("pax_child") : 0);
		reserva.setMaletas(json.has("maletas") ? json.getInt("maletas") : 0);
		
		// Each solicitar_* flag falls back to the inherited RESULT_NO_SOLICITAR when missing, and
		// text settings fall back to empty strings. The same object is both kept in the field and
		// attached to the Reserva, so changes through either reference are shared.
		if (json.has("datos_edicion"))
		{
			JSONObject jDatosEdicion = json.getJSONObject("datos_edicion");
			datosEdicionReserva = new DatosEdicionReserva();
			datosEdicionReserva.setSolicitarNombre(jDatosEdicion.has("solicitar_nombre") ? jDatosEdicion.getInt("solicitar_nombre") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setSolicitarResponsable(jDatosEdicion.has("solicitar_responsable") ? jDatosEdicion.getInt("solicitar_responsable") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setSolicitarCif(jDatosEdicion.has("solicitar_cif") ? jDatosEdicion.getInt("solicitar_cif") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setSolicitarReferencia(jDatosEdicion.has("solicitar_referencia") ? jDatosEdicion.getInt("solicitar_referencia") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setTituloReferencia(jDatosEdicion.has("titulo_referencia") ? jDatosEdicion.getString("titulo_referencia") : "");
			datosEdicionReserva.setSolicitarHistorial(jDatosEdicion.has("solicitar_historial") ? jDatosEdicion.getInt("solicitar_historial") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setSolicitarUsuarioAbonado(jDatosEdicion.has("solicitar_usuario_abonado") ? jDatosEdicion.getInt("solicitar_usuario_abonado") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setSolicitarRutaAbonado(jDatosEdicion.has("solicitar_ruta_abonado") ? jDatosEdicion.getInt("solicitar_ruta_abonado") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setSolicitarImportes(jDatosEdicion.has("solicitar_importes") ? jDatosEdicion.getInt("solicitar_importes") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setSolicitarCreditoCash(jDatosEdicion.has("solicitar_credito_contado") ? jDatosEdicion.getInt("solicitar_credito_contado") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setSolicitarVentaCoste(jDatosEdicion.has("solicitar_venta_coste") ? jDatosEdicion.getInt("solicitar_venta_coste") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setSolicitarPrecioPresupuesto(jDatosEdicion.has("solicitar_precio_presupuesto") ? jDatosEdicion.getInt("solicitar_precio_presupuesto") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setSolicitarComision(jDatosEdicion.has("solicitar_comision") ? jDatosEdicion.getInt("solicitar_comision") : RESULT_NO_SOLICITAR);
			datosEdicionReserva.setFormatoNombre(jDatosEdicion.has("formato_nombre") ? jDatosEdicion.getString("formato_nombre") : "");
			datosEdicionReserva.setFormatoCif((jDatosEdicion.has("formato_cif") ? jDatosEdicion.getString("formato_cif") : ""));
			reserva.setDatosEdicionReserva(datosEdicionReserva);
		}
		
	}
	
	/**
	 * Always returns true.
	 */
	public boolean pararActualizacion()
	{
		return true;
	}
}
