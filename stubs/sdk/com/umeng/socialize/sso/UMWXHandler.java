// Stand-in for the Umeng social share SDK: WeChat (and WeChat moments) settings with their titles.
package com.umeng.socialize.sso;

public class UMWXHandler {
    private final String appId;
    private final String contentUrl;
    private String wxTitle;
    private String circleTitle;

    public UMWXHandler(String appId, String contentUrl) {
        this.appId = appId;
        this.contentUrl = contentUrl;
    }

    public void setWXTitle(String title) {
        this.wxTitle = title;
    }

    public void setCircleTitle(String title) {
        this.circleTitle = title;
    }

    public String getWXTitle() {
        return wxTitle;
    }

    public String getCircleTitle() {
        return circleTitle;
    }

    public String getContentUrl() {
        return contentUrl;
    }
}
