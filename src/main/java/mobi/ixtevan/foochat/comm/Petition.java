/*
 * Each static factory builds a POST request through the private constructor, which sets the Server
 * endpoint, a new HTTP client, the response handler and the default parameters; param then chains
 * the call's own parameters. The caller adds a listener and runs it, as App does with deviceId.
 * The listener's onRequestDone gets the handler chosen here, so a factory and its callers must
 * agree on its class. userSearchPaginated reuses userSearch, then adds the index and swaps the
 * endpoint. stopExecution passes cancel(true) to Inquiry.
 */
package mobi.ixtevan.foochat.comm;

import android.content.Context;
import android.os.Build;

import com.fendatra.http.Inquiry;

import mobi.ixtevan.foochat.comm.json.BaseHandler;
import mobi.ixtevan.foochat.comm.json.BillingInfoHandler;
import mobi.ixtevan.foochat.comm.json.BlockedUsersHandler;
import mobi.ixtevan.foochat.comm.json.DeviceIdHandler;
import mobi.ixtevan.foochat.comm.json.GroupsHandler;
import mobi.ixtevan.foochat.comm.json.NumberInfoHandler;
import mobi.ixtevan.foochat.comm.json.OperatorInfoHandler;
import mobi.ixtevan.foochat.comm.json.RegionHandler;
import mobi.ixtevan.foochat.comm.json.SearchHandler;
import mobi.ixtevan.foochat.comm.json.ServerTimestampHandler;
import mobi.ixtevan.foochat.comm.json.SessionHandler;
import mobi.ixtevan.foochat.comm.json.UniqueNameHandler;
import mobi.ixtevan.foochat.comm.json.UpgradeHandler;
import mobi.ixtevan.foochat.comm.json.UserRegisterHandler;
import mobi.ixtevan.foochat.comm.json.VerifyUserHandler;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One request to the backend: the endpoint from Server, the default parameters, the call's own
 * parameters and the handler that parses the answer. The listener gets that handler, so each
 * factory attaches the handler class its callers cast to.
 */
public class Petition extends Inquiry<String> {

	/**
	 * 20 seconds in milliseconds, used for both the connection timeout and the socket read
	 * timeout.
	 */
	private static final int TIMEOUT = 20 * 1000;

	/**
	 * The defaults are set here, before any param call, so each factory's own parameters are added
	 * after them.
	 */
	private Petition(Context c, String url, BaseHandler handler) {
		setUrl(url);
		setMethod(TYPE_POST);
		// Every Petition gets its own client and connection manager; requests share neither.
		setHttpClient(getNewHttpClient());
		setResponseHandler(handler);
		setParameters(Server.getDefaultParams(c));
	}

	/**
	 * Returns this so that factories can chain parameters in one expression.
	 */
	private Petition param(String name, String value) {
		addParam(name, value);
		return this;
	}

	public void stopExecution() {
		cancel(true);
	}

	/**
	 * A client safe to share between threads; https uses the default SSL context, so the
	 * platform's (or the JVM's) trust store decides.
	 */
	public static DefaultHttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		// Request bodies and header elements are encoded as UTF-8, so text outside ASCII keeps its
		// characters.
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
		SchemeRegistry registry = new SchemeRegistry();
		// Only http on port 80 and https on port 443 are registered; a URL with any other scheme
		// has no entry in the registry.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// ThreadSafeClientConnManager lets this one client run requests from several threads at
		// once.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	/** simOperator: the SIM's MCC+MNC. */
	public static Petition operatorInfo(Context c, String simOperator) {
		// The SIM operator code is sent under PARAM_OPERATOR; OperatorInfoHandler parses the
		// answer.
		return new Petition(c, Server.operatorInfo(), new OperatorInfoHandler(c))
				.param(Server.PARAM_OPERATOR, simOperator);
	}

	/** The backend names the device from these; the answer carries its id. */
	public static Petition deviceId(Context c) {
		// Sends the Build device, hardware, model and manufacturer fields, plus the constant OS
		// "android".
		return new Petition(c, Server.deviceId(), new DeviceIdHandler(c))
				.param(Server.PARAM_DEVICE, Build.DEVICE).param(Server.PARAM_HARDWARE, Build.HARDWARE)
				.param(Server.PARAM_MODEL, Build.MODEL).param(Server.PARAM_VENDOR, Build.MANUFACTURER)
				.param(Server.PARAM_OS, "android");
	}

	/**
	 * Only the default parameters are sent.
	 */
	public static Petition getServerTimeStamp(Context c) {
		return new Petition(c, Server.serverTimestamp(), new ServerTimestampHandler(c));
	}

	/**
	 * Only the default parameters are sent; UpgradeHandler parses the answer.
	 */
	public static Petition checkUpgrade(Context c) {
		return new Petition(c, Server.upgradeInfo(), new UpgradeHandler(c));
	}

	/** A new session for the stored account; the handler keeps it. */
	public static Petition getUserLogin(Context c, String userJid, String password) {
		// The JID and password travel as POST parameters.
		return new Petition(c, Server.userLogin(), new SessionHandler(c))
				.param(Server.PARAM_USERJID, userJid).param(Server.PARAM_PASSWORD, password);
	}

	public static Petition registerPush(Context c, String token) {
		// Sends the push token with OS "android"; BaseHandler parses the plain answer.
		return new Petition(c, Server.registerPush(), new BaseHandler(c))
				.param(Server.PARAM_TOKEN, token).param(Server.PARAM_OS, "android");
	}

	public static Petition getLocations(Context c, String countryIso) {
		// Regions for the country given by its ISO code; RegionHandler parses the answer.
		return new Petition(c, Server.countryRegions(), new RegionHandler(c))
				.param(Server.PARAM_COUNTRY_ISO, countryIso);
	}

	public static Petition getGroups(Context c) {
		// Only the default parameters are sent; GroupsHandler parses the answer.
		return new Petition(c, Server.getGroups(), new GroupsHandler(c));
	}

	public static Petition billingInfo(Context c, String operatorId) {
		// operatorId goes under the same PARAM_OPERATOR key that operatorInfo uses for the SIM
		// code.
		return new Petition(c, Server.billingInfo(), new BillingInfoHandler(c))
				.param(Server.PARAM_OPERATOR, operatorId);
	}

	public static Petition userRenewSubscription(Context c, String countryCode, String mobile) {
		// Country code and mobile number go separately; the answer is only success or failure.
		return new Petition(c, Server.userRenewSubscription(), new BaseHandler(c))
				.param(Server.PARAM_COUNTRY_CODE, countryCode)
				.param(Server.PARAM_MOBILE_NUMBER, mobile);
	}

	public static Petition userRenewSubscriptionRoom(Context c, String countryCode,
			String mobile, String roomId) {
		// The same parameters as userRenewSubscription, plus the room id, sent to the room
		// endpoint.
		return new Petition(c, Server.renewSubscriptionRoom(), new BaseHandler(c))
				.param(Server.PARAM_COUNTRY_CODE, countryCode)
				.param(Server.PARAM_MOBILE_NUMBER, mobile).param(Server.PARAM_ROOM_ID, roomId);
	}

	/** number: as typed, without the country code. */
	public static Petition validateMobile(Context c, String countryCode, String number) {
		// UserRegisterHandler parses the answer.
		return new Petition(c, Server.validateMobile(), new UserRegisterHandler(c))
				.param(Server.PARAM_COUNTRY_CODE, countryCode)
				.param(Server.PARAM_MOBILE_NUMBER, number);
	}

	public static Petition userVerify(Context c, String code, String registrationRequest,
			String internationalNumber) {
		// VerifyUserHandler is shared with validateMobileMT, so listeners of both calls cast to
		// the same class.
		return new Petition(c, Server.userVerify(), new VerifyUserHandler(c))
				.param(Server.PARAM_CODE, code)
				.param(Server.PARAM_REGISTRATION_ID, registrationRequest)
				.param(Server.PARAM_MOBILE_NUMBER, internationalNumber);
	}

	public static Petition validateMobileMT(Context c, String operatorId, String pin) {
		// The PIN goes under PARAM_CODE, next to the operator id.
		return new Petition(c, Server.validateMobileMT(), new VerifyUserHandler(c))
				.param(Server.PARAM_OPERATOR, operatorId).param(Server.PARAM_CODE, pin);
	}

	public static Petition validateRoomMT(Context c, String pin, String roomId) {
		// The room variant of the PIN check; it sends no operator id and uses BaseHandler.
		return new Petition(c, Server.validateRoomMT(), new BaseHandler(c))
				.param(Server.PARAM_CODE, pin).param(Server.PARAM_ROOM_ID, roomId);
	}

	public static Petition userNewAccount(Context c, String mobile, String gender,
			String validationCode, String birthdate, String avatarUrl, String avatarThumbUrl,
			String nickname, String operatorId, String regionId, String sessionId,
			String secret, String username, String password) {
		// Thirteen parameters, each under its own key; the birth date goes under PARAM_BIRTHDAY
		// here, while updateProfile uses PARAM_BIRTHDATE, so each endpoint's key is kept as it
		// stands.
		return new Petition(c, Server.userNewAccount(), new BaseHandler(c))
				.param(Server.PARAM_MOBILE_NUMBER, mobile).param(Server.PARAM_GENDER, gender)
				.param(Server.PARAM_AUTHENTICATION_CODE, validationCode)
				.param(Server.PARAM_BIRTHDAY, birthdate)
				.param(Server.PARAM_AVATARURL, avatarUrl)
				.param(Server.PARAM_AVATARTHUMBURL, avatarThumbUrl)
				.param(Server.PARAM_NICKNAME, nickname).param(Server.PARAM_OPERATOR, operatorId)
				.param(Server.PARAM_REGION, regionId).param(Server.PARAM_SESSION_ID, sessionId)
				.param(Server.PARAM_SECRET, secret).param(Server.PARAM_USERNAME, username)
				.param(Server.PARAM_PASSWORD, password);
	}

	public static Petition checkUniqueUsername(Context c, String nickname, String mobile) {
		// UniqueNameHandler parses the answer.
		return new Petition(c, Server.uniqueUsername(), new UniqueNameHandler(c))
				.param(Server.PARAM_NICKNAME, nickname).param(Server.PARAM_MOBILE_NUMBER, mobile);
	}

	public static Petition updateProfile(Context c, String gender, String regionId,
			String birthdate, String nickname, String avatarUrl, String avatarThumbUrl) {
		// Unlike userNewAccount, no credentials or operator are sent, only the profile fields.
		return new Petition(c, Server.updateProfile(), new BaseHandler(c))
				.param(Server.PARAM_GENDER, gender).param(Server.PARAM_REGION, regionId)
				.param(Server.PARAM_BIRTHDATE, birthdate).param(Server.PARAM_NICKNAME, nickname)
				.param(Server.PARAM_AVATARURL, avatarUrl)
				.param(Server.PARAM_AVATARTHUMBURL, avatarThumbUrl);
	}

	public static Petition getBlockedUsers(Context c, String userJid) {
		// userJid names whose blocked list is fetched.
		return new Petition(c, Server.blockedUsers(), new BlockedUsersHandler(c))
				.param(Server.PARAM_USERJID, userJid);
	}

	/** number: a phone contact's number as stored; ownId: the local part of the user's JID. */
	public static Petition getNumberInfo(Context c, String countryCode, String number,
			String ownId) {
		// The contact's number goes under PARAM_PHONE and the user's own id under PARAM_USERID,
		// next to the country code.
		return new Petition(c, Server.numberInfo(), new NumberInfoHandler(c))
				.param(Server.PARAM_COUNTRY_CODE, countryCode).param(Server.PARAM_PHONE, number)
				.param(Server.PARAM_USERID, ownId);
	}

	public static Petition getUserProfile(Context c, String userJid) {
		// Reuses NumberInfoHandler, so listeners parse a profile the same way as a number lookup.
		return new Petition(c, Server.userProfile(), new NumberInfoHandler(c))
				.param(Server.PARAM_USERJID, userJid);
	}

	public static Petition userSearch(Context c, String gender, String minAge, String maxAge,
			String regionId, String countryCode, String countryIso) {
		// Ages are passed as strings and sent as given; SearchHandler parses the results.
		return new Petition(c, Server.userSearch(), new SearchHandler(c))
				.param(Server.PARAM_GENDER, gender).param(Server.PARAM_FROM_AGE, minAge)
				.param(Server.PARAM_TO_AGE, maxAge).param(Server.PARAM_REGION, regionId)
				.param(Server.PARAM_COUNTRY_CODE, countryCode)
				.param(Server.PARAM_COUNTRY_ISO, countryIso);
	}

	public static Petition userSearchPaginated(Context c, String gender, String minAge,
			String maxAge, String regionId, String countryCode, String countryIso,
			String searchIndex) {
		// userSearch builds the request with all its parameters; the index is then appended and
		// the URL replaced by the paginated endpoint, which keeps the parameters already added.
		return userSearch(c, gender, minAge, maxAge, regionId, countryCode, countryIso)
				.param(Server.PARAM_SEARCH_INDEX, searchIndex).url(Server.userSearchPaginated());
	}

	/**
	 * Private, and used only by userSearchPaginated to change the endpoint after construction.
	 */
	private Petition url(String url) {
		setUrl(url);
		return this;
	}
}
