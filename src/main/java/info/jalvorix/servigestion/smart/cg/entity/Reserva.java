/*
 * Holds one booking's data: contacts, dates, pickup and destination addresses, prices,
 * requirements and the assigned driver. It is filled from JSON by set(JSONObject) or set(String),
 * written back by toJSONObject, and flattened into an Android Bundle of mostly display-ready
 * strings by getBundle. The six price setters share the preciosModificados flag: a non-null price
 * that differs from the stored one turns it on, and only setPreciosModificados turns it off.
 * set(JSONObject) calls those setters first and then overwrites the flag with the JSON value.
 * Pickup and destination getters create empty Direccion objects on demand, so reading them can
 * change what toJSONObject later emits.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import android.os.Bundle;
import android.util.Log;

import info.jalvorix.servigestion.smart.cg.util.Utils;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Información de la Reserva.
 */

public class Reserva {
    /**
     * Keys for JSON fields and Bundle entries; toJSONObject, set(JSONObject) and getBundle use the
     * same constant for the same value.
     */
    public static final String RESERVA = "reserva";
    public static final String CONDUCTOR = "conductor";
    public static final String RESPONSABLE = "responsable";
    public static final String TIPO_REQUERIMIENTO = "tipoRequerimiento";
    public static final String REQUERIMIENTOS_ARRAY = "requerimientos_array";
    public static final String NUMERO_RESERVAS = "numero_reservas";
    public static final String FECHA = "fecha";
    public static final String FECHA_RECOGIDA = "fecha_recogida";
    public static final String EMISORA = "emisora";
    public static final String TAXISTA = "taxista";
    public static final String TELEFONO_PRINCIPAL = "telefono_principal";
    public static final String TELEFONO_SECUNDARIO = "telefono_secundario";
    public static final String OBSERVACIONES = "observaciones";
    public static final String REQUERIMIENTOS = "requerimientos";
    public static final String NOMBRE = "nombre";
    public static final String ID_RESERVA = "id_reserva";
    public static final String ORIGEN = "origen";
    public static final String ESTADO = "estado";
    public static final String COSTE = "coste";
    public static final String ABONADO = "abonado";
    public static final String CIF = "cif";
    public static final String RUTA_ABONADO = "ruta_abonado";
    public static final String USUARIO_ABONADO = "usuario_abonado";
    public static final String NOMBRE_ABONADO = "nombreAbonado";
    public static final String REFERENCIA = "referencia";
    public static final String HISTORIAL = "historial";
    public static final String RECOGIDA = "recogida";
    public static final String PISO_PUERTA = "piso_puerta";
    public static final String DESTINOS = "destinos";
    public static final String DESTINO = "destino";
    public static final String OBSERVACIONES_DESTINO = "observaciones_destino";
    public static final String NUMERO_TAXIS = "numero_taxis";
    public static final String MALETAS = "maletas";
    public static final String PAX = "pax";
    public static final String PAX_CHILD = "pax_child";
    public static final String DATOS = "datos";
    /**
     * Private keys, written by toJSONObject and read back by set(JSONObject).
     */
    private static final String PRECIOS_MODIFICADOS = "precios_modificados";
    private static final String DATOS_EDICION = "DATOS_EDICION";
    public static final String VENTA = "venta";
    public static final String IMPORTE_FIJO = "importe_fijo";
    public static final String IMPORTE_MINIMO = "importe_minimo";
    public static final String NO_SHOW = "no_show";
    public static final String PENDIENTE_COBRO = "pendiente_cobro";
    public static final String COMISION = "comision";
    public static final String DISTANCIA = "distancia";
    public static final String CARRERA = "carrera";
    public static final String CREDITO = "credito";
    public static final String IDA_VUELTA = "ida_vuelta";
    public static final String FECHA_FINAL = "fecha_final";
    public static final String FECHA_PERIODO_FINAL = "fecha_periodo_final";
    public static final String NOTA = "nota";
    public static final String RESERVAS_SEMANA = "reservas_semana";
    public static final String PRECIO_PRESUPUESTO = "precio_presupuesto";
    public static final String PARADA = "parada";

    //Orígenes de reserva
    public static final int SIN_ORIGEN = 0;
    /**
     * Origin codes are not contiguous. getOrigenText gives a label only for some of them;
     * SIN_ORIGEN, ORIGEN_ALTA_MANUAL, ORIGEN_ALTA_MANUAL_PC and ORIGEN_ALTA_DEA all map to the
     * empty string.
     */
    public static final int ORIGEN_ALTA_MANUAL = 1;
    public static final int ORIGEN_ALTA_MANUAL_PC = 2;
    public static final int ORIGEN_ALTA_WEB = 3;
    public static final int ORIGEN_ALTA_APP_PULSADOR = 4;
    public static final int ORIGEN_ALTA_COLABORADOR = 5;
    public static final int ORIGEN_ALTA_KIEROTAXI = 10;
    public static final int ORIGEN_ALTA_TAXI_BUTLER = 14;
    public static final int ORIGEN_ALTA_DEA = 112;
    public static final int ORIGEN_ALTA_BAIX_TAXI_APP = 50;
    public static final int ORIGEN_ALTA_DOMITAXI = 51;
    //Estados
    static final int ESTADO_SIN_ASIGNAR = 0;
    /**
     * State codes visible only inside the package; set(JSONObject) defaults to ESTADO_SIN_ASIGNAR
     * and isAnulada tests against ESTADO_ANULADO.
     */
    static final int ESTADO_EN_CURSO = 1;
    static final int ESTADO_REALIZADA = 2;
    static final int ESTADO_ANULADO = 3;


    private String abonado;
    private String idReserva;
    /**
     * Starts as the empty string, and set(JSONObject) also stores "" when RESERVAS_SEMANA is
     * absent, so getBundle and toJSONObject get a non-null value unless a caller sets null.
     */
    private String reservasSemana = "";
    private Integer estado = ESTADO_SIN_ASIGNAR;
    private String emisora;
    private Date fecha;
    private Date fechaFinalizacion;
    private Date fechaFinalPeriodo;
    private String telefonoPrincipal;
    private String telefonoSecundario;
    private String taxista;
    private Conductor conductor;
    private String responsable;
    private String nombre;
    private String cif;
    private String referencia;
    private String historial;
    private String rutaAbonado;
    private String nombreAbonado;
    private String usuarioAbonado;
    private Direccion direccionRecogida;
    private String pisoPuerta;
    private List<Direccion> destinos;
    /**
     * Defaults to 1, but set(JSONObject) replaces it with null when NUMERO_TAXIS is missing.
     */
    private Integer numeroTaxis = 1;
    private Double importeFijo;
    private Double importeMinimo;
    /**
     * venta, coste, precioPresupuesto and comision start at 0, so a first set to 0.0 does not flag
     * a price change. importeFijo and importeMinimo start null, so setImporteFijo(0.0) on a fresh
     * object does flag one.
     */
    private Double venta = (double) 0;
    private Double coste = (double) 0;
    private Double distancia;
    private Double carrera;
    /**
     * Nullable Booleans; every is... accessor for them reads null as false.
     */
    private Boolean noShow;
    private Boolean pendienteCobro;
    private Double precioPresupuesto = (double) 0;
    private Double comision = (double) 0;
    private String observaciones;
    private List<Requerimiento> requerimientos;
    /**
     * Plain-text requirements, used by getDescripcionRequerimientos only when requerimientos is
     * null.
     */
    private List<String> requerimientosText;
    private int pax;
    private int paxChild;
    private int maletas;
    private Integer origen = SIN_ORIGEN;
    private Boolean credito;
    private String nota;
    private Boolean idaVuelta;
    /**
     * Sticky change flag shared by the price setters; see setImporteFijo for how it is raised.
     */
    private boolean preciosModificados = false;
    private DatosEdicionReserva datosEdicionReserva;
    /**
     * Nullable; getNumeroReservas turns null or values below 1 into 1.
     */
    private Integer numeroReservas;
    private String parada;

    /**
     * servicios and tipoServicio are neither serialized by toJSONObject nor put in the Bundle, and
     * set(JSONObject) does not touch them.
     */
    private int servicios;
    private String tipoServicio;
    private String tipoRequerimiento;

    public  Reserva(){
    }

    public void setEstado(Integer estado){
        this.estado = estado;
    }

    /**
     * Unboxes estado. set(JSONObject) stores ESTADO_SIN_ASIGNAR when ESTADO is absent.
     */
    public int getEstado(){
        // Unboxes the stored Integer.
        return this.estado;
    }

    public boolean isAnulada(){
        // Compares the unboxed estado with ESTADO_ANULADO (3).
        return this.estado.intValue() == ESTADO_ANULADO;
    }

    public void setOrigen(Integer origen){
        this.origen = origen;
    }

    public int getOrigen(){
        return this.origen;
    }

    public String getOrigenText(){
        // Switching on the Integer unboxes origen. Codes without a case, for example
        // ORIGEN_ALTA_MANUAL (1), fall to the empty string.
        switch (origen) {
            case ORIGEN_ALTA_BAIX_TAXI_APP:
                return "BT App";
            case ORIGEN_ALTA_WEB:
                return "Web";
            case ORIGEN_ALTA_APP_PULSADOR:
                return "Pulsador";
            case ORIGEN_ALTA_KIEROTAXI:
                return "KieroTaxi";
            case ORIGEN_ALTA_TAXI_BUTLER:
                return "T.Butler";
            case ORIGEN_ALTA_DOMITAXI:
                return "Domitaxi";
            case ORIGEN_ALTA_COLABORADOR:
                return "Colaborador";
            default:
                return "";
        }
    }

    public void setIdReserva(String idReserva){
        this.idReserva = idReserva;
    }

    public String getIdReserva(){
        return this.idReserva;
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

    public Date getFechaFinalizacion() {
        return fechaFinalizacion;
    }

    public void setFechaFinalizacion(Date fecha) {
        this.fechaFinalizacion = fecha;
    }

    public Date getFechaPeriodoFinal() {
        return fechaFinalPeriodo;
    }

    public void setFechaPeriodoFinal(Date fecha) {
        this.fechaFinalPeriodo = fecha;
    }

    public void setTelefonoPrincipal(String telefonoPrincipal){
        this.telefonoPrincipal = telefonoPrincipal;
    }

    public String getTelefonoPrincipal(){
        return this.telefonoPrincipal;
    }

    public void setTelefonoSecundario(String telefonoSecundario){
        this.telefonoSecundario = telefonoSecundario;
    }

    public String getTelefonoSecundario(){
        return this.telefonoSecundario;
    }

    public String getResponsable() {
        return responsable;
    }

    public void setResponsable(String responsable) {
        this.responsable = responsable;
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

    public String getRutaAbonado() {
        return rutaAbonado;
    }

    public void setRutaAbonado(String rutaAbonado) {
        this.rutaAbonado = rutaAbonado;
    }

    public String getUsuarioAbonado() {
        return usuarioAbonado;
    }

    public void setUsuarioAbonado(String usuarioAbonado) {
        this.usuarioAbonado = usuarioAbonado;
    }

    public Double getCarrera() {
        return carrera;
    }

    public void setCarrera(Double carrera) {
        this.carrera = carrera;
    }

    /**
     *
     * @return No puede ser nulo para Android
     */
    public Integer getNumeroReservas (){
        // Examples: null gives 1, 0 gives 1, -2 gives 1, 3 gives 3. The result is therefore never
        // null, which getBundle relies on when it calls putInt.
        return this.numeroReservas!=null?Math.max(this.numeroReservas.intValue(),1):1;
    }


    public void setNumeroReservas(Integer numeroReservas) {
        this.numeroReservas = numeroReservas;
    }

    public Double getImporteFijo() {
        return importeFijo;
    }

    public void setImporteFijo(Double importeFijo) {
        // A null argument is ignored and keeps the stored value. Otherwise the flag is ORed, so an
        // earlier change is never forgotten. Double.equals compares values, so with a stored null
        // and a new 0.0 the test !0.0.equals(null) is true and the flag is set. With stored 5.0
        // and new 5.0 the flag keeps its previous state.
        if (importeFijo!=null) {
            Log.i("Reserva", "Importe Fijo " + importeFijo + " / " + this.importeFijo);
            preciosModificados = preciosModificados || !importeFijo.equals(this.importeFijo);
            Log.i("Reserva", "Precio Modificado Importe Fijo " + preciosModificados);
            this.importeFijo = importeFijo;
        }
    }

    public Double getImporteMinimo() {
        return importeMinimo;
    }

    public void setImporteMinimo(Double importeMinimo) {
        // Same pattern as setImporteFijo: null is ignored, and a differing value raises the sticky
        // flag before it is stored.
        if (importeMinimo!=null) {
            Log.i("Reserva", "Importe Minimo " + importeMinimo + " / " + this.importeMinimo);
            preciosModificados = preciosModificados || !importeMinimo.equals(this.importeMinimo);
            Log.i("Reserva", "Precio Modificado Importe Minimo " + preciosModificados);
            this.importeMinimo = importeMinimo;
        }
    }

    public Double getVenta() {
        return venta;
    }

    public void setVenta(Double venta) {
        // Same pattern as setImporteFijo. Because venta starts at 0.0, setting 0.0 on a fresh
        // object leaves the flag false.
        if (venta!=null) {
            Log.i("Reserva", "Venta " + venta + " / " + this.venta);
            preciosModificados = preciosModificados || !venta.equals(this.venta);
            Log.i("Reserva", "Precio Modificado Venta " + preciosModificados);
            this.venta = venta;
        }
    }

    public Double getCoste() {
        return coste;
    }

    public void setCoste(Double coste) {
        // Same pattern as setImporteFijo: null is ignored, and the flag is raised only when the
        // new value differs.
        if (coste!=null) {
            Log.i("Reserva", "Coste " + coste + " / " + this.coste);
            preciosModificados = preciosModificados || !coste.equals(this.coste);
            Log.i("Reserva", "Precio Modificado Coste " + preciosModificados);
            this.coste = coste;
        }
    }

    public Double getPrecioPresupuesto() {
        return precioPresupuesto;
    }

    public void setPrecioPresupuesto(Double precioPresupuesto) {
        // Same pattern as setImporteFijo, with an initial value of 0.0.
        if (precioPresupuesto!=null) {
            Log.i("Reserva", "Precio Presupuesto " + precioPresupuesto + " / " + this.precioPresupuesto);
            preciosModificados = preciosModificados || !precioPresupuesto.equals(this.precioPresupuesto);
            Log.i("Reserva", "Precio Modificado Precio Presupuesto " + preciosModificados);
            this.precioPresupuesto = precioPresupuesto;
        }
    }

    public Double getComision() {
        return comision;
    }

    public void setComision(Double comision) {
        // Same pattern as setImporteFijo, with an initial value of 0.0.
        if (comision!=null) {
            Log.i("Reserva", "Comisión " + comision + " / " + this.comision);
            preciosModificados = preciosModificados || !comision.equals(this.comision);
            Log.i("Reserva", "Precio Modificado Comisión " + preciosModificados);
            this.comision = comision;
        }
    }

    public void setDistancia(Double distancia) {
        // Unlike the price setters, this stores null and does not affect preciosModificados.
        this.distancia = distancia;
    }

    public Double getDistancia() {
        return distancia;
    }

    public Boolean isPreciosModificados() {
        return preciosModificados;
    }

    public void setPreciosModificados(Boolean preciosModificados) {
        // The only method that can clear the flag. set(JSONObject) calls it after the price
        // setters, replacing whatever they accumulated.
        this.preciosModificados = preciosModificados;
    }

    public Boolean isCredito() {
        // Null is read as false; the same rule holds for isPendienteCobro, isNoShow and
        // isIdaVuelta.
        return credito != null && credito;
    }

    public void setCredito(Boolean credito) {
        this.credito = credito;
    }

    public Boolean isPendienteCobro() {
        return pendienteCobro != null && pendienteCobro;
    }

    public void setPendienteCobro(Boolean pendiente_cobro) {
        this.pendienteCobro = pendiente_cobro;
    }

    public Boolean isNoShow() {
        return noShow != null && noShow;
    }

    public void setNoShow(Boolean noShow) {
        this.noShow = noShow;
    }

    public Boolean isIdaVuelta() {
        return idaVuelta != null && idaVuelta;
    }

    public void setIdaVuelta(Boolean idaVuelta) {
        this.idaVuelta = idaVuelta;
    }

    public void setDireccionRecogida(Direccion direccion){
        this.direccionRecogida = direccion;
    }

    public  Direccion getDireccionRecogida(){
        // Created on first read, so this getter never returns null and
        // getViaRecogida/setViaRecogida always have an object to work on.
        if (this.direccionRecogida == null){
            this.direccionRecogida = new Direccion();
        }
        return this.direccionRecogida;
    }

    public String getViaRecogida() {
        return getDireccionRecogida().getVia();
    }

    public void setViaRecogida(String viaRecogida) {
        getDireccionRecogida().setVia(viaRecogida);
    }

    public String getPisoPuerta() {
        return pisoPuerta;
    }

    public void setPisoPuerta(String pisoPuerta) {
        this.pisoPuerta = pisoPuerta;
    }

    public void setDireccionDestino(Direccion direccion){
        // Clears the list held in destinos in place, so a list handed to setDestinos is emptied as
        // well. It then keeps exactly one destination.
        getDestinos().clear();
        getDestinos().add(direccion);
    }

    public Direccion getDireccionDestino() {
        // The destination is the last element of destinos. On an empty list a blank Direccion is
        // appended, so a plain read grows the list from 0 to 1. A later toJSONObject then writes
        // one empty destination instead of an empty array.
        if (this.getDestinos().isEmpty()) {
            this.getDestinos().add(new Direccion());
        }
        return this.destinos.get(this.destinos.size()-1);
    }

    public String getViaDestino() {
        // Goes through getDireccionDestino, so it too appends a blank destination when there is
        // none; the same holds for the three methods below.
        return getDireccionDestino().getVia();
    }

    public void setViaDestino(String viaDestino) {
        getDireccionDestino().setVia(viaDestino);
    }

    public String getObservacionesDestino() {
        return getDireccionDestino().getObservaciones();
    }

    public void setObservacionesDestino(String observaciones) {
        getDireccionDestino().setObservaciones(observaciones);
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getNota() {
        return nota;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }

    public Integer getNumeroTaxis() {
        return numeroTaxis;
    }

    public void setNumeroTaxis(Integer numeroTaxis) {
        this.numeroTaxis = numeroTaxis;
    }

    public void setServicios(int servicios) {
        this.servicios = servicios;
    }

    public int getServicios() {
        return this.servicios;
    }

    public void setTipoServicio(String tipoServicio) {
        this.tipoServicio = tipoServicio;
    }

    public String getTipoServicio() {
        return this.tipoServicio;
    }

    public String getTipoServicioText() {
        // tipoServicio must not be null here. "VIP" gives "*VIP*" and "" gives "".
        return this.tipoServicio.length()>0?"*"+this.tipoServicio+"*":"";
    }

    public String getParada() {
        return parada;
    }

    public void setParada(String parada) {
        this.parada = parada;
    }

    public String getReferenciaHistorial(){
        // Joins the non-empty parts. Referencia "R1" and historial "H2" give "R1 | H2"; only "H2"
        // gives "H2" with no separator; both null or empty give "".
        StringBuilder sb = new StringBuilder();
        if (getReferencia() != null && !getReferencia().isEmpty()) {
            sb.append(getReferencia());
        }
        if (getHistorial() != null && !getHistorial().isEmpty()) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(getHistorial());
        }
        return sb.toString();
    }

    public void setFecha(String fecha) {
        try {
            // The trailing 'Z' is a quoted literal, so it is only matched and not read as a zone.
            // The text is parsed in the formatter's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            setFecha(sdf.parse(fecha));
        } catch (ParseException e) {
            Log.e("Taxi", "Error al parsear la fecha " + fecha, e);
        }
    }

    public List<Requerimiento> getRequerimientos() {
        return requerimientos;
    }

    public void setRequerimientos(List<Requerimiento> requerimientos) {
        this.requerimientos = requerimientos;
    }

    public List<String> getRequerimientosText() {
        return requerimientosText;
    }

    public void setRequerimientosText(List<String> requerimientosText) {
        this.requerimientosText = requerimientosText;
    }

    public String getTipoRequerimiento() {
        return tipoRequerimiento;
    }

    public void setTipoRequerimiento(String tipoRequerimiento) {
        this.tipoRequerimiento = tipoRequerimiento;
    }

    public int getPax() {
        return pax;
    }

    public void setPax(int pax) {
        this.pax = pax;
    }

    public int getPaxChild() {
        return paxChild;
    }

    public void setPaxChild(int paxChild) {
        this.paxChild = paxChild;
    }

    public int getMaletas() {
        return maletas;
    }

    public void setMaletas(int maletas) {
        this.maletas = maletas;
    }

    public String getTaxista() {
        return taxista;
    }

    public void setTaxista(String taxista) {
        this.taxista = taxista;
    }

    public Conductor getConductor() {
        return conductor;
    }

    public void setConductor(Conductor conductor) {
        // Keeps taxista in step with the driver: null stores "", otherwise the driver's
        // getCodigoTaxista(). set(JSONObject) relies on this when CONDUCTOR is present.
        this.conductor = conductor;
        if(conductor == null) {
            setTaxista("");
        } else {
            setTaxista(conductor.getCodigoTaxista());
        }
    }

    public String getAbonado() {
        return abonado;
    }

    public void setAbonado(String abonado) {
        this.abonado = abonado;
    }

    public String getNombreAbonado() {
        return nombreAbonado;
    }

    public void setNombreAbonado(String nombreAbonado) {
        this.nombreAbonado = nombreAbonado;
    }

    public boolean isDireccionRecogidaCorrecta(){
        // The null test always passes because getDireccionRecogida creates the object, so the
        // result depends only on Direccion.isCorrecta.
        return getDireccionRecogida()!=null && getDireccionRecogida().isCorrecta();
    }

    public boolean isDireccionDestinoCorrecta(){
        // A destination with a null or empty via counts as correct, so no destination is required.
        // Calling this on an empty list appends a blank destination through getDireccionDestino.
        return getDireccionDestino()==null || getDireccionDestino().getVia()==null || getDireccionDestino().getVia().isEmpty() || getDireccionDestino().isCorrecta();
    }

    public void setDestinos(List<Direccion> destinos) {
        this.destinos = destinos;
    }

    public List<Direccion> getDestinos() {
        // Created on first read, so callers can add to the result without a null check;
        // set(JSONObject) resets the field to null to get a fresh list this way.
        if (destinos == null) {
            this.destinos = new ArrayList<>();
        }
        return destinos;
    }

    public void setReservasSemana(String reservasSemana){
        this.reservasSemana = reservasSemana;
    }

    public String getReservasSemana(){
        return this.reservasSemana;
    }

    public DatosEdicionReserva getDatosEdicionReserva(){
        return this.datosEdicionReserva;
    }

    public void setDatosEdicionReserva(DatosEdicionReserva datosEdicionReserva){
        this.datosEdicionReserva = datosEdicionReserva;
    }

    public JSONObject toJSONObject() throws JSONException {
        // With org.json, putting a null value removes the key, so unset string and Double fields
        // are left out of the result rather than written as null.
        JSONObject reserva = new JSONObject();
        reserva.put(ID_RESERVA, getIdReserva());
        reserva.put(ORIGEN, getOrigen());
        reserva.put(EMISORA, getEmisora());
        // getEstado unboxes estado, so estado must be non-null here.
        reserva.put(ESTADO, getEstado());

        if(getFecha() != null) {
            reserva.put(FECHA, Utils.dateToString(getFecha()));
        }

        if(getFechaPeriodoFinal() != null) {
            reserva.put(FECHA_PERIODO_FINAL, Utils.dateToString(getFechaPeriodoFinal()));
        }

        reserva.put(TELEFONO_PRINCIPAL, getTelefonoPrincipal());
        reserva.put(TELEFONO_SECUNDARIO, getTelefonoSecundario());
        reserva.put(RESPONSABLE, getResponsable());
        reserva.put(TAXISTA, getTaxista());
        if(getConductor() != null) {
            reserva.put(CONDUCTOR, getConductor().toJSONObject());
        }
        reserva.put(NOMBRE, getNombre());
        reserva.put(ABONADO, getAbonado());
        reserva.put(NOMBRE_ABONADO, getNombreAbonado());
        reserva.put(RUTA_ABONADO, getRutaAbonado());
        reserva.put(USUARIO_ABONADO, getUsuarioAbonado());
        reserva.put(CIF, getCif());
        reserva.put(REFERENCIA, getReferencia());
        reserva.put(HISTORIAL, getHistorial());
        reserva.put(IMPORTE_FIJO, getImporteFijo());
        reserva.put(IMPORTE_MINIMO, getImporteMinimo());
        reserva.put(VENTA, getVenta());
        reserva.put(COSTE, getCoste());
        reserva.put(PRECIO_PRESUPUESTO, getPrecioPresupuesto());
        reserva.put(COMISION, getComision());

        reserva.put(PRECIOS_MODIFICADOS, isPreciosModificados());
        reserva.put(CREDITO, isCredito());
        reserva.put(IDA_VUELTA, isIdaVuelta());
        reserva.put(PENDIENTE_COBRO, isPendienteCobro());
        // getDireccionRecogida creates an empty address if none exists, so RECOGIDA is always
        // written.
        reserva.put(RECOGIDA, getDireccionRecogida().toJSONObject());
        reserva.put(OBSERVACIONES, getObservaciones());
        reserva.put(PISO_PUERTA, getPisoPuerta());


        // DESTINOS is always written, even as an empty array, because set(JSONObject) reads it
        // with getString and fails without it.
        JSONArray destinos = new JSONArray();
        for(Direccion di : getDestinos()) {
            destinos.put(di.toJSONObject());
        }
        //Añadimos el array de destinos
        reserva.put(DESTINOS, destinos);

        reserva.put(NUMERO_TAXIS, getNumeroTaxis());
        reserva.put(PAX, getPax());
        reserva.put(PAX_CHILD, getPaxChild());
        reserva.put(MALETAS, getMaletas());
        reserva.put(PARADA, getParada());
        reserva.put(NUMERO_RESERVAS, getNumeroReservas());
        reserva.put(IDA_VUELTA, isIdaVuelta());

        // Written only when the list exists; an empty list yields an empty array.
        if(requerimientos != null) {
            JSONArray array = new JSONArray();
            for(Requerimiento r : getRequerimientos()) {
                array.put(r.toJSONObject());
            }
            reserva.put(REQUERIMIENTOS, array);
        }
        if (datosEdicionReserva!=null) {
            reserva.put(DATOS_EDICION, getDatosEdicionReserva().toJSONObject());
            // credito_contado is "credit" or "cash" from isCredito, and is sent only when the
            // editing data asks for it.
            if (datosEdicionReserva.isSolicitarCreditoCash()) {
                reserva.put("credito_contado", isCredito()?"credit":"cash");
            }
        }

        // Completion fields (distancia, carrera, no_show, nota) are sent only for a booking that
        // has a finishing date.
        if(getFechaFinalizacion() != null) {
            reserva.put(FECHA_FINAL, Utils.dateToString(getFechaFinalizacion()));
            reserva.put(DISTANCIA, getDistancia());
            reserva.put(CARRERA, getCarrera());
            reserva.put(NO_SHOW, isNoShow());
            reserva.put(NOTA, getNota());
        }

        reserva.put(RESERVAS_SEMANA, getReservasSemana());

        return reserva;
    }

    public void set(String dataString) throws JSONException {
        set(new JSONObject(dataString));
    }

    public void set(JSONObject data) throws JSONException {
        // Most fields are overwritten, and a missing key stores a default: "" for the id, null for
        // most strings, 0 for counts and prices, and false for flags. The exceptions are below.
        setIdReserva(data.has(ID_RESERVA) ? data.getString(ID_RESERVA) : "");
        setEstado(data.has(ESTADO)?data.getInt(ESTADO):ESTADO_SIN_ASIGNAR);
        setOrigen(data.has(ORIGEN)?data.getInt(ORIGEN):SIN_ORIGEN);
        setEmisora(data.has(EMISORA)?data.getString(EMISORA):null);
        // Dates use Utils.parseString, not the setFecha(String) overload of this class.
        setFecha(data.has(FECHA)?Utils.parseString(data.getString(FECHA)):null);
        setFechaFinalizacion(data.has(FECHA_FINAL)?Utils.parseString(data.getString(FECHA_FINAL)):null);
        setFechaPeriodoFinal(data.has(FECHA_PERIODO_FINAL)?Utils.parseString(data.getString(FECHA_PERIODO_FINAL)):null);
        setTelefonoPrincipal(data.has(TELEFONO_PRINCIPAL) ? data.getString(TELEFONO_PRINCIPAL) : null);
        setTelefonoSecundario(data.has(TELEFONO_SECUNDARIO) ? data.getString(TELEFONO_SECUNDARIO) : null);
        setNombreAbonado(data.has(NOMBRE_ABONADO)?data.getString(NOMBRE_ABONADO):null);
        setAbonado(data.has(ABONADO)?data.getString(ABONADO):null);

        // When CONDUCTOR is present, setConductor derives taxista from the driver and TAXISTA is
        // ignored. When it is absent, the conductor field keeps whatever value it had before.
        if (data.has(CONDUCTOR)) {
            data.getJSONObject(CONDUCTOR);
            Conductor c = new Conductor();
            c.set(data.getJSONObject(CONDUCTOR));
            setConductor(c);

        } else {
            setTaxista(data.has(TAXISTA) ? data.getString(TAXISTA) : null);
        }
        setResponsable(data.has(RESPONSABLE) ? data.getString(RESPONSABLE) : null);
        setNombre(data.has(NOMBRE) ? data.getString(NOMBRE) : null);
        setRutaAbonado(data.has(RUTA_ABONADO)?data.getString(RUTA_ABONADO):null);
        setUsuarioAbonado(data.has(USUARIO_ABONADO)?data.getString(USUARIO_ABONADO):null);
        setCif(data.has(CIF)?data.getString(CIF):null);
        setReferencia(data.has(REFERENCIA)?data.getString(REFERENCIA):null);
        setHistorial(data.has(HISTORIAL)?data.getString(HISTORIAL):null);
        setImporteFijo(data.has(IMPORTE_FIJO)?data.getDouble(IMPORTE_FIJO):0.);
        setImporteMinimo(data.has(IMPORTE_MINIMO)?data.getDouble(IMPORTE_MINIMO):0.);

        setVenta(data.has(VENTA)?data.getDouble(VENTA):0.);
        setCoste(data.has(COSTE)?data.getDouble(COSTE):0.);
        setPrecioPresupuesto(data.has(PRECIO_PRESUPUESTO)?data.getDouble(PRECIO_PRESUPUESTO):0.);
        setComision(data.has(COMISION)?data.getDouble(COMISION):0.);

        // Runs after every price setter, so the stored flag is exactly the JSON value (false when
        // absent), not the changes just made by this method.
        setPreciosModificados(data.has(PRECIOS_MODIFICADOS)&&data.getBoolean(PRECIOS_MODIFICADOS));
        setCredito(data.has(CREDITO)&&data.getBoolean(CREDITO));
        setIdaVuelta(data.has(IDA_VUELTA)&&data.getBoolean(IDA_VUELTA));
        setPendienteCobro(data.has(PENDIENTE_COBRO)&&data.getBoolean(PENDIENTE_COBRO));
        if (data.has(RECOGIDA)) {
            // Only replaced when RECOGIDA is present; otherwise the previous pickup address stays.
            direccionRecogida = new Direccion();
            getDireccionRecogida().set(data.getJSONObject(RECOGIDA));
        }
        setPisoPuerta(data.has(PISO_PUERTA)?data.getString(PISO_PUERTA):null);
        // Dropping the reference, rather than clearing the list, leaves any list handed in by
        // setDestinos untouched. getDestinos then creates a new list.
        destinos = null;
        // DESTINOS is required: a missing key throws JSONException here. The value is read as text
        // and parsed again as an array.
        JSONArray desinos = new JSONArray(data.getString(DESTINOS));

        for(int i =0; i< desinos.length(); i++){
            Direccion destino = new Direccion();
            destino.set(desinos.getJSONObject(i));
            getDestinos().add(destino);
        }

        setReservasSemana(data.has(RESERVAS_SEMANA)?data.getString(RESERVAS_SEMANA):"");
        setObservaciones(data.has(OBSERVACIONES)?data.getString(OBSERVACIONES):null);
        // Unlike the other counts, a missing NUMERO_TAXIS stores null instead of the field default
        // 1.
        setNumeroTaxis(data.has(NUMERO_TAXIS)?data.getInt(NUMERO_TAXIS):null);
        setParada(data.has(PARADA)?data.getString(PARADA):null);
        setPax(data.has(PAX)?data.getInt(PAX):0);
        setPaxChild(data.has(PAX_CHILD)?data.getInt(PAX_CHILD):0);
        setMaletas(data.has(MALETAS)?data.getInt(MALETAS):0);
        setNumeroReservas(data.has(NUMERO_RESERVAS)?data.getInt(NUMERO_RESERVAS):null);
        // The list is rebuilt only when REQUERIMIENTOS is present; otherwise the previous list, or
        // null, stays.
        if (data.has(REQUERIMIENTOS)) {

            requerimientos = new ArrayList<>();

            JSONArray jsonArray = new JSONArray(data.getString(REQUERIMIENTOS));
            for(int i =0;i<jsonArray.length();i++){
                Requerimiento r = new Requerimiento();
                r.set(jsonArray.getJSONObject(i));
                requerimientos.add(r);
            }


        }
        // Likewise kept from before when DATOS_EDICION is absent.
        if (data.has(DATOS_EDICION)) {
            datosEdicionReserva = new DatosEdicionReserva();
            datosEdicionReserva.set(data.getJSONObject(DATOS_EDICION));
        }

        // Missing distancia and carrera become 0.0, not null, so toJSONObject writes 0 for them on
        // a finished booking.
        setDistancia(data.has(DISTANCIA)?data.getDouble(DISTANCIA):0.);
        setNoShow(data.has(NO_SHOW)&&data.getBoolean(NO_SHOW));
        setCarrera(data.has(CARRERA)?data.getDouble(CARRERA):0.);
        setNota(data.has(NOTA)?data.getString(NOTA):null);
    }


    public Bundle getBundle(){
        // Values are mostly preformatted strings for display. Numbers are turned into text, and
        // REFERENCIA carries the combined text from getReferenciaHistorial rather than referencia
        // alone.
        Bundle bundle = new Bundle();

        bundle.putString(ID_RESERVA, getIdReserva());
        bundle.putString(EMISORA, getEmisora());
        if (getFecha()!=null) {
            bundle.putString(FECHA, StringFormater.shortFormat(getFecha()));
            // FECHA_RECOGIDA holds the same instant in milliseconds, next to the short formatted
            // text.
            bundle.putLong(FECHA_RECOGIDA, getFecha().getTime());
        }

        bundle.putString(EMISORA, getEmisora());
        bundle.putString(TAXISTA, getTaxista());
        bundle.putString(TELEFONO_PRINCIPAL, getTelefonoPrincipal());
        bundle.putString(TELEFONO_SECUNDARIO, getTelefonoSecundario());
        bundle.putString(ABONADO, getAbonado());
        bundle.putString(NOMBRE, getNombre());
        bundle.putString(REFERENCIA, getReferenciaHistorial());
        bundle.putString(NOMBRE_ABONADO, getNombreAbonado());
        bundle.putString(RECOGIDA, getViaRecogida());
        bundle.putString(PISO_PUERTA, getPisoPuerta());
        // getViaDestino appends a blank destination when there is none, so this check also changes
        // destinos.
        if(getViaDestino() != null) {
            bundle.putString(DESTINO, getViaDestino());
            bundle.putString(OBSERVACIONES_DESTINO, getObservacionesDestino());
        }
        bundle.putString(OBSERVACIONES, getObservaciones());
        bundle.putString(REQUERIMIENTOS, getDescripcionRequerimientos());
        // The array entry is added only for a non-empty list; REQUERIMIENTOS above always gets the
        // joined description.
        if (getRequerimientosText()!=null && !getRequerimientosText().isEmpty()) {
            String[] textos = new String[getRequerimientosText().size()];
            bundle.putStringArray(REQUERIMIENTOS_ARRAY, getRequerimientosText().toArray(textos));
        }

        bundle.putString(TIPO_REQUERIMIENTO, getTipoRequerimiento());
        bundle.putString(PARADA, getParada());
        bundle.putString(PAX, String.valueOf(getPax()));
        bundle.putString(PAX_CHILD, String.valueOf(getPaxChild()));
        bundle.putString(MALETAS, String.valueOf(getMaletas()));

        // Null or zero amounts become "", so 0.0 shows as blank. Other amounts are formatted by
        // StringFormater with the pattern "##,###.##".
        bundle.putString(IMPORTE_FIJO, getImporteFijo()!=null&&getImporteFijo()!=0?StringFormater.format(getImporteFijo(), "##,###.##"):"");
        bundle.putString(COSTE, getCoste()!=null&&getCoste()!=0?StringFormater.format(getCoste(), "##,###.##"):"");
        bundle.putString(VENTA, getVenta()!=null&&getVenta()!=0?StringFormater.format(getVenta(), "##,###.##"):"");
        bundle.putString(PRECIO_PRESUPUESTO, getPrecioPresupuesto()!=null&&getPrecioPresupuesto()!=0?StringFormater.format(getPrecioPresupuesto(), "##,###.##"):"");
        bundle.putString(COMISION, getComision()!=null&&getComision()!=0?StringFormater.format(getComision(), "##,###.##"):"");

        bundle.putBoolean(CREDITO, isCredito());
        bundle.putBoolean(IDA_VUELTA, isIdaVuelta());
        bundle.putBoolean(PENDIENTE_COBRO, isPendienteCobro());
        // getNumeroReservas is never null and at least 1, so the unboxing in putInt always has a
        // value.
        bundle.putInt(NUMERO_RESERVAS, getNumeroReservas());

        bundle.putString(RESERVAS_SEMANA, getReservasSemana());
        return bundle;
    }

    public String getDescripcionRequerimientos(){
        // One "- " line per requirement, joined by newlines: descriptions "A" and "B" give "- A\n-
        // B". A non-null requerimientos wins even when empty, returning "" without falling back to
        // requerimientosText.
        StringBuilder sb = new StringBuilder();
        if (getRequerimientos()!=null) {
            for (Requerimiento req : getRequerimientos()) {
                String text = "- " + req.getDescripcion();
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(text);
            }
        } else if (getRequerimientosText()!=null) {
            for (String req : getRequerimientosText()){
                String text = "- " + req;
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(text);
            }
        }
        return sb.toString();
    }

    public boolean has (Requerimiento requerimiento){
        // Matches on getCodigo with equals and stops at the first match; each stored requirement
        // needs a non-null code.
        boolean has = false;
        if (getRequerimientos()!=null) {
            Iterator<Requerimiento> iterator = getRequerimientos().iterator();
            while(!has && iterator.hasNext()){
                Requerimiento req = iterator.next();
                has = req.getCodigo().equals(requerimiento.getCodigo());
            }
        }
        return has;
    }

    public boolean hasSelected (Requerimiento requerimiento){
        // The loop continues past a matching entry that is not solicitado. With duplicate codes, a
        // later entry that is solicitado still makes the result true.
        boolean has = false;
        if (getRequerimientos()!=null) {
            Iterator<Requerimiento> iterator = getRequerimientos().iterator();
            while(!has && iterator.hasNext()){
                Requerimiento req = iterator.next();
                if (req.getCodigo().equals(requerimiento.getCodigo())) {
                    has = req.isSolicitado();
                }
            }
        }
        return has;
    }

    public void clearRequerimientos (){
        // Empties the list in place and keeps it non-null, so getDescripcionRequerimientos then
        // returns "" instead of using requerimientosText.
        if (getRequerimientos()!=null) {
            requerimientos.clear();
        }
    }

    public void add (Requerimiento requerimiento){
        // A null argument is ignored; the list is created on the first add.
        if (requerimiento!=null) {
            if (getRequerimientos() == null) {
                requerimientos = new ArrayList<>();
            }
            requerimientos.add(requerimiento);
        }
    }
    
    /**
     * The year and the day of the year are compared, both in the default time zone. getFecha()
     * must not be null.
     */
    public boolean isMismoDia (Date date){
        Calendar ahora = Calendar.getInstance();
        ahora.setTime(date);
        Calendar fechaReserva = Calendar.getInstance();
        fechaReserva.setTime(getFecha());

        // The YEAR check keeps the same DAY_OF_YEAR in different years from matching.
        return ahora.get(Calendar.YEAR)==fechaReserva.get(Calendar.YEAR) && ahora.get(Calendar.DAY_OF_YEAR)==fechaReserva.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Es vuelo cuando tiene de 1 a 3 letras seguidas de 2 a 5 números.
     */
    public static boolean isVuelo(String viaRecogida) {
        // matches() needs the whole string to fit: "IB1234" is true, while "IB 1234", "ABCD12" and
        // "IB1" are false. The argument must not be null, because Pattern.matcher throws on null.
        String pattern = "([A-Za-z]{1,3})([0-9]{2,5})";
        Pattern pat = Pattern.compile(pattern);
        return pat.matcher(viaRecogida).matches();
    }
}
