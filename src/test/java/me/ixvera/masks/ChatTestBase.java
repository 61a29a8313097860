/*
 * Shared setup for chat tests. users signs the app in and finds or registers the peer, appOnline
 * and peerOnline bring both sides onto the test XMPP server, and every message the peer receives
 * collects in got. Further helpers send as the peer, wait for acks or for the app's messages, run
 * ChatService intents by hand, and read or seed Chat and Msg rows. await idles the main looper
 * while it polls, so UI posts made by background work get to run.
 */
package me.ixvera.masks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.*;

import me.ixvera.masks.data.*;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.*;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.receipts.*;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.Servers;

/** The app chatting with a peer: a plain Smack client of the XMPP stand-in, sending as the app does. */
public abstract class ChatTestBase extends AppTest {
    protected Application app;
    protected long me, peerId;
    protected XMPPTCPConnection peer;
    /** What the peer got: the app's chats and receipts, the stand-in's acks. */
    protected final List<Message> got = new CopyOnWriteArrayList<>();

    @Before
    public void chatBase() {
        app = RuntimeEnvironment.getApplication();
        // Resets static state left by earlier tests: the logged-in-elsewhere flag and
        // XMPP.peddingMaps, which the resend and delete tests inspect.
        Consts.LoginFromOther = false;
        XMPP.peddingMaps.clear();
    }

    /** Logged out first, so the disconnect does not log in again. */
    @After
    public void offline() throws Exception {
        Globals.resetGlobas();
        XMPP.connectFlag = false;
        XMPP_.getInstance_(app).disconnect();
        // peer stays null in tests that never call peerOnline.
        if (peer != null) peer.disconnect();
    }

    protected void users(String mine, String theirs) throws Exception {
        me = signIn(mine, "pw");
        peerId = Servers.api.registered(theirs);
        // A mobile number that is already registered is reused instead of being added again.
        if (peerId == 0) peerId = Servers.api.addUser(theirs, "pw");
    }

    protected void appOnline() throws Exception {
        XMPP_.getInstance_(app).authenticate();
        // Both must hold: the app has flagged itself connected, and the server reports the user
        // online.
        await(() -> XMPP.connectFlag && Servers.xmpp.isOnline(me));
    }

    protected void peerOnline() throws Exception {
        ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", Servers.xmpp.getPort());
        // The peer requires TLS and skips fetching the roster at login.
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        cc.setRosterLoadedAtLogin(false);
        peer = new XMPPTCPConnection(cc);
        peer.connect();
        // Auto receipts make the peer answer each receipt request from the app, which is what
        // marks the app's Chat rows as read by the peer.
        DeliveryReceiptManager.getInstanceFor(peer).enableAutoReceipts();
        // Every Message the peer receives is recorded, server acks included, so later waits filter
        // got by body or by msgType.
        peer.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
        peer.login(String.valueOf(peerId), "pw");
    }

    /** The peer sends a chat to the app; returns its packet id. */
    protected String peerSend(int msgType, String sessionId, String body) throws Exception {
        // The msgType and sId properties tag the chat as the app's own chats are tagged, and the
        // receipt request asks the app to confirm delivery.
        Message m = new Message(me + "@im.example", Message.Type.chat);
        JivePropertiesManager.addProperty(m, "msgType", msgType);
        JivePropertiesManager.addProperty(m, "sId", sessionId);
        m.setBody(body);
        m.addExtension(new DeliveryReceiptRequest());
        peer.sendPacket(m);
        return m.getPacketID();
    }

    /** Waits until the stand-in has acked the peer's packet. */
    protected void acked(String pid) throws Exception {
        // An ack carries the acked packet id as its body, so a body equal to pid means the ack
        // arrived.
        await(() -> got.stream().anyMatch(m -> pid.equals(m.getBody())));
    }

    /** Waits for a chat of msgType from the app to the peer. */
    protected Message peerGot(int msgType) throws Exception {
        Predicate<Message> p = m -> sId(m) != null && msgType == (Integer) JivePropertiesManager.getProperty(m, "msgType");
        await(() -> got.stream().anyMatch(p));
        Message m = got.stream().filter(p).findFirst().get();
        // The match is removed, so a second call for the same msgType waits for a newer message.
        got.remove(m);
        return m;
    }

    protected static String sId(Message m) {
        return (String) JivePropertiesManager.getProperty(m, "sId");
    }

    /** Runs the ChatService_ intents started so far, as the system would. */
    protected void runServices() {
        // Each started intent is taken once and run synchronously through onHandleIntent on a new
        // ChatService_. Intents started during those runs are picked up by the same loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            Robolectric.buildService(ChatService_.class, i).create().get().onHandleIntent(i);
    }

    protected static SqliteArguments where(String selection, String... args) {
        return SqliteArguments.getDefaultArguments().setSelection(selection).setSelectionArgs(args);
    }

    protected static Chat chat(String pid) {
        return DAOBase.queryForFirst(Chat.class, where("pid=?", pid));
    }

    protected static Msg msg(String sessionId) {
        return DAOBase.queryForFirst(Msg.class, where("sessionId=?", sessionId));
    }

    protected static Chat store(long peer, String sessionId, String text, int sendok, long createAt, String pid) {
        Chat c = new Chat();
        // The row is read back by pid after creation, so callers get it as it was stored.
        c.toUserId = peer; c.sessionId = sessionId; c.msg = text; c.sendok = sendok; c.createAt = createAt; c.pid = pid;
        DAOBase.create(c);
        return chat(pid);
    }

    /** A letter (Msg) of the session with the peer, two unread. */
    protected static void letter(long peer, String sessionId, String name, int msgState) {
        Msg m = new Msg();
        m.toUserId = peer; m.sessionId = sessionId; m.name = name; m.msgState = msgState; m.num = 2;
        // The Msg is owned by the signed-in user, so users has to run before letter.
        m.orwerId = Globals.userId;
        DAOBase.create(m);
    }

    public static void await(BooleanSupplier c) throws Exception {
        // Polls every 20 ms for up to 15 s, idling the main looper on each round. The final idle
        // runs work queued by whatever made the condition true.
        for (long end = System.currentTimeMillis() + 15000; !c.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
