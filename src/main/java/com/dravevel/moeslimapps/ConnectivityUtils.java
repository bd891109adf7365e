package com.dravevel.moeslimapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, asked of the platform's ConnectivityManager.
 */

public class ConnectivityUtils
{
    /**
     * Application context, handed in by {@link MainApplication}
     */

    private static Context context;

    static void init (Context applicationContext)
    {
        context = applicationContext;
    }

    /**
     * @return True if a network connection is up
     */

    public static boolean isOnline ()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
