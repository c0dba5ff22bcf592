package com.quavotec.pireminder.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sync.ContactAuthenticator;

/**
 * Hosts the account authenticator. onCreate runs before onBind, so the field is set when the
 * system binds.
 */
public class AuthenticatorService extends Service {

    private ContactAuthenticator authenticator;

    /**
     * Returns the authenticator's binder to the system.
     *
     * @param intent the binding intent, which is ignored.
     * @return the binder of the authenticator created in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    /**
     * Creates the authenticator when the service is created.
     */
    @Override
    public void onCreate() {
        authenticator = new ContactAuthenticator(this);
    }
}
