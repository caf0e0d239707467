/*
 * Android service that starts two worker threads, ThreadUpImage and ThreadDownBytes, with the
 * application context when it is created, and interrupts both when it is destroyed. onBind returns
 * null, so it is only started, never bound.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import au.quatetia.EMDebug;

public class ImageUploader extends Service
{

    private ThreadUpImage __uploader;
    private ThreadDownBytes __downBytes;
    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        EMDebug._E(getClass().getName(),"Starting/Resuming uploads");
        // A thread is replaced only when missing or marked interrupted; Android calls onCreate
        // once per service instance, so repeated startService calls do not start extra threads.
        if (__uploader == null || __uploader.isInterrupted())
        {
            __uploader = new ThreadUpImage(getApplicationContext());
            __uploader.start();
        }

        if(__downBytes==null||__downBytes.isInterrupted()){
            __downBytes=new ThreadDownBytes(getApplicationContext());
            __downBytes.start();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EMDebug._E(getClass().getName(),"Cancelling current uploads");

        __uploader.interrupt();

        EMDebug._E(getClass().getName(),"Cancelling current downbytes");

        __downBytes.interrupt();
    }
}
