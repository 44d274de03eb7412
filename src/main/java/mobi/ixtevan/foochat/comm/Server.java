/*
 * Holds the backend's host names, script file names and request parameter keys, plus static
 * methods that join a base URL with a script name to give each endpoint. getDefaultParams builds a
 * list of common parameters from the app's package info, the first non-loopback IP, the language
 * and mobile-number preferences and the shared Session singleton. Session credentials are added
 * only if the session is valid when the list is built. Every member is static and no field changes
 * after class initialization.
 */
package mobi.ixtevan.foochat.comm;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.utils.S;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class Server {
	/**
	 * Shared by the HTTPS base, the upload base and serveruser, so changing it moves all three at
	 * once.
	 */
	public static final String baseURL = "foochat.example";

	public static final String xmppURL = "dardashaxmpp.foochat.example";
	public static final String xmppURLSandbox = "lab.foo-apps.example";
	
	/**
	 * Base paths end with a slash because endpoint methods append a bare script name with no
	 * separator.
	 */
	private static final String serverhttps = "https://dardashaphp." + baseURL + "/dardacha/v1/self/";
	private static final String serverhttpstest = "http://lab.foo-apps.example/dardacha/v1/self/";
	/**
	 * Uploads use their own host with the same path layout as the main base, so only uploadImage
	 * and uploadVideo resolve here.
	 */
	private static final String uploadhttps = "https://dardashaupload."+ baseURL + "/dardacha/v1/self/";

	/**
	 * Script and page names below are relative and only become usable URLs once joined to a base
	 * by the accessor methods further down.
	 */
	private static final String uploadimage = "uploadfile.php";
	private static final String uploadvideo = "uploadvideo.php";
	
	private static final String regions = "getregions.php";
	private static final String registerpush = "registerpush.php";
	private static final String userlogin = "userlogin.php";
	private static final String userverify = "userverify.php";
	private static final String userprofile = "getuserprofile.php";
	private static final String userregister = "userregister.php";
	private static final String userrenewsubscription = "userrenewsubscription.php";
	private static final String usernewaccount = "usernewaccount.php";
	private static final String usersearch = "profilesearch.php";
	private static final String usersearchpaginated = "profilesearchpaginated.php";
	private static final String userverifymt = "userverifymt.php";
	private static final String userverifyroommt = "userverifyroommt.php";
	private static final String uniqueusername = "getuniqueusername.php";
	private static final String countrycodes = "getcountrycodes.php";
	private static final String deviceid = "device.php";
	private static final String upgrade = "getupgradeinfo.php";
	private static final String servertimestamp = "getservertimestamp.php";
	private static final String numberinfo = "getnumberinfo.php";
	private static final String operatorinfo = "getoperatorinfo.php";
	private static final String billinginfo = "getbillinginfo.php";
	private static final String blockedusers = "getblockedusers.php";
	private static final String updateprofile = "updateprofile.php";
	private static final String getGroups = "getrooms.php";
	private static final String renewroomsubscription = "userrenewroomsubscription.php";
	private static final String privacypolicy = "privacypolicy.html";
	private static final String termsandconditions = "termsandconditions.html";
	private static final String countryregions = "getcountryregions.php";
	
	/**
	 * Built from baseURL at class initialization, so it always matches the live host rather than
	 * the sandbox one.
	 */
	public static final String serveruser = "admin@dardashaxmpp." + baseURL;
	public static final String serveruserSandox = "admin@lab.foo-apps.example";

	public static final String appId = "dardasha";
	/**
	 * Alias of appId; getDefaultParams sends it under the literal key "appname".
	 */
	public static final String appname = appId;

	/**
	 * Several keys share a wire name: SESSIONUSER and USERISDN are both "userisdn", ID and SESSION
	 * are both "session", USERJID and USER_JID, CODE and ACTIVATION_CODE, and REGISTRATION_ID and
	 * REGID also match, so a list holding both of a pair carries the same name twice.
	 */
	public static final String PARAM_SESSIONUSER = "userisdn";
	public static final String PARAM_SESSIONPHONE = "phoneisdn";
	public static final String PARAM_USERISDN = "userisdn";
	public static final String PARAM_USERJID = "userjid";

	public static final String PARAM_OPERATOR = "operator";
	public static final String PARAM_ACTIVE = "active";
	public static final String PARAM_ARABIC = "arabic";
	public static final String PARAM_USER_JID = "userjid";
	public static final String PARAM_COUNTRY_ISO = "countryiso";
	public static final String PARAM_COUNTRY_CODE = "countrycode";

	public static final String PARAM_TYPE = "type";
	public static final String PARAM_ID = "session";
	public static final String PARAM_OS = "os";
	public static final String PARAM_FIRSTNAME = "firstname";
	public static final String PARAM_LASTNAME = "lastname";
	public static final String PARAM_GENDER = "gender";
	public static final String PARAM_REGION = "region";
	public static final String PARAM_BIRTHDATE = "birthdate";
	public static final String PARAM_CARD = "card";
	public static final String PARAM_CARDTYPE = "cardtype";
	public static final String PARAM_REGISTRATION_ID = "registrationid";
	public static final String PARAM_PUBLICKEY = "publickey";
	
	public static final String PARAM_CONTACT_NUMBER = "contactnumber";
	public static final String PARAM_EMAIL = "email";
	public static final String PARAM_BIRTHDAY = "birthday";
	public static final String PARAM_SESSION_ID = "sessionid";
	public static final String PARAM_ROOM_ID = "roomid";
	public static final String PARAM_CODE = "activationcode";

	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_NEWPASSWORD = "newpassword";
	public static final String PARAM_KEY = "key";
	public static final String PARAM_SECRET = "secret";
	public static final String PARAM_SESSION = "session";
	public static final String PARAM_SESSIONPAYLOAD = "payload";
	
	public static final String PARAM_AVATARURL = "avatarurl";
	public static final String PARAM_AVATARTHUMBURL = "avatarthumburl";
	public static final String PARAM_NICKNAME = "nickname";
	public static final String PARAM_REWARDNAME = "giftname";
	public static final String PARAM_REWARDVALUE = "gift";
	public static final String PARAM_MONTHLYNAME = "monthlyname";
	public static final String PARAM_MONTHLYVALUE = "monthly";
	public static final String PARAM_TOKEN = "pushtoken";
	public static final String PARAM_USERID = "userid";
	public static final String PARAM_AUTHENTICATION_CODE = "authenticationcode";
	public static final String PARAM_ACTIVATION_CODE = "activationcode";
	public static final String PARAM_OLDPASSWORD = "oldpassword";
	public static final String PARAM_NEWSID = "newsid";
	public static final String PARAM_GOOGLE_LATLNG = "latlng";
	public static final String PARAM_GOOGLE_SENSOR = "sensor";
	public static final String PARAM_SERVICEID = "serviceid";

	public static final String PARAM_SEARCH_INDEX = "searchindex";
	public static final String PARAM_FROM_AGE = "agefrom";
	public static final String PARAM_TO_AGE = "ageto";

	public static final String PARAM_MOBILE_NUMBER = "mobilenumber";
	public static final String PARAM_CLIENT = "client";
	public static final String PARAM_APPVERSION = "appversion";
	public static final String PARAM_DEVICE = "devicename";
	public static final String PARAM_HARDWARE = "hardware";
	public static final String PARAM_MODEL = "model";
	public static final String PARAM_VENDOR = "vendor";
	public static final String PARAM_SANDBOX = "sandbox";
	public static final String PARAM_IP = "ip";

	public static final String PARAM_LATITUDE = "latitude";
	public static final String PARAM_LONGITUDE = "longitude";

	public static final String PARAM_SUBJECT = "subject";
	public static final String PARAM_MESSAGE = "message";

	public static final String PARAM_MSG = "msg";
	
	public static final String PARAM_SESSIONSECRET = "sessionsecret";
	public static final String PARAM_PRODUCT = "product";
	public static final String PARAM_PASSID = "passwordid";
	
	public static final String PARAM_REGID = "registrationid";

	public static final String PARAM_JID = "jid";
	public static final String PARAM_PHONE = "phone";
	
	public static final String ERROR_LOGIN = "20";
	
	/**
	 * Returns a new mutable list on each call, so callers can append request-specific pairs
	 * without affecting other requests. Example: with a valid session but no operator, no IP and
	 * an empty mobile number, the list has 8 pairs: client, sandbox, appversion, language,
	 * appname, session, sessionsecret and userisdn.
	 */
	public static List<NameValuePair> getDefaultParams(Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_CLIENT, "android"));
		
		// The sandbox flag is always sent as "0" here, whatever the build.
		params.add(new BasicNameValuePair(PARAM_SANDBOX, Server.FALSE));
		
		// Skipped entirely when no non-loopback address is found or the interface query throws.
		String ipAddress = Server.getIpAddress();
		if(ipAddress != null) {
			params.add(new BasicNameValuePair(PARAM_IP, ipAddress));
		}
		
		PackageInfo pInfo = Server.getVersion(context);
		// Falls back to the fixed "3.00" when the package lookup failed and returned null.
		params.add(new BasicNameValuePair(Server.PARAM_APPVERSION, (pInfo == null) ? "3.00" : pInfo.versionName));
		// Only the exact value "English" maps to "en"; any other preference, including other
		// spellings, sends "ar". The preference must be non-null, since equals is called on it
		// directly.
		params.add(new BasicNameValuePair("language", S.prefs.getLanguage(context).equals("English") ? "en" : "ar"));
		params.add(new BasicNameValuePair("appname", Server.appname));
		
		// Operator id is only sent once the session has an operator object attached.
		if(Session.get().getOperator() != null) {
			params.add(new BasicNameValuePair(Server.PARAM_OPERATOR, Session.get().getOperator().getOperatorid()));
		}
		
		// The three session values go together or not at all, gated on isValid rather than on each
		// value being non-null.
		if (Session.get().isValid()) {
			params.add(new BasicNameValuePair(Server.PARAM_ID, Session.get().getSessionid()));
			params.add(new BasicNameValuePair(Server.PARAM_SESSIONSECRET, Session.get().getSecret()));
			params.add(new BasicNameValuePair(Server.PARAM_SESSIONUSER, Session.get().getUserid()));
		}

		// Add mobile number
		if(S.prefs.getMobileNumber(context) != null && S.prefs.getMobileNumber(context).length() > 0) {
			// The preference is read up to three times; only a non-null, non-empty number is sent.
			params.add(new BasicNameValuePair(PARAM_MOBILE_NUMBER, S.prefs.getMobileNumber(context)));
		}

		return params;
	}
	
	/**
	 * Flag parameters are sent as the strings "1" and "0" rather than booleans.
	 */
	private final static String TRUE = "1";
	private final static String FALSE = "0";

	/**
	 * Every non-upload endpoint resolves through this single point, so switching the whole client
	 * to another host only means changing what this returns.
	 */
	private static String getBase() {
		return serverhttps;
	}
	
	private static String getUploadBase() {
		return uploadhttps;
	}

	/**
	 * Looks up this app's own package with no extra flags; any failure is printed and yields null,
	 * which getDefaultParams turns into the fallback version.
	 */
	public static PackageInfo getVersion(Context context){
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pInfo;
	}
	
	/**
	 * Walks interfaces in the order the platform lists them and returns the first address that is
	 * not loopback, which may be IPv4 or IPv6 depending on that order. Returns null when no such
	 * address exists, and any exception during the walk is swallowed and also gives null.
	 */
	private static String getIpAddress() {
		String result = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						result = inetAddress.getHostAddress().toString();
						return result;
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Each accessor below returns base plus one script name; for example userLogin yields the
	 * HTTPS base followed by "userlogin.php".
	 */
	public static String getGroups() {
		return getBase() + getGroups;
	}
	
	public static String countryCodes() {
		return getBase() + countrycodes;
	}
	
	public static String countryRegions() {
		return getBase() + countryregions;
	}

	public static String serverTimestamp() {
		return getBase() + servertimestamp;
	}

	public static String updateProfile() {
		return getBase() + updateprofile;
	}

	/**
	 * Resolves to the registration script; the verification script is reached through userVerify.
	 */
	public static String validateMobile() {
		return getBase() + userregister;
	}

	/**
	 * The mobile check backed by the verify-MT script; validateRoomMT below is the room
	 * counterpart on a separate script.
	 */
	public static String validateMobileMT() {
		return getBase() + userverifymt;
	}
	
	public static String validateRoomMT() {
		return getBase() + userverifyroommt;
	}

	public static String billingInfo() {
		return getBase() + billinginfo;
	}
	
	public static String operatorInfo() {
		return getBase() + operatorinfo;
	}
	
	public static String upgradeInfo() {
		return getBase() + upgrade;
	}

	public static String userSearch() {
		return getBase() + usersearch;
	}

	public static String blockedUsers() {
		return getBase() + blockedusers;
	}

	public static String userLogin() {
		return getBase() + userlogin;
	}

	public static String userSearchPaginated() {
		return getBase() + usersearchpaginated;
	}

	public static String userVerify() {
		return getBase() + userverify;
	}

	public static String userProfile() {
		return getBase() + userprofile;
	}

	public static String userRenewSubscription() {
		return getBase() + userrenewsubscription;
	}

	public static String numberInfo() {
		return getBase() + numberinfo;
	}
	
	public static String deviceId() {
		return getBase() + deviceid;
	}
	
	public static String registerPush() {
		return getBase() + registerpush;
	}
	
	/**
	 * One of only two endpoints built on the upload host instead of getBase.
	 */
	public static final String uploadImage()
	{
		return getUploadBase() + Server.uploadimage;
	}
	
	public static final String uploadVideo()
	{
		return getUploadBase() + Server.uploadvideo;
	}
	
	public static final String uniqueUsername()
	{
		return getBase() + Server.uniqueusername;
	}
	
	/**
	 * Returns an HTML page under the same base rather than a script, so it suits display rather
	 * than a parameter request.
	 */
	public static final String getPrivacyPolicy(){
		return getBase() + Server.privacypolicy;
	}
	
	public static final String getTermsAndConditions(){
		return getBase() + Server.termsandconditions;
	}

	/**
	 * Room subscription renewal has its own script, separate from userRenewSubscription.
	 */
	public static final String renewSubscriptionRoom() {
		return getBase() + renewroomsubscription;
	}
	
	public static final String userNewAccount() {
		return getBase() + usernewaccount;
	}
}
