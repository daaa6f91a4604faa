package app.garlara;

import android.content.Context;
import android.content.Intent;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

final class Engine {
    /**
     * Zero means not started. It is set only after a successful ping, so a nonzero port implies
     * token is set.
     */
    static volatile int port = 0;
    static volatile String token = null;
    static volatile boolean failed = false;
    static File outDir;

    /**
     * Synchronized because both the activity's start thread and the service loop call it, so the
     * server is started at most once.
     */
    static synchronized boolean ensureStarted(Context c) {
        if (port != 0) return true;
        if (failed) return false;
        try {
            outDir = new File(c.getExternalFilesDir(null), "videos");
            //noinspection ResultOfMethodCallIgnored
            outDir.mkdirs();
            // 24 random bytes -> 48 hex chars: unforgeable local auth token.
            byte[] r = new byte[24];
            new SecureRandom().nextBytes(r);
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits; for example, byte -1 formats as "ff".
            for (byte b : r) sb.append(String.format("%02x", b));
            String tk = sb.toString();

            if (!Python.isStarted())
                Python.start(new AndroidPlatform(c.getApplicationContext()));
            int p = Python.getInstance().getModule("android_main")
                    .callAttr("start", outDir.getAbsolutePath(), tk).toInt();
            // The token is stored before the ping because http builds the URL from the static
            // token.
            token = tk;
            // Verify our own server answers before trusting it.
            String ping = http("GET", "/api/ping", null, p);
            // The ping body must contain "garlara". Any other reply counts as a failed start.
            if (!ping.contains("garlara")) throw new RuntimeException("ping failed");
            port = p;
            return true;
        } catch (Throwable t) {
            failed = true;
            // Cleared so no caller builds URLs with the token of a failed start.
            token = null;
            return false;
        }
    }

    /**
     * Uses the recorded port, which is 0 before a successful start.
     */
    static String http(String method, String path, String json) throws Exception {
        return http(method, path, json, port);
    }

    /**
     * Uses a 2 s connect timeout and an 8 s read timeout. Any non-200 status throws with the code
     * in the message, and a 200 body is read fully as UTF-8.
     */
    private static String http(String method, String path, String json, int p) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + p + "/" + token + path).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(8000);
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(json.getBytes("UTF-8"));
            }
        }
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new RuntimeException("http " + code);
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int k;
            while ((k = in.read(b)) > 0) bo.write(b, 0, k);
            return bo.toString("UTF-8");
        }
    }

    static void startService(Context c) {
        // Starting it as a foreground service obliges DownloadService to call startForeground
        // promptly, which its onStartCommand does.
        c.startForegroundService(new Intent(c, DownloadService.class));
    }
}
