/*
 * Robolectric tests for the MyCamera capture screen, with a stored position set before each test.
 * The first test walks the full path. The camera field is null while paused, and two presses of
 * the take button capture the photo and open the description dialog. Sending is enabled once text
 * is typed, and a send with sendNow checked reaches the server and comes back in the result
 * intent. The second test stops the server to reach the error state, then checks the photo retry
 * and the back button.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elevenminds.protech.R;

import host.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class MyCameraTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(true);

    @Before
    public void setUp() {
        // The position is stamped with the current time, and the send test expects its latitude on
        // the server record.
        AppHost.StorePositions(AppHost.At(19.4326, -99.1332, System.currentTimeMillis()));
    }

    @Test
    public void capturesDescribesAndSendsPhoto() throws Exception {
        ActivityController<MyCamera> controller = Robolectric.buildActivity(MyCamera.class).setup();
        MyCamera camera = controller.get();
        Button take = camera.findViewById(R.id.btn_take);
        assertEquals("Capturar", take.getText().toString());

        // The private camera field is read by reflection to check that it is released on pause and
        // reopened on resume.
        Field open = MyCamera.class.getDeclaredField("__camera");
        open.setAccessible(true);
        controller.pause();
        assertNull("the camera is let go in the background", open.get(camera));
        controller.resume();
        assertNotNull(open.get(camera));

        // The first press captures the photo and relabels the button; the second press opens the
        // description dialog.
        take.performClick();
        assertEquals("Continuar", take.getText().toString());
        take.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        Button send = dialog.findViewById(R.id.camera_send);
        // Sending stays disabled until the description has text.
        assertFalse(send.isEnabled());
        ((EditText) dialog.findViewById(R.id.camera_descrip)).setText("Poste dañado");
        assertTrue(send.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.sendNow)).setChecked(true);
        send.performClick();

        AppHost.Await(() -> "Información enviada".equals(ShadowToast.getTextOfLatestToast()));
        // With a fresh server the photo is stored as file 1, so its record is read under that key.
        Map<String, Object> file = backend.server._files.get(1);
        assertEquals("Poste dañado", file.get("Descripcion"));
        assertEquals("19.4326", file.get("Latitud"));
        assertEquals("1", file.get("ArchivoDisponible"));
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The "lista" extra carries the sent records as maps of strings, so the caller gets the id
        // the server assigned.
        List<HashMap<String, String>> sent = (List<HashMap<String, String>>) result.getSerializableExtra("lista");
        assertEquals("1", sent.get(0).get("idArchivo"));
        // After a send the take button is back to its first label, ready for a new photo.
        assertEquals("Capturar", take.getText().toString());
    }

    @Test
    public void failedSendOffersRetryAndRetryDiscardsThePhoto() {
        MyCamera camera = Robolectric.buildActivity(MyCamera.class).setup().get();
        Button take = camera.findViewById(R.id.btn_take);
        Button retryPhoto = camera.findViewById(R.id.camera_retry);
        take.performClick();
        take.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.camera_descrip)).setText("Sin servidor");
        // Stopping the server before the click makes the upload fail.
        backend.server._Stop();
        Button send = dialog.findViewById(R.id.camera_send);
        send.performClick();

        TextView state = dialog.findViewById(R.id.camera_up);
        AppHost.Await(() -> state.getText().toString().startsWith("Error"));
        assertEquals("Error al enviar imagen.", state.getText().toString());
        // On failure the send button turns into a retry and stays enabled.
        assertEquals("Reintentar", send.getText().toString());
        assertTrue(send.isEnabled());

        // Dismissing the dialog keeps the photo pending, which shows as the visible retry-photo
        // button.
        dialog.dismiss();
        assertEquals(android.view.View.VISIBLE, retryPhoto.getVisibility());
        // Retrying the photo discards it: the take button returns to its first label and the retry
        // button is hidden.
        retryPhoto.performClick();
        assertEquals("Capturar", take.getText().toString());
        assertEquals(android.view.View.GONE, retryPhoto.getVisibility());

        camera.findViewById(R.id.backbutton).performClick();
        assertTrue(camera.isFinishing());
    }
}
