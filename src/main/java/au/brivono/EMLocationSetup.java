package au.brivono;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;

import au.alrevo.EMGPSListener;
import au.alrevo.EMGPSListener.EMGPSStatusListener;
import au.alrevo.EMIPermissionStatusListener;
import au.lorronia.GPSConfig;
import au.quatetia.EMDebug;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Checks location permission and device location settings for an activity, reports readiness
 * through EMGPSStatusListener, and registers location updates.
 */
public final class EMLocationSetup implements EMIPermissionStatusListener{
    //allow flow to check gps status
    public static final String _PERMISSION_ID = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * startResolutionForResult sends this request code, and _CheckLocationPermissions acts only
     * when onActivityResult passes the same code back.
     */
    private static final int _REQUEST_CHECK_SETTINGS = 0x2;
    private final Activity      __activity;
    private final EMGPSStatusListener __gpsStatusListener;
    private final LocationRequest __requiredGPSConfig;
    /**
     * Set while the settings dialog is shown. _CheckLocationConfig returns early until
     * _CheckLocationPermissions clears it.
     */
    private boolean             __showingDialog = false;
    private GPSConfig           __gpsConfig;

    /**
     * gpsConfig may be null. In that case every check reports ready at once and the settings
     * client is never contacted.
     */
    public EMLocationSetup(final Activity activity, final LocationRequest gpsConfig, final EMGPSStatusListener gpsStatusListener){
        this.__activity = activity;
        this.__requiredGPSConfig = gpsConfig;
        this.__gpsStatusListener = gpsStatusListener;
    }

    /**
     * alreadyGranted is ignored. A grant starts the settings check with no per-call listener.
     */
    @Override
    public void _OnPermissionGranted(String permissionID, boolean alreadyGranted) {
        //proceed checking location configuration
        this._CheckLocationConfig(null);
    }

    @Override
    public void _OnPermissionRejected(String permissionID) {

    }

    /**
     * esta funcion realiza la preguntas requeridas para poder obtener los accesos requeridos
     */
    public void _CheckLocationConfig(EMGPSListener gpsListener){
        //stop if not params required for the GPS
        if(this.__requiredGPSConfig == null) {
            // With no LocationRequest there is nothing to verify, so both listeners get true right
            // away.
            if(gpsListener != null) gpsListener.OnGPSReady(true);
            if(this.__gpsStatusListener != null) this.__gpsStatusListener.OnGPSReady(true);
            return;
        }

        //cancela el flujo si la actividad ya está mostrando una ventana[evitar colapso]
        if(this.__showingDialog) return;

        //prepare advanced check to GPS
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(this.__requiredGPSConfig);

        //init client for get location settings request
        SettingsClient client = LocationServices.getSettingsClient(this.__activity.getApplicationContext());

        //throw request for check location settings
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        //handle the results from request
        task.addOnCompleteListener(taskHandler -> {
            // getResult(ApiException.class) rethrows a settings failure as ApiException so its
            // status code can be switched on.
            try {
                //if exist no settings problems
                //si no hay inconvenientes el sistema pasa con la validacion positiva
                LocationSettingsResponse response = task.getResult(ApiException.class);
                //handle positive result
                this.__gpsStatusListener.OnGPSReady(true);
                //access callback getting params required
                if(gpsListener != null) gpsListener.OnGPSReady(true);

            } catch (ApiException exception) {
                int statusRequest = exception.getStatusCode();
                switch (statusRequest) {
                    // The flag is set before the dialog opens so a repeated call returns early.
                    // The per-call listener hears false now. The status listener hears true only
                    // later, and only if the user accepts.
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Cast to a resolvable exception.
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            this.__showingDialog = true;
                            if(gpsListener != null) gpsListener.OnGPSReady(false);

                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            resolvable.startResolutionForResult(this.__activity, _REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException szException) {
                            // No dialog could be shown: later checks may run again, and the status
                            // listener hears false.
                            this.__showingDialog = false;
                            this.__gpsStatusListener.OnGPSReady(false);
                        } catch (ClassCastException classCast) {
                            // Ignore, should be an impossible error.
                        }
                        break;
                    // A dialog cannot fix these settings, so both listeners hear false. Any other
                    // status code reaches neither listener.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        if(gpsListener != null) gpsListener.OnGPSReady(false);
                        this.__gpsStatusListener.OnGPSReady(false);
                        // Location settings are not satisfied. However, we have no way to
                        // fix the settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    /**
     * Meant for the activity's onActivityResult. It clears the dialog flag for any request code,
     * so a later check can run again. When the user declines, no listener is notified.
     */
    public void _CheckLocationPermissions(int requestCode, int resultCode, Intent data){
        this.__showingDialog = false;
        if (requestCode == _REQUEST_CHECK_SETTINGS) {
            boolean positive = resultCode == Activity.RESULT_OK;
            EMDebug._W(getClass().getName(), "onActivityResult: requested GPS settings: Result:" + positive);
            //notify only when the user accepted the settings change
            if(positive)  this.__gpsStatusListener.OnGPSReady(true);
        }
    }

    /**
     * Creates the GPSConfig on first use, and only when a LocationRequest was supplied; without one,
     * or without fine-location permission, it logs and registers nothing. The registration result
     * is ignored.
     */
    public final void _AddLocationListener(final LocationCallback callback){
        if(this.__gpsConfig == null){
            if(this.__requiredGPSConfig != null){
                this.__gpsConfig = new GPSConfig(this.__activity.getApplicationContext());
            }else{
                EMDebug._W(this.getClass().getName(), "No existe configuracion");
                return;
            }
        }

        if (ActivityCompat.checkSelfPermission(this.__activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            EMDebug._W(this.getClass().getName(), "Sin permisos");
            return;
        }

        EMDebug._W(this.getClass().getName(), "Registering location listener");
        this.__gpsConfig._AddLocationUpdatesListener(this.__requiredGPSConfig, callback, (success, message) -> {

        });
    }

    /**
     * Only logs when no GPSConfig exists, because only _AddLocationListener creates one.
     */
    public final void _StopLocationUpdates(final LocationCallback callback){
        if(this.__gpsConfig != null) {
            EMDebug._W(this.getClass().getName(), "Stopping location listener");
            this.__gpsConfig._StopLocationUpdates(callback);
        }else{
            EMDebug._W(this.getClass().getName(), "null config");
        }
    }

    /**
     * Before _AddLocationListener has created the GPSConfig, a GPSConfig is made for this call
     * alone. Without permission, onCompleteListener is never called.
     */
    public final void _GetCurrentPosition(final OnCompleteListener<Location> onCompleteListener){
        if (ActivityCompat.checkSelfPermission(this.__activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            EMDebug._W(this.getClass().getName(), "Sin permisos");
            return;
        }
        (this.__gpsConfig != null ? this.__gpsConfig : new GPSConfig(this.__activity.getApplicationContext()))._GetPosition(onCompleteListener);
    }
}
