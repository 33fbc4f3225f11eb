/*
 * Part of the replacement for the dispatch central (stubs/central): not the real server.
 * One request as a handler sees it: its params, the logged-in user and the store.
 */
package centralstub;

import org.json.JSONObject;

public final class Call {
    public final JSONObject params;
    /** The user of the session (from the seed's users), or null before con. */
    public final JSONObject user;
    public final Store store;

    public Call(JSONObject params, JSONObject user, Store store) {
        this.params = params;
        this.user = user;
        this.store = store;
    }
}
