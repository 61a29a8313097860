/*
 * Robolectric tests that press the share controls in several activities. They then read what the
 * app handed to the Umeng social service: the text, the platform, the share count, and the image's
 * title, target URL and resource. Links built from UMShare.getShareURL are resolved through the
 * manifest and opened in ShareCallbackActivity, which finishes at once and starts either the
 * topic's comment page or the main tabs. SSO tests deliver activity results under handler request
 * codes and check that the handlers registered on the service receive them.
 */
package me.ixvera.masks.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import me.ixvera.masks.AppTest;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.GuideInviteActivity_;
import me.ixvera.masks.activity.ShareCallbackActivity_;
import me.ixvera.masks.activity.TabsMainActivity_;
import me.ixvera.masks.charm.CharmActivity_;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.friends.activity.TopicCommentActivity_;
import me.ixvera.masks.friends.activity.TopicListActivity_;
import me.ixvera.masks.friends.view.TopicView;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The share jobs: a topic, the invite, my charm (J75-J77), the shared link (J78), SSO (J79). */
public class ShareTest extends AppTest {

    /**
     * Used as the topic's sysId, as the link's name value and as the feed row's view tag.
     */
    static final long TOPIC_ID = 13970001001L;
    /**
     * Expected image title for topic and charm shares; invite shares use another title.
     */
    static final String SHARE_TITLE = "『面具』 没有伪装的世界";

    static UMSocialService service() {
        // Fetched anew for each read, so values come from whatever the app last set on the service
        // for this descriptor.
        return UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
    }

    static UMImage sharedImage() {
        // Assumes the app shared a UMImage; any other media would fail the cast.
        return (UMImage) service().getShareMedia();
    }

    /** A topic row in the app's own table (the topic endpoints are not this area's). */
    static void localTopic(long creator, String text) {
        // createOrUpdate keeps one row per TOPIC_ID, so a second call with other text replaces the
        // first.
        Topic t = new Topic();
        t.sysId = TOPIC_ID;
        t.creator = creator;
        t.descripte = text;
        t.nickname = "小丸子";
        t.background = "#336699";
        t.isVisit = 1;
        t.creatTime = t.lastModifyTime = System.currentTimeMillis();
        DAOBase.createOrUpdate(t);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent link(String query) {
        // Sent as ACTION_VIEW with the browsable category, as a browser would send it. For
        // example, the query "?name=13970001001" is appended straight onto the share URL.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(UMShare.getShareURL() + query))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    static Intent openedBy(Intent link) {
        // Only create() runs. The activity must already be finishing after onCreate, and the
        // intent it started is returned before the controller is destroyed.
        ActivityController<ShareCallbackActivity_> c =
                Robolectric.buildActivity(ShareCallbackActivity_.class, link).create();
        assertTrue(c.get().isFinishing());
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        c.destroy();
        return next;
    }

    @Test
    public void j75_shareTopicFromFeed() {
        localTopic(5, "今天的天空很蓝");
        ActivityController<TopicListActivity_> c = Robolectric.buildActivity(TopicListActivity_.class).setup();
        idle();
        TopicView row = (TopicView) c.get().topic_list.findViewWithTag(TOPIC_ID);
        // The row's more button opens a dialog whose to_top button triggers the share.
        row.findViewById(R.id.more).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        int shares = service().getShareCount();
        d.findViewById(R.id.to_top).performClick();
        // Exactly one share is recorded per press.
        assertEquals(shares + 1, service().getShareCount());
        assertFalse(d.isShowing());
        assertEquals("今天的天空很蓝", service().getShareContent());
        assertEquals(SHARE_TITLE, sharedImage().getTitle());
        // The topic link appends "?name=" and the topic id, for example "?name=13970001001".
        assertEquals(UMShare.getShareURL() + "?name=" + TOPIC_ID, sharedImage().getTargetUrl());
        c.destroy();
    }

    @Test
    public void j76_inviteShareFromContactsTabHeader() {
        ActivityController<TabsMainActivity_> c = Robolectric.buildActivity(TabsMainActivity_.class).setup();
        // Switches to the third tab, the contacts page, before searching the pager.
        c.get().findViewById(R.id.tab_text3).performClick();
        idle();
        // the contacts page is the embedded activity's own window inside the pager
        ViewGroup pager = (ViewGroup) c.get().findViewById(R.id.viewpage);
        View invite = null;
        // Walks the pager's children until one holds the invite layout.
        for (int i = 0; invite == null; i++) {
            invite = pager.getChildAt(i).findViewById(R.id.invite_linearLayout);
        }
        invite.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.change_name).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals("卸下面具，做真实的自己。", service().getShareContent());
        assertEquals("来吧，这个世界没有伪装", sharedImage().getTitle());
        assertEquals(UMShare.getShareURL(), sharedImage().getTargetUrl());
        // the embedded contacts page hangs the share on the tabs, so the QZone login answers there
        UMSsoHandler qZone = service().getConfig().getSsoHandler(5652);
        // The result is delivered to the tabs activity, not to the embedded page.
        shadowOf(c.get()).callOnActivityResult(5652, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, qZone.getLastResultCode());
        c.destroy();
    }

    @Test
    public void j76_guidePageInviteGoesToQQ() {
        ActivityController<GuideInviteActivity_> c = Robolectric.buildActivity(GuideInviteActivity_.class).setup();
        // The guide's QQ button picks the QQ platform itself and shares the logo drawable.
        c.get().findViewById(R.id.qq_invite).performClick();
        assertEquals(SHARE_MEDIA.QQ, service().getSharePlatform());
        assertEquals("卸下面具，做真实的自己。", service().getShareContent());
        assertEquals(UMShare.getShareURL(), sharedImage().getTargetUrl());
        assertEquals(R.drawable.logo, sharedImage().getResId());
        c.destroy();
    }

    @Test
    public void j77_shareMyCharmFromRanking() throws Exception {
        long me = signIn("13970000001", "pw123456");
        ActivityController<CharmActivity_> c = Robolectric.buildActivity(CharmActivity_.class).setup();
        c.get().findViewById(R.id.layout_share).performClick();
        assertEquals("我的魅力集结号！", service().getShareContent());
        assertEquals(SHARE_TITLE, sharedImage().getTitle());
        // The charm link adds type=1 before the name, which is my user id from signIn.
        assertEquals(UMShare.getShareURL() + "?type=1&name=" + me, sharedImage().getTargetUrl());
        c.destroy();
    }

    @Test
    public void j78_sharedLinkOpensItsTopic() {
        localTopic(5, "链接里的话题");
        Intent link = link("?name=" + TOPIC_ID);
        // the manifest's filter takes the link the share builds
        assertEquals(ShareCallbackActivity_.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Intent next = openedBy(link);
        assertEquals(TopicCommentActivity_.class.getName(), next.getComponent().getClassName());
        // The topic id reaches the comment page as the topicSysId long extra.
        assertEquals(TOPIC_ID, next.getLongExtra("topicSysId", 0));
    }

    @Test
    public void j78_unknownTopicOrNoNameOpensMainTabs() {
        // No topic row exists yet, so a known-looking id still falls back to the tabs.
        assertEquals(TabsMainActivity_.class.getName(), openedBy(link("?name=" + TOPIC_ID)).getComponent().getClassName());
        // An empty query and an empty name value also fall back to the tabs.
        assertEquals(TabsMainActivity_.class.getName(), openedBy(link("")).getComponent().getClassName());
        assertEquals(TabsMainActivity_.class.getName(), openedBy(link("?name=")).getComponent().getClassName());
        localTopic(5, "从附加参数打开");
        // With no link data, a string "name" extra is read as the topic id instead.
        Intent byExtra = new Intent().putExtra("name", String.valueOf(TOPIC_ID));
        assertEquals(TopicCommentActivity_.class.getName(), openedBy(byExtra).getComponent().getClassName());
    }

    @Test
    public void j79_ssoResultReachesHandlerAfterSecretaryTopicShareInDetail() {
        localTopic(1, "小秘书的话题");
        Intent open = new Intent().putExtra("topicSysId", TOPIC_ID);
        // The comment page finds its topic through the topicSysId extra.
        ActivityController<TopicCommentActivity_> c = Robolectric.buildActivity(TopicCommentActivity_.class, open).setup();
        idle();
        // The ask button shares the topic, with the same link form as a share from the feed.
        c.get().findViewById(R.id.ask).performClick();
        assertEquals("小秘书的话题", service().getShareContent());
        assertEquals(UMShare.getShareURL() + "?name=" + TOPIC_ID, sharedImage().getTargetUrl());
        // The handler is fetched before the result so the assert checks the same object the result
        // was delivered to.
        UMSsoHandler sina = service().getConfig().getSsoHandler(5650);
        shadowOf(c.get()).callOnActivityResult(5650, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, sina.getLastResultCode());
        // a request code no handler owns is let through
        shadowOf(c.get()).callOnActivityResult(4242, Activity.RESULT_OK, new Intent());
        c.destroy();
    }
}
