package mobi.ixtevan.foochat.comm.json.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @brief This Object holds registration information.
 * 
 */
public class Registration implements Serializable {

	private static final long serialVersionUID = 6850859196037435382L;

	// Json tags for that class
	private static final String TAG_ASKFOR = "askforcode";
	/**
	 * The JSON key has an underscore that the field and accessor names drop.
	 */
	private static final String TAG_REGISTRATIONREQUEST = "registration_request";
	private static final String TAG_CODE = "code";
	private static final String TAG_INTERNATIONALNUMBER = "internationalnumber";

	public Registration(JSONObject headerJSON) throws JSONException {
		// All four keys are required. getString throws JSONException at the first one that is
		// missing. askforcode stays the server's string and is not read as a boolean.
		askforcode = headerJSON.getString(TAG_ASKFOR);
		registrationrequest = headerJSON.getString(TAG_REGISTRATIONREQUEST);
		code = headerJSON.getString(TAG_CODE);
		internationalnumber = headerJSON.getString(TAG_INTERNATIONALNUMBER);
	}

	/**
	 * @return the askforcode
	 */
	public String getAskforcode() {
		return askforcode;
	}

	/**
	 * @param askforcode
	 *            the askforcode to set
	 */
	public void setAskforcode(String askforcode) {
		this.askforcode = askforcode;
	}

	/**
	 * @return the registrationrequest
	 */
	public String getRegistrationrequest() {
		return registrationrequest;
	}

	/**
	 * @param registrationrequest
	 *            the registrationrequest to set
	 */
	public void setRegistrationrequest(String registrationrequest) {
		this.registrationrequest = registrationrequest;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the internationalnumber
	 */
	public String getInternationalnumber() {
		return internationalnumber;
	}

	/**
	 * @param internationalnumber
	 *            the internationalnumber to set
	 */
	public void setInternationalnumber(String internationalnumber) {
		this.internationalnumber = internationalnumber;
	}

	/**
	 * The only constructor takes JSON, so these fields are set from the server before any setter
	 * can change them.
	 */
	private String askforcode;
	private String registrationrequest;
	private String code;
	private String internationalnumber;

}
