/*
 * Configures crash reporting and analytics when placed on a class, and is kept at runtime so its
 * values can be read through reflection. Every element has a default, so a class sets only the
 * ones it changes.
 */
package mobi.ixtevan.foocore.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE })
public @interface FooAppSetup {
	enum YesNo {
		Yes,
		No
	}
	
	enum Analytics {
		NA,
		GoogleAnalytics
	}
	
	//CrashGuard specific setup
	YesNo SendCrashReport()				default YesNo.No;
	String ProjectName()					default "FooApp"; 
	String CrashServerURL() 					default "http://crash-server.example/crashreports/report.php";
	String ProjectEncryptionSalt() 		default "<ENCRYPTION_SALT>";	
	YesNo SoftCrash() 					default YesNo.No;
	String AppFolderPath()				default "";
	
	String CrashNotificationTitle()		default "An error has occured"; 		
	String CrashNotificationMessage() 	default "A technical genius is on the case.";	
	// Defaults to a platform drawable, so no app resource is needed.
	int CrashToastNotificationIconRes() 	default android.R.drawable.stat_notify_error;
	int CrashToastNotificationStringRes() default 0; 

	//Analytics specific setup
	Analytics Analytics() 		default Analytics.NA; 
	// A placeholder default that a class is expected to override with its own tracking ID.
	String AnalyticsTrackingId() default "<Insert ID here>"; 
}
