package app.garlara;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start (README): opens MainActivity under Robolectric as the launcher would, or as the share
// sheet would when -Dshare="text" is given, waits for the engine and prints what the WebView loaded.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        String share = System.getProperty("share");
        Intent i = share == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        String url = MainActivityTest.awaitLoad(MainActivityTest.web(a), null);
        System.out.println(url != null ? "WebView loaded " + url : "WebView shows the error page");
    }
}
