package info.jalvorix.servigestion.smart.cg.entity;

/**
 * Usuario de un abonado: código pedido y nombre devuelto (o el texto del error).
 */
public class UsuarioAbonado {

	private String codigo;
	private String nombre;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	/**
	 * Holds either the user's name or the error text. Nothing in this class tells the two apart.
	 */
	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
}
