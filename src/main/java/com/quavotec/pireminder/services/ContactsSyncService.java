package com.quavotec.pireminder.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.rules.adapter.ContactSyncAdapter;

/**
 * One sync adapter is shared by every instance of this service. It is built with the application
 * context, so it holds no single service.
 */
public class ContactsSyncService extends Service {

    // Storing the sync adapter in a static field ensures
    // that the SyncAdapter persists in the app, so that the SyncAdapter
    // doesn't need to be reinitialized each time you access it.
    private static ContactSyncAdapter syncAdapter;

    // Store a lock object in a static field.
    // The lock object will be used to synchronize the code that creates
    // the SyncAdapter storage object. 
    private static final Object syncAdapterLock = new Object();

    /**
     * Synchronously create storage for the SyncAdapter
     */
    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new ContactSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * This method's return value is an IBinder object that points to the code that runs the SyncAdapter.
     * This allows the caller to perform cross-process method calls to the SyncAdapter.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate has always run before this, so the adapter is non-null.
        return syncAdapter.getSyncAdapterBinder();
    }
}
