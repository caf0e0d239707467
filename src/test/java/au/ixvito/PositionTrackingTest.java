/*
 * Checks position tracking. The collector service stores each location with the battery level in a
 * local table, and a sender thread uploads unsent rows as GTERI text frames, at most ten per send.
 * Sending waits until READ_PHONE_STATE lets the IMEI be read. A send with no backend answer keeps
 * the rows and raises the sender's static upload rate. setUp fixes that rate at 2, along with the
 * IMEI and a sticky battery broadcast, so frames and backoff can be checked against known values.
 */
package au.ixvito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import au.lorronia.EMLocalRequest;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class PositionTrackingTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(false);
    private ServiceController<EMPositionCollector> collector;

    @Before
    public void setUp() throws Exception {
        AppHost.SetStatic(EMPositionSenderThread.class, "__UPLOAD_RATE", 2);
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(AppHost.App().getSystemService(TelephonyManager.class)).setImei("356938035643809");
        // Level 40 on a scale of 80 is half charge, which the frame carries as 50.
        AppHost.App().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80));
    }

    @After
    public void tearDown() {
        if (collector != null) collector.destroy();
    }

    private static List<HashMap<String, String>> Unsent() {
        // Rows still flagged b_sent = 0; _Load gives null when none match, which the tests read as
        // all rows sent.
        return EMLocalRequest._Load("EMPositionCollector", "*", new String[0], "WHERE b_sent = 0");
    }

    @Test
    public void storesPositionsWithBatteryAndSendsThemInBatchesOfTen() {
        collector = Robolectric.buildService(EMPositionCollector.class).create();
        // Lets the service finish starting before any location is simulated.
        AppHost.Await(() -> true);
        for (int i = 0; i < 12; i++) {
            // Twelve fixes ten seconds apart, with latitude rising by 0.001 each step from 19.43.
            shadowOf(AppHost.App().getSystemService(LocationManager.class))
                    .simulateLocation(AppHost.At(19.43 + i / 1000.0, -99.13, 1000000 + i * 10000L));
        }
        AppHost.Await(() -> Unsent() != null && Unsent().size() == 12);
        // Nothing is sent while the device id can't be read; then the rows go out.
        assertTrue(backend.server._frames.isEmpty());
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting phone state lets the IMEI be read, and the first send carries ten of the twelve
        // rows.
        AppHost.Await(() -> backend.server._frames.size() >= 10);
        assertEquals("one send carries at most ten rows", 10, backend.server._frames.size());
        String frame = backend.server._frames.get(0);
        assertTrue(frame, frame.startsWith("+RESP:GTERI,208504,356938035643809,ANDROID,00000002,,10,1,1,"));
        String[] fields = frame.split(",", -1);
        // Fields 13 and 12 hold the first fix's latitude and longitude; field 24 holds the battery
        // percentage.
        assertEquals("19.43", fields[13]);
        assertEquals("-99.13", fields[12]);
        assertEquals("50", fields[24]);

        // The remaining two rows go out in a later send, leaving no unsent rows.
        AppHost.Await(() -> backend.server._frames.size() == 12 && Unsent() == null);
    }

    @Test
    public void unansweredSendKeepsRowsAndBacksOff() throws Exception {
        // The backend is down while the IMEI is readable, so the failed send is the only reason
        // rows stay unsent.
        backend.server._Stop();
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        collector = Robolectric.buildService(EMPositionCollector.class).create();
        AppHost.Await(() -> true);
        shadowOf(AppHost.App().getSystemService(LocationManager.class)).simulateLocation(AppHost.At(19.43, -99.13, 1000000));
        AppHost.Await(() -> {
            try {
                return (int) AppHost.GetStatic(EMPositionSenderThread.class, "__UPLOAD_RATE") > 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The single row is kept for a later retry.
        assertEquals(1, Unsent().size());
        // A new backend is booted and handed back to the rule.
        backend.server = AppHost.Boot();
    }
}
