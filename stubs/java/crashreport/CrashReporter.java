package crashreport;

import android.util.Log;

/**
 * Stand-in for the client of the maker's crash-report service, which can't be had here:
 * it logs the report and answers that it was taken.
 */
public class CrashReporter {

	public static boolean report(String apkName, String versionCode, String mainPackage,
			String deviceMsg, String stackTrace) {
		Log.e("CrashReporter", apkName + " " + versionCode + " " + mainPackage + " " + deviceMsg
				+ "\n" + stackTrace);
		return true;
	}
}
