// Stand-in for the Tencent QQ SDK: the answer of a QQ sign-in.
package com.tencent.tauth;

public interface IUiListener {
    /** response is an org.json.JSONObject holding access_token and openid. */
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
