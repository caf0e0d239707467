package au.alvotix;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementación encargada de ordenar los marcadores existentes en el mapa de forma jerárquica.
 */
public class EMMapClusterizer {

    /**
     * Markers closer than this on screen, in each axis, form one cluster.
     */
    private static final double __CLUSTER_PIXELS = 100;

    /**
     * Cada vez que se genera un nuevo conjunto a partir de un grupo de marcadores,
     * se envia al {@link INewCluster} una referencia al
     * cluster recien creado.
     */
    public static interface INewCluster {
        /**
         * Called once for each cluster created from a group of markers, with a reference to that
         * new cluster.
         */
        public void OnNewCluster(EMMapCluster cluster);
    }

    /**
     * Al finalizar todo el procesamiento, se envia la lista de marcadores.
     */
    public static interface IClusteringEnd {
        /**
         * Called once at the very end of processing with the list of markers.
         */
        public void OnEnd(List<Marker> markers);
    }

    /**
     * Inicia el agrupamiento de los marcadores.
     *
     * @param markers Marcadores a agrupar
     * @param map     Referencia al mapa
     */
    public void _StartClustering(List<Marker> markers, GoogleMap map, INewCluster cluster, IClusteringEnd end) {
        // Degrees that __CLUSTER_PIXELS cover at the map's zoom: the world is 256 px wide at zoom 0
        // and doubles with each level.
        final double reach = __CLUSTER_PIXELS * 360 / (256 * Math.pow(2, map.getCameraPosition().zoom));
        final List<Marker> alone = new ArrayList<>(markers);

        while (!alone.isEmpty()) {
            final LatLng first = alone.remove(0).getPosition();
            int members = 1;
            for (Iterator<Marker> it = alone.iterator(); it.hasNext(); ) {
                final LatLng next = it.next().getPosition();
                if (Math.abs(next.latitude - first.latitude) <= reach && Math.abs(next.longitude - first.longitude) <= reach) {
                    it.remove();
                    members++;
                }
            }
            // A marker with no close neighbour stays on its own.
            if (members > 1) {
                final EMMapCluster newCluster = new EMMapCluster();
                newCluster._SetMap(map);
                cluster.OnNewCluster(newCluster);
            }
        }

        end.OnEnd(markers);
    }
}
