/*
 * Browses the device's shared storage folder and shares a tapped file through the app-wide
 * HttpServer. onCreate loads ConfigHolder, starts the server unless it already runs, asks for read
 * permission and lists the root. show sets root-relative state (dir and files) that
 * onListItemClick, onBackPressed and the permission callback all read. Tapping a folder lists it;
 * tapping a file gets its MD5 on a worker thread and opens ShareDialog. onDestroy stops the server
 * only when the activity is finishing.
 */
package com.cyvirix.qfs.activity;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvirix.qfs.R;
import com.cyvirix.qfs.dialog.ShareDialog;
import com.cyvirix.qfs.server.ConfigHolder;
import com.cyvirix.qfs.server.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Starts the server, lists the shared storage folder and shares the file tapped; stops the server
 * when finished.
 */
public class MainActivity
        extends ListActivity {

    private static final String TAG = MainActivity.class.getName();

    /**
     * The top folder; back from here leaves the activity instead of going up.
     */
    private File root;

    /**
     * Folder now listed; the permission callback lists it again and back goes to its parent.
     */
    private File dir;

    /**
     * Sorted entries of dir, in the same order as the list rows, so a row position indexes this
     * array directly.
     */
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        ConfigHolder config = ConfigHolder.getInstance();

        config.load(this);

        // Start is tried only when the server is not already running, so an activity created again
        // while it runs keeps the earlier host and port.
        if (!HttpServer.getInstance().isRunning() &&
                !HttpServer.getInstance().start(config.getHost(), config.getPort())) {

            Toast.makeText(this, "Server could not start on port " + config.getPort(),
                    Toast.LENGTH_LONG).show();
        }

        // The permission answer arrives asynchronously: show(root) below runs first and may list
        // nothing, so onRequestPermissionsResult lists dir again.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        root = Environment.getExternalStorageDirectory();

        show(root);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {

        Log.d(TAG, "onRequestPermissionsResult");

        // Re-lists whatever the answer was; after a refusal the listing holds what listFiles can
        // still read.
        show(dir);
    }

    private void show(File folder) {

        Log.d(TAG, "show");

        dir = folder;

        File[] list = folder.listFiles();

        // listFiles gives null for a folder it can't read, which becomes an empty list here.
        files = list == null ? new File[0] : list;

        // File ordering compares path strings, so upper-case names sort before lower-case ones,
        // e.g. README before notes.txt.
        Arrays.sort(files);

        String[] names = new String[files.length];

        for (int i = 0; i < files.length; i++) {

            names[i] = files[i].getName();
        }

        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Log.d(TAG, "onListItemClick");

        File f = files[position];

        if (f.isDirectory()) {

            show(f);
        }
        else {

            share(f);
        }
    }

    /**
     * Takes the file's MD5 from the checksum table, or computes and stores it off the UI thread,
     * then shows the share dialog on the UI thread.
     */
    private void share(final File f) {

        Log.d(TAG, "share");

        new Thread(() -> {

            // Digests are kept in the server's table by absolute path, so a path is hashed only on
            // its first share.
            String md5 = HttpServer.getInstance().getChecksum(f.getAbsolutePath());

            if (md5 == null) {

                md5 = md5(f);

                HttpServer.getInstance().addChecksum(f.getAbsolutePath(), md5);
            }

            // The lambda below needs an effectively final variable, and md5 was reassigned.
            final String checksum = md5;

            runOnUiThread(() -> new ShareDialog(this, f, checksum).show());
        }).start();
    }

    /**
     * Streams 8 KB at a time so memory use does not grow with file size; any failure is logged and
     * gives null.
     */
    private static String md5(File f) {

        try (InputStream is = new FileInputStream(f)) {

            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] buffer = new byte[8192];

            int n;

            while ((n = is.read(buffer)) != -1) {

                md.update(buffer, 0, n);
            }

            // BigInteger drops leading zero bytes; %032x pads back to 32 hex digits, so a digest
            // whose first byte is 0x0a still prints as 0a followed by 30 digits.
            return String.format("%032x", new BigInteger(1, md.digest()));
        }
        catch (Exception e) {

            Log.e(TAG, "error computing md5: " + e.getMessage());

            return null;
        }
    }

    @Override
    public void onBackPressed() {

        Log.d(TAG, "onBackPressed");

        // Folders are entered downward from root, so taking parents leads back to it; at root,
        // leaving finishes the activity and onDestroy then stops the server.
        if (dir.equals(root)) {

            super.onBackPressed();
        }
        else {

            show(dir.getParentFile());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.settings);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == Menu.FIRST) {

            startActivity(new Intent(this, SettingsActivity.class));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // isFinishing separates leaving from being recreated on a configuration change, so
        // rotation keeps the server running.
        if (isFinishing() && HttpServer.getInstance().isRunning()) {

            HttpServer.getInstance().stop();
        }
    }
}
