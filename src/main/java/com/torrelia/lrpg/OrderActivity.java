/*
 * Shows an order confirmation screen for redeeming one product with the user's stored balance,
 * plus a native ad slot. onCreate sizes the status bar padding, schedules the ad, binds views
 * through initView, then fills the recipient fields from the cached loginInfo JSON and the product
 * fields from the proInfo intent extra. Those fields are shared state: editAddress overwrites the
 * recipient values, and the submit handler checks all of them before posting the order. A
 * successful reply writes the new balance back to the cache and to MainActivity.loginInfo, then
 * opens the order log page and closes this screen.
 */
package com.torrelia.lrpg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.UIPopupWindow;
import com.torrelia.lrpg.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds recipient, product and balance values as fields so the submit listener created in initView
 * reads whatever is current at tap time, including edits made later through editAddress.
 */
public class OrderActivity extends AppCompatActivity {
    FrameLayout backPage;
    TextView pageTitle;
    LinearLayout status_bar;

    /**
     * Created in onCreate before anything reads it; both the loginInfo lookup and the onlycsj ad
     * check go through it.
     */
    Cache cache;
    /**
     * Stays null when loginInfo is absent or lacks an id; the submit handler treats null, empty
     * and "0" alike as not logged in.
     */
    String user_id;
    TextView sh_name;
    TextView sh_phone;
    TextView sh_address;

    ImageView pro_img;
    TextView pro_title;
    TextView pro_price;
    TextView pro_qty;
    TextView pro_amount;
    TextView order_amount;

    /**
     * Kept apart from the TextViews so validation reads plain strings; set from loginInfo first
     * and replaced by editAddress.
     */
    String shr_name;
    String shr_phone;
    String shr_address;
    /**
     * Starts at 0, so a missing balance key makes any positive price fail the balance check: price
     * "10" gives 0 < 10 and the order stops.
     */
    Float balance = 0f;

    JSONObject proInfo;
    /**
     * proId is sent as pro_id; the order_pro_* strings hold the values shown on screen and are
     * sent unchanged with the order.
     */
    String proId;
    /**
     * Stock count kept as text; only null, empty and "0" block the order.
     */
    String pro_kc;
    String order_pro_img;
    String order_pro_title;
    String order_pro_amount;
    /**
     * The parsed loginInfo object; the submit callback writes the new balance into it and saves it
     * back to the cache.
     */
    JSONObject uObj;

    /**
     * Shared by the address sheet and the ad download dialog's OK handler; each dismiss acts on
     * whatever popup was stored last.
     */
    PopupWindow popupWindow;
    int keyboardHeight = 0;
    boolean keyboardIsOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        //沉浸式状态栏
        ImmersionBar.with(this).reset().statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .init();

        cache = new Cache(this);

        //状态栏填充
        status_bar = findViewById(R.id.order_status_bar);
        // Sets the placeholder's height to the status bar height so content starts below it under
        // the immersive bar.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) status_bar.getLayoutParams();
        linearParams.height = UIUtils.status_bar_height();
        status_bar.setLayoutParams(linearParams);
        //页面回退
        backPage = findViewById(R.id.back_page);
        backPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderActivity.this.finish();
            }
        });
        // load_ad only posts a task, so the ad request itself runs after initView and the intent
        // parsing below.
        load_ad();
        // Must run before the try block, which writes into the TextViews that initView looks up.
        initView();
        //接收参数
        try {
            // Both checks keep the JSONObject constructor away from a missing or empty cached
            // string; without loginInfo every recipient field and user_id stay null.
            if (cache.haskey("loginInfo") && !cache.get("loginInfo","").equals("")) {
                uObj = new JSONObject(cache.get("loginInfo",""));

                if(uObj.has("id")){
                    user_id = uObj.getString("id");
                }

                // Each key is copied to both the label and the field, so an absent key leaves the
                // label as laid out and the field null, which later blocks submission.
                if(uObj.has("shr_name")){
                    sh_name.setText(uObj.getString("shr_name"));
                    shr_name = uObj.getString("shr_name");
                }
                if(uObj.has("shr_phone")){
                    sh_phone.setText(uObj.getString("shr_phone"));
                    shr_phone = uObj.getString("shr_phone");
                }
                if(uObj.has("shr_address")){
                    sh_address.setText(uObj.getString("shr_address"));
                    shr_address = uObj.getString("shr_address");
                }
                // The balance arrives as a string and is parsed, so "12.50" becomes 12.5f.
                if(uObj.has("balance")){
                    balance = Float.parseFloat(uObj.getString("balance"));
                }
            }
            Intent intent = getIntent();
            if(intent.hasExtra("proId")){
                proId = intent.getStringExtra("proId");
            }
            if(intent.hasExtra("proInfo")){
                // proInfo arrives as a JSON string extra and is parsed here; without it all
                // product fields stay null.
                proInfo = new JSONObject(intent.getStringExtra("proInfo"));
                if(proInfo.has("img")){
                    // Glide loads the image asynchronously with 30-pixel rounded corners; the URL
                    // is also kept to send with the order.
                    RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                    Glide.with(OrderActivity.this).load(proInfo.getString("img")).apply(options).into(pro_img);

                    order_pro_img = proInfo.getString("img");
                }
                if(proInfo.has("title")){
                    pro_title.setText(proInfo.getString("title"));
                    order_pro_title = proInfo.getString("title");
                }
                if(proInfo.has("price")){
                    // With quantity fixed at one, the unit price, line amount and balance cost all
                    // show the same value: price "10" shows ￥10, ￥10 and 消耗余额:10.
                    pro_price.setText("￥"+proInfo.getString("price"));
                    pro_amount.setText("￥"+proInfo.getString("price"));
                    order_amount.setText("消耗余额:"+proInfo.getString("price"));
                    order_pro_amount = proInfo.getString("price");
                }
                if(proInfo.has("kc")){
                    pro_kc = proInfo.getString("kc");
                }
            }
        }catch (JSONException e){
            // A JSONException skips the remaining keys, so fields after the failing one stay null;
            // the address listener below is still installed.
            e.fillInStackTrace();
        }

        //修改地址
        findViewById(R.id.order_edit_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editAddress();
            }
        });
    }

    /**
     * Looks up the views and installs the submit handler, whose checks run in a fixed order so
     * only the first missing item is reported.
     */
    private void initView() {
        sh_name = findViewById(R.id.sh_name);
        sh_phone = findViewById(R.id.sh_phone);
        sh_address = findViewById(R.id.sh_address);
        pro_img = findViewById(R.id.pro_img);
        pro_title = findViewById(R.id.pro_title);
        pro_price = findViewById(R.id.pro_price);
        pro_qty = findViewById(R.id.pro_qty);
        pro_amount = findViewById(R.id.pro_amount);
        order_amount = findViewById(R.id.order_amount);
        //提交订单
        findViewById(R.id.duihuan_btn_ordersave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(user_id == null || user_id.equals("") || user_id.equals("0")){
                    UIUtils.toast("您还没有登陆或登陆过期,请重新登陆");
                    return;
                }

                if(shr_name == null || shr_name.equals("")){
                    UIUtils.toast("请填写收货人姓名");
                    return;
                }
                if(shr_phone == null || shr_phone.equals("")){
                    UIUtils.toast("请填写收货人手机号");
                    return;
                }
                if(shr_address == null || shr_address.equals("")){
                    UIUtils.toast("请填写收货人地址");
                    return;
                }
                // Stock is compared as text, so "0" blocks and "3" passes.
                if(pro_kc == null || pro_kc.equals("") || pro_kc.equals("0")){
                    UIUtils.toast("礼品库存不足");
                    return;
                }

                // Compares the float balance with the parsed price: balance 12.5 and price "10"
                // passes; balance 5 and price "10" shows 余额不足:5.0 and stops.
                if(balance < Float.parseFloat(order_pro_amount)){
                    UIUtils.toast("余额不足:"+balance);
                    return;
                }

                try {
                    // Quantity is always sent as "1"; the target URL travels inside the params
                    // under reqUrl for AjaxHttp to use.
                    JSONObject params = new JSONObject();
                    params.put("user_id",user_id);
                    params.put("pro_id",proId);
                    params.put("pro_title",order_pro_title);
                    params.put("pro_img",order_pro_img);
                    params.put("amount",order_pro_amount);
                    params.put("shr_name",shr_name);
                    params.put("shr_phone",shr_phone);
                    params.put("shr_address",shr_address);
                    params.put("qty","1");
                    params.put("reqUrl",UIUtils.apiUrl("order/add"));
                    // The button stays off while the order is on its way, so a second tap can't
                    // redeem the product twice; a refusal turns it on again.
                    view.setEnabled(false);
                    AjaxHttp.getInstance().post(params, new AjaxHttp.DoneFunction() {
                        @Override
                        public void callBack(JSONObject json) throws JSONException {
                            // Success needs code equal to the string "1"; any other code, or none,
                            // takes the else branch.
                            if(json.has("code") && json.getString("code").equals("1") ){
                                if(json.has("data")){
                                    if(json.getJSONObject("data").has("balance")){
                                        // The server's new balance replaces the old one in uObj,
                                        // the cache and MainActivity.loginInfo, so other screens
                                        // see the deducted amount.
                                        uObj.put("balance", json.getJSONObject("data").getString("balance"));
                                        cache.put("loginInfo", uObj.toString());

                                        Log.e("OrderActivity:201",uObj.toString());
                                        MainActivity.loginInfo = uObj.toString();
                                        // Opens the redemption log for this user and finishes, so
                                        // back does not return to an order screen already spent.
                                        Intent intent = new Intent(OrderActivity.this,WebpageActivity.class);
                                        intent.putExtra("title","兑换记录");
                                        intent.putExtra("data", UIUtils.apiUrl("wap/orderlog?user_id="+user_id));
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }else{
                                view.setEnabled(true);
                                if (json.has("msg")){
                                    UIUtils.toast(json.getString("msg"));
                                }else{
                                    UIUtils.toast("提交订单失败,请重新试");
                                }
                            }
                        }
                    });
                }catch (JSONException e){
                    e.fillInStackTrace();
                }
            }
        });
    }

    //修改地址信息
    public void editAddress(){
        // Inflates the address form and shows it at the bottom through UIPopupWindow.BottomShow,
        // keeping the returned window in popupWindow for dismissal.
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_order_address,null);
        popupWindow = UIPopupWindow.BottomShow(OrderActivity.this,contentView,getWindow().getDecorView());

        TextView order_username = contentView.findViewById(R.id.order_username);
        TextView order_phone = contentView.findViewById(R.id.order_phone);
        TextView order_address = contentView.findViewById(R.id.order_address);


        contentView.findViewById(R.id.btn_address_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the three inputs as typed; empty entries are accepted here and only
                // rejected when the order is submitted.
                sh_name.setText(order_username.getText());
                shr_name = order_username.getText().toString();
                sh_phone.setText(order_phone.getText());
                shr_phone = order_phone.getText().toString();
                sh_address.setText(order_address.getText());
                shr_address = order_address.getText().toString();

                popupWindow.dismiss();
            }
        });

    }
    //信息流广告--自渲染
    private void load_ad() {
        // Posting to the container defers the ad load to a later turn of the UI thread, after
        // onCreate returns, so box.getWidth() is read then rather than during onCreate.
        FrameLayout ad_show = findViewById(R.id.order_ad);
        ad_show.post(new Runnable() {
            @Override
            public void run() {
                ntunifAd(ad_show);
            }
        });
    }
    //自定义广告View
    private void ntunifAd(ViewGroup box) {
        // Tries the Gdt loader first unless the cache flag onlycsj is "yes"; a Gdt ad with another
        // pattern type or an empty image URL, and the flag case, go to Ad.ad_native2 instead.
        View adItemView = LayoutInflater.from(OrderActivity.this).inflate(R.layout.activity_ad_item_zxl, null);
        // Anything but a stored "yes" takes the Gdt path, including a missing key.
        if(!cache.haskey("onlycsj") || !cache.get("onlycsj","").equals("yes")){
            Gdt.getInstance().loadNativeUnifiedAd("YOUR_GDT_PLACEMENT_ID", OrderActivity.this, OrderActivity.this, new Gdt.DoneFunctionzxl() {
                @Override
                public void callBack(int status, NativeUnifiedADData ad) throws JSONException {
                    // A Gdt status other than 1 or a null ad does nothing here, leaving the slot
                    // as it is.
                    if(status == 1 && ad!=null){
                        FrameLayout btnDownloadBox = adItemView.findViewById(R.id.btn_download_box);
                        Button btnDownloadIs = adItemView.findViewById(R.id.btn_download_is);
                        Button btnDownloadCancel = adItemView.findViewById(R.id.btn_download_cancel);
                        Button mDownloadButton = adItemView.findViewById(R.id.btn_download);
                        Button mDownloadButtonStop = adItemView.findViewById(R.id.btn_downloadstop);
                        ImageView poster = adItemView.findViewById(R.id.img_poster);
                        TextView title = adItemView.findViewById(R.id.text_title);
                        TextView desc = adItemView.findViewById(R.id.text_desc);
                        NativeAdContainer container = adItemView.findViewById(R.id.native_ad_container);
                        TextView ad_down_jindu = adItemView.findViewById(R.id.ad_down_jindu);
                        LinearLayout adBox = adItemView.findViewById(R.id.native_ad_box);
                        RelativeLayout modalLayout = adItemView.findViewById(R.id.modal_rl);

                        // clickableViews lists the views that bindAdToView makes respond as ad
                        // clicks; the poster and btnDownloadIs are added in both branches below.
                        List<View> clickableViews = new ArrayList<>();
                        ArrayList<View> customViews = new ArrayList<>();

                        // Only pattern types 1 and 4 get their text and images filled, are bound
                        // and get a listener. Other types go to the Ad.ad_native2 fallback below.
                        if (ad.getAdPatternType() == 1 ||ad.getAdPatternType() ==4 ) {
                            title.setText(ad.getTitle());
                            desc.setText(ad.getDesc());
                            Glide.with(OrderActivity.this).load(ad.getImgUrl()).into(poster);
                            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                            Glide.with(OrderActivity.this).load(ad.getIconUrl()).apply(options).into((ImageView) adItemView.findViewById(R.id.img_logo));
                            if(ad.isAppAd()) {
                                View downView = LayoutInflater.from(OrderActivity.this).inflate(R.layout.modal_ad_down,null);
                                LinearLayout modal_page = downView.findViewById(R.id.modal_ad_page);
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)modal_page.getLayoutParams();
                                // The download dialog page is sized to the full window height.
                                params.height = UIUtils.winHeight();
                                modal_page.setLayoutParams(params);
                                downView.findViewById(R.id.modal_btn_ok).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        popupWindow.dismiss();
                                    }
                                });
                                clickableViews.add(poster);
                                clickableViews.add(btnDownloadIs);
                                // App ads relabel the button as 下载.
                                btnDownloadIs.setText("下载");
                            }else{
                                clickableViews.add(poster);
                                clickableViews.add(btnDownloadIs);
                            }

                            // The ad is bound to the container before the listener is set;
                            // customViews is passed empty.
                            ad.bindAdToView(OrderActivity.this, container, null, clickableViews, customViews);
                            ad.setNativeAdEventListener(new NativeADEventListener() {
                                @Override
                                public void onADExposed() {
                                    Log.e("FragmentHome", "onADExposed: ");
                                }
                                @Override
                                public void onADClicked() {
                                    // clickUrl is read from the static ext map of
                                    // NativeUnifiedADData, for logging only.
                                    Log.e("FragmentHome", "onADClicked:  clickUrl: " + NativeUnifiedADData.ext.get("clickUrl"));
                                }
                                @Override
                                public void onADError(AdError error) {
                                    Log.e("FragmentHome", "onADError error code :" + error.getErrorCode() + "  error msg: " + error.getErrorMsg());
                                }
                                @Override
                                public void onADStatusChanged() {
                                    // Any status other than 4 shows the download button and hides
                                    // the stop button, leaving the progress text as it was last
                                    // set.
                                    int appStatus = ad.getAppStatus();
                                    Log.e("FragmentHome", "onADStatusChanged: " + appStatus);
                                    // 状态4为下载中，显示下载进度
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
                        // An empty image URL or an unbound pattern type from GDT counts as no
                        // content and triggers the Ad.ad_native2 fallback. The fallback gets the
                        // slot width converted from px to dp, with height 0.
                        if((ad.getAdPatternType() == 1 || ad.getAdPatternType() == 4) && !ad.getImgUrl().equals("")) {
                            // Clearing first keeps a single ad in the slot when a load replaces an
                            // earlier one.
                            if(box.getChildCount() > 0) {
                                box.removeAllViews();
                            }
                            box.addView(adItemView);
                        }else{
                            //广点通没有内容--重新从穿山甲加载
                            Ad.ad_native2(OrderActivity.this,OrderActivity.this, UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                                @Override
                                public void callBack(int adstatus, View adview) throws JSONException {
                                    // Status 1 with a view that has no parent adds it; a view
                                    // already attached elsewhere is skipped, since addView throws
                                    // for a child that has a parent.
                                    if(adstatus == 1){
                                        if(box.getChildCount() > 0) {
                                            box.removeAllViews();
                                        }
                                        if (adview != null) {
                                            if(adview.getParent() == null){
                                                box.addView(adview);
                                            }
                                        }
                                    }else if(adstatus == 0){
                                        if(box.getChildCount() > 0) {
                                            box.removeAllViews();
                                        }
                                    }

                                }
                            });
                        }
                    }

                }
            });
        }else{
            // Same handling as the fallback above, used directly when the onlycsj flag is "yes".
            Ad.ad_native2(this,this, UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                @Override
                public void callBack(int adstatus, View adview) throws JSONException {
                    if(adstatus == 1){
                        if(box.getChildCount() > 0) {
                            box.removeAllViews();
                        }
                        if (adview != null) {
                            if(adview.getParent() == null){
                                box.addView(adview);
                            }
                        }
                    }else if(adstatus == 0){
                        if(box.getChildCount() > 0) {
                            box.removeAllViews();
                        }
                    }

                }
            });
        }
    }
}
