/*
 * Until the thread is interrupted, asks ImageUpload for the images that still lack their bytes,
 * fetches each one by its "idArchivo", then waits five seconds before the next pass.
 */
package service;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/**
 * Until interrupted, every few seconds fetches the missing bytes of recent uploaded images.
 */
public class ThreadDownBytes extends Thread
{
    private static final long __RATE = 5000;
    private final Context __ctx;

    public ThreadDownBytes(Context ctx)
    {
        super("ThreadDownBytes");
        __ctx = ctx;
    }

    @Override
    public void run()
    {
        while (!isInterrupted())
        {
            List<HashMap<String, Object>> missing = ImageUpload._Downloadbytes();
            if (missing != null)
                for (HashMap<String, Object> image : missing)
                    ImageUpload._DownByte(__ctx, (String) image.get("idArchivo"));
            try
            {
                sleep(__RATE);
            }
            catch (InterruptedException e)
            {
                // A sleep that throws InterruptedException clears the interrupt flag, so the
                // loop's isInterrupted check would not see the interrupt; returning here is what
                // actually ends the thread.
                return;
            }
        }
    }
}
