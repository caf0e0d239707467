package au.alvotix;

import com.google.android.gms.maps.GoogleMap;

/**
 * Implementación encargada de manejar un conjunto de marcadores como uno solo.
 */
public class EMMapCluster {
    /**
     * Empty body: the map passed in is never stored or used here.
     */
    public void _SetMap(GoogleMap map) {
    }
}
