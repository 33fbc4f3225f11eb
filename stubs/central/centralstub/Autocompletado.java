/*
 * Part of the replacement for the dispatch central (stubs/central): stand-in for the "SmartRouting" address
 * suggestion service, not the real one. Answers from the seed's "direcciones".
 */
package centralstub;

import java.text.Normalizer;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Autocompletado {
    private Autocompletado() {
    }

    /** GET .../suggestion?filter[suggestion][input][EQ]=text, or .../suggestion/{id}; null when the id is unknown. */
    static String responder(Store store, String path, Map<String, String> query) throws Exception {
        JSONArray dirs = store.list("direcciones");
        String id = path.substring(path.indexOf("/suggestion") + "/suggestion".length()).replace("/", "");
        if (!id.isEmpty()) {
            JSONObject d = store.find("direcciones", "id", id);
            if (d == null) {
                return null;
            }
            JSONObject address = new JSONObject().put("postalCode", d.getString("cp")).put("country", "Espa\u00f1a")
                    .put("countryCode", "ES").put("locality", d.getString("poblacion")).put("l1Aggregate", "Barcelona")
                    .put("l2Aggregate", "Catalunya");
            JSONObject attr = new JSONObject().put("description", d.getString("via")).put("address", address)
                    .put("latLon", new JSONObject().put("lat", d.getDouble("lat")).put("lon", d.getDouble("lon")));
            return new JSONObject().put("data", new JSONObject().put("type", "suggestion").put("id", id).put("attributes", attr)).toString();
        }
        String[] palabras = normal(query.getOrDefault("filter[suggestion][input][EQ]", "")).split("[\\s,]+");
        int limite = Integer.parseInt(query.getOrDefault("filter[limit][EQ]", "11"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < dirs.length() && out.length() < limite; i++) {
            JSONObject d = dirs.getJSONObject(i);
            String texto = normal(d.getString("via") + " " + d.getString("cp"));
            boolean ok = true;
            for (String p : palabras) {
                ok &= texto.contains(p);
            }
            if (ok) {
                out.put(new JSONObject().put("type", "suggestion").put("id", d.getString("id"))
                        .put("attributes", new JSONObject().put("description", d.getString("via"))));
            }
        }
        return new JSONObject().put("data", out).toString();
    }

    /** Lower case, without accents (so "placa" finds "Plaça"). */
    static String normal(String s) {
        return Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace("l\u00b7l", "ll").trim();
    }
}
