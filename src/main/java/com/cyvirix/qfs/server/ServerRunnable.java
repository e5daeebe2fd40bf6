/*
 * Binds a listening socket and hands each accepted connection to a ClientRunnable on a new thread.
 * requestStart must succeed before run: it binds the socket run uses and reports a bind failure to
 * the caller at once. requestStop closes that socket, which makes the blocked accept throw so that
 * run returns.
 */
package com.cyvirix.qfs.server;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on host:port until stopped, serving each on its own thread.
 */
public class ServerRunnable
        implements Runnable {

    private static final String TAG = ServerRunnable.class.getName();

    private String host;

    private int port;

    private ServerSocket serverSocket;

    public ServerRunnable(String host, int port) {

        Log.d(TAG, "init");

        this.host = host;
        this.port = port;
    }

    /**
     * Binds the server socket; false when it can't, e.g. when the port is taken.
     */
    public boolean requestStart() {

        Log.d(TAG, "requestStart");

        try {

            // Backlog of 50 pending connections; host may be a name or a literal address.
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));

            Log.i(TAG, "listening on " + host + ":" + port);

            return true;
        }
        catch (IOException e) {

            Log.e(TAG, "error binding " + host + ":" + port + ": " + e.getMessage());

            return false;
        }
    }

    @Override
    public void run() {

        Log.d(TAG, "run");

        try {

            // The loop has no exit other than an exception; an IOException, such as the one accept
            // throws once requestStop closes the socket, ends run.
            while (true) {

                Socket socket = serverSocket.accept();

                new Thread(new ClientRunnable(socket)).start();
            }
        }
        catch (IOException e) {

            Log.i(TAG, "server socket closed: " + e.getMessage());
        }
    }

    /**
     * Closes the server socket so that run ends.
     */
    public boolean requestStop() {

        Log.d(TAG, "requestStop");

        // Null means no bind has succeeded yet, so there is nothing to close.
        if (serverSocket == null) {

            return false;
        }

        try {

            serverSocket.close();

            return true;
        }
        catch (IOException e) {

            Log.e(TAG, "error closing server socket: " + e.getMessage());

            return false;
        }
    }
}
