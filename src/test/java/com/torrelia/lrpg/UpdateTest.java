package com.torrelia.lrpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.JavaScriptInterfaces;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 20: the about page offers the update through its page bridge; UpdateServiceActivity
 * downloads the package and hands it to the installer only when it is this app.
 *
 * The file is always the one the stand-in serves (a placeholder, which the platform's parser
 * refuses). Robolectric cannot read an APK's signing certificates (the platform reads them with a
 * native zip reader), so where a package is wanted the test declares, with
 * ShadowPackageManager.setPackageArchiveInfo, what the package manager reads from the downloaded
 * file, and it gives this app its signing certificate.
 */
public class UpdateTest extends AppTestBase {
    private static final Signature APP_KEY = new Signature(new byte[]{1, 2, 3, 4});
    private Application app;
    private ShadowPackageManager packages;
    private File download;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Ad.init(app);
        // The user has allowed storage, as the screen asks before it downloads.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        packages = shadowOf(app.getPackageManager());
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{APP_KEY};
        download = new File(app.getCacheDir(), "ypg.apk");
    }

    @Test
    public void aboutPageUpdateDownloadsThePackageAndHandsItToTheInstaller() throws Exception {
        logIn("gus");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.menu_user).performClick();
        click(main, R.id.user_btn_about);
        WebpageActivity about = start(WebpageActivity.class, nextStarted(main));
        WebView webView = about.findViewById(R.id.webView);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals(base + "wap/about?ver=1.0", page);

        // The page's link calls myObj.update(url); Robolectric runs no JavaScript, so the test
        // makes that call on the bridge the screen registered, with the URL from the page.
        Matcher link = Pattern.compile("myObj\\.update\\('([^']*)'\\)").matcher(new String(fetch(page), StandardCharsets.UTF_8));
        assertTrue(link.find());
        ((JavaScriptInterfaces) shadowOf(webView).getJavascriptInterface("myObj")).update(link.group(1));
        Intent toUpdate = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateServiceActivity.class.getName(), toUpdate.getComponent().getClassName());
        assertEquals(base + "ypg.apk", toUpdate.getStringExtra("verUrl"));

        packages.setPackageArchiveInfo(download.getAbsolutePath(), archive(app.getPackageName(), APP_KEY));
        UpdateServiceActivity update = start(UpdateServiceActivity.class, toUpdate);
        waitFor(update::isFinishing);
        Intent installer = nextStarted(update);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        Uri apk = installer.getData();
        assertEquals("content", apk.getScheme());
        assertEquals("com.torrelia.lrpg.fileprovider", apk.getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // What the installer learns from the provider: the downloaded file, as the stand-in served it.
        byte[] served = fetch(base + "ypg.apk");
        try (Cursor file = app.getContentResolver().query(apk, null, null, null, null)) {
            file.moveToFirst();
            assertEquals("ypg.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(served.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertArrayEquals(served, Files.readAllBytes(download.toPath()));
    }

    @Test
    public void refusesAFileThatIsNotThisAppSignedWithItsKey() throws Exception {
        // The stand-in's file as it is: not a package at all.
        assertRefused();
        // Another package, signed with this app's key.
        packages.setPackageArchiveInfo(download.getAbsolutePath(), archive("com.example.other", APP_KEY));
        assertRefused();
        // This package, signed with another key.
        packages.setPackageArchiveInfo(download.getAbsolutePath(),
                archive(app.getPackageName(), new Signature(new byte[]{9, 9, 9, 9})));
        assertRefused();
    }

    private void assertRefused() throws Exception {
        ShadowToast.reset();
        download.delete();
        Intent intent = new Intent(app, UpdateServiceActivity.class);
        intent.putExtra("verUrl", base + "ypg.apk");
        UpdateServiceActivity update = start(UpdateServiceActivity.class, intent);
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(download.exists());
        assertNull(nextStarted(update));
        assertFalse(update.isFinishing());
    }

    private static PackageInfo archive(String packageName, Signature key) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{key};
        return info;
    }
}
