/*
 * Holds the server settings read from default shared preferences: the bind host, the port and the
 * list of file extensions served inline. It is a lazily created singleton whose fields stay null
 * or zero until load is called with a context, after which callers read them through the getters.
 */
package com.cyvirix.qfs.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class ConfigHolder {

    private static final String TAG = ConfigHolder.class.getName();

    private static ConfigHolder instance;

    /**
     * Gets the single instance of this class.
     *
     * @return single instance of this class
     */
    public static ConfigHolder getInstance() {

        if (instance == null) {

            instance = new ConfigHolder();
        }

        return instance;
    }

    private String host;

    private int port;

    /**
     * Comma-separated extensions that ClientRunnable uses to choose inline over attachment.
     */
    private String disableContentDisposition;

    private ConfigHolder() {

        Log.d(TAG, "init");
    }

    public void load(Context context) {

        Log.d(TAG, "load");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        disableContentDisposition = pref.getString("disable_content_disposition",
                "png,jpg,jpeg,gif,webp,bmp");

        Log.i(TAG, "disable_content_disposition = " + disableContentDisposition);

        host = pref.getString("server_host_address", "0.0.0.0");

        Log.i(TAG, "host = " + host);

        // The port is stored as a string preference, so a non-numeric value makes parseInt throw
        // out of load.
        port = Integer.parseInt(pref.getString("server_port_number", "10101"));

        Log.i(TAG, "port = " + port);
    }

    public String getHost() {

        return host;
    }

    public int getPort() {

        return port;
    }

    public String getDisableContentDisposition() {

        return disableContentDisposition;
    }
}
