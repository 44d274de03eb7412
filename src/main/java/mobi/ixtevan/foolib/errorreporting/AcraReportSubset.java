package mobi.ixtevan.foolib.errorreporting;

/**
 * Subset of the crash report fields that is serialized to JSON and sent to the crash server.
 */
class AcraReportSubset {
	 public String Platform;
	 public String PackageName;
	 public String AppVersionCode;
	 public String AndroidVersion;
	 public String PhoneModel;
	 public String CustomData;
	 public String StackTrace;
	 public String Manufacturer;
	 public String Level;
	 public String Application;
	 public String DeviceId;
	 public String ScreenName;
	 public String crashid;

	 
	 
	 public AcraReportSubset(){
		 
		 Platform = "ANDROID";
		 
	 }
	
}
