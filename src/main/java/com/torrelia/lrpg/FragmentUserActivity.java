/*
 * Shows the signed-in user's profile page: on activity creation getLogin parses the cached
 * "loginInfo" JSON into uObj, fills the profile views, then wires every button through initBtn and
 * fills the ad slot through load_ad. Most buttons open WebpageActivity or TixianActivity; the
 * email, avatar and account-deletion actions post to the server through AjaxHttp and write
 * successful results back into uObj and the "loginInfo" cache. The email dialog's send-code and
 * submit handlers share the codeTimer flag and codeCountDown timer so that only one 60-second code
 * countdown runs at a time. An avatar pick comes back through onActivityResult, which resolves the
 * returned URI to a local File before uploading it.
 */
package com.torrelia.lrpg;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
import com.torrelia.lrpg.utils.UIPopupWindow;
import com.torrelia.lrpg.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUserActivity extends Fragment {
    /**
     * Holds the email-settings dialog most recently opened by the email button; the ad modal's OK
     * handler also dismisses whatever window this field holds.
     */
    PopupWindow popupWindow;
    ImageView user_avatar;
    TextView user_nickname;
    TextView user_ids;
    TextView user_jinbi;
    TextView user_jbtocny;
    TextView user_balance;
    TextView user_email;
    TextView user_jxrecord_count;
    Cache cache;
    /**
     * Server-side user id, set to "0" by getLogin when the login record has no "id"; it is sent in
     * every member request and in several page URLs.
     */
    String user_id;
    String user_uid;
    /**
     * Login token copied from uObj only when it is present and non-empty, so it stays null
     * otherwise and the parse-record page then gets an empty secret.
     */
    String secret;
    /**
     * Parsed login record; the email and avatar callbacks mutate it and re-serialise it into the
     * cache, so it must be the object getLogin created.
     */
    JSONObject uObj;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the page layout without attaching it (attachToRoot false), because the fragment
        // manager adds the returned view itself.
        return inflater.inflate(R.layout.activity_fragment_user,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView() inside getLogin already returns the inflated page.
        getLogin();
    }

    /**
     * Does nothing if the host activity is destroyed or no non-empty "loginInfo" is cached; a
     * JSONException at any step skips the remaining views as well as initBtn and load_ad.
     */
    public void getLogin(){
        if( ! UIUtils.activityisDestroy(getActivity())){
            cache = new Cache(getContext());
            if(cache.haskey("loginInfo") && ! cache.get("loginInfo","").equals("") ){
                try {
                    uObj = new JSONObject(cache.get("loginInfo",""));
                    // An empty token is treated like a missing one and leaves secret unchanged.
                    if(uObj.has("token") && ! uObj.getString("token").equals("")){
                        this.secret = uObj.getString("token");
                    }
                    user_id = "0";
                    if(uObj.has("id")){
                        user_id = uObj.getString("id");
                    }

                    user_avatar = getView().findViewById(R.id.user_avatar);
                    // Falls back to the CDN default avatar when the key is missing, empty or holds
                    // the literal text "null", which is how a JSON null reads through getString.
                    if(uObj.has("avatar") && uObj.getString("avatar") != null && ! uObj.getString("avatar").equals("") && ! uObj.getString("avatar").equals("null")){
                        Glide.with(getContext()).load(uObj.getString("avatar")).into(user_avatar);
                    }else{
                        Glide.with(getContext()).load(UIUtils.cdnUrl("avatar_default.jpg")).into(user_avatar);
                    }

                    user_nickname = getView().findViewById(R.id.user_nickname);
                    // Prefers "nickName" and uses "account" only when no nickname key exists; with
                    // neither key the label keeps its layout text.
                    if(uObj.has("nickName")){
                        user_nickname.setText(uObj.getString("nickName"));
                    }else{
                        if(uObj.has("account")) user_nickname.setText(uObj.getString("account"));
                    }

                    user_ids = getView().findViewById(R.id.user_id);
                    // user_uid is the display id shown as "ID: …", distinct from user_id, which is
                    // used in requests.
                    if(uObj.has("uid")){
                        user_ids.setText("ID: "+uObj.getString("uid"));
                        user_uid = uObj.getString("uid");
                    }



                    user_jinbi = getView().findViewById(R.id.user_jinbi);
                    if(uObj.has("jinbi")){
                        user_jinbi.setText(uObj.getString("jinbi"));
                    }

                    user_jbtocny = getView().findViewById(R.id.user_jbtocny);
                    if(uObj.has("jbtocny")){
                        // Wraps the converted amount as "约为X元", so a value of 1.5 shows as 约为1.5元;
                        // balance and order count get the suffixes 元 and 条 the same way.
                        user_jbtocny.setText("约为"+uObj.getString("jbtocny")+"元");
                    }

                    user_balance = getView().findViewById(R.id.user_balance);
                    if(uObj.has("balance")){
                        user_balance.setText(uObj.getString("balance")+"元");
                    }

                    user_email = getView().findViewById(R.id.user_email);
                    if(uObj.has("email") && uObj.getString("email") != null && !uObj.getString("email").equals("") && !uObj.getString("email").equals("null")){
                        user_email.setText(uObj.getString("email"));
                    }

                    user_jxrecord_count = getView().findViewById(R.id.user_jxrecord_count);
                    if(uObj.has("orderCount")){
                        user_jxrecord_count.setText(uObj.getString("orderCount")+"条");
                    }
                    // Buttons and ads are set up only after the profile has parsed, so their
                    // handlers can rely on cache, user_id and uObj being set.
                    initBtn();
                    load_ad();
                } catch (JSONException e) {e.fillInStackTrace();}
            }
        }
    }
    /**
     * Attaches a click handler to every button on the page; handlers read the fields filled by
     * getLogin at click time, not when they are attached.
     */
    private void initBtn(){
        getView().findViewById(R.id.user_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //get Permission
                if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Requests camera and storage access with request code 1 when any of the three
                    // is missing; the picker below is launched in the same click whatever the
                    // permission state.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 1);
                }

                //Open system gallery
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // The chosen image returns to onActivityResult, which ignores the request code 1
                // used here.
                startActivityForResult(photoPickerIntent, 1);
            }
        });
        // The withdrawal button and the balance button below both open TixianActivity with no
        // extras.
        getView().findViewById(R.id.user_btn_tx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), TixianActivity.class);
                startActivity(i);
            }
        });
        getView().findViewById(R.id.user_btn_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), TixianActivity.class);
                startActivity(i);
            }
        });
        getView().findViewById(R.id.user_btn_jxrecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), WebpageActivity.class);
                String secrets = "";
                int lens = 0;
                if(secret != null && ! secret.equals("")){
                    lens = secret.length();
                    // Builds the secret by inserting "sy" after the first ten token characters and
                    // appending the current time in ms; a 16-character token "abcdefghijklmnop" at
                    // time 5000 gives "abcdefghijsyklmnop5000". The token must have at least ten
                    // characters, or substring throws.
                    secrets = secret.substring(0,10)+"sy"+secret.substring(10)+System.currentTimeMillis();
                }
                i.putExtra("title","解析记录");
                // The t parameter is string concatenation, not addition: time 5000 and a
                // 16-character token give t=500016; with no token lens stays 0 and gives t=50000.
                i.putExtra("data",UIUtils.apiUrl("wap/jxrecord?secret="+ secrets +"&t="+System.currentTimeMillis()+lens));
                startActivity(i);
            }
        });
        getView().findViewById(R.id.user_btn_syrecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), WebpageActivity.class);
                i.putExtra("title","收益记录");
                // The income and exchange record pages are addressed by user_id alone, with no
                // secret.
                i.putExtra("data",UIUtils.apiUrl("wap/jinbilog?user_id="+user_id));
                startActivity(i);
            }
        });
        getView().findViewById(R.id.user_btn_odrecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), WebpageActivity.class);
                i.putExtra("title","兑换记录");
                i.putExtra("data",UIUtils.apiUrl("wap/orderlog?user_id="+user_id));
                startActivity(i);
            }
        });
        getView().findViewById(R.id.user_btn_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The installed versionName is passed to the about page; a lookup failure is
                    // swallowed and no page opens.
                    PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),0);
                    Intent i = new Intent(getContext(), WebpageActivity.class);
                    i.putExtra("title","关于我们");
                    i.putExtra("data",UIUtils.apiUrl("wap/about?ver="+pinfo.versionName));
                    startActivity(i);
                }catch (Exception e){
                    e.fillInStackTrace();
                }
            }
        });

        getView().findViewById(R.id.user_btn_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), WebpageActivity.class);
                i.putExtra("title","客服联系");
                i.putExtra("data",UIUtils.apiUrl("wap/contact"));
                startActivity(i);
            }
        });
        getView().findViewById(R.id.user_btn_yinsi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), WebpageActivity.class);
                i.putExtra("title","隐私政策");
                i.putExtra("data",UIUtils.apiUrl("wap/ysxy"));
                startActivity(i);
            }
        });
        getView().findViewById(R.id.user_btn_xieyi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), WebpageActivity.class);
                i.putExtra("title","用户协议");
                i.putExtra("data",UIUtils.apiUrl("wap/yhxy"));
                startActivity(i);
            }
        });
        getView().findViewById(R.id.user_btn_yjfk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), WebpageActivity.class);
                i.putExtra("title","意见反馈");
                i.putExtra("data",UIUtils.apiUrl("wap/yjfankui?user_id="+user_id));
                startActivity(i);
            }
        });
        getView().findViewById(R.id.user_btn_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click inflates a fresh dialog view, so its fields start empty and its
                // listeners capture only this dialog's views.
                View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_email_setting, null);
                //调用自定义底部popupwindow
                popupWindow = UIPopupWindow.BottomShow(getActivity(), popupView,getView());
                final TextView user_email_addr = popupView.findViewById(R.id.user_email_addr);
                final TextView user_email_code = popupView.findViewById(R.id.user_email_code);
                final TextView user_email_getcode = popupView.findViewById(R.id.user_email_getcode);
                //底部关闭窗口
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Closing the dialog stops any running countdown and clears codeTimer, so
                        // a new code can be requested as soon as the dialog is reopened.
                        if(codeCountDown != null) codeCountDown.cancel();
                        codeTimer = false;
                        user_email_getcode.setText("获取验证码");
                        //关闭后改变背景
                        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                        // Restores full window opacity when the dialog closes; the opening side
                        // that dims it is inside UIPopupWindow.BottomShow.
                        layoutParams.alpha = 1.0f;
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        getActivity().getWindow().setAttributes(layoutParams);
                    }
                });
                //发送认证码
                user_email_getcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only an empty address is rejected here; the server judges whether the
                        // address is valid.
                        if(user_email_addr.getText().toString().equals("")){
                            UIUtils.toast("请输入邮箱地址");
                            return;
                        }else{
                            // codeTimer blocks a second send while a countdown runs; it is cleared
                            // on finish, on a failed send and on dismiss.
                            if(!codeTimer){
                                codeTimer = true;
                                // Counts down 60 s with a tick each second; the label shows whole
                                // seconds left, so 59998 ms remaining shows "(59s)".
                                CountDownTimer tt =  new CountDownTimer(60000,1000) {
                                    @Override
                                    public void onTick(long l) {
                                        user_email_getcode.setText("获取验证码("+(l/1000)+"s)");
                                    }
                                    @Override
                                    public void onFinish() {
                                        codeTimer = false ;
                                        user_email_getcode.setText("获取验证码");
                                    }
                                };
                                tt.start();
                                // The timer is stored before the request is sent, so a dismiss
                                // that happens while the request is pending can still cancel it.
                                codeCountDown = tt;
                                try{
                                    JSONObject data = new JSONObject();
                                    data.put("user_id",user_id);
                                    data.put("email",user_email_addr.getText().toString());
                                    data.put("reqUrl",UIUtils.apiUrl("member/emailchangegetcode"));
                                    // The request goes to the URL carried in the payload's reqUrl
                                    // entry; a response whose code is the string "1" counts as
                                    // sent.
                                    AjaxHttp.getInstance().post(data, new AjaxHttp.DoneFunction() {
                                        @Override
                                        public void callBack(JSONObject rdata) throws JSONException {
                                            if(rdata.has("code") && rdata.getString("code").equals("1")){
                                                //验证码发送成功
                                                UIUtils.toast("验证码已发送到邮箱:"+user_email_addr.getText()+",请到邮箱查看");
                                            }else{
                                                // On any other response the countdown is stopped
                                                // early and the label reset, so the user can retry
                                                // at once without waiting 60 s.
                                                tt.cancel();
                                                codeTimer = false;
                                                user_email_getcode.setText("获取验证码");
                                                if(rdata.has("msg")){
                                                    UIUtils.toast(rdata.getString("msg"));
                                                }else{
                                                    UIUtils.toast("验证码已发送失败,请重试");
                                                }
                                            }
                                        }
                                    });
                                }catch (JSONException e) {e.fillInStackTrace();}
                            }else{
                                // A click during a running countdown only shows a toast and sends
                                // nothing.
                                UIUtils.toast("上一次发送倒计时为0时才能再次发送");
                            }
                        }
                    }
                });

                //确定认证
                final TextView btn_email_submit = popupView.findViewById(R.id.btn_email_submit);
                btn_email_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both the address and the code must be non-empty before the change
                        // request is posted.
                        if(user_email_addr.getText().toString().equals("")){
                            UIUtils.toast("请输入邮箱地址");
                            return;
                        }
                        if(user_email_code.getText().toString().equals("")){
                            UIUtils.toast("请输入验证码");
                            return;
                        }
                        try{
                            JSONObject data = new JSONObject();
                            data.put("user_id",user_id);
                            data.put("email",user_email_addr.getText().toString());
                            data.put("email_code",user_email_code.getText().toString());
                            data.put("reqUrl",UIUtils.apiUrl("member/emailchange"));
                            AjaxHttp.getInstance().post(data, new AjaxHttp.DoneFunction() {
                                @Override
                                public void callBack(JSONObject rdata) throws JSONException {
                                    // Clears the send-code lock on any response, even though the
                                    // countdown timer itself keeps ticking.
                                    codeTimer = false;
                                    if(rdata.has("code") && rdata.getString("code").equals("1")){
                                        // The new email is saved into uObj, the cache and
                                        // MainActivity.loginInfo only when the record has an id,
                                        // so later getLogin calls show it.
                                        if(uObj.has("id")){
                                            uObj.put("email",user_email_addr.getText().toString());
                                            cache.put("loginInfo",uObj.toString());
                                            MainActivity.loginInfo = uObj.toString();
                                        }
                                        // The fragment may have lost its view while the request
                                        // ran, so the label is updated only when getView() is
                                        // non-null.
                                        if(getView() != null){
                                            TextView user_email = getView().findViewById(R.id.user_email);
                                            user_email.setText(user_email_addr.getText().toString());
                                        }
                                        UIUtils.toast("邮箱设置成功");
                                    }else{
                                        if(rdata.has("msg")){
                                            UIUtils.toast(rdata.getString("msg"));
                                        }else{
                                            UIUtils.toast("失败");
                                        }
                                    }
                                }
                            });
                        }catch (JSONException e){e.fillInStackTrace();}
                    }
                });
            }
        });
        getView().findViewById(R.id.user_btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both the in-memory and the cached login before opening LoginActivity, so
                // the next start does not see a signed-in user.
                MainActivity.loginInfo = null;
                cache.remove("loginInfo");
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
                // Finishing the host activity removes this page from the back stack, so Back
                // cannot return to it.
                getActivity().finish();
            }
        });
        getView().findViewById(R.id.user_btn_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    JSONObject data = new JSONObject();
                    data.put("user_id",user_id);
                    data.put("reqUrl",UIUtils.apiUrl("member/accountdel"));
                    // Posts the deletion request for user_id; the page only changes on a "1" code,
                    // and any other response is ignored without a message.
                    AjaxHttp.getInstance().post(data, new AjaxHttp.DoneFunction() {
                        @Override
                        public void callBack(JSONObject rdata) throws JSONException {
                            // On success it clears the login exactly as the logout button does.
                            if(rdata.has("code") && rdata.getString("code").equals("1")){
                                UIUtils.toast("账号注销成功");
                                MainActivity.loginInfo = null;
                                cache.remove("loginInfo");
                                Intent intent = new Intent(getContext(), LoginActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        }
                    });
                }catch (JSONException e){
                    e.fillInStackTrace();
                }
            }
        });
        getView().findViewById(R.id.user_btn_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), WebpageActivity.class);
                i.putExtra("title","测试");
                i.putExtra("data",UIUtils.apiUrl("wap/test"));
                startActivity(i);
            }
        });
    }

    /**
     * Shared between the send-code and submit listeners and the dismiss handler of whichever email
     * dialog is open.
     */
    boolean codeTimer = false;
    /**
     * Last started countdown, kept so the dismiss handler can cancel it; it is not cleared after
     * it finishes.
     */
    CountDownTimer codeCountDown;
    //加载广告
    private void load_ad(){
        // The ad slot is filled in place; every path below first clears the box before adding a
        // new view.
        final FrameLayout box = getView().findViewById(R.id.user_ad_show);
        // Deferred through the view's queue so ntunifAd runs after the current layout pass, when
        // box.getWidth() has a measured size to convert to dp.
        box.post(new Runnable() {
            @Override
            public void run() {
                ntunifAd(box);
            }
        });
    }

    private void ntunifAd(final ViewGroup box){
        // Template for the native ad; it is inflated whether or not this path uses it.
        final View view_ad = LayoutInflater.from(getContext()).inflate(R.layout.activity_ad_item_zxl, null);

        // The cached "onlycsj" value "yes" forces the Ad.ad_native2 path; any other value or a
        // missing key goes on to the UIUtils.intToEven(0) branch.
        if(cache.haskey("onlycsj") && cache.get("onlycsj","").equals("yes")){
            //only csj
            Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                @Override
                public void callBack(int type, View bview) throws JSONException {
                    // Type 0 empties the slot; type 1 replaces its contents; any other type leaves
                    // the box unchanged.
                    if(type == 0){
                        if(box.getChildCount() > 0) box.removeAllViews();
                    }else if(type == 1){
                        if(box.getChildCount() > 0) box.removeAllViews();
                        // The parent check matters because addView throws IllegalStateException
                        // for a view that is already attached elsewhere.
                        if(bview != null && bview.getParent() == null) box.addView(bview);
                    }
                }
            });
        }else {
            if(UIUtils.intToEven(0)){
                Gdt.getInstance().loadNativeUnifiedAd("YOUR_GDT_PLACEMENT_ID", getContext(), getActivity(), new Gdt.DoneFunctionzxl() {
                    @Override
                    public void callBack(int type, final NativeUnifiedADData ad) throws JSONException {
                        // The load is asynchronous, so a callback arriving after the activity is
                        // destroyed is dropped before any view is touched.
                        if(UIUtils.activityisDestroy(getActivity())) return;
                        if(type == 1){
                            if(ad != null){
                                //广告元素
                                FrameLayout btn_download_box = view_ad.findViewById(R.id.btn_download_box);
                                Button btn_download_is = view_ad.findViewById(R.id.btn_download_is);
                                Button btn_download_cancel = view_ad.findViewById(R.id.btn_download_cancel);
                                final Button mDownloadButton = view_ad.findViewById(R.id.btn_download);
                                final Button mDownloadButtonStop = view_ad.findViewById(R.id.btn_downloadstop);
                                ImageView iv = view_ad.findViewById(R.id.img_poster);
                                TextView tt = view_ad.findViewById(R.id.text_title);
                                TextView td = view_ad.findViewById(R.id.text_desc);
                                NativeAdContainer container = view_ad.findViewById(R.id.native_ad_container);
                                final TextView ad_down_jindu = view_ad.findViewById(R.id.ad_down_jindu);
                                LinearLayout native_ad_box = view_ad.findViewById(R.id.native_ad_box);
                                RelativeLayout modal_rl = view_ad.findViewById(R.id.modal_rl);
                                List<View> clickableViews = new ArrayList<>();
                                ArrayList<View> customViews = new ArrayList<>();
                                // Only pattern types 1 and 4 fill the template and bind clicks;
                                // other types skip straight to the fallback below.
                                if (ad.getAdPatternType() == 1 || ad.getAdPatternType() == 4) {
                                    tt.setText(ad.getTitle());
                                    td.setText(ad.getDesc());
                                    Glide.with(getContext()).load(ad.getImgUrl()).into(iv);
                                    RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(30));
                                    Glide.with(getContext()).load(ad.getIconUrl()).apply(requestOptions).into((ImageView) view_ad.findViewById(R.id.img_logo));
                                    //app下载
                                    if (ad.isAppAd()) {
                                        View modalView = LayoutInflater.from(getContext()).inflate(R.layout.modal_ad_down, null);
                                        LinearLayout modal_ad_page = modalView.findViewById(R.id.modal_ad_page);
                                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) modal_ad_page.getLayoutParams();
                                        // Stretches the download modal to the full window height
                                        // reported by UIUtils.winHeight().
                                        layoutParams.height = UIUtils.winHeight();
                                        modal_ad_page.setLayoutParams(layoutParams);
                                        modalView.findViewById(R.id.modal_btn_ok).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                popupWindow.dismiss();
                                            }
                                        });
                                        //下载按钮
                                        clickableViews.add(iv);
                                        // For app ads the poster and the button are clickable and
                                        // the button is labelled as a download; other ads bind the
                                        // same two views.
                                        clickableViews.add(btn_download_is);
                                        btn_download_is.setText("下载");
                                    } else {
                                        clickableViews.add(iv);
                                        clickableViews.add(btn_download_is);
                                    }
                                    // Binds the ad's clicks and reporting to the NativeAdContainer
                                    // in the template; customViews is passed empty.
                                    ad.bindAdToView(getContext(), container, null, clickableViews, customViews);
                                    ad.setNativeAdEventListener(new NativeADEventListener() {
                                        @Override
                                        public void onADExposed() {
                                            //广告曝光
                                            Log.e("FragmentHome", "onADExposed: ");
                                        }

                                        @Override
                                        public void onADClicked() {
                                            //广告点击
                                            String url = (String) NativeUnifiedADData.ext.get("clickUrl");
                                            // Only logs the click URL taken from the static ext
                                            // map; the SDK handles the click itself.
                                            Log.e("FragmentHome", "onADClicked:  clickUrl: " + url);
                                        }

                                        @Override
                                        public void onADError(AdError adError) {
                                            Log.e("FragmentHome", "onADError error code :" + adError.getErrorCode() + "  error msg: " + adError.getErrorMsg());
                                        }

                                        @Override
                                        public void onADStatusChanged() {
                                            //app下载状态
                                            int btnStatus = ad.getAppStatus();
                                            Log.e("FragmentHome", "onADStatusChanged: " + btnStatus);
                                            // Status 4 shows the progress percentage and the stop
                                            // button; every other status shows the download button
                                            // and hides the stop button.
                                            if (btnStatus == 4) {
                                                ad_down_jindu.setText("正在努力下载中..." + ad.getProgress() + "%");
                                                mDownloadButtonStop.setVisibility(View.VISIBLE);
                                            } else {
                                                mDownloadButton.setVisibility(View.VISIBLE);
                                                mDownloadButtonStop.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                                //广告展示
                                if ((ad.getAdPatternType() == 1 || ad.getAdPatternType() == 4) && !ad.getImgUrl().equals("")) {
                                    // The template is shown only for types 1 or 4 with a non-empty
                                    // image URL; otherwise the slot is handed to Ad.ad_native2
                                    // with the same callback rules as above.
                                    if (box.getChildCount() > 0) box.removeAllViews();
                                    box.addView(view_ad);
                                } else {
                                    Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                                        @Override
                                        public void callBack(int type, View bview) throws JSONException {
                                            if (type == 0) {
                                                if (box.getChildCount() > 0) box.removeAllViews();
                                            } else if (type == 1) {
                                                if (box.getChildCount() > 0) box.removeAllViews();
                                                if (bview != null && bview.getParent() == null)
                                                    box.addView(bview);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }else{
                // When UIUtils.intToEven(0) is false, the slot uses the same Ad.ad_native2 request
                // and callback as the "onlycsj" path.
                Ad.ad_native2(getContext(), getActivity(), UIUtils.px2dp(box.getWidth()), 0, new Ad.DoneFunction() {
                    @Override
                    public void callBack(int type, View bview) throws JSONException {
                        if(type == 0){
                            if(box.getChildCount() > 0) box.removeAllViews();
                        }else if(type == 1){
                            if(box.getChildCount() > 0) box.removeAllViews();
                            if(bview != null && bview.getParent() == null) box.addView(bview);
                        }
                    }
                });
            }
        }
    }






    //图片上传
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any returned intent with data is handled, whatever the request or result code; a
        // cancelled pick normally returns no data and is skipped.
        if (data != null) {
            //用manager获得content
            Uri uri = data.getData();
            // Upload happens only when the URI resolves to an existing local file; unsupported
            // schemes and paths that cannot be found end here silently.
            File file = getFileFromUri(uri, getContext());
            if(file != null && file.exists()){
                try{
                    JSONObject data2 = new JSONObject();
                    data2.put("user_id",this.user_id);
                    data2.put("reqUrl",UIUtils.apiUrl("member/upavatar"));
                    // Sends the file as a multipart upload along with user_id and the reqUrl the
                    // helper posts to.
                    AjaxHttp.getInstance().uploadfile(data2, file, new AjaxHttp.DoneFunction() {
                        @Override
                        public void callBack(JSONObject rdata) throws JSONException {
                            Log.e("FragmentUser:441",rdata.toString());
                            if(rdata.has("code") && rdata.getString("code").equals("1")){
                                // On success the server's data.avatar URL replaces the one in uObj
                                // and the cache, and the image view reloads from it;
                                // MainActivity.loginInfo is not touched.
                                uObj.put("avatar",rdata.getJSONObject("data").getString("avatar"));
                                cache.put("loginInfo",uObj.toString());
                                Glide.with(getContext()).load(uObj.getString("avatar")).into(user_avatar);
                            }else if(rdata.has("msg") && !rdata.getString("msg").equals("")){
                                UIUtils.toast(rdata.getString("msg"));
                            }else{
                                UIUtils.toast("上传失败");
                            }
                        }
                    });
                }catch (JSONException e){e.fillInStackTrace();}
            }
        }
    }

    /**
     * 通过Uri，返回File文件
     * File可能为null，也可能是文件不存在
     * @param uri
     * @param context
     * @return File
     */
    public File getFileFromUri(Uri uri, Context context) {
        // The URI must carry a scheme, because switching on a null String throws
        // NullPointerException.
        if (uri == null) {
            return null;
        }

        switch (uri.getScheme()) {
            case ContentResolver.SCHEME_CONTENT:
                return getFileFromContentUri(uri, context);
            case ContentResolver.SCHEME_FILE:
                // A file URI maps straight to its path, with no check that the file exists.
                return new File(uri.getPath());
            case ContentResolver.SCHEME_ANDROID_RESOURCE:
                // Resource URIs have no file on disk and return null, like any other scheme.
                return null;
            default:
                return null;
        }
    }

    /**
     * 通过Uri，返回File文件
     * File可能为null，也可能是文件不存在
     * @param fileUri
     * @param context
     * @return File
     */
    private File getFileFromContentUri(Uri fileUri, Context context) {
        if (fileUri == null) {
            return null;
        }
        File file = null;
        // Asks only for the DATA column, which stores the item's filesystem path.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        ContentResolver contentResolver = context.getContentResolver();
        // A null cursor, an empty result or a missing column all end with a null return, not an
        // exception.
        Cursor cursor = contentResolver.query(fileUri, filePathColumn, null,
                null, null);

        if (null != cursor) {
            boolean hasRow = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // No row or no data column gives no path, and the cursor is closed either way.
            String imagePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            // Only a non-empty path becomes a File; the caller still checks exists(), since the
            // path may be stale.
            if (!TextUtils.isEmpty(imagePath)) {
                file = new File(imagePath);
            }
        }
        return file;
    }

}
