/*
 * Tests of b's own-topics screen, of the topic-tip list, and of the tips, notifications and list
 * changes that pushes and the service's reveal check produce. Data is made through the HTTP API as
 * a or b and synced with TopicAPI and ReplyAPI. It is then read back through MsgDAO and TopicDAO
 * by session ids of the form -N:topicId, which the tests build directly. Tests that connect XMPP
 * or start TopicService disconnect and destroy in finally blocks, so a failed assert leaves no
 * live session or check thread behind.
 */
package me.ixvera.masks.friends.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.api.*;
import me.ixvera.masks.daos.*;
import me.ixvera.masks.data.*;
import me.ixvera.masks.service.*;
import me.ixvera.masks.utils.ormlite.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import stubs.Servers;

/** My topics, topic messages (tips) and what pushes and the reveal check make of them. */
public class TopicMessagesTest extends TopicTest {

    @Test
    public void myTopicsPageWithPullAndLoadMore() throws Exception { // J47
        twoUsers();
        // Globals.token is b's, so these 21 topics are b's, one more than the 20 of a first page.
        for (int i = 0; i < 21; i++) topic(Globals.token, "我的" + i + "-" + b, 0);
        ActivityController<MyTopicListActivity_> c = Robolectric.buildActivity(MyTopicListActivity_.class).setup();
        MyTopicListActivity m = c.get();
        assertEquals("我的发布", text(m.getWindow().getDecorView(), R.id.title));
        assertFalse(m.my_pop_ly.isShown() || m.create_topic_btn.isShown());
        await(() -> m.adapter.getCount() == 20);
        ((ViewGroup) m.topic_list.getAdapter().getView(21, null, null)).getChildAt(0).performClick(); // load more
        // The load-more page holds only the oldest topic, placed last.
        await(() -> m.adapter.getCount() == 21 && m.adapter.topics.get(20).descripte.equals("我的0-" + b));
        long id = topic(Globals.token, "最新" + b, 0);
        pull(m.topic_list, 200);
        // A pull puts the newest topic first, making 22.
        await(() -> m.adapter.getCount() == 22 && m.adapter.topics.get(0).sysId == id);
        m.topic_list.performItemClick(m.adapter.getView(0, null, null), 1, 0);
        Intent i = next(m, TopicCommentActivity_.class);
        assertEquals(id, i.getLongExtra("topicSysId", 0));
        assertEquals(1, i.getIntExtra("fromMyTopic", 0));
        m.btn_back_bg.performClick();
        next(m, TopicListActivity_.class);
        c.destroy();
    }

    static String name(ListView l, int i) {
        return text(l.getAdapter().getView(i, null, l), R.id.msgName);
    }

    @Test
    public void topicMessagesOpenDropAndDelete() throws Exception { // J48
        twoUsers();
        long x = topic(Globals.token, "我发的话题" + b, 0);
        long y = topicOfA("别人的话题" + a, 0);
        // Both topics have to be in the local table before replies arrive, so their tips can carry
        // the topic text.
        TopicAPI.syncTopic(false);
        await(() -> TopicDAO.getBySysId(y) != null && TopicDAO.getBySysId(x) != null);
        Reply r = new Reply();
        r.topicId = y;
        r.msg = "我也说一句";
        ReplyAPI.createReply(r);
        // replyTo 0 sends level 0; a non-zero replyTo, as in the later reply to b, sends level 2.
        replyOfA(x, "不错", 0);
        ReplyAPI.syncReply(true); // as a pushed reply does
        // Reply tips are stored under session -1: plus the topic id.
        await(() -> MsgDAO.findBySessionId("-1:" + x) != null);
        replyOfA(y, "回你", b);
        ReplyAPI.syncReply(true);
        await(() -> MsgDAO.findBySessionId("-1:" + y) != null);
        // Deleted on the server after its tip was stored, so the tip outlives the topic locally.
        asA("topic/delete.json", "id=" + y);
        ActivityController<TopicMsgActivity_> c = Robolectric.buildActivity(TopicMsgActivity_.class).setup();
        TopicMsgActivity m = c.get();
        ListView l = m.secret_letter_list;
        // The reply on y came later, so its tip is listed first.
        assertEquals("”别人的话题 ...”有人回复了你的评论", name(l, 0));
        assertEquals("”我发的话题 ...”有新评论", name(l, 1));
        await(() -> TopicDAO.getBySysId(y) == null); // showing the row asked the server about its topic
        // Opening the tip of a deleted topic toasts and removes that tip, leaving one row.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        assertEquals("亲，此话题已删 ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, l.getCount());
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        assertEquals(1, next(m, TopicCommentActivity_.class).getIntExtra("fromSecretLetter", 0));
        // The listener is called directly with a null view, so it has to work from the position
        // alone.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.delete);
        await(() -> l.getCount() == 0);
        tap(m.getWindow().getDecorView(), R.id.btn_back_bg);
        next(m, TopicListActivity_.class);
        c.destroy();
    }

    @Test
    public void replyTipPassesOverAReplyOnATopicNotHere() throws Exception { // J48: the newest reply is on a topic not yet synced
        twoUsers();
        long x = topic(Globals.token, "有了的" + b, 0);
        TopicAPI.syncTopic(false);
        await(() -> TopicDAO.getBySysId(x) != null);
        long y = topic(Globals.token, "还没有的" + b, 0);
        replyOfA(x, "顶", 0);
        // Only x is in the local table; y's reply, the newest, is the one the sync has to pass
        // over.
        replyOfA(y, "也顶", 0);
        long before = Globals.lastDownReplyTime;
        ReplyAPI.syncReply(true);
        await(() -> MsgDAO.findBySessionId("-1:" + x) != null);
        // The sync time still moves forward, so the sync does not stop at the reply it cannot
        // place.
        assertTrue(Globals.lastDownReplyTime > before);
    }

    static boolean listed(TopicListActivity l, long id) {
        return l.adapter.topics.stream().anyMatch(t -> t.sysId == id);
    }

    @Test
    public void pushedTopicNewsReachTheScreens() throws Exception { // J88
        twoUsers();
        long mine = topic(Globals.token, "我的话题" + b, 0);
        long gone = topicOfA("要删的" + a, 0);
        ActivityController<TopicListActivity_> c = Robolectric.buildActivity(TopicListActivity_.class).setup();
        TopicListActivity l = c.get();
        await(() -> listed(l, gone) && listed(l, mine));
        connect();
        try {
            // Each push below may start a topic sync, so the rate limit is cleared before each
            // one.
            freeTopicSync();
            long made = topicOfA("刚发的" + a, 0); // 102: a contact made a topic
            await(() -> MsgDAO.findBySessionId("-2:" + made) != null);
            assertEquals("(蒙面人)创建了话题：", MsgDAO.findBySessionId("-2:" + made).name);
            assertEquals(1, TopicDAO.findNewTopicCount());
            freeTopicSync();
            replyOfA(mine, "顶", 0); // 101: a reply
            await(() -> "1".equals(text(l.new_notice, R.id.new_notice)));
            freeTopicSync();
            asA("topic/upTopic.json", "id=" + mine); // 105: a like
            await(() -> TopicDAO.getBySysId(mine).upCount == 1);
            // Two tips stored by hand: the second's session also ends in the deleted id, e.g. 57
            // gives -3:57 and -3:157, so only an exact session match removes the right one.
            for (String tip : new String[] {"-3:" + gone, "-3:1" + gone}) {
                Msg m = new Msg();
                m.sessionId = tip;
                DAOBase.create(m);
            }
            asA("topic/delete.json", "id=" + gone); // 104: a delete
            await(() -> !listed(l, gone));
            freeTopicSync();
            TopicAPI.syncTopic(false); // the next sync drops the topic and its tips
            await(() -> TopicDAO.getBySysId(gone) == null && MsgDAO.findBySessionId("-3:" + gone) == null);
            assertNotNull(MsgDAO.findBySessionId("-3:1" + gone)); // another topic's tip stays (C4)
        } finally {
            disconnect();
            c.destroy();
        }
    }

    @Test
    public void revealCheckTipsNotifiesAndReconnects() throws Exception { // J84
        twoUsers();
        long id = topicOfA("秘密" + a, 1);
        // Moved on by exactly its 24-hour time, so its reveal is due.
        Servers.api.elapse(id, 24 * 3600_000L); // its 24 hours are up
        TopicAPI.syncTopic(false);
        await(() -> TopicDAO.getBySysId(id) != null);
        // Creating the service starts its reveal-check thread, which writes the tip and posts the
        // notification.
        ServiceController<TopicService_> s = Robolectric.buildService(TopicService_.class).create();
        try {
            await(() -> MsgDAO.findBySessionId("-3:" + id) != null);
            assertEquals("此话题解密了！赶紧去围观", MsgDAO.findBySessionId("-3:" + id).msg);
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            await(() -> shadowOf(nm).getAllNotifications().stream()
                    .anyMatch(n -> ("”秘密" + a + "“").equals(n.extras.getString(Notification.EXTRA_TITLE))));
            await(() -> XMPP.connectFlag);

            // stopped, its checks end; started again, a revealed topic stored without text gets its tip too
            Field f = TopicService.class.getDeclaredField("mTopicExpiredCheckThread");
            f.setAccessible(true);
            Thread checks = (Thread) f.get(s.get());
            s.destroy();
            checks.join(15000);
            assertFalse(checks.isAlive());
            Topic bare = new Topic();
            // Stored only locally, with an id offset from the server topic's, no text and an end
            // time already passed.
            bare.sysId = id + 1000;
            bare.topicType = 1;
            bare.creator = b;
            bare.creatTime = System.currentTimeMillis();
            bare.endTime = bare.creatTime - 1000;
            DAOBase.create(bare);
            s = Robolectric.buildService(TopicService_.class).create();
            await(() -> MsgDAO.findBySessionId("-3:" + bare.sysId) != null);
            // With no text, the tip's name is just the two quote marks.
            assertEquals("”“", MsgDAO.findBySessionId("-3:" + bare.sysId).name);
        } finally {
            // s now refers to the second service; the first was destroyed above.
            s.destroy();
            disconnect();
        }
    }
}
