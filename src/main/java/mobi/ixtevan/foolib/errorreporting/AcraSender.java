/*
 * ACRA report sender driven by two constructor flags. When ACRA calls send, a soft crash first
 * posts a notification whose title, message and icon come from the setters, so these must be
 * called before a report is sent. If sending is enabled, fields from the ACRA report and the
 * device are copied into an AcraReportSubset, serialised with Gson, and sent to the crash server
 * URL as a name-value pair named "report". The server's answer is only logged.
 */
package mobi.ixtevan.foolib.errorreporting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

import mobi.ixtevan.crashguard.apps.CrashGuardSpace;
import mobi.ixtevan.foolib.analytics.Notifier;
import mobi.ixtevan.foolib.rest.HttpRequestCompleted;
import mobi.ixtevan.foolib.rest.MFooHttpCall;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ACRA report sender: optionally shows a notification for soft crashes and
 * sends a subset of the crash report to the crash server.
 */
public class AcraSender implements ReportSender {
	
	Context context;
	/**
	 * Both flags are set by the constructor; they are false only if it is never called.
	 */
	Boolean sendReport = false;

	Boolean isSoftCrash = false;

	/**
	 * Notification text and icon stay as empty strings and 0 until their setters are called.
	 */
	String notificationTitle = "";

	String notificationMessage = "";

	int notificationDrawable = 0;

	public AcraSender(Context context,Boolean sendReport, Boolean isSoftCrash) {
		this.context = context;
		this.sendReport = sendReport;
		this.isSoftCrash = isSoftCrash;

	}
	
	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public void setNotificationDrawable(int notificationDrawable) {
		this.notificationDrawable = notificationDrawable;
	}

	/**
	 * The context is ignored; the name always comes from CrashGuardSpace.
	 */
	public String getApplicationName(Context context) {
		
		return CrashGuardSpace.getProjectName();
		
	}

	

	@SuppressLint("DefaultLocale")
	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		if (isSoftCrash) {
			// Posted with no target activity and with extras off; the empty key becomes the
			// notification tag in Notifier.
			Notifier.triggerNotification(this.context, notificationTitle,
					notificationMessage, false, "", "", null,
					this.notificationDrawable);
		}
		
		if (sendReport) {

			AcraReportSubset subset = new AcraReportSubset();
			
			
			// Gson, with default settings, leaves out of the JSON any of these fields that are
			// null.
			subset.PackageName = report.get(ReportField.PACKAGE_NAME);
			subset.AppVersionCode = report.get(ReportField.APP_VERSION_CODE);
			subset.AndroidVersion = report.get(ReportField.ANDROID_VERSION);
			subset.PhoneModel = report.get(ReportField.PHONE_MODEL);
			subset.CustomData = report.get(ReportField.CUSTOM_DATA);
			subset.StackTrace = report.get(ReportField.STACK_TRACE);
			// Upper-cased with the default locale, which is why the DefaultLocale lint warning is
			// suppressed.
			subset.Manufacturer = Build.MANUFACTURER.toUpperCase();
			// "CRASH" tells these reports apart from ExceptionReporter's "EXCEPTION".
			subset.Level = "CRASH";
			subset.Application = getApplicationName(this.context);
			subset.DeviceId = Settings.Secure.getString(this.context.getContentResolver(),
                    Settings.Secure.ANDROID_ID); 
			
			subset.Platform = "ANDROID";
			
			// Without an analytics object the screen name is sent as an empty string instead of
			// being left out.
			if (CrashGuardSpace.getAnalytics() != null){
			
			subset.ScreenName = CrashGuardSpace.getAnalytics().getActiveScreenName();
			} else {
				subset.ScreenName = "";
			}
		
			// Gson keeps the Java field names as keys, giving for example
			// {"Platform":"ANDROID","Level":"CRASH",...}.
			String JSON = new Gson().toJson(subset);
			
			Log.d("JSON",JSON);
			
			MFooHttpCall call = new MFooHttpCall();
			call.suppressURLPrint();
			ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
            values.add(new BasicNameValuePair("report",JSON));

				// The request is made on the thread that ACRA uses to call send; no new thread is
				// started here, and alwaysDo does nothing.
				call.HttpGet(CrashGuardSpace.getCrashServerURL(), null , values, new HttpRequestCompleted(){
					@Override
					public void onSuccess(String response, int statusLineCode,String statusLineMessage) {
						Log.d("CRASH REPORT","SENT SUCCESSFULLY");
						
					}
					
					@Override
					public void onFailure(int statusLineCode, String statusLineMessage) {
						Log.d("CRASH REPORT/ERROR",statusLineMessage);
						
					}

					@Override
					public void alwaysDo() {
						
					}
				});
			
			
			
		}
		
	
}
}
