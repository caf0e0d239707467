/*
 * Checks the fingerprint wrapper against Robolectric's fingerprint shadow. Init reports a status
 * code for a missing permission or no enrolled fingers, and Auth starts a scan whose outcome
 * reaches the handler. The handler records each callback as text in heard, so callback order and
 * retry counts can be compared as one list. A successful scan calls onFingerPrintOk; a failed one
 * calls onFingerPrintFailed with the retries left.
 */
package au.lanmelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.fingerprint.FingerprintManager;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EMFingerPrintManagerTest {
    private final List<String> heard = new ArrayList<>();
    private final EMIFingerPrintHandler handler = new EMIFingerPrintHandler() {
        @Override
        public void onFingerPrintError(int errMsgId, String errString) {
            heard.add("error " + errMsgId);
        }

        @Override
        public void onFingerPrintFailed(int retriesLeft) {
            heard.add("left " + retriesLeft);
        }

        @Override
        public void onFingerPrintOk() {
            heard.add("ok");
        }
    };
    private FingerprintManager sensor;

    /**
     * The shadow drives the result of whatever scan Auth started, as success or failure.
     */
    private ShadowFingerprintManager Sensor() {
        return Shadow.extract(sensor);
    }

    @Before
    public void setUp() throws Exception {
        AppHost.Restart();
        sensor = AppHost.App().getSystemService(FingerprintManager.class);
    }

    @Test
    public void enrolledFingerUnlocksAndFailuresCountDown() {
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Sensor().setHasEnrolledFingerprints(true);
        EMFingerPrintManager manager = new EMFingerPrintManager();
        assertEquals(EMFingerPrintManager.STATUS_CODE.ALL_OK, manager.Init("acceso", AppHost.App(), handler));

        manager.Auth();
        Sensor().authenticationSucceeds();
        assertEquals("ok", heard.get(0));

        manager.Auth();
        // After the earlier ok, six failed scans produce four countdown calls, from 4 to 1.
        for (int i = 0; i < 6; i++) Sensor().authenticationFails();
        assertEquals(List.of("ok", "left 4", "left 3", "left 2", "left 1"), heard);
    }

    @Test
    public void initTellsWhatIsMissing() {
        EMFingerPrintManager manager = new EMFingerPrintManager();
        // Checked before any grant, so the permission is what is missing.
        assertEquals(EMFingerPrintManager.STATUS_CODE.PERMISSION_NO_GRANTED, manager.Init("acceso", AppHost.App(), handler));
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Sensor().setHasEnrolledFingerprints(false);
        assertEquals(EMFingerPrintManager.STATUS_CODE.NO_FINGERPRINTS_FOUND, manager.Init("acceso", AppHost.App(), handler));
        // Init failed, so Auth must start no scan; the shadow then throws when told a scan
        // succeeded.
        manager.Auth();
        assertThrows("no scan starts without a key", IllegalStateException.class, () -> Sensor().authenticationSucceeds());
    }
}
