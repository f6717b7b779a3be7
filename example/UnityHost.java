// Plays Unity's part by hand, under Robolectric, which plays the Android device: it makes the calls that a Unity
// game makes on the plugin, with the region JSON read from the file that -Dregion names, and prints each call and
// its result. It is not a test: it asserts nothing, and the README's test command does not run it.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalnobex.ibeacon.BeaconServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws IOException
    {
        ShadowLog.stream = System.out;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // checkTransmissionSupported gives false when the device lacks this feature, so it is
        // switched on before the plugin is asked.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // getActivity reads this static field, so it must be set before any plugin call.
        UnityPlayer.currentActivity = activity;

        BeaconServer server = new BeaconServer();
        System.out.println("checkTransmissionSupported(true): " + server.checkTransmissionSupported(true));

        // The trim drops a trailing newline from the file before the JSON reaches Init.
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("region"))), StandardCharsets.UTF_8).trim();
        boolean ready = server.Init(json, true);
        System.out.println("Init(" + json + ", true): " + ready);

        if (ready)
        {
            server.transmit(true);
            // Runs the work transmit queued on the main looper, as the test does before reading
            // the advertised data.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("transmit(true)");

            server.transmit(false);
            System.out.println("transmit(false)");
        }
    }
}
