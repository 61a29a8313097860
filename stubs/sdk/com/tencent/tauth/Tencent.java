// Stand-in for the Tencent QQ SDK: QQ sign-in without QQ. login() always succeeds and answers,
// on the main thread, with an access_token (new each time) and an openid that stays the same
// for this app install (kept in SharedPreferences), so signing in again gives the same account.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private static final String PREFS = "tencent_qq_stand_in";
    private static final String KEY_OPENID = "openid";

    private final String appId;
    private String accessToken;
    private String openId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * The scope is ignored here; the real SDK shows it to the user to grant.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            openId = installOpenId(activity);
            accessToken = newId();
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", accessToken);
            response.put("expires_in", "7776000");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (listener != null) {
            // The SDK answers later, after its own sign-in screen; so does this stand-in.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(response);
                }
            });
        }
        return 0;
    }

    /** Ends the session; the install's openid is kept for the next login. */
    public void logout(Context context) {
        accessToken = null;
        openId = null;
    }

    public String getAppId() {
        return appId;
    }

    private static synchronized String installOpenId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_OPENID, null);
        if (id == null) {
            id = newId();
            prefs.edit().putString(KEY_OPENID, id).commit();
        }
        return id;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
