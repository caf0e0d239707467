/*
 * Runs EMLocationController under Robolectric through small host screens, with fine location
 * granted before each test. A screen that supplies a request reports ready and then relays
 * simulated fixes to added callbacks until they are stopped. A screen without a request relays
 * nothing. With GPS off, the screen opens the location settings once and becomes ready after the
 * user accepts.
 */
package au.alrevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EMLocationControllerTest {

    /** A host screen that needs positions every second. */
    public static class Screen extends EMLocationController implements EMGPSListener.EMGPSStatusListener {
        /**
         * Holds every OnGPSReady value in call order, so tests can wait for a true and check that
         * nothing arrived while the settings screen was showing.
         */
        final List<Boolean> ready = new ArrayList<>();

        @Override
        public LocationRequest GetDesiredConfig() {
            // Asks for a 1000 ms interval at high accuracy; PlainScreen keeps the inherited
            // GetDesiredConfig, and the second test shows that it then relays no fixes.
            return new LocationRequest().setInterval(1000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        @Override
        public void OnGPSReady(boolean readyToWork) {
            ready.add(readyToWork);
        }
    }

    /** A host screen that asks for no particular location settings. */
    public static class PlainScreen extends EMLocationController {
    }

    private LocationManager manager;

    @Before
    public void setUp() {
        // Fine location is granted before each screen is built, so the tests exercise the location
        // path and not a permission request; manager is the LocationManager whose shadow feeds
        // fixes and toggles providers.
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager = AppHost.App().getSystemService(LocationManager.class);
    }

    @Test
    public void readyScreenGetsPositionsUntilItStops() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Callbacks are added only after readiness is reported.
        AppHost.Await(() -> screen.ready.contains(true));

        List<Location> heard = new ArrayList<>();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                heard.add(result.getLastLocation());
            }
        };
        screen.AddLocationListener(callback);
        // One fix at 19.43, -99.13 with time 1000000 must reach the callback exactly once.
        shadowOf(manager).simulateLocation(AppHost.At(19.43, -99.13, 1000000));
        AppHost.Await(() -> heard.size() == 1);

        AtomicReference<Location> current = new AtomicReference<>();
        // The current position comes back as that same fix, checked by its latitude to within
        // 1e-9.
        screen._GetCurrentPosition(task -> current.set(task.getResult()));
        AppHost.Await(() -> current.get() != null);
        assertEquals(19.43, current.get().getLatitude(), 1e-9);

        // After StopLocationUpdates, a second fix at 25.67, -100.31 must leave the heard count at
        // 1.
        screen.StopLocationUpdates(callback);
        shadowOf(manager).simulateLocation(AppHost.At(25.67, -100.31, 1100000));
        AppHost.Await(() -> true);
        assertEquals(1, heard.size());
    }

    @Test
    public void screenWithoutALocationRequestAddsNoListener() {
        PlainScreen screen = Robolectric.buildActivity(PlainScreen.class).setup().get();
        List<LocationResult> heard = new ArrayList<>();
        screen.AddLocationListener(new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                heard.add(result);
            }
        });
        shadowOf(manager).simulateLocation(AppHost.At(19.43, -99.13, 1000000));
        // The listener added to a screen without a request hears nothing from the fix.
        AppHost.Await(() -> true);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void gpsOffAsksForTheSettingsAndAnAcceptanceMakesItReady() {
        // GPS is disabled before setup, so the config check on start fails and the screen launches
        // the location source settings for a result.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        AppHost.Await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        List<Boolean> perCall = new ArrayList<>();
        // While that settings screen is open, another check answers nothing and readiness stays
        // unreported.
        screen._CheckLocationConfig(perCall::add);
        assertTrue("no second dialog while one shows", perCall.isEmpty());
        assertTrue(screen.ready.isEmpty());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Re-enabling GPS and returning RESULT_OK for the same intent makes TRUE the first ready
        // value; a later check then answers true.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Boolean.TRUE, screen.ready.get(0));
        screen._CheckLocationConfig(perCall::add);
        AppHost.Await(() -> perCall.contains(true));
    }
}
