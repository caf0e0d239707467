package service;

import static org.junit.Assert.*;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;


@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(true);

    /**
     * Reads a private thread field by name; the reflection call throws if the field is missing,
     * and the cast fails if it does not hold a Thread.
     */
    private static Thread Thread(ImageUploader uploader, String name) throws Exception {
        Field field = ImageUploader.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Thread) field.get(uploader);
    }

    @Test
    public void uploadsPendingBytesFetchesMissingOnesAndStopsOnDestroy() throws Exception {
        // Record 1 was taken here and is still pending; record 2 came from the server without bytes.
        HashMap<String, Object> details = new HashMap<>();
        details.put("idEmpresa", "3");
        // The server record is made first, so the local row can refer to the id the server
        // assigned.
        String pending = String.valueOf(backend.server._NewFile(details));
        HashMap<String, Object> info = new HashMap<>();
        info.put("idArchivo", pending);
        info.put("Registro", "2026-12-01 10:00:00.000+0000");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{5, -6, 7});
        ImageUpload._ImageInsert(bytes, info);
        int remote = backend.server._NewFile(details);
        backend.server._SetBytes(remote, Arrays.asList(1, 2));
        AtomicBoolean synced = new AtomicBoolean();
        // The sync copies the second server record into the local table without bytes, so its flag
        // reads "0" until the downloader fills it.
        ImageUpload._GetInfo(AppHost.App(), (tag, result, error) -> synced.set(true));
        AppHost.Await(synced::get);
        assertEquals("0", ImageUpload._getDisp(String.valueOf(remote)));

        ServiceController<ImageUploader> service = Robolectric.buildService(ImageUploader.class).create();
        // The row is marked uploaded only after the server has answered, so the wait covers both.
        AppHost.Await(() -> backend.server._files.get(1).get("Archivobytes") != null && "1".equals(ImageUpload._getDisp(String.valueOf(remote)))
                && ImageUpload._Loadimage() == null);
        // The server's stored bytes must equal the three local bytes of the pending record.
        assertEquals(Arrays.asList(5, -6, 7), backend.server._files.get(1).get("Archivobytes"));
        assertNull("nothing left pending", ImageUpload._Loadimage());

        // The threads are read before destroy, so the joins below wait on the threads that were
        // running.
        Thread up = Thread(service.get(), "__uploader");
        Thread down = Thread(service.get(), "__downBytes");
        service.destroy();
        // Each join waits up to five seconds; a thread still alive afterwards means destroy did
        // not stop it.
        up.join(5000);
        down.join(5000);
        assertFalse(up.isAlive());
        assertFalse(down.isAlive());
    }
}
