/*
 * Robolectric test for MyCurrentLocation. Of two stored positions, the map's marker must sit on
 * the one with the later timestamp, and destroying the screen must end its LocalPosition thread.
 */
package ui;

import static org.junit.Assert.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import host.AppHost;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;


@RunWith(RobolectricTestRunner.class)
public class MyCurrentLocationTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(false);

    @Test
    public void marksTheNewestStoredPosition() throws Exception {
        // The second position is 20,000 ms newer (1,020,000 against 1,000,000), so the marker must
        // be at 19.4326, -99.1332.
        AppHost.StorePositions(AppHost.At(25.67, -100.31, 1000000), AppHost.At(19.4326, -99.1332, 1020000));

        ActivityController<MyCurrentLocation> controller = Robolectric.buildActivity(MyCurrentLocation.class).setup();
        MyCurrentLocation vc = controller.get();
        AppHost.Await(() -> vc.marker != null);

        Field field = MyCurrentLocation.class.getDeclaredField("__mapView");
        field.setAccessible(true);
        Marker me = ((GoogleMap) field.get(vc)).getMarkers().get(0);
        assertEquals("Me", me.getTitle());
        assertEquals(19.4326, me.getPosition().latitude, 1e-9);
        assertEquals(-99.1332, me.getPosition().longitude, 1e-9);

        controller.destroy();
        // After destroy, the wait is met only once no live thread is named LocalPosition.
        AppHost.Await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("LocalPosition")));
    }
}
