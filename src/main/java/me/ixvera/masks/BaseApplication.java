/*
 * Sets up the process on start. onCreate stores the application context, registers the activity
 * tracker, then initialises logging and the database, and loads Globals, which needs DAOBase.init
 * to have run first. Static fields hold the API host list, app id, channel, update URL and screen
 * height, so other classes can read them without a Context. The tracker counts started activities
 * and records the last resumed one. getTopActivity and isTopActivity read those two values to
 * report whether the app is in the foreground and which screen is on top.
 */
package me.ixvera.masks;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.EApplication;

@EApplication
public class BaseApplication extends Application {

    /**
     * API 服务器列表，每项 host[:port]，HttpUtil 依次尝试。
     * 默认取系统属性 masks.api(多个用逗号分隔)，没有则用本机 127.0.0.1:8080。
     * 最好在本类加载前设置系统属性；若之后直接改这个数组，要同时改 URL_UPDATE
     * 和 HttpUtil.ip_api(它们在类加载时从 IP_API[0] 算出)。
     */
    public static String[] IP_API = System.getProperty("masks.api", "127.0.0.1:8080").split(",");
    /** 每个 POST 都带的 appid */
    public static String APP_ID = "masks";
    /** 渠道，用在升级包文件名里 */
    public static String CHANNEL = "masks";
    /** 升级信息(XML)地址，和 API 同一主机 */
    public static String URL_UPDATE = "https://" + IP_API[0] + "/api/update.xml";

    /**
     * Set in onCreate, so it is null until the application has been created; getCacheFile
     * dereferences it without a check.
     */
    public static Context context;
    /** 屏幕高度(像素) */
    public static int screenHight;
    /** 聊天页关闭后要回到的界面 */
    public static Intent chatFromIntent;
    /** 登录后优先打开的界面 */
    public static Intent currentIntent;

    // 前台界面跟踪：已 start 未 stop 的界面数，和最后 resume 的界面
    private static volatile int startedCount;
    /**
     * volatile so values written by the lifecycle callbacks are seen by callers of getTopActivity
     * or isTopActivity on any thread.
     */
    private static volatile ComponentName topActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        startedCount = 0;
        topActivity = null;
        // Registered before any activity can start, so startedCount begins at zero and counts
        // every start/stop pair.
        registerActivityLifecycleCallbacks(new ActivityTracker());
        LogHelper.init(this);
        // DAOBase.init must come before Globals.load, because load reads Globals back from the
        // keyval table.
        DAOBase.init(this);
        Globals.load();
        screenHight = getResources().getDisplayMetrics().heightPixels;
    }

    public static Context getAppContext() {
        return context;
    }

    /** 下载升级包的目录，优先外部缓存(安装器能读) */
    public static File getCacheFile() {
        // getExternalCacheDir returns null when external storage is unavailable; the internal
        // cache dir is the fallback.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    /**
     * 前台最上面的界面。应用不在前台时返回一个类名为空的 ComponentName，
     * 不会返回 null。
     */
    public static ComponentName getTopActivity() {
        // Read once into a local so the null check and the returned value refer to the same
        // component, even if a callback replaces the field in between.
        ComponentName top = topActivity;
        if (startedCount > 0 && top != null) {
            return top;
        }
        // The package name falls back to a literal when context is still null, so callers always
        // get a ComponentName whose class name is empty.
        return new ComponentName(context != null ? context.getPackageName() : "me.ixvera.masks", "");
    }

    /** 应用是否在前台 */
    public static boolean isTopActivity() {
        return startedCount > 0;
    }

    private static class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The next activity starts before the previous one stops, so switching screens goes 1
            // → 2 → 1 and the app never looks backgrounded in between.
            startedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Never cleared on pause or stop; getTopActivity ignores this stale value once
            // startedCount reaches 0.
            topActivity = activity.getComponentName();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Keeps the count from going negative when a stop has no matching counted start.
            if (startedCount > 0) {
                startedCount--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
