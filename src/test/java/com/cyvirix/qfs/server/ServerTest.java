package com.cyvirix.qfs.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * 1000 bytes in which byte i is the digit i % 10, so every range has a known expected
     * substring.
     */
    private static final String CONTENT = "0123456789".repeat(100);

    private int port;

    private File dir;

    /**
     * Puts a free port and host 127.0.0.1 into the preferences and returns the port.
     */
    public static int usePort() throws IOException {

        int port;

        // Port 0 lets the system pick a free port; closing the socket straight away leaves that
        // port for the server to bind.
        try (ServerSocket s = new ServerSocket(0)) {

            port = s.getLocalPort();
        }

        Context context = RuntimeEnvironment.getApplication();

        // commit writes synchronously, so a ConfigHolder.load called afterwards reads these
        // values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_host_address", "127.0.0.1")
                .putString("server_port_number", "" + port).commit();

        return port;
    }

    /**
     * Sends a request head to 127.0.0.1 and returns the whole response.
     */
    public static String request(int port, String head) throws IOException {

        try (Socket s = new Socket("127.0.0.1", port)) {

            // Adds the empty line that ends the head; callers pass the request line and any
            // headers without trailing line ends.
            s.getOutputStream().write((head + "\r\n\r\n").getBytes(ISO_8859_1));

            // readAllBytes returns only when the server closes the connection, so each response
            // checked here has to end with a close.
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    /**
     * Tells whether 127.0.0.1:port refuses connections within five seconds: a stopped server's
     * socket is let go only once the thread blocked in accept wakes up.
     */
    public static boolean refuses(int port) throws InterruptedException {

        // 50 tries 100 ms apart make the five seconds.
        for (int i = 0; i < 50; i++) {

            try {

                // ConnectException means the connection was refused; any other IOException, such
                // as a reset, is retried.
                new Socket("127.0.0.1", port).close();
            }
            catch (ConnectException e) {

                return true;
            }
            catch (IOException e) {

                // reset while the socket was closing
            }

            Thread.sleep(100);
        }

        return false;
    }

    @Before
    public void setUp() throws Exception {

        port = usePort();

        ConfigHolder.getInstance().load(RuntimeEnvironment.getApplication());

        assertTrue(HttpServer.getInstance().start(ConfigHolder.getInstance().getHost(), port));

        dir = RuntimeEnvironment.getApplication().getFilesDir();

        // A .txt name, an upper-case .JPG and a name with no extension cover the content type and
        // disposition cases.
        for (String name : new String[] {"notes.txt", "photo.JPG", "README"}) {

            Files.writeString(new File(dir, name).toPath(), CONTENT);

            // Aliases carry a leading slash, matching the URI in the request line.
            HttpServer.getInstance().addAlias("/" + name, new File(dir, name));
        }
    }

    @After
    public void tearDown() {

        if (HttpServer.getInstance().isRunning()) {

            HttpServer.getInstance().stop();
        }
    }

    @Test
    public void getSendsWholeFile() throws Exception {

        String response = request(port, "GET /notes.txt HTTP/1.1\r\nConnection: close");

        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response.contains("\r\nContent-Type: text/plain\r\n"));
        assertTrue(response.contains("\r\nContent-Length: 1000\r\n"));
        // Across the tests, .txt goes out as attachment, .JPG as inline, and a name without an
        // extension gets no Content-Disposition.
        assertTrue(response.contains("\r\nContent-Disposition: attachment; filename=\"notes.txt\"\r\n"));
        assertTrue(response.endsWith("\r\n\r\n" + CONTENT));
    }

    @Test
    public void rangeSendsThoseBytes() throws Exception {

        // Each pair is a header and the expected bounds. -300 means the last 300 bytes, so 1000 -
        // 300 = 700 to 999; a suffix or an end past the file is cut to fit, giving 0-999; an open
        // end runs to 999. The lower-case header name checks that names match in any case.
        String[][] cases = {
                {"Range: bytes=100-199", "100-199"},
                {"Range: bytes=-300", "700-999"},
                {"Range: bytes=-5000", "0-999"},
                {"Range: bytes=200-", "200-999"},
                {"range: bytes=0-5000", "0-999"},
        };

        for (String[] c : cases) {

            String[] bounds = c[1].split("-");
            int begin = Integer.parseInt(bounds[0]);
            int end = Integer.parseInt(bounds[1]);

            String response = request(port, "GET /notes.txt HTTP/1.1\r\n" + c[0]);

            assertTrue(c[0], response.startsWith("HTTP/1.1 206 Partial Content\r\n"));
            assertTrue(response.contains("\r\nContent-Range: bytes " + c[1] + "/1000\r\n"));
            // Content-Length is end - begin + 1, e.g. 100 for 100-199.
            assertTrue(response.contains("\r\nContent-Length: " + (end - begin + 1) + "\r\n"));
            assertTrue(response.endsWith("\r\n\r\n" + CONTENT.substring(begin, end + 1)));
        }

        // A start at or past 1000, a start after the end and a unit other than bytes are all
        // ignored: the whole file comes back with 200, not an error.
        for (String range : new String[] {"bytes=1000-", "bytes=500-100", "items=0-1"}) {

            String response = request(port, "GET /notes.txt HTTP/1.1\r\nRange: " + range);

            assertTrue(range, response.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(response.endsWith("\r\n\r\n" + CONTENT));
        }
    }

    @Test
    public void headSendsHeadersOnly() throws Exception {

        String response = request(port, "HEAD /photo.JPG HTTP/1.1");

        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response.contains("\r\nContent-Length: 1000\r\n"));
        assertTrue(response.contains("\r\nContent-Disposition: inline; filename=\"photo.JPG\"\r\n"));
        // HEAD still reports Content-Length 1000, but the response stops at the empty line.
        assertTrue(response.endsWith("\r\n\r\n"));

        response = request(port, "HEAD /README HTTP/1.1");

        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertFalse(response.contains("Content-Disposition"));
        assertTrue(response.endsWith("\r\n\r\n"));
    }

    @Test
    public void unknownDeletedOrPostGives404() throws Exception {

        // The alias remains while its file is gone, and a 404 is expected for it.
        assertTrue(new File(dir, "README").delete());

        // A published path answers POST with 404 as well.
        for (String head : new String[] {"GET /unknown HTTP/1.1", "HEAD /README HTTP/1.1", "POST /notes.txt HTTP/1.1"}) {

            String response = request(port, head);

            assertTrue(head, response.startsWith("HTTP/1.1 404 Not Found\r\n"));
            assertTrue(response.endsWith("The requested resource was not found.</body></html>"));
        }
    }

    @Test
    public void stopClosesPortAndTakenPortFailsStart() throws Exception {

        assertTrue(HttpServer.getInstance().stop());
        assertFalse(HttpServer.getInstance().isRunning());
        assertTrue(refuses(port));

        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {

            assertFalse(HttpServer.getInstance().start("127.0.0.1", taken.getLocalPort()));
            assertFalse(HttpServer.getInstance().isRunning());
        }
    }
}
