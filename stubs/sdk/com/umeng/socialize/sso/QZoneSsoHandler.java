// Stand-in for the Umeng social share SDK: single sign-on for QZone with the QQ app id and key.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
    private final String appId;

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(5652);
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
