/*
 * Previews the camera on a SurfaceView, captures one JPEG and sends it with a typed description
 * through ImageUpload._UploadImageInfo. The capture button's text acts as the screen's state:
 * "Capturar" takes a picture, and OnPictureTaken switches it to "Continuar", which opens the
 * description dialog. The retry button returns to the capture state. The camera is released after
 * each capture and on pause or destroy, and is reopened by InitCamera. Each successful upload adds
 * a record shaped like the map's rows to lstImg, and the whole list is set as the activity result
 * under "lista".
 */
package ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.alrevo.EMViewController;
import au.lorronia.EMGeneralInfo;

import com.elevenminds.protech.R;

import data.GeneralInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import service.ImageUpload;

/**
 * Registers itself on the surface holder so surfaceChanged can restart the preview when the
 * surface changes.
 */
public class MyCamera extends EMViewController implements SurfaceHolder.Callback
{

    /**
     * These labels are also compared against the button text to choose the action, so the
     * displayed text and the behaviour are tied together.
     */
    private static final String __CAPTURE_IMAGE = "Capturar";
    private static final String __SAVE_IMAGE = "Continuar";

    /**
     * Null whenever the camera is released; onResume and releaseCameraResources rely on that.
     */
    private Camera __camera;
    private SurfaceView __surfaceView;
    private SurfaceHolder __surfaceHolder;
    private Button __takephoto;
    private Button __back;
    private Button __retryphoto;
    private TextView __state;
    private  int widthButton ;
    private  int heightButton ;
    private String Photofile;
    private String date;
    private Dialog builder = null;
    /**
     * The JPEG of the latest capture, replaced on each capture and handed to the upload.
     */
    private ByteArrayOutputStream stream = null;
    /**
     * Grows with each successful upload during this activity's life; the full list is returned
     * every time.
     */
    private  List<HashMap>lstImg= new ArrayList<>();
    EditText __descrip;
    Button __sendImage;

    /**
     * Together these set the picture-size limit in InitCamera: 500*700 = 350000 pixels.
     */
    protected int __imageWidth= 500;
    protected int __imageHeight= 700;





    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        setContentView(R.layout.ac_camera);

        // Must run before InitCamera, which uses the surface holder set here.
        InitComponents();

        __retryphoto=(Button)findViewById(R.id.camera_retry);
        __takephoto=(Button)findViewById(R.id.btn_take);
        __back=(Button)findViewById(R.id.backbutton);

        LinearLayout temp = (LinearLayout) __takephoto.getParent();
        temp.setGravity(Gravity.CENTER_HORIZONTAL);

        __takephoto.setText(__CAPTURE_IMAGE);
        __retryphoto.setVisibility(View.GONE);


        //Calculando Tamaño de botón capturar
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        float _dpi = dm.xdpi;
        // k converts density-independent units to pixels. For example, an xdpi of 320 gives k=2, a
        // width of 244 and a height of 116.
        float k = (_dpi) / 160.0f;
        widthButton = Math.round(k * 122);
        heightButton = Math.round(k * 58f);

        __takephoto.setOnClickListener(v ->
        {

            // The action depends only on the current label.
            String textButton= __takephoto.getText().toString();

            //TOMAR FOTO
            if(textButton.equals(__CAPTURE_IMAGE))
            {
                // The picture arrives asynchronously in OnPictureTaken, which switches the label.
                TakePicture();
            }
            //CONTINUAR
            else if(textButton.equals(__SAVE_IMAGE)) //CONTINUAR
            {
                builder = new Dialog(this);

                LayoutInflater inflater = getLayoutInflater();
                final View view = inflater.inflate(R.layout.ly_cameraup, null);

                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.sendNow);
                __state = (TextView) view.findViewById(R.id.camera_up);
                __descrip = (EditText) view.findViewById(R.id.camera_descrip);
                __sendImage = (Button) view.findViewById(R.id.camera_send);

                // Send stays disabled until the description has at least one character.
                __sendImage.setEnabled(false);

                builder.setTitle("Descripción");

                __descrip.requestFocus();
                __descrip.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        boolean __description= (__descrip.getText().toString().length() > 0);

                        if(__description)
                            __sendImage.setEnabled(true);
                        else
                            __sendImage.setEnabled(false);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    }
                });


                __sendImage.setOnClickListener(v2 ->
                {
                     String __descripImage=__descrip.getText().toString();

                     if(__descripImage!="") {

                         // The "sendNow" checkbox value is passed to the upload as its send-now
                         // flag.
                         boolean __sendNow=checkBox.isChecked();

                         // Blocks a second send while this one is pending; only the failure path
                         // re-enables it.
                         __sendImage.setEnabled(false);
                         Calendar c = Calendar.getInstance();
                         Date y= new Date(c.getTimeInMillis());
                         String Universal_date= GeneralInfo._FormatUniversalDate(y);

                        __state.setText("Enviando Imagen");
                        HashMap<String, String> _item = new HashMap<>();
                        _item.put("Nombre", Photofile);
                        _item.put("Extension", ".jpg");

                        _item.put("Descripcion", __descripImage);
                        _item.put("Registro", Universal_date);
                        _item.put("Imei", EMGeneralInfo._FindIMEI(this));

                        // The callback treats a non-null p_data, read as a list of rows, as
                        // success.
                        ImageUpload._UploadImageInfo(getApplicationContext(),stream, _item, __sendNow, (p_response, p_data, p_error) ->
                        {
                            List<HashMap> ___result = (List<HashMap>) p_data;


                            if(___result != null)
                            {
                                _PrintI("id: "+p_data);

                                _ShowToastMessage("Información enviada");
                                // Reopens the camera and restores the capture state for the next
                                // photo.
                                InitCamera();
                                __takephoto.setText(__CAPTURE_IMAGE);
                                __retryphoto.setVisibility(View.GONE);

                                LinearLayout temp2 = (LinearLayout) __takephoto.getParent();
                                temp2.setGravity(Gravity.CENTER_HORIZONTAL);

                                HashMap<String, String> _item2 = new HashMap<>();

                                _item2.put("Descripcion", __descripImage);

                                // Replaces spaces with 'T' and '+' with 'Z', keeps what precedes
                                // the first 'Z' and appends one 'Z', so any suffix after '+' is
                                // dropped.
                                String __Registered= Universal_date.replace(" ","T").replace("+","Z").split("Z")[0]+"Z";
                                _item2.put("Registro", __Registered);

                                // ArchivoDisponible "0" with bit "1" is the combination for which
                                // the map renderer picks the white icon.
                                _item2.put("ArchivoDisponible", "0");

                                // String.valueOf accepts whatever type the server returned for
                                // idArchivo.
                                _item2.put("idArchivo", String.valueOf(___result.get(0).get("idArchivo")));

                                _item2.put("bit", "1");
                                _item2.put("Latitud", (String) ___result.get(0).get("d_latitude"));
                                _item2.put("Longitud", (String) ___result.get(0).get("d_longitude"));
                                _item2.put("direccion", (String) ___result.get(0).get("direccion"));
                                lstImg.add(_item2);

                                Intent intnt= new Intent("intent");
                                intnt.putExtra("lista",(Serializable)lstImg);
                                // Each success replaces the result with the updated full list.
                                setResult(RESULT_OK, intnt);

                                builder.dismiss();

                            }
                            else
                            {
                                // Only an Error whose message equals "-3" adds the unit-specific
                                // text; any other failure ends the message with ".".
                                String ___message = (p_error != null && p_error instanceof Error && ((Error)p_error).getMessage().equals("-3") ? ": La unidad no existe." : ".");
                                __state.setText("Error al enviar imagen"+___message);
                                // The same click listener resends when pressed again.
                                __sendImage.setText("Reintentar");
                                __sendImage.setEnabled(true);
                            }

                        });

                    }else
                    {
                         __descrip.setError("Ingresa Descripción");
                    }

                });

                builder.setContentView(view);
                builder.show();


            }else {
                // Reached only if the label is neither constant; it reopens the camera.
                InitCamera();
            }

        });  //Fin método _take__photo_button Click Event

        // Returns to the capture state: the layout is centred, the camera reopened and the retry
        // button hidden.
        __retryphoto.setOnClickListener(v ->
        {
            LinearLayout temp2 = (LinearLayout) __takephoto.getParent();
            temp2.setGravity(Gravity.CENTER_HORIZONTAL);

            InitCamera();

            __takephoto.setText(__CAPTURE_IMAGE);
            __retryphoto.setVisibility(View.GONE);

        });



        __back.setOnClickListener(v ->
        {
            onBackPressed();
        });


        // Opens the camera for the first capture.
        InitCamera();

    }  //FIN  método  onCreate();



    protected void InitComponents()
    {
        __surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        __surfaceView.setVisibility(View.VISIBLE);
        __surfaceHolder = __surfaceView.getHolder();
    }

    protected void InitCamera()
    {
        // releaseCameraResources removes this callback, so every InitCamera call adds it again.
        __surfaceHolder.addCallback(this);
        try
        {
            // Opens the first back-facing camera.
            __camera = Camera.open();
            Camera.Parameters params = __camera.getParameters();

            List<Camera.Size> sizes = params.getSupportedPictureSizes();

            Camera.Size result = null;
            int currentMaxPixel = __imageHeight * __imageWidth;

            // Takes the first listed size whose area is within the limit, or the last size if none
            // qualifies. For example, with 1920x1080, 1280x720 and 640x480 in that order, the
            // first two exceed 350000 and 640x480 (307200) is chosen. The result depends on the
            // device's list order.
            for (byte i=0;i<sizes.size();i++)
            {
                Camera.Size size = sizes.get(i);

                if((size.height*size.width<=currentMaxPixel)||(i==sizes.size()-1))
                {
                    result = size;
                    break;
                }
            }

            this._PrintW("Image resolution:"+result.width+","+result.height);

            params.setPictureSize(result.width, result.height);
            __camera.setParameters(params);

            int preOrientation = 0;
            Configuration configuration = getResources().getConfiguration();
            if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // In portrait, the preview is rotated 90 degrees to match the screen.
                preOrientation = 90;
            }
            __camera.setDisplayOrientation(preOrientation);

            __camera.setPreviewDisplay(__surfaceHolder);
            __camera.startPreview();
        }
        catch (IOException e)
        {
            // An IOException from setPreviewDisplay is only logged, and the camera stays open
            // without a preview.
            e.printStackTrace();
        }

    }

    protected void TakePicture()
    {
        // The shutter and raw callbacks are null, so only the JPEG data is delivered.
        __camera.takePicture(null,null, new Camera.PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                OnPictureTaken(data);
            }
        });

    }


    protected final void OnPictureTaken(byte[] data) {

        ////FORMATEAR LA FECHA EN UTC
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        // The timestamp is formatted in UTC and then used in the file name sent with the upload.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        date = dateFormat.format(new Date());

        Photofile = "AppDevice_" + date + ".jpg";

        Bitmap src = BitmapFactory.decodeByteArray(data,0,data.length);

        Matrix matrix = new Matrix() ;

        int rotation = 0;
        Configuration configuration = getResources().getConfiguration();

        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Applies the same 90-degree portrait rotation as the preview, so the saved image
            // matches what was shown.
            rotation = 90;
        }

        matrix.postRotate(rotation);

        Bitmap dest = Bitmap.createBitmap(src,0,0,src.getWidth(), src.getHeight(),matrix,true);

        // A new stream per capture, so only the latest picture is uploaded.
        stream = new ByteArrayOutputStream();
        dest.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        // The camera is released as soon as the picture is stored. Retry, continue-after-success
        // and onResume in the capture state reopen it.
        releaseCameraResources();


        __retryphoto.setVisibility(View.VISIBLE);

        LinearLayout temp = (LinearLayout) __takephoto.getParent();
        temp.setGravity(Gravity.LEFT);

        // From now on, pressing the main button opens the description dialog instead of capturing.
        __takephoto.setText(__SAVE_IMAGE);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Reapplies the orientation and restarts the preview on the current surface after each
        // surface change.
        int preOrientation = 0;

        Configuration configuration = getResources().getConfiguration();
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            preOrientation=90;
        }

        __camera.setDisplayOrientation(preOrientation);
        try
        {
            __camera.setPreviewDisplay(__surfaceHolder);
            __camera.startPreview();
        }
        catch (IOException e)
        {

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private void releaseCameraResources() {
        // The null check makes repeated calls harmless. Removing the callback keeps surface events
        // away from the released camera.
        if (__camera != null)
        {
            __camera.stopPreview();
            __camera.release();
            __surfaceHolder.removeCallback(this);
            __camera = null;
        }
    }

    /**
     * The camera is released while the screen is in the background, so other apps can use it.
     */
    @Override
    protected void onPause()
    {
        releaseCameraResources();
        super.onPause();
    }

    /**
     * Reopens the camera released in onPause, unless a captured photo waits for "Continuar".
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (__camera == null && __takephoto.getText().toString().equals(__CAPTURE_IMAGE)) InitCamera();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the camera if it is still held when the activity ends.
        releaseCameraResources();
        super.onDestroy();
    }

}
