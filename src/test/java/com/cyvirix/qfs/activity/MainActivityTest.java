package com.cyvirix.qfs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvirix.qfs.R;
import com.cyvirix.qfs.dialog.ShareDialog;
import com.cyvirix.qfs.server.HttpServer;
import com.cyvirix.qfs.server.ServerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Checksum the tests expect for a file holding the five bytes hello.
     */
    private static final String MD5 = "5d41402abc4b2a76b9719d911017c592";

    /**
     * Taps the named row as a user would and waits for the folder's list or the share dialog.
     */
    public static ShareDialog tap(MainActivity activity, String name) throws InterruptedException {

        ListView list = activity.getListView();

        // getPosition gives -1 for a name not in the list, which the next assert rejects.
        int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(name);

        assertTrue(name + " is listed", position >= 0);

        // show installs a new adapter, so a changed adapter means a folder was entered.
        ListAdapter before = list.getAdapter();

        list.performItemClick(null, position, position);

        // A file tap hashes on a worker thread and posts the dialog to the main looper. The loop
        // therefore sleeps and idles the looper up to 500 times, about five seconds, until the
        // list changes or a ShareDialog appears.
        for (int i = 0; i < 500 && list.getAdapter() == before && !(ShadowDialog.getLatestDialog() instanceof ShareDialog); i++) {

            Thread.sleep(10);

            shadowOf(Looper.getMainLooper()).idle();
        }

        return (ShareDialog) ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {

        if (HttpServer.getInstance().isRunning()) {

            HttpServer.getInstance().stop();
        }
    }

    @Test
    public void startListsAndSharesTappedFile() throws Exception {

        ServerTest.usePort();

        File sub = new File(Environment.getExternalStorageDirectory(), "sub");

        File f = new File(sub, "hello.txt");

        assertTrue(sub.mkdir());

        Files.writeString(f.toPath(), "hello");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Entering sub first makes dir differ from root, so the two back presses below reach both
        // branches.
        tap(activity, "sub");

        ShareDialog dialog = tap(activity, "hello.txt");

        assertEquals(MD5, ((TextView) dialog.findViewById(R.id.checksum)).getText().toString());

        URL url = new URL(((TextView) dialog.findViewById(R.id.url)).getText().toString());

        // Only port and path come from the URL; a response ending in hello after the empty line
        // means the body is the file.
        assertTrue(ServerTest.request(url.getPort(), "GET " + url.getPath() + " HTTP/1.1").endsWith("\r\n\r\nhello"));
        // Sharing stored the digest in the server's table under the absolute path.
        assertEquals(MD5, HttpServer.getInstance().getChecksum(f.getAbsolutePath()));

        activity.onBackPressed();

        // The first back re-lists the root, where sub is a row again.
        assertTrue(((ArrayAdapter<String>) activity.getListView().getAdapter()).getPosition("sub") >= 0);

        activity.onBackPressed();

        // The second back, at root, finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsPortIsUsedAtNextStart() throws Exception {

        ServerTest.usePort();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // Menu.FIRST is the settings item MainActivity adds.
        shadowOf(controller.get()).clickMenuItem(Menu.FIRST);

        // Builds the settings screen from the intent the menu item started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();

        assertNotNull(settings.findPreference("server_host_address"));
        assertNotNull(settings.findPreference("disable_content_disposition"));

        // The running server holds the first port, so this free port cannot equal it and a restart
        // on the old port would be seen.
        int port = ServerTest.usePort();

        ((EditTextPreference) settings.findPreference("server_port_number")).setText("" + port);

        // Finishing before destroy makes onDestroy stop the server; otherwise the next onCreate
        // would find it running and keep the old port.
        controller.get().finish();
        controller.pause().stop().destroy();

        Robolectric.buildActivity(MainActivity.class).setup();

        // Nothing is published at /, so a 404 shows that the new instance answers on the new port.
        assertTrue(ServerTest.request(port, "GET / HTTP/1.1").startsWith("HTTP/1.1 404 "));
    }

    @Test
    public void finishStopsServer() throws Exception {

        int port = ServerTest.usePort();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.get().finish();
        controller.pause().stop().destroy();

        assertFalse(HttpServer.getInstance().isRunning());
        // refuses retries, since the port is let go only after the accept thread wakes.
        assertTrue(ServerTest.refuses(port));
    }
}
