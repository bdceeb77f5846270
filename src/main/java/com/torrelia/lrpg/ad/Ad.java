/*
 * Routes splash, jili video, native and interstitial ad requests to one of two providers, Gdt or
 * Csj, and reports a numeric result code to the caller through DoneFunction. Each request method
 * uses Gdt only when the cached "onlycsj" value is not "yes" and UIUtils.intToEven(0) is true;
 * otherwise it goes straight to Csj. For splash and jili video, a Gdt result of 0 starts a Csj
 * load, and the caller then sees only the Csj result. Provider callbacks are turned into Messages
 * and posted to a Handler created inside each request method, so the caller's callback runs on
 * that thread's Looper. init must run first because it creates the shared Cache that every request
 * reads, and native ads pass their view through the static ntAdView field.
 */
package com.torrelia.lrpg.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.UIUtils;

import org.json.JSONException;

public class Ad {

    /**
     * These IDs are public and not final, so they can be reassigned at runtime. Each request reads
     * the current value when it calls a provider, and gdt_ fields go only to Gdt calls while csj_
     * fields go only to Csj calls.
     */
    public static String gdt_appId = "YOUR_GDT_APP_ID";
    public static String gdt_kp = "YOUR_GDT_KP_ID";
    public static String gdt_cp = "YOUR_GDT_CP_ID";
    public static String gdt_nt = "YOUR_GDT_NT_ID";
    public static String gdt_nt2 = "YOUR_GDT_NT2_ID";
    public static String gdt_vd = "YOUR_GDT_VD_ID";
    public static String gdt_vdm = "YOUR_GDT_VDM_ID";
    public static String gdt_kpv = "YOUR_GDT_KPV_ID";
    public static String csj_appId = "YOUR_CSJ_APP_ID";
    public static String csj_kp = "YOUR_CSJ_KP_ID";
    public static String csj_cp = "YOUR_CSJ_CP_ID";
    public static String csj_nt = "YOUR_CSJ_NT_ID";
    public static String csj_vd = "YOUR_CSJ_VD_ID";

    private static Ad instance;
    public static Cache cache;

    /**
     * Created on first call and then reused. Ad has no instance fields and every method here is
     * static, so the instance carries no state.
     */
    public static Ad getInstance() {
        if (instance == null) {
            instance = new Ad();
        }
        return instance;
    }

    /**
     * Initialises Gdt and then Csj with their app IDs before creating the Cache. Call it once,
     * with a Context, before any ad_ method, because each of those methods dereferences cache.
     */
    public static void init(Context context) {
        Gdt.getInstance().init(context, gdt_appId);
        Csj.getInstance().init(context, csj_appId, "DemoApp");
        cache = new Cache(context);
    }

    /**
     * Holds the view of the last native ad that loaded with code 1, because the Message posted to
     * the handler carries only ints. The handler reads it when the message is delivered, and a
     * later failed load does not clear it.
     */
    public static View ntAdView;

    public static void ad_splash(final Context context, Activity activity, LinearLayout viewAd, final DoneFunction doneFunction) {
        // A Handler built without a Looper argument binds to the calling thread's Looper.
        // doneFunction therefore runs on the thread that called ad_splash, and that thread must
        // have a Looper, as the main thread does.
        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    // what and arg1 always carry the same value here, so both branches forward
                    // arg1 (0 to 3) with a null view.
                    if (message.what == 1) {
                        doneFunction.callBack(message.arg1, null);
                    } else {
                        doneFunction.callBack(message.arg1, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The Gdt path needs this flag to be true as well as the onlycsj check. For example, with
        // onlycsj set to "yes" the request always goes to Csj, whatever the flag is.
        boolean splashFlag = UIUtils.intToEven(0);
        // GDT first with CSJ as fallback, unless the cache forces CSJ only
        if ((!cache.haskey("onlycsj") || !cache.get("onlycsj", "").equals("yes")) && splashFlag) {
            // Gdt result 0 is the fallback trigger: Csj is then tried with the same container, and
            // the caller sees only the Csj result. Gdt results 1, 2 and 3 are forwarded unchanged.
            Gdt.getInstance().loadSplashAd(gdt_kp, activity, viewAd, (int ret, ViewGroup adView) -> {
                // This message is used only for Gdt codes 1 to 3. Code 0 leaves it unused and
                // hands off to Csj, whose callback builds its own message2.
                Message message = new Message();
                if (ret == 0) {
                    // A Csj code outside 0 to 3 posts no message, so doneFunction is not called at
                    // all in that case.
                    Csj.getInstance().loadSplashAd(csj_kp, viewAd, context, (int ret2, View adView2) -> {
                        Message message2 = new Message();
                        if (ret2 == 0) {
                            message2.what = 0;
                            message2.arg1 = 0;
                            handler.sendMessage(message2);
                        } else if (ret2 == 1) {
                            // A Csj code 1 is reported as 1 only while a container exists and the
                            // activity is not finishing. For example, if the activity finishes
                            // during loading, the 1 is sent to the caller as 0.
                            if (null != viewAd && !activity.isFinishing()) {
                                message2.what = 1;
                                message2.arg1 = 1;
                                handler.sendMessage(message2);
                            } else {
                                message2.what = 0;
                                message2.arg1 = 0;
                                handler.sendMessage(message2);
                            }
                        } else if (ret2 == 2) {
                            message2.what = 2;
                            message2.arg1 = 2;
                            handler.sendMessage(message2);
                        } else if (ret2 == 3) {
                            message2.what = 3;
                            message2.arg1 = 3;
                            handler.sendMessage(message2);
                        }
                    });
                } else if (ret == 1) {
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } else if (ret == 2) {
                    message.what = 2;
                    message.arg1 = 2;
                    handler.sendMessage(message);
                } else if (ret == 3) {
                    message.what = 3;
                    message.arg1 = 3;
                    handler.sendMessage(message);
                }
            });
        } else {
            // Csj-only path. It uses the same mapping as the fallback above, including turning 1
            // into 0 when viewAd is null or the activity is finishing.
            Csj.getInstance().loadSplashAd(csj_kp, viewAd, context, (int ret, View adView) -> {
                Message message = new Message();
                if (ret == 0) {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                } else if (ret == 1) {
                    if (null != viewAd && !activity.isFinishing()) {
                        message.what = 1;
                        message.arg1 = 1;
                        handler.sendMessage(message);
                    } else {
                        message.what = 0;
                        message.arg1 = 0;
                        handler.sendMessage(message);
                    }
                } else if (ret == 2) {
                    message.what = 2;
                    message.arg1 = 2;
                    handler.sendMessage(message);
                } else if (ret == 3) {
                    message.what = 3;
                    message.arg1 = 3;
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Uses the same provider choice and Gdt-to-Csj fallback as ad_splash, with the gdt_vd and
     * csj_vd IDs, and always passes a null view. Unlike splash, a Csj code 1 is forwarded without
     * checking the container or the activity state.
     */
    public static void ad_jili_video(final Context context, Activity activity, final DoneFunction doneFunction) {
        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    doneFunction.callBack(message.arg1, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Same gate as ad_splash: the flag together with the onlycsj cache entry decides whether
        // Gdt is tried at all.
        boolean jiliFlag = UIUtils.intToEven(0);
        if ((!cache.haskey("onlycsj") || !cache.get("onlycsj", "").equals("yes")) && jiliFlag) {
            // A Gdt code 0 starts a Csj load with the same context and activity. Codes 1 to 3 are
            // forwarded as they are, and any other code posts nothing.
            Gdt.getInstance().loadJiliVideoAd(gdt_vd, context, (int ret, ViewGroup adView) -> {
                Message message = new Message();
                if (ret == 0) {
                    Csj.getInstance().loadJiliVideoAd(csj_vd, context, activity, (int ret2, View adView2) -> {
                        Message message2 = new Message();
                        if (ret2 == 0) {
                            message2.what = 0;
                            message2.arg1 = 0;
                            handler.sendMessage(message2);
                        } else if (ret2 == 1) {
                            message2.what = 1;
                            message2.arg1 = 1;
                            handler.sendMessage(message2);
                        } else if (ret2 == 2) {
                            message2.what = 2;
                            message2.arg1 = 2;
                            handler.sendMessage(message2);
                        } else if (ret2 == 3) {
                            message2.what = 3;
                            message2.arg1 = 3;
                            handler.sendMessage(message2);
                        }
                    });
                } else if (ret == 1) {
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } else if (ret == 2) {
                    message.what = 2;
                    message.arg1 = 2;
                    handler.sendMessage(message);
                } else if (ret == 3) {
                    message.what = 3;
                    message.arg1 = 3;
                    handler.sendMessage(message);
                }
            });
        } else {
            Csj.getInstance().loadJiliVideoAd(csj_vd, context, activity, (int ret, View adView) -> {
                Message message = new Message();
                if (ret == 0) {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                } else if (ret == 1) {
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } else if (ret == 2) {
                    message.what = 2;
                    message.arg1 = 2;
                    handler.sendMessage(message);
                } else if (ret == 3) {
                    message.what = 3;
                    message.arg1 = 3;
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Differs from ad_jili_video only in the Gdt call, which is loadJiliVideoAdm with gdt_vdm and
     * the activity. The Csj fallback and the Csj-only path use the same csj_vd ID as
     * ad_jili_video.
     */
    public static void ad_jili_video2(final Context context, Activity activity, final DoneFunction doneFunction) {
        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    doneFunction.callBack(message.arg1, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        boolean jiliFlag = UIUtils.intToEven(0);
        if ((!cache.haskey("onlycsj") || !cache.get("onlycsj", "").equals("yes")) && jiliFlag) {
            Gdt.getInstance().loadJiliVideoAdm(gdt_vdm, context, activity, (int ret, ViewGroup adView) -> {
                Message message = new Message();
                if (ret == 0) {
                    Csj.getInstance().loadJiliVideoAd(csj_vd, context, activity, (int ret2, View adView2) -> {
                        Message message2 = new Message();
                        if (ret2 == 0) {
                            message2.what = 0;
                            message2.arg1 = 0;
                            handler.sendMessage(message2);
                        } else if (ret2 == 1) {
                            message2.what = 1;
                            message2.arg1 = 1;
                            handler.sendMessage(message2);
                        } else if (ret2 == 2) {
                            message2.what = 2;
                            message2.arg1 = 2;
                            handler.sendMessage(message2);
                        } else if (ret2 == 3) {
                            message2.what = 3;
                            message2.arg1 = 3;
                            handler.sendMessage(message2);
                        }
                    });
                } else if (ret == 1) {
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } else if (ret == 2) {
                    message.what = 2;
                    message.arg1 = 2;
                    handler.sendMessage(message);
                } else if (ret == 3) {
                    message.what = 3;
                    message.arg1 = 3;
                    handler.sendMessage(message);
                }
            });
        } else {
            Csj.getInstance().loadJiliVideoAd(csj_vd, context, activity, (int ret, View adView) -> {
                Message message = new Message();
                if (ret == 0) {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                } else if (ret == 1) {
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } else if (ret == 2) {
                    message.what = 2;
                    message.arg1 = 2;
                    handler.sendMessage(message);
                } else if (ret == 3) {
                    message.what = 3;
                    message.arg1 = 3;
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Native requests have no fallback: a Gdt code 0 is reported as 0 and Csj is not tried. Every
     * code other than 1 becomes 0; for example, a 3 from either provider reaches the caller as 0
     * with a null view.
     */
    public static void ad_native(final Context context, Activity activity, int width, int height, final DoneFunction doneFunction) {
        // For code 1 the view comes from ntAdView, which the provider callback sets just before
        // posting. Code 0 passes null, and no other what value is ever posted here.
        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    if (message.what == 0) {
                        doneFunction.callBack(message.arg1, null);
                    }else if (message.what == 1) {
                        doneFunction.callBack(message.arg1, ntAdView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        boolean nativeFlag = UIUtils.intToEven(0);
        if ((!cache.haskey("onlycsj") || !cache.get("onlycsj", "").equals("yes")) && nativeFlag) {
            Gdt.getInstance().loadNativeAd(gdt_nt, context, width, height, (int ret, ViewGroup adView) -> {
                Message message = new Message();
                if (ret == 0) {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                } else if (ret == 1) {
                    // This must be set before the message is posted, because the handler runs
                    // later on its Looper and reads the field at that time.
                    ntAdView = adView;
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } else {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                }
            });
        } else {
            Csj.getInstance().loadNativeAd(csj_nt, width, height, context, activity, (int ret, View adView) -> {
                Message message = new Message();
                if (ret == 0) {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                } else if (ret == 1) {
                    ntAdView = adView;
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } else {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Same as ad_native except that the Gdt call uses loadNativeAd2 with gdt_nt2. The Csj path is
     * identical and uses csj_nt, and both methods write the same shared ntAdView.
     */
    public static void ad_native2(final Context context, Activity activity, int width, int height, final DoneFunction doneFunction) {
        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    if (message.what == 0) {
                        doneFunction.callBack(message.arg1, null);
                    }else if (message.what == 1) {
                        doneFunction.callBack(message.arg1, ntAdView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        boolean nativeFlag = UIUtils.intToEven(0);
        if ((!cache.haskey("onlycsj") || !cache.get("onlycsj", "").equals("yes")) && nativeFlag) {
            Gdt.getInstance().loadNativeAd2(gdt_nt2, context, width, height, (int ret, ViewGroup adView) -> {
                Message message = new Message();
                if (ret == 0) {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                } else if (ret == 1) {
                    ntAdView = adView;
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } else {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                }
            });
        } else {
            Csj.getInstance().loadNativeAd(csj_nt, width, height, context, activity, (int ret, View adView) -> {
                Message message = new Message();
                if (ret == 0) {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                } else if (ret == 1) {
                    ntAdView = adView;
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } else {
                    message.what = 0;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Each provider's code (0 no ad, 1 shown, and from Gdt 2 closed) reaches the caller unchanged,
     * with a null view.
     */
    public static void ad_interstitial(final Context context, Activity activity, int width, int height, final DoneFunction doneFunction) {
        // Codes other than 0, 1 and 2 match no branch, so doneFunction is not called for them even
        // though the message is delivered.
        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    if (message.what == 0) {
                        doneFunction.callBack(message.arg1, null);
                    }else if (message.what == 1) {
                        doneFunction.callBack(message.arg1, null);
                    }else if (message.what == 2) {
                        doneFunction.callBack(message.arg1, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        boolean cpFlag = UIUtils.intToEven(0);
        if ((!cache.haskey("onlycsj") || !cache.get("onlycsj", "").equals("yes")) && cpFlag) {
            // Gdt receives 0 for both size arguments, so the caller's width and height are not
            // used on this path. The provider's code is copied straight into what and arg1, with
            // no mapping.
            Gdt.getInstance().loadInterstitialAd(gdt_cp, context, activity, 0, 0, (int ret, ViewGroup adView) -> {
                Message message = new Message();
                message.what = ret;
                message.arg1 = ret;
                handler.sendMessage(message);
            });
        } else {
            // Csj receives the caller's width but 0 for height, so the height argument is unused
            // on this path as well.
            Csj.getInstance().loadInterstitialAd(csj_cp, context, activity, width, 0, (int ret, View adView) -> {
                Message message = new Message();
                message.what = ret;
                message.arg1 = ret;
                handler.sendMessage(message);
            });
        }
    }

    /**
     * Result callback shared by every ad_ method. ret is the code after each method's mapping, and
     * data is null except for native code 1, which passes ntAdView. Each posting handler catches
     * and prints any JSONException thrown from callBack, so it does not propagate into the Looper.
     */
    public interface DoneFunction {
        void callBack(int ret, View data) throws JSONException;
    }
}
