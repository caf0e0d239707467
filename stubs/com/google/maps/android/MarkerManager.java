// Stand-in for the Maps utility library's MarkerManager: markers in named collections, and the
// map's info-window adapter that asks the adapter of the marker's own collection.
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

public class MarkerManager implements GoogleMap.InfoWindowAdapter {
    private final GoogleMap map;
    private final Map<Marker, Collection> owners = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        Collection owner = owners.get(marker);
        return owner != null && owner.adapter != null ? owner.adapter.getInfoWindow(marker) : null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        Collection owner = owners.get(marker);
        return owner != null && owner.adapter != null ? owner.adapter.getInfoContents(marker) : null;
    }

    public class Collection {
        private GoogleMap.InfoWindowAdapter adapter;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            owners.put(marker, this);
            return marker;
        }

        /**
         * This removes any marker, even one another collection owns, while the library's remove
         * acts only on its own markers and returns whether it did.
         */
        public void remove(Marker marker) {
            owners.remove(marker);
            marker.remove();
        }

        public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
