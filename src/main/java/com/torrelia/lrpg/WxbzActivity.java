/*
 * Works like the plain web page screen: the title and address come from the Intent, the WebView
 * runs JavaScript with the myObj interface, and back steps through page history. It also adds a
 * share button and an interstitial ad requested once in onCreate. Each tap of the share button
 * starts a new thread. That thread builds a JSON object with title, desc, pic and url from
 * built-in defaults, optionally replaced by a random entry from the cached login info. It then
 * passes that object to weixin.share with MainActivity.api.
 */
package com.torrelia.lrpg;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.JavaScriptInterfaces;
import com.torrelia.lrpg.utils.UIUtils;
import com.torrelia.lrpg.wxapi.weixin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WxbzActivity extends AppCompatActivity {
    public String title;
    public String loadurl;
    WebView webView;
    ImageView backPage;
    TextView pageTitle;
    LinearLayout wp_status_bar;
    /**
     * Created in onCreate before any click listener can run; the share thread reads its
     * "loginInfo" entry.
     */
    Cache cache;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxbz);

        cache=new Cache(this);
        ImmersionBar.with(this).reset()
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .init();

        // Sizes the spacer to the status bar height so the title bar is not drawn under it.
        wp_status_bar=findViewById(R.id.wp_status_bar);
        LinearLayout.LayoutParams wp_status_bar_LayoutParams = (LinearLayout.LayoutParams)wp_status_bar.getLayoutParams();
        wp_status_bar_LayoutParams.height = UIUtils.status_bar_height();
        wp_status_bar.setLayoutParams(wp_status_bar_LayoutParams);

        // "title" and "data" extras; a missing one yields null, which is passed on unchanged to
        // setText and loadUrl.
        Intent intent=getIntent();
        title=intent.getStringExtra("title");
        loadurl=intent.getStringExtra("data");

        webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Overrides the plain client set above; returning true after loading in place keeps every
        // link inside this WebView.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        webView.addJavascriptInterface(new JavaScriptInterfaces(), "myObj");
        webView.loadUrl(loadurl);
        backPage= findViewById(R.id.back_page);
        pageTitle= findViewById(R.id.page_title);
        pageTitle.setText(title);
        backPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) { webView.goBack(); }else{ finish(); }
            }
        });
        // Any JSONException in the thread lands in the catch below and skips the share entirely.
        // That covers a malformed cached loginInfo or a config_data.sharewxbz that is not an
        // array; it does not fall back to the defaults.
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String shareTitle="示例商城";
                            String shareDesc="轻轻松松赚金币";
                            // The default picture and link are built by UIUtils.apiUrl from these
                            // relative names.
                            String sharePic= UIUtils.apiUrl("share_default.jpg");
                            String shareUrl= UIUtils.apiUrl("dwonload.php");
                            // A random entry from the server's share config overrides the defaults
                            if(cache.haskey("loginInfo") && !cache.get("loginInfo","").equals("")){
                                JSONObject loginInfo=new JSONObject(cache.get("loginInfo",""));
                                if(loginInfo.has("config_data") && loginInfo.getJSONObject("config_data").has("sharewxbz")){
                                    JSONArray sharewxbz=loginInfo.getJSONObject("config_data").getJSONArray("sharewxbz");
                                    // An empty array leaves every default in place; otherwise the
                                    // entry index comes from UIUtils.intRand with the array
                                    // length.
                                    if(sharewxbz.length()>0){
                                        JSONObject info=sharewxbz.getJSONObject(UIUtils.intRand(sharewxbz.length()));
                                        // Each field is replaced only when present and non-empty.
                                        // For example, an entry {"title":"A","desc":""} yields
                                        // title A with the default desc, pic and url.
                                        if(info!=null && info.has("title") && !info.getString("title").equals("")){
                                            shareTitle=info.getString("title");
                                        }
                                        if(info!=null && info.has("desc") && !info.getString("desc").equals("")){
                                            shareDesc=info.getString("desc");
                                        }
                                        if(info!=null && info.has("pic") && !info.getString("pic").equals("")){
                                            sharePic=info.getString("pic");
                                        }
                                        if(info!=null && info.has("url") && !info.getString("url").equals("")){
                                            shareUrl=info.getString("url");
                                        }
                                    }
                                }
                            }
                            // The four keys are always set, to either the default or the
                            // overriding value, before the object is handed over.
                            JSONObject shareInfo=new JSONObject();
                            shareInfo.put("title",shareTitle);
                            shareInfo.put("desc",shareDesc);
                            shareInfo.put("pic",sharePic);
                            shareInfo.put("url",shareUrl);
                            weixin.share(MainActivity.api, WxbzActivity.this,"webpage",0,shareInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        // Requests an interstitial ad sized from UIUtils.px2dp of the window width minus 50, with
        // 0 as the second size argument; the callback body is empty, so whatever it reports is
        // ignored.
        Ad.ad_interstitial(this,this,UIUtils.px2dp(UIUtils.winWidth())-50,0, new Ad.DoneFunction() {
            @Override
            public void callBack(int type, View view) throws JSONException {

            }
        });
    }
    @Override
    public  boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same back handling as the title-bar arrow: history first, then finish; super.onKeyDown
        // is not reached for the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()){
                webView.goBack();
            }else{
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
