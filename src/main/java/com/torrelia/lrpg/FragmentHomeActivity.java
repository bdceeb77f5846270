/*
 * Builds the home screen: a banner carousel, two mirrored rows of list tabs, a paged product list
 * fetched from the server, native ad slots and shortcut buttons. onActivityCreated wires every
 * part once the view exists, then loads the first page of tab 0. currentMenu and proPageNo are
 * shared by changeMenu, the scroll listener and the three list loaders, and a loader drops its
 * reply if the tab changed while it waited. Releasing a drag at the bottom of the scroll view
 * appends the next page, and the reward-video button asks the server to add coins, then writes the
 * updated user record back to the cache and to MainActivity.loginInfo.
 */
package com.torrelia.lrpg;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.torrelia.lrpg.banner.BannerData;
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.Jingdong;
import com.torrelia.lrpg.utils.Pinduoduo;
import com.torrelia.lrpg.utils.Taobao;
import com.torrelia.lrpg.utils.TextJustification;
import com.torrelia.lrpg.utils.UIUtils;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.config.IndicatorConfig;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnPageChangeListener;
import com.youth.banner.util.BannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All view lookups go through getView(), which returns null until onCreateView has run, so
 * initMenu, initBanner, initBtn, load_ad and the loaders are only safe to call from
 * onActivityCreated onward.
 */
public class FragmentHomeActivity extends Fragment {
    //注意是LinearLayout
    LinearLayout main_pro_list_bar;
    /**
     * Key/value store created in onActivityCreated. It is read for the cached loginInfo record and
     * the onlycsj ad flag, and incJinbi writes the updated login record back into it.
     */
    Cache cache;
    LinearLayout main_banner_box;
    /**
     * Spacer at the top of the layout; onActivityCreated sizes its height from the status bar so
     * the content starts below it.
     */
    LinearLayout main_status_bar;
    /**
     * Carousel filled by initBanner; its adapter and its page listener both index the same local
     * imageArray.
     */
    Banner mBanner;
    /**
     * Caption shown for the current banner page. It starts with the first item's title and is
     * updated by the page change listener.
     */
    TextView main_banner_title;
    // 列表menu
    TextView main_btn_zy_jx_title;
    /**
     * Each tab has a title and a subtitle. changeMenu colours the selected pair and gives its
     * subtitle the active background; the category pair is never recoloured.
     */
    TextView main_btn_zy_jx_subtitle;
    TextView main_btn_zy_xp_title;
    TextView main_btn_zy_xp_subtitle;
    TextView main_btn_zy_sh_title;
    TextView main_btn_zy_sh_subtitle;
    TextView main_btn_zy_cat_title;
    TextView main_btn_zy_cat_subtitle;
    /**
     * Second copy of the same four tabs. changeMenu resets and highlights both rows together, so
     * the two rows always show the same selection.
     */
    TextView home_btn_zy_jx_title;
    TextView home_btn_zy_jx_subtitle;
    TextView home_btn_zy_xp_title;
    TextView home_btn_zy_xp_subtitle;
    TextView home_btn_zy_sh_title;
    TextView home_btn_zy_sh_subtitle;
    TextView home_btn_zy_cat_title;
    TextView home_btn_zy_cat_subtitle;
    // 文章列表
    LinearLayout home_page_tool;
    /**
     * Holds every product row and ad row the loaders append. Only changeMenu clears it, so later
     * pages of the same tab pile up below earlier ones.
     */
    LinearLayout home_pro_list;
    /**
     * Header above the product list; its top edge, compared with the scroll offset, decides
     * whether showTopMenu shows the pinned tab bar.
     */
    FrameLayout pro_list_bar;
    PopupWindow popupWindow;

    //用户信息
    JSONObject uObj;

    // 文章列表页面参数
    int currentMenu = 0;
    /**
     * Page number sent as page_no. changeMenu resets it to 1, and the scroll listener increments
     * it just before asking for the next page.
     */
    int proPageNo = 1;
    /**
     * Counts ACTION_MOVE events since the last ACTION_UP, so that a plain tap, which has no moves,
     * never triggers a load of the next page.
     */
    int scrIsBottom = 0;
    /**
     * The array from the latest loader reply; each successful response overwrites it.
     */
    JSONArray pList ;

    /**
     * Last visibility that the touch listener computed for the pinned tab bar.
     */
    public boolean isShowMenu = false;

    /**
     * Inflates the home layout with attachToRoot false, because the fragment manager adds the
     * returned view to the container itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.activity_fragment_home, container, false);
    }

    /**
     * Runs once the host activity exists. The order matters: the status spacer, then initMenu
     * (which fills the tab fields changeMenu uses), the list container, the scroll listener, the
     * user record, then banner, buttons, the top ad and the first list page.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the activity is already being destroyed nothing is wired, so every view field stays
        // null and no request is made.
        if(UIUtils.activityisDestroy(getActivity())){
            return;
        }
        // Created before anything else here, because ntunifAd and the login lookup below both read
        // it.
        cache = new Cache(getContext());
        main_banner_box = getView().findViewById(R.id.main_banner_box);
        // 状态处理
        main_status_bar = getView().findViewById(R.id.main_status_bar);
        // Adds 15 to the status bar height from UIUtils; layout params heights are in pixels, so
        // the sum is applied as pixels.
        LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) main_status_bar.getLayoutParams();
        p1.height = UIUtils.status_bar_height() + 15;
        main_status_bar.setLayoutParams(p1);
        // 列表页面头部
        initMenu();
        // 文章列表
        home_pro_list = getView().findViewById(R.id.home_pro_list);
        // Fetched here, before the touch listener is set, because the listener reads its top on
        // every touch event.
        pro_list_bar = getView().findViewById(R.id.pro_list_bar);
        // 监听滚动
        getView().findViewById(R.id.home_scrollview).setOnTouchListener(new View.OnTouchListener() {
            // The listener runs on every touch event of the scroll view, so the pinned bar and the
            // next-page check are re-evaluated only while a finger is down or lifting, not during
            // a fling after release.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows the pinned bar once the header has scrolled more than 110 dp above the
                // viewport. For example, at density 3 that margin is 330 px; a header top of 800
                // with scrollY 1200 gives 800 < 870, so the bar is shown.
                if(pro_list_bar.getTop() < (((ScrollView) v).getScrollY() - UIUtils.dp2px(110))){
                    isShowMenu = true;
                }else {
                    isShowMenu = false;
                }
                showTopMenu(isShowMenu);
                // Each move event adds one, so a drag of several frames leaves a positive count
                // for the ACTION_UP check below.
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    scrIsBottom++;
                }
                // The next page is considered only when a drag ends. The counter is reset first,
                // so the following gesture starts again from zero.
                if(event.getAction() == MotionEvent.ACTION_UP && scrIsBottom > 0){
                    scrIsBottom = 0;
                    // The bottom test compares the content height with the scroll offset plus the
                    // viewport height. For example, content 5000, viewport 1800 and scrollY 3200
                    // gives 5000 <= 5000, so the next page loads.
                    if(((ScrollView) v).getChildAt(0).getMeasuredHeight() <= ((ScrollView) v).getScrollY() + v.getHeight()){
                        UIUtils.toast("正在加载下一页");
                        // Incremented before the loader runs, because each loader reads proPageNo
                        // when it builds its URL.
                        proPageNo ++;
                        // Only tabs 0 to 2 have a loader; the category tab opens another screen
                        // instead, so currentMenu never takes any other value through changeMenu.
                        switch (currentMenu){
                            case 0:
                                get_pro_list_jx();
                                break;
                            case 1:
                                get_pro_list_xp();
                                break;
                            case 2:
                                get_pro_list_sh();
                                break;
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the ScrollView still handles it
                // and scrolls normally.
                return false;
            }
        });
        //获取用户信息
        if (cache.haskey("loginInfo") && !cache.get("loginInfo", "").equals("")) {
            // If the cached record does not parse, uObj stays null, and incJinbi then sends user
            // id "0" and skips the balance-based scaling.
            try {
                uObj = new JSONObject(cache.get("loginInfo", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The banner reads MainActivity.loginInfo rather than uObj, so its config comes from the
        // in-memory copy of the login data.
        initBanner();
        initBtn();
        // Runs after initBtn, but its work is posted to the ad box's message queue, so the ad
        // request happens only after layout.
        load_ad();
        // currentMenu is still 0 here, so this reply passes the tab check. changeMenu is not
        // called, so the tab highlighting on first show is whatever the layout declares.
        get_pro_list_jx();
    }

    /**
     * Builds the banner list either from config_data.home_banner inside MainActivity.loginInfo or,
     * when there is no login string, from three default images. It then configures the indicator,
     * the image adapter and the caption listener.
     */
    public void initBanner() {
        main_banner_title = getView().findViewById(R.id.main_banner_title);
        mBanner = getView().findViewById(R.id.main_banner);
        // 创建数据集合
        final List<BannerData> imageArray = new ArrayList<>();
        // With a non-empty login string, a record that lacks config_data or home_banner, or has an
        // empty array, leaves the carousel empty and the caption unset; the defaults are used only
        // when the login string itself is null or empty.
        if (MainActivity.loginInfo != null && !MainActivity.loginInfo.equals("")) {
            try {
                JSONObject ojson = new JSONObject(MainActivity.loginInfo);
                if (ojson.has("config_data")) {
                    if (ojson.getJSONObject("config_data").has("home_banner")) {
                        // The length check guards imageArray.get(0) below from an empty list.
                        if (ojson.getJSONObject("config_data").getJSONArray("home_banner").length() > 0) {
                            JSONArray bList = ojson.getJSONObject("config_data").getJSONArray("home_banner");
                            // Each entry must have both url and title. A missing key throws
                            // JSONException, which is caught below; entries added before it stay
                            // in the list, but the caption is not set because the get(0) line is
                            // skipped.
                            for (int i = 0; i < bList.length(); i++) {
                                imageArray.add(new BannerData(
                                        bList.getJSONObject(i).getString("url"),
                                        bList.getJSONObject(i).getString("title"),
                                        1
                                ));
                            }
                            // Sets the caption for page 0 by hand, because the page listener fires
                            // only on later page changes.
                            main_banner_title.setText(imageArray.get(0).title);
                        }
                    }
                }
            } catch (JSONException e) {
                e.fillInStackTrace();
            }
        } else {
            // Three default images from the CDN, all with the same caption; the third one (index
            // 2) is the one the click handler treats differently.
            imageArray.add(new BannerData(
                    UIUtils.cdnUrl("banner_0.png"),
                    "限时秒杀，速速抢购",
                    1
            ));
            imageArray.add(new BannerData(
                    UIUtils.cdnUrl("banner_1.png"),
                    "限时秒杀，速速抢购",
                    1
            ));
            imageArray.add(new BannerData(
                    UIUtils.cdnUrl("banner_2.png"),
                    "限时秒杀，速速抢购",
                    1
            ));
            main_banner_title.setText(imageArray.get(0).title);
        }
        // Rounds the banner's corners; the Glide transform in onBindView uses the same radius of
        // 30, so images and frame match.
        mBanner.setBannerRound(30);
        //设置指示器
        mBanner.setIndicator(new CircleIndicator(getContext()));
        mBanner.setIndicatorGravity(IndicatorConfig.Direction.CENTER);
        mBanner.setIndicatorSelectedWidth((int) BannerUtils.dp2px(30));
        mBanner.setIndicatorRadius(15);
        mBanner.setIndicatorSpace(10);
        //加入适配器
        mBanner.setAdapter(new BannerImageAdapter<BannerData>(imageArray) {
            @Override
            public void onBindView(BannerImageHolder holder, BannerData data, int position, int size) {
                //图片加载自己实现
                Glide.with(holder.itemView)
                        .load(data.imageUrl)
                        .thumbnail(
                                Glide.with(holder.itemView).load(R.drawable.loading)
                        )
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(30)))
                        .into(holder.imageView);
                // The banner at position 2 opens one shopping app and every other position opens
                // another, chosen by package name. If the app is missing, a toast is shown and a
                // reward video is played.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position == 2) {
                            if (UIUtils.isInstallApk(getContext(), "com.jingdong.app.mall")) {
                                Jingdong.oldOpen(getContext());
                            } else {
                                UIUtils.toast("还没有安装京东");
                                // The callback is empty, so the video's outcome is not used; the
                                // video is only played.
                                Ad.ad_jili_video2(
                                        getContext(),
                                        getActivity(),
                                        new Ad.DoneFunction() {
                                            @Override
                                            public void callBack(int state, View adView) throws JSONException {
                                            }
                                        }
                                );
                            }
                        } else {
                            // Every position except 2 goes through this branch, including the
                            // default banners 0 and 1.
                            if (UIUtils.isInstallApk(getContext(), "com.taobao.taobao")) {
                                Taobao.oldOpen(getContext());
                            } else {
                                UIUtils.toast("还没有安装淘宝");
                                Ad.ad_jili_video2(
                                        getContext(),
                                        getActivity(),
                                        new Ad.DoneFunction() {
                                            @Override
                                            public void callBack(int state, View adView) throws JSONException {
                                            }
                                        }
                                );
                            }
                        }

                    }
                });
            }
        });

        // Keeps the caption in sync with the carousel; only onPageSelected does any work.
        mBanner.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position indexes imageArray directly, so the caption list and the adapter
                // data must stay the same list.
                main_banner_title.setText(imageArray.get(position).title);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Wires both tab rows to the same actions: the first three tabs call changeMenu with 0, 1 and
     * 2, and the category tab opens ProCatActivity. It also stores the title and subtitle views
     * that changeMenu recolours.
     */
    public void initMenu() {
        main_btn_zy_jx_title = getView().findViewById(R.id.main_btn_zy_jx_title);
        main_btn_zy_jx_subtitle = getView().findViewById(R.id.main_btn_zy_jx_subtitle);
        main_btn_zy_xp_title = getView().findViewById(R.id.main_btn_zy_xp_title);
        main_btn_zy_xp_subtitle = getView().findViewById(R.id.main_btn_zy_xp_subtitle);
        main_btn_zy_sh_title = getView().findViewById(R.id.main_btn_zy_sh_title);
        main_btn_zy_sh_subtitle = getView().findViewById(R.id.main_btn_zy_sh_subtitle);
        main_btn_zy_cat_title = getView().findViewById(R.id.main_btn_zy_cat_title);
        main_btn_zy_cat_subtitle = getView().findViewById(R.id.main_btn_zy_cat_subtitle);
        // The indices 0, 1 and 2 must match the cases in changeMenu and the touch listener's
        // load-more switch, and each index belongs to one loader.
        getView().findViewById(R.id.main_btn_zy_jx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenu(0);
            }
        });
        getView().findViewById(R.id.main_btn_zy_xp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenu(1);
            }
        });
        getView().findViewById(R.id.main_btn_zy_sh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenu(2);
            }
        });
        // Opens the category screen instead of changing currentMenu, so the list and the
        // highlighting stay as they are.
        getView().findViewById(R.id.main_btn_zy_cat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ProCatActivity.class);
                getActivity().startActivity(intent);
            }
        });
        // 列表头部
        home_btn_zy_jx_title = getView().findViewById(R.id.home_btn_zy_jx_title);
        home_btn_zy_jx_subtitle = getView().findViewById(R.id.home_btn_zy_jx_subtitle);
        home_btn_zy_xp_title = getView().findViewById(R.id.home_btn_zy_xp_title);
        home_btn_zy_xp_subtitle = getView().findViewById(R.id.home_btn_zy_xp_subtitle);
        home_btn_zy_sh_title = getView().findViewById(R.id.home_btn_zy_sh_title);
        home_btn_zy_sh_subtitle = getView().findViewById(R.id.home_btn_zy_sh_subtitle);
        home_btn_zy_cat_title = getView().findViewById(R.id.home_btn_zy_cat_title);
        home_btn_zy_cat_subtitle = getView().findViewById(R.id.home_btn_zy_cat_subtitle);
        // The second row uses the same indices, so tapping either copy of a tab gives the same
        // result.
        getView().findViewById(R.id.home_btn_zy_jx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenu(0);
            }
        });
        getView().findViewById(R.id.home_btn_zy_xp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenu(1);
            }
        });
        getView().findViewById(R.id.home_btn_zy_sh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenu(2);
            }
        });
        // Same category action as the first row, started through the host activity.
        getView().findViewById(R.id.home_btn_zy_cat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ProCatActivity.class);
                getActivity().startActivity(intent);
            }
        });

    }

    /**
     * Requests page proPageNo of list 0 and appends one row per item to home_pro_list, then one ad
     * slot. get_pro_list_xp and get_pro_list_sh follow the same steps with a different path and
     * tab index.
     */
    public void get_pro_list_jx() {
        // The inflater is taken from the context at call time, and the reply callback uses it
        // later to inflate rows.
        LayoutInflater mLayout = LayoutInflater.from(getContext());
        AjaxHttp.getInstance().get(UIUtils.apiUrl("taobao/jx?page_no="+proPageNo), new JSONObject(), new AjaxHttp.DoneFunction() {
            @Override
            public void callBack(JSONObject dataobj) throws JSONException {
                // An answer that arrives after the screen is gone, or after another list was
                // chosen, has nowhere to go.
                if(UIUtils.activityisDestroy(getActivity()) || currentMenu != 0) return;
                try {
                    // Only a code of "1" with a data array is rendered; any other reply leaves the
                    // list unchanged and shows no message.
                    if (dataobj.has("code") && dataobj.getString("code").equals("1")) {
                        if (dataobj.has("data")) {
                            pList = dataobj.getJSONArray("data");
                            // Logs the full array of every page at error level.
                            Log.e("FragmenntHome:100", dataobj.getJSONArray("data").toString());
                            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                            for (int j = 0; j < pList.length(); j++) {
                                // Inflated without a parent, so the item root's own layout_
                                // attributes are dropped, and addView gives the row the
                                // LinearLayout default parameters.
                                View view = mLayout.inflate(R.layout.activity_pro_item, null);
                                // The row is added before its fields are read. If item_id is
                                // missing, the row stays in the list unfilled, and the catch then
                                // skips the rest of the page and its ad slot.
                                home_pro_list.addView(view);
                                String proId = pList.getJSONObject(j).getString("item_id");
                                // Captured per row, so each click listener sends the item's own id
                                // and its full JSON as string extras to ProDetailActivity.
                                JSONObject proInfo = pList.getJSONObject(j);
                                //重要数据结束
                                //详情跳转 --  start
                                view.findViewById(R.id.pro_detail).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(getContext(), ProDetailActivity.class);
                                        i.putExtra("proId", proId);
                                        i.putExtra("proInfo", proInfo.toString());
                                        getActivity().startActivity(i);
                                    }
                                });
                                //详情跳转 -- end
                                ImageView pro_img = view.findViewById(R.id.pro_img);
                                if (pList.getJSONObject(j).has("pict_url")) {
                                    String thumbimg = pList.getJSONObject(j).getString("pict_url");
                                    // Adds http: to values with no scheme, such as a
                                    // protocol-relative one starting with //. The test looks for
                                    // the text anywhere in the string, not only at the start.
                                    if(thumbimg.indexOf("http:") < 0 && thumbimg.indexOf("https:") < 0){
                                        thumbimg = "http:"+thumbimg;
                                    }
                                    Glide.with(getActivity()).load(thumbimg).apply(options).into(pro_img);
                                }
                                TextView pro_title = view.findViewById(R.id.pro_title);
                                if (pList.getJSONObject(j).has("title")) {
                                    String ntitle = pList.getJSONObject(j).getString("title");
                                    // Titles over 35 characters are cut to 35 and get an ellipsis
                                    // added; for example, a 50-character title is shown as 38
                                    // characters.
                                    if (ntitle.length() > 35) {
                                        ntitle = ntitle.substring(0, 35) + "...";
                                    }
                                    SpannableString title = new SpannableString(ntitle);
                                    pro_title.setText(title);
                                    TextJustification.justify(pro_title);
                                }
                                TextView pro_price1 = view.findViewById(R.id.pro_price1);
                                if (pList.getJSONObject(j).has("zk_final_price")) {
                                    // The prefix 到手价:￥ is exactly 5 characters, so colouring from
                                    // index 5 to the end covers only the number; in 到手价:￥19.9,
                                    // only 19.9 is coloured.
                                    String rsStr = "到手价:￥" + pList.getJSONObject(j).getString("zk_final_price");
                                    pro_price1.setText(UIUtils.changeTextColor(rsStr, Color.parseColor("#F85F0C"), 5, rsStr.length(), 20));
                                }
                                TextView pro_price0 = view.findViewById(R.id.pro_price0);
                                if (pList.getJSONObject(j).has("reserve_price")) {
                                    String rsStr = "￥"+pList.getJSONObject(j).getString("reserve_price");
                                    pro_price0.setText(UIUtils.textStrikethrough(rsStr, 0, rsStr.length()));
                                } else {
                                    // With no reserve_price, substring(4) drops the four
                                    // characters 到手价: from the final price text, so 到手价:￥19.9
                                    // becomes a struck-through ￥19.9.
                                    String rsStr = pro_price1.getText().toString().substring(4);
                                    pro_price0.setText(UIUtils.textStrikethrough(rsStr, 0, rsStr.length()));
                                }
                                TextView pro_volume = view.findViewById(R.id.pro_volume);
                                if (pList.getJSONObject(j).has("volume")) {
                                    String rsStr = pList.getJSONObject(j).getString("volume");
                                    // Sales above 10000 are passed to UIUtils.price_two_chu with
                                    // 10000 and shown with the suffix 万; a value of exactly 10000
                                    // is shown as it is.
                                    if(Integer.parseInt(pList.getJSONObject(j).getString("volume")) > 10000){
                                        rsStr = UIUtils.price_two_chu(pList.getJSONObject(j).getString("volume"), "10000")+"万";
                                    }
                                    pro_volume.setText("已售:" + rsStr);
                                }
                            }
                            // After the rows, one ad slot is added per page. UIUtils.intToEven(0)
                            // picks between ntunifAd, with isRemove false so the rows stay, and a
                            // native ad wrapped in an ad item view.
                            if (UIUtils.intToEven(0)) {
                                ntunifAd(home_pro_list, false);
                            } else {
                                View view_ad = mLayout.inflate(R.layout.activity_ad_item, null);
                                FrameLayout flAdContainer = view_ad.findViewById(R.id.pro_list_ad);
                                // The ad width is the list width in dp minus 15; for example, 1080
                                // px at density 3 gives 360 dp, so 345 is requested.
                                int adW = UIUtils.px2dp(home_pro_list.getWidth());
                                Ad.ad_native2(getContext(), getActivity(), adW - 15, 0, new Ad.DoneFunction() {
                                    @Override
                                    public void callBack(int state, View adView) throws JSONException {
                                        // The wrapper is added to the list only when an ad arrives
                                        // with no parent, since addView throws for a child that
                                        // already has one. On failure the box is hidden inside a
                                        // wrapper that is never added.
                                        if(state == 1 && adView != null && adView.getParent() == null){
                                            flAdContainer.addView(adView);
                                            home_pro_list.addView(view_ad);
                                        }else {
                                            view_ad.findViewById(R.id.pro_list_ad_box).setVisibility(View.GONE);
                                        }
                                    }
                                });

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.fillInStackTrace();
                }
            }
        });
    }

    /**
     * Same steps as get_pro_list_jx for the xp path and tab index 1, without logging the page.
     */
    public void get_pro_list_xp(){
        LayoutInflater mLayout = LayoutInflater.from(getContext());
        AjaxHttp.getInstance().get(UIUtils.apiUrl("taobao/xp?page_no="+proPageNo), new JSONObject(), new AjaxHttp.DoneFunction() {
            @Override
            public void callBack(JSONObject dataobj) throws JSONException {
                // An answer that arrives after the screen is gone, or after another list was
                // chosen, has nowhere to go.
                if(UIUtils.activityisDestroy(getActivity()) || currentMenu != 1) return;
                try {
                    if (dataobj.has("code") && dataobj.getString("code").equals("1")) {
                        if (dataobj.has("data")) {
                            pList = dataobj.getJSONArray("data");
                            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                            for (int j = 0; j < pList.length(); j++) {
                                // Inflated with no parent and appended at once, so an item without
                                // item_id leaves an unfilled row and ends the page through the
                                // catch.
                                View view = mLayout.inflate(R.layout.activity_pro_item, null);
                                home_pro_list.addView(view);
                                String proId = pList.getJSONObject(j).getString("item_id");
                                JSONObject proInfo = pList.getJSONObject(j);
                                //重要数据结束
                                //详情跳转 --  start
                                view.findViewById(R.id.pro_detail).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(getContext(), ProDetailActivity.class);
                                        i.putExtra("proId", proId);
                                        i.putExtra("proInfo", proInfo.toString());
                                        getActivity().startActivity(i);
                                    }
                                });
                                //详情跳转 -- end
                                ImageView pro_img = view.findViewById(R.id.pro_img);
                                if (pList.getJSONObject(j).has("pict_url")) {
                                    String thumbimg = pList.getJSONObject(j).getString("pict_url");
                                    // A value with no http: or https: anywhere in it gets http:
                                    // added in front before Glide loads it.
                                    if(thumbimg.indexOf("http:") < 0 && thumbimg.indexOf("https:") < 0){
                                        thumbimg = "http:"+thumbimg;
                                    }
                                    Glide.with(getActivity()).load(thumbimg).apply(options).into(pro_img);
                                }
                                TextView pro_title = view.findViewById(R.id.pro_title);
                                if (pList.getJSONObject(j).has("title")) {
                                    String ntitle = pList.getJSONObject(j).getString("title");
                                    if (ntitle.length() > 35) {
                                        ntitle = ntitle.substring(0, 35) + "...";
                                    }
                                    SpannableString title = new SpannableString(ntitle);
                                    pro_title.setText(title);
                                    TextJustification.justify(pro_title);
                                }
                                TextView pro_price1 = view.findViewById(R.id.pro_price1);
                                if (pList.getJSONObject(j).has("zk_final_price")) {
                                    // The five-character prefix puts the number at index 5, which
                                    // is where the colour span starts.
                                    String rsStr = "到手价:￥" + pList.getJSONObject(j).getString("zk_final_price");
                                    pro_price1.setText(UIUtils.changeTextColor(rsStr, Color.parseColor("#F85F0C"), 5, rsStr.length(), 20));
                                }
                                TextView pro_price0 = view.findViewById(R.id.pro_price0);
                                if (pList.getJSONObject(j).has("reserve_price")) {
                                    String rsStr = "￥"+pList.getJSONObject(j).getString("reserve_price");
                                    pro_price0.setText(UIUtils.textStrikethrough(rsStr, 0, rsStr.length()));
                                } else {
                                    // Reuses the final price text minus its four-character label
                                    // as the struck-through original price.
                                    String rsStr = pro_price1.getText().toString().substring(4);
                                    pro_price0.setText(UIUtils.textStrikethrough(rsStr, 0, rsStr.length()));
                                }
                                TextView pro_volume = view.findViewById(R.id.pro_volume);
                                if (pList.getJSONObject(j).has("volume")) {
                                    String rsStr = pList.getJSONObject(j).getString("volume");
                                    if(Integer.parseInt(pList.getJSONObject(j).getString("volume")) > 10000){
                                        rsStr = UIUtils.price_two_chu(pList.getJSONObject(j).getString("volume"), "10000")+"万";
                                    }
                                    pro_volume.setText("已售:" + rsStr);
                                }
                            }
                            // The same one-ad-per-page rule as in the other loaders, with the
                            // choice of ad source left to UIUtils.intToEven(0).
                            if (UIUtils.intToEven(0)) {
                                ntunifAd(home_pro_list, false);
                            } else {
                                View view_ad = mLayout.inflate(R.layout.activity_ad_item, null);
                                FrameLayout flAdContainer = view_ad.findViewById(R.id.pro_list_ad);
                                // The list's pixel width is converted to dp and 15 is subtracted,
                                // the same sizing the other loaders use.
                                int adW = UIUtils.px2dp(home_pro_list.getWidth());
                                Ad.ad_native2(getContext(), getActivity(), adW - 15, 0, new Ad.DoneFunction() {
                                    @Override
                                    public void callBack(int state, View adView) throws JSONException {
                                        if(state == 1 && adView != null && adView.getParent() == null){
                                            flAdContainer.addView(adView);
                                            home_pro_list.addView(view_ad);
                                        }else {
                                            view_ad.findViewById(R.id.pro_list_ad_box).setVisibility(View.GONE);
                                        }
                                    }
                                });

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.fillInStackTrace();
                }
            }
        });
    }

    /**
     * Same steps as get_pro_list_jx for the sh path and tab index 2.
     */
    public void get_pro_list_sh(){
        LayoutInflater mLayout = LayoutInflater.from(getContext());
        AjaxHttp.getInstance().get(UIUtils.apiUrl("taobao/sh?page_no="+proPageNo), new JSONObject(), new AjaxHttp.DoneFunction() {
            @Override
            public void callBack(JSONObject dataobj) throws JSONException {
                // An answer that arrives after the screen is gone, or after another list was
                // chosen, has nowhere to go.
                if(UIUtils.activityisDestroy(getActivity()) || currentMenu != 2) return;
                try {
                    if (dataobj.has("code") && dataobj.getString("code").equals("1")) {
                        if (dataobj.has("data")) {
                            pList = dataobj.getJSONArray("data");
                            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                            for (int j = 0; j < pList.length(); j++) {
                                // Each row comes from activity_pro_item and is appended in the
                                // order of the data array.
                                View view = mLayout.inflate(R.layout.activity_pro_item, null);
                                home_pro_list.addView(view);
                                String proId = pList.getJSONObject(j).getString("item_id");
                                JSONObject proInfo = pList.getJSONObject(j);
                                //重要数据结束
                                //详情跳转 --  start
                                view.findViewById(R.id.pro_detail).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(getContext(), ProDetailActivity.class);
                                        i.putExtra("proId", proId);
                                        i.putExtra("proInfo", proInfo.toString());
                                        getActivity().startActivity(i);
                                    }
                                });
                                //详情跳转 -- end
                                ImageView pro_img = view.findViewById(R.id.pro_img);
                                if (pList.getJSONObject(j).has("pict_url")) {
                                    String thumbimg = pList.getJSONObject(j).getString("pict_url");
                                    // The same scheme rule applies: values without http: or https:
                                    // are prefixed with http:.
                                    if(thumbimg.indexOf("http:") < 0 && thumbimg.indexOf("https:") < 0){
                                        thumbimg = "http:"+thumbimg;
                                    }
                                    Glide.with(getActivity()).load(thumbimg).apply(options).into(pro_img);
                                }
                                TextView pro_title = view.findViewById(R.id.pro_title);
                                if (pList.getJSONObject(j).has("title")) {
                                    String ntitle = pList.getJSONObject(j).getString("title");
                                    // The 35-character cut plus ellipsis keeps titles short before
                                    // TextJustification.justify lays them out.
                                    if (ntitle.length() > 35) {
                                        ntitle = ntitle.substring(0, 35) + "...";
                                    }
                                    SpannableString title = new SpannableString(ntitle);
                                    pro_title.setText(title);
                                    TextJustification.justify(pro_title);
                                }
                                TextView pro_price1 = view.findViewById(R.id.pro_price1);
                                if (pList.getJSONObject(j).has("zk_final_price")) {
                                    String rsStr = "到手价:￥" + pList.getJSONObject(j).getString("zk_final_price");
                                    pro_price1.setText(UIUtils.changeTextColor(rsStr, Color.parseColor("#F85F0C"), 5, rsStr.length(), 20));
                                }
                                TextView pro_price0 = view.findViewById(R.id.pro_price0);
                                if (pList.getJSONObject(j).has("reserve_price")) {
                                    String rsStr = "￥"+pList.getJSONObject(j).getString("reserve_price");
                                    pro_price0.setText(UIUtils.textStrikethrough(rsStr, 0, rsStr.length()));
                                } else {
                                    // Used only when reserve_price is missing, so the original
                                    // price line then repeats the final price.
                                    String rsStr = pro_price1.getText().toString().substring(4);
                                    pro_price0.setText(UIUtils.textStrikethrough(rsStr, 0, rsStr.length()));
                                }
                                TextView pro_volume = view.findViewById(R.id.pro_volume);
                                if (pList.getJSONObject(j).has("volume")) {
                                    String rsStr = pList.getJSONObject(j).getString("volume");
                                    // Integer.parseInt is applied to the volume string here, while
                                    // the value itself is only shown with its 万 suffix once it is
                                    // over 10000.
                                    if(Integer.parseInt(pList.getJSONObject(j).getString("volume")) > 10000){
                                        rsStr = UIUtils.price_two_chu(pList.getJSONObject(j).getString("volume"), "10000")+"万";
                                    }
                                    pro_volume.setText("已售:" + rsStr);
                                }
                            }
                            if (UIUtils.intToEven(0)) {
                                ntunifAd(home_pro_list, false);
                            } else {
                                View view_ad = mLayout.inflate(R.layout.activity_ad_item, null);
                                FrameLayout flAdContainer = view_ad.findViewById(R.id.pro_list_ad);
                                // Computed when the reply arrives, so by then the list has been
                                // laid out and has a real width.
                                int adW = UIUtils.px2dp(home_pro_list.getWidth());
                                Ad.ad_native2(getContext(), getActivity(), adW - 15, 0, new Ad.DoneFunction() {
                                    @Override
                                    public void callBack(int state, View adView) throws JSONException {
                                        // The same attach rule: success, a view, and no existing
                                        // parent; otherwise the wrapper box is hidden.
                                        if(state == 1 && adView != null && adView.getParent() == null){
                                            flAdContainer.addView(adView);
                                            home_pro_list.addView(view_ad);
                                        }else {
                                            view_ad.findViewById(R.id.pro_list_ad_box).setVisibility(View.GONE);
                                        }
                                    }
                                });

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.fillInStackTrace();
                }
            }
        });
    }

    /**
     * Wires the shortcut buttons: three app launchers that check a package name first, the reward
     * video that grants coins, and two buttons that open other screens.
     */
    public void initBtn() {
        getView().findViewById(R.id.home_btn_tb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each launcher checks a fixed package name; if that package is missing, only a
                // toast is shown, unlike the banner path, which also plays a video.
                if (UIUtils.isInstallApk(getContext(), "com.taobao.taobao")) {
                    Taobao.oldOpen(getContext());
                } else {
                    UIUtils.toast("还没有安装淘宝");
                }
            }
        });
        getView().findViewById(R.id.home_btn_pdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UIUtils.isInstallApk(getContext(), "com.xunmeng.pinduoduo")) {
                    Pinduoduo.oldOpen(getContext());
                } else {
                    UIUtils.toast("还没有安装拼多多");
                }
            }
        });
        getView().findViewById(R.id.home_btn_jd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UIUtils.isInstallApk(getContext(), "com.jingdong.app.mall")) {
                    Jingdong.oldOpen(getContext());
                } else {
                    UIUtils.toast("还没有安装京东");
                }
            }
        });
        //激励视频赚取金币 start
        getView().findViewById(R.id.home_btn_zyj).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset before each video, so only this video's completion can set it.
                ifseeAdDone = false;
                Ad.ad_jili_video2(
                        getContext(),
                        getActivity(),
                        new Ad.DoneFunction() {
                            @Override
                            public void callBack(int state, View adView) throws JSONException {
                                // State 1 credits coins through incJinbi with a base of 50, and
                                // state 2 shows a skipped message.
                                switch (state) {
                                    case 1:
                                        ifseeAdDone = true;
                                        incJinbi(50);
                                        break;
                                    case 2:
                                        UIUtils.toast("已跳过激励广告");
                                        break;
                                    case 3:
                                        if (ifseeAdDone) {
                                        }
                                        break;
                                }
                            }
                        }
                );
            }
        });
        //激励视频赚取金币 end
        //爆料
        getView().findViewById(R.id.home_btn_videojx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the fragment's own startActivity, with no extras.
                Intent i = new Intent(getContext(), VideoJxActivity.class);
                startActivity(i);
            }
        });
        getView().findViewById(R.id.home_btn_chawuxing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a non-empty MainActivity.loginInfo opens WxbzActivity, with the page title
                // under title and the server page URL under data.
                if (MainActivity.loginInfo != null && !MainActivity.loginInfo.equals("")) {
                    Intent i = new Intent(getContext(), WxbzActivity.class);
                    i.putExtra("title", "五行八字");
                    i.putExtra("data", UIUtils.apiUrl("wap/wuxing"));
                    startActivity(i);
                } else {
                    UIUtils.toast("您还没有登陆");
                    // With no login, a toast is shown and a reward video plays; its result is
                    // ignored.
                    Ad.ad_jili_video2(
                            getContext(),
                            getActivity(),
                            new Ad.DoneFunction() {
                                @Override
                                public void callBack(int state, View adView) throws JSONException {
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Fills the top ad box. The work is posted to the box's queue so it runs after layout, when
     * getWidth() is no longer 0; ntunifAd turns that width into the dp size it requests.
     */
    public void load_ad() {
        // 获取正在显示的视图
        FrameLayout ad_show = getView().findViewById(R.id.home_ad_show);
        ad_show.post(new Runnable() {
            @Override
            public void run() {
                ntunifAd(ad_show, true);
            }
        });
    }


    /**
     * Loads one native ad into box. isRemove true replaces whatever the box holds (the top ad);
     * false appends after the existing children (the product list). The source depends on the
     * onlycsj flag and UIUtils.intToEven(0).
     */
    private void ntunifAd(ViewGroup box, boolean isRemove){
        LayoutInflater mLayout = LayoutInflater.from(getContext());
        // Inflated once per call and filled only on the SDK path; the other paths add the view
        // their own loader returns.
        View view_ad = mLayout.inflate(R.layout.activity_ad_item_zxl, null);
        // An onlycsj value of exactly "yes" forces the Ad.ad_native2 path and skips the SDK
        // unified ad.
        if(cache.haskey("onlycsj") && cache.get("onlycsj","").equals("yes")){
            Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                @Override
                public void callBack(int state, View adView) throws JSONException {
                    // State 0 only clears the box (when isRemove is true), state 1 clears it and
                    // then adds the ad if it has no parent, and any other state changes nothing.
                    switch (state) {
                        case 0:
                            if (isRemove) {
                                if (box.getChildCount() > 0) {
                                    box.removeAllViews();
                                }
                            }
                            break;
                        case 1:
                            if (isRemove) {
                                if (box.getChildCount() > 0) {
                                    box.removeAllViews();
                                }
                            }
                            if (adView != null) {
                                if (adView.getParent() == null) {
                                    box.addView(adView);
                                }
                            }
                            break;
                    }
                }
            });
        }else {
            if(UIUtils.intToEven(0)){
                // Asks the SDK for one unified native ad for the given position id; the reply is
                // handled on the callback below.
                Gdt.getInstance().loadNativeUnifiedAd("YOUR_GDT_POS_ID", getContext(), getActivity(), new Gdt.DoneFunctionzxl() {
                    @Override
                    public void callBack(int state, NativeUnifiedADData adItemData) throws JSONException {
                        // Drops the reply if the activity has gone, since the views it would fill
                        // are no longer shown.
                        if(UIUtils.activityisDestroy(getActivity())) return;
                        switch (state) {
                            case 1:
                                // A null ad does nothing: the box keeps what it had and no
                                // fallback is tried.
                                if (adItemData != null) {
                                    FrameLayout mDownloadButtonBox = view_ad.findViewById(R.id.btn_download_box);
                                    final Button mModelConfirmDownload = view_ad.findViewById(R.id.btn_download_is);
                                    Button mModelConfirmDownloadCancel = view_ad.findViewById(R.id.btn_download_cancel);
                                    final Button mDownloadButton = view_ad.findViewById(R.id.btn_download);
                                    final Button mDownloadButtonStop = view_ad.findViewById(R.id.btn_downloadstop);
                                    ImageView mImgPoster = view_ad.findViewById(R.id.img_poster);
                                    TextView mTextName = view_ad.findViewById(R.id.text_title);
                                    TextView mTextDesc = view_ad.findViewById(R.id.text_desc);
                                    NativeAdContainer mNativeAdContainer = view_ad.findViewById(R.id.native_ad_container);
                                    TextView ad_down_jindu = view_ad.findViewById(R.id.ad_down_jindu);
                                    LinearLayout ad_native_box = view_ad.findViewById(R.id.native_ad_box);
                                    RelativeLayout modal_rl = view_ad.findViewById(R.id.modal_rl);
                                    List<View> clickableViews = new ArrayList<>();
                                    ArrayList<View> customViews = new ArrayList<>();
                                    // Only pattern types 1 and 4 get their title, description,
                                    // poster and rounded icon filled in and are bound to the
                                    // container; other types go to the fallback below.
                                    if (adItemData.getAdPatternType() == 1 || adItemData.getAdPatternType() == 4) {
                                        mTextName.setText(adItemData.getTitle());
                                        mTextDesc.setText(adItemData.getDesc());
                                        Glide.with(getContext()).load(adItemData.getImgUrl()).into(mImgPoster);
                                        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
                                        Glide.with(getContext())
                                                .load(adItemData.getIconUrl())
                                                .apply(options)
                                                .into((ImageView) view_ad.findViewById(R.id.img_logo));
                                        // For app ads the confirm button text is set to 下载,
                                        // meaning download. In both branches the poster and the
                                        // confirm button are the views that count as clicks.
                                        if (adItemData.isAppAd()) {
                                            View view = LayoutInflater.from(getContext()).inflate(R.layout.modal_ad_down, null);
                                            LinearLayout modal_ad_page = view.findViewById(R.id.modal_ad_page);
                                            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) modal_ad_page.getLayoutParams();
                                            // Makes the modal page the full window height.
                                            p.height = UIUtils.winHeight();
                                            modal_ad_page.setLayoutParams(p);
                                            view.findViewById(R.id.modal_btn_ok).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    popupWindow.dismiss();
                                                }
                                            });
                                            clickableViews.add(mImgPoster);
                                            clickableViews.add(mModelConfirmDownload);
                                            mModelConfirmDownload.setText("下载");
                                        } else {
                                            clickableViews.add(mImgPoster);
                                            clickableViews.add(mModelConfirmDownload);

                                        }
                                        // Registers the container and the clickable views with the
                                        // SDK, so taps on them are handled as ad clicks.
                                        adItemData.bindAdToView(getContext(), mNativeAdContainer, null, clickableViews, customViews);
                                        adItemData.setNativeAdEventListener(new NativeADEventListener() {
                                            @Override
                                            public void onADExposed() {
                                                Log.e("FragmentHome", "onADExposed: ");
                                            }

                                            @Override
                                            public void onADClicked() {
                                                Log.e("FragmentHome", "onADClicked:  clickUrl: " + NativeUnifiedADData.ext.get("clickUrl"));
                                            }

                                            @Override
                                            public void onADError(AdError adError) {
                                                Log.e("FragmentHome", "onADError error code :" + adError.getErrorCode() + "  error msg: " + adError.getErrorMsg());
                                            }

                                            @Override
                                            public void onADStatusChanged() {
                                                // Status 4 is shown as downloading, with the SDK's
                                                // progress percentage and the stop button; any other
                                                // status shows the download button and hides stop.
                                                int status = adItemData.getAppStatus();
                                                Log.e("FragmentHome", "onADStatusChanged: " + status);
                                                if (status == 4) {
                                                    ad_down_jindu.setText("正在努力下载中..." + adItemData.getProgress() + "%");
                                                    mDownloadButtonStop.setVisibility(View.VISIBLE);
                                                } else {
                                                    mDownloadButton.setVisibility(View.VISIBLE);
                                                    mDownloadButtonStop.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                    // The SDK view is attached only for types 1 or 4 with a
                                    // non-empty image URL; otherwise this slot falls back to
                                    // Ad.ad_native2 with the same width and the same
                                    // clear-or-append rule.
                                    if ((adItemData.getAdPatternType() == 1 || adItemData.getAdPatternType() == 4) && !adItemData.getImgUrl().equals("")) {
                                        if (isRemove) {
                                            if (box.getChildCount() > 0) {
                                                box.removeAllViews();
                                            }
                                        }
                                        // When isRemove is false, the ad goes below the existing
                                        // rows, after any rows added since the request started.
                                        box.addView(view_ad);
                                    } else {
                                        // Fallback used when the SDK ad has no usable image or
                                        // pattern type.
                                        Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                                            @Override
                                            public void callBack(int state, View adView) throws JSONException {
                                                switch (state) {
                                                    case 0:
                                                        if (isRemove) {
                                                            if (box.getChildCount() > 0) {
                                                                box.removeAllViews();
                                                            }
                                                        }
                                                        break;
                                                    case 1:
                                                        if (isRemove) {
                                                            if (box.getChildCount() > 0) {
                                                                box.removeAllViews();
                                                            }
                                                        }
                                                        if (adView != null) {
                                                            if (adView.getParent() == null) {
                                                                box.addView(adView);
                                                            }
                                                        }
                                                        break;
                                                }
                                            }
                                        });
                                    }
                                }
                                break;
                        }
                    }
                });
            }else {
                // Used when intToEven returns false: the same ad_native2 handling as the onlycsj
                // branch.
                Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                    @Override
                    public void callBack(int state, View adView) throws JSONException {
                        switch (state) {
                            case 0:
                                if (isRemove) {
                                    if (box.getChildCount() > 0) {
                                        box.removeAllViews();
                                    }
                                }
                                break;
                            case 1:
                                if (isRemove) {
                                    if (box.getChildCount() > 0) {
                                        box.removeAllViews();
                                    }
                                }
                                if (adView != null) {
                                    if (adView.getParent() == null) {
                                        box.addView(adView);
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Switches the list tab. It clears the rows, resets both tab rows to the default colour, sets
     * currentMenu, highlights the chosen tab in both rows, resets the page to 1, starts that tab's
     * loader and hides the pinned bar. A flag outside 0 to 2 clears everything and loads nothing.
     */
    public void changeMenu(int flag) {
        // Clearing first keeps the new tab's rows from being appended under the old tab's rows.
        if (home_pro_list != null && home_pro_list.getChildCount() > 0) {
            home_pro_list.removeAllViews();
        }
        int defaultColor = getResources().getColor(R.color.fontDefaultColor);
        main_btn_zy_jx_title.setTextColor(defaultColor);
        main_btn_zy_jx_subtitle.setTextColor(defaultColor);
        // A background resource of 0 removes the active background from every subtitle before the
        // chosen one gets it again.
        main_btn_zy_jx_subtitle.setBackgroundResource(0);
        main_btn_zy_xp_title.setTextColor(defaultColor);
        main_btn_zy_xp_subtitle.setTextColor(defaultColor);
        main_btn_zy_xp_subtitle.setBackgroundResource(0);
        main_btn_zy_sh_title.setTextColor(defaultColor);
        main_btn_zy_sh_subtitle.setTextColor(defaultColor);
        main_btn_zy_sh_subtitle.setBackgroundResource(0);
        // Home Tag
        home_btn_zy_jx_title.setTextColor(defaultColor);
        home_btn_zy_jx_subtitle.setTextColor(defaultColor);
        home_btn_zy_jx_subtitle.setBackgroundResource(0);
        home_btn_zy_xp_title.setTextColor(defaultColor);
        home_btn_zy_xp_subtitle.setTextColor(defaultColor);
        home_btn_zy_xp_subtitle.setBackgroundResource(0);
        home_btn_zy_sh_title.setTextColor(defaultColor);
        home_btn_zy_sh_subtitle.setTextColor(defaultColor);
        home_btn_zy_sh_subtitle.setBackgroundResource(0);

        // Set before the loader starts, so replies still pending for the old tab fail their
        // currentMenu check and are dropped.
        currentMenu = flag;
        switch (currentMenu) {
            case 0:
                main_btn_zy_jx_title.setTextColor(Color.parseColor("#E53B21"));
                main_btn_zy_jx_subtitle.setTextColor(Color.parseColor("#FFFFFF"));
                main_btn_zy_jx_subtitle.setBackgroundResource(R.drawable.home_menu_bar_active);
                home_btn_zy_jx_title.setTextColor(Color.parseColor("#E53B21"));
                home_btn_zy_jx_subtitle.setTextColor(Color.parseColor("#FFFFFF"));
                home_btn_zy_jx_subtitle.setBackgroundResource(R.drawable.home_menu_bar_active);
                // Reset before the loader runs because the loader reads proPageNo while building
                // its URL.
                proPageNo = 1;
                get_pro_list_jx();
                break;
            case 1:
                main_btn_zy_xp_title.setTextColor(Color.parseColor("#E53B21"));
                main_btn_zy_xp_subtitle.setTextColor(Color.parseColor("#FFFFFF"));
                main_btn_zy_xp_subtitle.setBackgroundResource(R.drawable.home_menu_bar_active);
                home_btn_zy_xp_title.setTextColor(Color.parseColor("#E53B21"));
                home_btn_zy_xp_subtitle.setTextColor(Color.parseColor("#FFFFFF"));
                home_btn_zy_xp_subtitle.setBackgroundResource(R.drawable.home_menu_bar_active);
                proPageNo = 1;
                get_pro_list_xp();
                break;
            case 2:
                main_btn_zy_sh_title.setTextColor(Color.parseColor("#E53B21"));
                main_btn_zy_sh_subtitle.setTextColor(Color.parseColor("#FFFFFF"));
                main_btn_zy_sh_subtitle.setBackgroundResource(R.drawable.home_menu_bar_active);
                home_btn_zy_sh_title.setTextColor(Color.parseColor("#E53B21"));
                home_btn_zy_sh_subtitle.setTextColor(Color.parseColor("#FFFFFF"));
                home_btn_zy_sh_subtitle.setBackgroundResource(R.drawable.home_menu_bar_active);
                proPageNo = 1;
                get_pro_list_sh();
                break;
        }
        // The list was just emptied, so the pinned bar is hidden until the next touch recomputes
        // it.
        showTopMenu(false);
    }

    /**
     * Set true only when a reward video started from home_btn_zyj reports state 1.
     */
    private boolean ifseeAdDone = false;
    /**
     * Asks the server to add coins for the current user. The amount is scaled down by the balance
     * in uObj; on success, the returned balance is merged into uObj and saved to the cache and to
     * MainActivity.loginInfo.
     */
    private void incJinbi(int jinbi) {
        try {
            JSONObject postData = new JSONObject();
            // Stays "0" when uObj is null, lacks id, or has an empty id.
            String userId = "0";
            if (uObj != null && uObj.has("id")) {
                if (!uObj.getString("id").equals("")) {
                    userId = uObj.getString("id");
                }
            }
            if (uObj != null && uObj.has("jinbi")) {
                if (!uObj.getString("jinbi").equals("")) {
                    // Both checks run in order, so the second overrides the first. For example, a
                    // balance of 15000 gives 20, 25000 gives 10, and exactly 10000 keeps the 50
                    // passed in.
                    if (Integer.parseInt(uObj.getString("jinbi")) > 10000) {
                        jinbi = 20;
                    }
                    if (Integer.parseInt(uObj.getString("jinbi")) > 20000) {
                        jinbi = 10;
                    }
                }
            }
            postData.put("jinbi", jinbi);
            postData.put("user_id", userId);
            // The endpoint travels inside the request body as reqUrl; post is given no separate
            // URL.
            postData.put("reqUrl", UIUtils.apiUrl("member/jinbiadd"));
            AjaxHttp.getInstance().post(postData, new AjaxHttp.DoneFunction() {
                @Override
                public void callBack(JSONObject dataobj) throws JSONException {
                    if (dataobj.has("code") && dataobj.getString("code").equals("1")) {
                        if (dataobj.getJSONObject("data").has("openjinbi")) {
                            // The toast shows openjinbi from the reply, which is the server's
                            // figure and may differ from the amount sent.
                            UIUtils.toast("恭喜获得" + dataobj.getJSONObject("data").getString("openjinbi") + "金币");
                        }
                        // With no uObj there is no record to update, so the new balance is neither
                        // cached nor shared.
                        if (uObj != null) {
                            if (dataobj.getJSONObject("data").has("jinbi")) {
                                uObj.put("jinbi", dataobj.getJSONObject("data").getString("jinbi"));
                            }
                            if (dataobj.getJSONObject("data").has("jbtocny")) {
                                uObj.put("jbtocny", dataobj.getJSONObject("data").getString("jbtocny"));
                            }
                            // Writes the same string to the cache and to MainActivity.loginInfo,
                            // so later reads through either source see the new balance.
                            cache.put("loginInfo", uObj.toString());
                            MainActivity.loginInfo = uObj.toString();
                        }
                    } else {
                        // A server message is shown when present; otherwise a generic network
                        // message is shown.
                        if (dataobj.has("msg")) {
                            UIUtils.toast(dataobj.getString("msg"));
                        } else {
                            UIUtils.toast("网络异常,请稍后在试");
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.fillInStackTrace();
        }
    }

    private void initPageText() {
    }

    /**
     * Shows or hides main_pro_list_bar, looked up through the activity on every call. Visibility
     * is set only when it differs from the wanted state, so repeated touch events don't keep
     * setting it.
     */
    private  void showTopMenu(boolean isShow){
        // Called from touch events and changeMenu, which can happen as the activity is going away;
        // in that case nothing is looked up.
        if(UIUtils.activityisDestroy(getActivity())){
            return ;
        }
        main_pro_list_bar = getActivity().findViewById(R.id.main_pro_list_bar);
        if(isShow){
            if(main_pro_list_bar.getVisibility() != View.VISIBLE){
                main_pro_list_bar.setVisibility(View.VISIBLE);
            }
        }else {
            if(main_pro_list_bar.getVisibility() == View.VISIBLE){
                main_pro_list_bar.setVisibility(View.GONE);
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
