// Stand-in for the Umeng social share SDK: share content for Renren.
package com.umeng.socialize.media;

public class RenrenShareContent extends BaseShareContent {
}
