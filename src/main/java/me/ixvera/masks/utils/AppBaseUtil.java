/*
 * Static helpers that read device and package information through the application-wide context and
 * fire a few system intents. getDeviceId and installShortCut share one private preferences file,
 * where they keep the stored id and a flag that the shortcut was already requested. The telephony
 * getters turn any exception into null. The top-activity checks compare against whatever
 * BaseApplication.getTopActivity reports.
 */
package me.ixvera.masks.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.SplashActivity_;

/**
 * 设备、SIM、版本、安装和前台界面相关的工具方法。
 */
public class AppBaseUtil {
    private static final String PREFS = "app_base";
    /**
     * Memory cache of the stored id, read and written only under the class lock held by
     * getDeviceId.
     */
    private static String deviceId;

    /** 设备 id：第一次生成后保存，之后每次启动都一样 */
    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            SharedPreferences sp = BaseApplication.context.getSharedPreferences(PREFS,
                    Context.MODE_PRIVATE);
            // A stored id takes precedence, so later changes to the system value do not change the
            // result.
            String id = sp.getString("deviceId", null);
            if (id == null) {
                id = Settings.Secure.getString(BaseApplication.context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Falls back to a random UUID with its dashes removed, 32 hex characters, when the
                // system id is null or blank.
                if (id == null || id.trim().length() < 1) {
                    id = UUID.randomUUID().toString().replace("-", "");
                }
                // commit writes synchronously, so the id is on disk before it is returned.
                sp.edit().putString("deviceId", id).commit();
            }
            deviceId = id;
        }
        return deviceId;
    }

    /** 本机号码，读不到为 null */
    public static String getMobile() {
        try {
            // Any exception, such as a missing permission, yields null; a successful call can also
            // return null.
            return telephony().getLine1Number();
        } catch (Exception e) {
            return null;
        }
    }

    /** SIM 卡 IMSI，没有 SIM 或没权限为 null */
    public static String getSimIMSI() {
        try {
            return telephony().getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) BaseApplication.context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** 当前版本名 versionName */
    public static String getVersion() {
        try {
            Context ctx = BaseApplication.context;
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // Returns an empty string rather than null when the name is unset or the lookup fails.
            return v != null ? v : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** 调系统安装器安装 APK */
    public static void installApk(File apk, Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK lets callers start the installer from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** 创建桌面快捷方式，只创建一次 */
    public static void installShortCut(Context ctx, int iconRes) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The flag is set right after sending, whether or not the launcher acted on it, so the
        // request goes out at most once until app data is cleared.
        if (sp.getBoolean("shortcut", false)) {
            return;
        }
        Intent launch = new Intent(ctx, SplashActivity_.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, ctx.getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(ctx, iconRes));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        // duplicate=false asks the launcher not to add a second icon for the same intent.
        shortcut.putExtra("duplicate", false);
        ctx.sendBroadcast(shortcut);
        sp.edit().putBoolean("shortcut", true).commit();
    }

    /** 前台最上面的是不是这个界面(应用在后台时为 false) */
    public static boolean isTopActivty(Class<?> activityClass) {
        // Exact match on the fully qualified class name, e.g.
        // me.ixvera.masks.activity.SplashActivity_.
        return BaseApplication.getTopActivity().getClassName().equals(activityClass.getName());
    }

    /** 前台最上面的界面类名是否包含 namePart */
    public static boolean isTopActivty(String namePart) {
        // Substring match, so "Chat" matches any top class whose name contains Chat.
        return BaseApplication.getTopActivity().getClassName().contains(namePart);
    }
}
