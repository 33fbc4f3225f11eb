/*
 * Wraps a server-issued token as Credentials and hands it back unchanged for the Authorization
 * header.
 */
package info.jalvorix.servigestion.smart.cg.ws;

public class TokenCredentials implements Credentials {

    private final String token;

    public TokenCredentials(String token) {
        this.token = token;
    }

    @Override
    public String encondeForBasicAuth() {
        return token;
    }
}
