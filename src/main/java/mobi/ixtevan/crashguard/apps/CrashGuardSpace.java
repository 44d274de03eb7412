/*
 * Process-wide static holder for the settings that CrashGuardPlugin.digestAnnotation copies from
 * the FooAppSetup annotation. The plugin and other modules read them back through static getters.
 * Until digestAnnotation runs, the fields hold their defaults of empty strings, false, 0 and no
 * analytics object. setupAnalytics has to be called after digestAnnotation, because it reads
 * analyticsPref.
 */
package mobi.ixtevan.crashguard.apps;

import mobi.ixtevan.foocore.analytics.FooAnalytics;
import mobi.ixtevan.foocore.analytics.FooAppSetup;
import mobi.ixtevan.foocore.analytics.GA;

public class CrashGuardSpace  {
	
	 /**
	  * Stays null until setupAnalytics runs, and is assigned only for the GoogleAnalytics
	  * preference.
	  */
	 public static FooAnalytics analytics;
	 public static FooAppSetup.Analytics analyticsPref;
	 
	 public static String projectSalt = "";
	 public static String projectName = "";
	 public static String crashNotificationTitle = "";
	 public static String crashNotificationMessage = "";
	 
	 public static String analyticsTrackingId = "";
	 public static String appFolderPath = "";
	 
	 public static Boolean isAnalyticsTracked = false ;
	 
	 
	 public static String serverURL = "";
	 public static Boolean isSendCrashReport = false ;

	 public static int crashToastStringRes = 0;
	 /**
	  * Returned by getCrashNotificationDrawableRes, which the plugin passes to the sender as the
	  * notification drawable.
	  */
	 public static int crashToastNotificationDrawable = 0;
	 
	 public static Boolean isSoftCrash = false ;

	
	 
	 public static void setupAnalytics() {
		  // Any other preference, or an unset one, leaves analytics unchanged.
		  if ( analyticsPref == FooAppSetup.Analytics.GoogleAnalytics ) {
				  analytics = new GA();
		  }
	  }

	public static FooAnalytics getAnalytics() {
		return analytics;
	}
	
	public static String getCrashServerURL() {
		return serverURL;
	}
	
	public static String getProjectEncryptionSalts() {
		return projectSalt;
	}
	
	public static String getProjectName() {
		return projectName;
	}
	
	public static Boolean isAnalyticsTracked() {
		return isAnalyticsTracked;
	}
	
	public static int getCrashToastStringRes() {
		return crashToastStringRes;
	}
	public static String getCrashNotificationTitle() {
		return crashNotificationTitle;
	}
	public static String getCrashNotificationMessage() {
		return crashNotificationMessage;
	}
	public static int getCrashNotificationDrawableRes() {
		return crashToastNotificationDrawable;
	}
	
	public static Boolean sendCrashReports() {
		return isSendCrashReport;
	}
	
	public static String getGATrackingId() {
		return analyticsTrackingId;
	}
 
}
