package mobi.ixtevan.foochat;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.fendatra.http.Inquiry;
import com.fendatra.http.InquiryListener;
import com.fendatra.space.FendatraApplication;

import java.util.Locale;

import mobi.ixtevan.crashguard.apps.CrashGuardPlugin;
import mobi.ixtevan.foocore.analytics.FooAppSetup;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.DeviceIdHandler;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.S;
import mobi.ixtevan.foochat.utils.SoundManager;

import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.apache.http.client.ResponseHandler;

/**
 * The application. FendatraApplication.onCreate is final, so start-up runs in onPostCreate, crash
 * reports and analytics first (set up from the annotations). The UI
 * language code ("en"/"ar") is kept in the default preferences under "shushlang", which
 * BaseActivity reads and watches.
 */
@FooAppSetup(ProjectName = "FooChat", SendCrashReport = FooAppSetup.YesNo.Yes,
		CrashServerURL = "http://crash-reports.example/crashreports/report.php",
		SoftCrash = FooAppSetup.YesNo.Yes, CrashToastNotificationStringRes = R.string.crash_toast,
		Analytics = FooAppSetup.Analytics.GoogleAnalytics, AnalyticsTrackingId = "UA-00000000-1")
// ACRA collects only what AcraSender sends
@ReportsCrashes(formKey = "", customReportContent = { ReportField.PACKAGE_NAME,
		ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
		ReportField.CUSTOM_DATA, ReportField.STACK_TRACE })
public class App extends FendatraApplication {

	private static final String KEY_LANGUAGE = "shushlang";

	/**
	 * Set by BaseActivity when the app leaves the foreground, cleared when it returns.
	 */
	public boolean isInBackground = false;

	@Override
	public void onPostCreate() {
		CrashGuardPlugin.RunOn(this);
		Session.init(this);
		applyLocale(getCurrentLanguage());
		SoundManager.isSoundTurnedOff = !S.prefs.isInAppSound(this);
		// Nothing else asks for the device id that About and the profile photo upload read.
		if (S.prefs.getDeviceId(this).length() == 0)
			Petition.deviceId(this).setListener(new InquiryListener<String>() {
				public void onRequestStart(Inquiry<String> inquiry) { }

				public void onRequestError(Inquiry<String> inquiry) { }

				public void onRequestDone(Inquiry<String> inquiry, ResponseHandler<String> result) {
					DeviceIdHandler h = (DeviceIdHandler) result;
					if (h.isSuccessfull())
						S.prefs.setDeviceId(App.this, h.deviceid);
				}
			}).run();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change resets the locale to the device's.
		applyLocale(getCurrentLanguage());
	}

	public String getCurrentLanguage() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_LANGUAGE,
				getFirstLanguage());
	}

	/**
	 * The device language, used until a language is chosen: Arabic on an Arabic device, else
	 * English.
	 */
	public static String getFirstLanguage() {
		return "ar".equals(Resources.getSystem().getConfiguration().locale.getLanguage()) ? "ar" : "en";
	}

	/**
	 * Applies the locale first, then stores the code; storing it is what makes a resumed
	 * BaseActivity restart.
	 */
	public void updateLanguage(String code) {
		applyLocale(code);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_LANGUAGE, code)
				.commit();
	}

	public boolean requiresRestart(String locale) {
		return locale == null || !locale.equals(getCurrentLanguage());
	}

	private void applyLocale(String code) {
		Locale locale = new Locale(code);
		Locale.setDefault(locale);
		Resources res = getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Forgets the account after a logout by the server. The language, the operator and the
	 * settings stay, so the splash screen goes straight to login.
	 */
	public void clearAll() {
		S.prefs.setLoggedIn(this, false);
		S.prefs.setValidated(this, false);
		S.prefs.setUserStatus(this, 0L);
		S.prefs.setUserID(this, "");
		S.prefs.setPassword(this, "");
		S.prefs.setUsername(this, "");
		S.prefs.setMobileNumber(this, "");
		S.prefs.setAvatarUrl(this, "");
		S.prefs.setAvatarThumbUrl(this, "");
		S.prefs.setBirthdate(this, "");
		S.prefs.setGender(this, "");
		S.prefs.setRegion(this, "");
		S.prefs.setRegionName(this, "");
		S.prefs.setRegistrationCode(this, null);
		S.prefs.setValidationCode(this, "");
		S.prefs.setGroupCacheDate(this, 0L);
		S.prefs.resetLastPushUpdate(this);
		Session.get().logout();
		DB.getInstance(this).clearTables();
		S.cache.delete(this, "regions");
		// the messages notification goes; the one telling why the account was logged out stays
		S.utils.updateLocalNotification(this, false);
		stopService(new Intent(this, ChatService.class));
	}
}
