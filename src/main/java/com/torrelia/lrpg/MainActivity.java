package com.torrelia.lrpg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torrelia.lrpg.ad.SplashZoomOutManager;
import com.torrelia.lrpg.utils.Cache;

/**
 * Main screen: a bottom bar of four tabs (home, exchange, red packets, me) over the fragment on
 * show. It loads the stored login, registers the app with WeChat, and opens the lock page when the
 * screen goes off and the unlock page when the user unlocks the phone.
 */
public class MainActivity extends AppCompatActivity {

    public static String loginInfo;
    public static IWXAPI api;
    public static String wxAppid = "YOUR_WX_APP_ID";
    /** The tab on show: 0 home, 1 exchange, 2 red packets, 3 me. */
    public static int currentFragment = 0;

    private final Fragment[] fragments = new Fragment[4];
    private RadioGroup mainMenu;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Class<?> page = Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                    ? LockPageActivity.class : UnlockPageActivity.class;
            Intent open = new Intent(MainActivity.this, page);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(open);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loginInfo = new Cache(this).get("loginInfo", "");

        api = WXAPIFactory.createWXAPI(this, wxAppid, true);
        api.registerApp(wxAppid);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);

        findViewById(R.id.main_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ProSearchActivity.class));
            }
        });
        mainMenu = findViewById(R.id.main_menu);
        mainMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.menu_duihuan) {
                    showFragment(1);
                } else if (checkedId == R.id.menu_share) {
                    showFragment(2);
                } else if (checkedId == R.id.menu_user) {
                    showFragment(3);
                } else {
                    showFragment(0);
                }
            }
        });
        if (savedInstanceState == null) {
            showFragment(0);
        } else {
            // Re-created: the fragment manager has brought the tabs back, the one on show still
            // shown; the menu's restored check shows another tab if it was on show.
            for (int i = 0; i < fragments.length; i++) {
                fragments[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
            }
        }

        if ("ok".equals(getIntent().getStringExtra("iszoomOut"))) {
            final View content = findViewById(android.R.id.content);
            content.post(new Runnable() {
                @Override
                public void run() {
                    SplashZoomOutManager.getInstance().zoomOut(MainActivity.this);
                }
            });
        }
    }

    /**
     * Shows tab index. The me tab, while nobody is logged in, opens LoginActivity instead; the
     * login screen returns here with a new main screen, so this one closes.
     */
    private void showFragment(int index) {
        if (index == 3 && (loginInfo == null || loginInfo.equals(""))) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        if (fragments[index] == null) {
            switch (index) {
                case 1: fragments[index] = new FragmentDuihuanActivity(); break;
                case 2: fragments[index] = new FragmentShareActivity(); break;
                case 3: fragments[index] = new FragmentUserActivity(); break;
                default: fragments[index] = new FragmentHomeActivity(); break;
            }
        }
        // A tab shown again reads the stored login and its data anew.
        boolean shownAgain = fragments[index].isHidden();
        currentFragment = index;
        // Tabs are hidden, not removed: their requests and ads still answer into them later.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) transaction.hide(fragment);
        }
        if (!fragments[index].isAdded()) transaction.add(R.id.main_fragment, fragments[index], "tab" + index);
        transaction.show(fragments[index]).commitNow();
        if (index == 1) {
            if (shownAgain) ((FragmentDuihuanActivity) fragments[index]).initText();
            ((FragmentDuihuanActivity) fragments[index]).changeTabMenu(0);
        } else if (index == 2 && shownAgain) {
            ((FragmentShareActivity) fragments[index]).get_hblist();
        } else if (index == 3 && shownAgain) {
            ((FragmentUserActivity) fragments[index]).getLogin();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }
}
