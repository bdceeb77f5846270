/*
 * Tests WebpageActivity driven by its intent extras, and WxbzActivity's share to WeChat. The first
 * test checks the title, the loaded URL, the JavaScript bridge, that links load in the same
 * WebView, and the back button. The second installs a package under WeChat's name with the
 * certificate the SDK checks, taps share, and rebuilds the SendMessageToWX.Req from the extras of
 * the started intent.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.JavaScriptInterfaces;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Job 17 (WebpageActivity, WxbzActivity) and job 23 (sharing a webpage to WeChat). */
public class WebPagesTest extends AppTestBase {

    @Before
    public void initAds() {
        Ad.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void webpageLoadsItsPageKeepsLinksInsideAndCloses() {
        // WebpageActivity reads its title from the "title" extra and the URL to load from "data".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebpageActivity.class);
        intent.putExtra("title", "客服联系");
        intent.putExtra("data", base + "wap/contact");
        WebpageActivity page = start(WebpageActivity.class, intent);
        WebView webView = page.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("客服联系", text(page, R.id.page_title));
        assertEquals(base + "wap/contact", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface("myObj") instanceof JavaScriptInterfaces);

        // A true result means the client handled the link itself by loading it in the same
        // WebView, which then shows as the last loaded URL.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, base + "wap/ysxy"));
        assertEquals(base + "wap/ysxy", shadow.getLastLoadedUrl());
        click(page, R.id.back_page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void fiveElementsPageSharesAWebpageWithAThumbnailToWeChat() throws Exception {
        logIn("fay");
        // Without a package carrying WeChat's certificate, the SDK would send nothing, and no
        // activity would start.
        installWeChat();
        MainActivity main = start(MainActivity.class);
        click(main, R.id.home_btn_chawuxing);
        WxbzActivity wxbz = start(WxbzActivity.class, nextStarted(main));
        assertEquals("五行八字", text(wxbz, R.id.page_title));
        assertEquals(base + "wap/wuxing", shadowOf((WebView) wxbz.findViewById(R.id.webView)).getLastLoadedUrl());

        click(wxbz, R.id.btn_share);
        Application app = RuntimeEnvironment.getApplication();
        Intent[] sent = new Intent[1];
        // The share runs asynchronously, so the test polls for the next started activity. It keeps
        // the result in a one-element array because a lambda cannot assign a local variable.
        waitFor(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());

        // The Req constructor reads the message back out of the bundle the SDK put into the
        // intent.
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent[0].getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("五行八字", req.message.title);
        assertEquals("测一测你的五行", req.message.description);
        assertEquals(base + "dwonload.php", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertNotNull(req.message.thumbData);
        // The thumbnail must exist and be at most 32 * 1024 = 32768 bytes.
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);
    }

    /**
     * WeChat on the phone: its package, signed with the WeChat certificate that the SDK checks
     * before it sends anything (MainActivity creates its api with that check on).
     */
    private void installWeChat() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The certificate is read by reflection from the SDK class, so the installed package
        // carries exactly what the SDK compares against.
        String certificate = ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE");
        weChat.signatures = new Signature[]{new Signature(certificate)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }
}
