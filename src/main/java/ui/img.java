/*
 * Downloads an image, saves it as a JPEG in a DCIM/App folder and shows it on screen. onCreate
 * first makes sure the folder exists, then requests the file from ImageUpload with the argument
 * "7". The callback reads the file name from "Nombre" and the bytes from "Archivobytes". It
 * decodes the bytes, re-encodes them as JPEG, writes the result into the folder and then displays
 * the bitmap. Failures are reported with a toast.
 */
package ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import au.alrevo.EMViewController;

import com.elevenminds.protech.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import service.ImageUpload;

public class img extends EMViewController {

    /**
     * Builds a DCIM/App path string from the root of external storage.
     */
    public static final String CAMERA_IMAGE_BUCKET_NAME =
            Environment.getExternalStorageDirectory().toString() + "/DCIM/App";

    private  ImageView __img;

    private  byte[] capturedImage;
    File picfile;
    FileOutputStream outputStream = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img);
      __img =(ImageView) findViewById(R.id.imageView);
        // Kept final so the download callback can capture it to build the output path.
        final File dirc = getDirc();
        if (!dirc.exists()) {
            if (!dirc.mkdirs()) {
                _ShowToastMessage("No se pudo crear el directorio para guardar");
                // Returning here means no download is requested when the folder cannot be made.
                return;
            }
        }

        ImageUpload._DownloadFile((code, data, message) -> {

                // A null result leaves the screen and folder unchanged.
                if(data!= null){


                    HashMap<String , Object> downloadedFile = (HashMap<String , Object>) data ;

                    String name = (String) downloadedFile.get("Nombre");
                    String path = dirc.getAbsolutePath() + "/" + name;
                    picfile = new File(path);
                    byte[] body = (byte[]) downloadedFile.get("Archivobytes");

                    // Re-encode the downloaded image as JPEG
                    Bitmap bitmap= BitmapFactory.decodeByteArray(body, 0, body.length);
                    if (bitmap == null) {
                        _ShowToastMessage("Imagen No Disponible");
                        return;
                    }
                    // Copies the whole decoded bitmap, from 0,0 at its full width and height,
                    // before compressing it.
                    Bitmap OutImage =Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 100 is the highest JPEG setting.
                    OutImage.compress(Bitmap.CompressFormat.JPEG,100,stream);
                    capturedImage=stream.toByteArray();
                    try {
                        // The file name comes from the download, so it is resolved first; a name
                        // such as "../x.jpg" resolves into DCIM itself, fails this prefix test and
                        // ends in the error toast instead of a write.
                        if (!picfile.getCanonicalPath().startsWith(dirc.getCanonicalPath() + File.separator)) {
                            throw new IOException("Nombre de archivo fuera del directorio: " + name);
                        }
                        outputStream = new FileOutputStream(picfile);
                        // The inner finally closes the stream even when the write throws, and that
                        // exception then reaches the outer catch.
                        try {
                            outputStream.write(capturedImage);
                        } finally {
                            outputStream.close();
                        }

                        // The image is shown only after the file has been written without error.
                        __img.setImageBitmap(OutImage);
                    } catch (Exception e) {

                        e.printStackTrace();
                        _ShowToastMessage("No se pudo guardar la imagen");
                    }

                }

        }, "7");

    }


    /**
     * Returns the App folder inside the public DCIM directory without creating it; onCreate does
     * the creating.
     */
    public File getDirc() {
        File dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        return new File(dir, "App");
    }


}
