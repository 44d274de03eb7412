/*
 * Sets up crash reporting and analytics for an Application from the FooAppSetup annotation on its
 * class. RunOn first copies the annotation values into CrashGuardSpace's static fields, then
 * creates and starts analytics, initialises ACRA, installs an AcraSender built from those fields
 * and adjusts the ACRA configuration. The order matters, because each later step reads values that
 * digestAnnotation wrote. An Application class without the annotation fails with a
 * RuntimeException before ACRA is touched.
 */
package mobi.ixtevan.crashguard.apps;

import android.app.Application;

import mobi.ixtevan.foocore.analytics.FooAppSetup;
import mobi.ixtevan.foolib.errorreporting.AcraSender;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ReportingInteractionMode;

public class CrashGuardPlugin {
	
	
	/**
	 * Adds crash guard to your app, with analytics enabled 
	 */
	public static void RunOn( Application app ) {
		//digest Space from setup annotation
		digestAnnotation( app );
		
		//setup analytics
		CrashGuardSpace.setupAnalytics();

		//init analytics
			 if ( CrashGuardSpace.isAnalyticsTracked() ) {
				 // This runs only when the annotation's Analytics value is not NA.
				 CrashGuardSpace.getAnalytics()
				 .init( app.getApplicationContext(), CrashGuardSpace.getGATrackingId() );
			 }

		 ACRA.init(app);

		 	 // isSoftCrash is read straight from the field, while the send flag comes from its
		 	 // getter. digestAnnotation set both.
		 	 AcraSender fooSender = new AcraSender( app, CrashGuardSpace.sendCrashReports(), CrashGuardSpace.isSoftCrash  );
			 fooSender.setNotificationTitle( CrashGuardSpace.getCrashNotificationTitle() );
			 fooSender.setNotificationMessage( CrashGuardSpace.getCrashNotificationMessage() );
			 fooSender.setNotificationDrawable( CrashGuardSpace.getCrashNotificationDrawableRes() );
			 
			 // The custom sender replaces ACRA's report sender for all later reports.
			 ACRA.getErrorReporter().setReportSender( fooSender );

			 ACRAConfiguration config = ACRA.getConfig();
			 try {
				config.setResToastText( CrashGuardSpace.getCrashToastStringRes() );
				// A soft crash shows the toast text from crashToastStringRes, and any other
				// setting reports silently. Both setters share one try block, so if the first one
				// throws, the mode is left as it was and the exception is only printed.
				config.setMode( CrashGuardSpace.isSoftCrash?ReportingInteractionMode.TOAST:ReportingInteractionMode.SILENT );
			} catch ( ACRAConfigurationException e ) {
				e.printStackTrace();
			}
			// Reports are also sent from debuggable builds.
			config.setSendReportsInDevMode( true );
			// The changed configuration is written back to ACRA so that it takes effect.
			ACRA.setConfig( config );
			   
	}
	 
	 
	 /**
	  * Reads Annotation values from app class, eg: AndroidAppClass.class 
	  * Digest it to CrashGuardSpace.class. So other modules can do other things.
	  */
	 public static void digestAnnotation( Application app ) {
		 //apply setup using annotation 
			Class< ? > c = app.getClass();  
			// The annotation is looked up on the runtime class of app, so it must sit on the
			// concrete Application subclass and be retained at runtime.
			if ( c.isAnnotationPresent( FooAppSetup.class ) ) {  
				FooAppSetup setup = c.getAnnotation( FooAppSetup.class );  
				 
				CrashGuardSpace.analyticsPref = setup.Analytics();
				CrashGuardSpace.projectSalt = setup.ProjectEncryptionSalt();
				CrashGuardSpace.projectName = setup.ProjectName();
				CrashGuardSpace.appFolderPath = setup.AppFolderPath();
				CrashGuardSpace.crashNotificationTitle = setup.CrashNotificationTitle();
				CrashGuardSpace.crashNotificationMessage = setup.CrashNotificationMessage();
				CrashGuardSpace.analyticsTrackingId = setup.AnalyticsTrackingId();
				
				CrashGuardSpace.crashToastStringRes = setup.CrashToastNotificationStringRes();
				CrashGuardSpace.crashToastNotificationDrawable = setup.CrashToastNotificationIconRes();
				

				// Any Analytics value other than NA turns tracking on.
				CrashGuardSpace.isAnalyticsTracked = setup.Analytics() != FooAppSetup.Analytics.NA;
				
				// Only the value Yes counts as true, and any other YesNo value gives false.
				CrashGuardSpace.isSoftCrash = setup.SoftCrash() == FooAppSetup.YesNo.Yes;
				CrashGuardSpace.isSendCrashReport = setup.SendCrashReport() == FooAppSetup.YesNo.Yes;
				
				CrashGuardSpace.serverURL = setup.CrashServerURL();
			}
			else {
			  // Thrown before any CrashGuardSpace field is written, so all fields keep their
			  // defaults.
			  throw new RuntimeException( "FooAppSetup Annotation must be used to setup project." );
			}
	 }

}
