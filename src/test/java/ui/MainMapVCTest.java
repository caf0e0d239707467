/*
 * Robolectric tests for the MainMapVC map screen. Records are registered on the test server,
 * pulled into local storage through ImageUpload's sync, and the map is read back by reflection
 * from the activity's __mapView field. Helpers find a marker by the first line of its info window
 * and read its icon's centre pixel. With these the tests check marker count, info text and bold
 * labels, the stored-image dialog, icon colour per upload state, the cluster list and its zoom,
 * and the ID extra that narrows the data.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elevenminds.protech.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import service.ImageUpload;

@RunWith(RobolectricTestRunner.class)
public class MainMapVCTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(true);

    /** Registers a record on the server, with bytes when given. */
    private int Register(String description, double latitude, double longitude, List<Integer> bytes) {
        Map<String, Object> details = new HashMap<>();
        details.put("Descripcion", description);
        details.put("Nombre", description + ".jpg");
        details.put("idEmpresa", "3");
        details.put("Latitud", String.valueOf(latitude));
        details.put("Longitud", String.valueOf(longitude));
        details.put("Altitud", "2240.0");
        int id = backend.server._NewFile(details);
        // A null list leaves the record with no bytes on the server, which the icon test uses for
        // its "Sin bytes" case.
        if (bytes != null) backend.server._SetBytes(id, bytes);
        return id;
    }

    /** Brings the server's records into local storage, as the app's sync does. */
    private static void Sync() {
        AtomicBoolean synced = new AtomicBoolean();
        // The callback ignores its tag, result and error, so a failed sync also ends the wait;
        // only the later assertions would show the failure.
        ImageUpload._GetInfo(AppHost.App(), (tag, result, error) -> synced.set(true));
        AppHost.Await(synced::get);
    }

    private static GoogleMap Open(Intent intent) throws Exception {
        MainMapVC vc = Robolectric.buildActivity(MainMapVC.class, intent).setup().get();
        AppHost.Await(() -> true);
        // The map is taken from a private field by reflection, because the activity does not
        // expose it.
        Field field = MainMapVC.class.getDeclaredField("__mapView");
        field.setAccessible(true);
        return (GoogleMap) field.get(vc);
    }

    private static int IconOf(Marker marker) {
        Bitmap icon = marker.getIcon().bitmap;
        // The centre pixel turns each icon into one int that can be compared with an expected
        // colour.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private static String InfoOf(GoogleMap map, Marker marker) {
        // simulateMarkerClick returns the info window's view, and its text view is read from that.
        View contents = map.simulateMarkerClick(marker);
        return ((TextView) contents.findViewById(R.id.info_windowtext)).getText().toString();
    }

    private static Marker Described(GoogleMap map, String description) {
        for (Marker marker : map.getMarkers()) {
            // Matching the whole first line, including its newline, keeps "Poste" from matching a
            // longer description that only starts with it.
            if (InfoOf(map, marker).startsWith("Descripción: " + description + "\n")) return marker;
        }
        // An AssertionError makes JUnit report a missing marker as a test failure, not as an
        // error.
        throw new AssertionError("No marker for " + description);
    }

    @Test
    public void showsEachRecordAndOpensItsStoredImage() throws Exception {
        int stored = Register("Poste", 19.43, -99.13, Arrays.asList(1, 2, 3));
        Register("Transformador", 25.67, -100.31, Arrays.asList(4, 5));
        Sync();
        // Only Poste's bytes are downloaded, so Transformador has bytes on the server but none
        // stored locally.
        ImageUpload._DownByte(AppHost.App(), String.valueOf(stored));
        AppHost.Restart();

        GoogleMap map = Open(new Intent());
        assertEquals("the launcher sets up storage in a fresh process", 2, map.getMarkers().size());

        Marker poste = Described(map, "Poste");
        String info = InfoOf(map, poste);
        assertTrue(info, info.startsWith("Descripción: Poste\nLugar: Desconocido\nFecha: "));
        Spanned text = (Spanned) ((TextView) map.simulateMarkerClick(poste).findViewById(R.id.info_windowtext)).getText();
        List<String> bold = new ArrayList<>();
        // Each StyleSpan's covered text is collected, so the list shows exactly which runs of the
        // info text are bold.
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) bold.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        assertEquals("each label is bold whole", Arrays.asList("Descripción: ", "Lugar: ", "Fecha: "), bold);

        // Poste has local bytes, so tapping its info window opens a dialog with the image, and the
        // dialog's button closes it.
        map.simulateInfoWindowClick(poste);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((ImageView) dialog.findViewById(R.id.img_view)).getDrawable());
        dialog.findViewById(R.id.img_btn).performClick();
        assertFalse(dialog.isShowing());

        // Transformador has no local bytes, so the same tap shows the toast instead of a dialog.
        map.simulateInfoWindowClick(Described(map, "Transformador"));
        assertEquals("Imagen No Disponible", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iconTellsWhetherBytesAreHereAndUploaded() throws Exception {
        int both = Register("Subido y guardado", 19.43, -99.13, Arrays.asList(1, 2, 3));
        Register("Subido, sin bytes aqui", 25.67, -100.31, Arrays.asList(4, 5));
        Register("Sin bytes", 20.67, -103.37, null);
        Sync();
        ImageUpload._DownByte(AppHost.App(), String.valueOf(both));
        HashMap<String, Object> local = new HashMap<>();
        // The fourth record is inserted only locally, with id 99 and a single byte of image, so it
        // has bytes here but was never on the server.
        local.put("idArchivo", "99");
        local.put("Descripcion", "Sin subir");
        local.put("Registro", "2026-12-01 10:00:00.000+0000");
        local.put("d_latitude", "21.16");
        local.put("d_longitude", "-86.85");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(7);
        ImageUpload._ImageInsert(bytes, local);

        GoogleMap map = Open(new Intent());
        // Four records fit in one cluster at the first view; zooming in shows each one.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 10));
        assertEquals(4, map.getMarkers().size());
        // The four expected colours stand for bytes both here and uploaded, uploaded but not here,
        // no bytes on the server, and not uploaded, as the descriptions say.
        assertEquals(0xff2e7d32, IconOf(Described(map, "Subido y guardado")));
        assertEquals(0xffc62828, IconOf(Described(map, "Subido, sin bytes aqui")));
        assertEquals(0xffef6c00, IconOf(Described(map, "Sin bytes")));
        assertEquals(0xffffffff, IconOf(Described(map, "Sin subir")));
    }

    @Test
    public void clusterTapListsDescriptionsAndZoomsToTheChosenOne() throws Exception {
        // The points are 0.001° of latitude apart, about 111 m, so they fall into one cluster at
        // the first view.
        for (int i = 0; i < 4; i++) Register("Punto " + i, 19.43 + i * 0.001, -99.13, null);
        Sync();

        GoogleMap map = Open(new Intent());
        // One marker for four records shows that the records were clustered.
        assertEquals(1, map.getMarkers().size());
        map.simulateMarkerClick(map.getMarkers().get(0));

        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, list.getListView().getCount());
        int chosen = 2;
        // The description is read from the list before the click, so the test does not depend on
        // the list's order.
        String description = (String) list.getListView().getItemAtPosition(chosen);
        shadowOf(list).clickOnItem(chosen);
        AppHost.Await(() -> true);

        // Zoom 21 is the highest level the stub allows, and the camera target is the chosen point.
        assertEquals(21f, map.getCameraPosition().zoom, 0f);
        double latitude = map.getCameraPosition().target.latitude;
        // The latitude gives back the point's index. For Punto 2 the target is 19.432, and (19.432
        // − 19.43) / 0.001 rounds to 2.
        assertEquals("Punto " + Math.round((latitude - 19.43) / 0.001), description);
    }

    @Test
    public void idExtraShowsOnlyThatRecordAndHomeGoesBack() throws Exception {
        Register("Poste", 19.43, -99.13, null);
        int wanted = Register("Transformador", 25.67, -100.31, null);
        Sync();

        // The ID extra holds the second record's server id as a string.
        Intent intent = new Intent().putExtra("ID", String.valueOf(wanted));
        MainMapVC vc = Robolectric.buildActivity(MainMapVC.class, intent).setup().get();
        AppHost.Await(() -> true);
        // _DATA is static, so the narrowed list is still there when a second screen opens without
        // extras.
        assertEquals(1, MainMapVC._DATA.size());
        assertEquals("Transformador", MainMapVC._DATA.get(0).get("Descripcion"));
        assertEquals("a second screen without extras shows the records already loaded", 1, Open(new Intent()).getMarkers().size());

        // android.R.id.home is the action bar's up item, and choosing it must finish the screen.
        vc.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(vc.isFinishing());
    }
}
