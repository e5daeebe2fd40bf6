/*
 * Tests ShareDialog on a plain Activity with a server started by hand, so no file list is
 * involved. Each round checks the shown URL, QR bitmap and checksum, fetches the file and copies
 * the URL. It then closes with the unpublish box cleared or ticked and checks whether the path
 * still answers. A last dialog repeats the ticked case through the back key.
 */
package com.cyvirix.qfs.dialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvirix.qfs.R;
import com.cyvirix.qfs.server.ConfigHolder;
import com.cyvirix.qfs.server.HttpServer;
import com.cyvirix.qfs.server.ServerTest;
import com.cyvirix.qfs.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * Handed to the dialog as is, so the checksum field shows it without any hashing.
     */
    private static final String MD5 = "5d41402abc4b2a76b9719d911017c592";

    @After
    public void tearDown() {

        HttpServer.getInstance().stop();
    }

    @Test
    public void shareServesCopiesAndUnpublishes() throws Exception {

        int port = ServerTest.usePort();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Loads the preferences usePort just wrote, so getHost gives 127.0.0.1.
        ConfigHolder.getInstance().load(activity);

        HttpServer.getInstance().start(ConfigHolder.getInstance().getHost(), port);

        File f = new File(activity.getFilesDir(), "hello.txt");

        Files.writeString(f.toPath(), "hello");

        // false expects 200 after closing, true expects 404.
        for (boolean unpublish : new boolean[] {false, true}) {

            ShareDialog dialog = new ShareDialog(activity, f, MD5);

            dialog.show();

            String url = ((TextView) dialog.findViewById(R.id.url)).getText().toString();

            URL u = new URL(url);

            assertTrue(url.startsWith("http://" + Utils.getIPAddress() + ":" + port + "/"));
            assertNotNull(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qr)).getDrawable()).getBitmap());
            assertEquals(MD5, ((TextView) dialog.findViewById(R.id.checksum)).getText().toString());
            assertTrue(ServerTest.request(u.getPort(), "GET " + u.getPath() + " HTTP/1.1").endsWith("\r\n\r\nhello"));

            dialog.findViewById(R.id.copy).performClick();

            ClipboardManager cm = activity.getSystemService(ClipboardManager.class);

            // The copy button puts exactly the shown URL on the clipboard.
            assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());

            ((CheckBox) dialog.findViewById(R.id.unpublish)).setChecked(unpublish);

            dialog.findViewById(R.id.close).performClick();

            // Each prefix ends with a space, so only the full status code matches.
            String status = unpublish ? "HTTP/1.1 404 " : "HTTP/1.1 200 ";

            assertTrue(ServerTest.request(u.getPort(), "GET " + u.getPath() + " HTTP/1.1").startsWith(status));
        }

        // The back key cancels the dialog and unpublishes a ticked file as the close button does.
        ShareDialog dialog = new ShareDialog(activity, f, MD5);

        dialog.show();

        URL u = new URL(((TextView) dialog.findViewById(R.id.url)).getText().toString());

        ((CheckBox) dialog.findViewById(R.id.unpublish)).setChecked(true);

        // Cancelling goes through the main looper's queue, so idle runs it before the request
        // checks the result.
        dialog.onBackPressed();

        shadowOf(getMainLooper()).idle();

        assertTrue(ServerTest.request(u.getPort(), "GET " + u.getPath() + " HTTP/1.1").startsWith("HTTP/1.1 404 "));
    }
}
