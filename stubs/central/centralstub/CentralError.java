/*
 * Part of the replacement for the dispatch central (stubs/central): not the real server.
 * An error answer: the code goes into "error", the message into data.error_message.
 */
package centralstub;

public class CentralError extends Exception {
    public final int code;

    public CentralError(int code, String message) {
        super(message);
        this.code = code;
    }
}
