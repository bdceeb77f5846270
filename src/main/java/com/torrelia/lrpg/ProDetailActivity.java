/*
 * Shows one product's detail page and gives the user a coin reward for staying on it. onCreate
 * reads the saved login record and the product fields passed in the Intent, then requests the full
 * product record from the server; only when that answer arrives does initUI fill the banner,
 * prices, coupon, sales and shop views, load the description WebView, wire the share and buy
 * buttons and start a 16-second countdown. When the countdown ends while isTimer is still true, a
 * coin-add request is posted and the cached login record is updated from the reply. In parallel,
 * load_ad fills the ad frame with one of two native ad sources, choosing which from a cached flag.
 */
package com.torrelia.lrpg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.gyf.immersionbar.ImmersionBar;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.ad.Gdt;
import com.torrelia.lrpg.banner.BannerData;
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.Taobao;
import com.torrelia.lrpg.utils.TextJustification;
import com.torrelia.lrpg.utils.UIUtils;
import com.torrelia.lrpg.wxapi.weixin;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.config.IndicatorConfig;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.util.BannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProDetailActivity extends AppCompatActivity {
    /**
     * Spacer whose height onCreate sets to the status bar height, so content starts below the
     * status bar.
     */
    LinearLayout status_bar;
    FrameLayout backPage;
    Banner proimgBanner;
    TextView proTitle;
    TextView proPrice1;
    TextView proPrice1_1;
    TextView proPrice0;
    TextView proPrice0_1;
    TextView proCoupon;

    TextView proVolume;
    TextView proShop;

    WebView proImgBox;
    TextView pageTitle;

    Cache cache;
    PopupWindow popupWindow;

    /**
     * Parsed copy of the cached "loginInfo" record, or null when nothing is cached; the reward
     * callback reads its "id" and writes new coin values back into it.
     */
    JSONObject uObj;
    /**
     * The "data" object from the detail request; every view in initUI reads from it, so initUI
     * must only run after it is set.
     */
    JSONObject proDetail;
    /**
     * Product fields passed in the Intent as a JSON string; supplies the coupon and click URLs and
     * is the fallback source for the coupon amount.
     */
    JSONObject proInfo;
    String proId;

    /**
     * Link opened by the buy button when no coupon link exists; if the Intent gave none, initUI
     * builds a protocol-relative item link from proId.
     */
    String urlDetail;
    String urlCoupon;
    String urlCouponShare;

    /**
     * First image URL found for the product, already given an "https:" prefix when it lacked a
     * scheme; it replaces the share picture.
     */
    String urlPict;

    /**
     * Gate for the reward: the countdown only claims coins if this is still true when it finishes.
     * The back button and onStop clear it, and no shown code sets it back to true, so stopping the
     * activity once forfeits the reward for this page.
     */
    boolean isTimer = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_detail);

        ImmersionBar.with(this)
                .reset()
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .init();
        cache = new Cache(ProDetailActivity.this);
        status_bar = findViewById(R.id.prodetail_status_bar);
        // The cast assumes the spacer's parent is a LinearLayout; any other parent makes this a
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) status_bar.getLayoutParams();
        lp.height= UIUtils.status_bar_height();
        status_bar.setLayoutParams(lp);

        backPage = findViewById(R.id.back_page);
        backPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTimer = false;
                finish();
            }
        });

        load_ad();

        try {
            // A missing key and a stored empty string both leave uObj null, which later makes the
            // reward step show the not-logged-in toast.
            if(cache.haskey("loginInfo")&&!cache.get("loginInfo","").equals("")){

                uObj = new JSONObject(cache.get("loginInfo",""));
            }
            Intent intent = getIntent();
            if(intent.hasExtra("proInfo")){
                proInfo = new JSONObject(intent.getStringExtra("proInfo"));
                // Each URL is read only if present, so absent keys leave the field null; the buy
                // button and initUI treat null and empty alike.
                if(proInfo.has("coupon_click_url")){
                    urlCoupon = proInfo.getString("coupon_click_url");
                }
                if(proInfo.has("coupon_share_url")){
                    urlCouponShare = proInfo.getString("coupon_share_url");
                }

                if(proInfo.has("click_url")){
                    urlDetail = proInfo.getString("click_url");
                }
            }

            // proId can be null if the extra is missing; it is then concatenated as the text
            // "null" into the detail, WebView and fallback item URLs.
            proId = intent.getStringExtra("proId");
            proInfo(proId);


        } catch (JSONException e) {
            e.fillInStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the page, even briefly, cancels the reward claim because onFinish checks this
        // flag.
        isTimer = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Requests the product record for the given id; only a reply whose "code" is the string "1"
     * stores "data" into proDetail and builds the UI, any other reply leaves the page unfilled
     * without a message.
     */
    private void proInfo(String proid){

        AjaxHttp.getInstance().get(UIUtils.apiUrl("taobao/detail?item_id="+proid), new JSONObject(), new AjaxHttp.DoneFunction() {
            @Override
            public void callBack(JSONObject res) throws JSONException {
                try {
                    if(res.has("code")&&res.getString("code").equals("1")){
                        proDetail = res.getJSONObject("data");
                        initUI();
                    }
                } catch (JSONException e) {
                    e.fillInStackTrace();
                }
            }
        });
    }

    /**
     * Fills every view from proDetail and attaches listeners; it reads fields set by onCreate
     * (proInfo, urlCoupon, urlDetail, proId, uObj), so it must run after onCreate has finished
     * reading the Intent.
     */
    private void initUI() throws JSONException {

        String imgurl;
        List<BannerData> imgUrls = new ArrayList<>();
        if(proDetail.has("pict_url")){
            imgurl = proDetail.getString("pict_url");
            if(imgurl.indexOf("http:")<0&&imgurl.indexOf("https:")<0){
                imgurl = "https:"+imgurl;
            }
            imgUrls.add(new BannerData(imgurl,"",1));
            urlPict = imgurl;
        }

        // small_images is expected as an object holding a "string" array; if "string" is missing
        // the extra images are skipped, and if "small_images" is not an object getJSONObject
        // throws JSONException.
        if(proDetail.has("small_images") &&proDetail.getJSONObject("small_images").has("string")){
            JSONArray smallimgs = proDetail.getJSONObject("small_images").getJSONArray("string");
            for (int i=0;i<smallimgs.length();i++){
                imgurl = smallimgs.getString(i);
                if(imgurl.indexOf("http:")<0&&imgurl.indexOf("https:")<0){
                    imgurl = "https:"+imgurl;
                }
                imgUrls.add(new BannerData(imgurl,"",1));
                // urlPict keeps the first usable image: pict_url if it was present, otherwise the
                // first small image.
                if((urlPict==null)||(urlPict.equals(""))) {
                    urlPict = imgurl;
                }
            }
        }

        // An empty list is passed through when neither image field exists, giving a banner with no
        // pages.
        initImgBanner(imgUrls);

        proTitle = findViewById(R.id.pro_title);
        if(proDetail.has("title")){
            SpannableString spannableString = new SpannableString(proDetail.getString("title"));
            proTitle.setText(spannableString);
            // Justification runs after setText so it works on the final title text.
            TextJustification.justify(proTitle);
        }

        proPrice1 = findViewById(R.id.pro_price1);
        proPrice1_1 = findViewById(R.id.pro_price1_1);

        if(proDetail.has("zk_final_price")){
            // The label part "到手价:￥" is five characters, so colouring from index 5 to the end
            // covers just the number; with "19.90" the string has 10 characters and indexes 5 to 9
            // get the highlight colour.
            String priceText = "到手价:￥"+ proDetail.getString("zk_final_price");
            SpannableStringBuilder spannableStringBuilder =  UIUtils.changeTextColor(priceText,Color.parseColor("#F85F0C"), 5, priceText.length(),20);
            proPrice1.setText(spannableStringBuilder);
            proPrice1_1.setText("￥"+ proDetail.getString("zk_final_price"));
        }

        proPrice0 = findViewById(R.id.pro_price0);
        proPrice0_1 = findViewById(R.id.pro_price0_1);

        // With no reserve price, the struck-through price falls back to the text of proPrice1_1,
        // which is "￥" plus the final price when zk_final_price existed, or whatever the layout
        // holds otherwise.
        if(proDetail.has("reserve_price") ){
            String priceText = "￥" + proDetail.getString("reserve_price");
            SpannableStringBuilder spannableStringBuilder = UIUtils.textStrikethrough(priceText,0,priceText.length());
            proPrice0.setText(spannableStringBuilder);
            proPrice0_1.setText(spannableStringBuilder);
        }else{
            String priceText = proPrice1_1.getText().toString();
            SpannableStringBuilder spannableStringBuilder = UIUtils.textStrikethrough(priceText,0,priceText.length());
            proPrice0.setText(spannableStringBuilder);
            proPrice0_1.setText(spannableStringBuilder);
        }

        proCoupon = findViewById(R.id.pro_coupon);
        // The detail record's coupon amount wins; the Intent's proInfo is consulted only when the
        // detail lacks it, and with neither the layout text stays.
        if(proDetail.has("coupon_amount")){
            proCoupon.setText("专属平台优惠券:￥" + proDetail.getString("coupon_amount"));
        }else if(proInfo != null && proInfo.has("coupon_amount")){
            proCoupon.setText("专属平台优惠券:￥" + proInfo.getString("coupon_amount"));
        }

        proVolume = findViewById(R.id.pro_volume);
        if(proDetail.has("volume")){
            String volume = proDetail.getString("volume");
            // volume must be integer text because it goes through Integer.parseInt; values above
            // 10000 are shown as a result from price_two_chu with "10000" followed by "万", smaller
            // ones unchanged.
            if(Integer.parseInt(proDetail.getString("volume"))>10000){
                volume = UIUtils.price_two_chu(proDetail.getString("volume"),"10000") + "万";
            }

            proVolume.setText("已售:"+ volume);
        }
        proShop = findViewById(R.id.pro_shop);
        if(proDetail.has("nick")){
            proShop.setText(proDetail.getString("nick"));
        }
        proImgBox = findViewById(R.id.pro_imgbox);
        proImgBox.setWebChromeClient(new WebChromeClient());
        // This client is replaced by the one set a few lines below; only the later one is in
        // effect.
        proImgBox.setWebViewClient(new WebViewClient());

        WebSettings mWebSettings = proImgBox.getSettings();
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存模式

        mWebSettings.setJavaScriptEnabled(true);

        mWebSettings.setLoadsImagesAutomatically(true);

        //支持通过js打开新窗口
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        //是否启用DOM storageAPI
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setLoadWithOverviewMode(true);

        //设置是否开启应用缓存
        mWebSettings.setAppCacheEnabled(true);

        mWebSettings.setLoadsImagesAutomatically(true);

        // With this mode an HTTPS page will not load plain-HTTP images or scripts inside it.
        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        proImgBox.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Delegates to the string overload; the default WebViewClient implementation
                // returns false, so the WebView loads each link itself instead of handing it to
                // another app.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);


            }
        });

        // The WebView shows a server page for the product id rather than fields from proDetail, so
        // it loads even if the detail record lacks description data.
        proImgBox.loadUrl(UIUtils.apiUrl("wap/tbdetail?id=" + proId));
        Log.e("ProDetailActivity:272",UIUtils.apiUrl("wap/tbdetail?id=" + proId));

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share work runs on a new thread; it parses the cached login record again
                // rather than reading the uObj field.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try{
                            // Defaults used when no share config is cached or the chosen item
                            // leaves a field empty.
                            String title = "壹品购";
                            String desc = "轻轻松松赚金币";
                            String pic = UIUtils.apiUrl("share_default.jpg");
                            String url = UIUtils.apiUrl("dwonload.php");
                            if(cache.haskey("loginInfo")&&!cache.get("loginInfo","").equals("")){

                                JSONObject uObj = new JSONObject(cache.get("loginInfo",""));
                                if(uObj.has("config_data") && uObj.getJSONObject("config_data").has("share")){
                                    JSONArray items = uObj.getJSONObject("config_data").getJSONArray("share");
                                    // One entry of config_data.share is picked by UIUtils.intRand
                                    // over the array length; each of its four fields replaces a
                                    // default only when present and non-empty.
                                    if(items.length()>0){
                                        JSONObject item = items.getJSONObject(UIUtils.intRand(items.length()));
                                        if((item != null) && (item.has("title")) && !item.getString("title").equals("")){
                                            title = item.getString("title");
                                        }
                                        if((item != null) && (item.has("desc")) && !item.getString("desc").equals("")){
                                            desc = item.getString("desc");
                                        }
                                        if((item != null) && (item.has("pic")) && !item.getString("pic").equals("")){
                                            pic = item.getString("pic");
                                        }
                                        if((item != null) && (item.has("url")) && !item.getString("url").equals("")){
                                            url = item.getString("url");
                                        }
                                    }

                                }
                            }

                            // The product picture always overrides the picture from config when
                            // one was found in initUI.
                            if((urlPict != null) && !urlPict.equals("")){
                                pic = urlPict;
                            }

                            JSONObject shareInfo = new JSONObject();
                            shareInfo.put("title",title);
                            shareInfo.put("desc",desc);
                            shareInfo.put("pic",pic);
                            shareInfo.put("url",url);
                            // The four keys title, desc, pic and url are the fields passed to
                            // weixin.share, together with the "webpage" kind and the value 0.
                            weixin.share(MainActivity.api, ProDetailActivity.this, "webpage",0,shareInfo);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        // Fallback link built from the id when the Intent carried no click_url; it has no scheme.
        if((urlDetail == null) || (urlDetail.equals(""))){
            urlDetail = "//item.taobao.com/item.htm?id=" + proId;
        }

        findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The buy button only acts when the package "com.taobao.taobao" is installed;
                // otherwise it shows a toast.
                if(UIUtils.isInstallApk(ProDetailActivity.this,"com.taobao.taobao")){
                    String tbInit = "0";
                    // A cached "tbInit" value of "1" selects Taobao.openDetail; any other value,
                    // or no key (default "0"), selects oldOpenDetail.
                    if(cache.haskey("tbInit")){
                        tbInit = cache.get("tbInit","");
                    }

                    // The coupon link takes priority; the plain detail link is used only when the
                    // coupon link is null or empty.
                    if((urlCoupon != null)&&!urlCoupon.equals("")){
                        if(tbInit.equals("1")){
                            Taobao.openDetail(ProDetailActivity.this,urlCoupon);
                        }else{
                            Taobao.oldOpenDetail(ProDetailActivity.this,urlCoupon);
                        }

                    }else{
                        if(tbInit.equals("1")){
                            Taobao.openDetail(ProDetailActivity.this,urlDetail);
                        }else{
                            Taobao.oldOpenDetail(ProDetailActivity.this,urlDetail);
                        }

                    }

                }else{
                    UIUtils.toast("还没有安装淘宝");
                }

            }
        });
        pageTitle = findViewById(R.id.page_title);
        // 停留倒计时结束后领取金币
        new CountDownTimer(16000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so a tick at 15999 ms shows "15s".
                pageTitle.setText("商品详情" + " (" + millisUntilFinished / 1000 + "s)");
            }

            public void onFinish() {

                pageTitle.setText("商品详情");
                // The flag is checked only at the end, so leaving and returning mid-count still
                // means no reward.
                if(isTimer){
                    try {
                        JSONObject data = new JSONObject();
                        // A fixed request of 5 coins is sent; the server reply decides how many
                        // are actually granted and reported.
                        data.put("jinbi", 5);
                        if((uObj != null) && uObj.has("id")) {
                            String user_id = uObj.getString("id");
                            // The id must parse as an integer; values below 1 get a toast to log
                            // in again and no request is sent. Non-numeric text would make
                            // parseInt throw NumberFormatException.
                            if (Integer.parseInt(user_id) < 1) {
                                UIUtils.toast("登陆信息不正确,请重新登陆");
                            } else {
                                data.put("user_id", user_id);
                                // AjaxHttp.post reads the target address from the "reqUrl" entry
                                // of the same data object.
                                data.put("reqUrl", UIUtils.apiUrl("member/jinbiadd"));

                                AjaxHttp.getInstance().post(data, new AjaxHttp.DoneFunction() {
                                    @Override
                                    public void callBack(JSONObject res) throws JSONException {
                                        if ((res.has("code") && res.getString("code").equals("1"))) {

                                            // The toast shows the server's "openjinbi" value,
                                            // which may differ from the 5 requested.
                                            if (res.getJSONObject("data").has("openjinbi")) {
                                                UIUtils.toast("恭喜获得" + res.getJSONObject("data").getString("openjinbi") + "金币");
                                            }
                                            // Only keys already in the cached record are updated,
                                            // so a record without "jinbi" or "jbtocny" gains no
                                            // new key.
                                            if (uObj.has("jinbi") && res.getJSONObject("data").has("jinbi")) {
                                                uObj.put("jinbi", res.getJSONObject("data").getString("jinbi"));
                                            }

                                            if (uObj.has("jbtocny") && res.getJSONObject("data").has("jbtocny")) {
                                                uObj.put("jbtocny", res.getJSONObject("data").getString("jbtocny"));
                                            }

                                            // The updated record is written both to the cache and
                                            // to MainActivity.loginInfo so other screens read the
                                            // new balance.
                                            cache.put("loginInfo", uObj.toString());
                                            MainActivity.loginInfo = uObj.toString();
                                        } else {
                                            // On a failed reply the server message is shown if
                                            // present, otherwise a generic network message.
                                            if (res.has("msg")) {
                                                UIUtils.toast(res.getString("msg"));
                                            } else {
                                                UIUtils.toast("网络异常,请稍后在试");
                                            }
                                        }

                                    }
                                });

                            }
                        }else{
                            UIUtils.toast("您还没有登陆,不能领取金币");
                        }
                    } catch (JSONException e1) {
                        e1.fillInStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Configures a centred circle indicator and binds each BannerData's imageUrl through Glide
     * with 30-pixel rounded corners and a loading drawable shown as the thumbnail until the real
     * image arrives.
     */
    private void initImgBanner(List<BannerData> imgUrls) {
        proimgBanner = findViewById(R.id.pro_img);
        proimgBanner.setIndicator(new CircleIndicator(this));
        proimgBanner.setIndicatorGravity(IndicatorConfig.Direction.CENTER);

        proimgBanner.setIndicatorSelectedWidth((int)BannerUtils.dp2px(30));
        proimgBanner.setIndicatorRadius(15);
        proimgBanner.setIndicatorSpace(10);

        proimgBanner.setAdapter(new BannerImageAdapter<BannerData>(imgUrls) {
            @Override
            public void onBindView(BannerImageHolder holder, BannerData data, int position, int size) {
                Glide.with(holder.itemView)
                        .load(data.imageUrl)
                        .thumbnail(Glide.with(holder.itemView).load(R.drawable.loading))
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(30))).into(holder.imageView);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        });
    }

    /**
     * Returns true only for a non-empty string that contains "http" and does not contain
     * "s.click"; for example a value holding both substrings returns false.
     */
    private boolean checkUrlValid( String clickUrl) {
        if ((clickUrl == null) || clickUrl.equals("")) {
            return false;
        }
        if (clickUrl.contains("http") && !clickUrl.contains("s.click")) {
            return true;
        }
        return false;
    }

    private void load_ad() {
        final FrameLayout ad_show = findViewById(R.id.pro_detail_ad);
        // Posting defers the ad request to a later message on the main thread, by which point the
        // frame has normally been laid out, so box.getWidth() in ntunifAd yields the real width
        // rather than 0.
        ad_show.post(new Runnable() {
            @Override
            public void run() {

                ntunifAd(ad_show);
                return;

            }
        });
    }
    /**
     * Fills the given frame with one native ad. A cached "onlycsj" of "yes" forces Ad.ad_native2;
     * otherwise UIUtils.intToEven(0) chooses between the Gdt unified ad and Ad.ad_native2.
     */
    private void ntunifAd(final ViewGroup box){
        // Inflated up front so the Gdt callback can fill it; it is only added to the box when the
        // Gdt ad has a non-empty image URL.
        final View view_ad = LayoutInflater.from(ProDetailActivity.this).inflate(R.layout.activity_ad_item_zxl,null);

        if( cache.haskey("onlycsj") && cache.get("onlycsj", "").equals("yes")){
            Ad.ad_native2(ProDetailActivity.this, ProDetailActivity.this,UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                @Override
                public void callBack(int adtype, View view) throws JSONException {

                    // In every Ad.ad_native2 callback, adtype 0 clears the box and adtype 1
                    // replaces its contents with the returned view; the getParent check avoids
                    // adding a view that already has a parent, which addView rejects with
                    // IllegalStateException. Other adtype values change nothing.
                    switch (adtype){
                        case 0:
                            if (box.getChildCount() > 0) {
                                box.removeAllViews();
                            }
                            break;
                        case 1:
                            if (box.getChildCount() > 0) {
                                box.removeAllViews();
                            }
                            if((view != null) && (view.getParent() == null)){
                                box.addView(view);
                            }

                            break;
                    }

                }
            });
            return;
        }

        // UIUtils.intToEven(0) returning true selects case 0 (the Gdt ad), false selects case 1
        // (Ad.ad_native2).
        int idx = UIUtils.intToEven(0)?0:1;
        switch (idx){
            case 0:
                Gdt.getInstance().loadNativeUnifiedAd("3041476385970625", ProDetailActivity.this, ProDetailActivity.this, new Gdt.DoneFunctionzxl() {
                    @Override
                    public void callBack(int code, NativeUnifiedADData ad) throws JSONException {
                        // Any code other than 1, or a null ad, leaves the box untouched with no
                        // fallback.
                        if( (code == 1) && (ad != null)){
                            final FrameLayout btn_download_box = view_ad.findViewById(R.id.btn_download_box);
                            final Button btn_download_is = view_ad.findViewById(R.id.btn_download_is);
                            final Button btn_download_cancel = view_ad.findViewById(R.id.btn_download_cancel);
                            final Button mDownloadButton = view_ad.findViewById(R.id.btn_download);
                            final Button mDownloadButtonStop = view_ad.findViewById(R.id.btn_downloadstop);

                            final ImageView imgPoster = view_ad.findViewById(R.id.img_poster);
                            final TextView textTitle = view_ad.findViewById(R.id.text_title);
                            final TextView textDesc = view_ad.findViewById(R.id.text_desc);
                            NativeAdContainer container = view_ad.findViewById(R.id.native_ad_container);
                            final TextView ad_down_jindu = view_ad.findViewById(R.id.ad_down_jindu);
                            final LinearLayout native_ad_box = view_ad.findViewById(R.id.native_ad_box);
                            RelativeLayout modal_rl = view_ad.findViewById(R.id.modal_rl);
                            List<View> clickableViews = new ArrayList<View>();
                            final ArrayList<View> customViews = new ArrayList<View>();

                            // Titles, images and click binding are set only for pattern types 1
                            // and 4; for other types the layout is still added below if the ad
                            // reports an image URL, but with nothing filled in or bound.
                            if (ad.getAdPatternType() == 1 || ad.getAdPatternType() == 4 ) {

                                textTitle.setText(ad.getTitle());
                                textDesc.setText(ad.getDesc());

                                Glide.with(ProDetailActivity.this)
                                        .load(ad.getImgUrl())
                                        .into(imgPoster);

                                RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                                Glide.with(ProDetailActivity.this)
                                        .load(ad.getIconUrl())
                                        .apply(options)
                                        .into(((ImageView)view_ad.findViewById(R.id.img_logo)));

                                // App ads label the action button "下载"; both branches register the
                                // poster and that button as the clickable views passed to
                                // bindAdToView.
                                if (ad.isAppAd()) {

                                    View contentView = LayoutInflater.from(ProDetailActivity.this).inflate(R.layout.modal_ad_down, null);
                                    LinearLayout modal_ad_page = contentView.findViewById(R.id.modal_ad_page);

                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) modal_ad_page.getLayoutParams();
                                    lp.height = UIUtils.winHeight();
                                    modal_ad_page.setLayoutParams(lp);

                                    contentView.findViewById(R.id.modal_btn_ok).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupWindow.dismiss();
                                        }
                                    });

                                    clickableViews.add(imgPoster);
                                    clickableViews.add(btn_download_is);
                                    btn_download_is.setText("下载");

                                } else {
                                    clickableViews.add(imgPoster);
                                    clickableViews.add(btn_download_is);
                                }

                                // Binding registers the clickable views with the SDK inside the
                                // NativeAdContainer; the null argument leaves the SDK's own layout
                                // parameters unset.
                                ad.bindAdToView(ProDetailActivity.this, container, null, clickableViews, customViews);



                                ad.setNativeAdEventListener(new NativeADEventListener() {


                                    @Override
                                    public void onADExposed() {
                                        Log.e("FragmentHome", "onADExposed: ");
                                    }

                                    @Override
                                    public void onADClicked() {
                                        // 点击回传

                                        Log.e("FragmentHome", "onADClicked:  clickUrl: " + NativeUnifiedADData.ext.get("clickUrl"));
                                    }

                                    @Override
                                    public void onADError(AdError error) {
                                        // 广告投放异常回传
                                        Log.e("FragmentHome", "onADError error code :" + error.getErrorCode() + "  error msg: " + error.getErrorMsg());
                                    }

                                    @Override
                                    public void onADStatusChanged() {
                                        // 下载状态变更回传
                                        int appStatus = ad.getAppStatus();  // 获取app 状态
                                        Log.e("FragmentHome", "onADStatusChanged: " + appStatus);
                                        // Status 4 shows the progress percentage and the stop
                                        // button; every other status shows the download button and
                                        // hides the stop button.
                                        if (appStatus == 4) {
                                            ad_down_jindu.setText("正在努力下载中..." + ad.getProgress() + "%");
                                            mDownloadButtonStop.setVisibility(View.VISIBLE);
                                        } else {
                                            mDownloadButton.setVisibility(View.VISIBLE);
                                            mDownloadButtonStop.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }


                            // getImgUrl is called directly, so a null image URL would throw
                            // NullPointerException here; an empty one falls back to Ad.ad_native2.
                            if(!ad.getImgUrl().equals("")){
                                if (box.getChildCount() > 0) {
                                    box.removeAllViews();
                                }
                                box.addView(view_ad);
                            }else{
                                Ad.ad_native2(ProDetailActivity.this, ProDetailActivity.this,UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                                    @Override
                                    public void callBack(int adtype, View view) throws JSONException {

                                        switch (adtype){
                                            case 0:
                                                if (box.getChildCount() > 0) {
                                                    box.removeAllViews();
                                                }
                                                break;
                                            case 1:
                                                if (box.getChildCount() > 0) {
                                                    box.removeAllViews();
                                                }
                                                if((view != null) && (view.getParent() == null)){
                                                    box.addView(view);
                                                }

                                                break;
                                        }

                                    }
                                });
                            }
                        }
                    }
                });
                break;
            case 1:
                // The same placement logic as the other ad_native2 callbacks, used when the random
                // choice picks this source.
                Ad.ad_native2(ProDetailActivity.this, ProDetailActivity.this,UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                    @Override
                    public void callBack(int adtype, View view) throws JSONException {

                        switch (adtype){
                            case 0:
                                if (box.getChildCount() > 0) {
                                    box.removeAllViews();
                                }
                                break;
                            case 1:
                                if (box.getChildCount() > 0) {
                                    box.removeAllViews();
                                }
                                if((view != null) && (view.getParent() == null)){
                                    box.addView(view);
                                }

                                break;
                        }

                    }
                });
                break;
        }

    }
}
