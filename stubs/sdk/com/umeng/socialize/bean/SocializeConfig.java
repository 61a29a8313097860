// Stand-in for the Umeng social share SDK: the service's platform settings. It only records
// what it is given; the SSO handlers are kept by their request codes.
package com.umeng.socialize.bean;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SocializeConfig {
    private final EnumSet<SHARE_MEDIA> removed = EnumSet.noneOf(SHARE_MEDIA.class);
    private final Map<Integer, UMSsoHandler> ssoHandlers = new HashMap<Integer, UMSsoHandler>();
    private String qqAppId;
    private String qqTargetUrl;
    private UMWXHandler wxHandler;
    private UMWXHandler circleHandler;

    /**
     * The activity and appKey are ignored here; the Umeng SDK uses them to set up QQ sign-in, but
     * this stub keeps only the app id and the target URL.
     */
    public synchronized void supportQQPlatform(Activity activity, String appId, String appKey, String targetUrl) {
        qqAppId = appId;
        qqTargetUrl = targetUrl;
    }

    public synchronized void removePlatform(SHARE_MEDIA... platforms) {
        for (SHARE_MEDIA p : platforms) {
            removed.add(p);
        }
    }

    public synchronized UMWXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
        wxHandler = new UMWXHandler(appId, contentUrl);
        return wxHandler;
    }

    public synchronized UMWXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
        circleHandler = new UMWXHandler(appId, contentUrl);
        return circleHandler;
    }

    public synchronized void setSsoHandler(UMSsoHandler handler) {
        if (handler != null) {
            ssoHandlers.put(handler.getRequestCode(), handler);
        }
    }

    /** The handler set for this request code, or null. */
    public synchronized UMSsoHandler getSsoHandler(int requestCode) {
        return ssoHandlers.get(requestCode);
    }

    public synchronized Set<SHARE_MEDIA> getRemovedPlatforms() {
        return EnumSet.copyOf(removed);
    }

    public synchronized String getQQAppId() {
        return qqAppId;
    }

    public synchronized String getQQTargetUrl() {
        return qqTargetUrl;
    }
}
