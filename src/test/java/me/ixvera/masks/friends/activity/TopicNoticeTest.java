/*
 * Tests that topic pushes received while no topic screen is in front become notifications, and
 * that tapping one opens the topic. notice waits for the notification whose id is the hashCode of
 * the session id. opens checks that the notification's content intent targets the comment screen
 * for that topic with FLAG_ACTIVITY_NEW_TASK.
 */
package me.ixvera.masks.friends.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import me.ixvera.masks.Globals;
import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.daos.MsgDAO;
import me.ixvera.masks.daos.TopicDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;


/** Topic pushes while no screen is open: the notification and the screen it opens. */
public class TopicNoticeTest extends TopicTest {
    static ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Notification notice(String key) throws Exception {
        // Notifications are posted with the hashCode of the tip's session id, such as -1: plus the
        // topic id, as their id.
        await(() -> notices().getNotification(key.hashCode()) != null);
        return notices().getNotification(key.hashCode());
    }

    static Intent opens(Notification n, long topic) {
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TopicCommentActivity_.class.getName(), i.getComponent().getClassName());
        assertEquals(topic, i.getLongExtra("topicSysId", 0));
        // An activity started from outside an activity needs this flag.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return i;
    }

    @Test
    public void aReplyInTheBackgroundNotifiesAndOpensTheTopic() throws Exception { // J81
        // A number range of its own, so these phone numbers differ from those of the default
        // twoUsers range.
        twoUsers("1391500");
        long mine = topic(Globals.token, "今晚吃什么" + b, 0);
        TopicAPI.syncTopic(false);
        await(() -> TopicDAO.getBySysId(mine) != null);
        connect();
        ActivityController<TopicCommentActivity_> c = null;
        try {
            freeTopicSync();
            replyOfA(mine, "火锅", 0); // pushed to me as msgType 101
            Notification n = notice("-1:" + mine);
            assertEquals("”今晚吃什么 ...”有新评论", n.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(n.extras.getString(Notification.EXTRA_TEXT).endsWith(":火锅"));
            // Builds the comment screen from the intent the notification would start.
            c = Robolectric.buildActivity(TopicCommentActivity_.class, opens(n, mine)).setup();
            TopicCommentActivity t = c.get();
            await(() -> t.comment_list.topicView != null);
            assertEquals("今晚吃什么" + b, t.comment_list.topicView.topic_descripte.getText().toString());
            // Opening the topic cancels its notification.
            await(() -> notices().getNotification(("-1:" + mine).hashCode()) == null);
        } finally {
            disconnect();
            if (c != null) c.destroy();
        }
    }

    @Test
    public void aFriendsNewTopicInTheBackgroundNotifies() throws Exception { // J82
        twoUsers("1391500");
        connect();
        long synced = Globals.lastDownTopicTime;
        freeTopicSync();
        ActivityController<TopicListActivity_> c = Robolectric.buildActivity(TopicListActivity_.class).setup();
        try {
            // Waits until the screen's first sync has stored a new time; the next line then clears
            // the rate limit that sync set.
            await(() -> Globals.lastDownTopicTime != synced); // the screen's own sync is done
            freeTopicSync();
            long seen = topicOfA("看到了" + a, 0); // with a screen in front: the tip, no notice
            await(() -> MsgDAO.findBySessionId("-2:" + seen) != null);
            // With the feed resumed, the push only stores the tip.
            assertNull(notices().getNotification(("-2:" + seen).hashCode()));
            // Paused and stopped, the feed is no longer in front, so the next push notifies.
            c.pause().stop(); // the user leaves the app
            freeTopicSync();
            long made = topicOfA("周末爬山" + a, 0); // pushed to me as msgType 102
            Notification n = notice("-2:" + made);
            assertEquals("(蒙面人)创建了话题：", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("周末爬山" + a, n.extras.getString(Notification.EXTRA_TEXT));
            opens(n, made);
        } finally {
            disconnect();
            c.destroy();
        }
    }
}
