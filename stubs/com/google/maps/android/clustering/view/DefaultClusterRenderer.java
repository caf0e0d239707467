// Stand-in for the Maps utility library's DefaultClusterRenderer: one marker per group of at least
// MIN_CLUSTER_SIZE items (the library's default), titled with their count, and one marker per
// item of a smaller group, with the options its subclass fills.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;
    private final ClusterManager<T> manager;
    private final Map<Marker, T> itemMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> manager) {
        this.manager = manager;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        // Only the title is set, while the library's default also uses the snippet, and uses it as
        // the title when there is none.
        if (item.getTitle() != null) markerOptions.title(item.getTitle());
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Every marker is dropped and new ones are added on each pass, while the library keeps
        // markers that did not change.
        for (Marker marker : itemMarkers.keySet()) manager.getMarkerCollection().remove(marker);
        for (Marker marker : clusterMarkers.keySet()) manager.getClusterMarkerCollection().remove(marker);
        itemMarkers.clear();
        clusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() >= MIN_CLUSTER_SIZE) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition()).title(String.valueOf(cluster.getSize()));
                clusterMarkers.put(manager.getClusterMarkerCollection().addMarker(options), cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                itemMarkers.put(manager.getMarkerCollection().addMarker(options), item);
            }
        }
    }

    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }
}
