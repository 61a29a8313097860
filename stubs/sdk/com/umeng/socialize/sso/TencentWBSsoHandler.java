// Stand-in for the Umeng social share SDK: single sign-on for Tencent Weibo.
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {
    public TencentWBSsoHandler() {
        super(5651);
    }
}
