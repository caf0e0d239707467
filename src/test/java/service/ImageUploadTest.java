package service;

import static org.junit.Assert.*;

import android.location.Address;
import android.location.Geocoder;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;


@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(true);

    /**
     * Creates a server record for company 3, the demo user's company, with a fixed position, and
     * returns the server's id. Bytes are set only when given, so a null list leaves a record that
     * has no file.
     */
    private int Remote(String description, List<Integer> bytes) {
        HashMap<String, Object> details = new HashMap<>();
        details.put("Descripcion", description);
        details.put("Nombre", description + ".jpg");
        details.put("idEmpresa", "3");
        details.put("Latitud", "19.43");
        details.put("Longitud", "-99.13");
        int id = backend.server._NewFile(details);
        if (bytes != null) backend.server._SetBytes(id, bytes);
        return id;
    }

    /**
     * The Registro text is stored exactly as given, which lets tests use forms that the sync can
     * or cannot read.
     */
    private static void Local(String id, String description, String registro) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("idArchivo", id);
        info.put("Descripcion", description);
        info.put("Registro", registro);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(1);
        ImageUpload._ImageInsert(bytes, info);
    }

    /**
     * Blocks until the sync callback fires and returns its first element, which holds the news and
     * updates lists.
     */
    private static HashMap<String, List> Sync() {
        AtomicReference<List<HashMap<String, List>>> result = new AtomicReference<>();
        ImageUpload._GetInfo(AppHost.App(), (tag, data, error) -> result.set(data));
        AppHost.Await(() -> result.get() != null);
        return result.get().get(0);
    }

    private static String Id(List items, int index) {
        return (String) ((HashMap) items.get(index)).get("idArchivo");
    }

    /** The device's geocoder, answering one street line and its city. */
    @Implements(Geocoder.class)
    public static class MonterreyGeocoder {
        /**
         * Replaces the device geocoder for any point; the app is expected to join the street line
         * and the locality as "Av. Constitución 400, Monterrey".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.ROOT);
            place.setAddressLine(0, "Av. Constitución 400");
            place.setLocality("Monterrey");
            return Collections.singletonList(place);
        }
    }

    @Test
    @Config(shadows = MonterreyGeocoder.class)
    public void syncAfterTheDevicesOwnUploadInsertsNewRecordsUpdatesKnownOnesAndAsksOnlyForNewerOnes() {
        // A stored device position is needed before uploading; without one, nothing is sent, as
        // the last test shows.
        AppHost.StorePositions(AppHost.At(25.67, -100.31, System.currentTimeMillis()));
        HashMap<String, String> info = new HashMap<>();
        info.put("Nombre", "Tomada aqui.jpg");
        info.put("Descripcion", "Tomada aqui");
        info.put("Registro", "2026-01-01 00:00:00.000+0000");
        info.put("Imei", "356938035643809");
        AtomicReference<List<HashMap<String, String>>> sent = new AtomicReference<>();
        // The callback receives the records that were sent, each carrying its server id and the
        // address built from the geocoder.
        ImageUpload._UploadImageInfo(AppHost.App(), new ByteArrayOutputStream(), info, false, (tag, data, error) -> sent.set((List) data));
        AppHost.Await(() -> sent.get() != null);
        String known = sent.get().get(0).get("idArchivo");
        assertEquals("Av. Constitución 400, Monterrey", sent.get().get(0).get("direccion"));
        // Giving the uploaded record bytes on the server is what makes the next sync report it as
        // an update.
        backend.server._SetBytes(Integer.parseInt(known), Arrays.asList(3));
        int fresh = Remote("Nueva", null);
        HashMap<String, Object> otherDevice = new HashMap<>();
        otherDevice.put("Descripcion", "De otro equipo");
        otherDevice.put("idEmpresa", "3");
        // This record has no Latitud or Longitud, so no address can be found for it.
        otherDevice.put("IMEI", "490154203237518");
        backend.server._NewFile(otherDevice);

        // The fresh record and the other device's record arrive as news, the known upload arrives
        // as an update, and the local table then holds three rows.
        HashMap<String, List> first = Sync();
        assertEquals(2, first.get("news").size());
        assertEquals(String.valueOf(fresh), Id(first.get("news"), 0));
        assertEquals(known, Id(first.get("updates"), 0));
        assertEquals(3, ImageUpload._GetInfoMain().size());
        assertEquals("1", ImageUpload._GetImages("Tomada").get(0).get("ArchivoDisponible"));
        assertEquals("Av. Constitución 400, Monterrey", ImageUpload._GetImages("Nueva").get(0).get("direccion"));
        // A record without a position must get an empty address, not the address of the record
        // handled before it.
        assertEquals("a record without a position keeps no other's place", "", ImageUpload._GetImages("De otro").get(0).get("direccion"));

        int third = Remote("Tercera", null);
        // The second sync asks only for records newer than the newest stored one, so only the
        // third record is new and nothing is updated.
        HashMap<String, List> second = Sync();
        assertEquals(1, second.get("news").size());
        assertEquals(String.valueOf(third), Id(second.get("news"), 0));
        assertTrue(second.get("updates").isEmpty());
    }

    @Test
    public void unreadableNewestRegistroAsksForEveryRecord() {
        // This Registro has a form the sync cannot read as the newest date, so it asks for every
        // record and the fresh one still arrives.
        Local("90", "Vieja", "17/12/2026 10:00");
        int fresh = Remote("Nueva", null);
        HashMap<String, List> all = Sync();
        assertEquals(String.valueOf(fresh), Id(all.get("news"), 0));
    }

    @Test
    public void queriesTellPendingAvailableAndAgedImages() {
        Local("1", "Poste 50%", "2026-12-01T10:00:00.000Z");
        Local("2", "Poste", "2026-12-02T10:00:00.000Z");
        Local("3", "Caseta", "2020-01-01T10:00:00.000Z");
        HashMap<String, String> uploaded = new HashMap<>();
        uploaded.put("idArchivo", "3");
        uploaded.put("ArchivoDisponible", "1");
        // A null set list here writes every given field, marking record 3 as uploaded and
        // available.
        au.lorronia.EMLocalRequest._UpdateTable(ImageUpload.__TABLE_NAME, "idArchivo", Arrays.asList(uploaded), null);

        // Only the two rows not yet uploaded are pending.
        assertEquals(2, ImageUpload._Loadimage().size());
        // The first row is id 2, the row with the latest Registro.
        assertEquals("2", ImageUpload._GetInfoMain().get(0).get("idArchivo"));
        assertEquals(2, ImageUpload._GetImages("Poste").size());
        assertEquals(1, ImageUpload._GetImages("50%").size());
        // A quote in the search text must not break the query; nothing matches, which gives null.
        assertNull("a quote stays inside the search text", ImageUpload._GetImages("O'Brien"));
        assertArrayEquals(new byte[]{1}, (byte[]) ImageUpload.__getInfoImage("1").get(0).get("t_byte"));

        // Record 3 is uploaded and its Registro is far in the past, so its bytes are dropped and
        // its flag becomes "0"; record 1 is still pending and keeps "1".
        ImageUpload._DeleteImages();
        assertEquals("0", ImageUpload._getDisp("3"));
        assertEquals("1", ImageUpload._getDisp("1"));
        // The trimmed row is not queued for download again, so nothing is left to fetch.
        assertNull("aged bytes are not fetched again", ImageUpload._Downloadbytes());
    }

    @Test
    public void downloadsHandOverTheFileAndFillTheLocalRow() {
        // The byte values are Integers inside the byte range, negatives included, and must come
        // back unchanged as bytes.
        int id = Remote("Medidor", Arrays.asList(-1, -40, 0, 127));
        Sync();
        assertEquals(String.valueOf(id), ImageUpload._Downloadbytes().get(0).get("idArchivo"));

        AtomicReference<Object> file = new AtomicReference<>();
        // The callback receives the server's record, including its name and raw bytes.
        ImageUpload._DownloadFile((tag, data, error) -> file.set(data), String.valueOf(id));
        AppHost.Await(() -> file.get() != null);
        assertEquals("Medidor.jpg", ((HashMap) file.get()).get("Nombre"));
        assertArrayEquals(new byte[]{-1, -40, 0, 127}, (byte[]) ((HashMap) file.get()).get("Archivobytes"));

        // The test reads the stored bytes right after this call, so they must be stored by the
        // time it returns.
        ImageUpload._DownByte(AppHost.App(), String.valueOf(id));
        assertArrayEquals(new byte[]{-1, -40, 0, 127}, (byte[]) ImageUpload.__getInfoImage(String.valueOf(id)).get(0).get("t_byte"));
        assertNull(ImageUpload._Downloadbytes());
    }

    @Test
    public void uploadWithoutAStoredPositionEndsWithNothingSent() {
        AtomicReference<String> ended = new AtomicReference<>();
        HashMap<String, String> info = new HashMap<>();
        info.put("Nombre", "a.jpg");
        // With no stored position, the callback runs before this call returns, with the method's
        // name as tag and null data, and the server gets no file.
        ImageUpload._UploadImageInfo(AppHost.App(), new ByteArrayOutputStream(), info, true, (tag, data, error) -> ended.set(tag + ":" + data));
        assertEquals("_UploadImageInfo:null", ended.get());
        assertTrue(backend.server._files.isEmpty());
    }
}
