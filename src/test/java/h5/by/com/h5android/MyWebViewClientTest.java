/*
 * Checks MyWebViewClient's URL handling directly on a plain activity: which links it hands to
 * other apps, which it leaves to the WebView, and that a certificate error cancels the load.
 * assertOpens requires the client both to claim the URL and to start an ACTION_VIEW intent
 * carrying exactly that URL.
 */
package h5.by.com.h5android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewClientTest {
    private Activity activity;
    private WebView webView;
    private MyWebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        // No loading view is given, because these tests never reach onPageFinished.
        client = new MyWebViewClient(activity, null);
    }

    private void assertOpens(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        // getNextStartedActivity also removes the intent, so each assertOpens consumes exactly one
        // started activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void specialLinksOpenTheirAppOnlyWhenInstalled() {
        ShadowActivity shadow = shadowOf(activity);
        String pay = "weixin://wap/pay?prepayid=1";
        String alipay = "alipays://platformapi/startapp?appId=1";
        // tel links open even with no other app installed. The WeChat pay and Alipay links below
        // are refused and start nothing until their apps are present.
        assertOpens("tel:10086");
        assertFalse(client.shouldOverrideUrlLoading(webView, pay));
        assertFalse(client.shouldOverrideUrlLoading(webView, alipay));
        assertNull(shadow.getNextStartedActivity());

        // Registering just these two package names in the shadow package manager is what turns the
        // same pay links into opened intents.
        for (String name : new String[]{"com.tencent.mm", "com.eg.android.AlipayGphone"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        assertOpens(pay);
        assertOpens(alipay);
        // An ordinary https page is left to the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://game.example.com/next.html"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void certificateErrorCancelsTheLoad() {
        // An array holds the result so the anonymous handler can write to it; it stays null if
        // neither method is called.
        final String[] called = {null};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                called[0] = "proceed";
            }

            @Override
            public void cancel() {
                called[0] = "cancel";
            }
        }, null);
        assertEquals("cancel", called[0]);
    }
}
