/*
 * Runs the JavaScript web screens under Robolectric, after AppHost.Restart before each test. It
 * checks how file-chooser results reach the multi-URI callback (mUploadMsgArray) or the single-URI
 * callback (mUploadMsg), and that each callback is cleared once answered. It also checks the
 * bridge's toast, file picker and dialing, and where captured photos go. The launcher variant is
 * tested with JSON input, including bad input.
 */
package au.alrevo.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import au.alrevo.EMILauncherController;
import au.lorronia.EMLocalRequest;

import com.elevenminds.android_utilities.R;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /** A screen of the host app built on the abstract launcher variant. */
    public static class LauncherWeb extends EMJSViewControllerEMNotificationsLauncherController implements EMILauncherController {
    }

    @Before
    public void setUp() throws Exception {
        AppHost.Restart();
    }

    @Test
    public void webScreenAnswersTheFileChooserAndItsBridge() throws Exception {
        EMJSViewController2 vc = Robolectric.buildActivity(EMJSViewController2.class).setup().get();
        // __webview is the view in the layout's R.id.webView, and building the screen sets up
        // local storage.
        assertSame(vc.__webview, vc.findViewById(R.id.webView));
        assertNotNull("storage is set up", EMLocalRequest._GetContext());

        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        vc.mUploadMsgArray = callback;
        // An OK result with data answers the multi-URI callback with that URI and then clears the
        // callback.
        vc.onActivityResult(EMJSViewController2.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/7")));
        assertEquals(Uri.parse("content://docs/7"), picked.get()[0]);
        assertNull("answered once", vc.mUploadMsgArray);

        vc.mUploadMsgArray = callback;
        vc.mCameraPhotoPath = "file:///sdcard/JPEG_1.jpg";
        // An OK result with no data falls back to mCameraPhotoPath, answering with that path as a
        // URI.
        vc.onActivityResult(EMJSViewController2.REQUEST_SELECT_FILE, Activity.RESULT_OK, null);
        assertEquals(Uri.parse("file:///sdcard/JPEG_1.jpg"), picked.get()[0]);

        vc.mUploadMsgArray = callback;
        // A cancelled pick answers the callback with null.
        vc.onActivityResult(EMJSViewController2.REQUEST_SELECT_FILE, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());

        AtomicReference<Uri> single = new AtomicReference<>();
        vc.showAttachmentDialog(single::set);
        // The single-URI dialog starts its picker with FILECHOOSER_RESULTCODE, and the result with
        // that code is delivered to mUploadMsg, which is then cleared.
        assertEquals(EMJSViewController2.FILECHOOSER_RESULTCODE, shadowOf(vc).getNextStartedActivityForResult().requestCode);
        vc.onActivityResult(EMJSViewController2.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/8")));
        assertEquals(Uri.parse("content://docs/8"), single.get());
        assertNull("answered once", vc.mUploadMsg);

        EMJSViewController2.EMWebViewJavaScriptInterface bridge = vc.new EMWebViewJavaScriptInterface(vc);
        // The bridge's toast, file load and call each act on the screen: loadFile starts the same
        // picker request, and call starts ACTION_DIAL with a tel: URI.
        bridge.makeToast("Hola", true);
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
        bridge.loadFile();
        assertEquals(EMJSViewController2.FILECHOOSER_RESULTCODE, shadowOf(vc).getNextStartedActivityForResult().requestCode);
        bridge.call("5551234");
        Intent dial = shadowOf(vc).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // Captured photos are created in a ProTech folder under external storage, named JPEG_
        // followed by something and ending in .jpg.
        File photo = vc.createImageFile();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ProTech"), photo.getParentFile());
        assertTrue(photo.getName().startsWith("JPEG_") && photo.getName().endsWith(".jpg"));
    }

    @Test
    public void notificationsWebScreenShowsItsWebView() {
        EMJSViewControllerNotifications vc = Robolectric.buildActivity(EMJSViewControllerNotifications.class).setup().get();
        assertTrue(vc.findViewById(R.id.webView) instanceof WebView);
        // The reference starts as Uri.EMPTY, so a null afterwards shows that the cancelled pick
        // did call the callback.
        AtomicReference<Uri> single = new AtomicReference<>(Uri.EMPTY);
        vc.showAttachmentDialog(single::set);
        vc.onActivityResult(EMJSViewControllerNotifications.FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null);
        assertNull("a cancelled pick answers null", single.get());
        assertNull(vc.mUploadMsg);
        vc.new EMWebViewJavaScriptInterface(vc).call("911");
        assertEquals("tel:911", shadowOf(vc).getNextStartedActivity().getDataString());
    }

    @Test
    public void launcherVariantDialsTheNumberItIsSentAsJson() {
        LauncherWeb vc = Robolectric.buildActivity(LauncherWeb.class).setup().get();
        assertNotNull("a launcher sets up storage", EMLocalRequest._GetContext());
        EMJSViewControllerEMNotificationsLauncherController.EMWebViewJavaScriptInterface bridge = vc.new EMWebViewJavaScriptInterface(vc);

        // Only JSON with a "tel" key dials; another key or text that is not JSON starts nothing,
        // so after the first dial is taken no further activity is queued.
        bridge._MakeCall("{\"tel\":\"5550000\"}");
        assertEquals("tel:5550000", shadowOf(vc).getNextStartedActivity().getDataString());
        bridge._MakeCall("{\"telefono\":\"1\"}");
        bridge._MakeCall("no es json");
        assertNull(shadowOf(vc).getNextStartedActivity());

        AtomicReference<Uri> single = new AtomicReference<>();
        vc.showAttachmentDialog(single::set);
        vc.onActivityResult(LauncherWeb.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/9")));
        assertEquals(Uri.parse("content://docs/9"), single.get());
    }
}
