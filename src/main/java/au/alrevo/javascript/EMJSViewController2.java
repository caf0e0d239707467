/*
 * WebView activity that shows ac_webview, sets up local request storage on every creation, and
 * returns picked files to the page. showAttachmentDialog or the bridge's loadFile starts a
 * chooser, and onActivityResult answers the stored single-file or array callback once and then
 * clears it. createImageFile makes camera target files in an app-named folder on external storage.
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

public class EMJSViewController2 extends EMViewController {

    protected WebView __webview;

    int __widthContainer = 0;
    boolean isFlagSet = false;

    /**
     * Pending single-file callback, answered and cleared in onActivityResult for
     * FILECHOOSER_RESULTCODE.
     */
    protected ValueCallback<Uri> mUploadMsg;
    /**
     * Pending array callback, answered and cleared for REQUEST_SELECT_FILE.
     */
    protected ValueCallback<Uri[]> mUploadMsgArray;
    protected static final int REQUEST_SELECT_FILE = 100;
    protected static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Used as the result when a REQUEST_SELECT_FILE pick succeeds but returns no intent.
     */
    protected String mCameraPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class does this only for launchers; this class does it on every creation.
        EMLocalRequest._Setup(getApplicationContext());

        setContentView(R.layout.ac_webview);
        __webview = (WebView) findViewById(R.id.webView);
    }

    /**
     * Returns null when the folder cannot be made. Otherwise createTempFile adds its own unique
     * part between the JPEG_ timestamp prefix and .jpg, so two calls in the same second still get
     * different files.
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
     * True when the folder already exists or mkdirs creates it; both outcomes are logged.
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
     * The folder is named after the app_name string and sits under the external storage root.
     */
    private File getDir(){
        File sdDir = Environment.getExternalStorageDirectory();
        return new File(sdDir, getResources().getString(R.string.app_name));
    }

    protected void showAttachmentDialog(ValueCallback<Uri> uploadMsg){
        // The chooser answers with FILECHOOSER_RESULTCODE, which onActivityResult hands to
        // mUploadMsg.
        mUploadMsg=uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        EMJSViewController2.this.startActivityForResult(Intent.createChooser(i, "Choose type of attachment"), FILECHOOSER_RESULTCODE );
    }


    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles a pending array or single-file callback; other codes, or no pending callback, go
        // to super.
        if(requestCode == REQUEST_SELECT_FILE && mUploadMsgArray != null){
            // Stays null on cancel, and also when an OK result carries neither a data string nor a
            // camera path.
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
            // The context must be an Activity. The result returns to that activity's
            // onActivityResult under FILECHOOSER_RESULTCODE and reaches a callback only if
            // mUploadMsg is set.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            ((Activity)this.__context).startActivityForResult(Intent.createChooser(i, "Choose type of attachment"), FILECHOOSER_RESULTCODE);
        }


        @JavascriptInterface
        public void call(String phone){
            // ACTION_DIAL only fills in the number in the dialer; the user still places the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phone));
            startActivity(callIntent);
        }
    }
}
