/*
 * Downloads an APK with progress shown in a bar and a text, checks that the file carries this
 * app's package name and signing certificates, and hands it to the system installer. Both onCreate
 * and btn_Down request WRITE_EXTERNAL_STORAGE with request code 1 when it is missing, and
 * otherwise call downApk. onRequestPermissionsResult rechecks the permission and then starts the
 * download. isDown is set while a download runs, so repeated triggers start no second one, and
 * Back and Home key presses skip the default handling.
 */
package com.torrelia.lrpg;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.UIUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------------------------------
// 这是一个APK更新界面
//--------------------------------------------------------------------------------------------------------------------------
public class UpdateServiceActivity extends AppCompatActivity{
    ProgressBar downPrgBar; //下载进度条
    TextView downBarText;   //下载进度文本
    public String verUrl = UIUtils.apiUrl("ypg.apk");   //下载
    boolean isDown = false; //是否正在下载APP

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_service);

        downPrgBar = findViewById(R.id.downPrgBar);
        downBarText = findViewById(R.id.downBarText);

        Intent intent = getIntent();
        // The "verUrl" extra must be present, since equals is called on it. An empty string keeps
        // the default URL built from "ypg.apk".
        if(!intent.getStringExtra("verUrl").equals("")) verUrl = intent.getStringExtra("verUrl");
        Log.e("UpdateServiceActivity", verUrl);
        //=======================================================
        if (ContextCompat.checkSelfPermission(UpdateServiceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //申请WRITE_EXTERNAL_STORAGE权限
            ActivityCompat.requestPermissions(UpdateServiceActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        } else {
            //调用自定义更新方法
            if(!isDown) downApk();
        }
    }
    //----------------------------------------------------------------------------------------------
    //点击下载APP
    public void btn_Down(View view) {
        if (ContextCompat.checkSelfPermission(UpdateServiceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //申请WRITE_EXTERNAL_STORAGE权限
            ActivityCompat.requestPermissions(UpdateServiceActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        } else {
            //调用自定义更新方法
            if(!isDown) downApk();
        }
    }
    //下载Apk文件
    private void downApk(){
        // Set before the request starts, so a tap or a permission result during the download finds
        // it set and does nothing.
        isDown = true;
        AjaxHttp.getInstance().downfileApk(this, verUrl, downPrgBar, downBarText, new AjaxHttp.DoneFunction() {
            @Override
            public void callBack(JSONObject resObj) {
                // Cleared as soon as the callback arrives, whatever the outcome, so a failed
                // download can be retried with the button.
                isDown = false;
                try {
                    if (resObj.getString("code").equals("1")) {
                        Log.e("UpdateServiceActivity", "下载完成,"+resObj.toString());
                        // The file is looked up in the app cache directory under the "fileName"
                        // that the response reports.
                        File file = new File(UpdateServiceActivity.this.getCacheDir().getAbsolutePath(), resObj.getString("fileName"));
                        Log.e("UpdateServiceActivity", file.getPath());
                        if (file.exists()) {
                            Log.e("UpdateServiceActivity", "file exists");
                            // Install is refused with a failure toast when the archive cannot be
                            // parsed or its package or certificates differ.
                            if (isOwnPackage(file)) {
                                installApk(file);
                            } else {
                                UIUtils.toast("下载失败");
                            }
                        } else {
                            Log.e("UpdateServiceActivity", "file not exists");
                            UIUtils.toast("文件不存在");
                        }
                    }else{
                        UIUtils.toast("下载失败");
                    }
                } catch (JSONException e) {
                    e.fillInStackTrace();
                }
            }
        });
    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------
    //下载的Apk须与本应用包名及签名一致
    private boolean isOwnPackage(File file) {
        // Reads the archive's signatures with GET_SIGNATURES and compares them to the installed
        // app's with Arrays.equals, which needs the same certificates in the same order. An
        // unparseable archive yields null and therefore false.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------
    //安装Apk
    protected void installApk(File file) {
        Intent intent = new Intent();

        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // setFlags replaces all flags, so after the next line only FLAG_GRANT_READ_URI_PERMISSION
        // remains. The addFlags call further down restores FLAG_ACTIVITY_NEW_TASK, leaving both
        // set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus ".fileprovider" and must match the FileProvider
        // declared for this app. The file must also lie in a path that provider shares.
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName() +".fileprovider", file);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        startActivity(intent);
        // Finishing after the installer launches removes this screen from the back stack.
        finish();
    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------
    //Acitivity中的回调方法 请求权限后回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the code both permission requests use. The grant is rechecked with
        // checkSelfPermission rather than read from grantResults.
        switch (requestCode) {
            case 1:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    //调用自定义更新方法
                    if(!isDown) downApk();
                }else{
                    UIUtils.toast("您拒绝了下载更新");
                }
                break;
            default:
        }
    }
    //-------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super keeps these key presses away from the default
        // Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


}
