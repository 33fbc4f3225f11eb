/*
 * Holds one vehicle position or event as read from the server, with optional text fields and
 * coordinates. Three checks tell whether a text field has content to show.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import java.util.Date;

/**
 * Posición o evento registrado de un vehículo. Los mostrar* indican si el dato tiene texto.
 */
public class Posicion {

	/**
	 * Boxed, so it stays null until set; unboxing a null from getTipoPosicion into an int throws
	 * NullPointerException.
	 */
	private Integer tipoPosicion;
	private Date fecha;
	private String idServicio;
	private String parada;
	private String recogida;
	private String destino;
	private double latitud;
	private double longitud;

	public Integer getTipoPosicion() {
		return tipoPosicion;
	}

	public void setTipoPosicion(Integer tipoPosicion) {
		this.tipoPosicion = tipoPosicion;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public String getIdServicio() {
		return idServicio;
	}

	public void setIdServicio(String idServicio) {
		this.idServicio = idServicio;
	}

	public String getParada() {
		return parada;
	}

	public void setParada(String parada) {
		this.parada = parada;
	}

	public String getRecogida() {
		return recogida;
	}

	public void setRecogida(String recogida) {
		this.recogida = recogida;
	}

	public String getDestino() {
		return destino;
	}

	public void setDestino(String destino) {
		this.destino = destino;
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	/**
	 * False for null and for the empty string, true otherwise, even for a single space.
	 * ConsultarPosicionesCommand stores "" for absent keys, so those give false.
	 */
	public boolean mostrarIdServicio() {
		return idServicio != null && !idServicio.isEmpty();
	}

	public boolean mostrarRecogida() {
		return recogida != null && !recogida.isEmpty();
	}

	public boolean mostrarDestino() {
		return destino != null && !destino.isEmpty();
	}
}
