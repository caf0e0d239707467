package au.lorronia;

import com.elevenminds.android_utilities.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EMDirections {

    /**
     * Obtener la dirección a partir de la latitud y longitud recibida por parámetro.
     * La respuesta contiene una lista de resultados con los campos "Id" y "Ubicacion".
     *
     * @param position Posición que se quiere consultar.
     * @return Dirección postal.
     */
    public static String _FindAddressSync(LatLng position, HashMap<String, Object> params) {
        final HashMap<String, Object> requestParams = new HashMap<>();

        HashMap<String, Object> DireccionGoogleDTO = new HashMap<>();
        // A single point is sent, so its Id is the fixed "1".
        DireccionGoogleDTO.put("Id", "1");
        // The coordinates are sent as strings built by concatenation.
        DireccionGoogleDTO.put("Latitud", "" + position.latitude);
        DireccionGoogleDTO.put("Longitud", "" + position.longitude);
        List<HashMap> l = new ArrayList<>();
        l.add(DireccionGoogleDTO);

        requestParams.put("ListaDePuntos", l);
        // Caller params are merged last, so a "ListaDePuntos" key in params replaces the point
        // list. params must not be null, or putAll throws.
        requestParams.putAll(params);

        EMNetJsonRequest<String, HashMap<String, List>> request = new
                EMNetJsonRequest<String, HashMap<String,
                List>>(
                EMLocalRequest._GetContext().getString(R.string.em_address_url),
                requestParams, "_FindAddressSync", true, null) {

            @Override
            protected String ExtraBackgroundProcess(HashMap<String, List> informationMap, Object
                    identifier, boolean newDataRequested) throws Exception {
                String result = null;

                // Takes the first value of the response map, whatever its key. An empty map makes
                // next() throw NoSuchElementException.
                final List values = informationMap != null ? informationMap.values().iterator()
                        .next() : null;
                if (values != null && values.size() > 0)
                    result = (String) ((HashMap) values.get(0)).get("Ubicacion");

                return result;
            }
        };

        // _GetData is called directly on the current thread, so this blocks until the address is
        // parsed.
        return request._GetData();
    }
}
