/*
 * Serves one accepted socket: it reads a single request head and sends GET to a full or byte-range
 * file response, HEAD to headers only, and any other method to a 404. Files are found by looking
 * up the request URI in the HttpServer alias table, so a path that was never added as an alias
 * gets a 404. parseRange turns a Range header into an inclusive begin and end pair clipped to the
 * file length. Both buffered streams are closed in the finally block whatever the outcome.
 */
package com.cyvirix.qfs.server;

import android.util.Log;

import com.cyvirix.qfs.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class ClientRunnable
        implements Runnable {

    private static final String TAG = ClientRunnable.class.getName();

    /**
     * The accepted client connection, whose streams run wraps and closes.
     */
    private Socket socket;

    public ClientRunnable(Socket socket) {

        Log.d(TAG, "init");

        this.socket = socket;
    }

    /**
     * Handles exactly one request head per run; any exception, including one from reading a
     * malformed head, is logged and ends the exchange without further output.
     */
    @Override
    public void run() {

        Log.d(TAG, "run");

        BufferedInputStream bis = null;

        BufferedOutputStream bos = null;

        HttpRequestHead requestHead = null;

        try {

            bis = new BufferedInputStream(socket.getInputStream());
            bos = new BufferedOutputStream(socket.getOutputStream());

            requestHead = HttpIO.readRequestHead(bis);

            if ("get".equalsIgnoreCase(requestHead.getMethod())) {

                handleGetFile(requestHead, bos);
            }
            else if ("head".equalsIgnoreCase(requestHead.getMethod())) {

                handleHeadFile(requestHead, bos);
            }
            else {

                handleNotFound(bos);
            }
        }
        catch (Exception e) {

            Log.e(TAG, "error serving client request: " + e.getMessage());
        }
        finally {

            // Output is closed first because closing the buffered stream flushes the response, and
            // closing a socket's input stream closes the socket, which would make that flush fail.
            if (bos != null) {

                try {

                    bos.close();
                }
                catch (Exception e) {

                    Log.w(TAG, "error closing output stream: " + e.getMessage());
                }
            }

            if (bis != null) {

                try {

                    bis.close();
                }
                catch (Exception e) {

                    Log.w(TAG, "error closing input stream: " + e.getMessage());
                }
            }

            // requestHead is still null here when reading the head failed, and parseConnection
            // treats that as no close request.
            if (parseConnection(requestHead)) {

                try {

                    socket.close();
                }
                catch (Exception e) {

                    Log.w(TAG, "error closing socket: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Answers 404 for an unknown alias or for a missing or unreadable file; otherwise it sends the
     * whole file with 200, or the requested slice with 206, depending on parseRange.
     */
    private void handleGetFile(HttpRequestHead requestHead, OutputStream os)
            throws Exception {

        Log.d(TAG, "handleGetFile");

        String path = HttpServer.getInstance().getAlias(requestHead.getUri());

        if (path == null) {

            handleNotFound(os);
        }
        else {

            File f = new File(path);

            if (!f.exists() || !f.canRead()) {

                handleNotFound(os);
            }
            else {

                // A null range covers a missing header, an unparsable one and an unsatisfiable one
                // alike, so all three fall back to the full 200 response.
                long[] range = parseRange(requestHead, f.length());

                if (range == null) {

                    HttpResponseHead responseHead = new HttpResponseHead();

                    responseHead.setVersion("HTTP/1.1");
                    responseHead.setStatus(200);
                    responseHead.setMessage("OK");

                    responseHead.addHeader("Date", getDateHeader(new Date()));
                    responseHead.addHeader("Last-Modified", getDateHeader(new Date(f.lastModified())));
                    responseHead.addHeader("Content-Type", Utils.getMimeType(f));
                    responseHead.addHeader("Content-Length", "" + f.length());

                    String disposition = getContentDispositionHeader(f);

                    if (disposition != null) {

                        responseHead.addHeader("Content-Disposition", disposition);
                    }

                    responseHead.addHeader("Accept-Ranges", "bytes");
                    responseHead.addHeader("Server", "quick-file-share/android");
                    responseHead.addHeader("Expires", "-1");
                    responseHead.addHeader("Cache-Control", "private, max-age=0");

                    HttpIO.writeResponseHead(responseHead, os);

                    HttpIO.writeResponseContent(f, os);
                }
                else {

                    long begin = range[0];
                    long end = range[1];

                    HttpResponseHead responseHead = new HttpResponseHead();

                    responseHead.setVersion("HTTP/1.1");
                    responseHead.setStatus(206);
                    responseHead.setMessage("Partial Content");

                    responseHead.addHeader("Date", getDateHeader(new Date()));
                    responseHead.addHeader("Last-Modified", getDateHeader(new Date(f.lastModified())));
                    responseHead.addHeader("Content-Type", Utils.getMimeType(f));
                    // Range bounds are inclusive, so bytes 0-99 gives a length of 100.
                    responseHead.addHeader("Content-Length", "" + ((end - begin) + 1));
                    // Example: a 1000-byte file with bytes=500- gives Content-Range bytes
                    // 500-999/1000.
                    responseHead.addHeader("Content-Range", "bytes " + begin + "-" + end + "/" + f.length());

                    String disposition = getContentDispositionHeader(f);

                    if (disposition != null) {

                        responseHead.addHeader("Content-Disposition", disposition);
                    }

                    responseHead.addHeader("Accept-Ranges", "bytes");
                    responseHead.addHeader("Server", "quick-file-share/android");
                    responseHead.addHeader("Expires", "-1");
                    responseHead.addHeader("Cache-Control", "private, max-age=0");

                    HttpIO.writeResponseHead(responseHead, os);

                    HttpIO.writeResponseContent(f, os, range[0], range[1]);
                }
            }
        }
    }

    /**
     * Uses the same lookup and 200 headers as the full GET branch but writes no body; the Range
     * header is not consulted here.
     */
    private void handleHeadFile(HttpRequestHead requestHead, OutputStream os)
            throws Exception {

        Log.d(TAG, "handleHeadFile");

        String path = HttpServer.getInstance().getAlias(requestHead.getUri());

        if (path == null) {

            handleNotFound(os);
        }
        else {

            File f = new File(path);

            if (!f.exists() || !f.canRead()) {

                handleNotFound(os);
            }
            else {

                HttpResponseHead responseHead = new HttpResponseHead();

                responseHead.setVersion("HTTP/1.1");
                responseHead.setStatus(200);
                responseHead.setMessage("OK");

                responseHead.addHeader("Date", getDateHeader(new Date()));
                responseHead.addHeader("Last-Modified", getDateHeader(new Date(f.lastModified())));
                responseHead.addHeader("Content-Type", Utils.getMimeType(f));
                responseHead.addHeader("Content-Length", "" + f.length());

                String disposition = getContentDispositionHeader(f);

                if (disposition != null) {

                    responseHead.addHeader("Content-Disposition", disposition);
                }

                responseHead.addHeader("Accept-Ranges", "bytes");
                responseHead.addHeader("Server", "quick-file-share/android");
                responseHead.addHeader("Expires", "-1");
                responseHead.addHeader("Cache-Control", "private, max-age=0");

                HttpIO.writeResponseHead(responseHead, os);
            }
        }
    }

    /**
     * Content-Length uses the string's char count, which equals the UTF-8 byte count because the
     * page text is plain ASCII.
     */
    private void handleNotFound(OutputStream os)
            throws Exception {

        Log.d(TAG, "handleNotFound");

        String html = "<html><head><title>404 - Not Found</title><body>" +
                "The requested resource was not found." +
                "</body></html>";

        HttpResponseHead responseHead = new HttpResponseHead();

        responseHead.setVersion("HTTP/1.1");
        responseHead.setStatus(404);
        responseHead.setMessage("Not Found");

        responseHead.addHeader("Date", getDateHeader(new Date()));
        responseHead.addHeader("Content-Length", "" + html.length());
        responseHead.addHeader("Content-Type", "text/html; charset=UTF-8");

        HttpIO.writeResponseHead(responseHead, os);

        os.write(html.getBytes( "UTF-8"));
    }

    /**
     * Returns an inclusive {begin, end} pair or null. The regex admits only a single range of the
     * form N-M, N- or -N, so multiple ranges or other units yield null.
     */
    public long[] parseRange(HttpRequestHead requestHead, long fileLength) {

        String header_range = requestHead.getHeaderFirstValue("Range");

        long[] range = null;

        if (header_range != null) {

            if (header_range.matches("(?i)bytes=(\\d+-\\d*|-\\d+)")) {

                // Drops the six-character bytes= prefix; because of the (?i) flag, that prefix may
                // be in any case.
                String byteRange = header_range.substring(6);

                int p = byteRange.indexOf("-");

                if (p != -1) {

                    // Suffix form -N asks for the last N bytes: for a 1000-byte file, -300 gives
                    // 700-999, and -5000 is clamped to 0-999.
                    if (p == 0) {

                        range = new long[] {
                                Math.max(0, fileLength - Long.parseLong(byteRange.substring(1))),
                                fileLength - 1
                        };
                    }
                    else if (p == byteRange.length() - 1) {

                        // Open-ended form N- runs to the last byte of the file.
                        range = new long[] {
                                Long.parseLong(byteRange.substring(0, byteRange.length() - 1)),
                                fileLength - 1
                        };
                    }
                    else {

                        // Explicit form N-M, where M may exceed the file and is clipped below; a
                        // digit string too large for a long makes parseLong throw, and run logs
                        // that exception.
                        range = new long[] {
                                Long.parseLong(byteRange.substring(0, p)),
                                Long.parseLong(byteRange.substring(p + 1))
                        };
                    }
                }
            }
        }

        if (range != null) {

            // A start before 0, at or past the end of the file, or after the end bound is
            // unsatisfiable: bytes=1000-1200 on a 1000-byte file returns null, and on an empty
            // file every range does.
            if (range[0] < 0 || range[0] >= fileLength || range[0] > range[1]) {

                return null;
            }

            // Clips the end bound: bytes=900-5000 on a 1000-byte file becomes 900-999.
            range[1] = Math.min(range[1], fileLength - 1);
        }

        return range;
    }

    /**
     * True only for a Connection header equal to close in any case; a missing head or a missing
     * header gives false.
     */
    private boolean parseConnection(HttpRequestHead requestHead) {

        if (requestHead == null) {

            return false;
        }

        String connection = requestHead.getHeaderFirstValue("Connection");

        return connection != null && "close".equalsIgnoreCase(connection);
    }

    /**
     * Formats with English day and month names in GMT, as HTTP date headers expect; a new
     * formatter is built per call because SimpleDateFormat is not thread-safe.
     */
    private static String getDateHeader(Date d) {

        SimpleDateFormat sdf = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return sdf.format(d);
    }

    /**
     * Extensions in the configured comma-separated list get inline, any other extension gets
     * attachment, and a name without a dot gets no header. Matching ignores case and trims spaces,
     * so with the default list photo.JPG is inline and notes.txt is attachment.
     */
    private static String getContentDispositionHeader(File f) {

        String disposition = null;
        
        int p = f.getName() == null ? -1 : f.getName().lastIndexOf(".");
        
        if (p != -1) {

             String extension = f.getName().substring(p + 1);

             // ConfigHolder.load must have run first so that this list is set.
             String disableContentDisposition = ConfigHolder.
                     getInstance().getDisableContentDisposition();
             
             StringTokenizer st = new StringTokenizer(disableContentDisposition, ",");

             while (st.hasMoreTokens()) {
                
                if (extension.equalsIgnoreCase(st.nextToken().trim())) {
                    
                    return "inline; filename=\"" + f.getName() + "\"";
                }
             }

             disposition = "attachment; filename=\"" + f.getName() + "\"";
        }

        return disposition;
    }
}
