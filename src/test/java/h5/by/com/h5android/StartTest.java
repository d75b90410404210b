/*
 * Runs the launched app against the test server. The first test checks that the game page loads
 * with the h5android bridge, and that the loading view stays visible until onPageFinished. The
 * second calls shouldInterceptRequest the way the WebView would and checks where each game
 * resource comes from: the files folder, a bundled asset, or a background download. A downloaded
 * resource is answered with null the first time and served from disk once it is saved. Error pages
 * and paths that climb out of the files folder are never served.
 */
package h5.by.com.h5android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.by.tangxiantu.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startLoadsGamePageBehindLoadingView() {
        launch();
        View loading = activity.findViewById(R.id.loading);
        assertEquals(Contents.GAME_URL, shadowOf(systemView()).getLastLoadedUrl());
        assertTrue(shadowOf(systemView()).getJavascriptInterface("h5android") instanceof MainActivity.JsBridge);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client().onPageFinished(systemView(), Contents.GAME_URL);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void gameResourcesServedFromFilesAssetsOrDownload() throws IOException {
        launch();
        File files = activity.getFilesDir();
        // A file already in the files folder under the URL's path is served first, with its type
        // taken from the extension.
        write(new File(files, "res/local.png"), "local");
        WebResourceResponse local = client().shouldInterceptRequest(systemView(), server.url("/res/local.png"));
        assertEquals("image/png", local.getMimeType());
        assertEquals("local", read(local));

        // This call uses the WebResourceRequest overload. res/asset.txt exists in neither the
        // files folder nor the server folder, so it can only come from the app's assets.
        WebResourceResponse asset = client().shouldInterceptRequest(systemView(), request(server.url("/res/asset.txt")));
        assertEquals("asset\n", read(asset));

        // The file is written only to the server's folder, so the first request must fall through
        // to a download.
        write(new File(folder.getRoot(), "res/remote.json"), "{\"a\":1}");
        String remote = server.url("/res/remote.json");
        // The first request answers null while the download runs. Polling until a response appears
        // shows the file was saved and is now served.
        assertNull(client().shouldInterceptRequest(systemView(), remote));
        waitFor(() -> client().shouldInterceptRequest(systemView(), remote) != null);
        WebResourceResponse downloaded = client().shouldInterceptRequest(systemView(), remote);
        assertEquals("application/json", downloaded.getMimeType());
        assertEquals("{\"a\":1}", read(downloaded));
        // The download is kept under the same relative path inside the files folder.
        assertTrue(new File(files, "res/remote.json").isFile());

        String missing = server.url("/res/missing.png");
        assertNull(client().shouldInterceptRequest(systemView(), missing));
        // Gives the failed download time to end, so the second check cannot pass merely because
        // the download is still running.
        runLooperFor(1000);
        assertNull(client().shouldInterceptRequest(systemView(), missing)); // 404 的错误页不存成资源

        write(new File(files.getParentFile(), "secret.txt"), "secret");
        // The ../.. segments would resolve to a file beside the files folder, and it must not be
        // served even though it exists.
        assertNull(client().shouldInterceptRequest(systemView(), server.url("/res/../../secret.txt")));
    }

    /**
     * Creates the parent folders so nested paths such as res/local.png can be written into an
     * empty folder.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(WebResourceResponse response) throws IOException {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A minimal GET request that carries only the URL, used for the request-based overload of
     * shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
