/*
 * Starts the game. onCreate sets up WeChat, starts X5 initialisation and asks UpdateAppManager for
 * the newest version, whose reply comes back to checkResult. A worker thread waits for the X5
 * result, then the WebView is built on the UI thread. The WebView is given MyWebViewClient with
 * the loading view, is exposed to the page through JsBridge, and is pointed at GAME_URL. The back
 * key goes through an exit confirmation instead of closing at once.
 */
package h5.by.com.h5android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.by.tangxiantu.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import h5.by.com.h5android.callback.UpdateCallBack;

/**
 * 启动页：初始化 X5，创建 WebView 加载游戏页面，注册 JS 接口，检查更新。
 */
public class MainActivity extends Activity implements UpdateCallBack {
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadingView = findViewById(R.id.loading);
        // WeChat is set up before the WebView can exist, so a loginwx or wxShare call from the
        // page can never come before initWX.
        WxUtils.getInstance().initWX(this);

        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean result) {
                // The result is stored in X5ServiceInit, where the worker thread below reads it
                // through getState.
                X5ServiceInit.x5ServiceInit.putState(result);
            }
        });
        // X5 的结果在主线程回调，所以在子线程等待，再回到主线程创建 WebView
        new Thread(new Runnable() {
            @Override
            public void run() {
                X5ServiceInit.x5ServiceInit.getState();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initWebView();
                    }
                });
            }
        }).start();

        // The check runs alongside the WebView setup, and this activity serves as both its context
        // and the callback that receives checkResult.
        UpdateAppManager.getInstance().checkUpdate(Contents.UPDATE_URL, this, this);
    }

    private void initWebView() {
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient(this, loadingView));
        // StartTest looks the bridge up by this name, and the page reaches it as window.h5android,
        // so renaming it breaks every call from the game.
        webView.addJavascriptInterface(new JsBridge(), "h5android");
        ((ViewGroup) findViewById(R.id.web_container)).addView(webView);
        webView.loadUrl(Contents.GAME_URL);
    }

    @Override
    public void checkResult(String result) {
        // Expects a JSON object with string fields version and url. A reply that is not an object
        // fails the cast, and a missing field throws on the line that reads it.
        JsonObject object = (JsonObject) new JsonParser().parse(result);
        String version = object.get("version").getAsString();
        UpdateAppManager manager = UpdateAppManager.getInstance();
        // Both sides must parse as integers. UpdateTest shows that a server version 1.0.1 against
        // the app's 1.0.0 brings up the dialog, while an equal version does not.
        if (Integer.parseInt(manager.getSplitVersion(version)) > Integer.parseInt(UpdateAppManager.getAppVersionCode(this))) {
            manager.showNoticeDialog(this, object.get("url").getAsString());
        }
    }

    @Override
    public void onBackPressed() {
        UpdateAppManager.getInstance().exitGame(this, "确定要退出游戏吗？");
    }

    /**
     * 页面通过 window.h5android 调用，运行在 JS 接口自己的线程上。
     */
    public class JsBridge {
        /**
         * The call blocks the page's JS interface thread until WxUtils returns. WeChatTest expects
         * the union id, or null when WeChat is missing or the code is empty.
         */
        @JavascriptInterface
        public String loginwx() {
            return WxUtils.getInstance().loginwx();
        }

        /**
         * In WeChatTest, location "0" shares to a chat and "1" to the timeline. The return value
         * is "success" or "fail".
         */
        @JavascriptInterface
        public String wxShare(String location, String imgUrl) {
            return WxUtils.getInstance().wxShare(location, imgUrl);
        }
    }
}
