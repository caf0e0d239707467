package au.lorronia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.model.LatLng;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EMGeneralInfoTest {
    /**
     * Base address of the backend's route endpoints; each call appends its endpoint name, such as
     * ObtenerRutas or Token.
     */
    private static final String SERVER = "http://localhost:" + BackendServer.PORT + "/Rutas/";
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(false);

    @Test
    public void deviceIdNeedsThePhoneStateAndIsKept() throws Exception {
        // The shadow holds an IMEI, but without READ_PHONE_STATE granted the lookup must still
        // give null.
        shadowOf(AppHost.App().getSystemService(TelephonyManager.class)).setImei("356938035643809");
        assertNull(EMGeneralInfo._FindIMEI(AppHost.App()));

        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("356938035643809", EMGeneralInfo._FindIMEI(AppHost.App()));

        // Restart clears the static __IMEI cache, and the permission is then denied, so the id can
        // only come back from a store kept beyond that field.
        AppHost.Restart();
        shadowOf(AppHost.App()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("a found id outlasts the process", "356938035643809", EMGeneralInfo._FindIMEI(AppHost.App()));
    }

    @Test
    public void routesComeAsAListAndAServerErrorAsNull() {
        LatLng from = new LatLng(19.4326, -99.1332);
        LatLng to = new LatLng(20.6748, -103.37);
        AtomicReference<Object> routes = new AtomicReference<>();
        // The callback runs later on the main looper, which is why the next line pumps the looper
        // until a result arrives.
        EMGeneralInfo._FindRoutes(SERVER + "ObtenerRutas", from, to, null, (id, result, error) -> routes.set(result));
        AppHost.Await(() -> routes.get() != null);
        HashMap<String, Object> route = ((List<HashMap<String, Object>>) routes.get()).get(0);
        assertEquals("19.4326", ((List) route.get("origen")).get(0));
        // The distance comes back as a string, so it is parsed first; these two points are more
        // than 400 km apart.
        assertTrue(Double.parseDouble((String) route.get("DistanciaKm")) > 400);

        // The synchronous call must give the same first route as the callback did.
        assertEquals(route, EMGeneralInfo._FindRoutesSync(SERVER + "ObtenerRutas", from, to, new HashMap<>()).get(0));
        // The Token endpoint answers with an object rather than a list, and the synchronous call
        // reports that case as null.
        assertNull("an object is a server error", EMGeneralInfo._FindRoutesSync(SERVER + "Token", from, to, null));
    }

    @Test
    public void addressOfAPointIsTheServersPlace() {
        assertEquals("Av. Constitución 400, Monterrey", EMDirections._FindAddressSync(new LatLng(25.68, -100.31), new HashMap<>()));
    }
}
