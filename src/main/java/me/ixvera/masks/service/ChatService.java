/*
 * Offers chat work as intent-service actions. The actions cover XMPP disconnect and send, login,
 * contact sync, block and unblock messages, topic deletion checks, charm and topic-time refreshes,
 * and running a batch queue. Callers build intents through intent(), and the subclass's
 * onHandleIntent routes each action to one method here. The xmpp field is filled in the subclass's
 * onCreate before any action runs.
 */
package me.ixvera.masks.service;

import android.content.Intent;
import android.util.Log;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.BatchQueue;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.api.CharmAPI;
import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.daos.TopicDAO;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.event.XMPPLoginFromOther;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.ServiceAction;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

/**
 * 
 * @Description: 聊天核心服务调用类
 * 
 */
@EIntentService
public class ChatService extends ContactService {
	private static final String TAG = "ChatService";
	@Bean
	XMPP xmpp;

	public ChatService() {
		this("");
	}

	public ChatService(String name) {
		super(name);
	}

	/**
	 * to supply the Context
	 */
	public static ChatService_.IntentBuilder_ intent() {
		// Uses the application context, so callers that hold no Context can still start actions.
		return ChatService_.intent(BaseApplication.context);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	}

	@ServiceAction
	public void doPing() {
	}

	@ServiceAction
	public void doDisconnect() {
		try {
			// The static connectFlag is cleared before disconnecting, and any exception from
			// disconnect is dropped.
			XMPP.connectFlag = false;
			xmpp.disconnect();
		} catch (Exception e) {

		}
	}

	@ServiceAction
	public void sendPacket(Chat message) {
		xmpp.sendMessage(message);
	}

	/**
	 * 
	 * @Description: 初始连接Xmpp 验证用户信息
	 */
	@ServiceAction
	public void initXMPP() {
		// A logged-out user gets an XMPPLoginFromOther event on the bus instead of a connection
		// attempt.
		if (!Globals.isLogin()) {
			Consts.BUS.post(new XMPPLoginFromOther());
			return;
		}
		// Authentication is tried only when NetUtil reports a network; otherwise an error is
		// logged and nothing else happens.
		if (NetUtil.networkCheck()) {
			xmpp.authenticate();
		} else {
			Log.e(TAG,
					"");
		}
	}

	/**
	 * 通讯录联系人同步，添加删除
	 * 
	 * @descriptionsyncContact
	 */
	@ServiceAction
	public void syncContact() {
		syncContactByDeviceId();
	}

	/**
	 * 请求解禁
	 * 
	 */
	@ServiceAction
	public void postUnBlockRequest(long userId, String sessionId) {
		try {
			Chat message = new Chat();
			message.createAt = 0;
			message.toUserId = userId;

			// Session id resolution goes in order: the given id, then the sessionId of this user's
			// Msg with the highest id, then an empty string.
			if (sessionId != null) {
				message.sessionId = sessionId;
			} else {
				Msg msg = DAOBase.queryForFirst(Msg.class,
						SqliteArguments.getDefaultArguments()
								.setSelection("toUserId=" + userId).setOrder("id desc"));
				if (msg != null) {
					message.sessionId = msg.sessionId;
				} else {
					message.sessionId = "";
				}
			}

			// The request carries Globals.mobile as its body with type 8. Message.nextID gives
			// each outgoing packet a fresh Smack id.
			message.msg = Globals.mobile;
			message.msgType = 8;
			message.pid = Message.nextID();
			xmpp.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拒绝解禁
	 * 
	 * @param userId
	 * @param sessionId
	 */
	@ServiceAction
	public void postUbBlock(long userId, String sessionId) {
		try {
			String param = "userId=" + userId;
			// The server call comes first, so if it throws, the type 9 chat message below is not
			// sent.
			HttpUtil.post("contact/unblock.json", param);

			Chat message = new Chat();
			message.createAt = 0;
			message.toUserId = userId;
			message.sessionId = sessionId;
			message.msg = "";
			message.msgType = 9;
			message.pid = Message.nextID();

			xmpp.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@ServiceAction
	public static void getTopicDeleteById(long sysId) {
		try {
			String reslut = HttpUtil.post(
					"topic/getTopicById.json", "id=" + sysId, true);
			JSONObject jso = new JSONObject(reslut);
			// getInt throws when isDelete is missing, and any failure leaves the local topic in
			// place.
			int isDelete = jso.getInt("isDelete");

			if (isDelete == 1) {
				// The local copy is removed only when the server reports isDelete as 1.
				TopicDAO.deleteBySysId(sysId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@ServiceAction
	public static void getCharmInfoService() {
		CharmAPI.getCharmInfo();
	}

	@ServiceAction
	public static void getLastTopicTimeService() {
		TopicAPI.getLastTopicTime();
	}

	@ServiceAction
	public void batchQueue(BatchQueue bQueue) {
		// The queue arrives deserialized from the intent extras, and its exec runs inside the
		// service's intent handling.
		bQueue.exec();
	}
}
