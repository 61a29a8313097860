/*
 * Checks the notices the app posts while no screen is open, for letters from a peer, for a
 * revealed topic found by TopicService and for stored topic tips. Each notice is looked up by the
 * hashCode of its key, which is a session id, a type:topic string or a fixed summary name. Every
 * test checks the title, the text and the screen that the notice's saved intent opens. The letter
 * peer and the app's connection are closed after each test.
 */
package me.ixvera.masks.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;

import java.lang.reflect.Field;

import me.ixvera.masks.AppTest;
import me.ixvera.masks.Globals;
import me.ixvera.masks.LetterPeer;
import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.activity.TabsMainActivity_;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.friends.activity.TopicCommentActivity_;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationUtilTest extends AppTest {
    /**
     * The second user in the letters test; it is null in the other tests, hence the null check in
     * close.
     */
    LetterPeer b;

    @After
    public void close() throws Exception {
        if (b != null) b.close();
        LetterPeer.disconnectApp();
    }

    /**
     * Shadow of the application's notification manager, from which posted notices are read back by
     * id.
     */
    static ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Letter notices are posted asynchronously, so this waits until a notice with the key's hash
     * id exists and then returns it.
     */
    static Notification notice(String key) throws Exception {
        LetterPeer.waitFor(() -> notices().getNotification(key.hashCode()) != null);
        return notices().getNotification(key.hashCode());
    }

    static String title(Notification n) {
        return shadowOf(n).getContentTitle().toString();
    }

    static String text(Notification n) {
        return shadowOf(n).getContentText().toString();
    }

    /**
     * Asserts that the notice's content intent targets the given screen, and returns the intent so
     * callers can check its extras.
     */
    static Intent opens(Notification n, Class<?> screen) {
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Stores a topic tip for the signed-in user; its session id "type:topic" is also the notice
     * key, and updateTime decides which tip is newest.
     */
    static void tip(int type, long topic, long time) {
        Msg m = new Msg();
        m.type = type;
        m.sessionId = type + ":" + topic;
        m.name = "(小明)创建了话题：";
        m.msg = "话题" + topic;
        m.num = 1;
        m.updateTime = time;
        m.orwerId = Globals.userId;
        DAOBase.create(m);
    }

    @Test
    public void lettersInTheBackgroundNotify() throws Exception {
        long me = signIn("13910000301", "pw0301");
        b = new LetterPeer("13910000302");
        LetterPeer.connectApp();
        // no screen is open: the app is in the background
        String s1 = b.id + ";橙色的鹿;g1", s2 = b.id + ";灰色的狼;g2";
        b.send(me, 0, s1, "晚上好");
        Notification n = notice(s1);
        assertEquals("您的朋友发来1条消息", title(n));
        assertEquals("晚上好", text(n));
        Intent chat = opens(n, ChatActivity_.class);
        assertEquals(s1, chat.getStringExtra("sessionId"));
        assertEquals(b.id, chat.getLongExtra("userId", 0));
        // A second session turns the per-session notice into one summary under the app key that
        // counts friends and messages, and the first notice is then removed.
        b.send(me, 0, s2, "再见");
        n = notice("me.ixvera.mask");
        assertEquals("面具", title(n));
        assertEquals("有2个朋友发来2条消息", text(n));
        opens(n, TabsMainActivity_.class);
        assertNull(notices().getNotification(s1.hashCode()));
    }

    @Test
    public void aRevealedTopicInTheBackgroundNotifies() throws Exception {
        signIn("13910000303", "pw0303");
        Topic t = new Topic();
        // The topic has an endTime in the past, so TopicService, once created, should post a
        // reveal notice under "-3:88".
        t.sysId = 88;
        t.topicType = 1;
        t.creator = 2088;
        t.creatTime = System.currentTimeMillis() - 60000;
        t.endTime = System.currentTimeMillis() - 1000;
        t.descripte = "今晚谁请客";
        DAOBase.create(t);
        LetterPeer.connectApp();
        TopicService_ service = Robolectric.buildService(TopicService_.class).create().get();
        Notification n = notice("-3:88");
        // The service's expiry-check HandlerThread is private, so it is reached by reflection and
        // quit once the notice has been seen.
        Field f = TopicService.class.getDeclaredField("mTopicExpiredCheckThread");
        f.setAccessible(true);
        ((HandlerThread) f.get(service)).quit();
        assertEquals("”今晚谁请客“", title(n));
        assertEquals("此话题解密了！赶紧去围观", text(n));
        assertEquals(88, opens(n, TopicCommentActivity_.class).getLongExtra("topicSysId", 0));
    }

    @Test
    public void topicTipsNotifyTheNewestOrTheHomeScreen() throws Exception {
        signIn("13910000304", "pw0304");
        // friends' new topics: only the newest is shown, and it opens that topic
        tip(-2, 5, 100);
        tip(-2, 6, 200);
        // topicCreate reads only the stored -2 tips, so no peer or connection is needed.
        NotificationUtil.topicCreate();
        assertNull(notices().getNotification("-2:5".hashCode()));
        Notification n = notices().getNotification("-2:6".hashCode());
        assertEquals("话题6", text(n));
        assertEquals(6, opens(n, TopicCommentActivity_.class).getLongExtra("topicSysId", 0));
        // a new comment and a reveal at once: one notice that opens the home screen
        tip(-1, 7, 300);
        tip(-3, 8, 400);
        NotificationUtil.topic();
        // The combined topic notice has its own key, separate from the letters' summary key.
        n = notices().getNotification("me.ixvera.mask_topic".hashCode());
        assertEquals("面具(话题)", title(n));
        assertEquals("有2个话题有新动态", text(n));
        opens(n, TabsMainActivity_.class);
    }
}
