/*
 * Builds the redemption screen: a header with the user's cached coin count and balance, a notice
 * and rule text fetched from the server, and a product list for one of two tabs. onActivityCreated
 * sizes the status bar spacer, wires the tab and rule buttons, then fills the header; the product
 * list is filled only through changeTabMenu, which the two tab buttons call. changeTabMenu clears
 * the list, records the tab in currentMenu and requests that tab's page, and the request's
 * callback inflates one row per product, each opening OrderActivity with that product's id and
 * JSON when tapped. After the rows, one ad card is appended, either by ntunifAd or by
 * Ad.ad_native2, depending on UIUtils.intToEven(0). The rule popup reads dh_rule, so it shows the
 * layout's own text until the rule request has answered.
 */
package com.torrelia.lrpg;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.ad.Gdt;
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.TextJustification;
import com.torrelia.lrpg.utils.UIPopupWindow;
import com.torrelia.lrpg.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and fields are set up in onActivityCreated, not in a constructor, so every method below
 * relies on that having run first.
 */
public class FragmentDuihuanActivity extends Fragment {

    /**
     * Spacer at the top of the layout whose height is set to the status bar height, so content
     * starts below the system bar.
     */
    LinearLayout status_bar;
    /**
     * Created in onActivityCreated before initText runs, because initText reads the "loginInfo"
     * entry from it.
     */
    Cache cache;
    /**
     * Login info parsed from the cache; set only when that entry exists and is non-empty,
     * otherwise it stays null.
     */
    JSONObject uObj;
    /**
     * Holds the product rows, the empty-state row and the ad card; changeTabMenu empties it before
     * each reload.
     */
    LinearLayout duihuan_pro_list;
    /**
     * Shared by both tab callbacks: it holds the list from whichever answer was handled last.
     */
    JSONArray pList;
    /**
     * Page number sent as page_no in both list requests; no shown code changes it from 1, so each
     * load asks for the first page.
     */
    int proPageNo = 1;
    int scrIsBottom = 0;
    /**
     * The tab on show, as changeTabMenu was given it; a list answer for the other tab is dropped.
     */
    int currentMenu = 0;
    TextView currentJinbi;
    TextView currentBalance;
    TextView duihuan_txt_notify;
    TextView btnShiwu;
    TextView btnXuni;
    String dh_notify;
    String dh_rule;
    /**
     * showRule keeps its popup in a local of the same name, so this field is the one the OK button
     * of the download dialog in ntunifAd dismisses.
     */
    PopupWindow popupWindow;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.activity_fragment_duihuan, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // A destroyed host activity skips all setup, leaving every field null.
        if(!UIUtils.activityisDestroy(getActivity())){
            cache = new Cache(getContext());
            status_bar = getView().findViewById(R.id.duihuan_status_bar);
            // The cast only works while the spacer's parent in the layout is a LinearLayout.
            LinearLayout.LayoutParams changeParams = (LinearLayout.LayoutParams) status_bar.getLayoutParams();
            changeParams.height = UIUtils.status_bar_height();
            status_bar.setLayoutParams(changeParams);
            // Must be looked up before any tab is chosen, since both list callbacks add their rows
            // to it.
            duihuan_pro_list = getView().findViewById(R.id.duihuan_pro_list);
            initBtn();
            initText();
        }
    }

    /**
     * Fills the header from cached login info at once, then posts a request for the notice and
     * rule text whose answer arrives later. Both steps share one try block, so malformed login
     * JSON throws before the post and the notice and rule are never requested.
     */
    public void initText(){
        try {
            if(cache.haskey("loginInfo") && !cache.get("loginInfo","").equals("")) {
                uObj = new JSONObject(cache.get("loginInfo", ""));
                currentJinbi = getView().findViewById(R.id.duihuan_txt_jinbi);
                // Each header value is only written when its key exists; a missing key leaves the
                // layout's default text in place.
                if (uObj.has("jinbi")) {
                    Log.e("FragmentDuihuan:93", uObj.getString("jinbi"));
                    currentJinbi.setText(uObj.getString("jinbi"));
                }
                currentBalance = getView().findViewById(R.id.duihuan_txt_balance);
                if (uObj.has("balance")) {
                    // A balance of "12.5" is shown as "￥12.5元".
                    currentBalance.setText("￥" + uObj.getString("balance") + "元");
                }
            }
            // Looked up before the post so the callback can write to the field without another
            // lookup.
            duihuan_txt_notify = getView().findViewById(R.id.duihuan_txt_notify);
            JSONObject para1 = new JSONObject();
            // The request body carries only the endpoint under "reqUrl"; AjaxHttp.post reads the
            // target from it.
            para1.put("reqUrl", UIUtils.apiUrl("config/duihuan_rule"));
            AjaxHttp.getInstance().post(para1, new AjaxHttp.DoneFunction() {
                @Override
                public void callBack(JSONObject body) throws JSONException {
                    // An empty notify string is treated like a missing one, keeping whatever the
                    // layout already shows.
                    if (body.has("data") && body.getJSONObject("data").has("notify") && !body.getJSONObject("data").getString("notify").equals("")) {
                        dh_notify = body.getJSONObject("data").getString("notify");
                        duihuan_txt_notify.setText(dh_notify);
                    }
                    // The rule is only stored here, not shown; showRule displays it when the rule
                    // button is pressed.
                    if (body.has("data") && body.getJSONObject("data").has("rule") && !body.getJSONObject("data").getString("rule").equals("")) {
                        dh_rule = body.getJSONObject("data").getString("rule");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tab 0 is the shiwu list and tab 1 the xuni list; the rule button opens the rule popup.
     */
    public void initBtn(){
        btnShiwu = getView().findViewById(R.id.duihuan_btn_menu_shiwu);
        btnXuni = getView().findViewById(R.id.duihuan_btn_menu_xuni);
        btnShiwu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeTabMenu(0);
            }
        });
        btnXuni.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeTabMenu(1);
            }
        });
        View rule = getView().findViewById(R.id.duihuan_btn_rule);
        rule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRule();
            }
        });
    }

    /**
     * Any menuId other than 0 takes the xuni branch. Pressing the tab already on show clears and
     * reloads it again.
     */
    public void changeTabMenu(int menuId){
        if(duihuan_pro_list!=null && duihuan_pro_list.getChildCount()>0){
            duihuan_pro_list.removeAllViews();
        }
        // Set before the request starts, so a reply still on its way for the other tab fails its
        // currentMenu check and adds nothing.
        currentMenu = menuId;
        // The active tab gets blue text and the bottom-border drawable, the other gets white text
        // on the flat dark background; each branch restyles both buttons so switching back and
        // forth stays consistent.
        if(menuId==0){
            btnShiwu.setTextColor(Color.parseColor("#1db5ff"));
            btnShiwu.setBackgroundResource(R.drawable.border_bottom_duihuan_menu_active);
            btnXuni.setTextColor(Color.parseColor("#ffffff"));
            btnXuni.setBackgroundColor(Color.parseColor("#363658"));
            duihuan_shiwu_list();
        }else{
            btnXuni.setTextColor(Color.parseColor("#1db5ff"));
            btnXuni.setBackgroundResource(R.drawable.border_bottom_duihuan_menu_active);
            btnShiwu.setTextColor(Color.parseColor("#ffffff"));
            btnShiwu.setBackgroundColor(Color.parseColor("#363658"));
            duihuan_xuni_list();
        }
    }

    /**
     * Shows the rule text in a centred popup built from a fresh layout each time; the OK button
     * closes that popup.
     */
    public void showRule() {
        if(UIUtils.activityisDestroy(getActivity())) return;
        LayoutInflater lf = LayoutInflater.from(getContext());
        // Inflated without a parent because the popup, not the fragment layout, hosts the view.
        View view_ad = lf.inflate(R.layout.activity_modal_duihuan, null);
        TextView rule = view_ad.findViewById(R.id.duihuan_rule);
        // While the rule request has not answered, or returned an empty rule, the layout's own
        // text is shown.
        if(dh_rule!=null && !dh_rule.equals("")){
            rule.setText(dh_rule);
        }
        // Shown centred against the fragment's root view; the OK listener below captures this
        // local popup.
        PopupWindow popupWindow = UIPopupWindow.CenterShow(getActivity(), view_ad, getView());
        View ok = view_ad.findViewById(R.id.modal_btn_ok);
        ok.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Requests the shiwu page and, in the callback, builds the rows and appends one ad card. The
     * inflater is taken before the request because the callback needs it and the early return only
     * guards against a destroyed activity at call time.
     */
    public void duihuan_shiwu_list(){
        if(UIUtils.activityisDestroy(getActivity())) return;
        LayoutInflater mLayout = LayoutInflater.from(getContext());
        AjaxHttp.getInstance().get(UIUtils.apiUrl("duihuan/shiwu?page_no=" + proPageNo), new JSONObject(), new AjaxHttp.DoneFunction() {
            @Override
            public void callBack(JSONObject obj) throws JSONException {
                // An answer that arrives after the screen is gone, or after the xuni tab was
                // chosen, has nowhere to go.
                if(UIUtils.activityisDestroy(getActivity()) || currentMenu != 0) return;
                try {
                    // Android's org.json getString turns a number into text, so a code of 1 or "1"
                    // both count as success.
                    if (obj.has("code") && obj.getString("code").equals("1")) {
                        // Three outcomes: a list gives product rows plus an ad; success without a
                        // list and a failed code each give the empty-state row plus an ad. An
                        // empty list runs the loop zero times, so only the ad is added and no
                        // empty-state row.
                        if (obj.has("data") && obj.getJSONObject("data").has("list")) {
                            pList = obj.getJSONObject("data").getJSONArray("list");
                            // One rounded-corner transform with a 30 pixel radius is shared by
                            // every product image in this page.
                            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                            for (int i = 0; i < pList.length(); i++) {
                                // Each row is added to the list before it is filled, so a field
                                // that throws leaves a partly filled row on screen.
                                View view = mLayout.inflate(R.layout.activity_duihuan_item, null);
                                duihuan_pro_list.addView(view);

                                // Kept in locals because the click listener runs later, after i
                                // has moved on. An item without pro_id throws here, and the catch
                                // ends the whole build: rows already added stay and no ad is
                                // appended.
                                String proId = pList.getJSONObject(i).getString("pro_id");
                                String proInfo = pList.getJSONObject(i).toString();
                                view.findViewById(R.id.pro_detail).setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent1 = new Intent(getContext(), OrderActivity.class);
                                        intent1.putExtra("proId", proId);
                                        // OrderActivity gets the whole item as a JSON string, so
                                        // it sees every field the server sent, not only those
                                        // shown here.
                                        intent1.putExtra("proInfo", proInfo);
                                        getActivity().startActivity(intent1);
                                    }
                                });

                                ImageView pro_img = view.findViewById(R.id.pro_img);
                                if (pList.getJSONObject(i).has("img")) {
                                    String img = pList.getJSONObject(i).getString("img");
                                    if (img.indexOf("http:") < 0 && img.indexOf("https:") < 0) {
                                        img = "https:" + img;
                                    }
                                    Glide.with(getActivity()).load(img).apply(options).into(pro_img);
                                }

                                TextView pro_title = view.findViewById(R.id.pro_title);
                                if (pList.getJSONObject(i).has("title")) {
                                    String t = pList.getJSONObject(i).getString("title");
                                    // A 40-character title keeps its first 35 characters plus
                                    // "...", 38 in all; 35 characters or fewer are shown as they
                                    // are.
                                    if (t.length() > 35) {
                                        t = t.substring(0, 35) + "...";
                                    }
                                    Spannable span = new SpannableString(t);
                                    pro_title.setText(span);
                                    // Justification is applied after the text is set, since it
                                    // works on the text the view holds.
                                    TextJustification.justify(pro_title);
                                }

                                TextView pro_price = view.findViewById(R.id.pro_price);
                                if (pList.getJSONObject(i).has("price")) {
                                    // For a price of "9.9" the text is "消耗余额:￥9.9"; the four
                                    // characters and colon before it take indices 0 to 4, so the
                                    // colour range from 5 to the end covers "￥9.9".
                                    String t = "消耗余额:￥" + pList.getJSONObject(i).getString("price");
                                    pro_price.setText(UIUtils.changeTextColor(t, Color.parseColor("#F85F0C"), 5, t.length(), 20));
                                }

                                TextView pro_kc = view.findViewById(R.id.pro_kc);
                                if (pList.getJSONObject(i).has("kc")) {
                                    // Stock is shown as "库存:" followed by the raw kc value.
                                    pro_kc.setText("库存:" + pList.getJSONObject(i).getString("kc"));
                                }

                            }
                            // Which ad path runs depends on UIUtils.intToEven(0); the same choice
                            // is made in all three outcomes below.
                            if (UIUtils.intToEven(0)) {
                                ntunifAd(duihuan_pro_list);
                            } else {
                                View view_ad = mLayout.inflate(R.layout.activity_ad_item, null);
                                final FrameLayout flAdContainer = view_ad.findViewById(R.id.pro_list_ad);
                                // The width passed is the list's width converted to dp less 15.
                                // The ad card is added only when the callback reports 1 with a
                                // view that has no parent yet, since adding a view that already
                                // has a parent would throw.
                                Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(duihuan_pro_list.getWidth()) - 15, 0, new Ad.DoneFunction() {
                                    @Override
                                    public void callBack(int ret, View view) throws JSONException {
                                        if (ret == 1 && view != null && view.getParent() == null) {
                                            flAdContainer.addView(view);
                                            // The card is added from the ad callback, which comes
                                            // after the rows are built, so it lands at the end of
                                            // the list.
                                            duihuan_pro_list.addView(view_ad);
                                        } else {
                                            view_ad.findViewById(R.id.pro_list_ad_box).setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        } else {
                            // Success without a list: the empty-state row is shown, still followed
                            // by an ad.
                            View view = mLayout.inflate(R.layout.activity_duihuan_item_nodata, null);
                            duihuan_pro_list.addView(view);
                            if (UIUtils.intToEven(0)) {
                                ntunifAd(duihuan_pro_list);
                            } else {
                                View view_ad = mLayout.inflate(R.layout.activity_ad_item, null);
                                final FrameLayout flAdContainer = view_ad.findViewById(R.id.pro_list_ad);
                                Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(duihuan_pro_list.getWidth()) - 15, 0, new Ad.DoneFunction() {
                                    @Override
                                    public void callBack(int ret, View view) throws JSONException {
                                        if (ret == 1 && view != null && view.getParent() == null) {
                                            flAdContainer.addView(view);
                                            duihuan_pro_list.addView(view_ad);
                                        } else {
                                            view_ad.findViewById(R.id.pro_list_ad_box).setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // A missing or non-success code is treated like an empty answer: the
                        // empty-state row plus an ad.
                        View view = mLayout.inflate(R.layout.activity_duihuan_item_nodata, null);
                        duihuan_pro_list.addView(view);
                        if (UIUtils.intToEven(0)) {
                            ntunifAd(duihuan_pro_list);
                        } else {
                            View view_ad = mLayout.inflate(R.layout.activity_ad_item, null);
                            final FrameLayout flAdContainer = view_ad.findViewById(R.id.pro_list_ad);
                            Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(duihuan_pro_list.getWidth()) - 15, 0, new Ad.DoneFunction() {
                                @Override
                                public void callBack(int ret, View view) throws JSONException {
                                    if (ret == 1 && view != null && view.getParent() == null) {
                                        flAdContainer.addView(view);
                                        duihuan_pro_list.addView(view_ad);
                                    } else {
                                        view_ad.findViewById(R.id.pro_list_ad_box).setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // A malformed item stops building silently: rows already added stay, and
                    // nothing is logged.
                    e.fillInStackTrace();
                }

            }

        });
    }

    /**
     * Same build as duihuan_shiwu_list against the xuni endpoint; only the currentMenu check
     * differs, and here any nonzero tab counts as xuni. A change to row building has to be made in
     * both methods to keep the tabs alike.
     */
    public void duihuan_xuni_list(){
        if(UIUtils.activityisDestroy(getActivity())) return;
        LayoutInflater mLayout = LayoutInflater.from(getContext());
        AjaxHttp.getInstance().get(UIUtils.apiUrl("duihuan/xuni?page_no="+proPageNo), new JSONObject(), new AjaxHttp.DoneFunction() {
            @Override
            public void callBack(JSONObject obj) throws JSONException {
                // An answer that arrives after the screen is gone, or after the shiwu tab was
                // chosen, has nowhere to go.
                if(UIUtils.activityisDestroy(getActivity()) || currentMenu == 0) return;
                try {
                    if(obj.has("code") && obj.getString("code").equals("1")){
                        if(obj.has("data") && obj.getJSONObject("data").has("list")) {
                            // Overwrites the same pList the shiwu callback uses.
                            pList = obj.getJSONObject("data").getJSONArray("list");
                            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                            for (int i = 0; i < pList.length(); i++) {
                                View view = mLayout.inflate(R.layout.activity_duihuan_item, null);
                                duihuan_pro_list.addView(view);

                                // Captured before the listener, as in the shiwu list; a missing
                                // pro_id ends the build through the catch below.
                                String proId = pList.getJSONObject(i).getString("pro_id");
                                String proInfo = pList.getJSONObject(i).toString();
                                view.findViewById(R.id.pro_detail).setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent1 = new Intent(getContext(), OrderActivity.class);
                                        intent1.putExtra("proId", proId);
                                        intent1.putExtra("proInfo", proInfo);
                                        getActivity().startActivity(intent1);
                                    }
                                });

                                ImageView pro_img = view.findViewById(R.id.pro_img);
                                if (pList.getJSONObject(i).has("img")) {
                                    String img = pList.getJSONObject(i).getString("img");
                                    // Same scheme fix as the shiwu list: an address lacking
                                    // "http:" and "https:" gets "https:" in front.
                                    if (img.indexOf("http:") < 0 && img.indexOf("https:") < 0) {
                                        img = "https:" + img;
                                    }
                                    Glide.with(getActivity()).load(img).apply(options).into(pro_img);
                                }

                                TextView pro_title = view.findViewById(R.id.pro_title);
                                if (pList.getJSONObject(i).has("title")) {
                                    String t = pList.getJSONObject(i).getString("title");
                                    // Same 35-character cut as the shiwu list.
                                    if (t.length() > 35) {
                                        t = t.substring(0, 35) + "...";
                                    }
                                    Spannable span = new SpannableString(t);
                                    pro_title.setText(span);
                                    TextJustification.justify(pro_title);
                                }

                                TextView pro_price = view.findViewById(R.id.pro_price);
                                if (pList.getJSONObject(i).has("price")) {
                                    // Colour range starts at index 5, the "￥", as in the shiwu
                                    // list.
                                    String t = "消耗余额:￥" + pList.getJSONObject(i).getString("price");
                                    pro_price.setText(UIUtils.changeTextColor(t, Color.parseColor("#F85F0C"), 5, t.length(), 20));
                                }

                                TextView pro_kc = view.findViewById(R.id.pro_kc);
                                if (pList.getJSONObject(i).has("kc")) {
                                    pro_kc.setText("库存:" + pList.getJSONObject(i).getString("kc"));
                                }
                            }
                            // The ad choice depends on UIUtils.intToEven(0), as in the shiwu list.
                            if (UIUtils.intToEven(0)) {
                                ntunifAd(duihuan_pro_list);
                            } else {
                                View view_ad = mLayout.inflate(R.layout.activity_ad_item, null);
                                final FrameLayout flAdContainer = view_ad.findViewById(R.id.pro_list_ad);
                                // Adds the ad card only on a result of 1 with a parentless view,
                                // as in the shiwu list.
                                Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(duihuan_pro_list.getWidth()) - 15, 0, new Ad.DoneFunction() {
                                    @Override
                                    public void callBack(int ret, View view) throws JSONException {
                                        if (ret == 1 && view != null && view.getParent() == null) {
                                            flAdContainer.addView(view);
                                            duihuan_pro_list.addView(view_ad);
                                        } else {
                                            view_ad.findViewById(R.id.pro_list_ad_box).setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        } else {
                            // Success without a list: empty-state row and ad.
                            View view = mLayout.inflate(R.layout.activity_duihuan_item_nodata, null);
                            duihuan_pro_list.addView(view);
                            if (UIUtils.intToEven(0)) {
                                ntunifAd(duihuan_pro_list);
                            } else {
                                View view_ad = mLayout.inflate(R.layout.activity_ad_item, null);
                                final FrameLayout flAdContainer = view_ad.findViewById(R.id.pro_list_ad);
                                Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(duihuan_pro_list.getWidth()) - 15, 0, new Ad.DoneFunction() {
                                    @Override
                                    public void callBack(int ret, View view) throws JSONException {
                                        if (ret == 1 && view != null && view.getParent() == null) {
                                            flAdContainer.addView(view);
                                            duihuan_pro_list.addView(view_ad);
                                        } else {
                                            view_ad.findViewById(R.id.pro_list_ad_box).setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    }else{
                        // Failed code: empty-state row and ad, as for an empty answer.
                        View view = mLayout.inflate(R.layout.activity_duihuan_item_nodata, null);
                        duihuan_pro_list.addView(view);
                        if(UIUtils.intToEven(0)){
                            ntunifAd(duihuan_pro_list);
                        }else{
                            View view_ad = mLayout.inflate(R.layout.activity_ad_item, null);
                            final FrameLayout flAdContainer = view_ad.findViewById(R.id.pro_list_ad);
                            Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(duihuan_pro_list.getWidth())-15, 0, new Ad.DoneFunction() {
                                @Override
                                public void callBack(int ret, View view) throws JSONException {
                                    if(ret==1 && view!=null && view.getParent()==null){
                                        flAdContainer.addView(view);
                                        duihuan_pro_list.addView(view_ad);
                                    }else{
                                        view_ad.findViewById(R.id.pro_list_ad_box).setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // Swallows the exception; rows built before the bad item remain.
                    e.fillInStackTrace();
                }

            }

        });

    }

    /**
     * Loads one native ad through Gdt and, for pattern types 1 and 4, fills the inflated card with
     * the ad's title, text, image and icon, binds click handling and appends the card to box. The
     * card is inflated before the request so the callback only has to fill and attach it.
     */
    private void ntunifAd(ViewGroup box) {
        LayoutInflater lf = LayoutInflater.from(getContext());
        View view_ad = lf.inflate(R.layout.activity_ad_item_zxl, null);
        Gdt.getInstance().loadNativeUnifiedAd("3041476385970625", getContext(), getActivity(), new Gdt.DoneFunctionzxl() {
            @Override
            public void callBack(int ret, NativeUnifiedADData ad) throws JSONException {
                // The answer can come after the screen is gone; Glide and view lookups below need
                // a live activity.
                if(UIUtils.activityisDestroy(getActivity())) return;
                // A failed load or a null ad adds nothing, so the list ends without an ad card.
                if (ret == 1 && ad != null) {
                    NativeAdContainer container;
                    FrameLayout layout;
                    Button mDownloadButton, mDownloadButtonStop, btnDownload, button;
                    ImageView poster, logo;
                    TextView title, desc;
                    TextView ad_down_jindu;
                    LinearLayout nativeAdBox;
                    RelativeLayout modal_rl;
                    // Views are looked up in the card before the pattern check, but only the
                    // branch for types 1 and 4 uses them.
                    layout = view_ad.findViewById(R.id.btn_download_box);
                    button = view_ad.findViewById(R.id.btn_download_is);
                    btnDownload = view_ad.findViewById(R.id.btn_download_cancel);
                    mDownloadButton = view_ad.findViewById(R.id.btn_download);
                    mDownloadButtonStop = view_ad.findViewById(R.id.btn_downloadstop);
                    poster = view_ad.findViewById(R.id.img_poster);
                    title = view_ad.findViewById(R.id.text_title);
                    desc = view_ad.findViewById(R.id.text_desc);
                    container = view_ad.findViewById(R.id.native_ad_container);
                    ad_down_jindu = view_ad.findViewById(R.id.ad_down_jindu);
                    nativeAdBox = view_ad.findViewById(R.id.native_ad_box);
                    List<View> clickableViews = new ArrayList<>();
                    List<View> customViews = new ArrayList<>();
                    modal_rl = view_ad.findViewById(R.id.modal_rl);

                    // Only these two pattern types fill the card; any other type leaves it
                    // unfilled and, by the check further down, unattached.
                    if (ad.getAdPatternType() == 1 || ad.getAdPatternType() == 4) {
                        title.setText(ad.getTitle());
                        desc.setText(ad.getDesc());
                        // The poster loads without the rounded transform; only the icon below gets
                        // the 30 pixel corners.
                        Glide.with(getContext()).load(ad.getImgUrl()).into(poster);
                        logo = view_ad.findViewById(R.id.img_logo);
                        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                        Glide.with(getContext()).load(ad.getIconUrl()).apply(options).into(logo);


                        // For app ads a download dialog layout is inflated, stretched to the
                        // window height and given an OK button that dismisses the popupWindow
                        // field; the action button is relabelled "下载". Both branches register the
                        // poster and the button as the clickable views.
                        if (ad.isAppAd()) {
                            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                            View view = layoutInflater.inflate(R.layout.modal_ad_down, null);
                            LinearLayout ad_modal_rl = view.findViewById(R.id.modal_ad_page);
                            LinearLayout.LayoutParams changeParams = (LinearLayout.LayoutParams) ad_modal_rl.getLayoutParams();
                            changeParams.height = UIUtils.winHeight();
                            ad_modal_rl.setLayoutParams(changeParams);
                            View ad_btn_ok = view.findViewById(R.id.modal_btn_ok);
                            ad_btn_ok.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    popupWindow.dismiss();
                                }
                            });
                            clickableViews.add(poster);
                            clickableViews.add(button);
                            button.setText("下载");
                        } else {
                            clickableViews.add(poster);
                            clickableViews.add(button);
                        }
                        // After binding, taps on the registered clickable views are handled by the
                        // SDK; the custom view list is empty.
                        ad.bindAdToView(getContext(), container, null, clickableViews, customViews);
                        // Every callback only logs except onADStatusChanged, which updates the
                        // download progress text and buttons in the card.
                        ad.setNativeAdEventListener(new NativeADEventListener() {
                            @Override
                            public void onADExposed() {
                                //表示广告广告曝光成功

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
                                // 状态 4 时显示下载进度
                                int aps = ad.getAppStatus();
                                Log.e("FragmentHome", "onADStatusChanged: " + aps);
                                if (aps == 4) {
                                    ad_down_jindu.setText("正在努力下载中..." + ad.getProgress() + "%");
                                    mDownloadButtonStop.setVisibility(View.VISIBLE);
                                } else {
                                    // Any status other than 4 hides the stop button and shows the
                                    // download button.
                                    mDownloadButton.setVisibility(View.VISIBLE);
                                    mDownloadButtonStop.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    // The view is only added when it was filled and bound above and the ad has an
                    // image URL.
                    if ((ad.getAdPatternType() == 1 || ad.getAdPatternType() == 4) && !ad.getImgUrl().equals("")) {
                        box.addView(view_ad);
                    }
                }
            }
        });
    }
}
