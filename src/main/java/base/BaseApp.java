package base;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.zalletia.remotedebug.RemoteServer;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The application's base: an uncaught exception is handed to RemoteServer as a crash report,
 * then to the default handler.
 */
public class BaseApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The previous handler is kept so it still runs after the report and the process ends as
		// usual.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// A failure while reporting is printed and swallowed, so the original exception
				// still reaches the default handler.
				try {
					reportCrash(ex);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
	}

	/**
	 * Passes the app label, version code, package, device and stack trace to RemoteServer as
	 * extras of a started service.
	 */
	private void reportCrash(Throwable ex) throws Exception {
		StringWriter stack = new StringWriter();
		ex.printStackTrace(new PrintWriter(stack));
		PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
		Intent intent = new Intent(this, RemoteServer.class);
		intent.putExtra("apk_name", getApplicationInfo().loadLabel(getPackageManager()).toString());
		intent.putExtra("version_code", String.valueOf(info.versionCode));
		intent.putExtra("main_package", getPackageName());
		intent.putExtra("device_msg", Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
		intent.putExtra("stack_trace", stack.toString());
		startService(intent);
	}
}
