package ui;

import static org.junit.Assert.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import host.AppHost;

import au.lorronia.EMLocalRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyCurrentLocationTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.Boot();
        EMLocalRequest._Setup(AppHost.App());
    }

    @After
    public void tearDown() {
        server._Stop();
    }

    @Test
    public void marksTheNewestStoredPosition() throws Exception {
        AppHost.StorePositions(AppHost.At(25.67, -100.31, 1000000), AppHost.At(19.4326, -99.1332, 1020000));

        MyCurrentLocation vc = Robolectric.buildActivity(MyCurrentLocation.class).setup().get();
        AppHost.Await(() -> vc.marker != null);

        Field field = MyCurrentLocation.class.getDeclaredField("__mapView");
        field.setAccessible(true);
        Marker me = ((GoogleMap) field.get(vc)).getMarkers().get(0);
        assertEquals("Me", me.getTitle());
        assertEquals(19.4326, me.getPosition().latitude, 1e-9);
        assertEquals(-99.1332, me.getPosition().longitude, 1e-9);
    }
}
