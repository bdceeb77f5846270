/*
 * Wraps an ad SDK to load and show splash, rewarded video, native feed and interstitial ads, and
 * reports each outcome to the caller as an integer code through a DoneFunction. init passes the
 * app id and name into the SDK configuration, and each loader then gets a fresh TTAdNative from
 * TTAdSdk.getAdManager() and requests ads with an AdSlot it builds. The SDK listeners never call
 * the caller directly: they post a Message to a Handler created in the loader, and that Handler
 * turns it into a callBack on the thread that started the load. Static fields hold the latest
 * loader, the latest rewarded and native ads and the latest rendered native view, so each new load
 * overwrites what earlier loads stored.
 */
package com.torrelia.lrpg.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;

/**
 * Holds shared static state, so every instance and every load call reads and writes the same
 * fields.
 */
public class Csj {

    /**
     * Backing field for getInstance; stays null until the first call.
     */
    private static Csj instance;
    /**
     * Passed as the timeout argument to loadSplashAd, so changing it changes how long a splash
     * request may take before onTimeout fires.
     */
    public static int AD_TIME_OUT=3600; // 开屏等待的时间
    /**
     * Replaced by each load method, so it refers to the loader of the most recent request.
     */
    public static TTAdNative mTTAdNative;
    /**
     * Set when a rewarded ad's material loads and cleared right after that ad is shown, so it is
     * non-null only in between.
     */
    public static TTRewardVideoAd mttRewardVideoAd;
    /**
     * The first ad of the latest native feed load; a later loadNativeAd replaces it.
     */
    public static TTNativeExpressAd ntTTAd ;
    /**
     * The view from the latest successful native render, handed to the caller with code 1.
     */
    public static View ntAdView ;
    /**
     * Set to false when rewarded material loads and to true once the video is cached and shown.
     */
    public static boolean mrvIsLoaded = false;

    // 单例模式获取对象实例
    public static Csj getInstance() {
        // Creates the object on the first call and returns that same object on later calls.
        if(instance == null){
            instance = new Csj();
        }
        return instance;
    }

    /**
     * 初始化 SDK
     *
     * @param context 上下文
     * @param appId   应用 id
     * @param appName 应用名称
     */
    public void init(Context context, String appId, String appName) {
        // Builds the SDK configuration from appId and appName and hands it to TTAdSdk.init; the
        // numeric options are passed through unchanged.
        TTAdSdk.init(
                context,
                new TTAdConfig.Builder()
                        .appId(appId)
                        .useTextureView(true) //使用TextureView控件播放视频
                        .appName(appName)
                        .titleBarTheme(1)
                        .allowShowNotify(true) //是否允许sdk展示通知栏提示
                        .directDownloadNetworkType(4)
                        .supportMultiProcess(false)//是否支持多进程
                        .asyncInit(true)
                        .build());
    }

    public void loadSplashAd(String codeId, final LinearLayout viewAd, Context context, final DoneFunction doneFunction)
    {
        // Each case forwards msg.arg1, which equals msg.what in every message posted below, and
        // never a view: 0 means error, timeout or null ad, 1 splash view attached, 2 skipped, 3
        // countdown over. new Handler() binds to the calling thread's Looper, so loadSplashAd must
        // be called from a thread with one, and callBack runs on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            doneFunction.callBack(msg.arg1 ,null);
                            break;
                        case 1:
                            doneFunction.callBack(msg.arg1 ,null);
                            break;
                        case 2:
                            doneFunction.callBack(msg.arg1 ,null);
                            break;
                        case 3:
                            doneFunction.callBack(msg.arg1 ,null);
                            break;
                        default:
                            break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };

        Log.e("Csj",codeId);
        // Replaces the shared loader with one for this context.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId) //广告位id
                .setImageAcceptedSize(viewAd.getWidth(), viewAd.getHeight())
                .build();
        // AD_TIME_OUT is the timeout argument of this request.
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("Csj","onError,"+message+","+codeId);
                Message msg = new Message();
                msg.what = 0;
                msg.arg1=0;
                handler.sendMessage(msg);
            }

            @Override
            public void onTimeout() {
                Log.e("Csj","开屏广告加载超时");
                Message msg = new Message();
                msg.what = 0;
                msg.arg1=0;
                handler.sendMessage(msg);
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad is reported the same way as an error, as code 0.
                if (ad == null) {
                    Log.e("Csj","开屏请求失败");
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1=0;
                    handler.sendMessage(msg);
                    return;
                }
                Log.e("Csj","开屏广告请求成功");
                //获取SplashView
                View view = ad.getSplashView();
                // Old children are removed so only this splash view is shown; if the ad has no
                // view, nothing is posted here and only the interaction callbacks below can
                // report.
                if (view != null) {
                    if(viewAd.getChildCount() > 0){
                        viewAd.removeAllViews();
                    }
                    viewAd.addView(view);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1=1;
                    handler.sendMessage(msg);
                }
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.e("Csj","onAdClicked");

                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.e("Csj","onAdShow");

                    }

                    @Override
                    public void onAdSkip() {
                        Log.e("Csj","onAdSkip");
                        // A skip posts 2 but leaves the view in viewAd, unlike onAdTimeOver, which
                        // clears viewAd before posting 3.
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1=2;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.e("Csj","onAdTimeOver");
                        if(viewAd.getChildCount() > 0){
                            viewAd.removeAllViews();
                        }
                        Message msg = new Message();
                        msg.what = 3;
                        msg.arg1=3;
                        handler.sendMessage(msg);
                    }
                });
                // 下载类广告
                if(ad.getInteractionType() == 4){
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        // Per listener flag, set on the first onDownloadActive and not read
                        // anywhere else.
                        boolean hasShow = false;
                        @Override
                        public void onIdle() {

                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if(!hasShow){
                                hasShow = true;

                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {

                        }
                    });
                }
            }
        }, AD_TIME_OUT);
    }

    /**
     * 加载激励视频广告
     */
    public void loadJiliVideoAd(String codeId, Context context, Activity activity, final DoneFunction doneFunction) {

        // Forwards arg1 whatever msg.what is: 0 load error, 1 video complete, 2 skipped, 3 closed,
        // so a fully watched video usually yields 1 and then 3, each as a separate callBack.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    doneFunction.callBack(msg.arg1 ,null);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };

        // The same manager supplies both the permission request and the loader below.
        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        //申请部分权限
        TTAdSdk.getAdManager().requestPermissionIfNecessary(context);
        //创建TTAdNative对象,用于调用广告请求接口
        mTTAdNative = ttAdManager.createAdNative(context);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .build();
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            // Each load gets its own listener object, so this field keeps this request's ad even
            // after the static mttRewardVideoAd is cleared or replaced by a later load.
            TTRewardVideoAd loadedAd;
            @Override
            public void onError(int code, String message) {
                Log.e("Csj:388", "Callback --> " + "onError: " + code + ", " + message);
                Message msg = new Message();
                msg.what = 0;
                msg.arg1=0;
                handler.sendMessage(msg);
            }

            @Override
            //视频资源缓存完成后直接展示广告
            public void onRewardVideoCached() {
                Log.e("Csj:389", "Callback --> " + "onRewardVideoCached");
                // This shows the ad that onRewardVideoAdLoad kept for this request, so it depends
                // on that callback having run first; an overlapping load cannot swap it.
                mrvIsLoaded = true;
                loadedAd.showRewardVideoAd(activity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
                mttRewardVideoAd = null;
            }

            @Override
            //视频广告的素材加载完毕
            public void onRewardVideoAdLoad(final TTRewardVideoAd ad) {
                Log.e("Csj:408", "Callback --> " + "onRewardVideoAdLoad");

                // Reset to false on every new load so the flag becomes true again only once this
                // ad's video is cached.
                mrvIsLoaded = false;
                mttRewardVideoAd = ad;
                loadedAd = ad;
                // The interaction listener is set at load time, before onRewardVideoCached shows
                // the ad, so show, skip and close events are already wired.
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Log.e("Csj:415", "Callback --> " + "播放视频,rewardVideoAd show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.e("Csj:420", "Callback --> " + "点击,rewardVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.e("Csj:425", "Callback --> " + "关闭,rewardVideoAd close");
                        Message msg = new Message();
                        msg.what = 3;
                        msg.arg1=3;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.e("Csj:435", "Callback --> " + "rewardVideoAd complete,视频播放完成");
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1=1;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onVideoError() {
                        // Only logs; the caller receives no code for a playback error.
                        Log.e("444","Callback --> " + "错误,rewardVideoAd error");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        String des =  "verify:" + rewardVerify + " amount:" +
                                rewardAmount + " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                        Log.e("452", "Callback --> " + "奖励验证," + des);
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.e("457", "Callback --> " + "跳过视频,rewardVideoAd has onSkippedVideo");
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1=2;
                        handler.sendMessage(msg);
                    }
                });

            }
        });
    }

    /**
     * 加载信息流广告
     */
    public void loadNativeAd(String codeId, int pxW, int pxH, Context context, Activity activity, final DoneFunction doneFunction) {
        // Like the other handlers, it is bound to the calling thread's Looper, so callBack runs on
        // the thread that called loadNativeAd.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try{
                    // Codes 0 and 5 (disliked, ad destroyed) reach doneFunction without a view;
                    // code 1 hands over the rendered view kept in ntAdView.
                    switch (msg.what) {
                        case 0:
                        case 5:
                            doneFunction.callBack(msg.arg1 ,null);
                            break;
                        case 1:
                            // ntAdView is read when the message is handled, so it holds whatever
                            // view the most recent render stored by then.
                            doneFunction.callBack(msg.arg1 ,ntAdView);
                            break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        };
        //创建TTAdNative对象,用于调用广告请求接口
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        BigDecimal bd = new BigDecimal(1.32); //最小宽/高比例
        BigDecimal dpW = new BigDecimal(pxW); //广告宽度
        // The default height is the width divided by 1.32, kept to one decimal rounding half
        // up, then truncated by intValue below. For example, pxW 660 gives 500.0 and then
        // 500, and pxW 100 gives 75.8 and then 75.
        BigDecimal dpH = dpW.divide(bd,1,BigDecimal.ROUND_HALF_UP); //广告高度，不给出则自动计算
        // A positive pxH replaces the computed height; zero or a negative value keeps the
        // width-based height.
        if( pxH > 0 ){ dpH = new BigDecimal(pxH); }

        //创建feed广告请求类型参数AdSlot
        final AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(dpW.intValue(),dpH.intValue())
                .build();

        // Results come back through the listener; nothing is posted until loading fails, rendering
        // finishes or the ad is disliked.
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("Csj:288","加载广告失败,msg="+message);
                Message msg = new Message();
                msg.what = 0;
                msg.arg1=0;
                handler.sendMessage(msg);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list counts as a failure and posts code 0.
                if (ads == null || ads.size() == 0){
                    Log.e("Csj:295","加载广告失败");
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1=0;
                    handler.sendMessage(msg);
                    return;
                }
                // setAdCount(1) asks for one ad, and only the first entry is used.
                ntTTAd = ads.get(0);
                ntTTAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                    @Override
                    public void onAdDismiss() {
                        Log.e("Csj:303","Callback --> " + "Close");
                        // The ad of this load is destroyed, not whichever one ntTTAd holds now.
                        ads.get(0).destroy();
                    }

                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.e("Csj:309","Callback --> " + "ad clicked");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.e("Csj:314","Callback --> " + "ad show");
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.e("Csj:319","Callback --> " + "ad render fail");
                        // On render failure the ad is destroyed and code 0 goes to the caller, so
                        // no view is delivered.
                        ads.get(0).destroy();
                        Message message = new Message();
                        message.what = 0;
                        message.arg1=0;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // The view is stored before the message is posted so the handler can pass
                        // it with code 1.
                        ntAdView = view;
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1=1;
                        handler.sendMessage(msg);
                    }
                });

                // Choosing a dislike reason destroys the ad and posts 5; cancelling or showing the
                // dialog reports nothing.
                ntTTAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        ads.get(0).destroy();
                        Message msg = new Message();
                        msg.what = 5;
                        msg.arg1=5;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onShow() {

                    }
                });
                // Rendering starts only after both listeners are set, so onRenderSuccess or
                // onRenderFail always reaches them.
                ntTTAd.render();
            }
        });
    }

    /**
     * 加载插屏广告
     */
    public void loadInterstitialAd(String codeId, Context context, Activity activity, int pxW, int pxH, final DoneFunction doneFunction) {
        // Code 0 means load or render failure and 1 means the interstitial was shown; neither
        // passes a view.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try{
                    switch (msg.what) {
                        case 0:
                            doneFunction.callBack(msg.arg1 ,null);
                            break;
                        case 1:
                            doneFunction.callBack(msg.arg1 ,null);
                            break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        };
        //创建TTAdNative对象,用于调用广告请求接口
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        int expressViewWidth = pxW;
        // Integer height of 1.5 times the width, rounded down: pxW 600 gives 900, pxW 101 gives
        // 303 / 2 = 151.
        int expressViewHeight = pxW*3/2;

        final AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressViewWidth,expressViewHeight) //期望模板渲染的view大小
                .build();

        // The ad arrives through onNativeExpressAdLoad and is shown from onRenderSuccess, not from
        // this call.
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("Csj","onError,"+message.toString());
                Message msg = new Message();
                msg.what = 0;
                msg.arg1=0;
                handler.sendMessage(msg);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0){
                    Log.e("Csj","加载广告失败");
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1=0;
                    handler.sendMessage(msg);
                    return;
                }
                // A local ad captured by the listener, so each load shows and destroys its own ad
                // and touches no static field.
                TTNativeExpressAd mTTAd = ads.get(0);
                mTTAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {

                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.e("Csj","onAdShow");
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.e("Csj","onRenderFail,"+msg);
                        mTTAd.destroy();
                        Message message = new Message();
                        message.what = 0;
                        message.arg1=0;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // The interstitial is shown only after rendering succeeds (code 1); on
                        // failure it is destroyed, nothing appears and code 0 is posted.
                        mTTAd.showInteractionExpressAd(activity);
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1=1;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onAdDismiss() {
                        // Dismissal destroys the ad but posts no code, so the caller hears only 0
                        // or 1 per load.
                        mTTAd.destroy();
                    }
                });

                // Rendering is what triggers onRenderSuccess, which shows the ad.
                mTTAd.render();
            }
        });
    }

    /**
     * success receives the integer code posted by the loader; view is non-null only for a native
     * ad's code 1. Implementations may throw JSONException, which each handler catches and prints.
     */
    public interface DoneFunction {
        void callBack(int success,View view) throws JSONException;
    }
}
