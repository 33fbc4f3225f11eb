package info.jalvorix.servigestion.smart.cg.entity;

import android.os.Bundle;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Taxi/driver position and state. The taxista field holds a code that may contain spaces, which
 * getCodigo and getSubCodigo split apart.
 */
public class Taxi {

	/** Código */
	private String taxista;
	/** Licencia */
	private int licencia;
	/** Fecha */
	private Date fecha;
	/** Latitude */
	private Double latitud;
	/** Longitud */
	private Double longitud;
	/** Parada */
	private String parada="";
	/** Estado */
	private int estado;
	/** Descripción */
	private String descripcion;
	/** Id del servicio */
	private String idServicio;
	/** Id Marker */
	private String idMarker;
	/** Emisora */
	private String emisora;
	/** Tipo de Requerimiento si tiene */
	private String tipoRequerimiento;
	/** Teléfono del taxista, si tiene */
	private String telefono;
	/** Nombre del conductor, si tiene */
	private String nombre;
	
	/** Constantes de estados */
	public static final int ESTADO_DESCONOCIDO = -1;
	/**
	 * These codes differ from Servicio's state codes; for example, OCUPADO is 4 here but 3 in
	 * Servicio.
	 */
	public static final int ESTADO_DESCONECTADO = 0;
	public static final int ESTADO_LIBRE = 1;
	public static final int ESTADO_EN_PARADA = 2;
	public static final int ESTADO_DESPACHADO = 3;
	public static final int ESTADO_OCUPADO = 4;
	public static final int ESTADO_SANCIONADO = 5;
	public static final int ESTADO_FUERA_SERVICIO = 6;
	public static final int ESTADO_SIN_CONEXION = 9;

	public Taxi() {
	}

	public String getCodigo() {
		// Returns the text before the first space. For example, "123 45" gives "123". Throws if
		// taxista is null.
		return (getTaxista().indexOf(" ")!=-1?getTaxista().substring(0, getTaxista().indexOf(" ")):getTaxista());
	}

	public String getSubCodigo() {
		// Starts at the last space and keeps that space. For example, "123 45" gives " 45". With
		// no space, the whole value is returned.
		return (getTaxista().indexOf(" ")!=-1?getTaxista().substring(getTaxista().lastIndexOf(" ")):getTaxista());		
	}

	public String getTaxista() {
		return taxista;
	}

	public void setTaxista(String taxista) {
		this.taxista = taxista;
	}

	public int getLicencia() {
		return licencia;
	}

	public void setLicencia(int licencia) {
		this.licencia = licencia;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public void setFecha(String fecha) {
		try {
			// Parses an ISO-like UTC string such as "2020-01-02T03:04:05Z". The 'Z' is a literal,
			// so the device default time zone is applied. If parsing fails, the error is only
			// logged and fecha keeps its previous value.
			setFecha((new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'")).parse(fecha));    		
		} catch (ParseException ex) {
			Log.e("Taxi","Error al parsear la fecha "+fecha,ex);
		}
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

	public String getParada() {
		return parada;
	}

	public void setParada(String parada) {
		this.parada = parada;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public int getEstado() {
		return estado;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setIdServicio(String idServicio) {
		this.idServicio = idServicio;
	}

	public String getIdServicio() {
		return idServicio;
	}

	public void setIdMarker(String idMarker) {
		this.idMarker = idMarker;
	}

	public String getIdMarker() {
		return idMarker;
	}

	public void setEmisora(String emisora) {
		this.emisora = emisora;
	}

	public String getEmisora() {
		return emisora;
	}
	
	/**
	 * Obtenemos la descripción del conductor: descripción y tipo de requerimiento, si tiene
	 * 
	 * @return	- Descripción completa
	 * */
	public String getDescripcionCompleta() {
		// A null descripcion becomes "null" in the result. The " - " suffix is added only for a
		// non-empty requirement type.
		return 	getDescripcion()+
				(getTipoRequerimiento()!=null && !getTipoRequerimiento().isEmpty()?" - "+getTipoRequerimiento():"");		
	}

	public String getTipoRequerimiento() {
		return tipoRequerimiento;
	}

	public void setTipoRequerimiento(String tipoRequerimiento) {
		this.tipoRequerimiento = tipoRequerimiento;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getNombre() {
		return nombre;
	}
	
	/** Obtenemos si el Conductor está disponible o no */
	public boolean isLibre() {
		return (getEstado()==ESTADO_LIBRE);
	}
	
	/** Obtenemos si el Conductor está despachado o no */
	public boolean isDespachado() {
		return (getEstado()==ESTADO_DESPACHADO);
	}
	
	/** Obtenemos si el Conductor está ocupado o no */
	public boolean isOcupado() {
		return (getEstado()==ESTADO_OCUPADO);
	}
	
	/** Obtenemos si el Conductor está en parada o no */
	public boolean isEnParada() {
		return (getEstado()==ESTADO_EN_PARADA);		
	}
	
	/** Obtenemos si el Conductor está sancionado o no */
	public boolean isSancionado() {
		return (getEstado()==ESTADO_SANCIONADO);		
	}
	
	/** Obtenemos si el Conductor está fuera de servicio o no */
	public boolean isFueraDeServicio() {
		return (getEstado()==ESTADO_FUERA_SERVICIO);		
	}
	
	/** Obtenemos si el Conductor está desconectado o no */
	public boolean isDesconectado() {
		// Unknown (-1), disconnected (0) and no connection (9) all count as disconnected.
		return (getEstado()==ESTADO_DESCONECTADO||getEstado()==ESTADO_DESCONOCIDO||getEstado()==ESTADO_SIN_CONEXION);
	}
		
	/**
	 * Creamos el Bundle con los datos del conductor
	 * 
	 * @return Bundle con el código y la descripción del taxista
	 * */
	public Bundle getConductorBundle() {

		Bundle bundle = new Bundle();
		// These keys are literal strings, not constants. Any receiver must use exactly the same
		// spelling.
		bundle.putString("CODIGO_CONDUCTOR", getCodigo());
		bundle.putString("DESCRIPCION_TAXISTA", getTaxista());
		return bundle;
	}
}
