/*
 * Fragment that shows 18 red-packet slots, whose state is cached and rebuilt each hour, and
 * today's claim count. onActivityCreated loads the login JSON into uObj, shows the count and
 * builds the slots in get_hblist. Tapping an unclaimed slot opens a popup whose button spins the
 * icon and then posts a claim to "member/jinbicb". On success the fragment updates uObj, the cache
 * and MainActivity.loginInfo, marks the slot, raises the count, and calls openHbDetail, whose
 * 20-second countdown offers a doubled reward that reqFanbei requests after a rewarded video.
 * cache, uObj, toDay and chb_today_hbcount are shared by these steps.
 */
package com.torrelia.lrpg;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.Rotate3d;
import com.torrelia.lrpg.utils.UIPopupWindow;
import com.torrelia.lrpg.utils.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows 18 hb slots kept as JSON under "hbData", with a "day" and a "time" hour stamp, and a
 * per-day count kept as "todayCb" (the day) and "todayCbs" (the count as text).
 */
public class FragmentShareActivity extends Fragment {
    /**
     * Stays null when no "loginInfo" is stored or its JSON fails to parse; the claim path checks
     * for null before sending.
     */
    JSONObject uObj;
    Cache cache;
    TextView chb_today_hbcount;

    private boolean ifseeAdDone = false;
    /**
     * Taken with the "ymd" format when the fragment is built; a successful claim can replace it
     * with the server's "ctime" string before it is compared with "todayCb".
     */
    String toDay = UIUtils.getTime("ymd");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        return inflater.inflate(R.layout.activity_fragment_share, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Everything below needs getView and a context, so nothing is set up when the host
        // activity is already destroyed.
        if(!UIUtils.activityisDestroy(getActivity())) {
            cache = new Cache(getContext());
            // An empty stored value is skipped so that no JSONObject is built from an empty
            // string.
            if (cache.haskey("loginInfo") && !cache.get("loginInfo","").equals("")) {
                try {
                    uObj = new JSONObject(cache.get("loginInfo",""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            initView();
            initPageText();
            initBtn();
            load_ad();
            // Slots are built last because their claim callbacks write to chb_today_hbcount, which
            // initView sets.
            get_hblist();
        }
    }

    private void initView(){
        chb_today_hbcount = getView().findViewById(R.id.chb_today_hbcount);
        // The count survives only while the stored day equals toDay. For example, a count of "5"
        // stored under another day is reset to "0", and todayCb is set to today.
        if(cache.haskey("todayCb") && cache.get("todayCb","").equals(toDay)){
            // A matching day without a stored count writes "0" first, so the label never shows a
            // missing value.
            if(cache.haskey("todayCbs")){
                chb_today_hbcount.setText(cache.get("todayCbs",""));
            }else{
                cache.put("todayCbs","0");
                chb_today_hbcount.setText(cache.get("todayCbs",""));
            }
        }else{
            cache.put("todayCb",toDay);
            cache.put("todayCbs","0");
            chb_today_hbcount.setText(cache.get("todayCbs",""));
        }

    }

    private void initBtn(){

    }

    private void initPageText(){

    }

    public void load_ad(){

    }

    public void get_hblist(){
        // Also guards later calls from outside onActivityCreated, since the method uses getView
        // and getContext.
        if(UIUtils.activityisDestroy(getActivity())){
            return;
        }

        try {
            // Lets get_hblist run even if it is called before onActivityCreated has created the
            // cache.
            if(cache==null){
                cache = new Cache(getContext());
            }

            String hbData = "";
            if(cache.haskey("hbData")){
                hbData = cache.get("hbData","");
            }

            // Missing, empty or "[]" data is replaced by 18 fresh slots, each with status "0" and
            // isad "1", stamped with the current day and hour.
            if(hbData.isEmpty() || hbData.equals("") || hbData.equals("[]")){
                JSONArray hbList = new JSONArray();
                for(int i = 0;i<18;i++){
                    JSONObject hb = new JSONObject();
                    hb.put("status","0");
                    hb.put("isad","1");
                    hbList.put(hb);
                }
                JSONObject tempData = new JSONObject();
                tempData.put("day", UIUtils.getTime("ymd"));
                tempData.put("time", UIUtils.getTime("h"));
                tempData.put("list",hbList);
                cache.put("hbData",tempData.toString());
            }else{
                // The hours are compared as numbers, the days as strings. A non-numeric hour
                // throws NumberFormatException, which the JSONException handler below does not catch.
                int time_a = Integer.parseInt(UIUtils.getTime("h"));
                int time_b = Integer.parseInt(new JSONObject(hbData).getString("time"));

                // A new hour, or the same hour of another day, resets all red packets
                if(time_a != time_b || !UIUtils.getTime("ymd").equals(new JSONObject(hbData).optString("day"))){
                    JSONArray hbList = new JSONArray();
                    for(int i = 0;i<18;i++){
                        JSONObject hb = new JSONObject();
                        hb.put("status","0");
                        hb.put("isad","1");
                        hbList.put(hb);
                    }
                    JSONObject tempData = new JSONObject();
                    tempData.put("day", UIUtils.getTime("ymd"));
                    tempData.put("time", UIUtils.getTime("h"));
                    tempData.put("list",hbList);
                    cache.put("hbData",tempData.toString());
                }
            }

            // Re-read from the cache so chbData holds any list just rebuilt above. The loop below
            // needs at least 18 entries; a shorter list throws JSONException at the first missing
            // index, and slot building stops in the catch.
            JSONObject chbData = new JSONObject(cache.get("hbData",""));
            WarpLinearLayout layout_chb_list = getView().findViewById(R.id.layout_chb_list);
            LayoutInflater mLayout = LayoutInflater.from(getContext());
            // Clearing first keeps a repeated call from adding a second set of 18 slots.
            if(layout_chb_list.getChildCount()>0){
                layout_chb_list.removeAllViews();
            }

            for(int i = 0;i< 18;i++){
                // A per-iteration copy of i that the nested callbacks can capture, so each claim
                // marks its own slot.
                int objKey = i;
                View addView = mLayout.inflate(R.layout.activity_chb_list,null);
                layout_chb_list.addView(addView);
                final ImageView icon = addView.findViewById(R.id.chb_item_icon);
                final ImageView iconed = addView.findViewById(R.id.chb_item_iconed);
                // Status "1" means claimed: the claimed icon is shown and no click listener is
                // attached, so the slot cannot be opened again.
                if(chbData.getJSONArray("list").getJSONObject(i).getString("status").equals("1")){
                    icon.setVisibility(View.GONE);
                    iconed.setVisibility(View.VISIBLE);
                }else{
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ifseeAdDone = false;
                            // Each tap inflates a fresh popup, and its page is stretched to the
                            // window height before CenterShow displays it.
                            View openHBLayout = mLayout.inflate(R.layout.activity_open_hb,null);
                            LinearLayout open_hb_page = openHBLayout.findViewById(R.id.open_hb_page);
                            LinearLayout.LayoutParams openIconParams = (LinearLayout.LayoutParams) open_hb_page.getLayoutParams();
                            openIconParams.height = UIUtils.winHeight();
                            open_hb_page.setLayoutParams(openIconParams);
                            PopupWindow openHBPopupWindow = UIPopupWindow.CenterShow(getActivity(),openHBLayout,getView());
                            Log.e("FragmentShare","android v=24,sdk_int="+Build.VERSION.SDK_INT);
                            ImageView openHB = openHBLayout.findViewById(R.id.hb_open_icon);
                            openHB.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // With 1000 ms in total and 551 ms between ticks, onTick fires
                                    // about twice, each starting a 550 ms spin. The claim request
                                    // goes out in onFinish after about one second; the icon takes
                                    // no second tap until a failed claim gives it back.
                                    openHB.setEnabled(false);
                                    new CountDownTimer(1000,551){

                                        @Override
                                        public void onTick(long l) {
                                            // Each tick restarts the spin on the same view; at 550
                                            // ms each, consecutive spins do not overlap.
                                            applyRotation(openHB,0,359);
                                        }

                                        @Override
                                        public void onFinish() {
                                            try {
                                                JSONObject req = new JSONObject();
                                                // A claim is sent only with a non-empty user id;
                                                // without one, the else branch below handles a
                                                // logged-out user.
                                                if(uObj != null && uObj.has("id") && !uObj.getString("id").equals("")){
                                                    req.put("user_id",uObj.getString("id"));
                                                    req.put("reqUrl",UIUtils.apiUrl("member/jinbicb"));

                                                    AjaxHttp.getInstance().post(req, new AjaxHttp.DoneFunction() {
                                                        @Override
                                                        public void callBack(JSONObject object) throws JSONException {
                                                            // Only code "1" counts as success; any other
                                                            // response takes the else branch, which re-enables
                                                            // the open button.
                                                            if(object.has("code") && object.getString("code").equals("1")){
                                                                // Defaults to "0" when the response has no
                                                                // "openjinbi", so the toast and the detail popup
                                                                // still get a number.
                                                                String openjinbi = "0";
                                                                if(object.getJSONObject("data").has("openjinbi")){
                                                                    openjinbi = object.getJSONObject("data").getString("openjinbi");
                                                                }
                                                                UIUtils.toast("恭喜获得"+openjinbi+"金币");
                                                                // Only fields already present in uObj are
                                                                // overwritten; the response never adds new keys.
                                                                if (uObj.has("jinbi") && object.getJSONObject("data").has("jinbi")) {
                                                                    uObj.put("jinbi", object.getJSONObject("data").getString("jinbi"));
                                                                }
                                                                if(uObj.has("jbtocny") && object.getJSONObject("data").has("jbtocny")){
                                                                    uObj.put("jbtocny",object.getJSONObject("data").getString("jbtocny"));
                                                                }
                                                                // The cache and MainActivity.loginInfo get the same
                                                                // serialized uObj, so other screens read the new
                                                                // balance.
                                                                cache.put("loginInfo",uObj.toString());
                                                                MainActivity.loginInfo = uObj.toString();

                                                                icon.setVisibility(View.GONE);
                                                                iconed.setVisibility(View.VISIBLE);
                                                                // Writes status "1" into the list parsed for this
                                                                // get_hblist call and persists it, so a rebuild
                                                                // before the next hourly reset shows the slot as
                                                                // claimed.
                                                                chbData.getJSONArray("list").getJSONObject(objKey).put("status","1");

                                                                cache.put("hbData",chbData.toString());
                                                                if(object.getJSONObject("data").has("ctime")){
                                                                    // From here the day comparison uses the server's
                                                                    // "ctime" string; when it differs from the stored
                                                                    // "todayCb", the count restarts at "1" under that
                                                                    // string.
                                                                    toDay = object.getJSONObject("data").getString("ctime");
                                                                }
                                                                if(cache.haskey("todayCb")){
                                                                    if(cache.get("todayCb","").equals(toDay)){
                                                                        if(cache.haskey("todayCbs")){
                                                                            // The stored count is text, so it is parsed and
                                                                            // rewritten; for example, "4" becomes "5".
                                                                            int todayCbs = Integer.parseInt(cache.get("todayCbs",""))+1;
                                                                            cache.put("todayCbs",todayCbs+"");
                                                                        }else{
                                                                            cache.put("todayCbs","1");
                                                                        }
                                                                    }else{
                                                                        cache.put("todayCb",toDay);
                                                                        cache.put("todayCbs","1");
                                                                    }
                                                                }else{
                                                                    cache.put("todayCb",toDay);
                                                                    cache.put("todayCbs","1");
                                                                }
                                                                chb_today_hbcount.setText(cache.get("todayCbs",""));
                                                                // The open popup is closed before the detail popup
                                                                // opens, so only one of them is shown.
                                                                openHBPopupWindow.dismiss();

                                                                String jblogid = "0";
                                                                if(object.getJSONObject("data").has("jblogid")){
                                                                    jblogid = object.getJSONObject("data").getString("jblogid");
                                                                }
                                                                // jblogid defaults to "0" when the response has
                                                                // none; it is passed on for the doubling request.
                                                                openHbDetail(jblogid,openjinbi+"");
                                                            }else{
                                                                // Re-enabling lets the user try again after a failed
                                                                // claim; success leaves the button disabled because
                                                                // the popup is dismissed.
                                                                openHB.setEnabled(true);
                                                                if(object.has("msg")){
                                                                    UIUtils.toast(object.getString("msg"));
                                                                }else{
                                                                    UIUtils.toast("网络异常,请稍后在试");
                                                                }
                                                            }
                                                        }
                                                    });
                                                }else{
                                                    // A logged-out user gets a toast, the popup closes,
                                                    // and a rewarded video plays with an empty callback,
                                                    // so nothing is granted or counted.
                                                    UIUtils.toast("您还没有登陆");
                                                    openHBPopupWindow.dismiss();
                                                    Ad.ad_jili_video2(getContext(), getActivity(), new Ad.DoneFunction() {
                                                        @Override
                                                        public void callBack(int type, View view) throws JSONException {
                                                        }
                                                    });
                                                }
                                            } catch (JSONException e) {
                                                // JSON errors end the claim without logging;
                                                // fillInStackTrace only resets the exception's
                                                // trace.
                                                e.fillInStackTrace();
                                            }
                                        }
                                    }.start();
                                }
                            });

                        }
                    });
                }
            }
        } catch (JSONException e) {
            // A JSON error stops slot building at that point; slots already added stay on screen.
            e.fillInStackTrace();
        }
    }

    // 设置旋转动画
    public void applyRotation(ImageView hbi,float start,float end) {
        // 计算中心点
        final float centerX = hbi.getWidth() / 2.0f;
        // The pivot is the view's center in pixels; a view not yet laid out has size 0, giving a
        // pivot of 0,0.
        final float centerY = hbi.getHeight() / 2.0f;
        int rotate3dDuration = 550;

        // startAnimation replaces any animation still running on the view, so an early tick cannot
        // stack two spins.
        final Rotate3d rotation = new Rotate3d(start, end, centerX,
                centerY, 310, true);
        rotation.setDuration(rotate3dDuration);
        rotation.setInterpolator(new AccelerateInterpolator());
        hbi.startAnimation(rotation);
    }

    /**
     * Shows the won amount with a native ad under it, then runs a 20-second countdown that offers
     * a doubled reward. The user can request it, or it is requested automatically once, or the
     * close icon skips it.
     */
    public void openHbDetail(final String jblogid,final String hbjinbi){
        LayoutInflater mLayout = LayoutInflater.from(getContext());
        final View viewHb = mLayout.inflate(R.layout.activity_open_hb_detail,null);
        PopupWindow popupWindow = UIPopupWindow.CenterShow(getActivity(),viewHb,getView());
        final TextView hb_detail_jinbi = viewHb.findViewById(R.id.hb_detail_jinbi);
        hb_detail_jinbi.setText(hbjinbi);

        final FrameLayout showAdLayout = viewHb.findViewById(R.id.ad_show);

        // Posting delays the ad request until after layout, so showAdLayout.getWidth returns the
        // measured width rather than 0.
        showAdLayout.post(new Runnable() {
            @Override
            public void run() {
                Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(showAdLayout.getWidth()), 0, new Ad.DoneFunction() {
                    @Override
                    public void callBack(int type, View view) throws JSONException {
                        // Type 0 clears the ad slot. Type 1 adds the view only if it has no
                        // parent, because adding a view that already has a parent throws
                        // IllegalStateException.
                        switch (type){
                            case 0:
                                if(showAdLayout.getChildCount()>0){
                                    showAdLayout.removeAllViews();
                                }
                                break;
                            case 1:
                                if(view!=null){
                                    if(view.getParent() == null){
                                        if(showAdLayout.getChildCount()>0){
                                            showAdLayout.removeAllViews();
                                        }
                                        showAdLayout.addView(view);
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        });

        final TextView btn_fanbei_cancel_text = viewHb.findViewById(R.id.hb_detail_btn_fanbei_cancel_text);
        btn_fanbei_cancel_text.setVisibility(View.VISIBLE);
        final ImageView btn_fanbei_cancel = viewHb.findViewById(R.id.hb_detail_btn_fanbei_cancel2);
        btn_fanbei_cancel.setVisibility(View.GONE);

        // A one-element array so the anonymous listeners can change it: 0 means the automatic
        // request has not been sent, and any user action or the timer's end sets 1.
        final int[] isAutoFB = {0};
        // With 20000 ms and 1000 ms ticks, l/1000 counts down from about 19. The close icon
        // appears once it drops below 15, about five seconds in, and at 10 or less, about ten
        // seconds in, reqFanbei fires once unless the flag is already set.
        new CountDownTimer(20000,1000){
            @Override
            public void onTick(long l) {
                // A popup closed any way, or a screen gone, ends the countdown and its automatic
                // request.
                if(!popupWindow.isShowing() || UIUtils.activityisDestroy(getActivity())){
                    cancel();
                    return;
                }
                btn_fanbei_cancel_text.setText("恭喜获得翻倍奖励点击领取("+l/1000+")");
                if(l/1000<15 && btn_fanbei_cancel.getVisibility()!=View.VISIBLE){
                    btn_fanbei_cancel.setVisibility(View.VISIBLE);
                }
                if(l/1000<=10){
                    if(isAutoFB[0]==0){
                        isAutoFB[0] = 1;
                        reqFanbei(viewHb,popupWindow,jblogid);
                    }
                }
            }

            @Override
            public void onFinish() {
                // After the countdown the shown amount drops to "0", and the flag blocks any later
                // automatic request.
                isAutoFB[0] = 1;
                hb_detail_jinbi.setText("0");
            }
        }.start();

        btn_fanbei_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the flag before dismissing also covers the tick that may run before
                // onTick sees the closed popup and cancels.
                isAutoFB[0] = 1;
                hb_detail_jinbi.setText("0");
                popupWindow.dismiss();
            }
        });

        Button hb_detail_btn_fanbei = viewHb.findViewById(R.id.hb_detail_btn_fanbei);
        hb_detail_btn_fanbei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual request sets the flag first, so the countdown does not send a second
                // automatic one.
                isAutoFB[0] = 1;
                reqFanbei(viewHb,popupWindow,jblogid);
            }
        });

        btn_fanbei_cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The countdown text works as a second doubling button with the same effect as
                // hb_detail_btn_fanbei.
                isAutoFB[0] = 1;
                reqFanbei(viewHb,popupWindow,jblogid);
            }
        });
    }

    /**
     * Plays a rewarded video. Result type 1 posts a claim to "member/jinbicb" carrying jblogid;
     * type 2 shows a skipped toast; any other type does nothing.
     */
    private void reqFanbei(final View viewHb,final PopupWindow popupWindow,final String jblogid){
        Ad.ad_jili_video2(getContext(), getActivity(), new Ad.DoneFunction() {
            @Override
            public void callBack(int type, View view) throws JSONException {
                switch (type){
                    case 1:
                        try {
                            JSONObject req = new JSONObject();
                            // The user id falls back to "0" when uObj has no "id".
                            req.put("user_id",uObj.has("id") ?uObj.getString("id"): "0");
                            req.put("jblogid",jblogid);
                            req.put("reqUrl",UIUtils.apiUrl("member/jinbicb"));

                            AjaxHttp.getInstance().post(req, new AjaxHttp.DoneFunction() {
                                @Override
                                public void callBack(JSONObject object) throws JSONException {
                                    // A response other than code "1" changes nothing in the popup,
                                    // so the doubling button stays available.
                                    if(object.has("code") && object.getString("code").equals("1")){
                                        String openjinbi = "0";
                                        if(object.getJSONObject("data").has("openjinbi")){
                                            openjinbi = object.getJSONObject("data").getString("openjinbi");
                                        }
                                        UIUtils.toast("恭喜获得"+openjinbi+"金币");
                                        if (uObj.has("jinbi") && object.getJSONObject("data").has("jinbi")) {
                                            uObj.put("jinbi", object.getJSONObject("data").getString("jinbi"));
                                        }
                                        if(uObj.has("jbtocny") && object.getJSONObject("data").has("jbtocny")){
                                            uObj.put("jbtocny",object.getJSONObject("data").getString("jbtocny"));
                                        }
                                        cache.put("loginInfo",uObj.toString());
                                        MainActivity.loginInfo = uObj.toString();

                                        TextView hb_detail_jinbi = viewHb.findViewById(R.id.hb_detail_jinbi);
                                        // The label shows twice the returned amount; for example,
                                        // "50" is shown as "100".
                                        hb_detail_jinbi.setText((Integer.parseInt(openjinbi)+Integer.parseInt(openjinbi))+"");

                                        Button hb_detail_btn_fanbei = viewHb.findViewById(R.id.hb_detail_btn_fanbei);
                                        Button hb_detail_btn_continue = viewHb.findViewById(R.id.hb_detail_btn_continue);

                                        // Hiding the doubling button and showing continue ends the
                                        // doubling offer; continue zeroes the amount and closes
                                        // the popup.
                                        hb_detail_btn_fanbei.setVisibility(View.GONE);
                                        hb_detail_btn_continue.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                hb_detail_jinbi.setText("0");
                                                popupWindow.dismiss();
                                            }
                                        });
                                        hb_detail_btn_continue.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.fillInStackTrace();
                        }
                        break;
                        case 2:UIUtils.toast("已跳过激励广告");break;
                }

            }
        });
    }
}
