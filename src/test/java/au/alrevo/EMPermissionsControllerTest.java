/*
 * Runs EMPermissionsController under Robolectric through a screen that registers CAMERA and
 * READ_PHONE_STATE with one listener. Missing permissions are requested when the screen starts and
 * not on a plain resume. Each grant or denial goes to the listener with whether it was already
 * held. The test also covers a full restart and a forced check.
 */
package au.alrevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EMPermissionsControllerTest {

    /** A host screen that needs the camera and the phone state. */
    public static class Screen extends EMPermissionsController {
        final List<String> granted = new ArrayList<>();
        final List<String> rejected = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            EMIPermissionStatusListener listener = new EMIPermissionStatusListener() {
                @Override
                public void _OnPermissionGranted(String permission, boolean alreadyGranted) {
                    granted.add(permission + ":" + alreadyGranted);
                }

                @Override
                public void _OnPermissionRejected(String permission) {
                    rejected.add(permission);
                }
            };
            // Both permissions go to the same listener, which records grants as
            // "permission:alreadyGranted" and rejections by name.
            RegisterPermission(Manifest.permission.CAMERA, listener);
            RegisterPermission(Manifest.permission.READ_PHONE_STATE, listener);
        }
    }

    @Test
    public void missingPermissionsAreAskedOnceAStartAndGrantsAndDenialsReachTheirListener() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The request uses code 1000 and asks for both permissions at once.
        assertEquals(1000, asked.requestCode);
        assertEquals(2, asked.requestedPermissions.length);

        // Answering with CAMERA granted and READ_PHONE_STATE denied gives CAMERA:false (a fresh
        // grant) and one rejection, and a permission is still missing.
        screen.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(Manifest.permission.CAMERA + ":false"), screen.granted);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), screen.rejected);
        assertTrue(screen._HasMissingPermissions());

        controller.pause().resume();
        // After pause and resume the last request is the same object, so no new request was made.
        assertSame("a plain resume asks nothing", asked, shadowOf(screen).getLastRequestedPermission());

        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA now held, a full stop and restart still leaves READ_PHONE_STATE missing.
        controller.pause().stop().restart().start().resume();
        assertTrue("a held grant counts once", screen._HasMissingPermissions());

        screen.granted.clear();
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once both are held, a restart reports two grants, including READ_PHONE_STATE:true, and
        // nothing is missing.
        controller.pause().stop().restart().start().resume();
        assertEquals(2, screen.granted.size());
        assertTrue(screen.granted.contains(Manifest.permission.READ_PHONE_STATE + ":true"));
        assertFalse(screen._HasMissingPermissions());

        // _CheckPermissions runs even though nothing is missing and reports both again: 2 from the
        // restart plus 2 gives 4.
        screen._CheckPermissions();
        assertEquals("a forced check runs again", 4, screen.granted.size());
    }
}
