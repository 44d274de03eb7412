package mobi.ixtevan.foochat.comm.json.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @brief This class holds information about the app's operator
 * 
 */

public class OperatorInfo implements Serializable {

	private static final long serialVersionUID = -3896041184425578105L;

	// Json tags for that class
	private static final String TAG_OPERATOR_ID = "operatorid";
	/**
	 * These keys must match the server's JSON exactly. Changing one makes the constructor throw
	 * for every response that lacks the new name.
	 */
	private static final String TAG_OPERATOR_NAME = "operatorname";
	private static final String TAG_BILLING_MODEL = "billingmodel";
	private static final String TAG_SHORTCODE = "shortcode";
	private static final String TAG_ROOM_BILLING_MODEL = "roombillingmodel";
	private static final String TAG_RENEW_MODEL = "renewmodel";
	private static final String TAG_COUNTRYCODE = "countrycode";
	private static final String TAG_COUNTRYISO = "countryiso";

	/**
	 * Every field is a raw string and is not interpreted here. After the no-argument constructor
	 * all fields stay null until a setter fills them.
	 */
	private String operatorid;
	private String operatorname;
	private String billingmodel;
	private String shortcode;
	private String roombillingmodel;
	private String renewmodel;
	private String countrycode;
	private String countryiso;

	/**
	 * parses an OperatorInfo object just out of the constructor call
	 * 
	 * @param headerJSON
	 * @throws JSONException
	 */
	public OperatorInfo(JSONObject headerJSON) throws JSONException {
		// All eight keys are required. getString throws JSONException at the first absent one, so
		// this constructor never returns a partly filled OperatorInfo.
		operatorid = headerJSON.getString(TAG_OPERATOR_ID);
		operatorname = headerJSON.getString(TAG_OPERATOR_NAME);
		billingmodel = headerJSON.getString(TAG_BILLING_MODEL);
		shortcode = headerJSON.getString(TAG_SHORTCODE);
		roombillingmodel = headerJSON.getString(TAG_ROOM_BILLING_MODEL);
		renewmodel = headerJSON.getString(TAG_RENEW_MODEL);
		countrycode = headerJSON.getString(TAG_COUNTRYCODE);
		countryiso = headerJSON.getString(TAG_COUNTRYISO);
	}

	/**
	 * Creates a new OperatorInfo with all values set to null
	 */
	public OperatorInfo() {
	}

	/**
	 * @return the operatorid
	 */
	public String getOperatorid() {
		return operatorid;
	}

	/**
	 * @param operatorid
	 *            the operatorid to set
	 */
	public void setOperatorid(String operatorid) {
		this.operatorid = operatorid;
	}

	/**
	 * @return the operatorname
	 */
	public String getOperatorname() {
		return operatorname;
	}

	/**
	 * @param operatorname
	 *            the operatorname to set
	 */
	public void setOperatorname(String operatorname) {
		this.operatorname = operatorname;
	}

	/**
	 * @return the billingmodel
	 */
	public String getBillingmodel() {
		return billingmodel;
	}

	/**
	 * @param billingmodel
	 *            the billingmodel to set
	 */
	public void setBillingmodel(String billingmodel) {
		this.billingmodel = billingmodel;
	}

	/**
	 * @return the shortcode
	 */
	public String getShortcode() {
		return shortcode;
	}

	/**
	 * @param shortcode
	 *            the shortcode to set
	 */
	public void setShortcode(String shortcode) {
		this.shortcode = shortcode;
	}

	/**
	 * @return the roombillingmodel
	 */
	public String getRoombillingmodel() {
		return roombillingmodel;
	}

	/**
	 * @param roombillingmodel
	 *            the roombillingmodel to set
	 */
	public void setRoombillingmodel(String roombillingmodel) {
		this.roombillingmodel = roombillingmodel;
	}

	/**
	 * @return the renewmodel
	 */
	public String getRenewmodel() {
		return renewmodel;
	}

	/**
	 * @param renewmodel
	 *            the renewmodel to set
	 */
	public void setRenewmodel(String renewmodel) {
		this.renewmodel = renewmodel;
	}

	/**
	 * @return the countrycode
	 */
	public String getCountrycode() {
		return countrycode;
	}

	/**
	 * @param countrycode
	 *            the countrycode to set
	 */
	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	/**
	 * @return the countryiso
	 */
	public String getCountryiso() {
		return countryiso;
	}

	/**
	 * @param countryiso
	 *            the countryiso to set
	 */
	public void setCountryiso(String countryiso) {
		this.countryiso = countryiso;
	}

}
