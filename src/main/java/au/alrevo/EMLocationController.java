/*
 * Activity base that hands location work to an EMLocationSetup built in onCreate. The setup is
 * registered as the fine-location permission listener, receives settings-dialog results from
 * onActivityResult, and serves the update, stop, current-position and config-check calls. A
 * subclass that implements EMGPSStatusListener supplies the desired location request and receives
 * readiness callbacks; for any other subclass both are passed to the setup as null.
 */
package au.alrevo;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;

import au.alrevo.EMGPSListener.EMGPSStatusListener;
import au.brivono.EMLocationSetup;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnCompleteListener;

public class EMLocationController extends EMPermissionsController {
	private EMGPSStatusListener __gpsStatusListener;
	private EMLocationSetup __locationSetup;
	private LocationRequest __requiredGPSConfig;

	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// super.onCreate clears the permission map, so the registration below must come after it
		// or it would be wiped.
		super.onCreate(savedInstanceState);
		if (this instanceof EMGPSStatusListener) {
			__gpsStatusListener = ((EMGPSStatusListener) this);
			__requiredGPSConfig = __gpsStatusListener.GetDesiredConfig();
		}
		__locationSetup = new EMLocationSetup(this, __requiredGPSConfig, __gpsStatusListener);
		RegisterPermission(Manifest.permission.ACCESS_FINE_LOCATION, __locationSetup);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings dialog answers here; the setup clears its flag and reports an acceptance.
		__locationSetup._CheckLocationPermissions(requestCode, resultCode, data);
	}

	/**
	 * These methods all delegate to the setup, so they work only after onCreate has built it.
	 */
	protected void AddLocationListener(LocationCallback locationCallback) {
		__locationSetup._AddLocationListener(locationCallback);
	}

	protected void StopLocationUpdates(LocationCallback locationCallback) {
		__locationSetup._StopLocationUpdates(locationCallback);
	}

	public final void _GetCurrentPosition(OnCompleteListener<Location> listener) {
		__locationSetup._GetCurrentPosition(listener);
	}

	public void _CheckLocationConfig(EMGPSListener listener) {
		__locationSetup._CheckLocationConfig(listener);
	}
}
