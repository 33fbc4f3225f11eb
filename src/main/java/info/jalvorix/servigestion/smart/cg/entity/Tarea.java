package info.jalvorix.servigestion.smart.cg.entity;

import android.os.Bundle;

import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.Calendar;
import java.util.Date;

/**
 * Scheduled task; getBundle() exposes its id, formatted date, descripcion and reserva flag.
 */
public class Tarea {
	
	public static final String ID_TAREA = "idTarea";
	public static final String FECHA = "fecha";
	public static final String FECHA_MASK = "dd/MM/yyyy HH:mm";
	public static final String DESCRIPCION = "descripcion";

	public static final String RESERVA = "reserva";

	private String idTarea;
	private Date fecha;
	private String descripcion;

	private Boolean reserva;

	public String getIdTarea() {
		return idTarea;
	}

	public void setIdTarea(String idTarea) {
		this.idTarea = idTarea;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public void setReserva(Boolean reserva) {
		this.reserva = reserva;
	}
	
	public boolean isReserva() {
		// Unboxes reserva, so this throws if setReserva was never called; getBundle() depends on
		// it.
		return reserva;
	}
	
	/**
	 * Método para comprobar si la tarea es del mismo día
	 * 
	 * @param fecha - Fecha o Timestamp con la que comprobar si está en el mismo día
	 * 
	 * @return - <code>true</code> si el día del año coincide con el de la tarea
	 */
	public boolean isMismoDia(Date fecha) {
		// Compares YEAR and DAY_OF_YEAR. Both dates must be non-null.
		Calendar cal = Calendar.getInstance();
		cal.setTime(fecha);

		Calendar calServicio = Calendar.getInstance();
		calServicio.setTime(getFecha());

		return (cal.get(Calendar.YEAR) == calServicio.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == calServicio.get(Calendar.DAY_OF_YEAR));
	}
	
	/**
	 * Creamos el Bundle con los datos de la Tarea
	 * 
	 * @return Bundle con la información de la tarea
	 * */
	public Bundle getBundle() {

		Bundle bundle = new Bundle();
		bundle.putString(ID_TAREA, getIdTarea());
		// fecha must be set, because the formatter receives it directly.
		bundle.putString(FECHA, StringFormater.format(getFecha(), FECHA_MASK));				
		bundle.putString(DESCRIPCION, getDescripcion());															
		bundle.putBoolean(Tarea.RESERVA, isReserva());
		
		return bundle;
	}
}
