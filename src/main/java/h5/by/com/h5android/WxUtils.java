/*
 * Wraps the WeChat SDK for login and image sharing, turning its asynchronous replies into blocking
 * calls that return a value. loginwx and the share methods post a request, clear their result
 * queue and then wait up to 10 seconds on it. The answer arrives from outside: getUniond swaps an
 * auth code for tokens and feeds the unionid through callBack into loginResultQueue, and
 * wechatCallback feeds share outcomes into shareResultQueue. initWX must run first so that
 * getWXApi has an Activity. The last token set is kept in the public static fields.
 */
package h5.by.com.h5android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.by.tangxiantu.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lxj.okhttpengine.OkHttpEngine;
import com.lxj.okhttpengine.PostParams;
import com.lxj.okhttpengine.callback.OkHttpCallback;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import h5.by.com.h5android.callback.WxLoginCallBack;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WxUtils {
    /**
     * Width and height in pixels of the square thumbnail attached to each shared image.
     */
    private static final int THUMB_SIZE = 120;

    public static IWXAPI api;
    private static WxUtils instance;
    private static Activity act;
    private WxLoginCallBack callBack;
    /**
     * Filled in by a successful getUniond and reset to empty strings when the token exchange
     * fails.
     */
    public static String openid = "";
    public static String unionid = "";
    public static String access_token = "";
    public static String refresh_token = "";
    public static String code = "";

    /**
     * loginResultQueue carries login results, either a unionid or an empty string. shareResultQueue
     * carries share results as "1" or "0".
     */
    private LinkedBlockingQueue<String> loginResultQueue = new LinkedBlockingQueue<String>();
    private LinkedBlockingQueue<String> shareResultQueue = new LinkedBlockingQueue<String>();
    private WxUtils() {
    }

    /**
     * Needs getInstance to have been called, since it writes into the singleton's queue; true
     * becomes "1" and false becomes "0".
     */
    public static void setWxshareResult(boolean result) {
        try {
            instance.shareResultQueue.put(result?"1":"0");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public static void setWxLoginResult(String result) {
        try {
            instance.loginResultQueue.put(result);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazy singleton with no locking, so the first call should come from one thread.
     */
    public static WxUtils getInstance() {
        if (instance==null) {
            instance = new WxUtils();
        }
        return instance;
    }

    public void initWX(Activity activity){
        this.act = activity;
    }

    /**
     * Creates the API only once an Activity is set and the app key is non-empty, then registers
     * the key on every call. Returns null until initWX has run.
     */
    public static IWXAPI getWXApi(){
        if (api==null && act!=null && !Contents.wx_key.equals("") && Contents.wx_sec!=null) {
            api = WXAPIFactory.createWXAPI(act, Contents.wx_key, false);
        }
        if (api!=null) {
            api.registerApp(Contents.wx_key);
        }
        return api;
    }

    public static boolean sendReq(BaseReq req){
        IWXAPI iwxapi = getWXApi();
        if (iwxapi==null){
            return false;
        }
        return iwxapi.sendReq(req);
    }

    public static boolean isWXAppInstalled(){
        IWXAPI iwxapi = getWXApi();
        if (iwxapi==null){
            return false;
        }
        return iwxapi.isWXAppInstalled();
    }

    /**
     * Blocks the calling thread for up to 10 seconds, so it must not run on the UI thread. It
     * returns the unionid, or null on timeout, which also happens when the token exchange fails or
     * the response lacks a unionid.
     */
    public String loginwx(){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isWXAppInstalled()) {
                    doWxLogin();
                } else {
                    Toast.makeText(act, R.string.wechat_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Clears the queue and installs callBack before waiting, so a stale result is discarded
        // and getUniond has a callback to report to.
        loginResultQueue.clear();
        callBack = new WxLoginCallBack() {
            @Override
            public void loginCallBack(String unionid) {
                if (unionid!=null)
                    setWxLoginResult(unionid);
                else
                    setWxLoginResult("");
            }
        };
        String unionid = null;
        try {
            unionid = loginResultQueue.poll(10, TimeUnit.SECONDS);
        }catch (Exception e){
        }

        return unionid;
    }

    public static void doWxLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo";
        sendReq(req);
    }

    /**
     * Posts the auth code to the token endpoint. Only a response containing unionid reaches
     * callBack; any other response or a network failure clears the stored tokens and shows a
     * toast.
     */
    public void getUniond(final String code){

        PostParams params = new PostParams();
        //调用.添加请求参数的方法，传入的参数需要是字符串类型
        params.add("appid",Contents.wx_key)
                .add("secret",Contents.wx_sec)
                .add("code",code)
                .add("grant_type","authorization_code");
        OkHttpEngine.create().post(Contents.WX_ACCESS_TOKEN, params, new OkHttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JsonParser parser = new JsonParser();   //创建JSON解析器
                JsonObject object = (JsonObject) parser.parse(result);  //创建JsonObject对象
                if (object.has("unionid")) {
                    final String openid = object.get("openid").getAsString();
                    final String access_token = object.get("access_token").getAsString();
                    final String unionid = object.get("unionid").getAsString();
                    final String refresh_token = object.get("refresh_token").getAsString();
                    WxUtils.openid = openid;
                    WxUtils.access_token = access_token;
                    WxUtils.unionid = unionid;
                    WxUtils.refresh_token = refresh_token;
                    // Wakes the thread waiting in loginwx by queuing the unionid.
                    callBack.loginCallBack(unionid);
                } else {
                    WxUtils.openid = "";
                    WxUtils.access_token = "";
                    WxUtils.unionid = "";
                    WxUtils.refresh_token = "";
                    Toast.makeText(act, "请检查网络，重新登录", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail(IOException e) {
                WxUtils.openid = "";
                WxUtils.access_token = "";
                WxUtils.unionid = "";
                WxUtils.refresh_token = "";
                Toast.makeText(act, "请检查网络，重新登录", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Downloads imgUrl on the calling thread, then shares it and waits up to 10 seconds for
     * wechatCallback. It returns "fail" if the image cannot be loaded or no result arrives in
     * time.
     */
    public String wxShare(final String location, String imgUrl) {

        final IWXAPI wxapi = getWXApi();

        Bitmap bitmap = getBitmap(imgUrl);
        if (bitmap == null) {
            return "fail";
        }
        WXImageObject imgObj = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        //设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        // The full bitmap is recycled only after the thumbnail has been scaled from it; the image
        // object built from it has already been created.
        bitmap.recycle();
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // A location of "0" sends to a chat session; any other value, including null, posts to the
        // timeline.
        req.scene = "0".equals(location)?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
        shareResultQueue.clear();
        String result = null;
        wxapi.sendReq(req);

        try {
            result = shareResultQueue.poll(10, TimeUnit.SECONDS);
        }catch (Exception e){
        }
        return (result=="1")?"success":"fail";
    }

    /**
     * Same flow as wxShare, but the caller supplies the bitmap, which is recycled here. In this
     * method the queue is cleared after the request has been sent.
     */
    public String wxShareImage(final String location, Bitmap bitmap) {

        final IWXAPI wxapi = getWXApi();

        WXImageObject imgObj = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        //设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        bitmap.recycle();
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = "0".equals(location)?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
        wxapi.sendReq(req);
        String result = null;
        shareResultQueue.clear();
        try {
            result = shareResultQueue.poll(10, TimeUnit.SECONDS);
        }catch (Exception e){
        }

        return (result=="1")?"success":"fail";
    }

    private String buildTransaction(final String type) {
        // Makes a unique-ish id from the type and the current time in milliseconds, for example
        // "img" followed by the millisecond count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()):(type + System.currentTimeMillis());
    }

    /**
     * Returns null for a null path, for any exception during the connection or the read, or when
     * BitmapFactory cannot decode the stream.
     */
    public Bitmap getBitmap(String path) {
        try {
            if (path!=null) {
                URL url = new URL(path);
                URLConnection conn = url.openConnection();
                conn.connect();
                try (InputStream is = conn.getInputStream();
                     BufferedInputStream bis = new BufferedInputStream(is)) {
                    return BitmapFactory.decodeStream(bis);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any error code other than ERR_OK, including a cancel, counts as a failed share.
     */
    public void wechatCallback(BaseResp resp){
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            setWxshareResult(true);
        } else {
            setWxshareResult(false);
        }
    }


}
