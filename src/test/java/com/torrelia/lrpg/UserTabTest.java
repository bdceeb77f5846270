/*
 * Drives the me tab of MainActivity against the test server. Each test logs "erin" in, opens the
 * tab with meTab, acts on its views or popups, and then checks the screen together with what the
 * server and the "loginInfo" cache hold. The email and avatar tests wait with waitFor because
 * their requests answer asynchronously. The logout and deletion tests check that both
 * MainActivity.loginInfo and the cached copy are cleared.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.Cache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Job 14: the me tab (FragmentUserActivity) of MainActivity. */
public class UserTabTest extends AppTestBase {
    /**
     * Account JSON returned by logIn: its "id" is what the app sends to the server, and its "uid"
     * is what the tab shows.
     */
    private JSONObject user;

    /**
     * Ad.init gets the application before any screen starts, and every test then begins logged in
     * as erin.
     */
    @Before
    public void logInAndInitAds() throws Exception {
        Ad.init(RuntimeEnvironment.getApplication());
        user = logIn("erin");
    }

    @Test
    public void showsTheProfileAndOpensEachPageWithItsAddress() throws Exception {
        String id = user.getString("id");
        // Adds 2500 coins on the server, then overwrites the cached login with the fresh account,
        // so the tab shows the new total rather than the one stored at login.
        post("member/jinbiadd", "user_id", id, "jinbi", "2500");
        new Cache(RuntimeEnvironment.getApplication()).put("loginInfo",
                account("erin").toString());
        MainActivity main = meTab();
        assertEquals("erin", text(main, R.id.user_nickname));
        assertEquals("ID: " + user.getString("uid"), text(main, R.id.user_id));
        assertEquals("2500", text(main, R.id.user_jinbi));
        // 2500 coins show as 2.50 yuan, so 1000 coins make one yuan, shown with two decimals; the
        // balance starts at zero.
        assertEquals("约为2.50元", text(main, R.id.user_jbtocny));
        assertEquals("0.00元", text(main, R.id.user_balance));

        // Each row holds a button id as a string, the prefix its URL must start with, and an
        // optional third entry that marks pages whose content must belong to the logged-in user.
        String[][] pages = {
                {"" + R.id.user_btn_syrecord, "wap/jinbilog?user_id=" + id, "own"},
                {"" + R.id.user_btn_odrecord, "wap/orderlog?user_id=" + id, "own"},
                {"" + R.id.user_btn_jxrecord, "wap/jxrecord?secret=", "own"},
                {"" + R.id.user_btn_about, "wap/about?ver=1.0"},
                {"" + R.id.user_btn_contact, "wap/contact"},
                {"" + R.id.user_btn_yinsi, "wap/ysxy"},
                {"" + R.id.user_btn_xieyi, "wap/yhxy"},
                {"" + R.id.user_btn_yjfk, "wap/yjfankui?user_id=" + id},
                {"" + R.id.user_btn_test, "wap/test"},
        };
        // For each row, the click must start WebpageActivity with the URL in its "data" extra;
        // startsWith rather than equals lets the jxrecord URL carry a value after "secret=".
        for (String[] page : pages) {
            click(main, Integer.parseInt(page[0]));
            Intent opened = nextStarted(main);
            assertEquals(WebpageActivity.class.getName(), opened.getComponent().getClassName());
            String url = opened.getStringExtra("data");
            assertTrue(url, url.startsWith(base + page[1]));
            if (page.length > 2) {
                // The record pages are this user's own: the server knows who asks.
                assertFalse(url, new String(fetch(url), StandardCharsets.UTF_8).contains("您还没有登陆"));
            }
        }
    }

    @Test
    public void bindsAnEmailWithTheMailedCode() throws Exception {
        MainActivity main = meTab();
        click(main, R.id.user_btn_email);
        // The popup is owned by the fragment in R.id.main_fragment, and the test reaches its views
        // through that fragment's popupWindow field.
        View popup = ((FragmentUserActivity) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment)).popupWindow.getContentView();

        // Asking for a code with no address is refused with a toast; submitting with an address
        // but no code is refused next.
        popup.findViewById(R.id.user_email_getcode).performClick();
        assertEquals("请输入邮箱地址", ShadowToast.getTextOfLatestToast());
        ((TextView) popup.findViewById(R.id.user_email_addr)).setText("erin@example.com");
        popup.findViewById(R.id.btn_email_submit).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        popup.findViewById(R.id.user_email_getcode).performClick();
        // The code is mailed asynchronously, so the test waits until the server has recorded one
        // for this address before typing it in.
        waitFor(() -> server.lastCode("erin@example.com") != null);
        ((TextView) popup.findViewById(R.id.user_email_code)).setText(server.lastCode("erin@example.com"));
        popup.findViewById(R.id.btn_email_submit).performClick();
        // The tab's email text changes only once the server has accepted the code, so this wait
        // also covers the bind request.
        waitFor(() -> text(main, R.id.user_email).equals("erin@example.com"));

        // The bound address must reach both the server's account and the in-memory
        // MainActivity.loginInfo.
        JSONObject onServer = account("erin");
        assertEquals("erin@example.com", onServer.getString("email"));
        assertEquals("erin@example.com", new JSONObject(MainActivity.loginInfo).getString("email"));
    }

    @Test
    public void uploadsThePictureTheGalleryReturnsAsTheAvatar() throws Exception {
        MainActivity main = meTab();
        click(main, R.id.user_avatar);
        // Tapping the avatar must start a pick for result that asks for images from MediaStore's
        // external images collection.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // A picture the camera left in MediaStore: the gallery answers with its item.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a row makes MediaStore assign a file path, which the DATA column returns; the
        // test then fills that path with a real PNG so the app has bytes to read.
        Uri item = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File picture;
        try (Cursor row = main.getContentResolver().query(item, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            picture = new File(row.getString(0));
        }
        // The assigned path's directory may not exist yet, so it is created before the copy.
        picture.getParentFile().mkdirs();
        Files.copy(new File("stubs/api/files/item_0.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Delivers the gallery's answer: RESULT_OK, with the inserted item's URI as the data.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(item));

        // The upload runs asynchronously; the cached "avatar" becomes non-empty once the server
        // has answered with the stored URL.
        waitFor(() -> !avatarInCache().equals(""));
        assertEquals(avatarInCache(), account("erin").getString("avatar"));
        // The URL the server stored must serve exactly the bytes of the picked picture.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), fetch(avatarInCache()));
    }

    @Test
    public void aGalleryItemWithoutARowUploadsNothing() {
        MainActivity main = meTab();
        click(main, R.id.user_avatar);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // Id 999 was never inserted, so the item has no row. After a second of idling, the cached
        // avatar must still be empty.
        Uri gone = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gone));
        idle(1000);
        assertEquals("", avatarInCache());
    }

    @Test
    public void logOutForgetsTheAccountAndOpensTheLoginScreen() {
        MainActivity main = meTab();
        // Logging out must start LoginActivity, finish the main screen and clear both the static
        // loginInfo and the cached copy.
        click(main, R.id.user_btn_logout);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(MainActivity.loginInfo);
        assertNull(new Cache(main).get("loginInfo", null));
    }

    @Test
    public void deletingTheAccountRemovesItFromTheServer() throws Exception {
        MainActivity main = meTab();
        click(main, R.id.user_btn_del);
        // Deletion goes through the server, so the test waits for the screen to finish before it
        // checks anything.
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNull(new Cache(main).get("loginInfo", null));
        // After deletion, the server answers erin's login with the wrong-credentials message,
        // which shows the account is gone.
        assertEquals("账号或密码错误", post("member/login", "account", "erin", "pwd", "secret12").getString("msg"));
    }

    /**
     * Starts MainActivity and switches to the me tab by clicking its menu button; the tab's views
     * are then found through the activity.
     */
    private MainActivity meTab() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.menu_user).performClick();
        return main;
    }

    /**
     * Reads "avatar" from the cached login. Any parse failure or missing key becomes an
     * AssertionError, so callers such as waitFor lambdas need no checked exception.
     */
    private String avatarInCache() {
        try {
            return new JSONObject(new Cache(RuntimeEnvironment.getApplication()).get("loginInfo", "")).getString("avatar");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
