package au.alvotix;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * Implementación encargada de ordenar los marcadores existentes en el mapa de forma jerárquica.
 */
public class EMMapClusterizer {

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
    }
}
