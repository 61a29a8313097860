/*
 * Stores system messages as chat rows in one fixed secretary session and refreshes the message
 * list. parseWelcome writes a single welcome chat unless secret-condition messages already exist.
 * parse reads a "content,timestamp" body, rejects bodies it can't parse and pids already stored,
 * then stores the chat and its Msg, posting both on Consts.BUS. Both methods build the session id
 * from Globals.userId.
 */
package me.ixvera.masks.api;

import android.util.Log;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.Utils;
import me.ixvera.masks.daos.ChatDAO;
import me.ixvera.masks.daos.MsgDAO;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.NotificationUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.EBean;
import org.jivesoftware.smack.packet.Message;

@EBean
public class SystemMessageParser {
	static final String TAG = "SystemMessageParser";

	public static void parseWelcome(String msg){
		// Any existing row matching the secret condition means this account already had messages,
		// so no welcome is shown.
		int count=DAOBase.queryInt(Msg.class, SqliteArguments.getDefaultArguments().setProjections("count(*)").setSelection(Utils.getSecretCondition()));
		if(count>0){
			Log.w(TAG, "重复注册，或重设密码，此时不提示welcome消息");
			return;
		}
		
		String sid = "1;疯狂的小秘书;" + Globals.userId;
		// An earlier welcome chat with the same pid is reused, so the row is overwritten rather
		// than added again.
		Chat chat = ChatDAO.findByPid(sid);
		if(chat==null){
			chat=new Chat();
			chat.pid = sid;
		}
		chat.toUserId = 1;
		chat.msgType=0;
		chat.sessionId = sid;
		chat.msg= msg;
		chat.createAt = System.currentTimeMillis();
		chat.sendok = 2;
		try{
			DAOBase.createOrUpdate(chat);
			Consts.BUS.post(chat);
			Msg msgbean = MsgDAO.updateByChatMsg(chat);
			Consts.BUS.post(msgbean);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 处理一条系统消息，正文格式为“内容,时间戳” */
	public void parse(Message message) {
		String body = message.getBody();
		if(body==null){
			Log.w(TAG, "系统消息正文为空;PacketID="+message.getPacketID());
			return;
		}
		// Split at the last comma only, so a comma inside the content stays in it.
		String[] parts=body.split(",(?=[^,]*$)");
		if(parts.length<2){
			Log.w(TAG, "无法解析的系统消息"+body+";PacketID="+message.getPacketID());
			return;
		}
		long createAt;
		try {
			// The text is trimmed first, so " 123" parses; any non-number is rejected.
			createAt = Long.parseLong(parts[1].trim());
		} catch (NumberFormatException e) {
			Log.w(TAG, "无法解析的系统消息"+body+";PacketID="+message.getPacketID());
			return;
		}
		String sid = "1;疯狂的小秘书;" + Globals.userId;
		// The untrimmed timestamp text serves as pid and as the duplicate key, so the same
		// timestamp arriving twice is logged and dropped.
		Chat chat = ChatDAO.findByPid(parts[1]);
		if(chat!=null){
			Log.w(TAG, "接收重复消息"+message.getBody()+";PacketID="+message.getPacketID());
		}else{
			//将发来的消息写到数据库
			chat=new Chat();
			chat.toUserId = 1;
			chat.msgType=0;
			chat.sessionId = sid;
			chat.pid = parts[1];
			chat.msg = parts[0];
			chat.createAt = createAt;
			chat.sendok = 2;
			
			try {
				// toUserId is fixed at 1 just above, so only user 1 takes the else branch.
				if(chat.toUserId != Globals.userId){
					DAOBase.create(chat);
					Consts.BUS.post(chat);
					Msg msgbean = MsgDAO.updateByChatMsg(chat);
					Consts.BUS.post(msgbean);
					// msgType is set to 0 above, so only isTopActivity decides whether to notify.
					if(chat.msgType!=7 && !(BaseApplication.isTopActivity())){
						NotificationUtil.chat();
					}
				}else{
					Log.w(TAG, "接收自己发给自己的消息？？"+chat.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


}
