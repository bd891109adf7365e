/*
 * Registers itself with the app's LocalBroadcastManager for the given actions when constructed,
 * and appends each delivered intent to a list that tests read and trim. The manager is a
 * per-context singleton, so close must be called, for example in an @After method, or the receiver
 * stays registered into later tests.
 */
package com.dravevel.moeslimapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Collects the local broadcasts of the given actions, in the order received. */
class LocalBroadcastLog extends BroadcastReceiver {

    /**
     * Package-private and mutable so tests can remove entries as they check them.
     */
    final List<Intent> intents = new ArrayList<>();
    private final Context context;

    LocalBroadcastLog(Context context, String... actions) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Local broadcasts are handed out through the main looper, so entries appear only after
        // that looper has been idled.
        intents.add(intent);
    }

    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
