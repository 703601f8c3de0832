package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the sync adapter as a service.
 */
public class SyncService extends Service
{
    // object to serialize creation of the SyncAdapter object
    private static final Object lock = new Object();
    /**
     * Static so one adapter serves the whole process across service instances; built from the
     * application context so it does not hold on to a service.
     */
    private static SyncAdapter syncAdapter = null;


    @Override
    public IBinder onBind(Intent intent)
    {
        // no locking here, onCreate() has already created the sync adapter
        return syncAdapter.getSyncAdapterBinder();
    }


    @Override
    public void onCreate()
    {
        synchronized (lock)
        {
            // create the SyncAdapter
            if (syncAdapter == null)
            {
                syncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }


    /**
     * The static adapter outlives the service and is reused by the next onCreate.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
