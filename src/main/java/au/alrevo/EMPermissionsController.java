/*
 * Subclasses register a listener per permission after calling super.onCreate, and may add
 * listener-less permissions through OnBuildPermissions. A check batches all missing ones into one
 * system request. Grants, whether found at check time or returned from the dialog, go through
 * OnPermissionGranted, which records them for _HasMissingPermissions before calling the listener.
 */
package au.alrevo;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects permissions per activity, requests the missing ones on the first resume after each
 * start, and routes grants and denials to registered listeners.
 */
public abstract class EMPermissionsController extends EMViewController {
	/**
	 * Maps each permission name to its listener; registering the same name again replaces the
	 * earlier listener.
	 */
	private HashMap<String, EMIPermissionStatusListener> __permissions = new HashMap<>();
	/**
	 * True once this start's check has run; onStart and _CheckPermissions reset it.
	 */
	private boolean __permissionChecked;
	private final List<String> __currentGrantedPermissions = new ArrayList<>();

	protected void RegisterPermission(String permission, EMIPermissionStatusListener listener) {
		__permissions.put(permission, listener);
	}

	public final boolean _ArePermissionsGranted(String... permissions) {
		for (String permission : permissions) {
			if (ActivityCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares counts only: with two registered permissions and one recorded grant, it returns
	 * true.
	 */
	public final boolean _HasMissingPermissions() {
		return __permissions.size() > __currentGrantedPermissions.size();
	}

	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because this runs inside super.onCreate, entries a subclass registers before calling
		// super are lost.
		__permissions.clear();
	}

	protected void onStart() {
		super.onStart();
		// Resetting here makes each return from the stopped state check again on the next resume.
		__permissionChecked = false;
	}

	protected void onResume() {
		super.onResume();
		CheckPermissions();
	}

	private final int REQUEST_CODE_ASK_PERMISSIONS = 1000;

	private void CheckPermissions() {
		if (__permissionChecked) {
			return;
		}
		// The granted list is rebuilt on every check, so grants recorded during an earlier start
		// are dropped.
		__currentGrantedPermissions.clear();
		List<String> missingPermissions = new ArrayList<>();
		OnBuildPermissions(missingPermissions);

		for (String permission : __permissions.keySet()) {
			if (_ArePermissionsGranted(permission)) {
				_PrintW("Already granted: " + permission);
				OnPermissionGranted(permission, true);
			} else {
				missingPermissions.add(permission);
			}
		}
		if (missingPermissions.size() > 0) {
			ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), REQUEST_CODE_ASK_PERMISSIONS);
		}
		// The flag is set even when a request is pending, so the resume that follows the system
		// dialog does not ask again.
		__permissionChecked = true;
	}

	protected final void _CheckPermissions() {
		_PrintW("Forcing permissions check");
		__permissionChecked = false;
		CheckPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
		// An empty result array grants nothing.
		for (int grantIndex = 0; grantIndex < permissions.length; grantIndex++) {
			// Results are matched by permission name; the request code is not checked.
			String permission = permissions[grantIndex];
			boolean allow = grantResults[grantIndex] == PackageManager.PERMISSION_GRANTED;
			_PrintE("Permission " + (allow ? "granted" : "denied") + " by user: " + permission);
			if (allow) {
				OnPermissionGranted(permission, false);
			} else if (__permissions.get(permission) != null) {
				// As for grants, a permission with no listener (from OnBuildPermissions) is skipped.
				__permissions.get(permission)._OnPermissionRejected(permission);
			}
		}
	}

	protected void OnBuildPermissions(List<String> pendingPermissions) { }

	/**
	 * Records the grant even when no listener exists, so OnBuildPermissions entries also count
	 * toward _HasMissingPermissions.
	 */
	protected void OnPermissionGranted(String permission, boolean alreadyGranted) {
		__currentGrantedPermissions.add(permission);
		EMIPermissionStatusListener callback = __permissions.get(permission);
		if (callback != null) {
			callback._OnPermissionGranted(permission, alreadyGranted);
		}
	}
}
