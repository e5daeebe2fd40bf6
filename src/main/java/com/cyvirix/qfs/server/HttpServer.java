/*
 * Process-wide singleton that owns the server lifecycle and the alias table. start runs a
 * ServerRunnable on its own single-thread executor, and stop asks that runnable to end before
 * shutting the executor down; stop needs a prior start because serverRunnable is null until then.
 * Aliases map a URL path, with its leading slash, to an absolute file path, and ClientRunnable
 * reads them on each request. Checksums are kept in a separate map from file path to checksum.
 */
package com.cyvirix.qfs.server;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpServer {

    private static final String TAG = HttpServer.class.getName();

    private static HttpServer instance;

    /**
     * Gets the single instance of this class.
     *
     * @return single instance of this class
     */
    public static HttpServer getInstance() {

        if (instance == null) {

            instance = new HttpServer();
        }

        return instance;
    }

    /**
     * Keyed by the request path including its leading slash; each value is the absolute path
     * resolved when the alias is added.
     */
    private Map<String, String> aliases;

    private Map<String, String> checksums;

    private ServerRunnable serverRunnable;

    private ExecutorService executorService;

    private HttpServer() {

        Log.d(TAG, "init");

        aliases = new HashMap<>();

        checksums = new HashMap<>();
    }

    public boolean start(String host, int port) {

        Log.d(TAG, "start");

        // Each start creates a fresh single-thread executor; the server loop is submitted if
        // requestStart returns true, else the executor is shut down so isRunning reports false.
        executorService = Executors.newSingleThreadExecutor();

        serverRunnable = new ServerRunnable(host, port);

        boolean started = serverRunnable.requestStart();

        if (started) {

            executorService.submit(serverRunnable);
        }
        else {

            executorService.shutdown();
        }

        return started;
    }

    public boolean stop() {

        Log.d(TAG, "stop");

        // If the runnable refuses to stop, the executor is kept, so isRunning still reports true.
        boolean stopped = serverRunnable.requestStop();

        if (stopped) {

            executorService.shutdown();
        }

        return stopped;
    }

    public void addAlias(String alias, File f) {

        Log.d(TAG, "addAlias");

        // Adding an alias that already exists replaces its earlier file.
        aliases.put(alias, f.getAbsolutePath());

        Log.i(TAG, "added alias " + alias + " = " + f.getAbsolutePath());
    }

    public void removeAlias(String alias) {

        Log.d(TAG, "removeAlias");

        aliases.remove(alias);

        Log.i(TAG, "removed alias " + alias);
    }

    public String getAlias(String alias) {

        Log.d(TAG, "getAlias");

        return aliases.get(alias);
    }

    public void addChecksum(String file_path, String checksum) {

        Log.d(TAG, "addChecksum");

        checksums.put(file_path, checksum);

        Log.i(TAG, "added checksum " + file_path + " = " + checksum);
    }

    public String getChecksum(String file_path) {

        Log.d(TAG, "getChecksum");

        return checksums.get(file_path);
    }

    public boolean isRunning() {

        Log.d(TAG, "isRunning");

        // False before the first start, after a failed start and after a successful stop.
        return executorService != null &&
                !executorService.isShutdown() &&
                !executorService.isTerminated();
    }
}
