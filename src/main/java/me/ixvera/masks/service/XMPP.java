/*
 * Manages one static Smack connection shared by every XMPP instance, plus the HTTP calls that fill
 * gaps around it. authenticate checks Consts.LoginFromOther, user data, network and the current
 * connection. It then logs into the HTTP API while connectFlag is false, pulls missed data, and
 * builds, connects and logs in a fresh TLS-required connection with both listeners attached.
 * sendMessage sends a chat as a Message packet and queues it in peddingMaps when that fails;
 * doResendMessage drains the queue when the listener reports connected or authenticated.
 * downChatOfflineMsg uploads queued local records, then fetches missed chats for
 * RecievePacketListener.doRecChatMsg.
 */
package me.ixvera.masks.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.api.CharmAPI;
import me.ixvera.masks.api.ReplyAPI;
import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.api.UserAPI;
import me.ixvera.masks.daos.MsgDAO;
import me.ixvera.masks.daos.ReplyDAO;
import me.ixvera.masks.data.CharmMsg;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.UpUser;
import me.ixvera.masks.event.TopicDeleteEvent;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.delay.provider.DelayInfoProvider;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.offline.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.xdata.provider.DataFormProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * XMPP通信服务
 */
@EBean
public class XMPP {
    private static final String TAG = "XMPP";
    /**
     * Messages that could not be sent, keyed by packet id, so a resend of the same pid replaces
     * the earlier entry. sendMessage writes and doResendMessage iterates under the map's monitor.
     */
    public final static HashMap<String, Message> peddingMaps = new HashMap<String, Message>();
    // The static Identity. This is used as the default identity for service
    // discovery.
    final static DiscoverInfo.Identity IXVERA_IDENTITY = new DiscoverInfo.Identity("client", "ixvera", "masks");
    static {
        // Runs once per class load, so the providers and the default identity are registered
        // before any connection parses packets.
        registerSmackProviders();
    }

    /**
     * Registers parsers in Smack's global ProviderManager keyed by element name and namespace. The
     * two "x" entries differ in namespace, so both stay registered.
     */
    static void registerSmackProviders() {
        ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts",
                new DeliveryReceipt.Provider());
        ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts",
                new DeliveryReceiptRequest.Provider());

        ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
        ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
        /* Offline Message Requests */
        ProviderManager.addIQProvider("offline", "http://jabber.org/protocol/offline",
                new OfflineMessageRequest.Provider());
        /* Offline Message Indicator */
        ProviderManager.addExtensionProvider("offline", "http://jabber.org/protocol/offline",
                new OfflineMessageInfo.Provider());
        ProviderManager.addIQProvider("query", "http://jabber.org/protocol/bytestreams",
                new BytestreamsProvider());
        ProviderManager.addExtensionProvider("x", "jabber:x:delay", new DelayInfoProvider());
        ProviderManager.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());
        ServiceDiscoveryManager.setDefaultIdentity(IXVERA_IDENTITY);
    }

    /**
     * Receives Message packets once authenticate attaches it; XMPP_ fills it through
     * RecievePacketListener_.
     */
    @Bean
    public RecievePacketListener recievePacketListener;
    /**
     * Static, so all instances share it. Only the authenticated callback sets it true, and while
     * it is false authenticate first requires UserAPI.doLoginById to succeed.
     */
    public static boolean connectFlag = false;

    /**
     * Closed and closed-on-error both go to onDisconnected, which may reconnect; connected and
     * authenticated both trigger doResendMessage.
     */
    public ConnectionListener mConnectionListener = new ConnectionListener() {

        @Override
        public void connectionClosedOnError(Exception arg0) {
            Log.w(TAG, "... connectionClosedOnError");
            onDisconnected();
        }

        @Override
        public void connected(XMPPConnection xmppConnection) {
            Log.w(TAG, "connected. 登录系统OK。");
            doResendMessage();
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection) {
            // Set before doResendMessage so that its isOnline check can pass on this connection.
            connectFlag = true;
            Log.w(TAG,
                    "XMPP AUTH request OK![" + Globals.userId
                            + "];Connected=" + conn.isConnected() + ";Authen="
                            + conn.isAuthenticated());
            Log.w(TAG, "authenticated. 登录系统OK。");
            doResendMessage();
        }

        @Override
        public void connectionClosed() {
            Log.w(TAG, "... connectionClosed");
            onDisconnected();
        }

        @Override
        public void reconnectingIn(int arg0) {
            // Each reconnect countdown tick also requests missed offline data; downChatOfflineMsg
            // returns early without a token or a network.
            downChatOfflineMsg();
            Log.w(TAG, "TODO reconnectingIn");
        }

        @Override
        public void reconnectionFailed(Exception arg0) {
            Log.w(TAG, "TODO reconnectionFailed");
        }

        @Override
        public void reconnectionSuccessful() {
            Log.w(TAG, "TODO reconnectionSuccessful");

        }
    };

    /**
     * Reads the static conn, so it must run after authenticate assigns the new connection and
     * before connect. Auto receipts make the manager answer incoming receipt requests; receipts
     * that arrive are only logged.
     */
    private static void initServiceDiscovery() {
        // register connection features
        DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(conn);
        dm.enableAutoReceipts();
        dm.addReceiptReceivedListener(new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
                Log.d("XMPP", "got delivery receipt for " + receiptId);
            }
        });

        // add features
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(conn);

        // These features are advertised in this connection's service discovery replies.
        sdm.addFeature("http://jabber.org/protocol/caps");
        sdm.addFeature("urn:xmpp:avatar:metadata");
        sdm.addFeature("urn:xmpp:avatar:metadata+notify");
        sdm.addFeature("urn:xmpp:avatar:data");
        sdm.addFeature("http://jabber.org/protocol/xhtml-im");
        sdm.addFeature("http://jabber.org/protocol/commands");
        sdm.addFeature("http://jabber.org/protocol/si");
        sdm.addFeature("http://jabber.org/protocol/bytestreams");
        sdm.addFeature("http://jabber.org/protocol/ibb");
        sdm.addFeature("http://jabber.org/protocol/feature-neg");
        sdm.addFeature("jabber:iq:privacy");

    }

    /**
     * Time of the last history fallback; its starting value of 0 lets the first call through the
     * ten-second check.
     */
    private static long lastGetOffline = 0;

    /**
     * 下载一对一聊天离线消息
     * 
     * @throws Exception
     *             异常
     */
    public static void downChatOfflineMsgByState() throws Exception {
        // The response is an array of positional rows: toUserId, message, pid, createAt,
        // sessionId, msgType. A null body or a one-character body is skipped.
        String jsonMsg = HttpUtil.post("chat/offline.json", "");
        if (jsonMsg != null && jsonMsg.length() > 1) {
            JSONArray ja = new JSONArray(jsonMsg);
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONArray row = ja.getJSONArray(i);
                    Chat cc = new Chat();
                    cc.toUserId = row.getLong(0);
                    cc.msg = row.getString(1);
                    cc.pid = row.getString(2);
                    cc.createAt = row.getLong(3);
                    cc.sessionId = row.getString(4);
                    cc.msgType = row.getInt(5);
                    // sendok 2 is the same value the history path below sets.
                    cc.sendok = 2;
                    RecievePacketListener.doRecChatMsg(cc);
                } catch (Exception e) {
                    Log.e(TAG, "HttpGet一对一聊天消息分析出错", e);
                }
            }
            // More than 1000 rows requests another batch: 1001 rows trigger a second call, 1000 do
            // not. An exception in that call reaches the caller.
            if (ja.length() > 1000) {
                downChatOfflineMsgByState();
            }
        }
    }

    public static void downChatOfflineMsg() {

        if (Globals.token == null) { // 未登录
            return;
        }
        if (!NetUtil.networkCheck()) {
            return; // 网络不可用
        }
        // lastGetOffline is set only after the history fallback, so this ten-second gap applies
        // only once a fallback has run.
        if ((System.currentTimeMillis() - lastGetOffline) >= 10000l) { // 10秒检查一次
        } else {
            Log.w("ChatAPI", "聊天消息丢失检查太快,间隔10秒内.");
            return;
        }
        // Queued replies, charm messages and uploads are sent before missed chats are fetched.
        sendOffTopicReply();
        sendOffCharmMsg();
        sendOffCharmUpuser();
        Log.i("ChatAPI", "聊天消息丢失检查！");
        // The history endpoint is used only when the offline endpoint throws. It resumes from the
        // pid of the newest Chat row, or from an empty pid when there is none.
        try {
            downChatOfflineMsgByState();
        } catch (Exception e1) {
            Log.e(TAG, "HttpGet chat/offline.json 一对一聊天消息分析出错", e1);
            try {
                String pid = null;
                Chat mchat = DAOBase.queryForFirst(Chat.class, SqliteArguments.getDefaultArguments()
                        .setOrder("id desc limit 0,1"));
                if (mchat != null) {
                    pid = mchat.pid;
                } else {
                    pid = "";
                }
                String jsonMsg = HttpUtil.post("chat/history.json", "pid=" + pid);
                if (jsonMsg != null && jsonMsg.length() > 1) {
                    JSONArray ja = new JSONArray(jsonMsg);
                    for (int i = 0; i < ja.length(); i++) {
                        try {
                            JSONObject jo = ja.getJSONObject(i);
                            Chat cc = new Chat();
                            cc.msgType = jo.getInt("sendType");
                            cc.pid = jo.getString("pid");
                            cc.msg = jo.getString("message");
                            // The sender's fromJID is stored in toUserId, the same field the
                            // offline path fills from column 0.
                            cc.toUserId = jo.getLong("fromJID");
                            cc.createAt = jo.getLong("sendtime");
                            cc.sessionId = jo.getString("sessionId");
                            cc.sendok = 2;
                            RecievePacketListener.doRecChatMsg(cc);
                        } catch (Exception e) {
                            Log.e(TAG, "HttpGet一对一聊天消息分析出错", e);
                        }
                    }
                    // More than 10 objects call the whole method again, including the uploads and
                    // another offline.json attempt, before lastGetOffline is set below.
                    if (ja.length() > 10) {
                        downChatOfflineMsg();
                    }
                }
                lastGetOffline = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends each reply with sendok -1 through ReplyAPI. State 0 deletes the local row and syncs
     * topics. State 2 means the topic is gone, so the row is deleted and TopicDeleteEvent is
     * posted. A null result or any other state leaves the row for a later call. Each item leaves
     * the list before it is sent, so the loop always ends.
     */
    private static void sendOffTopicReply() {
        LinkedList<Reply> list = DAOBase.list(Reply.class, SqliteArguments.getDefaultArguments()
                .setSelection("sendok=-1"));
        while (list.size() > 0) {
            Reply re = list.getFirst();
            list.removeFirst();
            JSONObject jresult = ReplyAPI.createReply(re);
            if (jresult != null) {
                try {
                    if (jresult.has("state")) {
                        if (jresult.getInt("state") == 0) { // 发送成功
                            re.sendok = 0;
                            ReplyDAO.deleteById(re.id);
                            TopicAPI.syncTopic(true);
                        } else if (jresult.getInt("state") == 2) { // 某话题死亡。
                            re.sendok = 0;
                            ReplyDAO.deleteById(re.id);
                            Consts.BUS.post(new TopicDeleteEvent(re.topicId));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An item leaves the list only after saveLiuyan returns without throwing.
     */
    private static void sendOffCharmMsg() {
        LinkedList<CharmMsg> list = DAOBase.list(
                CharmMsg.class,
                SqliteArguments.getDefaultArguments().setSelection("sendOk=-1"));
        while (list != null && list.size() > 0) {
            try {
                CharmMsg l = list.getFirst();
                CharmAPI.saveLiuyan(l.mobile, l.msg, l.replyMaskName, l.replyId, l.type,
                        l.createMaskName, l.creatAt);
                list.removeFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as sendOffCharmMsg, for UpUser rows sent through uploadUpInfo.
     */
    private static void sendOffCharmUpuser() {
        LinkedList<UpUser> list = DAOBase.list(UpUser.class,
                SqliteArguments.getDefaultArguments().setSelection("sendOk=-1"));
        while (list != null && list.size() > 0) {
            try {
                UpUser u = list.getFirst();
                CharmAPI.uploadUpInfo(u.upMobile, u.msgId);
                list.removeFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so every XMPP and XMPP_ instance uses the same connection; authenticate replaces it.
     */
    private static XMPPConnection conn;

    /**
     * When offline it also calls authenticate, but returns the state found before that attempt, so
     * a reconnect made here shows up only on the next call.
     */
    public boolean isOnline() {
        boolean online = false;
        if (connectFlag && conn != null && conn.isConnected() && conn.isAuthenticated()) {
            online = true;
        } else {
            online = false;
        }
        if (!online) {
            authenticate();
        }
        return online;
    }

    /**
     * Returns true only when online and sendPacket did not throw; through isOnline, an offline
     * call also starts a reconnect attempt.
     */
    public boolean commitPacket(Message pk) {
        boolean sent = false;
        if (isOnline()) {
            try {
                conn.sendPacket(pk);
                sent = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    /**
     * Reconnects only with a network, while BaseActivity.exit is false and UserAPI.checkLogin
     * passes. A failed login check is logged as a login from another client.
     */
    private void onDisconnected() {
        try {
            if (NetUtil.networkCheck() && !BaseActivity.exit) {
                if (UserAPI.checkLogin()) {
                    authenticate();
                    Log.w(TAG, "connectionClosed.重新登录系统。");
                } else {
                    Log.w(TAG, "已从其它客户端登录");
                }
            } else {
                Log.w(TAG, "网络不可用");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开连接
     * 
     */
    public void authenticate() {
        // Guards run in order: a login elsewhere, missing user data, no network and an already
        // usable connection each return without touching conn.
        if (Consts.LoginFromOther) {
            Log.w(TAG, "已从其他的地方登录了。不能自动登录。");
            return;
        }
        if (!Globals.isLogin()) {
            Log.w(TAG, "用户信息未初始化。");
            return;
        }
        if (!NetUtil.networkCheck()) {
            Log.e(TAG, "网络不可用。");
            return;
        }

        if (connectFlag && conn != null && conn.isConnected() && conn.isAuthenticated()) {
            return;
        }
        try {
            // The old connection is closed before it is replaced; errors from closing are ignored.
            if (conn != null) {
                conn.disconnect();
            }
        } catch (Exception e) {
        }

        if (Globals.openfireServe == null) {
            Globals.openfireServe = "chat.example";
        }
        // 5222 is the standard XMPP client port, used when none is set.
        if (Globals.openfirePort == 0) {
            Globals.openfirePort = 5222;
        }

        try {
            // Until the first authenticated callback, the HTTP login must succeed first; a false
            // result ends the attempt.
            if (!connectFlag) {
                if (!UserAPI.doLoginById()) {
                    Log.w(TAG, "掉线重连XMPP。先登录API踢掉其它已登录客户端。");
                    return;
                }
            }

            downChatOfflineMsg();
            // Puts PLAIN at position 0 of Smack's preferred SASL mechanisms.
            SASLAuthentication.supportSASLMechanism("PLAIN", 0);
            // 创建连接配置对象
            Consts.LoginFromOther = false;
            ConnectionConfiguration config = new ConnectionConfiguration(Globals.openfireServe,
                    Globals.openfirePort);

            config.setDebuggerEnabled(false);
            config.setCompressionEnabled(false);
            config.setReconnectionAllowed(true);
            config.setRosterLoadedAtLogin(false);
            // With security mode required, the connection fails if the server does not offer TLS.
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            config.setSendPresence(true);

            // 创建连接
            conn = new XMPPTCPConnection(config);

            initServiceDiscovery();
            conn.connect();
            // 避免重复注册监听
            if (mConnectionListener != null) {
                conn.removeConnectionListener(mConnectionListener);
            }
            if (recievePacketListener != null) {
                conn.removePacketListener(recievePacketListener);
            }
            // 用于接收Jabber服务器中的信息
            conn.addPacketListener(recievePacketListener, new PacketTypeFilter(Message.class));
            conn.addConnectionListener(mConnectionListener);
            // Logs in with the numeric user id as the username. On any failure the catch only
            // logs, leaving connectFlag unchanged.
            conn.login(String.valueOf(Globals.userId), Globals.password);

        } catch (Exception e) {
            Log.e(TAG, ".XMPP AUTH request FAIL![" + Globals.openfireServe + ";" + Globals.userId
                    + "]; ");
            e.printStackTrace();
        }

    }

    /**
     * 关闭连接
     * 
     */
    public void disconnect() {
        // Closes the connection without changing conn or connectFlag, so the next isOnline call
        // sees it disconnected and calls authenticate.
        try {
            if (conn != null) {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(Chat chat) {
        // The pid becomes the packet id, which keys peddingMaps and is the id that delivery
        // receipts refer to.
        if (chat.pid == null) {
            chat.pid = Message.nextID();
        }

        // Only chats with sendok 0 and msgType 0 are stored here; MsgDAO.updateByChatMsg runs for
        // every chat.
        if (chat.sendok == 0 && chat.msgType == 0) {
            DAOBase.createOrUpdate(chat);
        }
        MsgDAO.updateByChatMsg(chat);

        Message pk = new Message(chat.toUserId + "@im.example", Message.Type.chat);
        // Requests a delivery receipt. msgType and sId travel as Jive properties, with sId sent as
        // "" when sessionId is null.
        pk.addExtension(new DeliveryReceiptRequest());
        JivePropertiesManager.addProperty(pk, "msgType", chat.msgType);
        JivePropertiesManager.addProperty(pk, "sId", (chat.sessionId == null ? "" : chat.sessionId));
        pk.setPacketID(chat.pid);
        pk.setBody(chat.msg);
        if (!commitPacket(pk)) {
            synchronized (peddingMaps) {
                peddingMaps.put(pk.getPacketID(), pk);
            }
            Log.e(TAG, "发送MucMsg MSG 时XMPP 连接不可用");
        }
    }

    public void doResendMessage() {
        // The unlocked size check is only a quick exit; the copy below is iterated under the lock.
        if (peddingMaps.size() == 0) {
            return;
        }
        if (isOnline()) {
            synchronized (peddingMaps) {
                // Iterating a copy of the values lets entries be removed from the map inside the
                // loop without a ConcurrentModificationException.
                for (Message msg : new ArrayList<Message>(peddingMaps.values())) {
                    try {
                        Log.i(TAG,
                                "发送消息:pid=" + msg.getPacketID() + ";body=" + msg.getBody()
                                        + ";msgType="
                                        + JivePropertiesManager.getProperty(msg, "msgType"));
                        if (commitPacket(msg)) {
                            peddingMaps.remove(msg.getPacketID());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only sent messages leave the map; one that fails during resend waits for the
                // next connect.
            }
            // Runs once a resend pass completes, whatever its results.
            TopicAPI.syncTopic(false);
        }
    }
}
