package com.pelreto.creator.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @Test
    public void relaysWeChatsPayResults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Plays WeChat, sending "the user cancelled".
        PayResp resp = new PayResp();
        resp.errCode = -2;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.targetPkgName = app.getPackageName();
        args.targetClassName = args.targetPkgName + ".wxapi.WXPayEntryActivity";
        MMessageActV2.send(app, args);
        Intent unsigned = shadowOf(app).getNextStartedActivity();
        Intent signed = new Intent(unsigned).putExtra("wx_token_key", "com.tencent.mm.openapi.token");

        String name = app.getPackageManager().resolveActivity(signed, 0).activityInfo.name;
        var controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), signed).create();
        assertTrue(controller.get().isFinishing());
        // Without WeChat's token the SDK hands nothing on.
        controller.newIntent(unsigned).newIntent(signed);
        var sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("com.pelreto.creator.weixinpay", sent.get(1).getAction());
        assertEquals(-2, sent.get(1).getIntExtra("errCode", 0));
    }
}
