/*
 * Drives MainActivity under Robolectric and provides the helpers that DownloadServiceTest and
 * Start reuse: web() finds the WebView, awaitLoad() waits for a load and get() fetches a page. The
 * tests cover the engine's home URL, the links that shared text passes in, the error page, which
 * URLs stay in the WebView, back handling and each bridge method. Engine.port, Engine.token and
 * Engine.failed are static and shared across tests in the same JVM, so a test that changes them
 * must restore them.
 */
package app.garlara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView web(MainActivity a) {
        // Depends on the WebView being the first child of the activity's content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    // Waits until the start-engine thread has had the WebView load something other than before.
    static String awaitLoad(WebView w, String before) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            // Robolectric's paused main looper runs posted work only when idled, and the WebView
            // load is posted there.
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(w).getLastLoadedUrl();
            // A loadData call counts as a load and returns the last URL, which may be null; a
            // loaded URL counts only if it differs from before.
            if (shadowOf(w).getLastLoadData() != null || (url != null && !url.equals(before))) return url;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing loaded");
    }

    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        // Requires this exact content type, charset included, not just a 200 status.
        assertEquals("text/html; charset=utf-8", c.getContentType());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    private static boolean cancels(WebView w, String url) {
        WebViewClient client = shadowOf(w).getWebViewClient();
        // The proxy answers every method call with the parsed Uri, which suits the getUrl call the
        // client makes; a true result means the WebView load was cancelled.
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
        return client.shouldOverrideUrlLoading(w, r);
    }

    @Test public void launchLoadsTheEnginePageAndSharedLinksGoToItsLinkField() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView w = web(c.get());
        String home = awaitLoad(w, null);
        // The home page is the engine's loopback port, followed by the token as the first path
        // segment.
        assertEquals("http://127.0.0.1:" + Engine.port + "/" + Engine.token + "/", home);
        assertTrue(get(home).contains("<html"));

        String link = "https://www.facebook.com/watch/?v=12&x=1";
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "شوف الفيديو ده " + link + " حلو"));
        String shared = awaitLoad(w, home);
        // The link is taken out of the surrounding words and encoded, so "?v=12&x=1" stays inside
        // the u parameter and is not split at "&".
        assertEquals(home + "?u=" + Uri.encode(link), shared);
        assertTrue(get(shared).contains("<html"));
    }

    @Test public void anEngineThatCannotStartShowsTheErrorPage() throws Exception {
        int port = Engine.port;
        // Port 0 together with failed makes the activity treat the engine as unable to start; the
        // finally block restores both for the other tests.
        Engine.port = 0;
        Engine.failed = true;
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            awaitLoad(web(a), null);
            // The error page arrives through loadData, not as a URL.
            assertTrue(shadowOf(web(a)).getLastLoadData().data.contains("تعذر تشغيل التطبيق"));
        } finally {
            Engine.port = port;
            Engine.failed = false;
        }
    }

    @Test public void onlyTheEnginesOwnPagesStayInTheWebViewAndBackLeavesAtTheFirst() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = web(a);
        String home = awaitLoad(w, null);
        // Only a URL with the engine's port and token prefix stays in the WebView; another path,
        // another port or an outside site is cancelled.
        assertFalse(cancels(w, home + "?u=x"));
        assertTrue(cancels(w, "http://127.0.0.1:" + Engine.port + "/other/"));
        assertTrue(cancels(w, "http://127.0.0.1:" + (Engine.port + 1) + "/" + Engine.token + "/"));
        assertTrue(cancels(w, "https://www.facebook.com/"));

        // Back goes back one page while there is history, and finishes the activity once there is
        // none.
        shadowOf(w).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(w).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void bridgeActions() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = web(a);
        awaitLoad(w, null);
        MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(w).getJavascriptInterface("Android");
        ShadowActivity sa = shadowOf(a);

        // An unset preference reads as "", not null.
        assertEquals("", b.getPref("kind"));
        b.setPref("kind", "audio");
        assertEquals("audio", b.getPref("kind"));

        b.keepAlive();
        ShadowActivity.PermissionsRequest asked = sa.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertEquals(DownloadService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        b.keepAlive();
        // The second keepAlive asks for the permission no more, so the last request is the same
        // object, yet it starts the service again.
        assertSame(asked, sa.getLastRequestedPermission());
        assertNotNull(sa.getNextStartedService());

        String uri = "content://media/external/audio/media/4";
        b.play(uri, "audio/mp4");
        Intent play = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse(uri), play.getData());
        assertEquals("audio/mp4", play.getType());

        b.shareFile(uri, "video/mp4");
        // The started activity carries the SEND intent in EXTRA_INTENT, as a chooser does.
        Intent send = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.parse(uri), send.getParcelableExtra(Intent.EXTRA_STREAM));

        b.shareApp("https://example.org/garlara");
        assertTrue(sa.getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://example.org/garlara"));
        b.openWhatsApp();
        assertEquals("wa.me", sa.getNextStartedActivity().getData().getHost());
        b.batterySettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, sa.getNextStartedActivity().getAction());

        // A URI from the downloads provider and a null URI are both refused without any delete
        // reaching the resolver.
        assertFalse(b.deleteSaved("content://downloads/public_downloads/3"));
        assertFalse(b.deleteSaved(null));
        assertTrue(shadowOf(a.getContentResolver()).getDeletedUris().isEmpty());
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DISPLAY_NAME, "a.mp4");
        // A row inserted into MediaStore's video collection is deleted and reported as true.
        assertTrue(b.deleteSaved(a.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v).toString()));
        // Robolectric runs this test at SDK 35, which info() reports first.
        assertTrue(b.info().startsWith("Android SDK 35, "));
    }
}
