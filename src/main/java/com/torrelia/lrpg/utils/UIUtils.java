/*
 * Groups static helpers used across the app: screen size and unit conversion, random choices,
 * styled text spans, decimal arithmetic on numeric strings, formatting of the current time, image
 * type detection from a file's first bytes, battery and process state, and display-cutout checks.
 * The screen, resource and toast helpers reach the app through getContext, so the application
 * context must be available before they run. getFileType depends on getFileHeader, which depends
 * on bytesToHexString, and hasNotchScreen chains the separate cutout checks. The class keeps no
 * mutable state of its own; startPowerStatusReceiver records charging state in Cache under the key
 * isPowering.
 */
package com.torrelia.lrpg.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelia.lrpg.LrpgApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class UIUtils {

    // basic
    public static String apiUrl(String uri){
        // A system property overrides the default base. The uri is appended with no separator
        // added, and the default already ends in a slash, so a uri that begins with one gives a
        // double slash.
        return  System.getProperty("lrpg.apiUrl", "https://api.example/")+uri;
    }
    public static String cdnUrl(String uri){
        return  System.getProperty("lrpg.cdnUrl", "http://cdn.example/")+uri;
    }
    public static Context getContext() {
        return LrpgApplication.getAppContext();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * On API 17 and up getRealMetrics reports the full display, including the areas taken by
     * system bars. Older versions fall back to getMetrics, which can report a smaller size.
     */
    public static int winWidth() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        return metrics.widthPixels;
    }

    public static int winHeight() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        return metrics.heightPixels;
    }

    /**
     * Looks up the platform dimen by name. When the id is 0 (not found), a fixed 60 pixels is
     * returned instead.
     */
    public static int status_bar_height() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height","dimen","android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } else {
            result = 60;
        }
        return result;
    }

    public static int navigation_bar_height() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height","dimen","android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } else {
            result = 60;
        }
        return result;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, with density 2.75,
     * 10 dp gives 27.5 + 0.5 = 28 px.
     */
    public static int dp2px(int distance) {
        return (int) (distance * density() + 0.5f);
    }

    /**
     * This is the inverse of dp2px with the same rounding. With density 2.75, 28 px gives 10.18 +
     * 0.5, which truncates to 10 dp.
     */
    public static int px2dp(int distance) {
        return (int) (distance / density() + 0.5f);
    }

    /**
     * Returns a value in 0 to rand - 1. A rand of 0 yields 0, and a negative rand also returns 0.
     */
    public static int intRand(int rand) {
        if(rand < 0){
            return 0;
        }
        return (int)(Math.random() * rand);
    }

    /**
     * Picks n uniformly from 1 to rand, with rand raised to at least 10, and reports whether n is
     * even. With rand 10, that is 5 chances in 10.
     */
    public static boolean intToEven(int rand){
        if(rand < 10){
            rand = 10;
        }
        int n = (int) (Math.random() * rand) + 1;
        return n % 2 == 0;
    }

    /**
     * n is drawn from 1 to max(rand, 10), and only 4 or 6 return true. With rand 10 that is 2
     * chances in 10; a larger rand lowers the chance.
     */
    public static boolean getTwoToEven(int rand){
        if(rand < 10){
            rand = 10;
        }
        int n = (int)(Math.random() * rand) + 1;
        if(n == 4 || n == 6){
            return true;
        }
        return false;
    }

    public static void textPaint(TextView tv){
        tv.getPaint().setFakeBoldText(true);
    }

    /**
     * start and end index into content and must lie within it, or setSpan throws. With
     * EXCLUSIVE_EXCLUSIVE, text inserted later at either edge does not take the style. The size is
     * in dp because the span is built with dip true. A textSize of 0 or less leaves the size
     * unchanged.
     */
    public static SpannableStringBuilder changeTextColor(String content,int color,int start,int end,int textSize) {

        SpannableStringBuilder style = new SpannableStringBuilder(content);
        style.setSpan(new ForegroundColorSpan(color), start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(textSize>0){
            style.setSpan(new AbsoluteSizeSpan(textSize, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return style;
    }

    public static SpannableStringBuilder textStrikethrough(String content,int start,int end) {

        SpannableStringBuilder style = new SpannableStringBuilder(content);
        style.setSpan(new StrikethroughSpan(), start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }
    /**
     * Toast.makeText needs a thread with a Looper, so this is normally called from the main
     * thread.
     */
    public static void toast(String str){
        Toast.makeText(getContext(),str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each string must parse as a BigDecimal, or a NumberFormatException is thrown. The result
     * keeps the larger input scale, so "1.10" minus "0.1" gives "1.00".
     */
    public static String price_two_cha(String a , String b){
        return new BigDecimal(a).subtract(new BigDecimal(b)).toString();
    }

    /**
     * The scale follows the wider operand, so "1.5" plus "2.25" gives "3.75".
     */
    public static String price_two_he(String a , String b){
        return new BigDecimal(a).add(new BigDecimal(b)).toString();
    }

    /**
     * The scales add, so "1.5" times "2" gives "3.0".
     */
    public static String price_two_ji(String a , String b){
        return new BigDecimal(a).multiply(new BigDecimal(b)).toString();
    }

    public static String price_two_chu(String a , String b){
        // The quotient is rounded half up to two places, so "10" / "4" gives "2.50" and "1" / "3"
        // gives "0.33"; a zero divisor throws ArithmeticException.
        return new BigDecimal(a).divide(new BigDecimal(b), 2, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * Every field is read from one Calendar snapshot, so the parts agree with each other. MONTH is
     * zero-based, hence the month + 1 below. Each part is padded to two digits; for example, hour
     * 7 becomes "07".
     */
    public static String getTime(String way){
        Calendar now =  Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        String week = now.get(Calendar.DAY_OF_WEEK) + "";

        //月份不足10月前面补0
        String monthStr = (month+1 < 10)?("0"+(month+1)):(month+1)+"";

        String dayStr = (day < 10)?("0"+day):day+"";

        String hourStr = (hour < 10)?("0"+hour):hour+"";

        String minuteStr = (minute < 10)?("0"+minute):minute+"";

        String secondStr = (second < 10)?("0"+second):second+"";

        // The full form is year/MM/dd HH:mm:ss. It is what any way other than the listed codes
        // returns, including "ymd" typos.
        String datetime = year+"/"+monthStr+"/"+dayStr+" "+hourStr+":"+minuteStr+":"+secondStr;
        // way must not be null, since equals is called on it.
        if(way.equals("y")){
            return year+"";
        }else if(way.equals("m")){
            return monthStr;
        }else if(way.equals("d")){
            return dayStr;
        }else if(way.equals("h")){
            return hourStr;
        }else if(way.equals("f")){
            return minuteStr;
        }else if(way.equals("s")){
            return secondStr;
        }else if(way.equals("ymd")){
            return year+""+monthStr+""+dayStr;
        }else if(way.equals("w")){
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and each value maps to one
            // character.
            if("1".equals(week)){
                return "日";
            }else if("2".equals(week)){
                return "一";
            }else if("3".equals(week)){
                return "二";
            }else if("4".equals(week)){
                return "三";
            }else if("5".equals(week)){
                return "四";
            }else if("6".equals(week)){
                return "五";
            }else if("7".equals(week)){
                return "六";
            }else{
                return "-";
            }
        }

        return datetime;
    }

    /**
     验证图片类型
     */
    public static String getFileType(String filePath) {

        HashMap<String,String> typeByHeader = new HashMap<>();
        typeByHeader.put("FFD8FF","jpg");
        typeByHeader.put("89504E47","png");
        typeByHeader.put("47494638","gif");
        typeByHeader.put("49492A00","tif");
        typeByHeader.put("424D","bmp");

        // The header is eight uppercase hex characters, or null when the file could not be read.
        String header = getFileHeader(filePath);
        // The keys are 4, 6 or 8 characters long: the one the header starts with is the type.
        for (String key : typeByHeader.keySet()) {
            if (header != null && header.startsWith(key)) {
                header = key;
            }
        }

        // Returns null when no key starts the header string, or when reading failed.
        return typeByHeader.get(header);
    }

    /**
     读取文件头
     */
    public static String getFileHeader(String filePath) {

        FileInputStream fileInputStream = null;
        try {
            // A missing or unreadable path throws here, and the catch turns that into a null
            // header.
            fileInputStream = new FileInputStream(filePath);
            byte[] b = new byte[4];
            // At most four bytes are read, giving an eight-character header; a shorter or empty
            // file leaves the zero-filled tail, which still becomes "00" pairs.
            fileInputStream.read(b, 0, b.length);
            return bytesToHexString(b);
        } catch (Exception e) {
            return null;
        } finally {
            // The stream is closed on every path, and a failure to close is ignored so that the
            // result stands.
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Each byte is masked to 0 to 255, giving two uppercase hex digits; a single digit gets a
     * leading zero. For example, -1 becomes "FF" and 10 becomes "0A".
     */
    private static String bytesToHexString(byte[] bytes) {

        StringBuilder stringBuilder = new StringBuilder();
        if (null == bytes || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            String hexStr = Integer.toHexString(value).toUpperCase();
            if (hexStr.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hexStr);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the charge as a percentage from BATTERY_PROPERTY_CAPACITY. Any exception while
     * reading it gives 0.
     */
    public static int getPower(Context ct) {
        BatteryManager batteryManager = null;
        try {
            batteryManager = (BatteryManager) ct.getSystemService(Context.BATTERY_SERVICE);
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void startPowerStatusReceiver(Context context) {

        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state right after
        // registration as well as on each later change.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {

                // Uses the outer context captured at registration, not receiverContext.
                Cache cache = new Cache(context);

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                                    || status == BatteryManager.BATTERY_STATUS_FULL;
                // 检查充电方式
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

                // Charging through a plug type other than USB or AC writes nothing, so the stored
                // value stays as it was. Not charging always writes "0".
                if (isCharging) {
                    if (usbCharge) {
                        Log.e("UIUtils", "手机正处于USB连接！");
                        cache.put("isPowering", "1");
                    } else if (acCharge) {
                        Log.e("UIUtils", "手机通过电源充电中！");
                        cache.put("isPowering", "1");
                    }
                } else {
                    Log.e("UIUtils", "手机未连接USB线！");
                    cache.put("isPowering", "0");
                }
            }
        };
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Returns true only when a process marked IMPORTANCE_FOREGROUND has the same name as this
     * app's process.
     */
    public static boolean isRunningForeground(Context ct) {
        //判断当前应用程序处于前台
        ActivityManager activityManager = (ActivityManager) ct.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfoList) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.equals(ct.getApplicationInfo().processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the package names of every installed package and checks for an exact match with
     * pkgName.
     */
    public static boolean isInstallApk (Context context, String pkgName) {

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if(pinfo != null){
            for(int i=0;i<pinfo.size();i++){
                pName.add(pinfo.get(i).packageName);
            }
        }
        if(pName.contains(pkgName)){
            return true;
        }
        return false;
    }

    /**
     * A null, finishing or destroyed activity counts as destroyed. The isDestroyed check runs only
     * on API 17 and up, where it exists.
     */
    public static boolean activityisDestroy(Activity mActivity) {
        if (mActivity == null || mActivity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The checks run in order and stop at the first true. The last check reads an integer property
     * and counts only the value 1.
     */
    public static boolean hasNotchScreen(Activity activity) {
        return isHuaWeiHasNotch(activity) || isVivoHasNotch(activity) || isOppoHasNotch(activity) || isAndroidPHasNotch(activity) || isXiaoMiHasNotch("ro.miui.notch", activity) == 1;
    }

    /**
     * A non-null DisplayCutout from the root insets means the window has a cutout. Before the
     * decor view is attached the insets are null, so invoke throws, the exception is caught and
     * the result stays false.
     */
    public static boolean isAndroidPHasNotch(Activity activity) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Class windowInsets = Class.forName("android.view.WindowInsets");
                Method getDisplayCutout = windowInsets.getMethod("getDisplayCutout");
                Object invoke = getDisplayCutout.invoke(activity.getWindow().getDecorView().getRootWindowInsets());
                if (invoke != null) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Calls a vendor class by reflection. When the class is absent, or any Throwable occurs, the
     * result is false.
     */
    public static boolean isHuaWeiHasNotch(Context context) {
        boolean hasNotchInScreen = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            hasNotchInScreen = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {
        }
        return hasNotchInScreen;
    }

    /**
     * Passes VIVO_NOTCH to the vendor feature query. A missing class or any Throwable leaves the
     * result false.
     */
    public static boolean isVivoHasNotch(Context context) {
        boolean hasNotchInScreen = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            hasNotchInScreen = (boolean) get.invoke(ftFeature, VIVO_NOTCH);
        } catch (Throwable e) {
        }
        return hasNotchInScreen;
    }

    public static boolean isOppoHasNotch(Context context) {
        final String code1 = "com.kllk.feature.screen.heteromorphism";
        // The result is used as the system feature name to look up.
        String code2 = getKllkDecryptString(code1);
        return context.getPackageManager().hasSystemFeature(code2);
    }

    /**
     * Replaces the uppercase marker if it is present, otherwise the lowercase one. Input with
     * neither marker returns "", as does empty or null input.
     */
    public static String getKllkDecryptString(String str){
        String result = "";
        if (TextUtils.isEmpty(str)){
            return "";
        }
        if (str.contains("KLLK")){
            result = str.replace("KLLK", "OPPO");
        }else if(str.contains("kllk")){
            result = str.replace("kllk", "oppo");
        }
        return result;
    }

    /**
     * Runs only when isMiui is true. It reads key through SystemProperties.getInt with a default
     * of 0, and reflection errors also leave 0.
     */
    public static int isXiaoMiHasNotch(String key,Activity activity) {
        int result = 0;
        if(isMiui()) {
            try {
                ClassLoader cl = activity.getClassLoader();
                Class SystemProperties = cl.loadClass("android.os.SystemProperties");
                Method get = SystemProperties.getMethod("getInt", String.class, int.class);
                result = (int) get.invoke(SystemProperties, key, 0);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Detects the platform by whether the class can be loaded. A ClassNotFoundException falls
     * through to false.
     */
    public static boolean isMiui() {
        try {
            if (Class.forName("miui.os.Build") != null) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }
    public static final int VIVO_FILLET = 8;
    public static final int VIVO_NOTCH = 32;
}
