/*
 * Shows a web page under a custom title bar. The launching Intent supplies the title and the
 * address. The WebView loads that address with JavaScript on and a JavaScriptInterfaces object
 * exposed to scripts. Both the on-screen back arrow and the hardware back key step back through
 * page history before closing the activity.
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
import com.torrelia.lrpg.utils.JavaScriptInterfaces;
import com.torrelia.lrpg.utils.UIUtils;

public class WebpageActivity extends AppCompatActivity {
    public String title;
    public String loadurl;
    WebView webView;
    ImageView backPage;
    TextView pageTitle;
    LinearLayout wp_status_bar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage);

        ImmersionBar.with(this).reset()
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .init();

        // The spacer is set to UIUtils.status_bar_height() so the title bar sits below the system
        // status bar; the cast requires its parent to be a LinearLayout.
        wp_status_bar=findViewById(R.id.wp_status_bar);
        LinearLayout.LayoutParams wp_status_bar_LayoutParams = (LinearLayout.LayoutParams)wp_status_bar.getLayoutParams();
        wp_status_bar_LayoutParams.height = UIUtils.status_bar_height();
        wp_status_bar.setLayoutParams(wp_status_bar_LayoutParams);

        // Either extra is null when the caller omits it, and "data" goes straight to loadUrl.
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
        // This client replaces the plain one set above; returning true after loading the URL in
        // this same view keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        // Page scripts reach the interface object through the global name myObj.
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
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here and never reaches super.onKeyDown: it steps back in page history if
        // there is any, and otherwise closes the activity.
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
