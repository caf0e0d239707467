package au.galdavo;

import android.content.Intent;

import au.quatetia.EMDebug;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Sirve para recibir los eventos de refresco de token de Firebase y forzar la invocación EMTokenManager
 */
public class EMRefreshListener extends FirebaseInstanceIdService
{

    @Override
    public void onTokenRefresh()
    {

        EMDebug._E(getClass().getName(), "onTokenRefresh");

        /*
         * Invocamos al EMTokenManager para obtener el nuevo token FCM
         */
        Intent intent = new Intent(this, EMTokenManager.class);
        // The token is read and stored in EMTokenManager's worker thread. This method only starts
        // that service.
        startService(intent);

    }
}
