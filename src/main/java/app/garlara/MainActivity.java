/*
 * Hosts the whole user interface in a WebView as a page served by the local engine. On launch or
 * on a new intent it starts the engine off the UI thread. It then loads the tokenized local URL,
 * carrying any link shared into the app as a u query parameter, or shows an error page if the
 * engine failed. Navigation to any other address is cancelled. The page reaches native features
 * through the Bridge object exposed as "Android": preferences, starting the download service,
 * opening, sharing or deleting saved media, and device info.
 */
package app.garlara;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                boolean ours = "http".equals(u.getScheme())
                        && "127.0.0.1".equals(u.getHost())
                        && u.getPort() == Engine.port
                        && Engine.token != null
                        && u.getPath() != null
                        && u.getPath().startsWith("/" + Engine.token + "/");
                return !ours;
            }
        });
        startEngineThenLoad(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent keeps getIntent in step with the newly delivered share.
        setIntent(i);
        startEngineThenLoad(i);
    }

    // Extracts the first http(s) URL from text shared via ACTION_SEND.
    private String sharedUrl(Intent i) {
        if (i != null && Intent.ACTION_SEND.equals(i.getAction())) {
            String t = i.getStringExtra(Intent.EXTRA_TEXT);
            if (t != null) {
                Matcher m = Pattern.compile("https?://[^\\s]+").matcher(t);
                if (m.find()) return m.group();
            }
        }
        return null;
    }

    private void startEngineThenLoad(Intent i) {
        // Extracted on the calling thread before the engine start runs on a worker.
        final String shared = sharedUrl(i);
        new Thread(() -> {
            // ensureStarted may block while Python starts, so it runs off the UI thread, and the
            // result is applied back on the UI thread.
            boolean ok = Engine.ensureStarted(MainActivity.this);
            runOnUiThread(() -> {
                if (!ok) {
                    web.loadData("<html dir='rtl'><body style='font-family:sans-serif;padding:24px'>"
                            + "<h2>تعذر تشغيل التطبيق</h2><p>اقفل التطبيق وافتحه تاني.</p></body></html>",
                            "text/html; charset=utf-8", "UTF-8");
                    return;
                }
                String url = "http://127.0.0.1:" + Engine.port + "/" + Engine.token + "/"
                        + (shared != null ? "?u=" + Uri.encode(shared) : "");
                web.loadUrl(url);
            });
        }, "start-engine").start();
    }

    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so the ones that start
     * activities post that work to the UI thread.
     */
    public class Bridge {
        private SharedPreferences prefs() {
            return getSharedPreferences("nazzil", MODE_PRIVATE);
        }

        /**
         * A missing key returns an empty string rather than null.
         */
        @JavascriptInterface public String getPref(String k) { return prefs().getString(k, ""); }
        @JavascriptInterface public void setPref(String k, String v) { prefs().edit().putString(k, v).apply(); }

        /**
         * On Android 13 and later, asks for notification permission at most once, tracked by
         * asked_notif. It then starts the foreground download service and ignores any failure to
         * start it.
         */
        @JavascriptInterface public void keepAlive() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                        && !prefs().getBoolean("asked_notif", false)) {
                    prefs().edit().putBoolean("asked_notif", true).apply();
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
                }
                try { Engine.startService(MainActivity.this); } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface public void play(String uri, String mime) {
            runOnUiThread(() -> {
                try {
                    // The read grant lets the chosen player open the content Uri. If no app
                    // handles the type, nothing happens.
                    Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(i);
                } catch (Exception e) { /* no matching player */ }
            });
        }

        /**
         * Shares the saved file through the system chooser, granting read access to the receiving
         * app.
         */
        @JavascriptInterface public void shareFile(String uri, String mime) {
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND).setType(mime)
                            .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(i, "مشاركة"));
                } catch (Exception e) { /* ignore */ }
            });
        }

        /**
         * Shares a fixed line of text followed by the given link through the system chooser.
         */
        @JavascriptInterface public void shareApp(String link) {
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT,
                                    "نَزِّل: تطبيق لتحميل فيديوهات وموسيقى فيسبوك\n" + link);
                    startActivity(Intent.createChooser(i, "مشاركة التطبيق"));
                } catch (Exception e) { /* ignore */ }
            });
        }

        /**
         * Opens a fixed external chat link in whichever app handles it, and does nothing if none
         * does.
         */
        @JavascriptInterface public void openWhatsApp() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://wa.me/15550100000")));
                } catch (Exception e) { /* ignore */ }
            });
        }

        /**
         * Opens the system list of battery optimization settings.
         */
        @JavascriptInterface public void batterySettings() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception e) { /* ignore */ }
            });
        }

        // Deletes a finished file from device storage by its MediaStore content Uri.
        @JavascriptInterface public boolean deleteSaved(String uri) {
            try {
                if (uri == null || !uri.startsWith("content://media/")) return false;
                // Returns true only if at least one row was removed.
                return getContentResolver().delete(Uri.parse(uri), null, null) > 0;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Reports the SDK level, manufacturer and model with a fixed app label.
         */
        @JavascriptInterface public String info() {
            return "Android SDK " + Build.VERSION.SDK_INT + ", " + Build.MANUFACTURER
                    + " " + Build.MODEL + ", app 2.0";
        }
    }
}
