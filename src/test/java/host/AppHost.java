package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import au.ixvito.EMPositionCollector;

import au.lorronia.EMLocalRequest;

import data.GeneralInfo;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreProvider;
import standin.BackendServer;

/**
 * The host's part for tests and the start command: the backend stand-in up, the device key store
 * registered, and the app's process-wide state as a fresh process has it.
 */
public final class AppHost {
    public static final String USER = "demo";
    public static final String PASSWORD = "demo123";

    private AppHost() {
    }

    /**
     * For one test: a fresh process with the backend up and storage set up, and with login the
     * demo user logged in; the backend stops after the test.
     */
    public static final class Backend extends ExternalResource {
        private final boolean login;
        public BackendServer server;

        public Backend(boolean login) {
            this.login = login;
        }

        @Override
        protected void before() throws Exception {
            server = Boot();
            EMLocalRequest._Setup(App());
            if (login) Login();
        }

        @Override
        protected void after() {
            server._Stop();
        }
    }

    /** A fresh process with the backend up. */
    public static BackendServer Boot() throws Exception {
        Restart();
        return BackendServer._Start(BackendServer.PORT);
    }

    /** A fresh process: key store registered, no storage handles or cached ids kept. */
    public static void Restart() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
        SetStatic(EMLocalRequest.class, "__READ_ONLY_DATABASE", null);
        SetStatic(EMLocalRequest.class, "__WRITABLE_DATABASE", null);
        SetStatic(EMLocalRequest.class, "__CTX", null);
        ((List<?>) GetStatic(EMLocalRequest.class, "allCreatedTables")).clear();
        SetStatic(au.lorronia.EMGeneralInfo.class, "__IMEI", null);
        SetStatic(ui.MainMapVC.class, "_DATA", null);
    }

    public static Application App() {
        return RuntimeEnvironment.getApplication();
    }

    /** Local storage set up and the demo user logged in, as the host app's login leaves it. */
    public static HashMap<String, String> Login() {
        EMLocalRequest._Setup(App());
        AtomicReference<Object> result = new AtomicReference<>();
        GeneralInfo._LoginUserV2(USER, PASSWORD, "356938035643809", "7", true, (id, user, error) -> result.set(user != null ? user : error));
        Await(() -> result.get() != null);
        return GeneralInfo._GetUserInfo();
    }

    /**
     * Positions stored as the device reports them to the position collector, which is then
     * stopped with its sender.
     */
    public static void StorePositions(Location... positions) {
        shadowOf(App()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<EMPositionCollector> collector = Robolectric.buildService(EMPositionCollector.class).create();
        Await(() -> true);
        for (Location position : positions) {
            shadowOf(App().getSystemService(LocationManager.class)).simulateLocation(position);
        }
        Await(() -> {
            List<HashMap<String, String>> all = EMLocalRequest._Load("EMPositionCollector", "*", new String[0], null);
            return all != null && all.size() >= positions.length;
        });
        collector.destroy();
    }

    public static Location At(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    /** Runs the main looper until the condition holds, background work going on meanwhile. */
    public static void Await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public static Object GetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void SetStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
