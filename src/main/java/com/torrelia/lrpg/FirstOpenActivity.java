/*
 * Gates the first launch behind a consent screen. If the cache holds "notfirstOpen" equal to
 * "yes", onCreate runs Ad.init and Taobao.init and forwards straight to SplashActivity. Otherwise
 * it shows the layout with the status bar hidden and wires four buttons: two open WebpageActivity
 * on an API page, one ends the process, and one runs the same initialization, stores the flag and
 * forwards. In the shown code the two initializers run only on these two paths.
 */
package com.torrelia.lrpg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.Taobao;
import com.torrelia.lrpg.utils.UIUtils;

public class FirstOpenActivity extends AppCompatActivity {

    Cache cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_open);

        cache = new Cache(this);
        // The flag must be exactly "yes"; a missing key or any other value shows the consent
        // screen again.
        if(cache.haskey("notfirstOpen") && cache.get("notfirstOpen","").equals("yes")){
            Ad.init(this);
            Taobao.init(LrpgApplication.getInstance());

            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from the splash does not
            // return here.
            finish();

        }else{
            ImmersionBar.with(this)
                    .reset()
                    .navigationBarColor(R.color.white)
                    .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                    .init();

            initBtn();
        }
    }

    private void initBtn(){
        findViewById(R.id.btn_tkxy_yinsi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FirstOpenActivity.this,WebpageActivity.class);
                intent.putExtra("title","隐私政策");
                intent.putExtra("data", UIUtils.apiUrl("wap/ysxy"));
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_tkxy_fuwu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FirstOpenActivity.this,WebpageActivity.class);
                intent.putExtra("title","用户协议");
                intent.putExtra("data", UIUtils.apiUrl("wap/yhxy"));
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_tkxy_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // System.exit ends the whole process, not only this activity, and it writes no
                // flag, so the next launch asks again.
                System.exit(0);
            }
        });
        findViewById(R.id.btn_tkxy_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ad.init(FirstOpenActivity.this);
                Taobao.init(LrpgApplication.getInstance());
                // The flag is written only after both initializers have run, so the next launch
                // takes the direct path in onCreate.
                cache.put("notfirstOpen","yes");
                Intent intent = new Intent(FirstOpenActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
