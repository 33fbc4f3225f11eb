/*
 * Holds one taxi service booking as a mutable bean and turns it into an Android Bundle keyed by
 * the class's String constants. Setters store values as given, while the derived getters
 * (canonical id, service type text, importe, pending valuation, reference and history text)
 * recompute from the stored fields on each call. The estado field holds one of the ESTADO_ ints,
 * and each isX state check compares it with a single constant. getBundle reads most fields and
 * unboxes several wrapper fields, so those must be set before it is called.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import android.os.Bundle;

import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Servicio {

	/**
	 * Each String constant in this block except FECHA_MASK is a key that getBundle writes, so code
	 * reading the Bundle can look values up by these same names.
	 */
	public static final String ID_SERVICIO = "idServicio";
	public static final String EMISORA = "emisora";
	public static final String FECHA = "fecha";
	/**
	 * Pattern given to StringFormater.format in getBundle: two-digit day and month, four-digit
	 * year, then 24-hour hours and minutes.
	 */
	public static final String FECHA_MASK = "dd/MM/yyyy HH:mm";
	/**
	 * Key for the same fecha as the FECHA entry, stored as epoch milliseconds rather than
	 * formatted text.
	 */
	public static final String FECHA_TIMEMILIS = "fecha_timemilis";
	public static final String ESTADO = "estado";
	public static final String PARADA = "parada";
	public static final String NOMBRE = "nombre";
	public static final String REFERENCIA = "referencia";
	public static final String HISTORIAL = "historial";
	public static final String CIF = "cif";
	public static final String RUTA_ABONADO = "ruta_abonado";
	public static final String RECOGIDA = "recogida";
	public static final String PISO_PUERTA = "piso_puerta";
	public static final String DESTINO = "destino";
	public static final String REQUERIMIENTOS = "requerimientos";
	public static final String OBSERVACIONES = "observaciones";
	public static final String A_CREDITO = "aCredito";
	public static final String ORIGEN_ALTA = "origenAlta";
	/**
	 * Written under ORIGEN_ALTA by getBundle when origenAlta is null, so readers get 0 instead of
	 * a missing entry.
	 */
	public static final Integer SIN_ORIGEN = 0;
	/**
	 * Value of origenAlta that makes isKieroTaxi true, which in turn switches the "KT" forms of
	 * the id and service type text.
	 */
	public static final Integer ORIGEN_ALTA_KIEROTAXI = 10;
	public static final String TIPO_SERVICIO = "tipo_servicio";
	public static final String COLOR_TIPO_SERVICIO = "color_tipo_servicio";
	/**
	 * Reuses the Integer SIN_ORIGEN, so red is 0, the same default that colorTipoServicio starts
	 * with.
	 */
	public static final Integer COLOR_RED = SIN_ORIGEN;
	public static final Integer COLOR_GREEN = 1;
	public static final Integer COLOR_BLUE = 2;
	public static final String TIPO_REQUERIMIENTO = "tipo_requerimiento";
	public static final String ABONADO = "abonado";
	public static final String TELEFONO = "telefono";
	public static final String TELEFONO2 = "telefono2";
	public static final String TELEFONO_VEHICULO = "telefono_vehiculo";
	public static final String PAX = "pax";
	public static final String MALETAS = "maletas";
	public static final String TAXISTA = "taxista";
	public static final String NOMBRE_TAXISTA = "nombre_taxista";
	public static final String MATRICULA = "matricula";
	public static final String LATITUD = "latitud";
	public static final String LONGITUD = "longitud";
	public static final String LATITUD_VEHICULO = "latitud_vehiculo";
	public static final String LONGITUD_VEHICULO = "longitud_vehiculo";
	public static final String IMPORTE_FIJO = "importe_fijo";
	public static final String PEDIR_VENTA_COSTE = "pedir_venta_coste";
	public static final String NO_SHOW = "no_show";
	public static final String PENDIENTE_VALORAR = "pendiente_valorar";
	public static final String ANULADO = "anulado";
	public static final String NOTA_TAXISTA = "nota_taxista";
	public static final String VENTA = "venta";
	public static final String COSTE = "coste";
	public static final String IMPORTE = "importe";
	public static final String MOTIVO_ANULACION = "motivo_anulacion";
	public static final String CONDUCTOR_PREASIGNADO = "conductor_preasignado";
	
	/**
	 * Values are not in state order and not contiguous: FINALIZADO is 4, RESERVADO is 5, and 6 and
	 * 7 have no constant here.
	 */
	public static final int ESTADO_SIN_ASIGNAR = 0;
	public static final int ESTADO_ASIGNADO = 1;
	public static final int ESTADO_DESPACHADO = 2;
	public static final int ESTADO_OCUPADO = 3;
	public static final int ESTADO_RESERVADO = 5;
	public static final int ESTADO_FINALIZADO = 4;
	public static final int ESTADO_PENDIENTE = 8;
	public static final int ESTADO_ANULADO = 9;

	private String idServicio;
	private String emisora;
	private Date fecha;
	private String parada;
	private String nombre;
	private String referencia;
	private String historial;
	private String rutaAbonado;
	private String cif;
	private String recogida;
	private String pisoPuerta;
	private String destino;
	private List<String> requerimientos;
	private String observaciones;
	private Boolean aCredito;
	private Integer origenAlta;
	private String tipoServicio;
	// 0 rojo, 1 verde, 2 azul
	private int colorTipoServicio = COLOR_RED;
	private String tipoRequerimiento;
	private String abonado;
	private String telefono;
	private String telefono2;
	private String telefonoVehiculo;
	private int pax;
	private int maletas;
	private String taxista;
	private String nombreTaxista;
	private String matricula;
	private Double latitud;
	private Double longitud;
	private Double latitudVehiculo;
	private Double longitudVehiculo;
	private int estado;
	/**
	 * Not included in getBundle, so it does not travel with the Bundle.
	 */
	private Date fechaAvisoCliente;
	/**
	 * Kept as a Boolean, but isServicioConComision unboxes it, so it must be set before that
	 * method, isPendienteValorar or getBundle runs.
	 */
	private Boolean servicioConComision;
	private String motivoAnulacion;
	private String conductorPreasignado;
	private String notaTaxista;
	private Double importeFijo;
	private Double venta;
	private Double coste;
	private Boolean pedirVentaCoste;
	private Boolean noShow;

	public String getIdServicio() {
		return idServicio;
	}

	public void setIdServicio(String idServicio) {
		this.idServicio = idServicio;
	}

	/** 
	 * Obtiene el Id de Servicio canónico. Es decir, le antepone KT si es KieroTaxi
	 * 
	 * @return - ID canónico del servicio
	 */
	public String getCannonicalIdServicio() {
		// Example: origenAlta 10 and idServicio "123" give "KT 123"; any other or null origin
		// gives "123".
		return (isKieroTaxi()?"KT ":"")+getIdServicio();
	}
	
	public String getEmisora() {
		return emisora;
	}

	public void setEmisora(String emisora) {
		this.emisora = emisora;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public String getParada() {
		return parada;
	}

	public void setParada(String parada) {
		this.parada = parada;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getCif() {
		return cif;
	}

	public void setCif(String cif) {
		this.cif = cif;
	}

	public String getReferencia() {
		return referencia;
	}

	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}

	public String getHistorial() {
		return historial;
	}

	public void setHistorial(String historial) {
		this.historial = historial;
	}

	public String getRecogida() {
		return recogida;
	}

	public void setRecogida(String recogida) {
		this.recogida = recogida;
	}

	public String getPisoPuerta() {
		return pisoPuerta;
	}

	public void setPisoPuerta(String pisoPuerta) {
		this.pisoPuerta = pisoPuerta;
	}

	public String getDestino() {
		return destino;
	}

	public void setDestino(String destino) {
		this.destino = destino;
	}

	public List<String> getRequerimientos() {
		return requerimientos;
	}

	public void setRequerimientos(List<String> requerimientos) {
		this.requerimientos = requerimientos;
	}

	public String getObservaciones() {
		return observaciones;
	}

	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}

	public void setACredito(Boolean aCredito) {
		this.aCredito = aCredito;
	}

	public Boolean isACredito() {
		return aCredito;
	}

	public void setOrigenAlta(Integer origenAlta) {
		this.origenAlta = origenAlta;
	}

	public Integer getOrigenAlta() {
		return origenAlta;
	}
	
	public boolean isKieroTaxi() {
		// The null check comes first, so an unset origin counts as not KieroTaxi; equals compares
		// the Integer values rather than object identity.
		return (origenAlta != null && origenAlta.equals(ORIGEN_ALTA_KIEROTAXI));
	}
	
	public void setTipoServicio(String tipoServicio) {
		this.tipoServicio = tipoServicio;
	}
	
	public String getTipoServicio() {
		return tipoServicio;
	}
	
	public void setColorTipoServicio(int colorTipoServicio) {
		this.colorTipoServicio = colorTipoServicio;
	}
	
	public int getColorTipoServicio() {
		return colorTipoServicio;
	}
	
	public void setTipoRequerimiento(String tipoRequerimiento) {
		this.tipoRequerimiento = tipoRequerimiento;
	}
	
	public String getTipoRequerimiento() {
		return tipoRequerimiento;
	}
	
	/*
	 * Obtenemos el texto para el tipo de servicio, añadiéndole un * 
	 * */
	public String getTipoServicioText() {
		// tipoServicio must be non-null because length() is called on it. Examples: "VIP" gives
		// "*VIP*"; a KieroTaxi service with "VIP" gives "*KT*"; an empty string gives "" even for
		// KieroTaxi.
		return tipoServicio.length() > 0 ? "*" + (isKieroTaxi() ? "KT" : tipoServicio) + "*" : "";
	}

	public void setAbonado(String abonado) {
		this.abonado = abonado;
	}

	public String getAbonado() {
		return abonado;
	}

	public void setRutaAbonado(String rutaAbonado) {
		this.rutaAbonado = rutaAbonado;
	}

	public String getRutaAbonado() {
		return rutaAbonado;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefonoVehiculo(String telefonoVehiculo) {
		this.telefonoVehiculo = telefonoVehiculo;
	}

	public String getTelefonoVehiculo() {
		return telefonoVehiculo;
	}

	public void setTelefono2(String telefono2) {
		this.telefono2 = telefono2;
	}

	public String getTelefono2() {
		return telefono2;
	}

	public void setPax(int pax) {
		this.pax = pax;
	}

	public int getPax() {
		return pax;
	}

	public void setMaletas(int maletas) {
		this.maletas = maletas;
	}

	public int getMaletas() {
		return maletas;
	}

	public void setTaxista(String taxista) {
		this.taxista = taxista;
	}

	public String getTaxista() {
		return taxista;
	}

	public void setNombreTaxista(String nombreTaxista) {
		this.nombreTaxista = nombreTaxista;
	}

	public String getNombreTaxista() {
		return nombreTaxista;
	}

	public void setMatricula(String matricula) {
		this.matricula = matricula;
	}

	public String getMatricula() {
		return matricula;
	}

	public void setLatitud(Double latitud) {
		this.latitud = latitud;
	}

	public Double getLatitud() {
		return latitud;
	}

	public void setLongitud(Double longitud) {
		this.longitud = longitud;
	}

	public Double getLongitud() {
		return longitud;
	}

	public void setLatitudVehiculo(Double latitudVehiculo) {
		this.latitudVehiculo = latitudVehiculo;
	}

	public Double getLatitudVehiculo() {
		return latitudVehiculo;
	}

	public void setLongitudVehiculo(Double longitudVehiculo) {
		this.longitudVehiculo = longitudVehiculo;
	}

	public Double getLongitudVehiculo() {
		return longitudVehiculo;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public int getEstado() {
		return estado;
	}

	public Date getFechaAvisoCliente() {
		return fechaAvisoCliente;
	}

	public void setFechaAvisoCliente(Date fechaAvisoCliente) {
		this.fechaAvisoCliente = fechaAvisoCliente;
	}

	public void setServicioConComision(Boolean servicioConComision) {
		this.servicioConComision = servicioConComision;
	}

	public boolean isServicioConComision() {
		// Auto-unboxing the Boolean throws NullPointerException if setServicioConComision was
		// never called or was given null.
		return servicioConComision;
	}
	
	public void setMotivoAnulacion(String motivoAnulacion) {
		this.motivoAnulacion = motivoAnulacion;
	}
	
	public String getMotivoAnulacion() {
		return motivoAnulacion;
	}
	
	public void setConductorPreasignado(String conductorPreasignado) {
		this.conductorPreasignado = conductorPreasignado;
	}
	
	public String getConductorPreasignado() {
		return conductorPreasignado;
	}
	
	public boolean isPendiente() {
		// Each state check reads estado through getEstado(), so all of them agree with whatever
		// setEstado last stored.
		return (getEstado() == ESTADO_PENDIENTE);
	}
	
	public boolean isSinAsignar() {
		return (getEstado() == ESTADO_SIN_ASIGNAR);
	}
	
	public boolean isAsignado() {
		return (getEstado() == ESTADO_ASIGNADO);
	}
	
	public boolean isDespachado() {
		return (getEstado() == ESTADO_DESPACHADO);
	}
	
	public boolean isOcupado() {
		return (getEstado() == ESTADO_OCUPADO);
	}	

	public boolean isReservado() {
		return (getEstado() == ESTADO_RESERVADO);
	}
	
	public boolean isFinalizado() {
		return (getEstado() == ESTADO_FINALIZADO);
	}
	
	public boolean isAnulado() {
		return (getEstado() == ESTADO_ANULADO);
	}
	
	public void setNotaTaxista(String notaTaxista) {
		this.notaTaxista = notaTaxista;
	}
	
	public String getNotaTaxista() {
		return notaTaxista;
	}
	
	public void setImporteFijo(Double importeFijo) {
		this.importeFijo = importeFijo;
	}
	
	public Double getImporteFijo() {
		return importeFijo;
	}
	
	public void setVenta(Double venta) {
		this.venta = venta;
	}
	
	public Double getVenta() {
		return venta;
	}
	
	public void setCoste(Double coste) {
		this.coste = coste;
	}
	
	public Double getCoste() {
		return coste;
	}
	
	/**
	 * Devolvemos la venta por defecto; si es nula o 0.0 es el importe fijo
	 * */
	public Double getImporte() {
		// The null test must come before the comparison with 0.0, which unboxes venta. Example:
		// venta 12.5 returns 12.5; venta 0.0 or null with importeFijo 8.0 returns 8.0, and a null
		// importeFijo is returned as null.
		return (getVenta() != null && getVenta() != 0.0) ? getVenta() : getImporteFijo();
	}
	
	public Boolean getPedirVentaCoste() {
		return pedirVentaCoste;
	}
	
	public void setPedirVentaCoste(Boolean pedirVentaCoste) {
		this.pedirVentaCoste = pedirVentaCoste;
	}
	
	public Boolean getNoShow() {
		return noShow;
	}

	public void setNoShow(Boolean noShow) {
		this.noShow = noShow;
	}

	/**
	 * Comprueba si el servicio está pendiente de valorar
	 * 
	 * Sin comisión, con venta y coste pedidos y venta o coste igual a 0
	 * 
	 * @return - <code>true</code> si debe ser valorado
	 */
	public boolean isPendienteValorar() {
		// Short-circuiting decides which wrappers are unboxed: with commission true nothing else
		// is read; otherwise pedirVentaCoste must be non-null, and only when it is true are venta
		// and then, if venta is not 0, coste unboxed. Example: no commission, pedirVentaCoste
		// true, venta 10.0, coste 0.0 gives true.
		return (!isServicioConComision()) && (getPedirVentaCoste() && (getVenta().doubleValue() == 0 || getCoste().doubleValue() == 0)); 
	}
	
	/**
	 * Método para comprobar si el servicio es del mismo día
	 * 
	 * @param fecha - Fecha o Timestamp con la que comprobar si está en el mismo día
	 * 
	 * @return - <code>true</code> si el día del año coincide con el del servicio
	 */
	public boolean isMismoDia(Date fecha) {
		// YEAR and DAY_OF_YEAR are compared. Both dates must be non-null.
		Calendar cal = Calendar.getInstance();
		cal.setTime(fecha);

		Calendar calServicio = Calendar.getInstance();
		calServicio.setTime(getFecha());

		// Both Calendars use the device's default time zone, so two instants a few hours apart can
		// count as the same or different days depending on that zone; comparing YEAR as well keeps
		// the same day number in different years apart.
		return (cal.get(Calendar.YEAR) == calServicio.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == calServicio.get(Calendar.DAY_OF_YEAR));
	}

	/** 
	 * Módulo para obtener la referencia y el historial como una cadena única separada por pipes
	 *  
	 * @return - Cadena con la referencia y el historial
	 */
	public String getReferenciaHistorial() {

		// Filled in two steps so the separator is added only when both parts are present.
		StringBuffer referenciaHistorial = new StringBuffer(); 

		// An empty referencia is skipped, which leaves the buffer empty so the next block adds no
		// leading separator.
		if (getReferencia()!=null && !getReferencia().isEmpty()) {
			referenciaHistorial.append(getReferencia());
		}

		// historial is appended only when it is non-empty and differs from referencia. Examples:
		// "A" and "B" give "A | B"; "A" and "A" give "A"; null or empty referencia with "B" gives
		// "B"; both empty give "".
		if (getHistorial()!=null && !getHistorial().isEmpty() && (getReferencia() == null || (getReferencia()!=null && !getReferencia().equals(getHistorial())))) {				
			// Guards the separator, so the result never starts with " | ".
			if (referenciaHistorial.length()>0) {
				referenciaHistorial.append(" | ");
			}
			referenciaHistorial.append(getHistorial());				
		}

		return 	referenciaHistorial.toString();
	}

	/**
	 * Creamos el Bundle con los datos del Servicio
	 * 
	 * @return Bundle con la información del servicio
	 * */
	public Bundle getBundle() {

		Bundle bundle = new Bundle();
		// Unlike the optional fields below, these keys are always written, even when their value
		// is null.
		bundle.putString(ID_SERVICIO, getIdServicio());
		bundle.putString(EMISORA, getEmisora());
		// Both FECHA entries come from the same fecha; the getTime() call on the next line needs
		// fecha to be non-null.
		bundle.putString(FECHA, StringFormater.format(getFecha(), FECHA_MASK));				
		bundle.putLong(FECHA_TIMEMILIS, getFecha().getTime());	
		bundle.putString(PARADA, getParada());
		
		// Si el nombre existe...
		if (getNombre()!=null) { bundle.putString(NOMBRE, getNombre()); }
		
		// Si la referencia existe...
		if (getReferencia()!=null) { bundle.putString(REFERENCIA, getReferencia()); }
		
		// Si el historial existe...
		if (getHistorial()!=null) { bundle.putString(HISTORIAL, getHistorial()); }
		
		// Si el CIF existe...
		if (getCif()!=null) { bundle.putString(CIF, getCif()); }
		
		// Si hay una ruta de abonado...
		if (getRutaAbonado()!=null) { bundle.putString(RUTA_ABONADO, getRutaAbonado()); }
		
		bundle.putString(TAXISTA, getTaxista());
		bundle.putString(RECOGIDA, getRecogida());		
		bundle.putString(PISO_PUERTA, getPisoPuerta());
		
		// Si el destino existe...
		if (getDestino()!=null) { bundle.putString(DESTINO, getDestino()); }
		
		bundle.putString(OBSERVACIONES, getObservaciones());																					

		// Every putBoolean and putDouble call on a wrapper type unboxes its value. aCredito,
		// latitud, longitud, importeFijo, pedirVentaCoste and noShow must all be non-null, and so
		// must the result of getImporte(); a null venta or coste is sent as 0.0.
		bundle.putBoolean(A_CREDITO, isACredito());
		// A null origin is written as SIN_ORIGEN (0), so this key always holds an int.
		bundle.putInt(ORIGEN_ALTA, getOrigenAlta()==null?SIN_ORIGEN:getOrigenAlta().intValue());
		// Stores the decorated text from getTipoServicioText, such as "*VIP*" or "*KT*", not the
		// raw tipoServicio, and requires tipoServicio to be non-null.
		bundle.putString(TIPO_SERVICIO, getTipoServicioText());
		bundle.putString(TIPO_REQUERIMIENTO, getTipoRequerimiento());
		bundle.putString(ABONADO, getAbonado());
		bundle.putString(TELEFONO, getTelefono());
		bundle.putString(TELEFONO2, getTelefono2());
		bundle.putString(TELEFONO_VEHICULO, getTelefonoVehiculo());
		
		// A null list leaves the key out; an empty list is written as a zero-length array.
		if (getRequerimientos()!=null) {
			// The array is sized from the list before the loop and filled in iteration order, so
			// element positions match the list.
			String[] listaRequerimientos = new String[getRequerimientos().size()];
			int i = 0;
			for (String requerimiento : getRequerimientos()) {
				listaRequerimientos[i++] = requerimiento;
			}
			bundle.putStringArray(REQUERIMIENTOS, listaRequerimientos);
		}
		
		bundle.putString(TAXISTA, getTaxista());
		bundle.putString(NOMBRE_TAXISTA, getNombreTaxista());
		bundle.putString(MATRICULA, getMatricula());		
		bundle.putDouble(LATITUD, getLatitud());
		bundle.putDouble(LONGITUD, getLongitud());
		// Vehicle coordinates fall back to 0.0 when null, while LATITUD and LONGITUD above have no
		// fallback.
		bundle.putDouble(LATITUD_VEHICULO, getLatitudVehiculo()==null?0.0:getLatitudVehiculo());
		bundle.putDouble(LONGITUD_VEHICULO, getLongitudVehiculo()==null?0.0:getLongitudVehiculo());
		bundle.putDouble(IMPORTE_FIJO, getImporteFijo());
		bundle.putDouble(VENTA, getVenta()==null?0.0:getVenta());
		bundle.putDouble(COSTE, getCoste()==null?0.0:getCoste());
		bundle.putBoolean(PEDIR_VENTA_COSTE, getPedirVentaCoste());
		bundle.putBoolean(NO_SHOW, getNoShow());
		// Calls isPendienteValorar, so the non-null rules for servicioConComision,
		// pedirVentaCoste, venta and coste described there apply here too.
		bundle.putBoolean(PENDIENTE_VALORAR, isPendienteValorar());
		// ANULADO is derived from estado, so it duplicates the ESTADO entry written below as a
		// ready-made flag.
		bundle.putBoolean(ANULADO, isAnulado());
		bundle.putString(NOTA_TAXISTA, getNotaTaxista());																											
		bundle.putInt(PAX, getPax());
		bundle.putInt(MALETAS, getMaletas());
		
		// Raw state number, one of the ESTADO_ constants when set through them; a field never set
		// is 0, ESTADO_SIN_ASIGNAR.
		bundle.putInt(ESTADO, getEstado());
		bundle.putInt(COLOR_TIPO_SERVICIO, getColorTipoServicio());
		
		// motivoAnulacion is written only when non-empty, while conductorPreasignado on the next
		// line is written whenever it is non-null, even if empty.
		if (getMotivoAnulacion()!=null && !getMotivoAnulacion().isEmpty()) { bundle.putString(MOTIVO_ANULACION, getMotivoAnulacion()); }
		if (getConductorPreasignado()!=null) { bundle.putString(CONDUCTOR_PREASIGNADO, getConductorPreasignado()); }
						
		// Written last, using getImporte's fallback from venta to importeFijo; the result is
		// unboxed, so at least one of them must give a non-null value.
		bundle.putDouble(IMPORTE, getImporte());
		
		return bundle;
	}
}
