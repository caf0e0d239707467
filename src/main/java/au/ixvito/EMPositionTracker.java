package au.ixvito;

import android.app.Service;
import android.location.Location;

import au.lorronia.GPSConfig;
import au.quatetia.EMDebug;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

/**
 * Service that receives location updates while it lives. On create it asks GPSConfig for updates
 * with GetLocationRequest() and itself as the status listener, hands each result to
 * OnLocationUpdate(LocationResult) and the last known position to OnLocationUpdate(Location). The
 * updates stop on destroy.
 */
public abstract class EMPositionTracker extends Service implements GPSConfig.IGPSConfigStatus {

    private GPSConfig __gpsConfig;

    private final LocationCallback __locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            OnLocationUpdate(result);
        }
    };

    protected abstract LocationRequest GetLocationRequest();

    protected abstract void OnLocationUpdate(Location loc);

    protected abstract void OnLocationUpdate(LocationResult result);

    @Override
    public void onCreate() {
        super.onCreate();
        __gpsConfig = new GPSConfig(this);
        try {
            __gpsConfig._AddLocationUpdatesListener(GetLocationRequest(), __locationCallback, this);
            __gpsConfig._GetPosition(task -> {
                if (task.isSuccessful() && task.getResult() != null) OnLocationUpdate(task.getResult());
            });
        } catch (SecurityException e) {
            EMDebug._E(getClass().getName(), "Sin permisos de ubicación: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        __gpsConfig._StopLocationUpdates(__locationCallback);
    }
}
