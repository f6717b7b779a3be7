/*
 * Checks BeaconServer under Robolectric by building region JSON the way the Unity side sends it,
 * calling Init and transmit, and reading back what the shadow Bluetooth LE advertiser received and
 * what was logged under the UNITY_BEACON tag. Each test gets a fresh activity that reports
 * Bluetooth LE as present, set as UnityPlayer.currentActivity because PluginBase.getActivity
 * returns it, and a new server. The tests compare the advertised bytes for each beacon type, the
 * start and stop of broadcasting, the choice of transmit power, and the log message each rejected
 * region leaves.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BeaconServerTest {

    /**
     * Type 1 beacon with a 16-byte UUID, major 1 and minor 2; rejectsCheckedMistakes shows that a
     * zero major or minor is refused.
     */
    private static final String IBEACON =
            "{\"_type\":1,\"_UUID\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"_major\":1,\"_minor\":2}";
    /**
     * Service data key for the type 2 and 3 frames: the 16-bit UUID 0xFEAA set into the Bluetooth
     * base UUID.
     */
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    private Activity activity;
    private BeaconServer server;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        UnityPlayer.currentActivity = activity;
        server = new BeaconServer();
    }

    /**
     * Wraps a beacon object in a region named "hall" with mode 1, so rejection messages quote
     * "hall"; a txPower of 0 leaves the power to be taken from powerLevel.
     */
    private static String region(String beacon, int powerLevel, int txPower)
    {
        return "{\"_beacon\":" + beacon + ",\"_regionName\":\"hall\",\"_powerLevel\":" + powerLevel
                + ",\"_mode\":1,\"_txPower\":" + txPower + "}";
    }

    /**
     * Reaches the advertiser through the activity's BluetoothManager, so its shadow shows what the
     * server started on that activity's adapter.
     */
    private ShadowBluetoothLeAdvertiser advertiser()
    {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return shadowOf(manager.getAdapter().getBluetoothLeAdvertiser());
    }

    private AdvertiseData transmitted()
    {
        server.transmit(true);
        // Runs the work queued on the main looper so the advertising started by transmit is
        // recorded before its data is read.
        shadowOf(Looper.getMainLooper()).idle();
        return advertiser().getLastAdvertisingData();
    }

    private static String lastLog()
    {
        // Only messages under UNITY_BEACON count; if none were logged the index is -1 and get
        // throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UNITY_BEACON");

        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void checksTransmissionSupport()
    {
        assertTrue(server.checkTransmissionSupported(true));
        assertEquals("Transmission supported.", lastLog());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(server.checkTransmissionSupported(true));
        assertTrue(lastLog().contains("does not support Bluetooth Low Energy"));
    }

    @Test
    public void advertisesIBeacon()
    {
        assertTrue(server.Init(region(IBEACON, 2, 0), true));

        // 0x02 0x15, the 16 UUID bytes, major 00 01 and minor 00 02 big-endian, then -66, the
        // power that level 2 gives.
        byte[] expected = {0x02, 0x15, 0x2f, 0x23, 0x44, 0x54, (byte) 0xcf, 0x6d, 0x4a, 0x0f,
                (byte) 0xad, (byte) 0xf2, (byte) 0xf4, (byte) 0x91, 0x1b, (byte) 0xa9, (byte) 0xff, (byte) 0xa6,
                0x00, 0x01, 0x00, 0x02, -66};
        assertArrayEquals(expected, transmitted().getManufacturerSpecificData().get(0x004C));
    }

    @Test
    public void advertisesEddystoneUid()
    {
        assertTrue(server.Init(region(
                "{\"_type\":2,\"_UUID\":\"0x2f234454cf6d4a0fadf2\",\"_instance\":\"0x000000000001\"}", 2, 0), true));

        // Frame byte 0x00, power -66, the 10-byte namespace taken from _UUID, then the 6-byte
        // instance.
        byte[] expected = {0x00, -66, 0x2f, 0x23, 0x44, 0x54, (byte) 0xcf, 0x6d, 0x4a, 0x0f, (byte) 0xad,
                (byte) 0xf2, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};
        assertArrayEquals(expected, transmitted().getServiceData().get(EDDYSTONE));
    }

    @Test
    public void advertisesEddystoneUrl()
    {
        assertTrue(server.Init(region("{\"_type\":3,\"_UUID\":\"http://www.example.com/a\"}", 2, 0), true));

        // 0x00 stands for "http://www." and 0x00 after the host for ".com/"
        byte[] expected = {0x10, -66, 0x00, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x00, 'a'};
        assertArrayEquals(expected, transmitted().getServiceData().get(EDDYSTONE));
    }

    @Test
    public void startsAndStopsBroadcasting()
    {
        assertTrue(server.Init(region(IBEACON, 2, 0), true));

        transmitted();
        assertEquals(1, advertiser().getAdvertisementRequestCount());

        server.transmit(false);
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void takesTxPowerFromPowerLevelOnlyWhenNoneIsGiven()
    {
        // Expected power for levels 0 to 3; it sits at index 22, the last byte of the 23-byte
        // iBeacon payload.
        int[] fromLevel = {-85, -75, -66, -56};

        for (int level = 0; level < fromLevel.length; level++)
        {
            assertTrue(server.Init(region(IBEACON, level, 0), false));
            assertEquals(fromLevel[level], transmitted().getManufacturerSpecificData().get(0x004C)[22]);
            // Each round stops broadcasting before the next Init starts another one.
            server.transmit(false);
        }

        // A nonzero txPower of -59 wins over level 3, which alone would give -56.
        assertTrue(server.Init(region(IBEACON, 3, -59), false));
        assertEquals(-59, transmitted().getManufacturerSpecificData().get(0x004C)[22]);
    }

    @Test
    public void rejectsCheckedMistakes()
    {
        assertFalse(server.Init(region(IBEACON.replace("\"_major\":1", "\"_major\":0"), 2, 0), true));
        assertEquals("Major value different than 0 is necessary.", lastLog());
        assertFalse(server.Init(region(IBEACON.replace("\"_minor\":2", "\"_minor\":0"), 2, 0), true));
        assertEquals("Minor value different than 0 is necessary.", lastLog());

        assertFalse(server.Init(region("{\"_type\":2,\"_UUID\":\"0x2f234454cf6d4a0fadf2\",\"_instance\":\"\"}", 2, 0), true));
        assertEquals("Instance is necessary.", lastLog());

        assertFalse(server.Init(region("{\"_type\":3,\"_UUID\":\"no url\"}", 2, 0), true));
        assertTrue(lastLog().startsWith("Region hall is broken"));

        assertFalse(server.Init(region("{\"_type\":4}", 2, 0), true));
        assertEquals("The Beacon type of Region hall is not supported.", lastLog());

        // A region without _mode and a beacon with a string minor both fail; only the second is
        // checked by its log, an org.json exception.
        assertFalse(server.Init(region(IBEACON, 2, 0).replace(",\"_mode\":1", ""), true));
        assertFalse(server.Init(region(IBEACON.replace("\"_minor\":2", "\"_minor\":\"two\""), 2, 0), true));
        assertTrue(lastLog().startsWith("org.json.JSONException"));

        // None of the rejected regions started any advertising.
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }
}
