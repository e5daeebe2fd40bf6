/*
 * Static helpers for building a share: a file's MIME type, a random token, the device's IPv4
 * address for the URL and a QR code image.
 */
package com.cyvirix.qfs.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.UUID;

public class Utils {

    private static final String TAG = Utils.class.getName();

    private static final int QR_SIZE = 512;

    /**
     * The MIME type for the file's extension, or application/octet-stream when it is unknown.
     */
    public static String getMimeType(File f) {

        // The guess uses only the file's name, not its contents.
        String type = URLConnection.guessContentTypeFromName(f.getName());

        return type == null ? "application/octet-stream" : type;
    }

    /**
     * A fresh random URL-safe token.
     */
    public static String generateAlias() {

        // A UUID's 36-character text minus its four hyphens leaves 32 hex digits, which need no
        // escaping in a URL path.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The first non-loopback IPv4 address of the device's network interfaces, or null.
     */
    public static String getIPAddress() {

        try {

            // Interfaces and addresses are taken in the order the system lists them and the first
            // match returns, so with several networks the choice follows that order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                for (InetAddress address : Collections.list(ni.getInetAddresses())) {

                    // Skipping IPv6 keeps the address usable in a URL without brackets; skipping
                    // loopback keeps it reachable from other devices.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {

                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e) {

            Log.e(TAG, "error listing network interfaces: " + e.getMessage());
        }

        return null;
    }

    /**
     * A black-on-white bitmap of the text's QR code.
     */
    public static Bitmap generateQRCode(String text)
            throws WriterException {

        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);

        // Width and height come from the matrix rather than QR_SIZE, so the pixel array matches
        // whatever size the encoder returns.
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {

            for (int x = 0; x < width; x++) {

                // Row-major order, as createBitmap expects: with width 512, point (3, 2) lands at
                // index 2 * 512 + 3 = 1027.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
