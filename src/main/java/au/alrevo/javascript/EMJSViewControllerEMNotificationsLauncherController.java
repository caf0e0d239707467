/*
 * Abstract WebView activity base. onCreate shows ac_webview and keeps its webView, and
 * onActivityResult routes chooser results by request code to the stored single-file or array
 * callback. createImageFile prepares camera files in an app-named external folder. Unlike the
 * other two WebView controllers, it does no local request setup of its own, and its script bridge
 * opens the dialer with a number read from a JSON payload.
 */
package au.alrevo.javascript;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import au.alrevo.EMViewController;

import com.elevenminds.android_utilities.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EMJSViewControllerEMNotificationsLauncherController extends EMViewController  {

    protected WebView __webview;

    int __widthContainer = 0;
    boolean isFlagSet = false;

    /**
     * Single-file callback kept until a FILECHOOSER_RESULTCODE result answers it.
     */
    protected ValueCallback<Uri> mUploadMsg;
    /**
     * Array callback kept until a REQUEST_SELECT_FILE result answers it.
     */
    protected ValueCallback<Uri[]> mUploadMsgArray;
    protected static final int REQUEST_SELECT_FILE = 100;
    protected static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Fallback result for a successful REQUEST_SELECT_FILE pick that returns no intent, as after a
     * camera capture.
     */
    protected String mCameraPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_webview);
        __webview = (WebView) findViewById(R.id.webView);
    }

    /**
     * Gives null when the folder is missing and cannot be made. The name starts with JPEG_, the
     * current time as yyyyMMdd_HHmmss and an underscore; createTempFile then appends a unique part
     * and .jpg.
     */
    protected File createImageFile() throws IOException {
        if (!_CreateDirectory()) return null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getDir();
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        return imageFile;
    }

    /**
     * Succeeds if the folder exists or mkdirs creates it; logs both outcomes.
     */
    private boolean _CreateDirectory() {
        if (!getDir().exists()) {
            if (!getDir().mkdirs()) {
                _PrintI("NO se creo");
                return false;
            }
        }
        _PrintI("DirectorioCreado");
        return true;
    }

    /**
     * Returns a folder named after the app_name string, directly under external storage.
     */
    private File getDir() {
        File sdDir = Environment.getExternalStorageDirectory();
        return new File(sdDir, getResources().getString(R.string.app_name));
    }

    protected void showAttachmentDialog(ValueCallback<Uri> uploadMsg) {
        // Results come back under FILECHOOSER_RESULTCODE, which onActivityResult answers.
        mUploadMsg = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        EMJSViewControllerEMNotificationsLauncherController.this.startActivityForResult(Intent.createChooser(i, "Choose type of attachment"), FILECHOOSER_RESULTCODE );
    }


    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A pending array or single-file callback is answered here; other codes, or no pending
        // callback, go to super.
        if(requestCode == REQUEST_SELECT_FILE && mUploadMsgArray != null){
            // A cancel leaves this null, and the page callback then receives null.
            Uri[] results = null;
            if(resultCode == Activity.RESULT_OK){
                if(intent == null){
                    // An OK result with no intent falls back to the stored photo path, if one is
                    // set.
                    if (mCameraPhotoPath != null){
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else{
                    String dataString = intent.getDataString();
                    if(dataString != null){
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            mUploadMsgArray.onReceiveValue(results);
            // Clearing the callback makes a later result with the same code fall through to super.
            mUploadMsgArray = null;
        } else if(requestCode == FILECHOOSER_RESULTCODE && mUploadMsg != null){
            // The picked file, or null when the pick was cancelled, answers the callback once.
            mUploadMsg.onReceiveValue(resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null);
            mUploadMsg = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public class EMWebViewJavaScriptInterface{

        private Context __context;
        InputMethodManager imm=null;

        /**
         * The context is used for toasts and, in loadFile, cast to Activity to start the chooser.
         */
        public EMWebViewJavaScriptInterface(Context context) {
            this.__context = context;
        }

        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
          Toast.makeText(__context, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }

        @JavascriptInterface
        public void loadFile(){
            // The result returns under FILECHOOSER_RESULTCODE and answers mUploadMsg only if one
            // is pending.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            ((Activity)this.__context).startActivityForResult(Intent.createChooser(i, "Choose type of attachment"), FILECHOOSER_RESULTCODE);
        }

        /**
         * Expects a JSON object with a tel field: {"tel":"5551234"} opens the dialer on
         * tel:5551234. Malformed JSON or a missing tel field throws JSONException, which is
         * printed, and no dialer opens. The raw payload is logged at error level first.
         */
        @JavascriptInterface
        public void _MakeCall(String json) {
            _PrintE(json);
            try {
                JSONObject tel = new JSONObject(json);
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + tel.get("tel").toString()));
                startActivity(callIntent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
