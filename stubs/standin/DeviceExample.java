package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.pelmeria.playlivesync.NativeScriptActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

/**
 * Stand-in for the device, run by the README's start command (not by the plain test run): starts the
 * PubNub stand-in on -Dport, opens NativeScriptActivity with -Durl under Robolectric, runs the main looper
 * in real time for -Dseconds, prints the log, and starts each activity that the code asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceExample {
    @Test
    public void run() throws Exception {
        PubNubServer server = new PubNubServer(Integer.getInteger("port", 8090));
        System.setProperty("pubnub.origin", "127.0.0.1:" + server.port());
        ShadowLog.stream = System.out;

        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "device-example");
        System.out.println("PubNub stand-in on 127.0.0.1:" + server.port());
        System.out.println("App folder: " + new File(application.getFilesDir(), "app"));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url", "playlivesync://boot?instanceId=demo&pKey=demo&sKey=demo")));
        intent.setClass(application, NativeScriptActivity.class);
        long end = System.currentTimeMillis() + Long.getLong("seconds", 120) * 1000;
        while (true) {
            if (intent != null && intent.getComponent() != null) {
                System.out.println("Starting activity " + intent);
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            } else if (intent != null) {
                System.out.println("Not started, no activity here for " + intent);
            }
            if (System.currentTimeMillis() > end) {
                break;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            intent = shadowOf(application).getNextStartedActivity();
        }
        server.stop();
    }
}
