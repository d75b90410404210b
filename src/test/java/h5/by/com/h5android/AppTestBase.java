/*
 * Shared setup for the Robolectric app tests. Before each test a StubServer serves a temporary
 * folder, and Contents is repointed at it so the app's pages, update check and token request all
 * reach that server. launch builds MainActivity and turns the main looper until the WebView is
 * attached. systemView and client then reach the Android WebView inside the X5 view and the client
 * it was given. waitFor is the polling loop that every asynchronous check uses.
 */
package h5.by.com.h5android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.by.tangxiantu.R;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Starts the stand-in server on a temporary folder, points Contents at it and launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected StubServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws IOException {
        server = new StubServer(root());
        // Announcing the installed version means checkResult finds nothing newer, so no update
        // dialog appears unless a test releases a higher version.
        server.release(Contents.byControlVersion, server.url("/app.apk"));
        Contents.GAME_URL = server.url("/index.html");
        Contents.UPDATE_URL = server.url("/update");
        Contents.WX_ACCESS_TOKEN = server.url(StubServer.TOKEN_PATH);
    }

    /**
     * Subclasses override this to serve another folder; StartGame uses it to serve the folder
     * named by -Dgame.
     */
    protected File root() {
        return folder.getRoot();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // initWebView runs only after the X5 wait thread posts back to the UI thread, so launch
        // must turn the looper until the view is in the container.
        waitFor(() -> container().getChildCount() > 0);
    }

    private ViewGroup container() {
        return activity.findViewById(R.id.web_container);
    }

    protected android.webkit.WebView systemView() {
        // getView returns the platform WebView inside the X5 view, and that view's shadow records
        // loaded URLs and JS interfaces.
        return (android.webkit.WebView) ((WebView) container().getChildAt(0)).getView();
    }

    protected WebViewClient client() {
        return shadowOf(systemView()).getWebViewClient();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time. */
    protected static void runLooperFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls a time condition so the looper keeps turning for the whole period instead of the
        // thread just sleeping, which lets posted callbacks run.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds, at most 15 seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that never holds fails
            // after about 15 seconds. The 20 ms sleep gives background threads time to work
            // between idles.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
