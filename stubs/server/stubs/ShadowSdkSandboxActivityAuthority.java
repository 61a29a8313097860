/*
 * Host stand-in for Robolectric (SDK 35): LocalActivityManager, which the main tabs use to embed
 * the contacts screen, asks SdkSandboxActivityAuthority whether an intent is an SDK-sandbox
 * activity; under Robolectric that call has no system context. No intent of this app is one.
 */
package stubs;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
