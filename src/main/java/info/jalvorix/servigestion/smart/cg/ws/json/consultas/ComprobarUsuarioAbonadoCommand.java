/*
 * Checks a user code under a subscriber through the "cua" call and fills in the name of a
 * UsuarioAbonado created up front with the requested code. Success and failure both write to the
 * same name field, with the reply's "nombre" or the error message. Callers therefore read
 * getUsuarioAbonado the same way in either case.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.UsuarioAbonado;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class ComprobarUsuarioAbonadoCommand extends AbstractCommand {

    private String codigoAbonado;
    private UsuarioAbonado usuarioAbonado;
    private String codigo;

    public ComprobarUsuarioAbonadoCommand(String codigoAbonado, String codigo) {
        this.codigoAbonado = codigoAbonado;
        this.codigo = codigo;
        this.usuarioAbonado = new UsuarioAbonado();
        usuarioAbonado.setCodigo(codigo);
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("ws", "cua");
        params.put("abonado", codigoAbonado);
        params.put("codigo", codigo);
        return params;
    }


    @Override
    protected void processData(JSONObject returnObject) throws JSONException {
        // Only the name comes from the reply, and "nombre" is required. The code stays the one
        // passed to the constructor.
        usuarioAbonado.setNombre(returnObject.getString("nombre"));
    }

    public UsuarioAbonado getUsuarioAbonado()
    {
        return usuarioAbonado;
    }

    public boolean pararActualizacion() {
        return false;
    }

    @Override
    public String getLastError() {
        String error;
        if (getError() == 1 || getError() == 99)
            error = getString(R.string.error_codigo_no_encontrado);
        else
            error = super.getLastError();
        // Errors 1 and 99 give the not-found message, and any other code gives the inherited
        // message.
        usuarioAbonado.setNombre(error);
        return error;
    }
}
