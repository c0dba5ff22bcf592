package app.rules.adapter;

import app.support.AppPrefs;
import app.support.SyncManager;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    Context context;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
    }

    /**
     * The sync runs on the sync adapter's thread, so this method returns once syncAll finishes. It
     * passes true when the stored last sync time is below 1.
     */
    @Override
    public void onPerformSync(Account account, Bundle queryArgs, String authority, ContentProviderClient provider, SyncResult syncResult) {
        long lastSynced = AppPrefs.getSyncLastUpdated(context);
        SyncManager.syncAll(context, false, lastSynced < 1);

    }

}
