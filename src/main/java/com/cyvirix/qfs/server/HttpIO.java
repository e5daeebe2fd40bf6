/*
 * Converts between the bytes on a connection and HttpRequestHead or HttpResponseHead, and streams
 * a file, or an inclusive byte range of it, as the body. Reading goes one byte at a time from the
 * raw stream, so nothing after the head's empty line is consumed.
 */
package com.cyvirix.qfs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads request heads and writes response heads and file contents; lines end in CRLF.
 */
public class HttpIO {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Reads the request line and the header lines up to the empty line.
     */
    public static HttpRequestHead readRequestHead(InputStream is)
            throws IOException {

        // For GET /notes.txt HTTP/1.1 this gives three parts; only the method and URI are kept,
        // and a line with no space fails.
        String[] requestLine = readLine(is).split(" ");

        if (requestLine.length < 2) {

            throw new IOException("bad request line");
        }

        HttpRequestHead head = new HttpRequestHead(requestLine[0], requestLine[1]);

        String line;

        while (!(line = readLine(is)).isEmpty()) {

            int p = line.indexOf(':');

            if (p != -1) {

                head.addHeader(line.substring(0, p).trim(), line.substring(p + 1).trim());
            }
        }

        return head;
    }

    public static void writeResponseHead(HttpResponseHead head, OutputStream os)
            throws IOException {

        StringBuilder sb = new StringBuilder(head.getStatusLine()).append("\r\n");

        for (String[] header : head.getHeaders()) {

            sb.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }

        sb.append("\r\n");

        os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void writeResponseContent(File f, OutputStream os)
            throws IOException {

        // For an empty file, end is -1, so left starts at 0 and nothing is sent.
        writeResponseContent(f, os, 0, f.length() - 1);
    }

    /**
     * Sends bytes begin..end of the file, both inclusive.
     */
    public static void writeResponseContent(File f, OutputStream os, long begin, long end)
            throws IOException {

        try (FileInputStream fis = new FileInputStream(f)) {

            // Moving the channel position skips the first bytes without reading them.
            fis.getChannel().position(begin);

            byte[] buffer = new byte[BUFFER_SIZE];

            long left = end - begin + 1;

            int n;

            // Each read is capped at the bytes left, so nothing past end goes out: for 100-199,
            // left is 100 and one read asks for 100 bytes. A file shorter than end stops the loop
            // at -1.
            while (left > 0 && (n = fis.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {

                os.write(buffer, 0, n);

                left -= n;
            }
        }

        os.flush();
    }

    /**
     * Reads one line without its CRLF or LF; fails at the end of the stream.
     */
    private static String readLine(InputStream is)
            throws IOException {

        ByteArrayOutputStream line = new ByteArrayOutputStream();

        int c;

        // A CR is dropped wherever it appears, so lines ending in a bare LF also work.
        while ((c = is.read()) != '\n') {

            if (c == -1) {

                throw new IOException("connection closed before the end of the request head");
            }

            if (c != '\r') {

                line.write(c);
            }
        }

        // ISO-8859-1 maps every byte to one char, so decoding can't fail on any input.
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }
}
