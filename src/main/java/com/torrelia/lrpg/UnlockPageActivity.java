/*
 * Shows a page with a close button, a button that plays a video ad through Ad.ad_jili_video, and a
 * native ad placed into the show_ad frame. onCreate wires both buttons in initBtn and then starts
 * loadAd, which waits for layout before reading the frame's width, requests the ad, and swaps the
 * returned view in through the callback.
 */
package com.torrelia.lrpg;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.UIUtils;

import org.json.JSONException;

////--------------------------------------------------------------------------------------------------------------------------
////--------------------------------------------------------------------------------------------------------------------------
public class UnlockPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_page);
        // Buttons are wired before the ad request, so closing works while the ad is still loading.
        initBtn();
        //加载广告
        loadAd();
    }
    //----------------------------------------------------------------------------------------------
    private void initBtn() {
        //关闭
        findViewById(R.id.btn_colse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //观看视频
        findViewById(R.id.btn_ad_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_videoad();
            }
        });
    }
    //----------------------------------------------------------------------------------------------
    private void loadAd(){
        //============================================
        FrameLayout viewAd = findViewById(R.id.show_ad);
        // The outer and nested posts each wait one more turn of the UI message queue, so the frame
        // has normally been measured when its width is read; before layout, getWidth returns 0.
        viewAd.post(new Runnable() {
            @Override
            public void run() {
                viewAd.post(new Runnable() {
                    @Override
                    public void run() {
                        // The ad width is the frame's width converted to dp, and the height
                        // argument is 0.
                        Ad.ad_native2(UnlockPageActivity.this, UnlockPageActivity.this, UIUtils.px2dp(viewAd.getWidth()), 0, new Ad.DoneFunction() {
                            @Override
                            public void callBack(int adType, View ad) throws JSONException {
                                // Type 0 empties the frame, type 1 replaces its contents with the
                                // ad view, and other types are ignored.
                                switch (adType){
                                    case 0:
                                        if(viewAd.getChildCount()>0){
                                            viewAd.removeAllViews();
                                        }
                                        break;
                                    case 1://加载广告，并将广告展示出来
                                        if(viewAd.getChildCount() > 0){
                                            viewAd.removeAllViews();
                                        }
                                        // The view is added only when it is non-null and has no
                                        // parent, because adding a view that already has a parent
                                        // throws IllegalStateException.
                                        if (ad!=null && ad.getParent() == null) {
                                            viewAd.addView(ad);
                                        }
                                        break;
                                }
                            }
                        });
                    }
                });

            }
        });
    }
    //----------------------------------------------------------------------------------------------
    public void load_videoad(){
        // The callback ignores the result, so finishing the video changes nothing on this page.
        Ad.ad_jili_video(UnlockPageActivity.this, UnlockPageActivity.this, new Ad.DoneFunction() {
                @Override
                public void callBack(int adType, View ad) throws JSONException {
                }
        });
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();

    }
    //---------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
    }
    //-------------------------------------------------------------------------------
    private void goToMainActivity() {
    }
}
