/* Stand-in for the host app's Application (named in the manifest); its static getter gives the app context to the whole module, and at start it ships the module's play hosts. */
package com.zaltatro.common.app;

import android.app.Application;
import android.content.Context;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.config.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class KGCommonApplication extends Application {
    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        writeHosts();
    }

    /** hosts.json in the files dir, when missing: the config's play hosts, the first as default, the last as backup. */
    private void writeHosts() {
        File file = new File(getFilesDir(), "hosts.json");
        if (file.exists()) {
            return;
        }
        String[] hosts = ConfigManager.getInstance().getStringArray(new ConfigKey("fm.channel_hosts"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            JSONObject json = new JSONObject().put("default", hosts[0]).put("backup", hosts[hosts.length - 1])
                    .put("hosts", new JSONArray(new LinkedHashSet<String>(Arrays.asList(hosts))));
            out.write(json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getContext() {
        return context;
    }
}
