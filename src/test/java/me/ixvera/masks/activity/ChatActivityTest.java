/*
 * Drives ChatActivity_ under Robolectric against the test servers. Each test signs in a pair of
 * users, seeds Chat and Msg rows or brings the peer online, and opens the screen for one session.
 * It then checks the list, dialogs, toasts, stored rows and the packets the peer receives. open
 * builds the activity through setup and idles the main looper, and every test ends by pausing,
 * stopping and destroying its controller. The tests cover loading and paging history, sending with
 * ack and receipt, per-row actions, blocking and ending sessions from either side, and where the
 * back button leads.
 */
package me.ixvera.masks.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import java.time.Duration;

import me.ixvera.masks.*;
import me.ixvera.masks.data.*;
import me.ixvera.masks.friends.activity.TopicCommentActivity_;
import me.ixvera.masks.service.*;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.Servers;

public class ChatActivityTest extends ChatTestBase {

    private ActivityController<ChatActivity_> open(String sessionId) {
        Intent i = new Intent(app, ChatActivity_.class).putExtra("userId", peerId).putExtra("sessionId", sessionId);
        // setup runs create, start and resume; the idle that follows runs work the activity posted
        // while starting.
        ActivityController<ChatActivity_> c = Robolectric.buildActivity(ChatActivity_.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static ListView list(ChatActivity_ a) {
        return (ListView) a.findViewById(R.id.listView);
    }

    /**
     * Rows are the adapter's Chat objects, in the order they are shown.
     */
    private static Chat row(ChatActivity_ a, int i) {
        return (Chat) list(a).getAdapter().getItem(i);
    }

    /** Long-presses row i; returns the dialog it opens. */
    private static Dialog longPress(ChatActivity_ a, int i) {
        ListView lv = list(a);
        // Calls the long-click listener directly with the laid-out child at position i, then
        // returns whichever dialog was shown last.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(i), i, 0);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String next(ChatActivity_ a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void openAndReadConversation() throws Exception {
        users("13920000101", "13920000102");
        // Session ids are an id, a name part and a hex part separated by semicolons. r4 belongs to
        // another session and must not appear in this list.
        String sid = peerId + ";面具;3e8";
        letter(peerId, sid, null, 0);
        long t = System.currentTimeMillis() - 600000;
        store(peerId, sid, "一", 2, t, "r1");
        store(peerId, sid, "二", 2, t + 1000, "r2");
        // r2 is one second after r1, so it shows no time, while r3 is five minutes after r2 and
        // shows its time.
        store(peerId, sid, "三", 2, t + 300000, "r3");
        store(peerId, peerId + ";别的;1", "别的会话", 2, t, "r4");
        ActivityController<ChatActivity_> c = open(sid);
        ChatActivity_ a = c.get();
        assertEquals(sid, ChatActivity.currentSessionId);
        assertEquals("面具", a.contactName.getText().toString()); // "(我是被叫)" stripped
        ListView lv = list(a);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("一", ((TextView) lv.getChildAt(0).findViewById(R.id.other_content_char)).getText().toString());
        int[] timeShown = {View.VISIBLE, View.GONE, View.VISIBLE}; // from two minutes after the previous
        for (int i = 0; i < 3; i++) assertEquals(timeShown[i], lv.getChildAt(i).findViewById(R.id.tv_msg_time).getVisibility());
        // Opening the session clears the unread count that letter seeded as 2.
        assertEquals(0, msg(sid).num);

        // back from elsewhere with a notification for another session pending: that one shows
        NotificationUtil.sessionId = peerId + ";别的;1";
        NotificationUtil.userId = peerId;
        // Pausing and resuming the same activity rebinds it to the notified session, so the title
        // and rows switch without a new activity.
        c.pause().resume();
        assertEquals(peerId + ";别的;1", ChatActivity.currentSessionId);
        assertEquals("别的", a.contactName.getText().toString());
        assertEquals("别的会话", row(a, 0).msg);
        c.pause().stop().destroy();

        // a session the peer ended: no editor
        letter(peerId, peerId + ";面具;3e9", null, -6);
        c = open(peerId + ";面具;3e9");
        assertEquals("对方已会阻止此会话，不能再继续聊天了！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, c.get().chatEditor.getVisibility());
        c.pause().stop().destroy();
    }

    @Test
    public void pullLoadsOlderMessages() throws Exception {
        users("13920000111", "13920000112");
        String sid = me + ";面具;1";
        // Twenty rows stored one second apart; the screen first shows the newest 15, m5 through
        // m19.
        for (int i = 0; i < 20; i++) store(peerId, sid, "m" + i, 1, 1000000 + i * 1000, "old" + i);
        ActivityController<ChatActivity_> c = open(sid);
        ChatActivity_ a = c.get();
        assertEquals(15, list(a).getAdapter().getCount());
        assertEquals("m5", row(a, 0).msg);
        // Calling onRefresh directly triggers loading the older page, and advancing the looper one
        // second runs the work it scheduled within that time.
        a.single_chat_list.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(20, list(a).getAdapter().getCount());
        assertEquals("m0", row(a, 0).msg);
        assertFalse(a.single_chat_list.refreshableView.isEnabled()); // all loaded
        c.pause().stop().destroy();
    }

    @Test
    public void sendIsAckedThenDelivered() throws Exception {
        users("13920000121", "13920000122");
        peerOnline();
        appOnline();
        String sid = me + ";面具;4";
        // A row with sendok 0 and an unrelated pid lets the test check that the new message's ack
        // and receipt leave it untouched, as the final zero sum asserts.
        store(peerId, sid, "早先没发出去的", 0, 1000, "x-1"); // acks and receipts match by pid
        ActivityController<ChatActivity_> c = open(sid);
        ChatActivity_ a = c.get();
        a.chatEditor.chat_UserInput.setText("你好");
        // Sending clears the input and appends the new Chat as row 1, after the older unsent one.
        a.chatEditor.sendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", a.chatEditor.chat_UserInput.getText().toString());
        Chat shown = row(a, 1);
        assertEquals("你好", shown.msg);
        runServices(); // the row sends it when first shown
        // msgType 0 is a plain chat. Its packet id equals the row's pid, which is how the ack and
        // the receipt find the row.
        Message m = peerGot(0);
        assertEquals("你好", m.getBody());
        assertEquals(sid, sId(m));
        assertEquals(shown.pid, m.getPacketID());
        // shown is the adapter's own object, so sendok reaching 1 means the in-memory row was
        // updated; the receipt is checked on the stored row instead.
        await(() -> shown.sendok == 1); // the stand-in's ack
        await(() -> chat(shown.pid).toUserIsRead == 1); // the peer's receipt
        // The session's Msg takes the sent text as its latest message.
        assertEquals("你好", msg(sid).msg);
        assertEquals(0, chat("x-1").sendok + chat("x-1").toUserIsRead);

        // Whitespace-only input is refused with a toast: no row is added, the count stays 2, and
        // no service is started.
        a.chatEditor.chat_UserInput.setText("  ");
        a.chatEditor.sendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list(a).getAdapter().getCount());
        assertNull(shadowOf(app).getNextStartedService());
        c.pause().stop().destroy();
    }

    @Test
    public void resendCopyOrDelete() throws Exception {
        users("13920000131", "13920000132");
        String sid = me + ";面具;2";
        long t = System.currentTimeMillis() - 60000;
        // With sendok 0 and its pid present in peddingMaps, the first row shows the sending
        // indicator.
        store(peerId, sid, "没发出去", 0, t, "aB3dE-12");
        Chat sent = store(peerId, sid, "已送达", 1, t + 1000, "fGh1J-13");
        sent.toUserIsRead = 1;
        DAOBase.update(sent);
        XMPP.peddingMaps.put("aB3dE-12", new Message());
        ActivityController<ChatActivity_> c = open(sid);
        ChatActivity_ a = c.get();
        assertEquals(View.VISIBLE, list(a).getChildAt(0).findViewById(R.id.send_progress_img).getVisibility());

        Dialog d = longPress(a, 0);
        // For an unsent row the delivery label is hidden and resend is offered. Resend starts
        // ChatService's sendPacket action with the Chat as an extra.
        assertEquals(View.GONE, d.findViewById(R.id.isToRec).getVisibility());
        d.findViewById(R.id.resend).performClick();
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals("sendPacket", i.getAction());
        assertEquals("aB3dE-12", ((Chat) i.getSerializableExtra("chat")).pid);

        d = longPress(a, 1);
        // For a delivered row with toUserIsRead 1, resend is hidden and the delivery label is
        // shown. Copy puts the row's text on the clipboard.
        assertEquals(View.GONE, d.findViewById(R.id.resend).getVisibility());
        assertEquals("消息已送达", text(d, R.id.isToRec));
        d.findViewById(R.id.copy).performClick();
        assertEquals("已送达", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // Deleting the unsent row removes it from the list and from peddingMaps, and marks the
        // stored row with sendok -2 instead of removing it.
        longPress(a, 0).findViewById(R.id.delete).performClick();
        assertEquals(1, list(a).getAdapter().getCount());
        assertFalse(XMPP.peddingMaps.containsKey("aB3dE-12"));
        assertEquals(-2, chat("aB3dE-12").sendok);
        c.pause().stop().destroy();
    }

    @Test
    public void blockAnonymousSender() throws Exception {
        users("13920000141", "13920000142");
        peerOnline();
        appOnline();
        String sid = peerId + ";面具;5";
        // With this name, the pop menu labels its to_top and delete entries for blocking, and the
        // test taps delete.
        letter(peerId, sid, "面具(我是被叫)", 0);
        ActivityController<ChatActivity_> c = open(sid);
        ChatActivity_ a = c.get();
        a.my_pop_ly.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("拉黑", text(d, R.id.to_top));
        assertEquals("拉黑并举报", text(d, R.id.delete));
        // Blocking disables send at once. Once the screen finishes, the server records the block,
        // the Msg is in state 7, and running the services sends a msgType 7 packet for the session
        // to the peer; the screen then leads back to the tabs.
        d.findViewById(R.id.delete).performClick();
        assertFalse(a.chatEditor.sendButton.isEnabled());
        await(a::isFinishing);
        assertTrue(Servers.api.isBlocked(me, peerId));
        assertEquals("你已成功阻止对方对您发匿名信息", ShadowToast.getTextOfLatestToast());
        assertEquals(7, msg(sid).msgState);
        runServices();
        assertEquals(sid, sId(peerGot(7)));
        assertEquals(TabsMainActivity_.class.getName(), next(a));
        c.pause().stop().destroy();
    }

    @Test
    public void endTwoWayAnonymousSession() throws Exception {
        users("13920000151", "13920000152");
        peerOnline();
        appOnline();
        // a topic only on the server is fetched, then shown as a stored one
        long onServer = Servers.api.secretaryTopic("明天会下雨吗朋友们", me);
        String fetched = peerId + ",蓝面具;红面具;" + Long.toHexString(onServer);
        letter(peerId, fetched, null, 0);
        ActivityController<ChatActivity_> f = open(fetched);
        // The title is the mask name, a dash and the topic's first five characters plus an
        // ellipsis; the menu's topic line uses six.
        await(() -> f.get().contactName.getText().toString().equals("蓝面具 —\"明天会下雨...\""));
        f.get().my_pop_ly.performClick();
        assertEquals("来自朋友圈：明天会下雨吗...", text(ShadowDialog.getLatestDialog(), R.id.topicText));
        // Tapping the topic line opens TopicCommentActivity_ with the fetched Topic.
        ShadowDialog.getLatestDialog().findViewById(R.id.topicText).performClick();
        Intent toTopic = shadowOf(f.get()).getNextStartedActivity();
        assertEquals(TopicCommentActivity_.class.getName(), toTopic.getComponent().getClassName());
        assertEquals(onServer, ((Topic) toTopic.getSerializableExtra("topic")).sysId);
        f.pause().stop().destroy();

        Topic topic = new Topic();
        // sysId 42 is 2a in hex, matching the last part of sid, so this topic is found locally.
        topic.sysId = 42;
        topic.descripte = "今天天气真不错啊";
        DAOBase.create(topic);
        String sid = peerId + ",蓝面具;红面具;2a";
        letter(peerId, sid, null, 0);
        store(peerId, sid, "在吗", 2, System.currentTimeMillis(), "t1");
        ActivityController<ChatActivity_> c = open(sid);
        ChatActivity_ a = c.get();
        assertEquals("蓝面具 —\"今天天气真...\"", a.contactName.getText().toString());
        a.my_pop_ly.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("来自朋友圈：今天天气真不...", text(d, R.id.topicText));
        // Ending the session finishes the screen at once, deletes the session's chats, sets
        // msgState 6 and, once services run, sends a msgType 6 packet to the peer.
        d.findViewById(R.id.blockSession).performClick();
        assertTrue(a.isFinishing());
        assertEquals("你已成功阻止此会话", ShadowToast.getTextOfLatestToast());
        assertNull(chat("t1"));
        assertEquals(6, msg(sid).msgState);
        runServices();
        assertEquals(sid, sId(peerGot(6)));
        assertEquals(TabsMainActivity_.class.getName(), next(a));
        c.pause().stop().destroy();
    }

    @Test
    public void peerBlocksUnblocksAndEnds() throws Exception {
        users("13920000161", "13920000162");
        peerOnline();
        appOnline();
        String sid = me + ";面具;6";
        letter(peerId, sid, null, 0);
        ActivityController<ChatActivity_> c = open(sid);
        ChatActivity_ a = c.get();

        // A msgType 7 packet from the peer means the peer blocked the app: send is disabled, the
        // Msg becomes -7 and a dialog opens.
        peerSend(7, sid, "");
        await(() -> !a.chatEditor.sendButton.isEnabled());
        assertEquals(-7, msg(sid).msgState);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("你已被对方拉黑!", text(d, R.id.content));
        d.findViewById(R.id.cancel).performClick();
        a.chatEditor.chat_UserInput.performClick(); // tapping the input offers the appeal again
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Confirming the appeal opens a second confirmation. Accepting that one sends msgType 8,
        // with the app user's mobile number as the body.
        d.findViewById(R.id.sure).performClick();
        d = ShadowDialog.getLatestDialog();
        assertEquals("申请解出拉黑后\n对方将知道你的手机号", text(d, R.id.content));
        d.findViewById(R.id.sure).performClick();
        runServices();
        assertEquals("13920000161", peerGot(8).getBody());

        // msgType 9 lifts the block and re-enables sending, and msgType 6 ends the session and
        // hides the editor.
        peerSend(9, sid, null);
        await(() -> a.chatEditor.sendButton.isEnabled());
        assertEquals("对方已解除拉黑，你们又可以愉快的聊天了", ShadowToast.getTextOfLatestToast());

        peerSend(6, sid, null);
        await(() -> a.chatEditor.getVisibility() == View.GONE);
        assertEquals("对方已会阻止此会话，不能再继续聊天了！", ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }

    @Test
    public void blockNamingNoSessionLeavesTheOpenChat() throws Exception {
        users("13920000181", "13920000182");
        peerOnline();
        appOnline();
        String sid = me + ";面具;9";
        letter(peerId, sid, null, 0);
        ActivityController<ChatActivity_> c = open(sid);
        ChatActivity_ a = c.get();
        // A block packet without an sId must leave the open chat alone: the normal message after
        // it still shows, and send stays enabled.
        Message noSession = new Message(me + "@im.example", Message.Type.chat);
        JivePropertiesManager.addProperty(noSession, "msgType", 7);
        peer.sendPacket(noSession);
        peerSend(0, sid, "还在吗");
        await(() -> list(a).getAdapter().getCount() == 1);
        assertEquals("还在吗", row(a, 0).msg);
        assertTrue(a.chatEditor.sendButton.isEnabled());
        c.pause().stop().destroy();
    }

    @Test
    public void leaveToTabsOrToOpener() throws Exception {
        users("13920000171", "13920000172");
        // With no opener recorded, back leads to the tabs, sets toSecretLetter and clears the open
        // session id.
        TabsMainActivity.toSecretLetter = false;
        ActivityController<ChatActivity_> c = open(me + ";面具;7");
        ChatActivity_ a = c.get();
        a.btn_back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertNull(ChatActivity.currentSessionId);
        assertTrue(TabsMainActivity.toSecretLetter);
        assertEquals(TabsMainActivity_.class.getName(), next(a));
        c.pause().stop().destroy();

        // When chatFromIntent is set, back starts that intent instead. The finally block resets
        // both statics so later tests do not inherit them.
        BaseApplication_.chatFromIntent = new Intent(app, SettingActivity_.class);
        try {
            c = open(me + ";面具;8");
            c.get().btn_back.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SettingActivity_.class.getName(), next(c.get()));
            c.pause().stop().destroy();
        } finally {
            BaseApplication_.chatFromIntent = null;
            TabsMainActivity.toSecretLetter = false;
        }
    }
}
