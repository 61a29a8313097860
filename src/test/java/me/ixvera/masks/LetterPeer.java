package me.ixvera.masks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.ixvera.masks.service.ChatService_;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.service.XMPP_;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.Servers;

/** The other side of a secret letter: a second user on the XMPP stand-in, and the app's own login. */
public class LetterPeer {
    public final long id;
    final XMPPTCPConnection conn;
    final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();

    public LetterPeer(String mobile) throws Exception {
        long known = Servers.api.registered(mobile);
        // A peer mobile that is already registered is reused.
        id = known != 0 ? known : Servers.api.addUser(mobile, "peer");
        ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", Servers.xmpp.getPort());
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        cc.setRosterLoadedAtLogin(false);
        conn = new XMPPTCPConnection(cc);
        conn.connect();
        conn.addPacketListener(p -> {
            // Only packets carrying msgType are queued, so acks and receipts never reach next().
            if (JivePropertiesManager.getProperty((Message) p, "msgType") != null) got.add((Message) p);
        }, new PacketTypeFilter(Message.class));
        conn.login(String.valueOf(id), "peer");
    }

    /** Sends a chat packet as the app's peers do (XMPP.sendMessage). */
    public void send(long to, int msgType, String sId, String body) throws Exception {
        // No delivery receipt is requested, unlike ChatTestBase.peerSend.
        Message m = new Message(to + "@im.example", Message.Type.chat);
        JivePropertiesManager.addProperty(m, "msgType", msgType);
        JivePropertiesManager.addProperty(m, "sId", sId);
        m.setBody(body);
        conn.sendPacket(m);
    }

    /** The next chat packet of this msgType that reached the peer. */
    public Message next(int msgType) throws Exception {
        // Waits up to 10 s for each packet. Packets of other types are taken off the queue here
        // and are lost to later calls.
        for (Message m; (m = got.poll(10, TimeUnit.SECONDS)) != null; )
            if (Integer.valueOf(msgType).equals(JivePropertiesManager.getProperty(m, "msgType"))) return m;
        throw new AssertionError("no msgType " + msgType + " packet");
    }

    public void close() throws Exception {
        conn.disconnect();
    }

    /** Logs the app in on the XMPP stand-in, as ChatService.initXMPP does. */
    public static void connectApp() throws Exception {
        XMPP_.getInstance_(RuntimeEnvironment.getApplication()).authenticate();
        // Waits only on the app's flag, for up to 10 s.
        waitFor(() -> XMPP.connectFlag);
    }

    /** Logs the app out of XMPP without the reconnect a lost connection starts. */
    public static void disconnectApp() {
        // Globals are reset before the disconnect so that it does not log in again.
        Globals.resetGlobas();
        XMPP.connectFlag = false;
        XMPP_.getInstance_(RuntimeEnvironment.getApplication()).disconnect();
    }

    /** Runs a started ChatService action as the IntentService would. */
    public static void runService(String action) {
        // Intents of other actions taken off the queue on the way are dropped.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) {
                Robolectric.buildService(ChatService_.class, i).create().get().onHandleIntent(i);
                return;
            }
        }
        fail("ChatService " + action + " not started");
    }

    public interface Check { boolean ok() throws Exception; }

    public static void waitFor(Check c) throws Exception {
        // 200 x 50 ms = 10 s, and the condition is checked once more after the loop.
        for (int i = 0; i < 200 && !c.ok(); i++) Thread.sleep(50);
        if (!c.ok()) throw new AssertionError("timed out");
    }
}
