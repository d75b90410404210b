/*
 * Plays both sides of WeChat against the app. Bridge calls run on their own thread, as the page's
 * calls would. sentToWeChat waits for the request intent the app starts toward the WeChat package.
 * reply packs a response the way WeChat sends it and delivers it to WXEntryActivity, whose
 * handling lets the blocked bridge call return. Login is checked against the union id the test
 * server gives for the app id and code. Sharing is checked against the reply WeChat sends back.
 */
package h5.by.com.h5android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.by.tangxiantu.R;
import com.by.tangxiantu.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WeChatTest extends AppTestBase {
    private MainActivity.JsBridge bridge;

    private void launchWithWeChat(boolean installed) {
        // The WeChat API is held in a static, so without clearing it a test would reuse an API
        // bound to an earlier, destroyed activity.
        WxUtils.api = null; // built anew on this test's activity
        launch();
        bridge = (MainActivity.JsBridge) shadowOf(systemView()).getJavascriptInterface("h5android");
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.tencent.mm";
            // Registering only the package name is enough for the app to treat WeChat as
            // installed.
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    // 页面在 JS 接口线程上调用，测试在主线程上跑消息循环
    private static FutureTask<String> call(Callable<String> call) {
        // A FutureTask lets the test keep turning the main looper while the bridge call blocks,
        // waiting for WeChat's reply.
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    private static String result(FutureTask<String> task) throws Exception {
        // waitFor turns the main looper while waiting, so the callbacks the call depends on can
        // run. Once the task is done, get returns at once.
        waitFor(task::isDone);
        return task.get();
    }

    // 等到请求发给微信，返回它的内容
    private Bundle sentToWeChat() {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The request must be addressed to the WeChat package.
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    // 微信的回复送到 WXEntryActivity
    private void reply(BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response is packed as WeChat's own message would be: the encoded bundle,
        // WXEntryActivity under the app's package as the target, and content naming the app id.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = args.targetPkgName + ".wxapi.WXEntryActivity";
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=" + Contents.wx_key;
        // This wrapper reports the WeChat package name, so the message goes out as if WeChat had
        // sent it.
        MMessageActV2.send(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // Building WXEntryActivity with this intent runs onCreate, which hands the reply to
        // WxUtils and releases the waiting bridge call.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    @Test
    public void loginReturnsUnionidMadeFromWeChatsCode() throws Exception {
        launchWithWeChat(true);
        FutureTask<String> login = call(bridge::loginwx);
        sentToWeChat();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c1";
        reply(resp);
        // The expected value contains both the app id and the code c1, so both must have reached
        // the token request.
        assertEquals("union_" + Contents.wx_key + "_c1", result(login));

        login = call(bridge::loginwx);
        sentToWeChat();
        // An empty code yields no union id: the call returns null, and a toast asks the user to
        // check the network.
        resp.code = "";
        reply(resp);
        assertNull(result(login));
        assertEquals("请检查网络，重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithoutWeChatToasts() throws Exception {
        launchWithWeChat(false);
        FutureTask<String> login = call(bridge::loginwx);
        assertNull(result(login));
        assertEquals(activity.getString(R.string.wechat_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Runs one share, checks the scene in the request WeChat received, replies with errCode and
     * returns the bridge's result.
     */
    private String share(Callable<String> call, int scene, int errCode) throws Exception {
        FutureTask<String> share = call(call);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // fromBundle decodes the request from the intent extras so its scene can be compared.
        req.fromBundle(sentToWeChat());
        assertEquals(scene, req.scene);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        reply(resp);
        return result(share);
    }

    @Test
    public void shareReturnsWeChatsReply() throws Exception {
        launchWithWeChat(true);
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "share.png"))) {
            // A real 200×200 PNG in the server folder gives wxShare an image to download.
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A missing image fails at once, before anything is sent to WeChat, so this call needs no
        // reply.
        assertEquals("fail", bridge.wxShare("0", server.url("/missing.png")));
        String image = server.url("/share.png?chunked");
        assertEquals("success", share(() -> bridge.wxShare("0", image),
                SendMessageToWX.Req.WXSceneSession, BaseResp.ErrCode.ERR_OK));
        // A share to the timeline that the user cancels reports "fail".
        assertEquals("fail", share(() -> bridge.wxShare("1", image),
                SendMessageToWX.Req.WXSceneTimeline, BaseResp.ErrCode.ERR_USER_CANCEL));
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // wxShareImage takes a Bitmap directly, so no download happens for this share.
        assertEquals("success", share(() -> WxUtils.getInstance().wxShareImage("0", bitmap),
                SendMessageToWX.Req.WXSceneSession, BaseResp.ErrCode.ERR_OK));
    }
}
