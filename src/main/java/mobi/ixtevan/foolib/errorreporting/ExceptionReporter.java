/*
 * Reports a caught Throwable to the same crash server as AcraSender. It fills an AcraReportSubset
 * from the package manager, Build and the throwable itself rather than from ACRA, marks it as
 * level "EXCEPTION", serialises it with Gson, and sends it from a new thread so the caller does
 * not wait on the network.
 */
package mobi.ixtevan.foolib.errorreporting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

import mobi.ixtevan.crashguard.apps.CrashGuardSpace;
import mobi.ixtevan.foolib.rest.HttpRequestCompleted;
import mobi.ixtevan.foolib.rest.MFooHttpCall;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ExceptionReporter {
	  public static String getApplicationName(Context context) {
		  return CrashGuardSpace.getProjectName();
	  }
	  
	  @SuppressLint("DefaultLocale")
	public static void report(final Context context, Throwable ex) {
		
		  
          // The trace is also printed to standard error before the report is built.
          ex.printStackTrace();
          AcraReportSubset subset = new AcraReportSubset();
        
          PackageInfo pInfo;
          // If the app's own package lookup fails, AppVersionCode stays null and Gson leaves it
          // out of the JSON.
          try {
              pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
              subset.AppVersionCode = String.valueOf(pInfo.versionCode);
          } catch (PackageManager.NameNotFoundException e) {
              e.printStackTrace();
          }
          
          subset.PackageName = context.getPackageName();
          subset.AndroidVersion = Build.VERSION.RELEASE;
          subset.PhoneModel = Build.MODEL;
          // An empty string, so unlike a null field, the key still appears in the JSON.
          subset.CustomData = "";
          // The trace text includes the full chain of causes, as Log.getStackTraceString formats
          // it.
          subset.StackTrace = Log.getStackTraceString(ex);
          subset.Manufacturer = Build.MANUFACTURER.toUpperCase();
          subset.Level = "EXCEPTION";
          subset.Application = getApplicationName(context);
          subset.DeviceId = Settings.Secure.getString(context.getContentResolver(),
                  Settings.Secure.ANDROID_ID);

          if (CrashGuardSpace.getAnalytics() != null) {
              subset.ScreenName = CrashGuardSpace.getAnalytics().getActiveScreenName();
          } else {
              subset.ScreenName = "";
          }
      
          
          String JSON = new Gson().toJson(subset);
          Log.d("JSON",JSON);
     		
     		// Declared final so the anonymous Runnable below can capture it, together with values.
     		final MFooHttpCall call = new MFooHttpCall();
     		call.suppressURLPrint();
     		final ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
     		values.add(new BasicNameValuePair("report",JSON));

     		// send the report off the calling thread
     		Thread thread = new Thread(new Runnable() {
     	
     		@Override
     		public void run() {
     				call.HttpGet(CrashGuardSpace.getCrashServerURL(), null , values , new HttpRequestCompleted(){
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
     		
     	});
     	// report returns as soon as the thread starts; nothing waits for it, and success or
     	// failure is only logged.
     	thread.start();
	  
		
		  
	  }
}
