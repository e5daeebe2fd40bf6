package com.cyvirix.qfs;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyvirix.qfs.activity.MainActivity;
import com.cyvirix.qfs.activity.MainActivityTest;
import com.cyvirix.qfs.dialog.ShareDialog;
import com.cyvirix.qfs.server.ConfigHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app here, Robolectric standing in for Android: puts -Dqfs.file into the shared
 * storage folder, launches the main activity, taps the file's row, prints the share URL and the
 * server's port, serves for -Dqfs.seconds (default 60), then finishes the activity. -Dqfs.port
 * sets the port preference. Surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {

        File source = new File(System.getProperty("qfs.file"));

        if (System.getProperty("qfs.port") != null) {

            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("server_port_number", System.getProperty("qfs.port")).commit();
        }

        Files.copy(source.toPath(), new File(Environment.getExternalStorageDirectory(), source.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        ShareDialog dialog = MainActivityTest.tap(controller.get(), source.getName());

        System.out.println("URL: " + ((TextView) dialog.findViewById(R.id.url)).getText());
        System.out.println("port: " + ConfigHolder.getInstance().getPort());

        Thread.sleep(1000 * Long.parseLong(System.getProperty("qfs.seconds", "60")));

        controller.get().finish();
        controller.pause().stop().destroy();
    }
}
