package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalletia.remotedebug.RemoteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A crash is handed to RemoteServer as a report. */
@RunWith(RobolectricTestRunner.class)
public class BaseAppTest {

    @Test
    public void uncaughtExceptionStartsTheCrashReport() {
        // Handed straight to the app's handler, so the test thread does not die.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RemoteServer.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.belnenex.benq.remote", intent.getStringExtra("main_package"));
        assertEquals("1", intent.getStringExtra("version_code"));
        // The report carries the exception's class and message.
        assertTrue(intent.getStringExtra("stack_trace").contains("IllegalStateException: boom"));
    }
}
