// Stand-in for the Umeng social share SDK: the share platforms the app names.
package com.umeng.socialize.bean;

/**
 * Only three platforms here; the Umeng enum also has others, such as SINA.
 */
public enum SHARE_MEDIA {
    QQ, SMS, EMAIL
}
