/*
 * Restarts the process state, sends BOOT_COMPLETED, and checks what the boot receiver does. It
 * sets up storage, refreshes the login from stored credentials, trims bytes from uploaded images
 * past an age limit, and starts ImageUploader and EMPositionCollector. Image stores a row and then
 * sets its ArchivoDisponible flag directly, so each case starts in a known state.
 */
package service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import au.ixvito.EMPositionCollector;
import au.lorronia.EMLocalRequest;

import data.GeneralInfo;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;


@RunWith(RobolectricTestRunner.class)
public class ServiceStarterTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(false);

    /**
     * Gives a UTC ISO timestamp the given number of days back. The multiplication uses a long
     * because 40 days is 3,456,000,000 ms, which is more than an int can hold.
     */
    private static String DaysAgo(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    /** An image with bytes, stored as MyCamera stores it and marked uploaded or not. */
    private static void Image(String id, String registro, boolean uploaded) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("idArchivo", id);
        info.put("Registro", registro);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(9);
        ImageUpload._ImageInsert(bytes, info);
        HashMap<String, String> flag = new HashMap<>();
        flag.put("idArchivo", id);
        flag.put("ArchivoDisponible", uploaded ? "1" : "0");
        List<HashMap<String, String>> rows = new ArrayList<>();
        rows.add(flag);
        EMLocalRequest._UpdateTable(ImageUpload.__TABLE_NAME, "idArchivo", rows, null);
    }

    @Test
    public void bootSetsUpStorageRefreshesLoginTrimsOldBytesAndStartsServices() throws Exception {
        String firstToken = AppHost.Login().get("Token");
        // Images 1 and 3 are forty days old and image 2 is ten days old; only images 1 and 2 are
        // marked uploaded.
        Image("1", DaysAgo(40), true);
        Image("2", DaysAgo(10), true);
        Image("3", DaysAgo(40), false);
        // Restart drops the storage context, so the null check shows that boot must set storage up
        // again.
        AppHost.Restart();
        assertNull(EMLocalRequest._GetContext());

        AppHost.App().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.Await(() -> EMLocalRequest._GetContext() != null);

        // Only the forty-day-old uploaded image has its bytes trimmed; the ten-day-old one still
        // reads "1".
        assertEquals("0", ImageUpload._getDisp("1"));
        assertEquals("1", ImageUpload._getDisp("2"));
        assertEquals("1", ImageUpload._getDisp("3"));
        // The token refresh finishes in the background, so the wait lasts until the stored token
        // differs from the first login's.
        AppHost.Await(() -> !firstToken.equals(GeneralInfo._GetUserInfo().get("Token")));
        assertEquals("15", GeneralInfo._GetUserInfo().get("idUser"));

        List<String> started = new ArrayList<>();
        // Takes every recorded service start so the test can check that both services are among
        // them.
        for (Intent intent; (intent = shadowOf(AppHost.App()).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(ImageUploader.class.getName()));
        assertTrue(started.toString(), started.contains(EMPositionCollector.class.getName()));
    }
}
