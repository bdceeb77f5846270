/*
 * Runs the login screen, with three modes in one layout: sign-in, register and password reset by
 * email code. Each submit button reads the text fields, builds a JSONObject that carries the
 * payload and its "reqUrl", and posts it through AjaxHttp. A response counts as success only when
 * its "code" is "1". After a login or registration succeeds, the returned "data" object is saved
 * in Cache under "loginInfo" and MainActivity opens. The reset flow shares a 60-second
 * CountDownTimer and the codeTimer flag between the send-code, leave-forgot and reset handlers.
 */
package com.torrelia.lrpg;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Bound in initBtn; the click handlers read and toggle these views, so initBtn must run after
     * setContentView.
     */
    TextView login_btn_text,login_btn_reg,login_btn_regtext,login_btn_forgot,login_btn_lgtext,login_acc,login_pwd,login_pwdre,
            login_forget_lgtext,login_btn_reset,login_email,login_yzcode,login_new_pwd,login_new_pwds,login_email_getcode;
    /**
     * login_reg_layout and login_forgot_layout are shown one at a time: forgot mode hides the
     * first and shows the second.
     */
    LinearLayout login_reg_layout,login_regforgot_layout,login_forgot_layout;
    /**
     * Created in onCreate before initBtn; the login and reset callbacks write to it and remove
     * from it.
     */
    Cache cache ;
    /**
     * The running cooldown for the send-code button, or null until the first send; a new one
     * replaces it on each accepted send.
     */
    CountDownTimer tt;
    /**
     * True while a code request or its 60 s cooldown is active. It blocks new sends until onFinish,
     * a failed response, leaving forgot mode or a successful reset clears it.
     */
    boolean codeTimer=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN moves the window up when the keyboard opens, so the focused field stays in
        // view without resizing the layout.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_login);
        // Hides the status bar and paints the navigation bar white for this screen.
        ImmersionBar.with(this).reset()
                .navigationBarColor(R.color.white)
                .hideBar(BarHide.FLAG_HIDE_STATUS_BAR).init();
        // Must exist before initBtn, because the response callbacks wired there use this field.
        cache = new Cache(this);
        initBtn();

    }
    private void initBtn() {
        login_btn_text = findViewById(R.id.login_btn_text);
        login_btn_reg = findViewById(R.id.login_btn_reg);
        login_btn_regtext = findViewById(R.id.login_btn_regtext);
        login_btn_forgot = findViewById(R.id.login_btn_forgot);
        login_btn_lgtext = findViewById(R.id.login_btn_lgtext);
        login_acc = findViewById(R.id.login_acc);
        login_pwd = findViewById(R.id.login_pwd);
        login_pwdre = findViewById(R.id.login_pwdre);
        login_reg_layout = findViewById(R.id.login_reg_layout);
        login_regforgot_layout = findViewById(R.id.login_regforgot_layout);
        login_forget_lgtext = findViewById(R.id.login_forget_lgtext);
        login_btn_reset = findViewById(R.id.login_btn_reset);
        login_email = findViewById(R.id.login_email);
        login_yzcode = findViewById(R.id.login_yzcode);
        login_new_pwd = findViewById(R.id.login_new_pwd);
        login_new_pwds = findViewById(R.id.login_new_pwds);
        login_forgot_layout = findViewById(R.id.login_forgot_layout);
        login_email_getcode = findViewById(R.id.login_email_getcode);

        UIUtils.textPaint(login_btn_text);
        // Sign-in sends the fields exactly as typed, with no check for empty input; the server's
        // "msg" decides what the user sees.
        login_btn_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("account", login_acc.getText().toString());
                    jo.put("pwd", login_pwd.getText().toString());
                    jo.put("reqUrl",UIUtils.apiUrl("member/login"));
                    AjaxHttp.getInstance().post(jo,new AjaxHttp.DoneFunction() {
                        @Override
                        public void callBack(JSONObject res) throws JSONException {
                            String errMsg = "登陆失败";
                            // getString turns a numeric code into text, so both 1 and "1" count as
                            // success.
                            if(res.has("code")&&res.getString("code").equals("1")){
                                if(res.has("data")){
                                    // The "data" object is stored as a JSON string; the activity
                                    // only moves on when "data" is present, and otherwise shows a
                                    // toast as if the login had failed.
                                    cache.put("loginInfo",res.getJSONObject("data").toString());
                                    //go to main activity
                                    goToMainActivity();
                                }else{
                                    UIUtils.toast(res.has("msg") ? res.getString("msg") : errMsg);
                                }
                            }else{
                                UIUtils.toast(res.has("msg") ? res.getString("msg") : errMsg);
                            }
                        }
                    });
                } catch (JSONException e) {
                    // If building the request throws, no request is sent and the user sees
                    // nothing.
                    e.fillInStackTrace();
                }
            }
        });
        login_btn_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: all three fields must be filled, then the two passwords
                // must match; only then is the request sent.
                if (login_acc.getText().toString().equals("") || login_pwd.getText().toString().equals("") || login_pwdre.getText().toString().equals("")) {
                    UIUtils.toast("请输入完整的注册信息");
                }else if(!login_pwd.getText().toString().equals(login_pwdre.getText().toString())){
                    UIUtils.toast("两次输入的密码不一样");
                }else{
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("account", login_acc.getText().toString());
                        jo.put("pwd", login_pwd.getText().toString());
                        jo.put("reqUrl",UIUtils.apiUrl("member/reg"));
                        AjaxHttp.getInstance().post(jo,new AjaxHttp.DoneFunction() {
                            @Override
                            public void callBack(JSONObject res) throws JSONException {
                                String errMsg = "注册失败";
                                if(res.has("code")&&res.getString("code").equals("1")){
                                    // This local Cache on the activity hides the field of the same
                                    // name inside this callback.
                                    Cache cache = new Cache(LoginActivity.this);
                                    if(res.has("data")){
                                        cache.put("loginInfo",res.getJSONObject("data").toString());
                                        //go to main activity
                                        goToMainActivity();
                                    }else{
                                        UIUtils.toast(res.has("msg") ? res.getString("msg") : errMsg);
                                    }
                                }else{
                                    UIUtils.toast(res.has("msg") ? res.getString("msg") : errMsg);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.fillInStackTrace();
                    }
                }
            }
        });
        // Switches to register mode: hides the sign-in button and the register/forgot links, and
        // shows the confirm-password field, the register button and the back-to-login link.
        login_btn_regtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login_regforgot_layout.setVisibility(View.GONE);
                login_btn_text.setVisibility(View.GONE);
                login_btn_lgtext.setVisibility(View.VISIBLE);
                login_btn_reg.setVisibility(View.VISIBLE);
                login_pwdre.setVisibility(View.VISIBLE);
            }
        });
        // Reverses the register switch, back to plain sign-in.
        login_btn_lgtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login_regforgot_layout.setVisibility(View.VISIBLE);
                login_btn_text.setVisibility(View.VISIBLE);
                login_btn_lgtext.setVisibility(View.GONE);
                login_btn_reg.setVisibility(View.GONE);
                login_pwdre.setVisibility(View.GONE);
            }
        });
        // Enters forgot mode by swapping the two main layouts; the cooldown state is left as it
        // is.
        login_btn_forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login_reg_layout.setVisibility(View.GONE);
                login_forgot_layout.setVisibility(View.VISIBLE);
            }
        });
        login_forget_lgtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop the cooldown when leaving forgot mode; a cancelled timer never reaches onFinish.
                if(tt!=null)tt.cancel();
                // Clearing the flag and label lets a later visit to forgot mode send a code at
                // once.
                codeTimer = false;
                login_email_getcode.setText("获取验证码");
                login_reg_layout.setVisibility(View.VISIBLE);
                login_forgot_layout.setVisibility(View.GONE);
            }
        });
        login_email_getcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is only checked for being empty; any other text is sent as is.
                if(login_email.getText().toString().equals("")){
                    UIUtils.toast("请输入邮箱地址");
                    return;
                }
                if(!codeTimer){
                    // The flag and timer are set before the request goes out, so taps made while
                    // it is in flight hit the cooldown branch, not a second send.
                    codeTimer = true;
                    tt = new CountDownTimer(60000,1000){
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Integer division gives whole seconds, e.g. 45300 ms left shows 45s.
                            login_email_getcode.setText("获取验证码("+millisUntilFinished/1000+"s)");
                        }
                        @Override
                        public void onFinish() {
                            // Reached only when the full 60 s runs out; cancel() does not call it,
                            // which is why each cancel path resets the flag and label itself.
                            codeTimer = false;
                            login_email_getcode.setText("获取验证码");
                        }
                    };
                    tt.start();
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("email", login_email.getText().toString());
                        jo.put("reqUrl",UIUtils.apiUrl("member/forgetyzcode"));
                        AjaxHttp.getInstance().post(jo,new AjaxHttp.DoneFunction() {
                            @Override
                            public void callBack(JSONObject res) throws JSONException {
                                if(res.has("code")&&res.getString("code").equals("1")){
                                    // On success the countdown keeps running, so the next send
                                    // waits for onFinish.
                                    UIUtils.toast("验证码已发送到邮箱:"+login_email.getText()+",请到邮箱查看");
                                }else{
                                    // A failed send ends the cooldown early, so the user can retry
                                    // at once.
                                    codeTimer = false;
                                    if(tt!=null)tt.cancel();
                                    login_email_getcode.setText("获取验证码");
                                    if(res.has("msg")){
                                        UIUtils.toast(res.getString("msg"));
                                    }else{
                                        UIUtils.toast("验证码已发送失败,请重试");
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.fillInStackTrace();
                    }
                }else{
                    UIUtils.toast("上一次发送倒计时为0时才能再次发送");
                }

            }
        });
        login_btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks in order: email, code and new password must be filled, then the two new
                // passwords must match; a blank confirm field fails the match check.
                if(login_email.getText().toString().equals("")){
                    UIUtils.toast("请输入邮箱地址");
                    return;
                }
                if(login_yzcode.getText().toString().equals("")){
                    UIUtils.toast("请输入邮箱验证码");
                    return;
                }
                if(login_new_pwd.getText().toString().equals("")){
                    UIUtils.toast("请输入新密码");
                    return;
                }
                if(!login_new_pwd.getText().toString().equals(login_new_pwds.getText().toString())){
                    UIUtils.toast("两次输入的密码不一致");
                    return;
                }
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("email", login_email.getText().toString());
                    jo.put("email_code", login_yzcode.getText().toString());
                    jo.put("pwd", login_new_pwd.getText().toString());
                    jo.put("reqUrl",UIUtils.apiUrl("member/forgetresetpwd"));
                    // Only the email, code and first new-password field are sent; the confirm
                    // field is checked locally.
                    AjaxHttp.getInstance().post(jo,new AjaxHttp.DoneFunction() {
                        @Override
                        public void callBack(JSONObject res) throws JSONException {
                            if(res.has("code")&&res.getString("code").equals("1")){
                                // A successful reset drops the stored session, both the static
                                // copy in MainActivity and the cached "loginInfo", so the old
                                // login is no longer used.
                                MainActivity.loginInfo = null;
                                cache.remove("loginInfo");
                                // Returns to the sign-in layout and stops the cooldown; the user
                                // stays on this screen to sign in with the new password.
                                login_reg_layout.setVisibility(View.VISIBLE);
                                login_forgot_layout.setVisibility(View.GONE);
                                if(tt!=null)tt.cancel();
                                codeTimer = false;
                                login_email_getcode.setText("获取验证码");
                                UIUtils.toast("密码重置成功");
                            }else{
                                if(res.has("msg")){
                                    UIUtils.toast(res.getString("msg"));
                                }else{
                                    UIUtils.toast("密码重置失败,请重试");
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.fillInStackTrace();
                }
            }
        });
        // Opens WebpageActivity with a "title" extra and the page URL in the "data" extra; the
        // terms button below uses the same two extras.
        findViewById(R.id.btn_tkxy_yinsi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebpageActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("data", UIUtils.apiUrl("wap/ysxy"));
                LoginActivity.this.startActivity(intent);
            }
        });
        findViewById(R.id.btn_tkxy_fuwu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebpageActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("data", UIUtils.apiUrl("wap/yhxy"));
                LoginActivity.this.startActivity(intent);
            }
        });
    }
    /**
     * finish() takes this screen off the back stack, so pressing back from MainActivity does not
     * land here.
     */
    private void goToMainActivity() {
        Intent mainActivity = new Intent(this,MainActivity.class);
        startActivity(mainActivity);
        finish();
    }
    /**
     * Back opens MainActivity instead of closing the app; because this activity finishes, a user
     * can leave sign-in without logging in.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToMainActivity();
            return false;
        }
        // Every other key gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
