/*
 * Lets a logged-in user paste a link, send it to the server for parsing, and then play, copy,
 * download or share the video address that comes back, with ad slots around these actions.
 * onCreate reads the user id from cached login data, binds the views and their listeners, and then
 * loads a native ad into the ad_show frame. A successful parse stores the address in vv_url, which
 * playback, clipboard copy and download all read. Copy and download only run from the callback of
 * a rewarded ad from Ad.ad_jili_video2. While the VideoView plays, a background thread polls the
 * position twice a second and posts it through handler, which updates the time label and seek bar
 * on the main thread.
 */
package com.torrelia.lrpg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.ad.Gdt;
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.UIModal;
import com.torrelia.lrpg.utils.UIUtils;
import com.torrelia.lrpg.wxapi.weixin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity holds the parse form, the inline player and the ad frame, and keeps its state in
 * plain fields that the click handlers share.
 */
public class VideoJxActivity extends AppCompatActivity {
    /**
     * Cache wrapper over the app's stored key-value data; here it supplies the "loginInfo" JSON
     * that isLogin and the share handler read.
     */
    Cache cache;
    JSONObject uObj;
    /**
     * Stays null when no login info is cached or it fails to parse; the parse button treats both
     * null and "" as not logged in.
     */
    String user_id;
    FrameLayout layout_ad;
    LinearLayout layout_jc;
    LinearLayout layout_video;
    ImageView btn_playStart;
    ImageView btn_playStop;
    ImageView btn_playFull;
    TextView vv_layout_time;
    TextView page_btn_copy;
    TextView page_btn_down;
    LinearLayout page_btn_share;
    SeekBar vv_layout_seekBar;
    /**
     * Video address from the last successful parse, empty until then; play, copy and download each
     * check it for empty before use.
     */
    String vv_url = "";
    TextView input_url;
    VideoView vv_layout;
    /**
     * playVideo sets this to true once a URI has been given to the VideoView, so the start button
     * resumes that view instead of loading again.
     */
    boolean isPlayLoading = false;


    /**
     * Cleared on each download tap and set when the rewarded ad reports code 1; the delayed
     * download checks it.
     */
    private boolean downifseeAdDone = false;//观看广告标志

    /**
     * The handler is created in a field initializer with the no-argument constructor, so it is
     * tied to the looper of the thread that builds the activity, the main thread. seekbarThread
     * sends messages from a worker thread, and the view updates run here.
     */
    Handler handler = new Handler()  {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message with what 1 carries the "time/total" text in obj and the position in ms in
            // arg1, which matches the seek bar max set from getDuration.
            if (msg.what == 1) {
                vv_layout_time.setText(msg.obj.toString());
                vv_layout_seekBar.setProgress(msg.arg1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_jx);
        cache = new Cache(this);
        // ADJUST_PAN shifts the window instead of resizing it when the keyboard opens over
        // input_url.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);



        // Clears earlier bar settings, then hides the status bar and paints the navigation bar
        // white.
        ImmersionBar.with(this)
                .reset()
                .navigationBarColor(R.color.white)
                .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                .init();
        // Order matters. user_id must be read before the parse button can check it, and initUI
        // must find layout_jc and the page buttons before initBtn sets listeners on them.
        isLogin();
        initUI();
        initBtn();
        load_ad();
    }
    /**
     * Fills uObj and user_id from the cached "loginInfo" JSON when the key exists and is
     * non-empty. A missing key, an empty value, a missing "id" or malformed JSON all leave user_id
     * null; on a parse error only the exception's trace is filled and nothing is shown.
     */
    private void isLogin(){
        try{
            if(cache.haskey("loginInfo") && !cache.get("loginInfo","").equals("")){
                uObj = new JSONObject(cache.get("loginInfo", ""));
                if(uObj.has("id"))
                    this.user_id = uObj.getString("id");
            }
        }catch(JSONException e) {
            e.fillInStackTrace();
        }
    }
    /**
     * Only looks up views. initBtn attaches the listeners, and playVideo looks up the video view
     * itself later.
     */
    private void initUI(){
        input_url = findViewById(R.id.input_url);
        vv_layout_time = findViewById(R.id.vv_layout_time);
        page_btn_down = findViewById(R.id.page_btn_down);
        page_btn_copy = findViewById(R.id.page_btn_copy);
        page_btn_share = findViewById(R.id.page_btn_share);
        vv_layout_seekBar = findViewById(R.id.vv_layout_seekBar);
        layout_jc = findViewById(R.id.layout_jc);
        layout_ad = findViewById(R.id.layout_ad);
        layout_video = findViewById(R.id.layout_video);
    }
    /**
     * Attaches click handlers for parsing, playback, the help pages, copy, download and share.
     */
    private  void initBtn(){
        findViewById(R.id.jx_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks login first, then empty input, and only then calls the server.
                if(user_id == null || user_id.equals("")){
                    UIUtils.toast("您还没有登陆");
                } else {
                    String url = input_url.getText().toString();
                    if (!url.equals("")) {
                        try {
                            // The loading modal is hidden only inside the callback, once the
                            // server answers.
                            UIModal.showLoading(VideoJxActivity.this,"","正在解析...");
                            JSONObject ajaxData = new JSONObject();
                            ajaxData.put("user_id", user_id);
                            ajaxData.put("url", url);
                            ajaxData.put("reqUrl", UIUtils.apiUrl("video/index"));

                            AjaxHttp.getInstance().post(ajaxData, new AjaxHttp.DoneFunction() {
                                @Override
                                public void callBack(JSONObject val) throws JSONException {
                                   UIModal.hideLoading();
                                    Log.e("VideoJxActivity",val.toString());
                                    // Success needs "code" to be the string "1" and a non-empty
                                    // data.v_url. For example, {"code":"1","data":{}} gives vv_url
                                    // "" and the failure toast, the same as any other code.
                                    if(val.has("code") && val.getString("code").equals("1")){
                                        vv_url = (val.has("data") && val.getJSONObject("data").has("v_url")) ? val.getJSONObject("data").getString("v_url") : "";
                                        if(vv_url.isEmpty() || vv_url.equals("")){
                                            UIUtils.toast("解析失败");
                                        } else {
                                            Log.e("FragmentHome","解析成功");
                                            // Clears the input so the next paste starts empty;
                                            // playback then starts at once with the new vv_url.
                                            input_url.setText("");
                                           playVideo();
                                        }
                                    } else {
                                        UIUtils.toast("解析失败");
                                    }
                                }
                            });
                        }catch(JSONException e){
                            e.fillInStackTrace();
                        }
                    } else {
                        UIUtils.toast("解析地址不能为空");
                    }
                }
            }
        });
        btn_playStart = findViewById(R.id.btn_playStart);
        btn_playStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once playVideo has set a URI, the button resumes the same VideoView and restarts
                // the polling thread, because that thread ends as soon as isPlaying turns false on
                // pause.
                if(isPlayLoading && vv_layout != null){
                    vv_layout.start();
                    btn_playStart.setVisibility(View.INVISIBLE);
                    btn_playStop.setVisibility(View.VISIBLE);
                    seekbarThread();
                }else{
                    Log.e("FragmentHome","播放按钮");
                    // With no URI set yet, the tap goes to playVideo, which shows the no-video
                    // toast when vv_url is empty.
                    playVideo();
                }
            }
        });
        btn_playStop = findViewById(R.id.btn_playStop);
        // Starts hidden, so the start and stop buttons act as a toggle with one of them visible.
        btn_playStop.setVisibility(View.INVISIBLE);
        btn_playStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // vv_layout is null until playVideo has run, so a stop tap before any playback
                // does nothing.
                if (vv_layout != null) {
                    vv_layout.pause();
                    btn_playStart.setVisibility(View.VISIBLE);
                    btn_playStop.setVisibility(View.INVISIBLE);
                }
            }
        });
        btn_playFull = findViewById(R.id.btn_playFull);
        btn_playFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        findViewById(R.id.home_cjwt_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the in-app web page activity with a title and, in the "data" extra, the
                // server-built address of the help page.
                Intent intentm = new Intent(VideoJxActivity.this, WebpageActivity.class);
                intentm.putExtra("title","常见问题");
                intentm.putExtra("data",UIUtils.apiUrl("wap/problem"));
                startActivity(intentm);
            }
        });
        layout_jc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentm = new Intent(VideoJxActivity.this, WebpageActivity.class);
                intentm.putExtra("title","教程");
                intentm.putExtra("data",UIUtils.apiUrl("wap/jiaocheng"));
                startActivity(intentm);
            }
        });
        page_btn_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copy is gated on a rewarded ad. In the callback, ret 1 copies vv_url, ret 2
                // shows the skipped toast, and any other code is ignored.
                Ad.ad_jili_video2(VideoJxActivity.this, VideoJxActivity.this, new Ad.DoneFunction() {
                    @Override
                    public void callBack(int ret, View val) throws JSONException {
                        switch (ret) {
                            case 1:
                                if(vv_url.isEmpty() || vv_url.equals("")){
                                    UIUtils.toast("没有视频链接");
                                } else {
                                    // Puts vv_url on the system clipboard as plain text labelled
                                    // "text".
                                    ClipboardManager cm = (ClipboardManager) VideoJxActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clipData = ClipData.newPlainText("text", vv_url);
                                    cm.setPrimaryClip(clipData);
                                    UIUtils.toast("视频链接已复制到剪切板");
                                }
                                break;
                            case 2:
                                UIUtils.toast("已跳过激励广告");
                                break;
                            default:

                                break;
                        }

                    }
                });
            }
        });
        page_btn_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset on each tap so that a reward from an earlier tap cannot unlock this
                // download.
                downifseeAdDone = false;
                Ad.ad_jili_video2(VideoJxActivity.this, VideoJxActivity.this, new Ad.DoneFunction() {
                    @Override
                    public void callBack(int ret, View val) throws JSONException {
                        // Three codes are handled here: 1 marks the reward as earned, 3 schedules
                        // the download and 2 reports a skipped ad. Only the flag links codes 1 and
                        // 3.
                        switch (ret) {
                            case 1:
                                downifseeAdDone = true;
                                break;
                            case 3:
                                UIUtils.toast("准备下载视频...");
                                // Runs 3000 ms in total with 1000 ms ticks and an empty onTick.
                                // onFinish therefore runs the download check three seconds after
                                // code 3 arrives, and downloads only if code 1 has set the flag by
                                // then.
                                new CountDownTimer(3000,1000){
                                    @Override
                                    public void onTick(long l) {

                                    }
                                    @Override
                                    public void onFinish() {
                                        if (downifseeAdDone) {
                                            if(vv_url.isEmpty() || vv_url.equals("")){
                                                UIUtils.toast("没有视频链接");
                                            }else{
                                                downVideo();
                                            }
                                        }
                                    }
                                }.start();

                                break;
                            case 2:
                                UIUtils.toast("已跳过激励广告");
                                break;
                            default:
                                break;
                        }

                    }
                });

            }
        });
        page_btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the share payload on a worker thread, parsing the cached login JSON off
                // the main thread before calling weixin.share.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String title = "壹品购";
                            String desc = "轻轻松松赚金币";
                            String imgUrl = UIUtils.apiUrl("share_default.jpg");

                            // The defaults above hold unless loginInfo has config_data.share with
                            // at least one entry.
                            if (cache.haskey("loginInfo") && !cache.get("loginInfo", "").equals("")) {
                                JSONObject configObj = new JSONObject(cache.get("loginInfo", ""));
                                if (configObj.has("config_data") && configObj.getJSONObject("config_data").has("share")) {
                                    JSONArray shareArr = configObj.getJSONObject("config_data").getJSONArray("share");
                                    if (shareArr.length() > 0) {
                                        // UIUtils.intRand is given the array length, and its
                                        // result is used directly as the index into shareArr, so
                                        // one configured entry is used per tap.
                                        int realIdx = UIUtils.intRand(shareArr.length());
                                        JSONObject item = shareArr.getJSONObject(realIdx);
                                        // Each of title, desc and pic replaces its default only
                                        // when it is present and non-empty. An entry with only a
                                        // title keeps the default description and image.
                                        if (item != null && item.has("title") && !item.getString("title").equals("")) {
                                            title = item.getString("title");
                                        }
                                        if (item != null && item.has("desc") && !item.getString("desc").equals("")) {
                                            desc = item.getString("desc");
                                        }
                                        if (item != null && item.has("pic") && !item.getString("pic").equals("")) {
                                            imgUrl = item.getString("pic");
                                        }
                                    }
                                }
                            }

                            JSONObject shareInfo = new JSONObject();
                            shareInfo.put("title", title);
                            shareInfo.put("desc", desc);
                            shareInfo.put("pic", imgUrl);
                            // The shared link is a fixed server page; only the title, description
                            // and picture vary.
                            shareInfo.put("url",UIUtils.apiUrl("dwonload.php"));
                            weixin.share(MainActivity.api, VideoJxActivity.this, "webpage", 0, shareInfo);
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Posts to the ad frame so that ntunifAd runs on the main thread after the current layout
     * pass, when box.getWidth(), used for the fallback ad width, has a measured value.
     */
    public void load_ad(){
        FrameLayout ad_show = findViewById(R.id.ad_show);
        ad_show.post(new Runnable() {
            @Override
            public void run() {
                ntunifAd(ad_show);
            }
        });
    }

    /**
     * Loads a native ad through Gdt and fills box with the inflated ad item layout. If the ad
     * carries no image URL, it uses Ad.ad_native2 instead.
     */
    private void ntunifAd( ViewGroup box){


        // Inflated with a null parent so it can be added to box later; it is added only in the
        // image branch below.
        @SuppressLint("InflateParams") final View view_ad = LayoutInflater.from(this).inflate(R.layout.activity_ad_item_zxl, null);
        Gdt.getInstance().loadNativeUnifiedAd("YOUR_GDT_NATIVE_POS_ID", this,  this, new Gdt.DoneFunctionzxl() {
            @Override
            public void callBack(int ret, NativeUnifiedADData adData) throws JSONException {
                // Only ret 1 with a non-null adData does anything; any other result leaves box as
                // it was.
                if(ret == 1){
                    if(adData != null){
                        FrameLayout btn_download_box = view_ad.findViewById(R.id.btn_download_box);
                        Button btn_download_is = view_ad.findViewById(R.id.btn_download_is);
                        Button btn_download_cancel = view_ad.findViewById(R.id.btn_download_cancel);
                        Button mDownloadButton = view_ad.findViewById(R.id.btn_download);
                        Button mDownloadButtonStop = view_ad.findViewById(R.id.btn_downloadstop);
                        ImageView imageView = view_ad.findViewById(R.id.img_poster);
                        TextView text_title =  view_ad.findViewById(R.id.text_title);
                        TextView text_desc =  view_ad.findViewById(R.id.text_desc);
                        NativeAdContainer container = view_ad.findViewById(R.id.native_ad_container);
                        TextView ad_down_jindu = view_ad.findViewById(R.id.ad_down_jindu);
                        LinearLayout native_ad_box = view_ad.findViewById(R.id.native_ad_box);
                        RelativeLayout modal_rl = view_ad.findViewById(R.id.modal_rl);
                        List<View> clickableViews = new ArrayList<>();
                        ArrayList<View> customViews = new ArrayList<>();
                        // Pattern types 1 and 4 get the custom title, description, poster and icon
                        // binding. For any other type the layout is still added below, but without
                        // ad content or click binding.
                        if (adData.getAdPatternType() == 1 || adData.getAdPatternType() == 4) {
                            // 绑定自定义视图:
                             text_title.setText(adData.getTitle());
                            text_desc.setText(adData.getDesc());
                            Glide.with(VideoJxActivity.this).load(adData.getImgUrl()).into(imageView);
                            // The RoundedCorners radius is in pixels, so the icon corners are 30
                            // px at any screen density.
                            RequestOptions mOptions = RequestOptions.bitmapTransform(new RoundedCorners(30));
                            Glide.with(VideoJxActivity.this).load(adData.getIconUrl()).apply(mOptions).into((ImageView) view_ad.findViewById(R.id.img_logo));
                            if(adData.isAppAd() ){
                                // The notice view is inflated and sized to the full window height
                                // through UIUtils.winHeight, and its OK button gets an empty
                                // listener; it is not attached to any parent here.
                                final View notice = LayoutInflater.from(VideoJxActivity.this).inflate(R.layout.modal_ad_down, null);
                                LinearLayout inner = notice.findViewById(R.id.modal_ad_page);
                                LinearLayout.LayoutParams inner_lp = (LinearLayout.LayoutParams) inner.getLayoutParams();
                                inner_lp.height = UIUtils.winHeight();
                                inner.setLayoutParams(inner_lp);
                                notice.findViewById(R.id.modal_btn_ok).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                });
                                // Both branches register the poster and btn_download_is as the
                                // ad's click targets; app ads also relabel the button.
                                clickableViews.add(imageView);
                                clickableViews.add(btn_download_is);
                                btn_download_is.setText("下载");
                            }else{
                                clickableViews.add(imageView);
                                clickableViews.add(btn_download_is);
                            }

                            // Binds into the NativeAdContainer from the layout with null layout
                            // params. Clicks on the listed views go to the ad SDK, which reports
                            // them through the listener below.
                            adData.bindAdToView(VideoJxActivity.this, container, null, clickableViews, customViews);

                            adData.setNativeAdEventListener(new NativeADEventListener() {
                                @Override
                                public void onADExposed() {
                                    Log.e("FragmentHome", "onADExposed: ");
                                }
                                @Override
                                public void onADClicked() {
                                    Log.e("FragmentHome", "onADClicked: " + " clickUrl: " + NativeUnifiedADData.ext.get("clickUrl"));
                                }
                                @Override
                                public void onADError(AdError error) {
                                    Log.e("FragmentHome", "onADError error code :" + error.getErrorCode()+ "  error msg: " + error.getErrorMsg());
                                }
                                @Override
                                public void onADStatusChanged() {
                                    Log.e("FragmentHome", "onADStatusChanged: " + adData.getAppStatus());
                                    // Status 4 shows the download percentage in the progress text
                                    // and shows the stop button. Any other status shows the
                                    // download button and hides the stop button.
                                    if( adData.getAppStatus() ==  4){
                                        ad_down_jindu.setText("正在努力下载中..." + adData.getProgress() +"%");
                                        mDownloadButtonStop.setVisibility(View.VISIBLE);
                                    }else{
                                        mDownloadButton.setVisibility(View.VISIBLE);
                                        mDownloadButtonStop.setVisibility(View.GONE);
                                    }
                                }
                            });

                        }

                        // A non-empty image URL shows the self-rendered ad, replacing any earlier
                        // child of box.
                        if(!adData.getImgUrl().equals("")){
                            if (box.getChildCount() > 0) {
                                box.removeAllViews();
                            }
                            box.addView(view_ad);
                        }else{
                            // The width is converted from pixels to dp for the ad request, and the
                            // height is passed as 0.
                            Ad.ad_native2(VideoJxActivity.this, VideoJxActivity.this, UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                                @Override
                                public void callBack(int ret, View val) throws JSONException {
                                    switch (ret) {
                                        case 1:
                                            if (box.getChildCount() > 0) {
                                                box.removeAllViews();
                                            }
                                            // addView throws IllegalStateException for a view that
                                            // already has a parent, so a returned view still
                                            // attached elsewhere is skipped and box stays empty.
                                            if (val != null && val.getParent() == null) {
                                                box.addView(val);
                                            }
                                            break;
                                        // ret 0 clears the box so that no stale ad remains.
                                        case 0:
                                            if (box.getChildCount() > 0) {
                                                box.removeAllViews();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        }
                    }
                }

            }
        });

    }
    /**
     * Switches the page from the tutorial and ad areas to the player and streams vv_url in the
     * VideoView. It runs only when MainActivity.currentFragment is 0 and vv_url is non-empty;
     * otherwise it only shows the no-video toast.
     */
    public void playVideo() {
        if (MainActivity.currentFragment == 0 && !vv_url.isEmpty() && !vv_url.equals("")) {
            Log.e("FragmentHome:291",vv_url);
            layout_jc.setVisibility(View.GONE);

            layout_ad.setVisibility(View.GONE);
            layout_video.setVisibility(View.VISIBLE);
            if (vv_layout != null) {
                vv_layout = null;
            }
            // The same view is fetched by id on each call, and the setters below replace any
            // earlier listeners.
            vv_layout = findViewById(R.id.vv_layout);
            vv_layout.setVideoURI(Uri.parse(vv_url));
            // Set as soon as a URI is assigned, before onPrepared fires.
            isPlayLoading = true;
            vv_layout.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.e("FragmentHome:302", mp.getVideoWidth()+","+mp.getVideoHeight());
                    btn_playStart.setVisibility(View.INVISIBLE);
                    btn_playStop.setVisibility(View.VISIBLE);

                    // Playback starts on its own once prepared. The seek bar max is the duration
                    // in ms, so the arg1 positions from seekbarThread fit its range: a 90000 ms
                    // clip gives max 90000, and position 45000 shows half.
                    if (vv_layout != null) {
                        vv_layout.requestFocus();
                        vv_layout.start();

                        vv_layout_seekBar.setMax(vv_layout.getDuration());
                        seekbarThread();
                    } else {
                        Log.e("FragmentHome:257", "no VideoView");
                    }

                }
            });
            vv_layout.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // h is computed and then only logged.
                    int h = (mp.getVideoHeight() + UIUtils.dp2px(40)) / 2;
                    Log.e("FragmentHome", "播放完成," + mp.getVideoHeight() + "," + h);
                    // On completion the toggle goes back to the start button. isPlayLoading is
                    // still true, so a tap restarts the same view.
                    btn_playStart.setVisibility(View.VISIBLE);
                    btn_playStop.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            UIUtils.toast("没有可播放的视频");
        }
    }
    /**
     * Starts a worker that sends the position every 500 ms while the view reports playing. The
     * loop ends on pause or completion, so each resume needs a new call. Any exception, including
     * an interrupt during sleep, ends the thread with a stack trace.
     */
    private void seekbarThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The duration is read once before the loop, and each message reuses it for
                    // the total part of the label.
                    int max = vv_layout.getDuration();
                    while (vv_layout.isPlaying()) {
                        int current = vv_layout.getCurrentPosition();
                        //把当前播放的时长current传递出去
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = getGapTime(current)+"/"+getGapTime(max);
                        msg.arg1 = current;
                        handler.sendMessage(msg);
                        sleep(500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    /**
     * Formats a millisecond count as time text, with minutes padded to two digits and hours shown
     * only when non-zero. For 3725000 ms: hour 1, min 2, second 5, giving "1:02:05"; 65000 ms
     * gives "01:05". Integer division drops the leftover milliseconds.
     */
    public String getGapTime(long duration) {
        String totalTime = "";
        long hour = duration / (60 * 60 * 1000);
        long min = ((duration - hour * (60 * 60 * 1000)) / (60 * 1000));
        long second = (duration - hour * (60 * 60 * 1000) - min * (60 * 1000)) / 1000;
        if (hour > 0) {
            if (min < 10) {
                totalTime = hour + ":0" + min;
            } else {
                totalTime = hour + ":" + min;
            }
        } else {
            if (min < 10) {
                totalTime = "0" + min;
            } else {
                totalTime = min + "";
            }
        }
        if (second < 10) {
            totalTime = totalTime + ":0" + second;
        } else {
            totalTime = totalTime + ":" + second;
        }
        return totalTime;
    }
    private void downVideo(){

        // READ is checked before WRITE, and only the first missing permission is requested, with
        // request code 1. In either case this call stops after the toast, so the user taps
        // download again once access is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1);
            UIUtils.toast("没有获得存储权限");
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            UIUtils.toast("没有获得存储权限");
        }else{
            if(vv_url.isEmpty() || vv_url.equals("")) {
                UIUtils.toast("没有要下载的视频");
            }else{
                UIModal.showLoading(VideoJxActivity.this,"友情提示","正在下载...");
                // The progress bar and its label are shown here, handed to AjaxHttp.downfile
                // together with the URL, and hidden again in the callback.
                ProgressBar downPrgBar = findViewById(R.id.downPrgBar);
                final TextView downBarText = findViewById(R.id.downBarText);
                downPrgBar.setVisibility(View.VISIBLE);
                downBarText.setVisibility(View.VISIBLE);
                AjaxHttp.getInstance().downfile(VideoJxActivity.this, vv_url , downPrgBar, downBarText, new AjaxHttp.DoneFunction() {
                    @Override
                    public void callBack(JSONObject val) throws JSONException {
                        UIModal.hideLoading();
                        downPrgBar.setVisibility(View.INVISIBLE);
                        downBarText.setVisibility(View.INVISIBLE);
                        // The code must be a numeric string: 0 means success and any other number
                        // means failure. A non-numeric value makes Integer.parseInt throw
                        // NumberFormatException.
                        if(Integer.parseInt(val.getString("code")) == 0){
                            UIUtils.toast("下载完成,已保存到相册");
                        }else{
                            UIUtils.toast("下载失败");
                        }
                    }
                });
            }
        }
    }
}
