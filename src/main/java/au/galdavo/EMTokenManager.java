package au.galdavo;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import au.lorronia.EMDataRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import com.elevenminds.android_utilities.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

/**
 * Servicio para actualizar el token de Firebase. Se puede usar para recuperar el token y para enviarlo al servidor correspondiente.
 */
public final class EMTokenManager extends IntentService
{

    /**
     * Binder de la clase
     */
    public class LocalBinder extends Binder
    {
        public EMTokenManager getService()
        {
            // Return this instance of EMTokenManager so clients can call public
            // methods
            return EMTokenManager.this;
        }
    }

    /**
     * Código de petición del diálogo de resolución de Google Play Services
     */
    public static final int __PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Preference keys for the current token, the previous token, and whether the current token
     * reached the server.
     */
    private static final String __TOKEN_LABEL = "GCM_TOKEN";
    // Token de onTokenRefresh
    private static final String __TOKEN_LABEL_LAST = "GCM_TOKEN_LAST"; // identificador del último token
    private static final String __TOKEN_UPLOADED = "TOKEN_UPLOADED";

    /**
     * Indica si se está actualizando el token
     */
    private static boolean __UPLOADING_TOKEN = false;

    /**
     * Constructor de la clase
     */
    public EMTokenManager()
    {
        // This name is given to the IntentService worker thread.
        super(EMTokenManager.class.getName());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return super.onBind(intent);
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent INTENT)
    {
        EMDebug._E(getClass().getName(), "onHandleIntent");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String token = FirebaseInstanceId.getInstance().getToken();
        // The stored token must be read before the new one is written, or both keys would end up
        // holding the new value.
        String last = _GetSavedToken(this);

        EMDebug._W(getClass().getName(), "FCM Token: " + token + ". Last token: " + last);

        // Preservamos el último token guardado
        sharedPreferences.edit().putString(__TOKEN_LABEL_LAST, last).apply();
        // Clearing the uploaded flag makes the next _UploadToken call send the new token.
        sharedPreferences.edit().putString(__TOKEN_LABEL, token).apply();
        // Para que se vuelva a intentar enviar el token
        sharedPreferences.edit().putBoolean(__TOKEN_UPLOADED, false).apply();

    }

    /**
     * Comprueba si se puede utilizar Firebase sin errores
     *
     * @param CONTEXT
     *            Contexto de Android
     * @return Valor true si los servicios se pueden usar, falso en caso contrario
     */
    public static boolean _IsFCMReady(final Context CONTEXT)
    {
        boolean retVal = false;

        // Ready needs a saved token and Play Services. With no saved token it is not ready, so
        // callers go on to _RequestEnableFCM, which checks Play Services.
        if (_GetSavedToken(CONTEXT) != null)
        {
            GoogleApiAvailability gAPI = GoogleApiAvailability.getInstance();
            retVal = gAPI.isGooglePlayServicesAvailable(CONTEXT) == ConnectionResult.SUCCESS;
        }

        return retVal;
    }

    /**
     * Comprueba que los servicios de Google Play se encuentran disponibles.
     * 
     * @param ACTIVITY
     *            Activity desde la cual se están comprobando los servicios
     */
    public static boolean _RequestEnableFCM(final Activity ACTIVITY)
    {

        // This also returns true when a resolution dialog is shown. That dialog's result reaches
        // the activity's onActivityResult with request code 9000.
        boolean retVal = true;
        GoogleApiAvailability GoogleAPI = GoogleApiAvailability.getInstance();
        int resultCode = GoogleAPI.isGooglePlayServicesAvailable(ACTIVITY);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GoogleAPI.isUserResolvableError(resultCode))
            {
                Dialog d = GoogleAPI.getErrorDialog(ACTIVITY, resultCode, __PLAY_SERVICES_RESOLUTION_REQUEST);
                d.show();
            }
            else
            {
                EMDebug._E(EMTokenManager.class.getName(), "This device is not supported.");
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Obtiene el token guardado
     * 
     * @param CONTEXT
     *            Contexto de Android
     * @return token o nulo si no lo encuentra
     */
    public static String _GetSavedToken(final Context CONTEXT)
    {
        return PreferenceManager.getDefaultSharedPreferences(CONTEXT).getString(__TOKEN_LABEL, null);
    }

    /**
     * Obtiene el último token guardado
     * 
     * @param CONTEXT
     *            Contexto de Android
     * @return token o nulo si no lo encuentra
     */
    public static String _GetLastSavedToken(final Context CONTEXT)
    {
        return PreferenceManager.getDefaultSharedPreferences(CONTEXT).getString(__TOKEN_LABEL_LAST, null);
    }

    /**
     * Comprueba si el token se ha subido
     * 
     * @param CONTEXT
     *            Contexto de Android
     */
    private static boolean TokenUploaded(final Context CONTEXT)
    {
        return PreferenceManager.getDefaultSharedPreferences(CONTEXT).getBoolean(__TOKEN_UPLOADED, false);
    }

    /**
     * Sube el token al servidor
     * 
     * @param MAIN_CONTEXT
     *            Contexto de Android
     * @param TOKEN_PARAMS
     *            Parámetros necesarios para generar el JSON de actualización de token
     * @param HANDLER
     *            Handler de los eventos de subida de token
     */
    public static void _UploadToken(final Context MAIN_CONTEXT, final HashMap<String, Object> TOKEN_PARAMS,
                                    final EMDataRequest.EMIRequestResultHandler HANDLER)
    {
        if (TOKEN_PARAMS == null)
        {
            return;
        }
        // The flag is static and shared by all callers in the process, so a call made while an
        // upload is pending is dropped without notifying HANDLER.
        if (__UPLOADING_TOKEN)
        {
            EMDebug._W(EMTokenManager.class.getName(), "Firebase token already uploading");
            return;
        }

        String tokenUrl = MAIN_CONTEXT.getResources().getString(R.string.em_firebase_token_url);
        String tokenName = MAIN_CONTEXT.getResources().getString(R.string.em_firebase_token_name);
        String tokenNameLast = MAIN_CONTEXT.getResources().getString(R.string.em_firebase_token_name_last);

        // After a successful upload, nothing is sent until onHandleIntent stores a new token and
        // clears the flag.
        if (TokenUploaded(MAIN_CONTEXT))
        {
            return;
        }

        String token = _GetSavedToken(MAIN_CONTEXT);
        String lastToken = _GetLastSavedToken(MAIN_CONTEXT);

        if (token == null)
        {
            return;
        }
        //Evitamos problemas copiando el mapa
        HashMap<String, Object> tmp = new HashMap<>(TOKEN_PARAMS);
        tmp.put(tokenName, token);
        // An empty em_firebase_token_name_last leaves the previous token out of the request. When
        // it is included, lastToken may be null.
        if (tokenNameLast.length() > 0)
        {
            tmp.put(tokenNameLast, lastToken);
        }

        // Set just before the request starts. It is cleared when the background step ends.
        __UPLOADING_TOKEN = true;

        new EMNetJsonRequest<Boolean, HashMap<String, Object>>(tokenUrl, tmp, "UploadToken", true, HANDLER)
        {
            @Override
            protected Boolean ExtraBackgroundProcess(HashMap<String, Object> HM, Object identifier, boolean newDataRequested)
                throws Exception
            {
                EMDebug._E(EMTokenManager.class.getName(), "Token upload result:" + HM);
                try
                {
                    Object access = null;
                    if (HM != null)
                    {
                        // The result is the first value of the response, or the first value
                        // inside it when that value is itself a map. For example,
                        // {"r":{"ok":"1"}} gives "1".
                        Object SUCCESS = HM.values().iterator().next();
                        if (SUCCESS != null && SUCCESS instanceof HashMap)
                        {
                            SUCCESS = ((HashMap<String, Object>) SUCCESS).values().iterator().next();
                        }
                        access = SUCCESS;
                    }
                    // Success means "1" or any string that parses to a positive integer, such as
                    // "3". "0" and "-1" count as failure.
                    boolean success = access != null && (access.equals("1") || Integer.parseInt((String) access) > 0);
                    if (success)
                    {
                        // Only a success marks the token as uploaded, so after a failure a later
                        // call sends it again.
                        PreferenceManager.getDefaultSharedPreferences(MAIN_CONTEXT).edit().putBoolean(__TOKEN_UPLOADED, true).apply();
                    }
                    EMDebug._E(EMTokenManager.class.getName(), "Token upload success:" + success);
                    return success;
                }
                finally
                {
                    // A reply that cannot be read ends the upload too, so later calls are not
                    // dropped.
                    __UPLOADING_TOKEN = false;
                }
            }

        }.execute();
    }

}
