package mobi.ixtevan.foochat.comm.json.objects;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @brief This class holds information about the Country Code
 * 
 */
public class CountryCode implements Serializable {

	/**
	 * The Group class declares this same serialVersionUID value.
	 */
	private static final long serialVersionUID = -4112426532595878724L;
	
	// Json tags for that class
	private static final String TAG_ID = "id";
	private static final String TAG_ISO = "iso";
	private static final String TAG_COUNTRY = "country";
	private static final String TAG_CODE = "code";
	
	private String id;
	private String iso;
	private String country;
	private String code;
	
	/**
	 * Values are stored as given, with no check for null or format.
	 */
	public CountryCode(String ID, String ISO, String Country, String Code){
		this.id = ID;
		this.iso = ISO;
		this.country = Country;
		this.code = Code;
	}
	
	/**
	 * parses a CountryCode object just out of the constructor call
	 * 
	 * @param headerJSON
	 * @throws JSONException
	 */
	public CountryCode(JSONObject headerJSON) throws JSONException {
		// getString throws JSONException when its key is absent, so all four keys are required and
		// no CountryCode is built from a partial entry.
		id = headerJSON.getString(TAG_ID);
		country = headerJSON.getString(TAG_COUNTRY);
		code = headerJSON.getString(TAG_CODE);
		iso = headerJSON.getString(TAG_ISO);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getIso() {
		return iso;
	}

	public void setIso(String iso) {
		this.iso = iso;
	}
	
	/**
	 * parses all results contained in array, creates an array of results and
	 * returns it
	 * 
	 * @param items
	 * @return
	 */
	public static CountryCode[] parseItems(JSONArray items) {
		// Entries are parsed in order. A JSONException, from a non-object entry or a missing key,
		// drops that entry alone, so the result can be shorter than the input. An empty array
		// gives an empty result.
		ArrayList<CountryCode> temp = new ArrayList<CountryCode>();
		for (int i = 0; i < items.length(); i++) {
			try {
				JSONObject c = items.getJSONObject(i);
				CountryCode tempItem = new CountryCode(c);
				if(tempItem != null)
					temp.add(tempItem);
			} catch (JSONException e) {
				Log.v("dev", e.getMessage());
				e.printStackTrace();
			}
		}
		// toArray fills this exactly sized array instead of allocating another.
		CountryCode[] result = new CountryCode[temp.size()];
		return temp.toArray(result);
	}
}
