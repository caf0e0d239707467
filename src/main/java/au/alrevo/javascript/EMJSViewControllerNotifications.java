/*
 * WebView activity that shows ac_webview and sets up local request storage on every creation.
 * Files picked in a chooser reach the page through stored callbacks: showAttachmentDialog or the
 * bridge's loadFile stores or relies on mUploadMsg, and onActivityResult answers the matching
 * callback and clears it. createImageFile makes JPEG target files in an app-named external folder,
 * and the inner bridge lets page script show toasts, pick files and open the dialer.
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
import au.lorronia.EMLocalRequest;

import com.elevenminds.android_utilities.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EMJSViewControllerNotifications extends EMViewController {

    protected WebView __webview;

    int __widthContainer = 0;
    boolean isFlagSet = false;

    /**
     * Holds the single-file callback until onActivityResult answers it for FILECHOOSER_RESULTCODE.
     */
    protected ValueCallback<Uri> mUploadMsg;
    /**
     * Holds the array callback until onActivityResult answers it for REQUEST_SELECT_FILE.
     */
    protected ValueCallback<Uri[]> mUploadMsgArray;
    protected static final int REQUEST_SELECT_FILE = 100;
    protected static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Becomes the single result when a REQUEST_SELECT_FILE pick reports OK with no intent.
     */
    protected String mCameraPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local request storage is set up here regardless of launcher status.
        EMLocalRequest._Setup(getApplicationContext());

        setContentView(R.layout.ac_webview);
        __webview = (WebView) findViewById(R.id.webView);
    }

    /**
     * Returns null if the folder cannot be created. The temp file gets a JPEG_ prefix with a
     * yyyyMMdd_HHmmss stamp, plus a unique part from createTempFile and a .jpg suffix.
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
     * Reports true when the folder exists or mkdirs creates it, logging either way.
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
     * The external storage root joined with the app_name string.
     */
    private File getDir() {
        File sdDir = Environment.getExternalStorageDirectory();
        return new File(sdDir, getResources().getString(R.string.app_name));
    }

    protected void showAttachmentDialog(ValueCallback<Uri> uploadMsg) {
        // The result returns under FILECHOOSER_RESULTCODE, which onActivityResult answers.
        mUploadMsg = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        EMJSViewControllerNotifications.this.startActivityForResult(Intent.createChooser(i, "Choose type of attachment"), FILECHOOSER_RESULTCODE );
    }


    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Answers a pending array callback for REQUEST_SELECT_FILE, or a pending single-file one
        // for FILECHOOSER_RESULTCODE; everything else goes to super.
        if(requestCode == REQUEST_SELECT_FILE && mUploadMsgArray != null){
            // Remains null for a cancelled pick, which the page callback receives as null.
            Uri[] results = null;
            if(resultCode == Activity.RESULT_OK){
                if(intent == null){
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
            // Cleared so the same callback is not answered twice.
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

        public EMWebViewJavaScriptInterface(Context context) {
            this.__context = context;
        }

        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            Toast.makeText(__context, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }

        @JavascriptInterface
        public void loadFile(){
            // __context must be an Activity; its onActivityResult gets the pick under
            // FILECHOOSER_RESULTCODE and forwards it only if mUploadMsg is pending.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            ((Activity)this.__context).startActivityForResult(Intent.createChooser(i, "Choose type of attachment"), FILECHOOSER_RESULTCODE);
        }


        @JavascriptInterface
        public void call(String phone){
            // Opens the dialer prefilled with the number rather than placing the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phone));
            startActivity(callIntent);
        }
    }
}
