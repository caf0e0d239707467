/*
 * Callbacks for GPS readiness; the nested variant also supplies the location request to use.
 */
package au.alrevo;

import com.google.android.gms.location.LocationRequest;

public interface EMGPSListener {

    interface EMGPSStatusListener extends EMGPSListener {
        LocationRequest GetDesiredConfig();
    }

    void OnGPSReady(boolean readyToWork);
}
