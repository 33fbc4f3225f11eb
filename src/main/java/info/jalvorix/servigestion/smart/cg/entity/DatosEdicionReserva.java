/*
 * Holds a set of integer request flags, a reference title and two format strings. Each flag is
 * stored as a ConstantesComunicaciones result code and read as a boolean by its is* method.
 * toJSONObject writes the raw codes and set reads them back, so a JSON round trip keeps the exact
 * code, not only the boolean. A fresh instance requests only the name.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import info.jalvorix.servigestion.smart.cg.ws.ConstantesComunicaciones;

import org.json.JSONException;
import org.json.JSONObject;

public class DatosEdicionReserva {

    private static final String SOLICITAR_NOMBRE = "SOLICITAR_NOMBRE";
    private static final String SOLICITAR_RESPONSABLE = "SOLICITAR_RESPONSABLE";
    private static final String SOLICITAR_CIF = "SOLICITAR_CIF";
    private static final String SOLICITAR_REFERENCIA = "SOLICITAR_REFERENCIA";
    private static final String TITULO_REFERENCIA = "TITULO_REFERENCIA";
    private static final String SOLICITAR_HISTORIAL = "SOLICITAR_HISTORIAL";
    private static final String SOLICITAR_USUARIO_ABONADO = "SOLICITAR_USUARIO_ABONADO";
    private static final String SOLICITAR_RUTA_ABONADO = "SOLICITAR_RUTA_ABONADO";
    private static final String SOLICITAR_IMPORTES = "SOLICITAR_IMPORTES";
    private static final String SOLICITAR_VENTA_COSTE = "SOLICITAR_VENTA_COSTE";
    private static final String SOLICITAR_COMISION = "SOLICITAR_COMISION";
    private static final String SOLICITAR_CREDITO_CASH = "SOLICITAR_CREDITO_CASH";
    private static final String FORMATO_NOMBRE = "FORMATO_NOMBRE";
    private static final String FORMATO_CIF = "FORMATO_CIF";
    /**
     * The key text carries a RESULT_ prefix that the constant name lacks. toJSONObject and set
     * both use this constant, so writing and reading agree.
     */
    private static final String SOLICITAR_PRECIO_PRESUPUESTO = "RESULT_SOLICITAR_PRECIO_PRESUPUESTO";

    /**
     * Only solicitarNombre starts as RESULT_SOLICITAR and every other flag as RESULT_NO_SOLICITAR,
     * so a fresh instance reports true only from isSolicitarNombre.
     */
    private int solicitarNombre = ConstantesComunicaciones.RESULT_SOLICITAR;
    private int solicitarResponsable = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    private int solicitarCif = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    private int solicitarReferencia = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    private String tituloReferencia;
    private int solicitarHistorial = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    private int solicitarUsuarioAbonado = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    private int solicitarRutaAbonado = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    private int solicitarImportes = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    private int solicitarVentaCoste = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    private int solicitarCreditoCash = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    private int solicitarComision = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    private int solicitarPrecioPresupuesto = ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    /**
     * Both format strings start null; set turns a missing key into "" rather than null.
     */
    private String formatoNombre;
    private String formatoCif;

    /**
     * Every is* method tests for inequality with RESULT_NO_SOLICITAR rather than equality with
     * RESULT_SOLICITAR. Any code other than RESULT_NO_SOLICITAR therefore reads as requested.
     */
    public boolean isSolicitarNombre() {
        return solicitarNombre != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    /**
     * The int setters store the code unchecked, and toJSONObject writes that same value back out.
     */
    public void setSolicitarNombre(int solicitarNombre) {
        this.solicitarNombre = solicitarNombre;
    }

    public boolean isSolicitarResponsable() {
        return solicitarResponsable != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public void setSolicitarResponsable(int solicitarResponsable) {
        this.solicitarResponsable = solicitarResponsable;
    }

    public boolean isSolicitarCif() {
        return solicitarCif != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public void setSolicitarCif(int solicitarCif) {
        this.solicitarCif = solicitarCif;
    }

    public boolean isSolicitarReferencia() {
        return solicitarReferencia != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public void setSolicitarReferencia(int solicitarReferencia) {
        this.solicitarReferencia = solicitarReferencia;
    }

    /**
     * Free text that goes with the reference flag; it has no is* form and may be null.
     */
    public String getTituloReferencia() {
        return tituloReferencia;
    }

    public void setTituloReferencia(String tituloReferencia) {
        this.tituloReferencia = tituloReferencia;
    }

    public boolean isSolicitarHistorial() {
        return solicitarHistorial != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public void setSolicitarHistorial(int solicitarHistorial) {
        this.solicitarHistorial = solicitarHistorial;
    }

    public boolean isSolicitarUsuarioAbonado() {
        return solicitarUsuarioAbonado != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public void setSolicitarUsuarioAbonado(int solicitarUsuarioAbonado) {
        this.solicitarUsuarioAbonado = solicitarUsuarioAbonado;
    }

    public boolean isSolicitarRutaAbonado() {
        return solicitarRutaAbonado != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public void setSolicitarRutaAbonado(int solicitarRutaAbonado) {
        this.solicitarRutaAbonado = solicitarRutaAbonado;
    }

    public boolean isSolicitarImportes() {
        return solicitarImportes != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public void setSolicitarImportes(int solicitarImportes) {
        this.solicitarImportes = solicitarImportes;
    }

    public boolean isSolicitarVentaCoste() {
        return solicitarVentaCoste != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public boolean isSolicitarComision() {
        return solicitarComision != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public void setSolicitarCreditoCash(int solicitarCreditoCash) {
        this.solicitarCreditoCash = solicitarCreditoCash;
    }

    public boolean isSolicitarCreditoCash() {
        return solicitarCreditoCash != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public void setSolicitarVentaCoste(int solicitarVentaCoste) {
        this.solicitarVentaCoste = solicitarVentaCoste;
    }

    public boolean isSolicitarPrecioPresupuesto() {
        return solicitarPrecioPresupuesto != ConstantesComunicaciones.RESULT_NO_SOLICITAR;
    }

    public void setSolicitarPrecioPresupuesto(int solicitarPrecioPresupuesto) {
        this.solicitarPrecioPresupuesto = solicitarPrecioPresupuesto;
    }

    public void setSolicitarComision(int solicitarComision) {
        this.solicitarComision = solicitarComision;
    }

    public String getFormatoNombre() {
        return formatoNombre;
    }

    public void setFormatoNombre(String formatoNombre) {
        this.formatoNombre = formatoNombre;
    }

    public String getFormatoCif() {
        return formatoCif;
    }

    public void setFormatoCif(String formatoCif) {
        this.formatoCif = formatoCif;
    }

    /**
     * Writes each flag as its stored integer code, not as a boolean, so set can restore the exact
     * value. org.json's put drops null strings, so set must treat TITULO_REFERENCIA and the two
     * format keys as optional for a round trip to load.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(SOLICITAR_NOMBRE, solicitarNombre);
        jsonObject.put(SOLICITAR_RESPONSABLE, solicitarResponsable);
        jsonObject.put(SOLICITAR_CIF, solicitarCif);
        jsonObject.put(SOLICITAR_REFERENCIA, solicitarReferencia);
        jsonObject.put(TITULO_REFERENCIA, getTituloReferencia());
        jsonObject.put(SOLICITAR_HISTORIAL, solicitarHistorial);
        jsonObject.put(SOLICITAR_USUARIO_ABONADO, solicitarUsuarioAbonado);
        jsonObject.put(SOLICITAR_RUTA_ABONADO, solicitarRutaAbonado);
        jsonObject.put(SOLICITAR_IMPORTES, solicitarImportes);
        jsonObject.put(SOLICITAR_VENTA_COSTE, solicitarVentaCoste);
        jsonObject.put(SOLICITAR_COMISION, solicitarComision);
        jsonObject.put(SOLICITAR_CREDITO_CASH, solicitarCreditoCash);
        jsonObject.put(FORMATO_NOMBRE, formatoNombre);
        jsonObject.put(FORMATO_CIF, formatoCif);
        jsonObject.put(SOLICITAR_PRECIO_PRESUPUESTO, solicitarPrecioPresupuesto);
        return jsonObject;
    }

    /**
     * All flags up to SOLICITAR_CREDITO_CASH are required; a missing key throws JSONException
     * after the earlier setters have already run, leaving the object partly updated. A missing
     * TITULO_REFERENCIA, as toJSONObject leaves it for a null title, gives null.
     */
    public void set(JSONObject jsonObject) throws JSONException {
        setSolicitarNombre(jsonObject.getInt(SOLICITAR_NOMBRE));
        setSolicitarResponsable(jsonObject.getInt(SOLICITAR_RESPONSABLE));
        setSolicitarCif(jsonObject.getInt(SOLICITAR_CIF));
        setSolicitarReferencia(jsonObject.getInt(SOLICITAR_REFERENCIA));
        setTituloReferencia(jsonObject.has(TITULO_REFERENCIA) ? jsonObject.getString(TITULO_REFERENCIA) : null);
        setSolicitarHistorial(jsonObject.getInt(SOLICITAR_HISTORIAL));
        setSolicitarUsuarioAbonado(jsonObject.getInt(SOLICITAR_USUARIO_ABONADO));
        setSolicitarRutaAbonado(jsonObject.getInt(SOLICITAR_RUTA_ABONADO));
        setSolicitarImportes(jsonObject.getInt(SOLICITAR_IMPORTES));
        setSolicitarVentaCoste(jsonObject.getInt(SOLICITAR_VENTA_COSTE));
        setSolicitarComision(jsonObject.getInt(SOLICITAR_COMISION));
        setSolicitarCreditoCash(jsonObject.getInt(SOLICITAR_CREDITO_CASH));
        // Missing format keys become "", so after set the format getters never return null.
        setFormatoNombre(jsonObject.has(FORMATO_NOMBRE) ? jsonObject.getString(FORMATO_NOMBRE) : "");
        setFormatoCif(jsonObject.has(FORMATO_CIF) ? jsonObject.getString(FORMATO_CIF) : "");
        // This is the one optional flag: without its key it falls back to RESULT_NO_SOLICITAR.
        // JSON lacking it still loads, and isSolicitarPrecioPresupuesto then reports false.
        setSolicitarPrecioPresupuesto(jsonObject.has(SOLICITAR_PRECIO_PRESUPUESTO) ? jsonObject.getInt(SOLICITAR_PRECIO_PRESUPUESTO) : ConstantesComunicaciones.RESULT_NO_SOLICITAR);
    }
}
