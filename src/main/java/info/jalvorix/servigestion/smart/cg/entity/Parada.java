/*
 * Plain holder for a taxi stand's code, description and three counters, with no checks on the
 * values stored.
 */
package info.jalvorix.servigestion.smart.cg.entity;

/**
 * Parada de taxis con sus contadores, como Zona.
 */
public class Parada {

	private String codigo;
	private String descripcion;
	/**
	 * The counters are stored as given; nothing here keeps them non-negative or ties numeroTaxis
	 * to numeroTaxisArea.
	 */
	private int numeroTaxis;
	private int numeroTaxisArea;
	private int numeroReservas;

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
	public int getNumeroTaxis() {
		return numeroTaxis;
	}
	public void setNumeroTaxis(int numero) {
		this.numeroTaxis = numero;
	}
	public int getNumeroTaxisArea() {
		return numeroTaxisArea;
	}
	public void setNumeroTaxisArea(int numero) {
		this.numeroTaxisArea = numero;
	}
	public int getNumeroReservas() {
		return numeroReservas;
	}
	public void setNumeroReservas(int numeroReservas) {
		this.numeroReservas = numeroReservas;
	}
}
