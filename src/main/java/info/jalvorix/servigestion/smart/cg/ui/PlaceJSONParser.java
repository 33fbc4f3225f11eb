package info.jalvorix.servigestion.smart.cg.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON response with a "predictions" array into maps keyed by description, _id and
 * reference.
 */
public class PlaceJSONParser {

	/** Receives a JSONObject and returns a list */
	public List<HashMap<String,String>> parse(JSONObject jObject){

		JSONArray jPlaces = null;
		try {
			/** Retrieves all the elements in the 'predictions' array */
			jPlaces = jObject.getJSONArray("predictions");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		/** Invoking getPlaces with the array of json object
		 * where each json object represent a place
		 */
		return getPlaces(jPlaces);
	}

	/**
	 * Parses each JSONObject of the array into a place
	 *
	 */

	private List<HashMap<String, String>> getPlaces(JSONArray jPlaces){
		// A missing "predictions" array gives an empty list, not null.
		int placesCount = jPlaces != null ? jPlaces.length() : 0;
		List<HashMap<String, String>> placesList = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> place = null;

		/** Taking each place, parses and adds to list object */
		for(int i=0; i<placesCount;i++){
			try {
				/** Call getPlace with place JSON object to parse the place */
				place = getPlace((JSONObject)jPlaces.get(i));
				// An item that is not a JSON object is skipped, so the list may be shorter than
				// the array.
				placesList.add(place);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return placesList;
	}

	/**
	 * Parsing the Place JSON object
	 */
	private HashMap<String, String> getPlace(JSONObject jPlace){

		// A place missing any field is still returned. Only the keys read before the failing one
		// are filled, and if description is missing the map is empty.
		HashMap<String, String> place = new HashMap<String, String>();
		String lugar = "";

		try {
			/** Getting the description of the place */
			lugar = jPlace.getString("description");
			String id = jPlace.getString("id");
			String referencia = jPlace.getString("reference");

			place.put("description", lugar);
			place.put("_id",id);
			place.put("reference",referencia);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return place;
	}
}
