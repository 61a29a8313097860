/*
 * Consumes incoming XMPP message packets and turns them into local database changes and event-bus
 * posts. processPacket routes each packet by error, subject and type: topic, system and charm
 * subjects go to the injected parsers. Plain messages either update delivery flags on stored Chat
 * rows, or parsentChat builds them into a Chat that doRecChatMsg dispatches on msgType. The static
 * helpers keep the conversation summary rows (Msg) in step with chat, block, unblock-request,
 * unblock and end-session signals. They match a conversation by sessionId plus the peer's toUserId
 * and post each changed row on Consts.BUS so listeners can refresh.
 */
package me.ixvera.masks.service;

import android.content.ContentValues;
import android.util.Log;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.api.SystemMessageParser;
import me.ixvera.masks.daos.ChatDAO;
import me.ixvera.masks.daos.MsgDAO;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.event.BubbleMsgChange;
import me.ixvera.masks.event.ChatSendOKEvent;
import me.ixvera.masks.event.ReFreshBubbleUnreadNum;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.LangUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.json.JSONObject;

/**
 * The three parser fields are filled in by the generated RecievePacketListener_ subclass; an
 * instance made with plain new leaves them null, and routed subject messages would then fail
 * inside processPacket's catch.
 */
@EBean
public class RecievePacketListener implements PacketListener {

    static final String TAG = "RecievePacketListener";

    @Bean
    TopicMessageParser topicMessageParser;

    @Bean
    SystemMessageParser systemMessageParser;

    @Bean
    CharmMessageParser charmMessageParser;

    /**
     * Handles the server's acknowledgement of a chat this client sent: the body carries the packet
     * id, and the subject ends in ';' plus digits that become the server time. Example: subject
     * "x;12345" gives date "12345", so the Chat row with sendok=0 and that pid gets sendok=1 and
     * createAt 12345, and a ChatSendOKEvent carries the pid and 12345L. A null subject does
     * nothing.
     */
    private static void recReplyChatMsg(Message message) {
        Log.i(TAG, "消息状态报告，服务器已收到，并返回服务器时间:pid=" + message.getBody() + ";subject&date="
                + message.getSubject());
        String subj = message.getSubject();
        if (subj != null) {
            String date = LangUtil.reg(subj, "[^;]*;(\\d+)", 1);
            String pid = message.getBody();
            ContentValues values = new ContentValues();
            values.put("sendok", 1);
            values.put("createAt", date);
            // Restricting the update to sendok=0 means a repeated acknowledgement for the same pid
            // changes no rows, though the event is still posted.
            DAOBase.update(Chat.class, values,
                    SqliteArguments.getDefaultArguments().setSelection("sendok=0 and pid=?")
                            .setSelectionArgs(String.valueOf(pid)));

            Consts.BUS.post(new ChatSendOKEvent(pid, Long.parseLong(date)));
        }
    }

    /**
     * Applies a block from peer userId. It marks the contact with the 4 bit in state, then finds
     * or creates the summary for this session and puts it in state -7 with num 1. A null or
     * whitespace-only sessionId matches rows whose sessionId is null or empty. It then posts the
     * summary and a Chat with msgType 7 that is never stored.
     */
    private static void block(long userId, String sessionId) {
        Contact cnt = DAOBase.queryForFirst(Contact.class,
                SqliteArguments.getDefaultArguments().setSelection("userId=" + userId));
        if (cnt != null) {
            // OR keeps the other state bits; unBlock later masks this same bit away.
            cnt.state = cnt.state | 4;
            DAOBase.update(cnt);
        }
        Msg msg;
        if (sessionId == null || sessionId.trim().length() == 0) {
            msg = DAOBase.queryForFirst(Msg.class,
                    SqliteArguments.getDefaultArguments()
                            .setSelection("(sessionId is null or length(sessionId)=0) and toUserId=" + userId));
        } else {
            msg = DAOBase.queryForFirst(Msg.class,
                    SqliteArguments.getDefaultArguments().setSelection("sessionId=? and toUserId=" + userId)
                            .setSelectionArgs(sessionId));
        }
        if (msg == null) {
            msg = new Msg();
            msg.num = 1;
            msg.msgState = -7;
            msg.toUserId = userId;
            msg.sessionId = sessionId;
            DAOBase.create(msg);
        } else {
            msg.num = 1;
            msg.msgState = -7;
            msg.toUserId = userId;
            msg.sessionId = sessionId;
            DAOBase.update(msg);
        }

        Chat chat = new Chat();
        chat.msgType = 7;
        chat.sessionId = sessionId;
        chat.toUserId = userId;
        Consts.BUS.post(msg);
        Consts.BUS.post(chat);
    }

    /**
     * Records the peer's request to lift a block. The summary's name comes from the contact if one
     * exists for userId; otherwise the passed mobile string is used as both name and title, and
     * "(我是被叫)" is appended to the name. The summary, matched as in block, is created or
     * overwritten with state 8, a fresh updateTime, num 1 and the request text, then posted.
     */
    public static void unBlockRequest(long userId, String mobile, String sessionId) {
        // 请求解除拉黑
        String name;
        String title;
        Contact cnt = DAOBase.queryForFirst(Contact.class,
                SqliteArguments.getDefaultArguments().setSelection("userId=" + userId));

        if (cnt != null) {
            name = cnt.name;
            title = "你的通讯录好友:" + cnt.name + "向您请求解除拉黑";
        } else {
            name = title = mobile;
        }
        name += "(我是被叫)";

        Msg msg;
        if (sessionId == null || sessionId.trim().length() == 0) {
            msg = DAOBase.queryForFirst(Msg.class,
                    SqliteArguments.getDefaultArguments()
                            .setSelection("(sessionId is null or length(sessionId)=0) and toUserId=" + userId));
        } else {
            msg = DAOBase.queryForFirst(Msg.class,
                    SqliteArguments.getDefaultArguments().setSelection("sessionId=? and toUserId=" + userId)
                            .setSelectionArgs(sessionId));
        }
        if (msg == null) {
            msg = new Msg();
            msg.name = name;
            msg.toUserId = userId;
            msg.sessionId = sessionId;
            msg.updateTime = System.currentTimeMillis();
            msg.msgState = 8;
            msg.msg = title + " 请求解除拉黑";
            msg.num = 1;
            DAOBase.create(msg);
        } else {
            // An existing row already matches the sessionId, so only the other fields are
            // rewritten.
            msg.name = name;
            msg.updateTime = System.currentTimeMillis();
            msg.toUserId = userId;
            msg.msgState = 8;
            msg.msg = title + " 请求解除拉黑";
            msg.num = 1;
            DAOBase.update(msg);
        }

        Consts.BUS.post(msg);
    }

    /**
     * Marks the conversation as ended by the peer: the summary gets state -6, num 1 and the ended
     * text. When the summary is absent or in state 6, nothing is written or posted. Type 100
     * summaries also trigger the bubble unread-count and bubble-change events.
     */
    public static void endSession(long userId, String sessionId) {
        // 结束会话
        Msg msg = DAOBase.queryForFirst(Msg.class,
                SqliteArguments.getDefaultArguments().setSelection("sessionId=? and toUserId=" + userId)
                        .setSelectionArgs(sessionId));
        if (msg != null && msg.msgState != 6) {
            msg.msgState = -6;
            msg.msg = "对方已阻止会话";
            msg.num = 1;
            DAOBase.update(msg);
            Consts.BUS.post(msg);
            if (msg.type == 100) {
                Consts.BUS.post(new ReFreshBubbleUnreadNum());
                Consts.BUS.post(new BubbleMsgChange(msg));
            }
        }
    }

    /**
     * Undoes a block by the peer: it clears the contact's block bit and builds a display name such
     * as "[Name]", empty when there is no contact. With a non-blank sessionId it resets that
     * session's summary. Without one it picks this user's most recently updated summary still in
     * block state -7. The chosen summary returns to state 0 with num 1 and a fresh updateTime and
     * is posted; if none is found, only the contact changes.
     */
    public static void unBlock(long userId, String sessionId) {
        // 对方已解除拉黑
        Contact cnt = DAOBase.queryForFirst(Contact.class,
                SqliteArguments.getDefaultArguments().setSelection("userId=" + userId));
        String name;
        if (cnt != null) {
            // Masking with 0xfffffb clears the bit with value 4 that block sets.
            cnt.state = cnt.state & 0xfffffb;
            DAOBase.update(cnt);
            name = "[" + cnt.name + "]";
        } else {
            name = "";
        }
        if (sessionId != null && sessionId.trim().length() > 0) {
            Msg msg = DAOBase.queryForFirst(Msg.class,
                    SqliteArguments.getDefaultArguments().setSelection("sessionId=? and toUserId=" + userId)
                            .setSelectionArgs(sessionId));
            if (msg != null) {
                msg.msgState = 0;
                msg.msg = name + "已解除拉黑";
                msg.num = 1;
                msg.updateTime = System.currentTimeMillis();
                DAOBase.update(msg);
                Consts.BUS.post(msg);
            }
        } else {
            // 没有会话ID时，取该用户最近一条拉黑状态的消息
            Msg msg = DAOBase.queryForFirst(Msg.class, SqliteArguments
                    .getDefaultArguments().setSelection("toUserId=" + userId + " and msgState=-7").setOrder("updateTime desc"));
            if (msg != null) {
                msg.msg = name + "已解除拉黑";
                msg.msgState = 0;
                msg.num = 1;
                msg.updateTime = System.currentTimeMillis();
                DAOBase.update(msg);
                Consts.BUS.post(msg);
            }
        }
    }


    /**
     * Dispatches a parsed incoming Chat on msgType to the helpers above; msgType values without a
     * branch are ignored. For type 8, chat.msg is passed on as the mobile string.
     */
    public static void doRecChatMsg(Chat chat) {
        if (chat == null) { // 对象为空
            Log.e(TAG, "Chat 对象为空。");
            return;
        }
        if (chat.msgType == 0) {

            Msg qMsg = DAOBase.queryForFirst(Msg.class,
                    SqliteArguments.getDefaultArguments().setSelection("sessionId=? and toUserId=" + chat.toUserId)
                            .setSelectionArgs(chat.sessionId));
            // If this session's summary is in state 7 or 6, the message is not stored. Instead a
            // block packet (msgType 7, pid cleared) goes back through ChatService and the method
            // returns.
            if (qMsg != null && (qMsg.msgState == 7
                    || qMsg.msgState == 6)) {
                chat.msgType = 7;
                chat.pid = null;
                ChatService.intent().sendPacket(chat).start();
                Log.e(TAG,
                        "---,对方未收到拉黑消息，再发拉黑消息.会话已拉黑，不能再收到一对一的消息。//TODO移动插件上实现。--" + chat.msg);
                return;
            }
            // A pid already present in the Chat table means a redelivery, so the message is
            // dropped before any write.
            Chat qChat = ChatDAO.findByPid(chat.pid);
            if (qChat != null) {// 重复的消息
                Log.w(TAG, "接收重复消息" + chat.msg + ";PacketID=" + chat.pid);
                return;
            }
            // A third ';'-separated sessionId field starting with "PP" sends the chat to initPP.
            // That call must come before the save, because initPP counts existing rows for the
            // session and only inserts the bubble when there are none.
            if (chat.sessionId.split(";")[2].startsWith("PP")) {
                initPP(chat);
            }
            DAOBase.createOrUpdate(chat);
            try {
                // Messages whose toUserId equals the logged-in user are stored but update no
                // summary and raise no notification.
                if (chat.toUserId != Globals.userId) {

                    Msg msgBean = MsgDAO.updateByChatMsg(chat);
                    Consts.BUS.post(chat);
                    Consts.BUS.post(msgBean);
                    if (msgBean.type == 100) {
                        Consts.BUS.post(new ReFreshBubbleUnreadNum());
                        Consts.BUS.post(new BubbleMsgChange(msgBean));
                    }
                    if (chat.msgType != 7
                            && !BaseApplication.isTopActivity()) {
                        NotificationUtil.chat();
                    }
                } else {
                    Log.w(TAG, "接收自己发给自己的消息？？" + chat.toString());
                }
            } catch (Exception e) {
                // Failures while updating the summary or posting are printed and swallowed; the
                // Chat row is already saved by then.
                e.printStackTrace();
            }
        } else if (chat.msgType == 7) { // 拉黑
            block(chat.toUserId, chat.sessionId);

        } else if (chat.msgType == 8) { // 请求解除拉黑
            unBlockRequest(chat.toUserId, chat.msg, chat.sessionId);

        } else if (chat.msgType == 9) { // 通知已解除拉黑
            unBlock(chat.toUserId, chat.sessionId);

        } else if (chat.msgType == 6) {
            // 对方结束会话
            endSession(chat.toUserId, chat.sessionId);

        }

    }

    /**
     * Inserts the bubble's text as the first Chat of a session. It acts only when no Chat exists
     * yet for the sessionId and the sessionId does not start with the logged-in user's id. The
     * bubble id is the hex number after the comma in the third field: for "PP,1f" the id is 31,
     * and id=31 is posted to bubble/getBubbleById.json. A reply with state 0 becomes a Chat with
     * sendok 1 and ppstate 1. Being static synchronized, two calls never run the count and insert
     * at the same time.
     */
    public static synchronized void initPP(Chat chat) {
        /**
         * 第一次进入首次来自泡泡的聊天窗口，伪造一条气泡信息
         */
        try {
            String[] parts = chat.sessionId.split(";");
            Log.i(TAG, "---首次来自泡泡的聊天" + chat.sessionId);
            int sum = DAOBase.queryInt(Chat.class, SqliteArguments.getDefaultArguments().setProjections("count(*)").setSelection("sessionId=?")
                    .setSelectionArgs(chat.sessionId), 0);
            // 初始化泡泡。
            if (sum == 0 && !chat.sessionId.startsWith(Globals.userId + "")) {
                long bubbleId = Long.parseLong(parts[2].split(",")[1], 16);
                String result = HttpUtil.post("bubble/getBubbleById.json", "id=" + bubbleId, true);
                if (result != null) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("state") && jsonObject.getInt("state") == 0) {
                        String bubblemsg = jsonObject.getString("msg");
                        long createAt = jsonObject.getLong("time");
                        Chat bubbleChat = new Chat();
                        bubbleChat.sessionId = chat.sessionId;
                        bubbleChat.msg = bubblemsg;
                        bubbleChat.createAt = createAt;
                        // The pid is the decimal bubble id followed by the current milliseconds;
                        // for example, id 31 at time 1000 gives "311000".
                        bubbleChat.pid = "" + bubbleId + System.currentTimeMillis();
                        bubbleChat.sendok = 1;
                        bubbleChat.ppstate = 1;
                        bubbleChat.toUserId = chat.toUserId;
                        // chat插入气泡
                        DAOBase.create(bubbleChat);

                    }

                }

            }
        } catch (Exception e) {
            // Parse, network and database errors all end here and only log, so the incoming chat
            // is still saved afterwards.
            Log.e(TAG, "---首次来自泡泡的聊天，聊天表插入泡泡信息失败" + chat.sessionId);
            e.printStackTrace();
        }
    }

    /**
     * Routes each packet in a fixed order. Errors are only logged. The subjects "topic", "system"
     * and "charm" go to their parsers, and groupchat messages are only logged. Everything else is
     * decided by the "msgType" property. Any exception, including a packet that is not a Message,
     * is logged with the packet id rather than thrown back to Smack.
     */
    @Override
    public void processPacket(Packet packet) {
        try {
            Message msg = (Message) packet;
            if (msg.getError() != null) {
                XMPPError err = msg.getError();
                Log.e(TAG, "msg error:code=" + err.getMessage() + ";" + msg.getBody() + ";from=" + msg.getFrom() + ";to="
                        + msg.getTo());
            } else if (msg.getSubject() != null && msg.getSubject().equals("topic")) {
                // 主题消息
                topicMessageParser.parse(msg);
            } else if (msg.getSubject() != null && msg.getSubject().equals("system")) {
                // 系统消息
                systemMessageParser.parse(msg);
            } else if (msg.getSubject() != null && msg.getSubject().equals("charm")) {
                // 魅力消息
                charmMessageParser.parse(msg);
            } else if (msg.getType() == Message.Type.groupchat) {
                Log.e(TAG, "== muc room msg in:" + msg.getFrom() + "==" + msg.getBody() + "==" + msg.getPacketID());
            } else {
                Object msgType = JivePropertiesManager.getProperty(msg, "msgType");
                if (msgType == null) {

                    // Without msgType, a message from the fixed server sender is an
                    // acknowledgement of a chat this client sent.
                    if (msg.getFrom().equals("masks.example")) {
                        recReplyChatMsg(msg);
                    } else {
                        String xml = msg.toXML().toString();
                        // Otherwise a stanza whose XML contains "received" is a delivery receipt.
                        // The regex skips the first id attribute and takes the last one after it:
                        // for <message id="a"><received id="b"/></message> the Chat with pid "b"
                        // gets toUserIsRead=1.
                        if (xml != null && xml.indexOf("received") > 0) { // 是消息状态
                            String id = LangUtil.reg(xml, "(id=[\"'][^\"']*[\"']).*id=[\"']([^\"']*)[\"']", 2);
                            if (id != null) {
                                ContentValues values = new ContentValues();
                                values.put("toUserIsRead", 1);
                                DAOBase.update(Chat.class, values,
                                        SqliteArguments.getDefaultArguments().setSelection("pid=?")
                                                .setSelectionArgs(id));
                                Log.i(TAG, "消息已送达." + id);
                                return;
                            }

                        }
                        // Stanzas without a usable id end here and are otherwise ignored.
                        Log.i(TAG, "未知消息." + xml);
                    }
                } else {

                    parsentChat(msg);

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "== 接收错误消息，没有msgType:body=" + packet.getError() + ";PacketID=" + packet.getPacketID());
            e.printStackTrace();
        }
    }

    /**
     * Builds a Chat from a plain message. msgType and the "sId" session id come from Jive
     * properties, and pid and text come from the packet. toUserId is the sender JID with
     * everything from '@' removed, so "1234@host/res" gives 1234. A non-numeric local part throws,
     * and processPacket catches it.
     */
    private void parsentChat(Message msg) {
        Chat chat = new Chat();

        chat.msgType = (Integer) JivePropertiesManager.getProperty(msg, "msgType");
        chat.toUserId = Long.parseLong(msg.getFrom().replaceAll("[@].*$", ""));

        chat.sessionId = (String) JivePropertiesManager.getProperty(msg, "sId");
        chat.pid = msg.getPacketID();
        chat.msg = msg.getBody();
        Object date = JivePropertiesManager.getProperty(msg, "date");
        // Without a "date" property, createAt is left unset.
        if (date != null) {
            chat.createAt = Long.parseLong((String) date);

        }
        // A sendok of 2 marks a received row, apart from the 0 (awaiting acknowledgement) and 1
        // (acknowledged) values that recReplyChatMsg uses for sent chats.
        chat.sendok = 2;
        doRecChatMsg(chat); // 分解解析

    }

}
