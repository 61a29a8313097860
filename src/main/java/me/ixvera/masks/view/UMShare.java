/*
 * Builds a configured social-share service from the Umeng SDK for one of three cases: a topic, a
 * generic invitation, or the type 1 share that carries the current user's id. getController
 * derives url, title and content from the topic, type and bitmap fields set by
 * getController(Topic, Bitmap) or getMLController. It attaches one image, the bitmap or the app
 * logo, linked to that url, and registers per-platform content and login handlers on the returned
 * service. open shows the share panel through mController, which callers must assign from a
 * returned controller before calling it. The fields keep their values between calls, so a topic or
 * type set earlier still steers later builds.
 */
package me.ixvera.masks.view;

import android.app.Activity;
import android.graphics.Bitmap;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.DoubanShareContent;
import com.umeng.socialize.media.RenrenShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.utils.HttpUtil;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class UMShare {
    @RootContext
    public Activity activity;
    public Topic topic;
    public int type;
    public String url;
    public String title;
    public String content;
    public Bitmap bitmap;
    /**
     * Read only by open; no method in this class assigns it.
     */
    public UMSocialService mController;

    public void open() {
        mController.openShare(activity, false);
    }

    public UMSocialService getController(Topic topic, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.topic = topic;
        return getController();
    }

    public UMSocialService getMLController(int type, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.type = type;
        return getController();
    }

    /**
     * Builds an image linked to the plain share URL with the fixed title, without any topic or
     * type parameters.
     */
    public static UMImage getUMImage(Bitmap image, Activity activity) {
        UMImage ui = null;
        if (image == null) {
            ui = new UMImage(activity, R.drawable.logo);
        } else {
            ui = new UMImage(activity, image);
        }
        ui.setTargetUrl(getShareURL());
        ui.setTitle("『面具』 没有伪装的世界");
        return ui;
    }

    public UMSocialService getController() {
        UMSocialService mc =
                UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
        // SMS and email are removed from the share panel on this service's config.
        mc.getConfig().removePlatform(SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL); // 删除平台

        url = getShareURL();
        // Type 1 takes priority over topic: when both are set, the type 1 title, content and
        // parameters are used.
        if (type != 1) {
            if (topic == null) { // 泛分享(邀请)
                title = "来吧，这个世界没有伪装";
                content = "卸下面具，做真实的自己。";
            } else {
                // The topic id is added as the name parameter, joined with "?" when the url has no
                // query yet and with "&" otherwise. With sysId 5, a url without a query ends in
                // "?name=5", and one with a query ends in "&name=5".
                String param = "name=" + topic.sysId;
                if (url.indexOf("?") < 0)
                    url = url + "?" + param;
                else
                    url = url + "&" + param;
                title = "『面具』 没有伪装的世界";
                content = topic.descripte;
            }
        } else { // 分享魅力集结号
            title = "『面具』 没有伪装的世界";
            content = "我的魅力集结号！";
            // The current user id is added as name, together with type=1, using the same "?" or
            // "&" rule.
            String param = "type=1&name=" + Globals.userId;
            if (url.indexOf("?") < 0)
                url = url + "?" + param;
            else
                url = url + "&" + param;
        }

        UMImage ui = null;
        if (bitmap == null) {
            ui = new UMImage(activity, R.drawable.logo);
        } else {
            ui = new UMImage(activity, bitmap);
        }
        ui.setTargetUrl(url);
        ui.setTitle(title);
        mc.setShareMedia(ui);

        // 参数1为当前Activity，参数2为开发者在QQ互联申请的APP ID，参数3为开发者在QQ互联申请的APP kEY.
        mc.getConfig().supportQQPlatform(activity, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY", url);

        // The default text is just the content, while each per-platform content below appends the
        // url straight after the text with no separator.
        mc.setShareContent(content);

        TencentWbShareContent tencent = new TencentWbShareContent();
        tencent.setShareContent(content + url);
        tencent.setShareImage(ui);
        mc.setShareMedia(tencent);

        SinaShareContent sinaContent = new SinaShareContent();
        sinaContent.setShareContent(content + url);
        sinaContent.setShareImage(ui);
        mc.setShareMedia(sinaContent);

        RenrenShareContent renrenContent = new RenrenShareContent();
        renrenContent.setShareContent(content + url);
        renrenContent.setShareImage(ui);
        mc.setShareMedia(renrenContent);

        // This platform's content gets the text and url but no image.
        DoubanShareContent douBanContent = new DoubanShareContent();
        douBanContent.setShareContent(content + url);
        mc.setShareMedia(douBanContent);

        // 支持微信平台
        UMWXHandler wxHandler =
                mc.getConfig().supportWXPlatform(activity, "YOUR_WX_APP_ID", url);
        wxHandler.setWXTitle(title); // 设置分享标题
        // 支持微信朋友圈
        UMWXHandler circleHandler =
                mc.getConfig().supportWXCirclePlatform(activity, "YOUR_WX_APP_ID", url);
        circleHandler.setCircleTitle(title);

        // Single sign-on handlers for three of the platforms are registered on the same config
        // before the service is returned.
        UMSsoHandler sina = new SinaSsoHandler();
        mc.getConfig().setSsoHandler(sina);

        UMSsoHandler qZone = new QZoneSsoHandler(activity, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        mc.getConfig().setSsoHandler(qZone);

        UMSsoHandler tencentSso = new TencentWBSsoHandler();
        mc.getConfig().setSsoHandler(tencentSso);
        return mc;
    }

    /**
     * The share URL is the app's API base joined to a fixed path. getController appends its query
     * parameters to this value.
     */
    public static String getShareURL() {
        return HttpUtil.getApiURL("maskshare/softfile.3g.qq.com/wxshare.jspx");
    }
}
