/*
 * Supplies HTTP Basic credentials from a user name and password fixed at construction.
 */
package info.jalvorix.servigestion.smart.cg.ws;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class UsernamePasswordCredentials implements Credentials {

    private final String usuario;
    private final String password;

    public UsernamePasswordCredentials(String usuario, String password) {
        this.usuario = usuario;
        this.password = password;
    }

    /**
     * Base64 de "usuario:password", sin el prefijo "Basic " que añade HttpConnection.
     */
    @Override
    public String encondeForBasicAuth() {
        // The string is encoded as UTF-8 bytes with NO_WRAP, because the default Base64 flags
        // append a line break that would end up inside the header value.
        return Base64.encodeToString((usuario + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
