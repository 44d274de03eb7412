package mobi.ixtevan.foochat.comm.json.objects;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @brief This class holds information about the Regions
 * 
 */
public class Region implements Serializable {

	private static final long serialVersionUID = -4054271361746518568L;
	
	// Json tags for that class
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "name";
	
	/**
	 * A Region holds only id and name.
	 */
	private String id;
	private String name;
	
	public Region(String ID, String ISO , String Name){
		this.id = ID;
		this.name = Name;
	}
	
	/**
	 * parses a Region object just out of the constructor call
	 * 
	 * @param headerJSON
	 * @throws JSONException
	 */
	public Region(JSONObject headerJSON) throws JSONException {
		// Both keys are required. A missing one throws JSONException and no Region is created.
		id = headerJSON.getString(TAG_ID);
		name = headerJSON.getString(TAG_NAME);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * parses all results contained in array, creates an array of results and
	 * returns it
	 * 
	 * @param items
	 * @return
	 */
	public static Region[] parseItems(JSONArray items) {
		// Entries are parsed in order. A JSONException, from a non-object entry or a missing key,
		// ends the loop. Regions parsed before it are still returned, so the result may be shorter
		// than the input. An empty array gives an empty result.
		ArrayList<Region> temp = new ArrayList<Region>();
		try {
			for (int i = 0; i < items.length(); i++) {
				JSONObject c = items.getJSONObject(i);
				Region tempItem = new Region(c);
				if(tempItem != null)
					temp.add(tempItem);
			}
		} catch (JSONException e) {
			Log.v("dev", e.getMessage());
			e.printStackTrace();
		}
		Region[] result = new Region[temp.size()];
		return temp.toArray(result);
	}
}
