package au.lanmelix;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Implementa el lector de huellas.
 * En el caso de usar esta clase necesita tener el siguiente permiso en la sección "permissions" de su
 * AndroidManifest.xml
 *
 * <uses-permission android:name="android.permission.USE_FINGERPRINT"/>
 */
@TargetApi(Build.VERSION_CODES.M)
public class EMFingerPrintManager extends FingerprintManager.AuthenticationCallback
{

    //region DATA_STRUCTURES

    /**
     * Posibles estados para la detección de huellas
     */
    public static enum STATUS_CODE
    {
        /**
         * ALL_OK only means the permission and enrolment checks passed. Key or cipher setup can
         * still leave no crypto object, and Auth() then does nothing.
         */
        PERMISSION_NO_GRANTED,
        NO_FINGERPRINTS_FOUND,
        ALL_OK
    }
    //endregion

    private EMIFingerPrintHandler __HANDLER;

    private FingerprintManager __FINGERPRINT_MANAGER;
    private FingerprintManager.CryptoObject __CRYPTO_OBJECT;
    private Context __CONTEXT;
    private String __FINGER_KEY;

    /**
     * Counts failed scans in the current Auth() session. Auth() resets it to 0.
     */
    private int __RETRIES;

    /**
     * Inicializa el objeto y procede a hacer las comprobaciones necesarias para comprobar que podemos generar un key
     * para autentificar la huella
     * @param FINGER_KEY Alias de la clave a generar
     * @param CONTEXT Contexto de Android
     * @param HANDLER Handler de eventos de huellas
     * @return Estado del lector de huellas
     */
    public STATUS_CODE Init(String FINGER_KEY, Context CONTEXT, EMIFingerPrintHandler HANDLER)
    {
        STATUS_CODE retVal = STATUS_CODE.ALL_OK;
        __FINGER_KEY = FINGER_KEY;
        __CONTEXT = CONTEXT;
        __HANDLER = HANDLER;

        __FINGERPRINT_MANAGER = (FingerprintManager) __CONTEXT.getSystemService(Context.FINGERPRINT_SERVICE);

        // Comprobamos si tenemos el permiso USE_FINGERPRINT
        if (__CONTEXT.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
        {
            //El usuario ya ha proporcionado una huella en el menu de opciones del equipo
            if (__FINGERPRINT_MANAGER.hasEnrolledFingerprints())
            {
                // The key must exist before the cipher is set up, because InitCipher reads it back
                // from the keystore under the same alias.
                KeyStore keyStore = GenerateKey();
                Cipher cipher = InitCipher(keyStore);
                if (cipher != null)
                {
                    // Wrapping the cipher ties the scan to the user-authentication-bound key, so a
                    // successful scan unlocks this cipher.
                    __CRYPTO_OBJECT = new FingerprintManager.CryptoObject(cipher);
                }
            }
            else
            {
                retVal = STATUS_CODE.NO_FINGERPRINTS_FOUND;
            }
        }
        else
        {
            retVal = STATUS_CODE.PERMISSION_NO_GRANTED;
        }
        return retVal;
    }

    /**
     * Genera la clave de encriptación en el AndroidKeyStore
     * @return KeyStore que contiene la clave
     */
    private KeyStore GenerateKey()
    {
        KeyStore retVal = null;
        KeyGenerator keyGen;

        try
        {
            retVal = KeyStore.getInstance("AndroidKeyStore");

            keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            // AndroidKeyStore must be loaded before use. It has no stream or password, hence null.
            retVal.load(null);
            // With setUserAuthenticationRequired(true), the key is usable only after the user
            // authenticates. The CBC mode and PKCS7 padding here must match the transformation
            // built in InitCipher.
            keyGen.init(new KeyGenParameterSpec.Builder(__FINGER_KEY, KeyProperties.PURPOSE_ENCRYPT |
                                                                      KeyProperties.PURPOSE_DECRYPT)
                                               .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true)
                                               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            keyGen.generateKey();
        }
        catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException |
               InvalidAlgorithmParameterException | CertificateException | IOException e)
        {
        }
        return retVal;
    }

    /**
     * Se encarga de incializar el objeto cipher para poder usarlo de forma segura en FingerprintManager
     *
     * @param KEYSTORE
     *            keyStore de la cual se extrae la clave
     * @return Objeto Cipher
     */
    private Cipher InitCipher(KeyStore KEYSTORE)
    {
        Cipher retVal = null;
        try
        {
            KEYSTORE.load(null);
            SecretKey key = (SecretKey) KEYSTORE.getKey(__FINGER_KEY, null);
            // This gives "AES/CBC/PKCS7Padding". Any other mode or padding than the key was
            // generated with makes init throw.
            retVal = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" +
                                        KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // In encrypt mode the cipher generates its own IV, so none is supplied.
            retVal.init(Cipher.ENCRYPT_MODE, key);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | KeyStoreException | CertificateException |
               UnrecoverableKeyException | IOException | InvalidKeyException e)
        {
        }
        return retVal;
    }

    @Override
    public void onAuthenticationFailed()
    {
        // With a limit of 5, the handler gets 4 after the first failure and 1 after the fourth.
        // From the fifth failure on, it is no longer called.
        __RETRIES++;
        if (__RETRIES < 5)
        {
            __HANDLER.onFingerPrintFailed(5 - __RETRIES);
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        // Llama el evento del "padre"
        __HANDLER.onFingerPrintOk();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString)
    {
        // The platform error code is passed on unchanged. The message is converted to String.
        __HANDLER.onFingerPrintError(errMsgId, errString.toString());
    }

    /**
     * Se debe llamar para empezar a recoger información del sensor de huellas
     */
    public void Auth()
    {
        // Without a crypto object, no scan starts and no callback fires.
        if (__CRYPTO_OBJECT != null)
        {
            __RETRIES = 0;
            CancellationSignal cancellationSignal = new CancellationSignal();
            // The permission is checked again because it can be revoked between Init and Auth, and
            // authenticate requires it.
            if (__CONTEXT.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
            {
                // Flags must be 0. This object receives the result callbacks.
                __FINGERPRINT_MANAGER.authenticate(__CRYPTO_OBJECT, cancellationSignal, 0, this, null);
            }
        }
    }
}
