/*
 * Robolectric tests of the home screen's letter list and the bubble list. Each test signs in, then
 * seeds Msg and Chat rows through DAOBase or has a LetterPeer send it messages. It builds the
 * activity and idles the main looper before reading adapter rows and row views. Peer messages
 * arrive asynchronously, so tests poll with LetterPeer.waitFor and idle inside each poll.
 * Deletions and block requests reach the database or server only once the test runs the matching
 * LetterPeer.runService job. Every test assigns c, because close destroys it unconditionally.
 */
package me.ixvera.masks.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimeZone;

import me.ixvera.masks.AppTest;
import me.ixvera.masks.BaseApplication_;
import me.ixvera.masks.Globals;
import me.ixvera.masks.LetterPeer;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.activity.TabsMainActivity_;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.paopao.BubbleMsgListActivity_;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.XMPP_;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.Servers;

public class SecretLetterListViewTest extends AppTest {
    /**
     * Activity under test, set by tabs() or built directly, and destroyed after each test.
     */
    ActivityController<?> c;
    /**
     * Peer account, created only by tests that exchange messages; it stays null otherwise.
     */
    LetterPeer b;

    @After
    public void close() throws Exception {
        // Skipped in tests that never created a peer.
        if (b != null) b.close();
        // Called even in tests that never called connectApp.
        LetterPeer.disconnectApp();
        c.destroy();
    }

    /**
     * Runs the tasks queued on the main looper so list updates posted there show before the next
     * assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list's adapter items are Msg rows.
     */
    static Msg row(ListView l, int i) {
        return (Msg) l.getAdapter().getItem(i);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Builds a fresh view for row 0 only, with no convertView, and reads its content text.
     */
    static String content(ListView l) {
        return text(l.getAdapter().getView(0, null, l).findViewById(R.id.content));
    }

    /**
     * Defaults type to 0, an ordinary letter; only the bubble test passes 100.
     */
    static void letter(String sessionId, long peer, int msgState, long time) {
        letter(sessionId, peer, msgState, time, 0);
    }

    /** My letter with a peer as earlier letters left it, with one chat in the session. */
    static void letter(String sessionId, long peer, int msgState, long time, int type) {
        // The Msg row is what the list shows, with an unread count of 1. The Chat row is the
        // single message that deletion checks look for. pid comes from the time, so time 100 gives
        // "p100", and ppstate is 1 only for type 100.
        Msg m = new Msg();
        m.type = type;
        m.sessionId = sessionId;
        m.toUserId = peer;
        m.msgState = msgState;
        m.msg = "你好" + peer;
        m.updateTime = time;
        m.num = 1;
        m.orwerId = Globals.userId;
        DAOBase.create(m);
        Chat chat = new Chat();
        chat.sessionId = sessionId;
        chat.toUserId = peer;
        chat.msg = m.msg;
        chat.pid = "p" + time;
        chat.ppstate = type == 100 ? 1 : 0;
        DAOBase.create(chat);
    }

    /**
     * Counts rows of cls whose sessionId equals the given one; used after a delete to check both
     * tables.
     */
    static int count(Class<?> cls, String sessionId) {
        return DAOBase.list(cls, SqliteArguments.getDefaultArguments().setSelection("sessionId=?")
                .setSelectionArgs(sessionId)).size();
    }

    /** The home screen's letter list. */
    ListView tabs() {
        // setup() runs create, start and resume; c is kept so close can destroy it.
        c = Robolectric.buildActivity(TabsMainActivity_.class).setup();
        // Lets the list load its rows before the caller reads the adapter.
        idle();
        return (ListView) ((Activity) c.get()).findViewById(R.id.secret_letter_list);
    }

    static Dialog tap(ListView l, int i) {
        // Clicks a freshly built view for row i. The result is whatever dialog was shown last, so
        // callers that expect no dialog ignore it.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, 0);
        return ShadowDialog.getLatestDialog();
    }

    static void longPress(ListView l, int i, int button) {
        // Calls the listener directly with a null view. The asserts require the menu to be open
        // before the button and closed after it.
        l.getOnItemLongClickListener().onItemLongClick(l, null, i, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(button).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void receivedLetterMovesToTopWithItsUnreadCount() throws Exception {
        long me = signIn("13910000101", "pw0101");
        b = new LetterPeer("13910000102");
        LetterPeer.connectApp();
        ListView l = tabs();
        // Session ids here start with the peer's id. Row 0 is always the most recently updated
        // session.
        String s1 = b.id + ";蓝色的猫;a1", s2 = b.id + ";红色的狗;a2";
        b.send(me, 0, s1, "第一封");
        LetterPeer.waitFor(() -> { idle(); return l.getAdapter().getCount() == 1; });
        b.send(me, 0, s2, "第二封");
        LetterPeer.waitFor(() -> { idle(); return l.getAdapter().getCount() == 2; });
        assertEquals(s2, row(l, 0).sessionId);
        b.send(me, 0, s1, "又一封");
        // A third letter on s1 moves s1 back to the top without adding a row. That is why the
        // count stays 2.
        LetterPeer.waitFor(() -> { idle(); return s1.equals(row(l, 0).sessionId); });
        assertEquals(2, l.getAdapter().getCount());
        View v = l.getAdapter().getView(0, null, l);
        assertEquals("蓝色的猫(我是被叫)", text(v.findViewById(R.id.msgName)));
        assertEquals("又一封", content(l));
        // s1 has had two letters, so its row shows 2 unread; the total is 2 plus s2's 1, giving 3.
        assertEquals("2", text(v.findViewById(R.id.num)));
        assertEquals("3", text(((Activity) c.get()).findViewById(R.id.secret_num_total)));
    }

    @Test
    public void tapOpensTheChat() throws Exception {
        signIn("13910000103", "pw0103");
        letter("2003;黄色的马;b1", 2003, 0, 100);
        // Set non-null so the assert at the end proves that tapping the row clears it.
        BaseApplication_.chatFromIntent = new Intent();
        tap(tabs(), 0);
        Intent i = shadowOf((Activity) c.get()).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), i.getComponent().getClassName());
        assertEquals("2003;黄色的马;b1", i.getStringExtra("sessionId"));
        // The userId extra is the row's toUserId, 2003.
        assertEquals(2003, i.getLongExtra("userId", 0));
        assertNull(BaseApplication_.chatFromIntent);
    }

    @Test
    public void lastNightsLetterShowsYesterdayOnADeviceOutsideUtc8() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        try {
            signIn("13910000111", "pw0111");
            // day is 86,400,000 ms, so now / day * day is today's midnight in UTC and minus one
            // hour is 23:00 UTC yesterday. With the default zone set to GMT the row reads
            // yesterday at 23:00; in UTC+8 the same instant would be 07:00 today.
            long day = 24 * 3600_000L;
            letter("2011;灰色的狼;g1", 2011, 0, System.currentTimeMillis() / day * day - 3600_000L);
            ListView l = tabs();
            assertEquals("昨天 23:00", text(l.getAdapter().getView(0, null, l).findViewById(R.id.time)));
        } finally {
            // Restores the zone so later tests format times as before.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pinThenDeleteALetter() throws Exception {
        signIn("13910000104", "pw0104");
        String s1 = "2004;一只猫;c1", s2 = "2005;一只狗;c2";
        letter(s1, 2004, 0, 100);
        // s2 has the later time (200 against 100), so it is listed first until s1 is pinned.
        letter(s2, 2005, -6, 200);
        ListView l = tabs();
        assertEquals(s2, row(l, 0).sessionId);
        longPress(l, 1, R.id.to_top);
        assertEquals(s1, row(l, 0).sessionId);
        // After pinning, row 0 is s1, so this deletes s1.
        longPress(l, 0, R.id.delete);
        assertEquals(1, l.getAdapter().getCount());
        assertEquals(s2, row(l, 0).sessionId);
        // The delete removes the row at once, but the database rows go only when the batch queue
        // runs.
        LetterPeer.runService("batchQueue");
        assertEquals(0, count(Chat.class, s1));
        assertEquals(0, count(Msg.class, s1));
        assertEquals(1, count(Chat.class, s2));
    }

    @Test
    public void liftABlockThePeerAskedToLift() throws Exception {
        long me = signIn("13910000105", "pw0105");
        b = new LetterPeer("13910000106");
        // The server-side block is made before the app connects.
        HttpUtil.post("contact/block.json", "userId=" + b.id);
        String s = b.id + ";绿色的鱼;d1";
        letter(s, b.id, 7, 300);
        LetterPeer.connectApp();
        ListView l = tabs();
        // The seeded letter with msgState 7 is not listed, as this count of 0 shows.
        assertEquals(0, l.getAdapter().getCount());
        // A type 8 message whose body is the peer's number makes the row appear.
        b.send(me, 8, s, "13910000106");
        LetterPeer.waitFor(() -> { idle(); return l.getAdapter().getCount() == 1; });
        assertEquals("13910000106 请求解除拉黑", content(l));
        Dialog d = tap(l, 0);
        assertEquals("取消拉黑", text(d.findViewById(R.id.content)));
        d.findViewById(R.id.sure).performClick();
        LetterPeer.runService("postUbBlock");
        assertFalse(Servers.api.isBlocked(me, b.id));
        // Confirming makes the app send the peer a type 9 message carrying the session id as its
        // sId property.
        assertEquals(s, JivePropertiesManager.getProperty(b.next(9), "sId"));
        idle();
        // After the reply the row's state drops back to 0.
        assertEquals(0, row(l, 0).msgState);
    }

    @Test
    public void appealABlockSendsMyNumber() throws Exception {
        long me = signIn("13910000107", "pw0107");
        b = new LetterPeer("13910000108");
        LetterPeer.connectApp();
        ListView l = tabs();
        // This session id starts with my own id, unlike the received-letter test.
        String s = me + ";紫色的鸟;e1";
        Chat mine = new Chat();
        mine.sessionId = s;
        mine.toUserId = b.id;
        mine.msg = "在吗";
        XMPP_.getInstance_(RuntimeEnvironment.getApplication()).sendMessage(mine);
        // Takes my first chat off the peer's queue so the later next(8) sees only the appeal.
        b.next(0);
        b.send(me, 7, s, "");
        // Waits for the peer's type 7 reply to turn the row's state to -7, not just for the row to
        // appear.
        LetterPeer.waitFor(() -> { idle(); return l.getAdapter().getCount() == 1 && row(l, 0).msgState == -7; });
        assertEquals("你已被对方拉黑", content(l));
        Dialog d = tap(l, 0);
        assertEquals("你已被对方拉黑!", text(d.findViewById(R.id.content)));
        assertEquals("申请解除拉黑", text(d.findViewById(R.id.sure)));
        d.findViewById(R.id.sure).performClick();
        // The first confirmation opens a second dialog, which must be confirmed before anything is
        // sent.
        d = ShadowDialog.getLatestDialog();
        assertEquals("申请解出拉黑后\n对方将知道你的手机号", text(d.findViewById(R.id.content)));
        d.findViewById(R.id.sure).performClick();
        LetterPeer.runService("postUnBlockRequest");
        Message m = b.next(8);
        // The appeal carries my sign-in number as its body.
        assertEquals("13910000107", m.getBody());
        assertEquals(s, JivePropertiesManager.getProperty(m, "sId"));
    }

    @Test
    public void appealNeedsAnActivatedNumber() throws Exception {
        signIn("13910000109", "pw0109");
        // Clearing the number makes the appeal dialog refuse instead of offering to send.
        Globals.mobile = null;
        letter(Globals.userId + ";白色的兔;f1", 2009, -7, 400);
        Dialog d = tap(tabs(), 0);
        assertEquals("你的手机号还没激活，不能请求解拉黑请求", text(d.findViewById(R.id.content)));
        // The refusal offers only the sure button, which just closes the dialog.
        assertEquals(View.GONE, d.findViewById(R.id.cancel).getVisibility());
        d.findViewById(R.id.sure).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void deletingABubbleConversationRemovesItsChats() throws Exception {
        signIn("13910000110", "pw0110");
        // A bubble session id uses commas as well as semicolons; type 100 gives the Chat row
        // ppstate 1.
        String s = Globals.userId + ",小丑;泡泡主;PP,1f";
        letter(s, 2010, 0, 500, 100);
        c = Robolectric.buildActivity(BubbleMsgListActivity_.class).setup();
        // The bubble list is reached through the activity's field rather than by id.
        longPress(((BubbleMsgListActivity_) c.get()).secret_letter_list, 0, R.id.delete);
        LetterPeer.runService("batchQueue");
        assertEquals(0, count(Chat.class, s));
        assertEquals(0, count(Msg.class, s));
    }
}
