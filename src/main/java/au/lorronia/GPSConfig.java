package au.lorronia;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Wraps the fused location client for one Context.
 */
public class GPSConfig {

    private final Context __context;
    private final FusedLocationProviderClient locationClient;

    public interface IGPSConfigStatus {
        void _OnStatusChanged(final byte status, final Exception exception);
    }

    /**
     * Creates GPS configuration object
     *
     * @param context The context with which to search for provider
     */
    public GPSConfig(final Context context) {
        this.__context = context;
        locationClient = LocationServices.getFusedLocationProviderClient(this.__context);
    }

    /**
     * Add a {@link LocationCallback} to receive location updates
     *
     * @param request  {@link LocationRequest} for request parameters configuration
     * @param callback The callback to receive GPS location updates
     * @param statusUpdater A optional callback to know when listener is enabled. If set to null no failure or completion
     * callback is set.
     * @throws SecurityException
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void _AddLocationUpdatesListener(final LocationRequest request,
                                            final LocationCallback callback,
                                            final IGPSConfigStatus statusUpdater) throws SecurityException {

        // With a null Looper, callbacks run on the calling thread's Looper, so call this from a
        // thread that has one.
        Task<Void> task = locationClient.requestLocationUpdates(request, callback, null);
        if (statusUpdater != null) {
            // The complete listener also fires on failure, so it reports 1 only for a success; a
            // failed request reports 0 alone.
            task.addOnCompleteListener(completedTask -> {
                        if (completedTask.isSuccessful()) statusUpdater._OnStatusChanged((byte)1, null);
                    })
                    .addOnFailureListener(e -> statusUpdater._OnStatusChanged((byte)0, e));
        }
    }

    /**
     * Stops location updates request
     *
     * @param callback The registered callback to remove
     */
    public void _StopLocationUpdates(final LocationCallback callback) {
        // Pass the same callback instance that was registered. Any other instance leaves the
        // updates running.
        locationClient.removeLocationUpdates(callback);
    }

    /**
     * Requests the last known location of the device
     *
     * @param onCompleteListener Callback with location to receive possible location
     * @throws SecurityException If no permission to read device location
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void _GetPosition(final OnCompleteListener<Location> onCompleteListener) throws SecurityException {
        // The Task can succeed with a null Location when the device has no last known position.
        locationClient.getLastLocation().addOnCompleteListener(onCompleteListener);
    }
}
