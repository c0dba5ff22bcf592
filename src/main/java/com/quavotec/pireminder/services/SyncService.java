package com.quavotec.pireminder.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.rules.adapter.SyncAdapter;

/**
 * Service to handle Sync Adapter requests.
 * <p/>
 * By interacting with the SyncAdapter through this Service, we can
 * delegate our Sync handling to the SyncAdapter framework.
 * <p/>
 * Most of the work is done by the SyncAdapter. When onCreate() of
 * this Service gets executed, it instantiates
 * a SyncAdapter and provides it as an IBinder in onBind().
 */

public class SyncService extends Service {
    // Storage for an instance of the sync adapter
    private static SyncAdapter syncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object syncLock = new Object();

    /**
     * The adapter is static, so every instance of this service shares one adapter. The lock makes
     * sure concurrent creations build it only once.
     */
    @Override
    public void onCreate() {
        /*
		 * Create the sync adapter. We need to pass in a the following
		 * parameters:
		 * 1. The application context
		 * 2. The auto initialize flag (true)
		 */
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Android runs onCreate before onBind, so syncAdapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
