package au.galdavo;

import java.util.HashMap;

/**
 * Interface que se debe implementar para obtener los parametros necesarios para actualizar el token de Firebase.
 */
public interface EMIFirebase
{
    /**
     * When the result is passed to _UploadToken, a null map skips the upload and the map is
     * copied, not changed.
     */
    public HashMap<String, Object> _GetTokenParams();
}
