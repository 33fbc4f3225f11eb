package info.jalvorix.servigestion.smart.cg.ws;

import java.io.Serializable;

/**
 * Interface para encapsular las credenciales de seguridad asociadas a la conexión
 */
public interface Credentials extends Serializable {
    /**
     * Returns the value that post sends after "Basic " in the Authorization header.
     */
    public String encondeForBasicAuth();
}
