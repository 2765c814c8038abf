/* Stand-in for the host app's Application (named in the manifest); its static getter gives the app context to the whole module. */
package com.zaltatro.common.app;

import android.app.Application;
import android.content.Context;

public class KGCommonApplication extends Application {
    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
