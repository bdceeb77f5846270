/*
 * Builds the intent WeChat would send to WXEntryActivity using the SDK's own MMessageActV2
 * channel, starts the activity on it and checks the outcome. An OK response with a code logs in
 * through the server, caches the account and opens MainActivity. A cancelled response opens
 * LoginActivity and caches nothing.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 5: WeChat answers a login request by opening the app's wxapi.WXEntryActivity. */
public class WxLoginTest extends AppTestBase {

    @Test
    public void anAuthCodeLogsInThroughTheServerAndOpensTheMainScreen() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The server derives the account from the code with a "wx_" prefix: AUTH42 becomes
        // wx_AUTH42.
        resp.code = "AUTH42";
        WXEntryActivity entry = start(WXEntryActivity.class, fromWeChat(resp));

        // Login runs asynchronously; a non-empty cached login shows that the server has answered.
        waitFor(() -> !new Cache(entry).get("loginInfo", "").equals(""));
        JSONObject user = new JSONObject(new Cache(entry).get("loginInfo", ""));
        assertEquals("wx_AUTH42", user.getString("account"));
        assertEquals(MainActivity.class.getName(), nextStarted(entry).getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aCancelledLoginGoesBackToTheLoginScreen() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXEntryActivity entry = start(WXEntryActivity.class, fromWeChat(resp));

        // peekNextStartedActivity leaves the intent queued, so nextStarted can still read it.
        waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted(entry).getComponent().getClassName());
        assertNull(new Cache(entry).get("loginInfo", null));
    }

    /**
     * The intent WeChat sends back: the SDK's own message channel builds it from WeChat's package,
     * and WeChat marks it with the SDK's token key, as handleIntent checks.
     */
    private Intent fromWeChat(BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        // The wrapper reports WeChat's package name, so the SDK builds the intent as if WeChat
        // sent it.
        ContextWrapper weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The content names this app's WeChat app id, taken from MainActivity.wxAppid.
        args.content = "weixin://sendresp?appid=" + MainActivity.wxAppid;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // send starts the activity on the application, so the intent is taken back from the
        // application's started activities before the test adds the token extra.
        assertTrue(MMessageActV2.send(weChat, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        return intent;
    }
}
