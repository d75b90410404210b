package h5.by.com.h5android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebResourceResponse;

import com.by.tangxiantu.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start, not a test: serves the folder -Dgame from the stand-in server (the newest
 * release is -Dversion, default the app's own), launches MainActivity, asks its WebView's client
 * for each path of -Dpaths (comma-separated) as the browser would, then finishes the page.
 */
public class StartGame extends AppTestBase {

    @Override
    protected File root() {
        return new File(System.getProperty("game"));
    }

    @Test
    public void start() {
        server.release(System.getProperty("version", Contents.byControlVersion), server.url("/app.apk"));
        launch();
        System.out.println("loaded: " + shadowOf(systemView()).getLastLoadedUrl());
        for (String path : System.getProperty("paths", "").split(",")) {
            if (path.isEmpty()) {
                continue;
            }
            WebResourceResponse response = client().shouldInterceptRequest(systemView(), server.url(path));
            String from = response == null ? "not served, downloading"
                    : new File(activity.getFilesDir(), path).isFile() ? "files folder" : "assets";
            System.out.println(path + ": " + from + (response == null ? "" : " (" + response.getMimeType() + ")"));
        }
        client().onPageFinished(systemView(), Contents.GAME_URL);
        System.out.println("loading view shows: " + (activity.findViewById(R.id.loading).getVisibility() == View.VISIBLE));
        runLooperFor(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
        }
    }
}
