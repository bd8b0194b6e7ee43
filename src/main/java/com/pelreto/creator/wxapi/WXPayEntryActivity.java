/*
 * Receives the WeChat payment result. The activity makes itself the handler for each incoming
 * intent. On a response it logs the error code and string, broadcasts the code under the package
 * name plus ".weixinpay", then closes. Requests are ignored.
 */
package com.pelreto.creator.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWxPay.Util;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mWxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWxApi = WXAPIFactory.createWXAPI(this, Util.getAppId(getApplicationContext()));
        mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when the activity is reused.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("wxPay",String.valueOf(baseResp.errCode));
        Log.e("wxPay",String.valueOf(baseResp.errStr));
        Intent intent = new Intent();
        intent.putExtra("errCode",baseResp.errCode);
        // Receivers must register for exactly this package-specific action to get the errCode
        // extra.
        intent.setAction(getPackageName() + ".weixinpay");
        sendBroadcast(intent);

        finish();
    }
}
