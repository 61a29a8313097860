/*
 * Static helpers that start chats, build session ids and send SMS invites. Each chat entry point
 * first looks for an earlier Msg row of the current user whose sessionId fits the entry point's
 * pattern and reuses it, or else builds a new id. It then looks up the first Msg with that exact
 * id and stops with a toast when msgState is 6 or -6. Otherwise it calls chat(Context, long,
 * String), which opens ChatActivity_. Globals.userId must already be set, because every session id
 * and query includes it.
 */
package me.ixvera.masks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.LinkedList;

import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.contact.PhoneContactListActivity;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.daos.TopicDAO;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.paopao.Bubble;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.utils.RandomUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

/**
 * 
 * 各种工具
 *
 */
public class Utils {
	public static void batchQueue(BatchQueue q) {
		
		// Hands the queue to ChatService through its intent builder and starts the service.
		ChatService.intent().batchQueue(q).start();
		
	}
	
	public static String getSecretCondition() {
		// Returns a WHERE fragment padded with spaces on both ends so it can be joined directly
		// into a larger selection string.
		return " type=0 and (msgState=0 or msgState=8 or msgState=-7 or msgState=-6) and orwerId= "+ Globals.userId + " ";
	}
	
	public static void chat(final Context act,final long userId) {
		// Builds a new id of the form "ownId;randomNick;hexTime", with any ';' removed from the
		// nickname so the three fields stay split correctly.
		chat(act, userId, Globals.userId + ";"
				+ RandomUtil.randomNickName().replace(";", "") + ";"
				+ Long.toHexString(System.currentTimeMillis()));
	}
	
	public static void chat(final Context act,final long userId, String sessionId) {
		// User 1 always gets a fixed session id, whatever id the caller passed in.
		if (userId == 1) {
			sessionId = "1;" + "疯狂的小秘书;" + Globals.userId;
		}
		Intent i = new Intent(act, ChatActivity_.class);
		// Any context that is not a PhoneContactListActivity or a subclass of it is cast to
		// Activity, so callers must pass an Activity there.
		if (PhoneContactListActivity.class.isAssignableFrom(act.getClass())) {
			BaseApplication_.chatFromIntent = null;
		} else {
			BaseApplication_.chatFromIntent = ((Activity)act).getIntent();
		}
		i.putExtra("sessionId", sessionId);
		i.putExtra("userId", userId);
		act.startActivity(i);
	}

	public static String fmtMobile(String mobile) {
		// Strips the +86 prefix, dashes and spaces, so "+86 123-4567" becomes "1234567".
		return mobile.replace("+86", "").replace("-", "").replace(" ", "");
	}
	
	public static String encode(String s) {
		try {
			// If encoding throws, the input string is returned unchanged.
			s = URLEncoder.encode(s, "utf-8");
		} catch (Exception e) {
		}
		return s;
	}
	
	/**
	 * 与好友聊天
	 * 
	 * @param topic 话题
	 * @param toUserId 对方id
	 * 
	 * */
	public static void chat(Context context, Topic topic, long toUserId) {
		String sessionId;
		String nickOther = TopicDAO.getMaskNameByTopicIdAndUserId(topic, toUserId);
		// A friend reached through a non-secret topic gets a new random session each time, so such
		// chats are never reused.
		if(!topic.isSecret() && ContactDAO.isFriend(toUserId)) {
			sessionId = Globals.userId + ";" + RandomUtil.randomNickName() + ";" + Long.toHexString(System.currentTimeMillis());
		} else {
//			查看是否已经与此人聊过,是的话用原來的会话ID
			LinkedList<Msg> msgs = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments().setSelection("sessionId like '%;" + Long.toHexString(topic.sysId) + "' and sessionId like '%" + nickOther.replace("'", "''") + "%' and orwerId=" + Globals.userId));
			if(msgs == null || msgs.size() < 1) {
				// The smaller user id leads and its mask comes first, so both sides build the same
				// id. For own id 5, other id 9 and topic sysId 255 the id is
				// "5,myMask;otherMask;ff".
				if(Globals.userId < toUserId) {
					sessionId = Globals.userId + "," + TopicDAO.getMaskNameByTopicIdAndUserId(topic, Globals.userId) + ";" + nickOther +";" + Long.toHexString(topic.sysId);
				} else {
					sessionId = toUserId + "," + nickOther +";" + TopicDAO.getMaskNameByTopicIdAndUserId(topic, Globals.userId) + ";" + Long.toHexString(topic.sysId);
				}
			} else {
				// With several matches, the first row of the list is used.
				sessionId = msgs.getFirst().sessionId;
			}
		}
		Msg msg = DAOBase.queryForFirst(Msg.class, SqliteArguments.getDefaultArguments().setSelection("sessionId='" + sessionId.replace("'", "''") + "'"));
		if(msg != null) {
			// State 6 means the current user blocked this person and -6 means the other side did,
			// so both stop before any activity is opened.
			if(msg.msgState == 6) {
				Toast.makeText(context, "你已阻止与此人聊天", Toast.LENGTH_LONG).show();
				return;
			} else if(msg.msgState == -6) {
				Toast.makeText(context, "对方已阻止与你聊天", Toast.LENGTH_LONG).show();
				return;
			}
		}
		chat(context, toUserId, sessionId);
	}
	
	public static void chat(Context context, String nickOther, String mobile, long toUserId) {
		String sessionId;
		// fmtMobile must leave only digits, or Long.parseLong throws NumberFormatException. Mobile
		// sessions end in ";ML," plus the number in hex.
		LinkedList<Msg> msgs = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments().setSelection("sessionId like '%;" + nickOther.replace("'", "''") + ";ML," + Long.toHexString(Long.parseLong(fmtMobile(mobile))) + "' and orwerId=" + Globals.userId));
		if(msgs == null || msgs.size() < 1) {
			sessionId = Globals.userId + "," + RandomUtil.randomNickName() + ";" + nickOther + ";ML," + Long.toHexString(Long.parseLong(fmtMobile(mobile))); 
		} else {
			sessionId = msgs.getFirst().sessionId;
		}
		Msg msg = DAOBase.queryForFirst(Msg.class, SqliteArguments.getDefaultArguments().setSelection("sessionId='" + sessionId.replace("'", "''") + "'"));
		if(msg != null) {
			if(msg.msgState == 6) {
				Toast.makeText(context, "你已阻止与此人聊天", Toast.LENGTH_LONG).show();
				return;
			} else if(msg.msgState == -6) {
				Toast.makeText(context, "对方已阻止与你聊天", Toast.LENGTH_LONG).show();
				return;
			}
		}
		chat(context, toUserId, sessionId);
	}
	
	/** 冒泡聊天
	 * 
	 * */
	public static void PPchat(Context context, Bubble b) {
		String sessionId;
		LinkedList<Msg> msgs = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments().setSelection("sessionId like '%;" + b.name.replace("'", "''") + ";PP," + Long.toHexString(b.id) + "' and orwerId=" + Globals.userId));
		if(msgs == null || msgs.size() < 1) {
			sessionId = Globals.userId + "," + RandomUtil.randomNickName() + ";" + b.name + ";PP," + Long.toHexString(b.id);
		} else {
			sessionId = msgs.getFirst().sessionId;
		}
		int chatCount = DAOBase.queryInt(Chat.class, SqliteArguments.getDefaultArguments().setProjections(
				"count(*)").setSelection("sessionId='" + sessionId.replace("'", "''") + "'"), 0);
		// The first reply to a bubble stores the bubble as a Chat and creates its Msg row, so the
		// session later appears in the message list.
		if(chatCount == 0) {
			// 第一次回复冒泡时，先把冒泡内容存为一条聊天记录
			Chat chat = new Chat();
			chat.sessionId = sessionId;
			chat.msg = b.msg;
			chat.createAt =  b.createTime;
			// Appending the current time to the bubble id gives each stored copy a different pid.
			chat.pid = "" + b.id + System.currentTimeMillis();
			chat.sendok = 2;
			chat.ppstate = 1;
			chat.toUserId = b.toUserId; //我回复谁？
			DAOBase.create(chat);
			Msg msg = new Msg();
			msg.setMsg(chat);
			msg.sessionId = chat.sessionId;
			msg.updateTime = System.currentTimeMillis();
			msg.toUserId = chat.toUserId;
			msg.num = 0;
			
			if(msg.msgState != 7) {
				msg.msgState = chat.msgType;
			}
			// Type 100 marks this row as coming from a bubble, unlike the type 0 rows matched by
			// getSecretCondition.
			msg.type = 100;
			msg.orwerId = Globals.userId;
			DAOBase.create(msg);
		}
		
		Msg msg = DAOBase.queryForFirst(Msg.class, SqliteArguments.getDefaultArguments().setSelection("sessionId='" + sessionId.replace("'", "''") + "'"));
		if( msg!=null) {
			if(msg.msgState == 6) {
				Toast.makeText(context, "你已阻止与此人聊天", Toast.LENGTH_LONG).show();
				return;
			} else if(msg.msgState == -6) {
				Toast.makeText(context, "对方已阻止与你聊天", Toast.LENGTH_LONG).show();
				return;
			}
		}
		chat(context, b.toUserId, sessionId);
	}

	public static void smsInviteFriend(Contact contact, Context context) {
		// Invites are limited to one per 24 hours (86,400,000 ms) per contact, measured from the
		// stored smsInvite time.
		if(System.currentTimeMillis()-contact.smsInvite <= 24*3600*1000) {
			Log.i(Utils.class.getSimpleName(), "短信邀请:" + contact.phone + ":" + ((System.currentTimeMillis()-contact.smsInvite)/1000) + "s;一天只能邀请一次");
			return;
		}
		String sms = contact.name +",我在玩面具，你也来玩玩 http://url.cn/OX19EV";
		Log.i(Utils.class.getSimpleName(), "发送短信长度:"+sms.length()+";"+sms);
		// 70 characters is the limit for a single SMS made of non-Latin characters, so longer
		// invites are refused with a toast.
		if(sms.length() <= 70) {
			Log.i(Utils.class.getSimpleName(), "短信邀请:" + contact.phone);
			// The timestamp is saved before the SMS app is launched, so a launch that throws still
			// counts toward the daily limit.
			contact.smsInvite=System.currentTimeMillis();
			DAOBase.update(contact);
			try {
				Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" +  contact.phone)); 
				it.putExtra("sms_body", sms); 
				context.startActivity(it);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, "邀请内容:[" + sms +"]内容太长", Toast.LENGTH_LONG).show();
		}
	}
	
}
