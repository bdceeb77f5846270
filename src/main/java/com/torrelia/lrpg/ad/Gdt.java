/*
 * Wraps an ad SDK for a game: it initializes the SDK and loads and shows splash, interstitial,
 * rewarded video and native ads, reporting each outcome to a caller-supplied callback as an
 * integer code. Every load method builds its own Handler, and the SDK listener turns each event
 * into a Message whose what and arg1 carry the same code. The Handler then calls the callback with
 * that code and, for some codes, a view or ad object. Because each Handler is built with the
 * no-argument constructor, it binds to the calling thread's Looper, so each load method must be
 * called on a thread that has one, and its callbacks run on that thread. One shared instance holds
 * the most recent ad object of each kind in fields, so starting a new load of a kind replaces the
 * previous one.
 */
package com.torrelia.lrpg.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.express2.AdEventListener;
import com.qq.e.ads.nativ.express2.MediaEventListener;
import com.qq.e.ads.nativ.express2.NativeExpressAD2;
import com.qq.e.ads.nativ.express2.NativeExpressADData2;
import com.qq.e.ads.nativ.express2.VideoOption2;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAD;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAdListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.ads.splash.SplashADZoomOutListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.VideoAdValidity;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Holds the latest ad object of each kind plus the load flags; all loads go through the single
 * instance returned by getInstance.
 */
public class Gdt {
    private static Gdt instance;

    /**
     * Creates the instance lazily on first call and returns the same object afterwards; there is
     * no locking, so the first call is expected on one thread.
     */
    public static Gdt getInstance(){
        if(instance == null){
            instance = new Gdt();
        }
        return instance;
    }

    /**
     * Must run before any load method so the SDK knows the app ID; this class does not check that
     * it was called.
     */
    public void init(final Context c, String gdtAppId) {
        GDTADManager.getInstance().initWith(c, gdtAppId);
    }

    /**
     * Latest view from loadNativeAd; the Handler in that method reads it when delivering code 1,
     * so it is read at delivery time, not when the message was sent.
     */
    ViewGroup ntView;
    /**
     * Latest rendered view from loadNativeAd2; it is handed to the callback once with code 1 and
     * then cleared.
     */
    ViewGroup ntView2;
    /**
     * Callback for most load methods: code 0 means no ad or an error, 1 means loaded, shown or
     * completed depending on the ad kind, 2 or 3 means closed, and the ViewGroup is non-null only
     * where a method passes a native view.
     */
    public interface DoneFunction {
        public void callBack(int code, ViewGroup param) throws JSONException;
    }

    /**
     * Fetches a splash ad and shows it in splashAdView. Codes: 1 after a load with a positive
     * expiry, 0 on no ad or a non-positive expiry, and 3 when the ad is dismissed; the view
     * argument is always null.
     */
    public void loadSplashAd(String gdtSplashID, final Activity mAct, final ViewGroup splashAdView, final DoneFunction function){
        // Forwards SDK events to the caller's thread; a JSONException thrown by the callback is
        // caught and printed here, but any other exception reaches the Looper.
        @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                try {
                    // All branches forward arg1 unchanged, and a what outside 0 to 3 is dropped
                    // without a callback.
                    switch (msg.what) {
                        case 0:
                            function.callBack(msg.arg1,null);
                            break;
                        case 1:
                            function.callBack(msg.arg1,null);
                            break;
                        case 2:
                            function.callBack(msg.arg1,null);
                            break;
                        case 3://广告关闭
                            function.callBack(msg.arg1,null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The SplashAD is not kept in a field; fetchAndShowIn both loads the ad and places it into
        // the given container.
        new SplashAD(mAct, gdtSplashID, new SplashADListener() {
            @Override
            public void onADDismissed() {
                Log.e("Gdt","onADDismissed");
                // Clears the container once the ad is dismissed, so the caller gets an empty
                // splashAdView before receiving code 3.
                if (splashAdView.getChildCount() > 0) {
                    splashAdView.removeAllViews();
                }
                Message msg = new Message();
                msg.what = 0x03;
                msg.arg1 = 0x03;
                handler.sendMessage(msg);
            }

            @Override
            public void onNoAD(AdError error) {
                // Logs the SDK's error code and message, then reports 0 so the caller can move on
                // without a splash.
                Log.e("Gdt",error.getErrorCode()+","+error.getErrorMsg());
                Message msg = new Message();
                msg.what = 0x00;
                msg.arg1 = 0x00;
                handler.sendMessage(msg);
            }

            @Override
            public void onADPresent() {
                Log.e("Gdt","广告成功展示时调用");
            }
            @Override
            public void onADClicked() {
                Log.e("Gdt","广告被点击时调用");
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                Log.e("Gdt","倒计时回调，返回广告还将被展示的剩余时间,"+millisUntilFinished);
            }

            @Override
            public void onADExposure() {
                Log.e("Gdt","广告曝光时调用");
            }

            @Override
            public void onADLoaded(long expireTimestamp) {
                Log.e("Gdt","广告加载成功的回调,"+expireTimestamp);
                // A positive expireTimestamp counts as a usable ad and sends 1, while 0 or a
                // negative value is reported as 0, the same as no ad.
                if(expireTimestamp>0){
                    Message msg = new Message();
                    msg.what = 0x01;
                    msg.arg1 = 0x01;
                    handler.sendMessage(msg);
                }else{
                    Message msg = new Message();
                    msg.what = 0x00;
                    msg.arg1 = 0x00;
                    handler.sendMessage(msg);
                }

            }
        }).fetchAndShowIn(splashAdView);
    }

    /**
     * Splash callback variant whose second argument carries the SplashAD itself, filled only for
     * code 4.
     */
    public interface DoneFunctionv {
        public void callBack(int code, SplashAD param) throws JSONException;
    }
    /**
     * Kept in a field because onZoomOut must pass the same SplashAD back to the caller.
     */
    SplashAD splashvAD;
    /**
     * Same flow and codes as loadSplashAd, plus code 4 when the SDK zooms the splash out. Unlike
     * loadSplashAd, the container is not cleared on dismissal.
     */
    public void loadSplashAdV(String gdtSplashID, final Activity mAct, final ViewGroup splashAdView, final DoneFunctionv function){
        @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            function.callBack(msg.arg1,null);
                            break;
                        case 1:
                            function.callBack(msg.arg1,null);
                            break;
                        case 2:
                            function.callBack(msg.arg1,null);
                            break;
                        case 3://广告关闭
                            function.callBack(msg.arg1,null);
                            break;
                        // The SplashAD arrives through msg.obj, so the caller can continue the
                        // zoomed-out display with it.
                        case 4://缩小播放
                            function.callBack(msg.arg1,(SplashAD)msg.obj);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The assignment has finished by the time fetchAndShowIn runs, so listener callbacks
        // triggered by that load can read splashvAD.
        splashvAD = new SplashAD(mAct, gdtSplashID, new SplashADZoomOutListener() {
            @Override
            public void onADDismissed() {
                Message msg = new Message();
                msg.what = 0x03;
                msg.arg1 = 0x03;
                handler.sendMessage(msg);
            }

            @Override
            public void onNoAD(AdError error) {
                Log.e("Gdt",error.getErrorCode()+","+error.getErrorMsg());
                Message msg = new Message();
                msg.what = 0x00;
                msg.arg1 = 0x00;
                handler.sendMessage(msg);
            }

            @Override
            public void onADPresent() {
                Log.e("Gdt","onADPresent");
            }

            @Override
            public void onADClicked() {
                Log.e("Gdt","onADClicked");
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                Log.e("Gdt","onADTick");
            }

            @Override
            public void onADExposure() {
                Log.e("Gdt","onADExposure");
            }

            @Override
            public void onADLoaded(long expireTimestamp) {
                Log.e("Gdt","广告加载成功的回调,"+expireTimestamp);
                if(expireTimestamp>0){
                    Message msg = new Message();
                    msg.what = 0x01;
                    msg.arg1 = 0x01;
                    handler.sendMessage(msg);
                }else{
                    Message msg = new Message();
                    msg.what = 0x00;
                    msg.arg1 = 0x00;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onZoomOut() {
                Log.e("Gdt","onZoomOut");
                Message msg = new Message();
                msg.what = 0x04;
                msg.arg1 = 0x04;
                // Attaches the current field value, so a splash loaded later by this method would
                // replace the object sent here.
                msg.obj=splashvAD;
                handler.sendMessage(msg);
            }

            @Override
            public void onZoomOutPlayFinish() {
                Log.e("Gdt","onZoomOutPlayFinish");
            }

            // Returning true tells the SDK this listener accepts zoom-out, which is what leads to
            // onZoomOut and code 4.
            @Override
            public boolean isSupportZoomOut() {
                return true;
            }
        });
        // Starts the fetch only after the listener and field are set, so every event can reach the
        // Handler.
        splashvAD.fetchAndShowIn(splashAdView);
    }

    /**
     * Shared with the listener below, which reads this field to show and destroy the ad.
     */
    UnifiedInterstitialAD unifiedInterstitialAD;
    /**
     * Loads an interstitial and shows it as soon as it arrives. Codes: 1 when received and shown,
     * 0 on no ad, 2 after the ad is closed and destroyed; the view argument is always null.
     */
    public void loadInterstitialAd(String gdtInterstitialAdID, Context mCtx, Activity mAct,int w, int h, DoneFunction doneFunction){
        @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        case 1:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        case 2:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        // Any code other than 0 to 2 is still forwarded, so this callback never
                        // drops a message.
                        default:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        unifiedInterstitialAD = new UnifiedInterstitialAD(mAct, gdtInterstitialAdID, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                Log.e("Gdt","onADReceive");

                // Shows immediately on receipt, without waiting for onVideoCached, and then
                // reports 1.
                unifiedInterstitialAD.show();

                Message msg = new Message();
                msg.what = 0x01;msg.arg1 = 0x01;
                handler.sendMessage(msg);
            }

            @Override
            public void onVideoCached() {
                Log.e("Gdt","onVideoCached");
            }

            @Override
            public void onNoAD(AdError error) {
                Log.e("Gdt","onNoAD,"+error.getErrorCode()+","+error.getErrorMsg());

                Message msg = new Message();
                msg.what = 0x00;msg.arg1 = 0x00;
                handler.sendMessage(msg);
            }

            @Override
            public void onADOpened() {
                Log.e("Gdt","onADOpened");
            }

            @Override
            public void onADExposure() {
                Log.e("Gdt","onADExposure");
            }

            @Override
            public void onADClicked() {
                Log.e("Gdt","onADClicked");
            }

            @Override
            public void onADLeftApplication() {
                Log.e("Gdt","onADLeftApplication");
            }

            @Override
            public void onADClosed() {
                Log.e("Gdt","onADClosed");
                // Closes and destroys the ad before reporting 2, so the object in the field must
                // not be shown again afterwards.
                unifiedInterstitialAD.close();
                unifiedInterstitialAD.destroy();
                Message msg = new Message();
                msg.what = 0x02;msg.arg1 = 0x02;
                handler.sendMessage(msg);
            }
        });
        // The load starts before the video options below are applied, so those settings are made
        // on an ad whose request is already under way.
        unifiedInterstitialAD.loadAD();

        VideoOption.Builder builder = new VideoOption.Builder();

        VideoOption option = builder.setAutoPlayMuted(true)
                .setAutoPlayPolicy(1)
                .build();
        unifiedInterstitialAD.setVideoOption(option);

        // Passes a fixed maximum video duration and play policy to the SDK; their meaning is
        // defined by the SDK.
        unifiedInterstitialAD.setMaxVideoDuration(10);
        int videoPlayPolicy = 1;
        unifiedInterstitialAD.setVideoPlayPolicy(videoPlayPolicy);
    }

    /**
     * Shared with the listener, which calls checkValidity and showAD on it.
     */
    ExpressRewardVideoAD mrewardVideoAD;
    /**
     * Loads a template rewarded video and shows it once its video is cached and valid. Codes: 0 on
     * error, 1 when playback completes, 3 when the ad is closed; a normal run gives 1 and then 3.
     */
    public  void  loadJiliVideoAdm(String gdtJiliVideoID, Context mCtx, Activity mAct, DoneFunction doneFunction){
        @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        case 1:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        case 2:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        default:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        mrewardVideoAD = new ExpressRewardVideoAD(mCtx, gdtJiliVideoID, new ExpressRewardVideoAdListener() {
            @Override
            public void onAdLoaded() {
                // Records that the ad itself arrived; playback still waits for onVideoCached.
                mrvAdLoaded = true;
                Log.e("Gdt", "广告加载成功");
            }

            @Override
            public void onVideoCached() {
                Log.e("Gdt", "视频素材缓存成功，可在此回调后进行广告展示");
                mvideoCached = true;
                // The SDK's validity decides whether to show: SHOWED and OVERDUE only log,
                // NONE_CACHE does nothing, and every other value shows the ad.
                VideoAdValidity validity = mrewardVideoAD.checkValidity();
                switch (validity) { // 各种有效性的检查以及播放
                    case SHOWED:
                    case OVERDUE: // 已经播放过或已过期
                        Log.e("Gdt", "onClick: " + validity.getMessage());
                        break;
                    case NONE_CACHE: // 没有缓存
                        break;
                    // VALID deliberately falls through into default, so it logs and then calls
                    // showAD.
                    case VALID:
                        Log.e("Gdt", "onClick: " + validity.getMessage());
                    default: // 视频缓存成功，可调用showAD
                        mrewardVideoAD.showAD(mAct);
                }
            }

            @Override
            public void onShow() {
                Log.e("Gdt", "模板激励视频广告页面展示");
            }

            @Override
            public void onExpose() {
                Log.e("Gdt", "模板激励视频广告曝光");
            }

            @Override
            public void onReward(Map<String, Object> map) {
                Log.e("Gdt", "模板激励视频广告激励发放，若选择了服务端验证");
            }

            @Override
            public void onClick() {
                Log.e("Gdt", "模板激励视频广告被点击");
            }

            @Override
            public void onVideoComplete() {
                Log.e("Gdt", "广告视频素材播放完毕");//播放完成回调
                // Code 1 means the video played to the end, which the caller can treat as reward
                // earned.
                Message msg = new Message();
                msg.what = 0x01;msg.arg1 = 0x01;
                handler.sendMessage(msg);
            }

            @Override
            public void onClose() {
                Log.e("Gdt", "模板激励视频广告被关闭");
                Message msg = new Message();
                // Code 3 follows a close; if the user closes early it can arrive without a prior
                // 1.
                msg.what = 0x03;msg.arg1 = 0x03;//点击关闭回调
                handler.sendMessage(msg);
            }

            @Override
            public void onError(AdError adError) {
                Log.e("Gdt", "广告流程出错," + adError.getErrorCode() + "," + adError.getErrorMsg());
                // When the SDK message contains this error code, only an extra log line is
                // written; the reported code is still 0.
                if(adError.getErrorMsg().indexOf("102006")>=0) {
                    Log.e("Gdt","没有匹配到合适的广告。禁止重试，否则可能触发系统策略导致流量收益下降");
                }
                Message msg = new Message();
                msg.what = 0x00;msg.arg1 = 0x00;
                handler.sendMessage(msg);
            }
        });
        // Sets server-side verification data before loadAD so the request carries it.
        ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                .setCustomData("APP's custom data")   //自定义的信息
                .setUserId("APP's user id for server verify") //设置服务端验证的用户ID
                .build();
        mrewardVideoAD.setServerSideVerificationOptions(options);//设置服务端验证参数
        // Resets both flags before each load so that they reflect only the callbacks of this
        // request.
        mrvAdLoaded = false;
        mvideoCached = false;
        mrewardVideoAD.loadAD();
    }

    /**
     * Shared with the listener, which shows it from onVideoCached.
     */
    RewardVideoAD rewardVideoAD;
    /**
     * Loads a non-template rewarded video with the same codes as loadJiliVideoAdm: 0 on error, 1
     * on completion, 3 on close, with a null view.
     */
    public void loadJiliVideoAd(String gdtJiliVideoID, Context mCtx, final DoneFunction doneFunction){
        @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        case 1:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        case 2:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        default:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Stores the new ad in the field before any listener callback can read it, replacing the
        // ad from an earlier call.
        rewardVideoAD = new RewardVideoAD(mCtx,gdtJiliVideoID, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                rvAdLoaded = true;
                Log.e("Gdt", "广告加载成功");
            }

            @Override
            public void onVideoCached() {
                videoCached = true;
                Log.e("Gdt", "视频素材缓存成功");
                // Shows as soon as the video is cached, with no validity check, unlike
                // loadJiliVideoAdm.
                rewardVideoAD.showAD();
            }

            @Override
            public void onADShow() {
                Log.e("Gdt", "激励视频广告页面展示");
            }

            // Exposure, reward and click produce no callback here; the caller relies on code 1
            // from onVideoComplete.
            @Override
            public void onADExpose() {

            }

            @Override
            public void onReward(Map<String, Object> map) {

            }

            @Override
            public void onADClick() {

            }

            @Override
            public void onVideoComplete() {
                Message msg = new Message();
                msg.what = 0x01;msg.arg1 = 0x01;
                handler.sendMessage(msg);
            }

            @Override
            public void onADClose() {
                Message msg = new Message();
                msg.what = 0x03;msg.arg1 = 0x03;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(AdError adError) {
                Log.e("Gdt", adError.getErrorCode() + "," + adError.getErrorMsg());
                Message msg = new Message();
                msg.what = 0x00;msg.arg1 = 0x00;
                handler.sendMessage(msg);
            }
        },true);

        ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                .setCustomData("APP's custom data")   //自定义的信息
                .setUserId("APP's user id for server verify") //设置服务端验证的用户ID
                .build();
        rewardVideoAD.setServerSideVerificationOptions(options);//设置服务端验证参数
        // Resets the flags that onADLoad and onVideoCached set to true for this request.
        rvAdLoaded = false;
        videoCached = false;
        rewardVideoAD.loadAD();
    }

    /**
     * Loads one native express ad of width w and passes its view with code 1. Other codes are 0
     * for no ad or a failed render and 2 after a close, both with a null view.
     */
    public void loadNativeAd(String gdtNtId, Context mCtx,int w,int h, DoneFunction doneFunction){
        @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        case 1:
                            // The view comes from ntView at the moment the message is handled, not
                            // from the message.
                            doneFunction.callBack(msg.arg1,ntView);
                            break;
                        case 2:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        default:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Width comes from w and height is left to the SDK through AUTO_HEIGHT.
        NativeExpressAD ad = new NativeExpressAD(mCtx, new ADSize(w, ADSize.AUTO_HEIGHT), gdtNtId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {
                Log.e("Gdt","adError,"+adError.getErrorCode()+","+adError.getErrorMsg());
                Message msg = new Message();
                msg.what = 0x00;msg.arg1 = 0x00;
                handler.sendMessage(msg);
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                Log.e("Gdt","onADLoaded");
                // Only the first view is used, which matches the request for one ad below.
                NativeExpressADView view = list.get(0);

                // 2 为视频类广告
                if(view.getBoundData().getAdPatternType() == 2) {
                    // The media listener attached to video ads has empty methods, so video events
                    // cause no callbacks.
                    view.setMediaListener(new NativeExpressMediaListener() {
                        @Override
                        public void onVideoInit(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onVideoLoading(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onVideoReady(NativeExpressADView nativeExpressADView, long l) {

                        }

                        @Override
                        public void onVideoStart(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onVideoPause(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onVideoComplete(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {

                        }

                        @Override
                        public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onVideoPageClose(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onVideoCached(NativeExpressADView nativeExpressADView) {

                        }
                    });
                }
                // Render is requested and code 1 follows at once; onRenderSuccess only logs, so
                // the caller may receive the view before rendering has finished.
                view.render();
                if (view != null) {
                    if(ntView != null){
                        ntView = null;
                    }
                    // The new view replaces any earlier one in ntView without destroying it.
                    ntView = view;

                    Message msg = new Message();
                    msg.what = 0x01;msg.arg1 = 0x01;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                // A failed render sends 0, which can arrive after the 1 already sent from
                // onADLoaded.
                Log.e("Gdt","onRenderFail");
                Message msg = new Message();
                msg.what = 0x00;msg.arg1 = 0x00;
                handler.sendMessage(msg);
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                Log.e("Gdt","onRenderSuccess");
            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
                Log.e("Gdt","onADExposure");
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                Log.e("Gdt","onADClicked");
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                Log.e("Gdt","onAdClosed");
                // The closed view is destroyed and then kept in ntView, but the callback for code
                // 2 receives null.
                nativeExpressADView.destroy();
                if (nativeExpressADView != null) {
                    ntView = nativeExpressADView;

                    Message msg = new Message();
                    msg.what = 0x02;msg.arg1 = 0x02;
                    handler.sendMessage(msg);


                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
                Log.e("Gdt","onADLeftApplication");
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
                Log.e("Gdt","onADOpenOverlay");
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
                Log.e("Gdt","onADCloseOverlay");
            }
        });
        ad.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // WIFI 环境下可以自动播放视频
                .setAutoPlayMuted(true) // 自动播放时为静音
                .build());
        int videoPlayPolicy = 1;
        ad.setVideoPlayPolicy(videoPlayPolicy);
        // Requests a single ad, so onADLoaded normally gets a list of one.
        ad.loadAD(1); // 加载广告
    }

    /**
     * Loads one express native ad of the second kind. Code 1 passes ntView2 only after its render
     * succeeds, 2 reports a close, and 0 reports no ad or a failed render.
     */
    public void loadNativeAd2(String gdtNtId2, Context mCtx,int w,int h, DoneFunction doneFunction){
        // Same dispatch as the other handlers, except that code 1 hands ntView2 to the caller and
        // then clears the field.
        @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        case 1:
                            doneFunction.callBack(msg.arg1,ntView2);
                            // Clearing after delivery means a repeated code 1 without a new render
                            // would pass null.
                            ntView2 = null;
                            break;
                        case 2:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                        default:
                            doneFunction.callBack(msg.arg1,null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        NativeExpressAD2 ad= new NativeExpressAD2(mCtx, gdtNtId2, new NativeExpressAD2.AdLoadListener() {
            @Override
            public void onNoAD(AdError adError) {
                Log.e("Gdt",adError.getErrorCode()+","+adError.getErrorMsg());
                Message msg = new Message();
                msg.what = 0x00;msg.arg1 = 0x00;
                handler.sendMessage(msg);
            }

            @Override
            public void onLoadSuccess(List<NativeExpressADData2> mNativeExpressADData2List) {

                // An empty list produces no message, so the caller then gets no callback for this
                // load.
                if (mNativeExpressADData2List.size() > 0) {
                    final NativeExpressADData2 mNativeExpressADData2 = mNativeExpressADData2List.get(0);
                    mNativeExpressADData2.setAdEventListener(new AdEventListener() {
                        @Override
                        public void onClick() {
                            Log.e("Gdt","onClick");
                        }

                        @Override
                        public void onExposed() {
                            Log.e("Gdt","onExposed");
                        }

                        @Override
                        public void onRenderSuccess() {
                            Log.e("Gdt","onRenderSuccess");

                            // Code 1 is sent only when the render produced a view; a null view
                            // after onRenderSuccess gives no callback.
                            if (mNativeExpressADData2.getAdView() != null) {
                                if(ntView2 != null){
                                    ntView2 = null;
                                }
                                ntView2 = (ViewGroup) mNativeExpressADData2.getAdView();

                                Message msg = new Message();
                                msg.what = 0x01;msg.arg1 = 0x01;
                                handler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void onRenderFail() {
                            Log.e("Gdt","onRenderFail");
                            Message msg = new Message();
                            msg.what = 0x00;msg.arg1 = 0x00;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onAdClosed() {
                            Log.e("Gdt","onAdClosed nt2");
                            // Destroys the ad data before reporting 2, so the view delivered
                            // earlier must not be reused.
                            mNativeExpressADData2.destroy();
                            Message msg = new Message();
                            msg.what = 0x02;msg.arg1 = 0x02;
                            handler.sendMessage(msg);
                        }
                    });
                    mNativeExpressADData2.setMediaListener(new MediaEventListener() {
                        @Override
                        public void onVideoCache() {
                            Log.e("Gdt","onVideoCache");
                        }

                        @Override
                        public void onVideoStart() {
                            Log.e("Gdt","onVideoStart");
                        }

                        @Override
                        public void onVideoResume() {
                            Log.e("Gdt","onVideoResume");
                        }

                        @Override
                        public void onVideoPause() {
                            Log.e("Gdt","onVideoPause");
                        }

                        @Override
                        public void onVideoComplete() {
                            Log.e("Gdt","onVideoComplete");
                        }

                        @Override
                        public void onVideoError() {
                            Log.e("Gdt","onVideoError");
                        }
                    });
                    //以下为渲染步骤：
                    mNativeExpressADData2.render();
                }
            }
        });
        // Unlike loadNativeAd, both w and h set the size here.
        ad.setAdSize(w,h);
        VideoOption2.Builder builder = new VideoOption2.Builder();
        builder.setAutoPlayPolicy(VideoOption2.AutoPlayPolicy.WIFI)

                .setAutoPlayMuted(true)

                .setDetailPageMuted(false)

                .setMaxVideoDuration(0)

                .setMinVideoDuration(0);

        ad.setVideoOption2(builder.build());
        // Requests a single ad; only the first item of the result is rendered.
        ad.loadAd(1);
    }

    /**
     * Latest unified native ad manager, replaced by each call to loadNativeUnifiedAd.
     */
    NativeUnifiedAD mAdManager;
    /**
     * Load state for the two rewarded-video methods: the m-prefixed pair belongs to
     * loadJiliVideoAdm and the other pair to loadJiliVideoAd.
     */
    boolean mvideoCached;
    boolean mrvAdLoaded;
    boolean videoCached;
    boolean rvAdLoaded;
    /**
     * Callback for loadNativeUnifiedAd; data is the loaded ad for code 1 and null otherwise.
     */
    public interface DoneFunctionzxl {
        public void callBack(int code, NativeUnifiedADData data) throws JSONException;
    }
    /**
     * Loads one unified native ad and passes its data object to the caller, who must lay it out;
     * nothing is shown by this method.
     */
    public void loadNativeUnifiedAd(String ntid, Context mCtx, Activity mAct, final DoneFunctionzxl function){
        @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            function.callBack(msg.arg1,null);
                            break;
                        case 1:
                            // The ad travels in msg.obj rather than in a field, so each message
                            // carries its own ad.
                            function.callBack(msg.arg1,(NativeUnifiedADData)msg.obj);
                            break;
                        case 2:
                            function.callBack(msg.arg1,null);
                            break;
                        default:
                            function.callBack(msg.arg1,null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        mAdManager = new NativeUnifiedAD(mCtx,ntid, new NativeADUnifiedListener() {
            @Override
            public void onNoAD(AdError adError) {
                Log.e("Gdt","adError,"+adError.getErrorCode()+","+adError.getErrorMsg());
                Message msg = new Message();
                msg.what = 0x00;msg.arg1 = 0x00;
                handler.sendMessage(msg);
            }

            @Override
            public void onADLoaded(List<NativeUnifiedADData> list) {
                // A null or empty list sends nothing, leaving the caller without a callback for
                // this request.
                if (list != null && list.size() > 0) {
                    final NativeUnifiedADData ad = list.get(0);
                    Message msg = new Message();
                    msg.what = 0x01;msg.arg1 = 0x01;msg.obj=ad;
                    handler.sendMessage(msg);
                }
            }
        });
        // Asks for one ad, so onADLoaded forwards at most the first entry.
        mAdManager.loadData(1); //请求1条广告
    }
}
