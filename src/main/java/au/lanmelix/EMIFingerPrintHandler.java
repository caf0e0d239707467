/*
 * Callbacks that report fingerprint errors, failed attempts with remaining retries, and success.
 */
package au.lanmelix;

public interface EMIFingerPrintHandler
{
    void onFingerPrintError(int errMsgId, String errString);

    void onFingerPrintFailed(int RETRIES_LEFT);

    void onFingerPrintOk();
}
