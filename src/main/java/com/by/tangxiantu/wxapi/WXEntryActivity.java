/*
 * Receives WeChat's replies: WeChat starts this activity with an intent, which the shared API from
 * WxUtils decodes and passes back to onResp. A login reply hands its code to WxUtils only when it
 * succeeded. Every other reply type goes to wechatCallback, whatever its result.
 */
package com.by.tangxiantu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import h5.by.com.h5android.WxUtils;

/**
 * 微信登录和分享的结果由微信启动本页面送回。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxUtils.getWXApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent sees this reply rather than the one
        // that first created the activity.
        setIntent(intent);
        WxUtils.getWXApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WxUtils.getInstance().getUniond(((SendAuth.Resp) resp).code);
            }
        } else {
            WxUtils.getInstance().wechatCallback(resp);
        }
        // The activity sets no content of its own, so finishing after each reply returns the user
        // to the game.
        finish();
    }
}
