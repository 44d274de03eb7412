/*
 * Holds a user's profile as read from a server JSON object, or as built locally from a few display
 * values. The JSON constructor needs only the user id; every other key is optional and becomes an
 * empty string when it is absent. parseItems turns a JSON array into a list by running the JSON
 * constructor on each entry in order. All fields stay mutable through plain getters and setters.
 */
package mobi.ixtevan.foochat.comm.json.objects;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @brief This class holds information about a user
 * 
 */
public class User implements Serializable {

	private static final long serialVersionUID = 5491491645915372175L;
	
	//Server Fields
	private static final String PARAM_USERID = "user_id";
	private static final String PARAM_REGISTERED = "registered";
	/**
	 * The nickname is read from the "username" key, not from a key named after the field.
	 */
	private static final String PARAM_NICKNAME = "username";
	private static final String PARAM_PASSWORD = "user_pw";
	private static final String PARAM_USERID_HAF = "useridhaf";
	private static final String PARAM_GENDER = "gender";
	private static final String PARAM_REGION = "region";
	private static final String PARAM_REGION_NAME = "regionname";
	private static final String PARAM_BIRTHDATE = "birthdate";
	private static final String PARAM_AVATAR_URL = "avatarurl";
	private static final String PARAM_AVATAR_THUMB_URL = "avatarthumburl";
	private static final String PARAM_UID = "uid";
	private static final String PARAM_AGE = "age";

	// own variables
	private String userid;
	private String useridhaf;
	private String password;
	/**
	 * Derived from the string value of "registered", not read as a JSON boolean.
	 */
	private boolean registered;
	private String nickname;
	private String gender;
	private String region;
	/**
	 * Depending on the constructor and on the keys present, this can hold an age rather than a
	 * birthdate.
	 */
	private String birthdate;
	private String uid;
	private String avatarurl;
	private String regionname;
	private String avatarthumburl;
	
	
	/**
	 * parses a User object just out of the constructor call
	 * 
	 * @param headerJSON
	 * @throws JSONException
	 */
	public User(JSONObject headerJSON) throws JSONException {
		// getString throws JSONException when "user_id" is missing, so the whole object fails to
		// build. The optString reads after it return "" for absent keys instead of failing.
		userid = headerJSON.getString(PARAM_USERID);
		useridhaf = headerJSON.optString(PARAM_USERID_HAF);
		password = headerJSON.optString(PARAM_PASSWORD);
		// Only the exact string "1" gives true. For example "0", "true", a JSON boolean true (read
		// as "true"), or an absent key all give false.
		registered = headerJSON.optString(PARAM_REGISTERED).equals("1");
		nickname = headerJSON.optString(PARAM_NICKNAME);
		gender = headerJSON.optString(PARAM_GENDER);
		region = headerJSON.optString(PARAM_REGION);
		regionname = headerJSON.optString(PARAM_REGION_NAME);
		birthdate = headerJSON.optString(PARAM_BIRTHDATE);
		// an age value, when present, is stored in place of the birthdate
		if(headerJSON.has(PARAM_AGE)){
			birthdate=headerJSON.optString(PARAM_AGE);
		}
		avatarurl = headerJSON.optString(PARAM_AVATAR_URL);
		avatarthumburl = headerJSON.optString(PARAM_AVATAR_THUMB_URL);
		uid = headerJSON.optString(PARAM_UID);
	}
	
	/**
	 * Fills only display fields. userid, useridhaf, password, uid and avatarthumburl stay null and
	 * registered stays false. The age argument goes into birthdate, as the "age" key does in the
	 * JSON constructor.
	 */
	public User(String nickname,
			String region,
			String regionname,
			String gender,
			String age,
			String avatarurl){
		
		this.nickname = nickname; 
		this.region = region;
		this.gender = gender;
		this.birthdate = age;
		this.regionname = regionname;
		this.avatarurl = avatarurl;
		
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUseridhaf() {
		return useridhaf;
	}

	public void setUseridhaf(String useridhaf) {
		this.useridhaf = useridhaf;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAvatarurl() {
		return avatarurl;
	}

	public void setAvatarurl(String avatarurl) {
		this.avatarurl = avatarurl;
	}

	public String getRegionname() {
		return regionname;
	}

	public void setRegionname(String regionname) {
		this.regionname = regionname;
	}

	public String getAvatarthumburl() {
		return avatarthumburl;
	}

	public void setAvatarthumburl(String avatarthumburl) {
		this.avatarthumburl = avatarthumburl;
	}

	/**
	 * parses all results contained in array, creates a List of results and
	 * returns it
	 * 
	 * @param items
	 * @return
	 */
	public static ArrayList<User> parseItems(JSONArray items) {
		ArrayList<User> temp = new ArrayList<User>();
		try {
			// The try wraps the whole loop, so the first entry that fails (a non-object, or one
			// with no "user_id") ends parsing. With entries [good, bad, good], the list holds only
			// the first User. An empty array gives an empty list.
			for (int i = 0; i < items.length(); i++) {
				JSONObject c = items.getJSONObject(i);
				User tempItem = new User(c);
				if(tempItem != null)
					temp.add(tempItem);
			}
		} catch (JSONException e) {
			Log.v("dev", e.getMessage());
			e.printStackTrace();
		}
		// The list is never null, but it may hold only the entries parsed before a failure.
		return temp;
	}
}
