package service;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/**
 * Until interrupted, every few seconds sends the stored bytes of each image still pending upload.
 */
public class ThreadUpImage extends Thread
{
    private static final long __RATE = 5000;
    private final Context __ctx;

    public ThreadUpImage(Context ctx)
    {
        super("ThreadUpImage");
        __ctx = ctx;
    }

    @Override
    public void run()
    {
        while (!isInterrupted())
        {
            List<HashMap<String, String>> pending = ImageUpload._Loadimage();
            if (pending != null)
                for (HashMap<String, String> image : pending)
                    // "bit" is 1 only for rows that hold bytes.
                    if ("1".equals(image.get("bit")))
                        ImageUpload._UploadImageFile(__ctx, image.get("idArchivo"), false);
            try
            {
                sleep(__RATE);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
