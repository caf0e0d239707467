/*
 * Registers the phone-state permission when the activity is created and runs the Firebase status
 * and token check once that permission is held, whether it was already granted or granted through
 * the dialog; a refusal does nothing.
 */
package au.alrevo;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;

public abstract class EMIMEIFirebaseController extends EMPermissionsController {

	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RegisterPermission(Manifest.permission.READ_PHONE_STATE, new EMIPermissionStatusListener() {
			@Override
			public void _OnPermissionRejected(String permission) {
			}

			@Override
			public void _OnPermissionGranted(String permission, boolean alreadyGranted) {
				CheckFirebaseStatus();
			}
		});
	}
}
