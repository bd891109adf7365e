package com.dravevel.moeslimapps;

import android.app.Application;

/**
 * The app's Application, declared in the manifest.
 */

public class MainApplication extends Application
{
    @Override
    public void onCreate ()
    {
        super.onCreate();
        ConnectivityUtils.init(this);
    }
}
