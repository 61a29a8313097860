// Stand-in for the Umeng social share SDK: the share service. No network: a share is
// recorded here and reported to the listener as finished.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;

public class UMSocialService {
    private final SocializeConfig config = new SocializeConfig();
    private final SocializeEntity entity;
    private String content;
    private UMediaObject media;
    // What the last share sent; read by tests.
    private String sharedContent;
    private UMediaObject sharedMedia;
    private SHARE_MEDIA sharedPlatform;
    private int shareCount;

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareContent(String content) {
        this.content = content;
    }

    public void setShareImage(UMImage image) {
        this.media = image;
    }

    /**
     * A UMImage becomes the common media. Per-platform contents (Sina, Renren...) only matter
     * when sharing to that platform, which this stand-in never does, so they are not kept.
     */
    public void setShareMedia(UMediaObject media) {
        if (media instanceof UMImage) {
            this.media = media;
        }
    }

    /** Opens the share panel; here the share is taken as done at once. */
    public void openShare(Activity activity, boolean forceLogin) {
        record(null);
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        record(platform);
        if (listener != null) {
            // eCode is always 200 here. The Umeng SDK passes the share's real outcome, so a failed
            // or cancelled share gets another code.
            listener.onComplete(platform, 200, entity);
        }
    }

    private synchronized void record(SHARE_MEDIA platform) {
        sharedContent = content;
        sharedMedia = media;
        sharedPlatform = platform;
        shareCount++;
    }

    /** The text of the last share, null before any share. */
    public synchronized String getShareContent() {
        return sharedContent;
    }

    /** The media (usually a UMImage) of the last share, null before any share. */
    public synchronized UMediaObject getShareMedia() {
        return sharedMedia;
    }

    /** The platform of the last postShare; null after openShare (the panel chooses). */
    public synchronized SHARE_MEDIA getSharePlatform() {
        return sharedPlatform;
    }

    public synchronized int getShareCount() {
        return shareCount;
    }
}
