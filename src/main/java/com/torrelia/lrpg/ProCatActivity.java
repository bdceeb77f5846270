/*
 * Shows product categories as a row of tabs, with a paged list of products for the chosen tab
 * below it and an ad appended after each page. onCreate sizes the status-bar spacer, wires the
 * back button and the scroll-to-bottom loader, then calls load_cat. Its answer goes to changeCat,
 * which rebuilds the tabs and, for the selected tab, resets the page number, clears the list and
 * calls get_pro_list. get_pro_list reads the shared fields cat and proPageNo, so both must be set
 * before it runs. Each answer appends product rows and then one ad, through ntunifAd or
 * Ad.ad_native2.
 */
package com.torrelia.lrpg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.torrelia.lrpg.utils.TextJustification;
import com.torrelia.lrpg.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProCatActivity extends AppCompatActivity {
    FrameLayout backPage;
    JSONObject uObj;
    Cache cache;
    /**
     * Set to false by the back button and by onStop.
     */
    boolean isTimer = true;

    LinearLayout pro_cat_box;
    LinearLayout pro_cat_list;
    /**
     * Holds the most recent page of products received. Each answer replaces it, while rows already
     * shown stay in pro_cat_list.
     */
    JSONArray pList;
    /**
     * Categories from the last successful catlist answer. Tab clicks index into this array by each
     * tab's stored position.
     */
    JSONArray catList;

    /**
     * One-based page of the product list. It is reset to 1 when a tab is selected and raised by
     * one each time the list is scrolled to the bottom.
     */
    int proPageNo = 1;
    /**
     * Counts ACTION_MOVE events since the last finger lift, so a plain tap with no movement never
     * triggers a page load.
     */
    int scrIsBottom = 0;
    /**
     * tb_cat_id of the selected tab, starting as "16" and overwritten when changeCat selects a
     * tab. A scroll-triggered load that happens before any tab is selected uses this starting
     * value.
     */
    String cat = "16";

    PopupWindow popupWindow;
    LinearLayout status_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_cat);
        // Resets the bar style to dark status-bar icons and a white navigation bar.
        ImmersionBar.with(this).reset().statusBarDarkFont(true).navigationBarColor(R.color.white).init();
        cache = new Cache(this);

        //状态栏
        status_bar = findViewById(R.id.prodetail_status_bar);
        // Gives the spacer the status bar height from UIUtils, so the content below starts after
        // that height.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) status_bar.getLayoutParams();
        params.height = UIUtils.status_bar_height();
        status_bar.setLayoutParams(params);
        // 返回
        backPage = findViewById(R.id.back_page);
        backPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before finishing, as onStop also does.
                isTimer = false;
                finish();
            }
        });

        pro_cat_box = findViewById(R.id.pro_cat_box);
        pro_cat_list = findViewById(R.id.pro_cat_list);

        /**
         * 滚动条已底部
         */
        View scrollView = findViewById(R.id.home_scrollview);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_MOVE){//滑动时的判断次数
                    scrIsBottom++;
                }
                // On finger lift, a load is considered only if the gesture included movement. The
                // counter is reset first so the next gesture starts from zero.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(scrIsBottom > 0){
                        scrIsBottom = 0;
                        View contentView = ((ScrollView) v).getChildAt(0);
                        // The ScrollView's single child is its content, and the end is reached
                        // when the content's measured height is no more than scrollY plus the
                        // visible height. Example: content 3000, viewport 1200 and scrollY 1800
                        // give 3000 <= 3000, so the next page loads.
                        if (contentView.getMeasuredHeight() <= v.getScrollY() + v.getHeight()) {
                            UIUtils.toast("正在加载下一页");
                            //滚动到底部加载下一页
                            proPageNo++;
                            get_pro_list();
                        }
                    }
                }
                // Returning false leaves the event to the ScrollView, so scrolling itself still
                // works.
                return false;
            }
        });
        // Starts the chain: categories load first, then changeCat requests the first product page.
        load_cat();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isTimer = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches the category list with empty params. Only a code of "1" with a non-empty data array
     * stores catList and selects the entry at position 0; any other answer creates no tabs and
     * requests no products.
     */
    private void load_cat(){
        JSONObject params = new JSONObject();
        AjaxHttp.getInstance().get(UIUtils.apiUrl("taobao/catlist"), params, new AjaxHttp.DoneFunction() {
            @Override
            public void callBack(JSONObject rsp) throws JSONException {
                try {
                    if(rsp.has("code") && rsp.getString("code").equals("1")){
                        if(rsp.has("data") && rsp.getJSONArray("data").length()>0){
                            catList = rsp.getJSONArray("data");
                            changeCat(catList,0);
                        }
                    }
                } catch (JSONException ee) {
                    ee.fillInStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds every tab from catArr and selects the one at position catInt, giving only that tab
     * the active underline. It is called with the fresh list on first load and with catList on
     * each tab click, so every click recreates all tab views. Entries whose tb_cat_id or name is
     * missing or empty get no view; if the entry at catInt is one of these, no tab is selected and
     * no products are requested.
     */
    private void changeCat(JSONArray catArr,int catInt){
        if(catArr== null || catArr.length()==0) return;
        try {
            if(pro_cat_box.getChildCount() > 0){
                pro_cat_box.removeAllViews();
            }
            for(int i=0;i<catArr.length(); i++){
                View pro_view = LayoutInflater.from(ProCatActivity.this).inflate(R.layout.activity_procat_item, null);
                FrameLayout cat_box = pro_view.findViewById(R.id.cat_box);
                TextView cat_index = pro_view.findViewById(R.id.cat_index);
                TextView cat_id = pro_view.findViewById(R.id.cat_id);
                TextView cat_name = pro_view.findViewById(R.id.cat_name);

                JSONObject pObj = catArr.getJSONObject(i);
                if(!pObj.has("tb_cat_id") || pObj.getString("tb_cat_id").equals("")){continue;}
                if(!pObj.has("name") || pObj.getString("name").equals("")){continue;}
                // The tab stores its position in catArr, not its position among the tabs shown.
                // This lets the click handler index catList directly even when earlier entries
                // were skipped.
                cat_index.setText(i+"");
                cat_id.setText(pObj.getString("tb_cat_id"));
                cat_name.setText(pObj.getString("name"));

                // Selecting a tab restarts paging. cat and proPageNo are set before the list is
                // cleared and get_pro_list is called, because that method reads both fields.
                if(i == catInt){
                    cat_name.setBackgroundResource(R.drawable.border_bottom_cat_menu_active);
                    cat = pObj.getString("tb_cat_id");
                    proPageNo = 1;
                    if(pro_cat_list.getChildCount() > 0){
                        pro_cat_list.removeAllViews();
                    }
                    get_pro_list();
                }

                cat_box.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the index back from the hidden text view. Clicking the tab that is
                        // already selected also clears the list and reloads page 1.
                        changeCat(catList,Integer.parseInt(cat_index.getText().toString()));
                    }
                });

                pro_cat_box.addView(pro_view);
            }
        } catch (JSONException e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Requests page proPageNo of category cat and appends one row per item. It never clears the
     * list; callers clear it first when needed. An answer that comes after another tab was chosen
     * is dropped.
     */
    public void get_pro_list(){
        LayoutInflater mLayout = LayoutInflater.from(ProCatActivity.this);
        // Captures the category at request time. The callback compares it with cat and discards
        // answers for a tab that is no longer selected.
        final String reqCat = cat;

        Log.e("ProCat",UIUtils.apiUrl("taobao/listbycat?page_no="+proPageNo+"&cat="+cat));

        JSONObject params = new JSONObject();
        // The page and category travel in the query string, and params stays empty.
        AjaxHttp.getInstance().get(UIUtils.apiUrl("taobao/listbycat?page_no="+proPageNo+"&cat="+cat), params, new AjaxHttp.DoneFunction() {
            @Override
            public void callBack(JSONObject rsp) throws JSONException {
                try {
                    Log.e("ProCat",rsp.toString());
                    if(!reqCat.equals(cat)) return;
                    // Only a code of "1" with a data key appends rows. Any other answer adds
                    // nothing, not even the ad.
                    if(rsp.has("code") && rsp.getString("code").equals("1")){
                        if(rsp.has("data")){
                            pList = rsp.getJSONArray("data");
                            Log.e("FragmenntHome:100",rsp.getJSONArray("data").toString());
                            /*商品列表图片*/
                            // Product images get rounded corners of radius 30.
                            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                            for(int i=0;i < pList.length(); i++){
                                View pro_view = mLayout.inflate(R.layout.activity_pro_item, null);
                                // Each row is attached before it is filled, so rows keep the order
                                // of the data array.
                                pro_cat_list.addView(pro_view);
                                // When the row is tapped, item_id and the whole item as a JSON
                                // string are passed to the detail screen.
                                final String proId = pList.getJSONObject(i).getString("item_id");
                                final JSONObject proInfo = pList.getJSONObject(i);
                                View pro_detail = pro_view.findViewById(R.id.pro_detail);
                                pro_detail.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent proDetailAc = new Intent(ProCatActivity.this,ProDetailActivity.class);
                                        proDetailAc.putExtra("proId",proId);
                                        proDetailAc.putExtra("proInfo",proInfo.toString());
                                        startActivity(proDetailAc);
                                    }
                                });
                                ImageView pro_img = pro_view.findViewById(R.id.pro_img);
                                if(pList.getJSONObject(i).has("pict_url")){
                                    String imgUrl = pList.getJSONObject(i).getString("pict_url");
                                    // Adds a scheme only when neither "http:" nor "https:" appears
                                    // anywhere in the address. A protocol-relative address
                                    // starting with "//" therefore gets "http:" in front.
                                    if(imgUrl.indexOf("http:")<0 && imgUrl.indexOf("https:")<0){
                                        imgUrl = "http:"+imgUrl;
                                    }
                                    Glide.with(ProCatActivity.this).load(imgUrl).apply(options).into(pro_img);
                                }
                                TextView pro_title = pro_view.findViewById(R.id.pro_title);
                                if(pList.getJSONObject(i).has("title")){
                                    String title = pList.getJSONObject(i).getString("title");
                                    // Titles over 35 characters keep their first 35 characters and
                                    // gain "...", so a 40-character title shows as 38 characters.
                                    final int maxLength = 35;
                                    if (title.length() > maxLength) {
                                        title = title.substring(0, maxLength) + "...";
                                    }
                                    pro_title.setText(new SpannableString(title));
                                    TextJustification.justify(pro_title);
                                }
                                TextView pro_price1 = pro_view.findViewById(R.id.pro_price1);
                                if(pList.getJSONObject(i).has("zk_final_price")){
                                    String priceValue = "到手价:￥"+pList.getJSONObject(i).getString("zk_final_price");
                                    // Colours from index 5 to the end, which skips the
                                    // five-character prefix "到手价:￥" and covers only the amount.
                                    // For "到手价:￥9.9" (length 8), the range 5 to 8 covers "9.9".
                                    pro_price1.setText(UIUtils.changeTextColor(priceValue,Color.parseColor("#F85F0C"),5,priceValue.length(),20));
                                }
                                TextView pro_price0 = pro_view.findViewById(R.id.pro_price0);
                                if(pList.getJSONObject(i).has("reserve_price")){
                                    String priceValue = "￥"+pList.getJSONObject(i).getString("reserve_price");
                                    pro_price0.setText(UIUtils.textStrikethrough(priceValue,0,priceValue.length()));
                                }else{
                                    // Without reserve_price, the struck-out price reuses
                                    // pro_price1's text from index 4. This drops the four
                                    // characters "到手价:" and keeps "￥" with the amount.
                                    String priceValue = pro_price1.getText().toString().substring(4);
                                    pro_price0.setText(UIUtils.textStrikethrough(priceValue,0,priceValue.length()));
                                }
                                TextView pro_volume = pro_view.findViewById(R.id.pro_volume);
                                if(pList.getJSONObject(i).has("volume")){
                                    String priceValue = pList.getJSONObject(i).getString("volume");
                                    // Counts above 10000 are passed with "10000" to
                                    // UIUtils.price_two_chu, and the result is shown with the 万
                                    // suffix. Smaller counts are shown as received.
                                    if(Integer.parseInt(pList.getJSONObject(i).getString("volume")) > 10000){
                                        priceValue = UIUtils.price_two_chu(pList.getJSONObject(i).getString("volume"),"10000")+"万";
                                    }
                                    pro_volume.setText("已售:"+priceValue);
                                }
                            }

                            // One ad follows each page. When UIUtils.intToEven(0) is true,
                            // ntunifAd appends it without clearing the list. Otherwise an ad_item
                            // wrapper is filled from Ad.ad_native2, requested at the list width in
                            // dp minus 15.
                            if(UIUtils.intToEven(0)){
                                ntunifAd(pro_cat_list,false);
                            } else {
                                View view_ad = mLayout.inflate(R.layout.activity_ad_item, null);
                                FrameLayout flAdContainer = view_ad.findViewById(R.id.pro_list_ad);
                                Ad.ad_native2(ProCatActivity.this, ProCatActivity.this,UIUtils.px2dp(pro_cat_list.getWidth()) - 15, 0, new Ad.DoneFunction() {
                                    @Override
                                    public void callBack(int code, View adView) throws JSONException {
                                        // The wrapper joins the list only when the call succeeds
                                        // with an unparented view, because an Android view can
                                        // have only one parent. On failure the box is hidden and
                                        // the wrapper is never attached.
                                        if(code == 1 && adView != null && adView.getParent() == null){
                                            flAdContainer.addView(adView);
                                            pro_cat_list.addView(view_ad);
                                        } else {
                                            view_ad.findViewById(R.id.pro_list_ad_box).setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }

                        }
                    }
                } catch (JSONException ee) {
                    ee.fillInStackTrace();
                }
            }
        });
    }

    /**
     * Appends one native ad to pro_list, clearing the list first when isremove is true. If the
     * cache flag onlycsj is "yes", the request goes straight to Ad.ad_native2. Otherwise
     * UIUtils.intToEven(0) chooses between the Gdt unified ad, laid out in view_ad, and
     * Ad.ad_native2. Every ad_native2 callback here follows one rule: code 0 only clears when
     * isremove is true, code 1 also adds adView if it has no parent, and other codes change
     * nothing.
     */
    private void ntunifAd(ViewGroup pro_list,boolean isremove){
        // Inflated up front for the Gdt path; the other paths never attach it.
        View view_ad = LayoutInflater.from(ProCatActivity.this).inflate(R.layout.activity_ad_item_zxl, null);
        if(cache.haskey("onlycsj") && cache.get("onlycsj","").equals("yes")){
            Ad.ad_native2(ProCatActivity.this,ProCatActivity.this,UIUtils.px2dp(pro_list.getWidth()),0,new Ad.DoneFunction(){
                @SuppressLint({"ResourceAsColor", "SetTextI18n"})
                @Override
                public void callBack(int code, View adView) throws JSONException {
                    if(code == 0){
                        if(isremove && pro_list.getChildCount() > 0){
                            pro_list.removeAllViews();
                        }
                    } else if(code == 1){
                        if(isremove && pro_list.getChildCount() > 0){
                            pro_list.removeAllViews();
                        }
                        if(adView != null && adView.getParent() == null){
                            pro_list.addView(adView);
                        }
                    }
                }
            });
        } else if(UIUtils.intToEven(0)){
            Gdt.getInstance().loadNativeUnifiedAd("YOUR_GDT_POS_ID",ProCatActivity.this,ProCatActivity.this,new Gdt.DoneFunctionzxl(){
                @SuppressLint({"ResourceAsColor", "SetTextI18n"})
                @Override
                public void callBack(int code, NativeUnifiedADData ad) throws JSONException {
                    // Any other code, or a null ad, leaves pro_list untouched, so no ad appears
                    // and nothing is cleared.
                    if(code == 1 && ad!=null){
                        FrameLayout btn_download_box = view_ad.findViewById(R.id.btn_download_box);
                        Button btn_download_is = view_ad.findViewById(R.id.btn_download_is);
                        Button btn_download_cancel = view_ad.findViewById(R.id.btn_download_cancel);
                        Button mDownloadButton = view_ad.findViewById(R.id.btn_download);
                        Button mDownloadButtonStop = view_ad.findViewById(R.id.btn_downloadstop);
                        ImageView img_poster = view_ad.findViewById(R.id.img_poster);
                        TextView title = view_ad.findViewById(R.id.text_title);
                        TextView desc = view_ad.findViewById(R.id.text_desc);
                        NativeAdContainer container = view_ad.findViewById(R.id.native_ad_container);
                        TextView ad_down_jindu = view_ad.findViewById(R.id.ad_down_jindu);
                        LinearLayout native_ad_box = view_ad.findViewById(R.id.native_ad_box);
                        RelativeLayout modal_rl = view_ad.findViewById(R.id.modal_rl);

                        List<View> clickableViews = new ArrayList<>();
                        List<View> customViews = new ArrayList<>();
                        // Only pattern types 1 and 4 are filled, bound and given an event
                        // listener. Ads of other types still reach the image check below.
                        if (ad.getAdPatternType() == 1 || ad.getAdPatternType() == 4) {
                            title.setText(ad.getTitle());
                            desc.setText(ad.getDesc());
                            Glide.with(ProCatActivity.this).load(ad.getImgUrl()).into(img_poster);
                            /*ad logo*/
                            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                            Glide.with(ProCatActivity.this).load(ad.getIconUrl()).apply(options).into((ImageView) view_ad.findViewById(R.id.img_logo));

                            // App ads inflate a confirmation view whose page is sized to
                            // UIUtils.winHeight() and whose OK button dismisses popupWindow. In
                            // both branches the poster and btn_download_is are the clickable
                            // views, and app ads also relabel that button to 下载.
                            if(ad.isAppAd()){
                                View window_ad = LayoutInflater.from(ProCatActivity.this).inflate(R.layout.modal_ad_down, null);

                                LinearLayout modal_ad_page = window_ad.findViewById(R.id.modal_ad_page);
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) modal_ad_page.getLayoutParams();
                                params.height = UIUtils.winHeight();
                                modal_ad_page.setLayoutParams(params);

                                window_ad.findViewById(R.id.modal_btn_ok).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        popupWindow.dismiss();
                                    }
                                });
                                clickableViews.add(img_poster);

                                clickableViews.add(btn_download_is);
                                btn_download_is.setText("下载");
                            } else {
                                // 多个控件可被点击的场景
                                clickableViews.add(img_poster);
                                clickableViews.add(btn_download_is);
                            }
                            //1、注册
                            ad.bindAdToView(ProCatActivity.this, container, null, clickableViews, customViews);
                            //2、绑定数据
                            ad.setNativeAdEventListener(new NativeADEventListener() {
                                @Override
                                public void onADExposed() { // 广告曝光
                                    Log.e("FragmentHome", "onADExposed: ");
                                }

                                @Override
                                public void onADClicked() { // 广告被点击
                                    Log.e("FragmentHome", "onADClicked: " + " clickUrl: " +
                                            NativeUnifiedADData.ext.get("clickUrl"));
                                }

                                @Override
                                public void onADError(AdError error) { // 广告加载失败
                                    Log.e("FragmentHome",
                                            "onADError error code :" + error.getErrorCode() + "  error msg: " +
                                                    error.getErrorMsg());
                                }

                                @Override
                                public void onADStatusChanged() { // 广告状态变化
                                    // Status 4 shows the download percentage and the stop button.
                                    // Any other status shows the download button and hides the
                                    // stop button.
                                    int status = ad.getAppStatus();
                                    Log.e("FragmentHome", "onADStatusChanged: " + status);
                                    if(status == 4){
                                        ad_down_jindu.setText("正在努力下载中..." + ad.getProgress() + "%");
                                        mDownloadButtonStop.setVisibility(View.VISIBLE);
                                    } else {
                                        mDownloadButton.setVisibility(View.VISIBLE);
                                        mDownloadButtonStop.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        // An ad with an empty image address falls back to Ad.ad_native2, and
                        // view_ad is discarded. Otherwise view_ad is added after the optional
                        // clear.
                        if(ad.getImgUrl().equals("")){
                            Ad.ad_native2(ProCatActivity.this,ProCatActivity.this,UIUtils.px2dp(pro_list.getWidth()),0,new Ad.DoneFunction(){
                                @SuppressLint({"ResourceAsColor", "SetTextI18n"})
                                @Override
                                public void callBack(int code, View adView) throws JSONException {
                                    if(code == 0){
                                        if(isremove && pro_list.getChildCount() > 0){
                                            pro_list.removeAllViews();
                                        }
                                    } else if(code == 1){
                                        if(isremove && pro_list.getChildCount() > 0){
                                            pro_list.removeAllViews();
                                        }
                                        if(adView != null && adView.getParent() == null){
                                            pro_list.addView(adView);
                                        }
                                    }
                                }
                            });
                        } else {
                            if(isremove && pro_list.getChildCount() > 0){
                                pro_list.removeAllViews();
                            }
                            pro_list.addView(view_ad);
                        }
                    }
                }
            });
        } else {
            // Default path, used when neither the cache flag nor UIUtils.intToEven(0) selects
            // another source.
            Ad.ad_native2(ProCatActivity.this,ProCatActivity.this,UIUtils.px2dp(pro_list.getWidth()),0,new Ad.DoneFunction(){
                @SuppressLint({"ResourceAsColor", "SetTextI18n"})
                @Override
                public void callBack(int code, View adView) throws JSONException {
                    if(code == 0){
                        if(isremove && pro_list.getChildCount() > 0){
                            pro_list.removeAllViews();
                        }
                    } else if(code == 1){
                        if(isremove && pro_list.getChildCount() > 0){
                            pro_list.removeAllViews();
                        }
                        if(adView != null && adView.getParent() == null){
                            pro_list.addView(adView);
                        }
                    }
                }
            });
        }
    }
}
