package service;

import static org.junit.Assert.*;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;


@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(true);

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

    private static void Local(String id, String description, String registro) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("idArchivo", id);
        info.put("Descripcion", description);
        info.put("Registro", registro);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(1);
        ImageUpload._ImageInsert(bytes, info);
    }

    private static HashMap<String, List> Sync() {
        AtomicReference<List<HashMap<String, List>>> result = new AtomicReference<>();
        ImageUpload._GetInfo(AppHost.App(), (tag, data, error) -> result.set(data));
        AppHost.Await(() -> result.get() != null);
        return result.get().get(0);
    }

    private static String Id(List items, int index) {
        return (String) ((HashMap) items.get(index)).get("idArchivo");
    }

    @Test
    public void syncInsertsNewRecordsUpdatesKnownOnesAndAsksOnlyForNewerOnes() {
        int known = Remote("Tomada aqui", null);
        Local(String.valueOf(known), "Tomada aqui", "2026-01-01 00:00:00.000+0000");
        backend.server._SetBytes(known, Arrays.asList(3));
        int fresh = Remote("Nueva", null);

        HashMap<String, List> first = Sync();
        assertEquals(1, first.get("news").size());
        assertEquals(String.valueOf(fresh), Id(first.get("news"), 0));
        assertEquals(String.valueOf(known), Id(first.get("updates"), 0));
        assertEquals(2, ImageUpload._GetInfoMain().size());
        assertEquals("1", ImageUpload._GetImages("Tomada").get(0).get("ArchivoDisponible"));

        HashMap<String, List> second = Sync();
        assertTrue(second.get("news").isEmpty());
        assertTrue(second.get("updates").isEmpty());
    }

    @Test
    public void queriesTellPendingAvailableAndAgedImages() {
        Local("1", "Poste 50%", "2026-12-01T10:00:00.000Z");
        Local("2", "Poste", "2026-12-02T10:00:00.000Z");
        Local("3", "Caseta", "2020-01-01T10:00:00.000Z");
        HashMap<String, String> uploaded = new HashMap<>();
        uploaded.put("idArchivo", "3");
        uploaded.put("ArchivoDisponible", "1");
        au.lorronia.EMLocalRequest._UpdateTable(ImageUpload.__TABLE_NAME, "idArchivo", Arrays.asList(uploaded), null);

        assertEquals(2, ImageUpload._Loadimage().size());
        assertEquals("2", ImageUpload._GetInfoMain().get(0).get("idArchivo"));
        assertEquals(2, ImageUpload._GetImages("Poste").size());
        assertEquals(1, ImageUpload._GetImages("50%").size());
        assertNull("a quote stays inside the search text", ImageUpload._GetImages("O'Brien"));
        assertArrayEquals(new byte[]{1}, (byte[]) ImageUpload.__getInfoImage("1").get(0).get("t_byte"));

        ImageUpload._DeleteImages();
        assertEquals("0", ImageUpload._getDisp("3"));
        assertEquals("1", ImageUpload._getDisp("1"));
        assertNull("aged bytes are not fetched again", ImageUpload._Downloadbytes());
    }

    @Test
    public void downloadsHandOverTheFileAndFillTheLocalRow() {
        int id = Remote("Medidor", Arrays.asList(-1, -40, 0, 127));
        Sync();
        assertEquals(String.valueOf(id), ImageUpload._Downloadbytes().get(0).get("idArchivo"));

        AtomicReference<Object> file = new AtomicReference<>();
        ImageUpload._DownloadFile((tag, data, error) -> file.set(data), String.valueOf(id));
        AppHost.Await(() -> file.get() != null);
        assertEquals("Medidor.jpg", ((HashMap) file.get()).get("Nombre"));
        assertArrayEquals(new byte[]{-1, -40, 0, 127}, (byte[]) ((HashMap) file.get()).get("Archivobytes"));

        ImageUpload._DownByte(AppHost.App(), String.valueOf(id));
        assertArrayEquals(new byte[]{-1, -40, 0, 127}, (byte[]) ImageUpload.__getInfoImage(String.valueOf(id)).get(0).get("t_byte"));
        assertNull(ImageUpload._Downloadbytes());
    }

    @Test
    public void uploadWithoutAStoredPositionEndsWithNothingSent() {
        AtomicReference<String> ended = new AtomicReference<>();
        HashMap<String, String> info = new HashMap<>();
        info.put("Nombre", "a.jpg");
        ImageUpload._UploadImageInfo(AppHost.App(), new ByteArrayOutputStream(), info, true, (tag, data, error) -> ended.set(tag + ":" + data));
        assertEquals("_UploadImageInfo:null", ended.get());
        assertTrue(backend.server._files.isEmpty());
    }
}
