// Stand-in for the Umeng social share SDK: a single sign-on handler, found again by its
// request code when the sign-in activity answers. Here the answer is only kept.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
    private final int requestCode;
    private int lastResultCode;

    protected UMSsoHandler(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        lastResultCode = resultCode;
    }

    public int getLastResultCode() {
        return lastResultCode;
    }
}
