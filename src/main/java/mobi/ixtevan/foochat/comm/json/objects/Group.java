package mobi.ixtevan.foochat.comm.json.objects;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @brief This class holds information about the groups
 * 
 */
public class Group implements Serializable {

	/**
	 * This is the same serialVersionUID value declared by CountryCode.
	 */
	private static final long serialVersionUID = -4112426532595878724L;
	
	// Json tags for that class
	private static final String TAG_ID = "roomid";
	private static final String TAG_SUBSCRIBED = "subscribed";
	private static final String TAG_ROOM_NAME = "room_name";
	private static final String TAG_USER_ID = "user_id";
	private static final String TAG_COLOR = "color";
	private static final String TAG_CATEGORY_ID = "categoryid";
	private static final String TAG_CATEGORY_NAME = "categoryname";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_SHORTCODE = "shortcode";
	private static final String TAG_AVATARURL = "avatarurl";
	
	private String id;
	/**
	 * The subscribed value is kept as the raw string from the server and is never turned into a
	 * boolean here.
	 */
	private String isSubscribed;
	private String name;
	/**
	 * The participant is filled from the user_id key, not from a key of its own.
	 */
	private String participant;
	private String color;
	private String categoryid;
	private String categoryname;
	private String message;
	private String shortcode;
	private String avatarurl;
	
	
	
	/**
	 * parses a Group object just out of the constructor call
	 * 
	 * @param headerJSON
	 * @throws JSONException
	 */
	public Group(JSONObject headerJSON) throws JSONException {
		// Four keys are required: roomid, subscribed, room_name and user_id. getString throws
		// JSONException at the first one that is missing, and no Group is built.
		id = headerJSON.getString(TAG_ID);
		isSubscribed = headerJSON.getString(TAG_SUBSCRIBED);
		name = headerJSON.getString(TAG_ROOM_NAME);
		participant = headerJSON.getString(TAG_USER_ID);
		// The remaining six keys are optional. optString yields an empty string for an absent key,
		// so these getters return "" rather than null.
		color = headerJSON.optString(TAG_COLOR);
		categoryid = headerJSON.optString(TAG_CATEGORY_ID);
		categoryname = headerJSON.optString(TAG_CATEGORY_NAME);
		message = headerJSON.optString(TAG_MESSAGE);
		shortcode = headerJSON.optString(TAG_SHORTCODE);
		avatarurl = headerJSON.optString(TAG_AVATARURL);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubscribed() {
		return isSubscribed;
	}

	public void setSubscribed(String isSubscribed) {
		this.isSubscribed = isSubscribed;
	}

	/**
	 * parses all results contained in array, creates an array of results and
	 * returns it
	 * 
	 * @param items
	 * @return
	 */
	public static Group[] parseItems(JSONArray items) {
		// Entries are parsed in order. A JSONException from an entry drops that entry alone; the
		// Groups before and after it are returned. An empty array gives an empty result.
		ArrayList<Group> temp = new ArrayList<Group>();
		for (int i = 0; i < items.length(); i++) {
			try {
				JSONObject c = items.getJSONObject(i);
				Group tempItem = new Group(c);
				if(tempItem != null)
					temp.add(tempItem);
			} catch (JSONException e) {
				Log.v("dev", e.getMessage());
				e.printStackTrace();
			}
		}
		Group[] result = new Group[temp.size()];
		return temp.toArray(result);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParticipant() {
		return participant;
	}

	public void setParticipant(String participant) {
		this.participant = participant;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}

	public String getCategoryname() {
		return categoryname;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getShortcode() {
		return shortcode;
	}

	public void setShortcode(String shortcode) {
		this.shortcode = shortcode;
	}

	public String getAvatarurl() {
		return avatarurl;
	}

	public void setAvatarurl(String avatarurl) {
		this.avatarurl = avatarurl;
	}

}
