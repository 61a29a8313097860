/*
 * Extends the settings model so that its getters compute their values when read. The phone number
 * comes from Globals; when it is missing, a placeholder is shown and a delayed server lookup is
 * scheduled. The version name is read from the package manager. The injected Context must be set
 * before getVersion is called.
 */
package me.ixvera.masks.mvimpl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import me.ixvera.masks.Globals;
import me.ixvera.masks.api.UserAPI;
import me.ixvera.masks.mv.SettingsMV;
import me.ixvera.masks.utils.AppBaseUtil;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean
public class SettingsImpl extends SettingsMV {
    @RootContext
    public Context context;

    @Override
    public String getMobile() {
        // A number that is null, or at most one character long after trimming, counts as missing,
        // so a lookup is scheduled and the placeholder text is returned instead.
        if (Globals.mobile == null || Globals.mobile.trim().length() <= 1) {
            reGetNumber();
            mobile= "正在获取您的手机号...";
        }else{
            mobile=Globals.mobile;
        }
        return super.getMobile();
    }


    @UiThread
    @Override
    public void setMobile(String val) {
        super.setMobile(val);
    }

    /**
     * Runs on a background thread two seconds after it is called. It asks the server using the SIM
     * IMSI, then clears the field through the setter, which runs on the UI thread.
     */
    @Background(delay = 2000)
    public void reGetNumber() {
        Log.i("", "未获取到手机号，从服务器中查询");
        UserAPI.checkServerRecMobile(AppBaseUtil.getSimIMSI());
        setMobile(null);
    }

    @Override
    public String getVersion() {
        PackageManager manager;
        PackageInfo info = null;
        try {
            manager = context.getPackageManager();
            info = manager.getPackageInfo(context.getPackageName(), 0);
            this.version= info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package name is not found, the version field keeps its earlier value, which
            // may still be null.
            e.printStackTrace();
        }
        return super.getVersion();
    }


}
