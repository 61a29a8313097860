/*
 * Keeps one Msg summary row per sessionId, built from incoming Chat records, and answers badge
 * questions by counting or summing rows of given types for Globals.userId. updateByChatMsg looks
 * up the session row and calls updateMsgNum to raise the unread count unless that chat is on
 * screen. It then creates or updates the row. Deleting topic rows or a single row runs on the
 * batch queue, and each delete then posts MsgHasChangeEvent on Consts.BUS so listeners can
 * refresh.
 */
package me.ixvera.masks.dao;

import android.content.ComponentName;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.BatchQueue;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.Utils;
import me.ixvera.masks.activity.ChatActivity;
import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.event.MsgHasChangeEvent;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

public class MsgDAO {

	/**
	 * Rows with a null or blank sessionId are dropped silently. updateTime is stamped with the
	 * current time, so the createAt value that updateByChatMsg copies into it before calling here
	 * is replaced.
	 */
	public static void create(Msg msg) {
		if (msg != null && (msg.sessionId != null && msg.sessionId.trim().length() > 0)) {
			msg.updateTime = System.currentTimeMillis();
			DAOBase.create(msg);
		}
	}

	public static Msg updateByChatMsg(Chat updateMsg) {
		Msg msg = null;
		try {
			// Chats with msgType 9, or without a sessionId, never touch the summary table, and for
			// them the method returns null.
			if (updateMsg.sessionId != null && updateMsg.msgType != 9) {
				msg = DAOBase.queryForFirst(Msg.class,
						SqliteArguments.getDefaultArguments().setSelection("sessionId=?")
								.setSelectionArgs(updateMsg.sessionId));
				if (msg == null) { // add
					msg = new Msg();
					msg.setMsg(updateMsg);
					msg.sessionId = updateMsg.sessionId;
					msg.updateTime = updateMsg.createAt;
					msg.toUserId = updateMsg.toUserId;
					// A msgState of 7 left by setMsg is kept rather than replaced by msgType.
					if (msg.msgState != 7) {
						msg.msgState = updateMsg.msgType;
					}
					updateMsgNum(updateMsg, msg);
					msg.orwerId = Globals.userId;
					System.out.println("接收到消息sessionId:" + updateMsg.sessionId);
					// A sessionId with at least three ';'-separated parts whose third part starts
					// with "PP," marks a bubble conversation, stored as type 100. For example
					// "a;b;PP,x" gives type 100, and clearPPMsg and isHaveBubbleMsg select on that
					// type.
					if (updateMsg.sessionId.indexOf(";") > 0) {
						String[] parts = updateMsg.sessionId.split(";");
						// 判断气泡消息
						if (parts.length >= 3 && parts[2].startsWith("PP,")) {
							msg.type = 100;
							System.out.println("接收到消息Msg--Type:" + msg.type);
						}
					}
					create(msg);
				} else {// update
					// An existing row keeps its type. Its count, time, content and state change,
					// and msgState is replaced without the state 7 check used when adding.
					updateMsgNum(updateMsg, msg);
					msg.updateTime = updateMsg.createAt;
					msg.setMsg(updateMsg);
					msg.msgState = updateMsg.msgType;
					System.out.println("接收到消息Msg--Type:" + msg.type);
					DAOBase.update(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception yields null, even when the row was already found or built.
			msg = null;
		}
		return msg;
	}

	/**
	 * 更新消息数
	 */
	private static void updateMsgNum(Chat updateMsg, Msg msg) {
		// The count rises unless the top activity is ChatActivity_ and currentSessionId is null or
		// equal to this session. With no top activity it always rises.
		if (BaseApplication.isTopActivity()) {
			ComponentName cn = BaseApplication.getTopActivity();
			// 不在聊天页面，或聊天页面显示的是其他会话
			if (!ChatActivity_.class.getName().equals(cn.getClassName()) || ChatActivity.currentSessionId != null
					&& !ChatActivity.currentSessionId.equals(updateMsg.sessionId)
					&& ChatActivity_.class.getName().equals(cn.getClassName())) {
				msg.num = msg.num + 1;
			}
		} else {
			msg.num = msg.num + 1;
		}
	}

	/**
	 * A null sessionId returns null without querying.
	 */
	public static Msg findBySessionId(String sessionId) {
		if (sessionId == null) {
			return null;
		}
		return DAOBase.queryForFirst(Msg.class, SqliteArguments.getDefaultArguments().setSelection(
				"sessionId=?").setSelectionArgs(sessionId));
	}

	public static void clearTopicMsg() {

		// The delete runs later on the batch queue, so this method returns before the rows are
		// gone; listeners learn of it through MsgHasChangeEvent.
		Utils.batchQueue(new BatchQueue() {

			@Override
			public void exec() {
				try {
					// Removes every row with a negative type for the current user, which includes
					// the type -1 and -3 rows that isHaveNewFriendsMsg reads.
					DAOBase.delete(Msg.class, SqliteArguments.getDefaultArguments().setSelection(
							"type<0 and orwerId =" + Globals.userId));
					Consts.BUS.post(new MsgHasChangeEvent());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Runs at once on the caller's thread and posts no event, unlike clearTopicMsg.
	 */
	public static void clearPPMsg() {
		DAOBase.delete(
				Msg.class,
				SqliteArguments.getDefaultArguments().setSelection("type=100 and orwerId =?")
						.setSelectionArgs(Long.toString(Globals.userId)));
	}

	public static boolean isHaveNewFoundMsg() {
		return isHaveNewFriendsMsg();
	}

	public static boolean isHaveNewFriendsMsg() {
		// Type -1 rows count by their summed num, but type -3 rows count by existence alone, so a
		// type -3 row whose num is 0 still reports news.
		int friendsNum = DAOBase
				.queryInt(
						Msg.class,
						SqliteArguments
								.getDefaultArguments()
								.setProjections("sum(num)")
								.setSelection(
										"type=-1  and orwerId =?")
								.setSelectionArgs(Long.toString(Globals.userId)));
		if (friendsNum > 0) {
			return true;
		}

		int folloNum = DAOBase
				.queryInt(
						Msg.class,
						SqliteArguments
								.getDefaultArguments()
								.setProjections("count(*)")
								.setSelection(
										"type=-3 and orwerId =?")
								.setSelectionArgs(Long.toString(Globals.userId)));
		return folloNum > 0;
	}

	/**
	 * Despite the name, this returns the summed num of the user's type 100 rows whose state is not
	 * 6, not a boolean.
	 */
	public static int isHaveBubbleMsg() {
		return DAOBase
				.queryInt(
						Msg.class,
						SqliteArguments.getDefaultArguments()
								.setProjections("sum(num)")
								.setSelection(
										"type=100 and msgState!=6 and orwerId =?")
								.setSelectionArgs(Long.toString(Globals.userId)), 0);
	}

	public static boolean isSecretMsg() {
		// True when the current user has a type 0 row holding a non-null msg.
		int num = DAOBase.queryInt(Msg.class, SqliteArguments.getDefaultArguments().setProjections("count(*)")
				.setSelection("type=0 and orwerId =?  and msg is not null").setOrder("orderNum desc,updateTime desc")
				.setSelectionArgs(Long.toString(Globals.userId)));
		return num > 0;
	}

	/**
	 * 删除消息
	 */
	public static void deleteById(final int id) {
		// The delete is queued for later, and listeners are told through MsgHasChangeEvent once it
		// has run.
		Utils.batchQueue(new BatchQueue() {

			@Override
			public void exec() {
				try {
					DAOBase.delete(Msg.class, SqliteArguments.getDefaultArguments().setSelection("id=" + id));
					Consts.BUS.post(new MsgHasChangeEvent());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
