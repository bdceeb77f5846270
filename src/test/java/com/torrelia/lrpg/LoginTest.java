/*
 * Drives LoginActivity through registration, login, password reset by mailed code and its field
 * checks, using the AppTestBase helpers to start activities, click, wait and call the server
 * directly. Each flow types into the form, clicks a button, then waits for either the activity
 * finishing or a toast. Some requests finish later, so those steps are checked with waitFor. The
 * local field checks answer at once, so clickExpecting reads their toast straight after the click.
 * Account and mail set-up is done through post and logIn rather than the UI, so that each test
 * only exercises the screen part it names.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.Cache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 4: LoginActivity, reached from the me tab while nobody is logged in. */
public class LoginTest extends AppTestBase {

    /**
     * Initialises ads with the Robolectric application before each test, ahead of any activity
     * start.
     */
    @Before
    public void initAds() {
        Ad.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerThenLogInThenTheMeTabShowsTheAccount() throws Exception {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.menu_user).performClick();
        // nextStarted reads the intent that MainActivity started; with no stored login, the me tab
        // is expected to lead to LoginActivity.
        Intent toLogin = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // Starting LoginActivity with the captured intent reproduces the hand-over as Android
        // would make it.
        LoginActivity register = start(LoginActivity.class, toLogin);
        // The register text switches the form to register mode, which is where the repeat-password
        // field login_pwdre is used.
        click(register, R.id.login_btn_regtext);
        type(register, R.id.login_acc, "alice");
        type(register, R.id.login_pwd, "pw1234");
        type(register, R.id.login_pwdre, "pw1234");
        click(register, R.id.login_btn_reg);
        // Registration answers asynchronously, so the test polls until the activity finishes
        // instead of checking right after the click.
        waitFor(register::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(register).getComponent().getClassName());

        // A later session: no stored login, the account is typed in again.
        new Cache(register).remove("loginInfo");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_acc, "alice");
        type(login, R.id.login_pwd, "pw1234");
        click(login, R.id.login_btn_text);
        waitFor(login::isFinishing);
        // The intent the login screen started is handed to a fresh MainActivity, so the me tab is
        // built from what the login stored.
        MainActivity loggedIn = start(MainActivity.class, nextStarted(login));
        loggedIn.findViewById(R.id.menu_user).performClick();
        assertEquals("alice", text(loggedIn, R.id.user_nickname));
        // Expects the id line as the prefix "ID: " followed by the id the server gave this
        // account.
        assertEquals("ID: 100001", text(loggedIn, R.id.user_id));
    }

    @Test
    public void resetsAForgottenPasswordWithTheMailedCode() throws Exception {
        // The email is bound through the server's two-step change, asking for a code and then
        // confirming with the code the server recorded last for that address, so that the
        // forgot-password flow has an account to find.
        String id = logIn("bob").getString("id");
        post("member/emailchangegetcode", "user_id", id, "email", "bob@example.com");
        post("member/emailchange", "user_id", id, "email", "bob@example.com", "email_code", server.lastCode("bob@example.com"));

        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_btn_forgot);
        type(login, R.id.login_email, "bob@example.com");
        click(login, R.id.login_email_getcode);
        // The first code request starts the button's cooldown; the toast prefix shows the send
        // succeeded.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证码已发送到邮箱"));
        // Leaving forgot mode ends the cooldown: back again, a new code can be asked for at once.
        click(login, R.id.login_forget_lgtext);
        click(login, R.id.login_btn_forgot);
        // Returning to forgot mode must show the idle label again, not a countdown.
        assertEquals("获取验证码", text(login, R.id.login_email_getcode));
        // The count is taken first because the next toast has the same text as the last one, so
        // only a rise in the count proves a second send.
        int toasts = ShadowToast.shownToastCount();
        click(login, R.id.login_email_getcode);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("验证码已发送到邮箱"));
        type(login, R.id.login_yzcode, server.lastCode("bob@example.com"));
        type(login, R.id.login_new_pwd, "newpw99");
        type(login, R.id.login_new_pwds, "newpw99");
        click(login, R.id.login_btn_reset);
        // A successful reset switches back to the register/login layout, which is the signal that
        // the request has completed.
        waitFor(() -> login.findViewById(R.id.login_reg_layout).getVisibility() == View.VISIBLE);

        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        // The reset must leave no stored login behind.
        assertNull(new Cache(login).get("loginInfo", null));
        // Checked against the server: the new password logs in with code "1" and the old one is
        // refused with "0".
        assertEquals("1", post("member/login", "account", "bob", "pwd", "newpw99").getString("code"));
        assertEquals("0", post("member/login", "account", "bob", "pwd", "secret12").getString("code"));
    }

    @Test
    public void fieldChecksStopTheRequestAndSayWhatIsMissing() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // Register: every field filled, both passwords the same.
        click(login, R.id.login_btn_regtext);
        type(login, R.id.login_acc, "carl");
        type(login, R.id.login_pwd, "pw1234");
        // Only account and password are filled, so the empty repeat field triggers the
        // incomplete-information toast before any request.
        clickExpecting(login, R.id.login_btn_reg, "请输入完整的注册信息");
        type(login, R.id.login_pwdre, "pw9999");
        // With all three fields filled but the passwords different, the mismatch toast is shown
        // instead.
        clickExpecting(login, R.id.login_btn_reg, "两次输入的密码不一样");
        // The server still refuses this account, which proves neither refused registration reached
        // it.
        assertEquals("账号或密码错误", post("member/login", "account", "carl", "pwd", "pw1234").getString("msg"));

        // Login: a wrong password shows the server's answer and stays here.
        logIn("dora");
        // Switching back to login mode resets which buttons the form uses.
        click(login, R.id.login_btn_lgtext);
        type(login, R.id.login_acc, "dora");
        type(login, R.id.login_pwd, "wrong");
        click(login, R.id.login_btn_text);
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login must keep the screen open so the user can retry.
        assertFalse(login.isFinishing());

        // Forgotten password: e-mail, code, new password, and the same password twice.
        click(login, R.id.login_btn_forgot);
        // The checks run in a fixed order: email, then code, then new password, then matching
        // passwords. Each field filled below moves the toast on to the next check.
        clickExpecting(login, R.id.login_email_getcode, "请输入邮箱地址");
        clickExpecting(login, R.id.login_btn_reset, "请输入邮箱地址");
        type(login, R.id.login_email, "nobody@example.com");
        clickExpecting(login, R.id.login_btn_reset, "请输入邮箱验证码");
        type(login, R.id.login_yzcode, "123456");
        clickExpecting(login, R.id.login_btn_reset, "请输入新密码");
        type(login, R.id.login_new_pwd, "newpw99");
        // login_new_pwds is still empty here, so it differs from the new password.
        clickExpecting(login, R.id.login_btn_reset, "两次输入的密码不一致");

        // A code for an e-mail no account has: the server's refusal, and the button is free again.
        click(login, R.id.login_email_getcode);
        // A second tap while the cooldown runs is refused locally and at once, before the server's
        // answer for the first tap arrives.
        clickExpecting(login, R.id.login_email_getcode, "上一次发送倒计时为0时才能再次发送");
        waitFor(() -> "该邮箱没有绑定账号".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses, the button returns to its idle label and the screen stays in
        // forgot mode.
        assertEquals("获取验证码", text(login, R.id.login_email_getcode));
        assertTrue(login.findViewById(R.id.login_forgot_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * Only suits checks that toast synchronously during the click, because the latest toast is
     * read immediately.
     */
    private void clickExpecting(LoginActivity activity, int id, String toast) {
        click(activity, id);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the text directly with no key events. The method is static and package-visible, so
     * other tests can fill fields of any activity.
     */
    static void type(android.app.Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }
}
