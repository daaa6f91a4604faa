/*
 * Runs a download end to end against a local HTTP server that this test starts on a free loopback
 * port. Requests go through Engine.http to its /api routes, and each test polls /api/state until
 * an item reaches the expected status. The shared latch holds /clip.mp4 halfway, so the test can
 * check progress and notifications while that download is stalled. The activity is built only so
 * its "Android" bridge can start DownloadService, which Robolectric does not run by itself and
 * which the test therefore creates from the recorded intent.
 */
package app.garlara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Shared between the server's handler threads and the test; counted down in the first test
     * once progress is checked, and again in stop() so a handler blocked on it can finish.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private HttpServer site;
    private MainActivity.Bridge bridge;

    // The test's own site: /gone.mp4 whole; /clip.mp4 half, then the rest once the test says so.
    @Before public void start() throws Exception {
        byte[] bytes = new byte[200_000];
        // Port 0 lets the system pick a free port, which site() reads back.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor the server handles requests on one thread, so a /clip.mp4 handler
        // waiting on the latch would hold up every other request.
        site.setExecutor(Executors.newCachedThreadPool());
        site.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "video/mp4");
            // Declares the full 200,000 bytes as the length while the first write sends only
            // 100,000, so the client sees an incomplete body until the latch opens.
            x.sendResponseHeaders(200, bytes.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(bytes, 0, bytes.length / 2);
                o.flush();
                if (x.getRequestURI().getPath().equals("/clip.mp4")) rest.await();
                o.write(bytes, bytes.length / 2, bytes.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the response then ends short of its declared
                // length.
                Thread.currentThread().interrupt();
            }
        });
        site.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the engine page so the JavaScript interface is in place before it is read.
        MainActivityTest.awaitLoad(MainActivityTest.web(a), null);
        bridge = (MainActivity.Bridge) shadowOf(MainActivityTest.web(a)).getJavascriptInterface("Android");
    }

    @After public void stop() {
        // Releases any handler still waiting before stop(0), which does not wait for open
        // exchanges.
        rest.countDown();
        site.stop(0);
    }

    private String site(String path) {
        return "http://127.0.0.1:" + site.getAddress().getPort() + path;
    }

    /**
     * Posts {url, kind} and returns the id that the engine assigns to the new item.
     */
    private static String download(String url, String kind) throws Exception {
        return new JSONObject(Engine.http("POST", "/api/download",
                new JSONObject().put("url", url).put("kind", kind).toString())).getString("id");
    }

    /**
     * Returns null when no item has this id, and wraps checked exceptions so that lambdas passed
     * as a BooleanSupplier can call it.
     */
    private static JSONObject item(String id) {
        try {
            JSONArray items = new JSONObject(Engine.http("GET", "/api/state", null)).getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
                if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls every 50 ms, up to 600 times, for about 30 seconds in all.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    private static String status(String id) {
        JSONObject item = item(id);
        return item == null ? "gone" : item.optString("status");
    }

    /**
     * Joins each notification's title and text as "title | text" so tests can compare whole
     * strings.
     */
    private static List<String> notices() {
        List<String> all = new ArrayList<>();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications())
            all.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return all;
    }

    @Test public void aDownloadShowsProgressThenIsSavedAndAFileThatWillNotSaveIsGivenUp() throws Exception {
        String gone = download(site("/gone.mp4"), "audio");
        // "unsaved" marks a download that is finished but not yet saved.
        await("gone.mp4 downloaded", () -> status(gone).equals("unsaved"));
        // Deletes the downloaded file, named by the item's "file" field, from Engine.outDir so
        // that later attempts to save it fail.
        assertTrue(new File(Engine.outDir, new File(item(gone).getString("file")).getName()).delete());

        String clip = download(site("/clip.mp4"), "video");
        // The server stops after half the body, so the item stays "active" with a percent above
        // zero.
        await("part of clip.mp4", () -> item(clip).optDouble("percent") > 0);
        assertEquals("active", status(clip));
        // Read while the download is stalled, so the notification must show this same figure.
        int percent = (int) item(clip).getDouble("percent");

        bridge.keepAlive();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records the started intent, so the test builds the service from it and
        // delivers startCommand itself.
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
        await("progress notification", () -> notices().contains("نَزِّل | جاري التحميل " + percent + "% (1)"));
        rest.countDown();

        await("clip saved", () -> status(clip).equals("saved"));
        assertTrue(item(clip).getString("uri").startsWith("content://media/external/video/"));
        // SaveTrackerTest shows that a file is given up on its third recorded failure.
        await("gone given up", () -> status(gone).equals("savefail"));
        assertTrue(notices().contains("تم الحفظ في الملفات | clip"));
        assertTrue(notices().contains("تعذر الحفظ في الملفات | gone"));
        // With no downloads left, the service stops itself; SaveTrackerTest shows this takes eight
        // idle polls in a row.
        await("idle stop", () -> shadowOf(service).isStoppedBySelf());

        Engine.http("POST", "/api/remove", new JSONObject().put("id", clip).toString());
        assertEquals("gone", status(clip));
    }

    @Test public void theEngineAnswersOnlyUnderItsTokenAndMarksAFailedDownload() throws Exception {
        // Requests the port without the token path prefix, which must get 404.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Engine.port + "/api/ping").openConnection();
        assertEquals(404, c.getResponseCode());
        try {
            // For an unknown id, Engine.http throws with the message "http 404".
            Engine.http("POST", "/api/saved", new JSONObject().put("id", "nothing").put("uri", "x").toString());
            fail("an unknown id was accepted");
        } catch (RuntimeException e) {
            assertEquals("http 404", e.getMessage());
        }
        // Nothing normally listens on loopback port 1, so the connection fails and the item ends
        // as "error".
        String id = download("http://127.0.0.1:1/none.mp4", "video");
        await("download error", () -> status(id).equals("error"));
    }
}
