/*
 * Holds a subscriber's predefined route: code, description, four amounts, a commission and two
 * optional addresses, all set and read through plain accessors.
 */
package info.jalvorix.servigestion.smart.cg.entity;

/**
 * Ruta predefinida de un abonado: importes y, si tiene, direcciones de recogida y destino.
 * La comisión queda a null cuando el servidor no la da, y así no cambia la de la reserva.
 */
public class RutaAbonado {

	private String codigo;
	private String descripcion;
	/**
	 * The amounts are Double rather than double so that null can mark a value the route does not
	 * give; unboxing a null into a double throws.
	 */
	private Double importeFijo;
	private Double importeMinimo;
	private Double venta;
	private Double coste;
	private Double comision;
	/**
	 * Either address may be null when the route has none. The Direccion objects are stored and
	 * returned as the same references, so changes made through a getter show in the route.
	 */
	private Direccion direccionRecogida;
	private Direccion direccionDestino;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public Double getImporteFijo() {
		return importeFijo;
	}

	public void setImporteFijo(Double importeFijo) {
		this.importeFijo = importeFijo;
	}

	public Double getImporteMinimo() {
		return importeMinimo;
	}

	public void setImporteMinimo(Double importeMinimo) {
		this.importeMinimo = importeMinimo;
	}

	public Double getVenta() {
		return venta;
	}

	public void setVenta(Double venta) {
		this.venta = venta;
	}

	public Double getCoste() {
		return coste;
	}

	public void setCoste(Double coste) {
		this.coste = coste;
	}

	public Double getComision() {
		return comision;
	}

	public void setComision(Double comision) {
		this.comision = comision;
	}

	public Direccion getDireccionRecogida() {
		return direccionRecogida;
	}

	public void setDireccionRecogida(Direccion direccionRecogida) {
		this.direccionRecogida = direccionRecogida;
	}

	public Direccion getDireccionDestino() {
		return direccionDestino;
	}

	public void setDireccionDestino(Direccion direccionDestino) {
		this.direccionDestino = direccionDestino;
	}
}
