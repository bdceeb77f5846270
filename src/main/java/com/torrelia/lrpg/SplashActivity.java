/*
 * Shows a splash ad while the app starts, then opens MainActivity. onCreate copies the onlycsj
 * manifest flag into the cache. A task posted on the container then lets UIUtils.intToEven(0)
 * choose between Ad.ad_splash and the Gdt splash loader, and type 0 from either falls back to
 * Csj.loadSplashAd. Types 2 and 3 in every callback lead to goToMainActivity, which reports the
 * boot, hands a stored Gdt ad to SplashZoomOutManager and finishes the splash. onStop and onResume
 * together make a splash that has gone to the background open main on return.
 */
package com.torrelia.lrpg;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.qq.e.ads.splash.SplashAD;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.ad.Csj;
import com.torrelia.lrpg.ad.Gdt;
import com.torrelia.lrpg.ad.SplashZoomOutManager;
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
  private static final String TAG = "SplashActivity";
  /**
   * Set in onStop and read in onResume; once the splash has stopped, the next resume skips any
   * remaining ad wait.
   */
  private boolean mForceGoMain;

  private LinearLayout mSplashContainer;
  SplashAD splashAD;
  Cache cache;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    cache = new Cache(this);
    //隐藏状态栏和导航栏
    ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
    // 读取 onlycsj 标记 放到 缓存 中
    try {
      ApplicationInfo appInfo = this.getPackageManager()
        .getApplicationInfo("com.torrelia.lrpg", PackageManager.GET_META_DATA);
      // Only "yes" writes the flag, and nothing here removes it, so any other value leaves
      // whatever an earlier launch cached.
      if(appInfo.metaData.getString("onlycsj").equals("yes")){
        cache.put("onlycsj","yes");
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    mSplashContainer = findViewById(R.id.splash_container);
    // Ad loading is queued on the container's message queue, so it runs after onCreate returns and
    // the container is attached.
    mSplashContainer.post(new Runnable() {
      @Override
      public void run() {
        if(UIUtils.intToEven(0)){
          Ad.ad_splash(SplashActivity.this,SplashActivity.this,mSplashContainer, new Ad.DoneFunction(){
            @Override
            public void callBack(int type,View anyView) throws JSONException {
              switch (type){
                // Type 0 retries with the Csj splash, whose callback ends the splash on types 0, 2
                // and 3 and ignores the rest.
                case 0:
                  Log.e(TAG, "广告请求失败");
                  Csj.getInstance().loadSplashAd(Ad.csj_kp, mSplashContainer, SplashActivity.this, new Csj.DoneFunction() {
                    @Override
                    public void callBack(int type, View anyView) throws JSONException {
                      switch (type){
                        case 0:
                          goToMainActivity();
                          break;
                        case 2:
                          goToMainActivity();
                          break;
                        case 3:
                          goToMainActivity();
                          break;
                      }
                    }
                  });
                  break;
                // Type 1 takes no action, so the splash stays up until another callback arrives or
                // a stop and resume forces main.
                case 1:
                  break;
                case 2:
                  Log.e(TAG, "跳过广告");
                  goToMainActivity();
                  break;
                case 3:
                  Log.e(TAG, "倒计时结束");
                  goToMainActivity();
                  break;
                // Unlisted types also go to main here, unlike the Gdt branch, where unlisted types
                // are ignored.
                default:
                  Log.e(TAG, "ad null");
                  goToMainActivity();
                  break;
              }
            }
          });
        }else{
          //广点通
          Gdt.getInstance().loadSplashAdV(Ad.gdt_kpv,SplashActivity.this,mSplashContainer, new Gdt.DoneFunctionv(){
            @Override
            public void callBack(int type, SplashAD spad) throws JSONException {
              switch (type){
                case 0:
                  Csj.getInstance().loadSplashAd(Ad.csj_kp, mSplashContainer, SplashActivity.this, new Csj.DoneFunction() {
                    @Override
                    public void callBack(int type, View anyView) throws JSONException {
                      switch (type){
                        case 0:
                          goToMainActivity();
                          break;
                        case 2:
                          goToMainActivity();
                          break;
                        case 3:
                          goToMainActivity();
                          break;
                      }
                    }
                  });
                  break;
                case 2:
                  goToMainActivity();
                  break;
                case 3:
                  goToMainActivity();
                  break;
                // Type 4 keeps the ad object, so goToMainActivity passes it to
                // SplashZoomOutManager and marks the intent for zoom-out.
                case 4:
                  splashAD = spad;
                  goToMainActivity();
                  break;
              }
            }
          });
        }
      }
    });
  }

  @Override
  protected void onResume() {
    // Checked before super.onResume so that main opens as soon as the user returns to a splash
    // that was sent to the background.
    if (mForceGoMain) {
      goToMainActivity();
    }
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    mForceGoMain = true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back and Home return false without calling super, so the default handling for these keys is
    // skipped while the splash shows.
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void goToMainActivity() {
    // Main is opened once: a later ad callback (the zoomed-out ad closing) finds the splash gone.
    if (isFinishing()) return;
    //统计开机启动信息
    AjaxHttp.getInstance().get(UIUtils.apiUrl("config/tongji_boot"), new JSONObject(), new AjaxHttp.DoneFunction() {
      @Override
      public void callBack(JSONObject tj_rs) throws JSONException {
        Log.e(TAG,tj_rs.toString());
      }
    });
    Intent intent = new Intent(SplashActivity.this,MainActivity.class);
    // Set only by Gdt type 4. The container's first child is taken as the ad view, so this assumes
    // the ad placed its view there.
    if (splashAD != null) {
      Log.e(TAG+":sp",splashAD.toString());
      SplashZoomOutManager.getInstance().setSplashInfo(splashAD,
        mSplashContainer.getChildAt(0),//拿到mSplashContainer里的那个view
        getWindow().getDecorView());//拿到开屏页的根布局，即DecorView
      intent.putExtra("iszoomOut","ok");
    }
    startActivity(intent);
    finish();
  }
}
