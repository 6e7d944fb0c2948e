package com.obvalin.structure;

import android.support.v7.app.AppCompatActivity;

import com.obvalin.appdata.AppManager;

/**
 * Base of the app's screens; gives them the AppManager.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The same singleton for every screen; this only shortens the call.
     */
    public AppManager getAppManager() {
        return AppManager.getInstance();
    }
}
