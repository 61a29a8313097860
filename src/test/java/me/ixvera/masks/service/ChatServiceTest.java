/*
 * Drives the chat service end to end against stub API and XMPP servers. Each test signs in two
 * users, brings a peer client online and starts ChatService actions through its intent builder. It
 * then checks the local Chat and Msg rows, the packets the peer received and the events that
 * reached the bus. Actions are queued and then run, so assertions right after run expect their
 * effects; paths that finish on other threads are checked with await instead. The Seen subscriber
 * is registered before each test and unregistered after it, so the event types it records belong
 * to that test alone.
 */
package me.ixvera.masks.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.*;

import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.ixvera.masks.*;
import me.ixvera.masks.data.*;
import me.ixvera.masks.event.*;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.junit.*;

import stubs.Servers;

public class ChatServiceTest extends ChatTestBase {

    /** What the app posts on the bus. */
    public static class Seen {
        final List<Class<?>> types = new CopyOnWriteArrayList<>();
        @Subscribe public void chat(Chat c) { types.add(Chat.class); }
        @Subscribe public void msg(Msg m) { types.add(Msg.class); }
        @Subscribe public void other(XMPPLoginFromOther e) { types.add(XMPPLoginFromOther.class); }
    }

    private final Seen seen = new Seen();

    @Before
    public void listen() { Consts.BUS.register(seen); }

    @After
    public void unlisten() { Consts.BUS.unregister(seen); }

    /**
     * Starting the intent only queues the action, and runServices then runs the queued service, so
     * a caller can assert on the result right after.
     */
    private void run(ChatService_.IntentBuilder_ action) {
        action.start();
        runServices();
    }

    /**
     * Counts Chat rows matching a one-argument where clause; it shows that a packet received
     * twice, or a system push repeated, is stored only once.
     */
    private static int count(String selection, String arg) {
        return DAOBase.list(Chat.class, where(selection, arg)).size();
    }

    @Test
    public void serviceActions() throws Exception {
        run(ChatService.intent().initXMPP());
        assertTrue(seen.types.contains(XMPPLoginFromOther.class)); // not logged in

        users("13920000201", "13920000202");
        peerOnline();
        run(ChatService.intent().initXMPP());
        assertTrue(XMPP.connectFlag && Servers.xmpp.isOnline(me));

        // A session id has three ';'-separated parts, and one without the third part is dropped,
        // as receiveRules shows; here the first part is my own id.
        String sid = me + ";面具;1";
        // The peer is blocked on the API first, so postUbBlock has a block to lift; it must clear
        // it on the server and send the peer a packet carrying this same session id.
        HttpUtil.post("contact/block.json", "userId=" + peerId + "&st=0");
        run(ChatService.intent().postUbBlock(peerId, sid));
        assertFalse(Servers.api.isBlocked(me, peerId));
        assertEquals(sid, sId(peerGot(9)));

        // an appeal without a session takes the latest letter with that peer
        letter(peerId, sid, null, -7);
        // This newer letter with another user must not be picked: the appeal matches on the peer,
        // not only on recency.
        letter(99999, "99999;别人;2", null, 0);
        run(ChatService.intent().postUnBlockRequest(peerId, null));
        Message appeal = peerGot(8);
        assertEquals(sid, sId(appeal));
        // The appeal's body is my phone number, the same kind of body a received appeal carries in
        // receiveBlockAppealUnblockAndEnd.
        assertEquals("13920000201", appeal.getBody());

        Globals.resetGlobas(); // as logging out does
        // doDisconnect clears the flag at once, but the stub server sees me go offline only later,
        // hence the await.
        run(ChatService.intent().doDisconnect());
        assertFalse(XMPP.connectFlag);
        await(() -> !Servers.xmpp.isOnline(me));
    }

    @Test
    public void loginCatchesUpWithOfflineChats() throws Exception {
        users("13920000211", "13920000212");
        peerOnline();
        String sid = peerId + ";面具;3";
        String first = peerSend(0, sid, "你不在的时候");
        acked(first);
        Consts.LoginFromOther = true; // another device holds the session: no login
        XMPP_.getInstance_(app).authenticate();
        assertFalse(Servers.xmpp.isOnline(me));
        Consts.LoginFromOther = false;
        // With the flag cleared, appOnline logs in, and the first message must already be stored
        // exactly once.
        appOnline();
        assertEquals("你不在的时候", chat(first).msg); // by chat/offline.json, before the login
        assertEquals(1, msg(sid).num);

        // chat/offline.json failing: chat/history.json instead
        offline();
        signIn("13920000211", "pw");
        peerOnline();
        String second = peerSend(0, sid, "又错过了");
        acked(second);
        // With offline.json marked down, downChatOfflineMsg must fall back to history; the finally
        // block restores the stub even if the call throws, so later tests find it working.
        Servers.api.setDown("chat/offline.json", true);
        try {
            XMPP.downChatOfflineMsg();
        } finally {
            Servers.api.setDown("chat/offline.json", false);
        }
        assertEquals(peerId, chat(second).toUserId);
    }

    @Test
    public void pendingPacketGoesOutOnLogin() throws Exception {
        users("13920000221", "13920000222");
        peerOnline();
        // Clearing the active network makes sendPacket treat the app as offline; the saved
        // NetworkInfo is put back later so the app can reconnect.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Chat c = new Chat();
        // The pid from Message.nextID is the key shared by the pending map, the Chat row and the
        // packet the peer later receives.
        c.toUserId = peerId; c.sessionId = me + ";面具;4"; c.msg = "断网时写的"; c.pid = Message.nextID();
        run(ChatService.intent().sendPacket(c));
        assertTrue(XMPP.peddingMaps.containsKey(c.pid));
        assertEquals(0, chat(c.pid).sendok);
        assertEquals("断网时写的", msg(c.sessionId).msg);

        shadowOf(cm).setActiveNetworkInfo(net);
        appOnline();
        // After login the held packet goes out with its original packet id and the pending map
        // empties; sendok turns to 1 only later, hence the await.
        assertEquals(c.pid, peerGot(0).getPacketID());
        assertTrue(XMPP.peddingMaps.isEmpty());
        await(() -> chat(c.pid).sendok == 1);
    }

    @Test
    public void receiveChatFromPeer() throws Exception {
        users("13920000231", "13920000232");
        peerOnline();
        appOnline();
        String sid = peerId + ";面具;5";
        String pid = peerSend(0, sid, "你好呀");
        await(() -> seen.types.contains(Msg.class)); // stored, then the Chat and the Msg posted
        Chat c = chat(pid);
        assertEquals(peerId, c.toUserId);
        // A received row has sendok 2, unlike the 0 of an unsent row and the 1 of a sent one in
        // pendingPacketGoesOutOnLogin.
        assertEquals(2, c.sendok);
        assertTrue(c.createAt > 0); // the server's time
        assertEquals("你好呀", msg(sid).msg);
        assertEquals(1, msg(sid).num);
        assertTrue(seen.types.contains(Chat.class));
        // got holds what the peer received; the app must answer with an XEP-0184 receipt whose id
        // is the received packet id.
        await(() -> got.stream().map(r -> (DeliveryReceipt) r.getExtension("received", "urn:xmpp:receipts"))
                .anyMatch(r -> r != null && pid.equals(r.getId()))); // the app's receipt
    }

    @Test
    public void receiveRules() throws Exception {
        users("13920000241", "13920000242");
        peerOnline();
        appOnline();
        String sid = peerId + ";面具;6";
        // Built by hand rather than with peerSend, so the very same packet, with the same id, can
        // be sent twice.
        Message m = new Message(me + "@im.example", Message.Type.chat);
        m.setBody("一次");
        JivePropertiesManager.addProperty(m, "msgType", 0);
        JivePropertiesManager.addProperty(m, "sId", sid);
        peer.sendPacket(m);
        peer.sendPacket(m); // the same packet again: not stored twice
        String bad = peerSend(0, peerId + ";缺一段", "坏的"); // no third part: dropped
        peerSend(0, sid, "之后"); // the app takes packets in order
        // Waiting for the last message is enough: since packets are handled in order, the
        // duplicate and the bad packet have already been settled.
        await(() -> msg(sid) != null && "之后".equals(msg(sid).msg));
        assertEquals(1, count("pid=?", m.getPacketID()));
        // num is 2, because neither the duplicate nor the dropped packet was counted.
        assertEquals(2, msg(sid).num);
        assertNull(chat(bad));

        // a session I blocked: the text goes back as a block, nothing is stored
        String blocked = peerId + ";面具;7";
        // A letter in this session whose last argument is 7 stands for my block; the next test
        // checks that it shows as msgState 7.
        letter(peerId, blocked, null, 7);
        String pid = peerSend(0, blocked, "还想说话");
        // The text is sent back by starting a service, so the test waits for that start and then
        // runs it.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runServices();
        Message back = peerGot(7);
        assertEquals("还想说话", back.getBody());
        assertEquals(blocked, sId(back));
        assertNull(chat(pid));
    }

    @Test
    public void receiveBlockAppealUnblockAndEnd() throws Exception {
        users("13920000251", "13920000252");
        peerOnline();
        appOnline();
        // blocked, then unblocked, without a session; my own block in another session stays
        String mine = me + ";面具;8";
        letter(peerId, mine, null, 7);
        // A block with an empty session id is stored under session "" with msgState -7.
        peerSend(7, "", "");
        await(() -> msg("") != null);
        assertEquals(-7, msg("").msgState);
        // The unblock resets that state to 0 and sets the notice text, while my own block in mine
        // keeps state 7.
        peerSend(9, "", null);
        await(() -> msg("").msgState == 0);
        assertEquals("已解除拉黑", msg("").msg);
        assertEquals(7, msg(mine).msgState);

        peerSend(8, mine, "13920000252"); // the peer asks me to lift my block
        await(() -> msg(mine).msgState == 8);
        // The asker's number becomes the session's name, with a marker appended, and the text
        // becomes a request line.
        assertEquals("13920000252(我是被叫)", msg(mine).name);
        assertEquals("13920000252 请求解除拉黑", msg(mine).msg);
        String gone = me + ";面具;10"; // an appeal for a session whose letter is gone: a letter of that session
        peerSend(8, gone, "13920000252");
        await(() -> msg(gone) != null);
        assertEquals(8, msg(gone).msgState);

        String sid = peerId + ";面具;9";
        letter(peerId, sid, null, 0);
        peerSend(6, sid, null); // the peer ends a session
        // Ending a session sets msgState -6 and replaces the text.
        await(() -> msg(sid).msgState == -6);
        assertEquals("对方已阻止会话", msg(sid).msg);
    }

    @Test
    public void systemPushIsChatFromSecretary() throws Exception {
        users("13920000261", "13920000262");
        appOnline();
        // A system push is its text, a comma and a timestamp; the timestamp becomes the Chat pid,
        // so this repeat of the first push is not stored again.
        Servers.xmpp.push(me, "system", "欢迎来玩,1700000000000");
        Servers.xmpp.push(me, "system", "欢迎来玩,1700000000000");
        Servers.xmpp.push(me, "system", "第二条,1700000000001");
        // Pushes land in the secretary session, whose id starts with 1 and ends with my id; their
        // rows get toUserId 1.
        String sid = "1;疯狂的小秘书;" + me;
        await(() -> msg(sid) != null && "第二条".equals(msg(sid).msg));
        Chat c = chat("1700000000000");
        assertEquals(1, c.toUserId);
        assertEquals("欢迎来玩", c.msg);
        assertEquals(sid, c.sessionId);
        assertEquals(2, count("sessionId=?", sid));
        Servers.xmpp.push(me, "system", "你好,欢迎来玩,1700000000002"); // a comma in the text
        // Only the last comma splits off the timestamp, so the text keeps its own comma.
        await(() -> "你好,欢迎来玩".equals(msg(sid).msg));
    }
}
