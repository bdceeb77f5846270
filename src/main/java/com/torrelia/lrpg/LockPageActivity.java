/*
 * Runs a full-screen page over the keyguard with the system wallpaper as background, a clock and
 * date, a charging view with battery percentage and a web animation, and ads. Two timers post
 * messages to a main-thread handler. Message what 1 refreshes the clock and switches between the
 * date and charging views from the cached isPowering flag. Message what 2 starts a splash ad right
 * away and then every five minutes. When the splash ad fails, is skipped or ends, loadAd fills a
 * separate frame with a native ad. Releasing the bottom slide view finishes the activity, and
 * onDestroy stops both timers and pending messages.
 */
package com.torrelia.lrpg;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.ad.Gdt;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class LockPageActivity extends AppCompatActivity {

    /**
     * page_splash hosts the splash ad, and status_bar is a spacer sized to the system status bar
     * so content starts below it.
     */
    LinearLayout page_bg, page_splash, status_bar;
    // 底边滑动线
    SlideRightViewDragHelper dragHelper;

    TextView page_time, page_date, power_text;

    RelativeLayout page_cd;
    LinearLayout page_datetime;

    /**
     * Static handle to the live instance. onDestroy clears it only while it still points at this
     * instance, so a newer instance created before an older one is destroyed keeps its reference.
     */
    public static Activity lockActivity;

    /**
     * Read once a second for the isPowering key; only the exact value "1" is treated as charging.
     */
    Cache cache;


    WebView webView;

    // 界面时间与广告的定时器, 页面销毁时取消
    Timer timeTimer, adTimer;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_page);
        // These flags let the window show over the lock screen, dismiss a non-secure keyguard,
        // wake the screen and keep it on while the page is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        lockActivity = this;


        cache = new Cache(this);

// 启动电源状态广播接收器
        UIUtils.startPowerStatusReceiver(this);

        status_bar = findViewById(R.id.status_bar);
        LinearLayout.LayoutParams paramsstatus = (LinearLayout.LayoutParams)status_bar.getLayoutParams();
        // LayoutParams heights are in pixels, so the spacer is the status bar height plus 5 px.
        paramsstatus.height = UIUtils.status_bar_height()+5;
        status_bar.setLayoutParams(paramsstatus);


        // 全局容器
        page_bg = findViewById(R.id.page_bg);  // 背景图
        page_splash = findViewById(R.id.page_to_splash);  // 闪屏广告内容
        page_datetime = findViewById(R.id.page_datetime);  // 日期时间
        page_time = findViewById(R.id.page_time);  // 时间
        page_date = findViewById(R.id.page_date);  // 日期
        page_cd = findViewById(R.id.page_cd);  // 充电显示
        power_text = findViewById(R.id.power_text);  // 电量

        // 加载背景图
        load_bz();



        // WebView that plays the charging animation inside the charging view.
        webView = findViewById(R.id.power_view);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The page is loaded over https, and this setting blocks any plain-http subresources it
        // asks for.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Links are loaded back into the same WebView. Returning true tells WebView the app
        // handled the navigation, so no external browser opens.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                //设置在webView点击打开的新网页在当前界面显示,而不跳转到新的浏览器中 override方法
                webView.loadUrl(s);
                return true;
            }
        });
        // Both the view colour and its background drawable alpha are cleared so the wallpaper
        // behind shows through the animation.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getBackground().setAlpha(0);
        webView.loadUrl("https://lockscreen.example/cd_ani_1.php");

        // 加载底边滑动线
        dragHelper = findViewById(R.id.page_to_right);
        // Releasing the slide view is the only dismiss gesture here; finishing uncovers whatever
        // is behind the lock page.
        dragHelper.setOnReleasedListener(new SlideRightViewDragHelper.OnReleasedListener() {
            @Override
            public void onReleased() {
                finish();
            }
        });
        // 初始化界面时间显示
        timeTimer = new Timer();
        // TimerTask runs on the timer's own background thread, where views must not be touched.
        // Each tick therefore only posts a message, and the handler updates the UI on the main
        // thread. The delay of 0 fills the clock at once, and the period is 1000 ms.
        timeTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                Message message = new Message();
                message.what = 1;
                message.arg1 = 1;
                handler.sendMessage(message);
            }
        }, 0, 1000);

        // 5分钟加载一次界面广告
        adTimer = new Timer();
        // The period is 1000 * (60 * 5) = 300000 ms, which is five minutes. The delay of 0 means
        // the first splash ad is requested as soon as the page is created.
        adTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                Message message = new Message();
                message.what = 2;
                message.arg1 = 2;
                handler.sendMessage(message);
            }
        }, 0, 1000 * (60 * 5));

    }

    /**
     * Created in a field initializer, which runs on the main thread during construction, so this
     * handler is bound to the main looper. It dispatches on msg.what only.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                page_time.setText(UIUtils.getTime("h") + ":" + UIUtils.getTime("f"));
                page_date.setText(UIUtils.getTime("m") + "月" + UIUtils.getTime("d") + "日 / 星期" + UIUtils.getTime("w"));

                power_text.setText(UIUtils.getPower(LockPageActivity.this) + "%");

                // The haskey check comes first, so a missing key shows the date view. Any value
                // other than "1" also shows the date view rather than the charging view.
                if (cache.haskey("isPowering") && cache.get("isPowering","").equals("1")) {
                    page_datetime.setVisibility(View.GONE);
                    page_cd.setVisibility(View.VISIBLE);
                } else {
                    page_datetime.setVisibility(View.VISIBLE);
                    page_cd.setVisibility(View.GONE);
                }

            } else if (msg.what == 2) {
                // 加载闪屏广告
                load_splash();
            }
        }
    };


    // 加载界面广告
    private void loadAd() {

        // Clears leftovers from the splash ad, brings the slide view back and hides the splash
        // area. This undoes load_splash.
        if (page_splash.getChildCount() > 0) {
            page_splash.removeAllViews();
        }
        dragHelper.setVisibility(View.VISIBLE);
        page_splash.setVisibility(View.GONE);

        FrameLayout viewAd = findViewById(R.id.show_ad_nt);
        // post defers loading until the frame has been laid out, so box.getWidth() is measured
        // when ntunifAd needs it for the fallback ad width.
        viewAd.post(new Runnable() {
            @Override
            public void run() {
                ntunifAd(viewAd);
            }
        });
    }

    // 加载闪屏广告
    private void load_splash() {
        // The slide view is hidden while the splash ad runs, so the page cannot be dismissed until
        // loadAd restores it.
        dragHelper.setVisibility(View.GONE);
        page_splash.setVisibility(View.VISIBLE);
        // Posting lets page_splash become visible and laid out before it is handed to the ad
        // loader as its container.
        page_splash.post(new Runnable() {
            @Override
            public void run() {
                Ad.ad_splash(LockPageActivity.this, LockPageActivity.this, page_splash, new Ad.DoneFunction() {
                    @Override
                    public void callBack(int code, View layout) throws JSONException {

                        // Only code 1 (shown) leaves the splash in place. Failure (0), skip (2),
                        // countdown end (3) and any other code all switch to the native ad through
                        // loadAd.
                        switch (code) {
                            case 0:
                                Log.e("LockPageActivity", "广告请求失败");
                                // 回调广告显示失败- 0
                                // 加载界面广告
                                loadAd();
                                break;
                            case 1:
                                // 回调广告显示成功- 1
                                break;
                            case 2:
                                // 回调广告显示- code 2 - 👉广告跳过
                                Log.e("LockPageActivity", "跳过广告");
                                // 加载界面广告
                                loadAd();
                                break;
                            case 3:
                                // 回调广告显示- code 3 - 👉广告倒计时完成关闭
                                Log.e("LockPageActivity", "倒计时结束");
                                // 加载界面广告
                                loadAd();
                                break;
                            default:
                                Log.e("LockPageActivity", "ad null");
                                // 加载界面广告
                                loadAd();
                                break;
                        }
                    }
                });

            }
        });
    }

    // 加载格式化好的广告
    private void ntunifAd(ViewGroup box) {


        // Inflated without a parent, so the root's XML layout_ attributes are not applied. The
        // view is attached to box later, and only when the ad suits this template.
        View view_ad = LayoutInflater.from(LockPageActivity.this).inflate(R.layout.activity_ad_item_zxl, null);


        Gdt.getInstance().loadNativeUnifiedAd("YOUR_GDT_POS_ID", LockPageActivity.this, LockPageActivity.this, new Gdt.DoneFunctionzxl() {
            @Override
            public void callBack(int code, NativeUnifiedADData ad) throws JSONException {
                // When the load fails or returns no ad, nothing changes and box keeps whatever ad
                // it already shows.
                if (code == 1 && ad != null) {


                    FrameLayout downloadBox = view_ad.findViewById(R.id.btn_download_box);
                    Button button = view_ad.findViewById(R.id.btn_download_is);
                    Button cancelButton = view_ad.findViewById(R.id.btn_download_cancel);
                    Button mDownloadButton = view_ad.findViewById(R.id.btn_download);
                    Button mDownloadButtonStop = view_ad.findViewById(R.id.btn_downloadstop);
                    ImageView poster = view_ad.findViewById(R.id.img_poster);
                    TextView titleView = view_ad.findViewById(R.id.text_title);
                    TextView descView = view_ad.findViewById(R.id.text_desc);
                    NativeAdContainer container = view_ad.findViewById(R.id.native_ad_container);
                    TextView ad_down_jindu = view_ad.findViewById(R.id.ad_down_jindu);
                    LinearLayout nativeAdBox = view_ad.findViewById(R.id.native_ad_box);
                    RelativeLayout modalRl = view_ad.findViewById(R.id.modal_rl);


                    // list holds the views registered as clickable with bindAdToView; both the app
                    // and non-app branches register the poster and the button.
                    List<View> list = new ArrayList<>();
                    ArrayList<View> clickViews = new ArrayList<>();
                    // Only pattern types 1 and 4 fill the inflated template with title,
                    // description, image and a logo with 30 px rounded corners.
                    if (ad.getAdPatternType() == 1 || ad.getAdPatternType() == 4) {
                        titleView.setText(ad.getTitle());
                        descView.setText(ad.getDesc());
                        Glide.with(LockPageActivity.this)
                                .load(ad.getImgUrl())
                                .into(poster);
                        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                        Glide.with(LockPageActivity.this).load(ad.getIconUrl()).apply(options).into((ImageView) view_ad.findViewById(R.id.img_logo));
                        // For app ads the button is labelled as a download button. A
                        // full-window-height modal layout is also inflated here.
                        if (ad.isAppAd()) {

                            // 下载 modal
                            View modal_view = LayoutInflater.from(LockPageActivity.this).inflate(R.layout.modal_ad_down, null);
                            LinearLayout modal_page = modal_view.findViewById(R.id.modal_ad_page);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) modal_page.getLayoutParams();
                            params.height = UIUtils.winHeight();
                            modal_page.setLayoutParams(params);
                            modal_view.findViewById(R.id.modal_btn_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {


                                }
                            });

                            list.add(poster);
                            list.add(button);
                            button.setText("下载");

                        } else {
                            list.add(poster);
                            list.add(button);
                        }
                        // Binds the ad's exposure and click tracking to container and the listed
                        // views. The event listener is set right after, so it receives those
                        // events.
                        ad.bindAdToView(LockPageActivity.this, container, null, list, clickViews);
                        ad.setNativeAdEventListener(new NativeADEventListener() {
                            @Override
                            public void onADExposed() {
                                Log.e("FragmentHome", "onADExposed: ");
                            }

                            @Override
                            public void onADClicked() {
                                Log.e("FragmentHome", "onADClicked:  clickUrl: " + NativeUnifiedADData.ext.get("clickUrl"));
                            }

                            @Override
                            public void onADError(AdError error) {
                                Log.e("FragmentHome", "onADError error code :" + error.getErrorCode() + "  error msg: " + error.getErrorMsg());
                            }

                            @Override
                            public void onADStatusChanged() {
                                // Status 4 shows the download progress percentage and the stop
                                // button. Any other status shows the download button and hides the
                                // stop button.
                                int status = ad.getAppStatus();
                                Log.e("FragmentHome", "onADStatusChanged: " + status);
                                if (status == 4) {
                                    ad_down_jindu.setText("正在努力下载中..." + ad.getProgress() + "%");
                                    mDownloadButtonStop.setVisibility(View.VISIBLE);
                                } else {
                                    mDownloadButton.setVisibility(View.VISIBLE);
                                    mDownloadButtonStop.setVisibility(View.GONE);
                                }
                            }
                        });


                    }

                    // The template is attached only for pattern types 1 or 4 with a non-empty
                    // image URL. Otherwise Ad.ad_native2 is asked for a ready-made native layout,
                    // given the frame width converted from px to dp.
                    if ((ad.getAdPatternType() == 1 || ad.getAdPatternType() == 4) && !ad.getImgUrl().equals("")) {
                        // Clearing first keeps ads from the five-minute cycle from piling up in
                        // the frame.
                        if (box.getChildCount() > 0) {
                            box.removeAllViews();
                        }
                        box.addView(view_ad);
                    } else {
                        Ad.ad_native2(
                                LockPageActivity.this,
                                LockPageActivity.this,
                                UIUtils.px2dp(box.getWidth()),
                                0,
                                new Ad.DoneFunction() {
                                    @Override
                                    public void callBack(int code, View layout) throws JSONException {
                                        // Code 0 empties the frame, code 1 replaces its content,
                                        // and other codes leave it as is.
                                        switch (code) {
                                            case 0:
                                                // 回调广告显示失败- 0
                                                // 隐藏界面广告 V
                                                if (box.getChildCount() > 0) {
                                                    box.removeAllViews();
                                                }
                                                break;
                                            case 1:
                                                // 回调广告显示成功- 1
                                                // 展示界面广告 V
                                                if (box.getChildCount() > 0) {
                                                    box.removeAllViews();
                                                }
                                                if (layout != null) {
                                                    // A view can have only one parent, and addView
                                                    // throws if layout is already attached elsewhere, so
                                                    // only a detached layout is added.
                                                    if(layout.getParent()==null){
                                                        box.addView(layout);
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                }
                        );
                    }

                }
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timers are cancelled, and pending handler messages are dropped, so no clock or ad
        // message reaches views after destroy.
        timeTimer.cancel();
        adTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        if (lockActivity == this) lockActivity = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 授权后加载背景图
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            load_bz();
        }
    }


    private void load_bz() {
        // 检查READ_EXTERNAL_STORAGE权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.e("LockPageActivity", "no permission.READ_EXTERNAL_STORAGE");
            // 请求READ_EXTERNAL_STORAGE权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            return; // 权限还未被授予，无法加载背景图，直接返回
        }


        //通过WallpaperManager的getDrawable()方法获取系统壁纸的Drawable对象，然后通过BitmapDrawable的getBitmap()方法获取其Bitmap对象
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        Bitmap bitmap = ((BitmapDrawable) wallpaperManager.getDrawable()).getBitmap();
        page_bg.setBackgroundDrawable(new BitmapDrawable(bitmap));

    }

    private void goToMainActivity() {
    }

}
