/*
 * Lists stations through the generic paged catalog query, using service "cce" and the "emisoras"
 * array, with no extra parameters.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

public class ConsultarEmisorasCommand extends ConsultarMaestrosCommand {

    public ConsultarEmisorasCommand(String valor, int fromIndex, int numero) {
        super(valor, fromIndex, numero);
    }

    @Override
    String getIdArray() {
        return "emisoras";
    }

    @Override
    String getWs() {
        return "cce";
    }

}
