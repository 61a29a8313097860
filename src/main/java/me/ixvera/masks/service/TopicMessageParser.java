/*
 * Handles topic-subject XMPP messages off the caller's thread. It reads msgType from the JSON body
 * and, depending on it, starts topic or reply syncs or posts a delete event. The saveMsg helpers
 * stamp a Msg with the logged-in user as owner, store it, and only then post MsgHasChangeEvent.
 */
package me.ixvera.masks.service;

import android.util.Log;

import java.sql.SQLException;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.api.ReplyAPI;
import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.event.MsgHasChangeEvent;
import me.ixvera.masks.event.TopicDeleteEvent;
import me.ixvera.masks.utils.Constant;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class TopicMessageParser {

    @Background
    public void parse(Message msg) {
        try {
            String body = msg.getBody();
            int msgType = new JSONObject(body).getInt("msgType");

            if (body == null || body.trim().length() == 0) {
                return;
            }
            if (msgType <= 100) {
                return;
            }
            if (msgType == Constant.MsgType.topicReply.type) {
                parseReply(body);
            } else if (msgType == Constant.MsgType.topicCreate.type) {
                parseCreate(body);
            } else if (msgType == Constant.MsgType.topicDelete.type) {
                parseDelete(body);
            } else if (msgType == Constant.MsgType.topicUp.type) {
                parseUp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseUp() throws JSONException, SQLException {
        TopicAPI.syncTopic(false);
    }

    private void parseDelete(String body) throws JSONException {
        long topicId = new JSONObject(body).getLong("topicId");
        Consts.BUS.post(new TopicDeleteEvent(topicId));
    }

    /**
     * Syncs topics only when the creator is another user present in local contacts; otherwise it
     * just logs.
     */
    private void parseCreate(String body) throws JSONException {
        long userId = new JSONObject(body).getLong("userId");
        Contact contact = ContactDAO.findByUserId(userId);
        if (Globals.userId != userId && contact != null) {
            TopicAPI.syncTopic(true);
        } else {
            Log.e("TopicMessageParser", "消息乱通知.");
        }
    }

    /**
     * A reply refreshes both topics and replies, each with its own flag.
     */
    private void parseReply(String body) throws JSONException {
        TopicAPI.syncTopic(false);
        ReplyAPI.syncReply(true);
    }

    //先保存再发广播
    public static void saveMsg(final Msg msg) {
        if (msg != null) {
            // A positive id means the row is already stored, so it is updated; an id of 0 or below
            // creates a new row.
            saveMsg(msg, msg.id > 0);
        }
    }
    public static void saveMsg(final Msg msg, boolean isUpdate) {
        if (msg != null) {
            // The owner is overwritten with the logged-in user before every save.
            msg.orwerId = Globals.userId;
            if (isUpdate) {
                // Only updates refresh updateTime; a created row keeps the value it arrived with.
                msg.updateTime = System.currentTimeMillis();
                DAOBase.update(msg);
            } else {
                DAOBase.create(msg);
            }
            Consts.BUS.post(new MsgHasChangeEvent());
        }

    }
}
