/*
 * Plain mutable holder for a call's date, tiempo, line, remitente, extension and integer state,
 * with no logic of its own.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import java.util.Date;

public class Llamada {

    /**
     * State codes for setEstado. A new instance has estado 0, which equals SIN_ESTADO, and
     * setEstado accepts any int, not only these values.
     */
    public final static int SIN_ESTADO = 0;
    public final static int ESTADO_EN_COLA = 10;
    public final static int ESTADO_EN_CURSO = 11;
    public final static int ESTADO_ATENDIDA = 12;
    public final static int ESTADO_PERDIDA = 99;

    /**
     * The Date is kept by reference, so changing it after setFecha also changes this record.
     */
    private Date fecha;
    private int tiempo;
    private String linea;
    private String remitente;
    private String extension;
    private int estado;

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public String getLinea() {
        return linea;
    }

    public String getRemitente() {
        return remitente;
    }

    public void setRemitente(String remitente) {
        this.remitente = remitente;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    public void setTiempo(int tiempo) {
        this.tiempo = tiempo;
    }

    public int getTiempo() {
        return tiempo;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public int getEstado() {
        return estado;
    }
}
