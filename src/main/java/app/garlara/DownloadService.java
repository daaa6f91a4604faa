/*
 * A foreground service that runs one background thread which polls the local engine's HTTP state
 * about once a second and shows the average percent of active downloads in an ongoing progress
 * notification. Each unsaved item the engine reports is copied into the shared audio or video
 * collection through MediaStore. The outcome is posted back to the engine as saved or, after
 * repeated failures, as a save failure, and a separate dismissible notification is shown either
 * way. A SaveTracker decides which items still get attempts and when the loop has been idle long
 * enough to stop. Start commands and the loop's final teardown lock the same service monitor, so a
 * restart and a shutdown cannot interleave.
 */
package app.garlara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadService extends Service {
    private static final String CH = "nazzil_dl";
    /**
     * Set by onStartCommand when it launches the loop. It is cleared by onDestroy, to ask the loop
     * to finish, and by the loop's finally block. It is volatile so the worker thread sees
     * onDestroy's write.
     */
    private volatile boolean running = false;
    private PowerManager.WakeLock wl;
    /**
     * Completion notifications use ids starting at 100 and increasing per post, so each finished
     * item gets its own entry and never replaces the progress notification with id 1.
     */
    private int doneId = 100;
    private int lastStartId;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * A negative pct with indeterminate false shows no bar, and indeterminate true shows a
     * spinning bar. Otherwise the bar shows pct out of 100.
     */
    private Notification build(String text, int pct, boolean indeterminate) {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CH)
                .setContentTitle("نَزِّل").setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(pi).setOngoing(true).setOnlyAlertOnce(true);
        if (pct >= 0 || indeterminate)
            b.setProgress(100, Math.max(pct, 0), indeterminate);
        return b.build();
    }

    /**
     * Every start command calls startForeground promptly, as a service launched with
     * startForegroundService must. Only a call made while no loop is running takes the wake lock
     * and spawns the worker.
     */
    @Override public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Remembered so the loop's stopSelf(lastStartId) stops the service only if no later start
        // command has arrived.
        lastStartId = startId;
        NotificationChannel ch = new NotificationChannel(CH, "التحميلات",
                NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
        startForeground(1, build("جاري التجهيز...", 0, true), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

        if (!running) {
            running = true;
            wl = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nazzil:dl");
            // The partial wake lock expires by itself after 2 h (2*60*60*1000 = 7,200,000 ms),
            // even if the loop never releases it.
            wl.acquire(2 * 60 * 60 * 1000L); // safety cap: 2h
            new Thread(this::loop, "dl-loop").start();
        }
        return START_NOT_STICKY;
    }

    // One single sequential loop: polls the engine, updates the progress
    // notification, saves finished files via MediaStore, then stops itself when idle.
    private void loop() {
        SaveTracker tr = new SaveTracker();
        try {
            // If the engine cannot be started the loop returns at once, and the finally block
            // still tears the service down.
            if (!Engine.ensureStarted(this)) return;
            while (running) {
                JSONObject st;
                try {
                    st = new JSONObject(Engine.http("GET", "/api/state", null));
                } catch (Exception e) {
                    // State poll failed: count it towards the idle limit and keep going.
                    Thread.sleep(1500);
                    if (!tr.tickError()) break;
                    continue;
                }
                // The state JSON must hold both arrays. A missing key throws, which ends the loop
                // through the outer catch.
                JSONArray act = st.getJSONArray("active");
                JSONArray uns = st.getJSONArray("unsaved");

                if (act.length() > 0) {
                    double sum = 0;
                    for (int i = 0; i < act.length(); i++)
                        sum += act.getJSONObject(i).getDouble("percent");
                    // Integer average of per-job percent. For example, jobs at 40.0 and 75.0 give
                    // 115/2 = 57.5, which is truncated to 57.
                    int pct = (int) (sum / act.length());
                    notify(1, build("جاري التحميل " + pct + "% (" + act.length() + ")", pct, false));
                }

                // Save finished files to shared media storage.
                for (int i = 0; i < uns.length(); i++) {
                    JSONObject h = uns.getJSONObject(i);
                    String id = h.getString("id");
                    // Items that already failed MAX_TRIES times are skipped here.
                    if (!tr.shouldTry(id)) continue;
                    notify(1, build("جاري الحفظ في الملفات...", -1, true));
                    // Only the last path segment of the engine's file value is used, resolved
                    // under Engine.outDir.
                    String uri = saveToMediaStore(new File(Engine.outDir, new File(h.getString("file")).getName()),
                            h.getString("kind"));
                    if (uri != null) {
                        // The engine gets the content Uri only after the MediaStore entry is fully
                        // written and published.
                        Engine.http("POST", "/api/saved", new JSONObject()
                                .put("id", id).put("uri", uri).toString());
                        tr.recordSuccess(id);
                        postDone("تم الحفظ في الملفات", h.optString("title"));
                    } else if (tr.recordFailure(id)) {
                        // Errors while reporting the failure are swallowed, so this call cannot
                        // end the loop.
                        try { Engine.http("POST", "/api/savefail", new JSONObject().put("id", id).toString()); }
                        catch (Exception ignored) {}
                        postDone("تعذر الحفظ في الملفات", h.optString("title"));
                    }
                }

                // Idle check: nothing running and no unsaved item still worth retrying.
                boolean pending = act.length() > 0;
                // An unsaved item counts as pending only while it still has attempts left, so
                // items that used up their tries do not keep the service running.
                for (int i = 0; i < uns.length(); i++)
                    if (tr.shouldTry(uns.getJSONObject(i).getString("id"))) pending = true;
                // tick resets the idle counter whenever anything is active or pending. After 8
                // consecutive idle polls it returns false, roughly eight seconds after the last
                // work.
                if (!tr.tick(act.length() > 0, pending)) break;

                Thread.sleep(1000);
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs on every exit: engine start failure, idle stop, errors, or onDestroy clearing
            // running. It holds the same lock as onStartCommand, and stopSelf(lastStartId) leaves
            // the service running when a newer start command has come.
            synchronized (this) {
                running = false;
                // The wake lock may already have timed out, hence the isHeld check before release.
                if (wl != null && wl.isHeld()) wl.release();
                stopForeground(true);
                stopSelf(lastStartId);
            }
        }
    }

    private void notify(int id, Notification n) {
        // Any exception from posting is swallowed so the poll loop keeps running.
        try { getSystemService(NotificationManager.class).notify(id, n); } catch (Exception ignored) {}
    }

    private void postDone(String text, String title) {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CH)
                .setContentTitle(text).setContentText(title)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(pi).setAutoCancel(true);
        // The post-increment gives every completion message a fresh id.
        notify(doneId++, b.build());
    }

    // Copies a finished file into the public media folder; returns the content
    // Uri on success, or null on failure (removing any partly written entry).
    private String saveToMediaStore(File src, String kind) {
        // Returns null before touching MediaStore when the source is missing or is not a regular
        // file.
        if (!src.isFile()) return null;
        // Any kind other than exactly "audio" is stored as video.
        boolean audio = "audio".equals(kind);
        ContentResolver r = getContentResolver();
        Uri u = null;
        try {
            ContentValues v = new ContentValues();
            Uri coll; String mime;
            if (audio) {
                coll = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                mime = "audio/mp4";
                v.put(MediaStore.Audio.Media.DISPLAY_NAME, src.getName());
                v.put(MediaStore.Audio.Media.MIME_TYPE, mime);
                v.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/Nazzil");
                // IS_PENDING 1 hides the new entry from other apps until the copy completes and
                // the flag is cleared below.
                v.put(MediaStore.Audio.Media.IS_PENDING, 1);
            } else {
                coll = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                mime = "video/mp4";
                v.put(MediaStore.Video.Media.DISPLAY_NAME, src.getName());
                v.put(MediaStore.Video.Media.MIME_TYPE, mime);
                v.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Nazzil");
                v.put(MediaStore.Video.Media.IS_PENDING, 1);
            }
            u = r.insert(coll, v);
            if (u == null) return null;
            long total = 0;
            try (FileInputStream in = new FileInputStream(src);
                 OutputStream o = r.openOutputStream(u)) {
                if (o == null) throw new RuntimeException("no stream");
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) { o.write(buf, 0, n); total += n; }
                o.flush();
            }
            // The bytes written must equal the source length. Otherwise the catch deletes the
            // entry and returns null.
            if (total != src.length()) throw new RuntimeException("size mismatch");
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            r.update(u, done, null, null);
            return u.toString();
        } catch (Exception e) {
            // After a failed insert-and-copy, the partly written entry is deleted so no empty or
            // truncated file stays listed.
            if (u != null) try { r.delete(u, null, null); } catch (Exception ignored) {}
            return null;
        }
    }

    /**
     * Clearing running makes the loop exit after its current poll or sleep. Its finally block then
     * releases the wake lock and stops foreground.
     */
    @Override public void onDestroy() { running = false; super.onDestroy(); }
}
