// Stand-in for Google Maps' CameraUpdateFactory. Zoom follows the Web Mercator rule: the world is
// 256 px wide at zoom 0 and doubles with each level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(from -> new CameraPosition(latLng, zoom));
    }

    /** The largest zoom at which the bounds fit in width × height px, less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
        double zoomX = Math.log((width - 2.0 * padding) * 360 / (256 * lngSpan)) / Math.log(2);
        double zoomY = Math.log((height - 2.0 * padding) * 180 / (256 * latSpan)) / Math.log(2);
        float zoom = (float) Math.max(0, Math.min(21, Math.min(zoomX, zoomY)));
        return new CameraUpdate(from -> new CameraPosition(bounds.getCenter(), zoom));
    }
}
