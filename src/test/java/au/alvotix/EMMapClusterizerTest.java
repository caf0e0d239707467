/*
 * Checks EMMapClusterizer on six markers: three close together, two close together and one alone.
 * The result is checked at two zoom levels of the same map.
 */
package au.alvotix;

import static org.junit.Assert.*;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EMMapClusterizerTest {
    @Test
    public void closeMarkersFormOneClusterEachAtTheMapsZoom() {
        GoogleMap map = new GoogleMap();
        List<Marker> markers = new ArrayList<>();
        double[][] points = {{19.430, -99.130}, {19.431, -99.131}, {19.432, -99.130}, {25.670, -100.310}, {25.671, -100.311}, {20.670, -103.370}};
        for (double[] p : points) markers.add(map.addMarker(new MarkerOptions().position(new LatLng(p[0], p[1]))));
        // At zoom 10 the two close groups each form one cluster, the lone marker forms none, and
        // the end callback runs once with the same marker list.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22, -101), 10));

        List<EMMapCluster> clusters = new ArrayList<>();
        List<List<Marker>> ended = new ArrayList<>();
        new EMMapClusterizer()._StartClustering(markers, map, clusters::add, ended::add);
        assertEquals("Mexico City's three and Monterrey's two", 2, clusters.size());
        assertEquals(1, ended.size());
        assertSame(markers, ended.get(0));

        // At zoom 18 the same markers are too far apart for any cluster.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22, -101), 18));
        clusters.clear();
        new EMMapClusterizer()._StartClustering(markers, map, clusters::add, ended::add);
        assertTrue("at street level every marker stands alone", clusters.isEmpty());
    }
}
