/*
 * Part of the replacement for the dispatch central (stubs/central): not the real server.
 * One ws command: it computes the reply's data from the request and the data in the store.
 */
package centralstub;

import org.json.JSONObject;

public interface Handler {
    /** Returns the reply's data object (the server adds milis), or throws CentralError. */
    JSONObject handle(Call call) throws Exception;
}
