/*
 * Robolectric tests for the signature flow. The Signature screen starts CaptureSignature for a
 * result, and each test hands that result back itself through receiveResult. A confirmed stroke
 * finishes with RESULT_OK and a "Firma Capturada" toast. An empty pad does not finish, and backing
 * out gives RESULT_CANCELED and no toast.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elevenminds.protech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    /**
     * Sends one touch event at (x, y) with its down time and event time both set to now; a down, a
     * move and an up in turn draw a line.
     */
    private static void Stroke(View pad, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void confirmedSignatureIsReportedAsCaptured() {
        Signature signature = Robolectric.buildActivity(Signature.class).setup().get();
        signature.findViewById(R.id.btn_signature).performClick();
        Intent started = shadowOf(signature).getNextStartedActivityForResult().intent;
        assertEquals(CaptureSignature.class.getName(), started.getComponent().getClassName());

        CaptureSignature capture = Robolectric.buildActivity(CaptureSignature.class, started).setup().get();
        // The drawing view is the pad frame's first child, so touches are sent to it directly.
        View pad = ((FrameLayout) capture.findViewById(R.id.signature_pad)).getChildAt(0);
        capture.findViewById(R.id.signature_confirm).performClick();
        // Confirming before any stroke leaves the capture screen open.
        assertFalse("an empty pad is not a signature", capture.isFinishing());

        Stroke(pad, MotionEvent.ACTION_DOWN, 10, 10);
        Stroke(pad, MotionEvent.ACTION_MOVE, 60, 40);
        Stroke(pad, MotionEvent.ACTION_UP, 60, 40);
        capture.findViewById(R.id.signature_confirm).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // The two activities are built separately, so the capture's result intent is delivered to
        // the Signature screen here.
        shadowOf(signature).receiveResult(started, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("Firma Capturada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheCaptureScreenCapturesNothing() {
        Signature signature = Robolectric.buildActivity(Signature.class).setup().get();
        signature.findViewById(R.id.btn_signature).performClick();
        Intent started = shadowOf(signature).getNextStartedActivityForResult().intent;
        CaptureSignature capture = Robolectric.buildActivity(CaptureSignature.class, started).setup().get();
        capture.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());

        shadowOf(signature).receiveResult(started, Activity.RESULT_CANCELED, shadowOf(capture).getResultIntent());
        // A null text means no toast was shown at all, so a cancelled capture shows none.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
