/*
 * Serializable mapping of one private chat message in the chat table. Rows are keyed locally by a
 * generated id and kept distinct by the unique pid. The fields hold direction (msgType), send
 * status, time, recipient and sessionId, and toString builds a semicolon-separated debug line.
 */
package me.ixvera.masks.data;

import android.net.Uri;

import java.io.Serializable;

import me.ixvera.masks.provider.DataBaseContentProvider;
import me.ixvera.masks.utils.ormlite.DatabaseField;

/**
 * 聊天对象
 *
 */
public class Chat   implements Serializable{
	public static final String _TABLE = Chat.class.getSimpleName().toLowerCase();
	public static final Uri URL = DataBaseContentProvider.getTableUri(_TABLE);
	//自增主键
	@DatabaseField(generatedId=true)
	public int id;
	
	//私聊类型，私聊状态非Msg2Disp(展开)
	@DatabaseField
	public int ppstate;
	
	// 消息类型(0发出，1接收到自己另外一个手机发出，2接收到其他人消息)
	/*
	 * 0：发送出的(TA收不到的)
	 * 1：接收到的自己另外一个手机发送出去的，需要展示这条消息，但也是TA收不到的，并且计数不及逆序token
	 * 2：接收到的TA发送出的消息
	 */
	@DatabaseField
	public int msgType;
	/**
	 * Message text as shown in the chat.
	 */
	@DatabaseField
	public String msg;
	// 是否发送成功
	@DatabaseField
	public int sendok;
	// 消息Id
	@DatabaseField(unique = true)
	public String pid;
	// 消息创建时间
	@DatabaseField
	public long createAt;
	// 消息接收人
	@DatabaseField
	public long toUserId;

	// sessionId
	@DatabaseField
	public String sessionId;
	
	/**
	 * Stored as an int column alongside sendok.
	 */
	@DatabaseField
	public int toUserIsRead;
	@Override
	public String toString() {
		// Fields are appended in a fixed order and separated by ';', e.g.
		// id=3;msgType=2;sendok=1;... A null pid, msg or sessionId prints as null.
		StringBuffer sbf = new StringBuffer();
		sbf.append("id=").append(id).append(";msgType=").append((msgType));
		sbf.append(";sendok=").append((sendok)).append(";createAt").append((createAt));
		sbf.append(";pid=").append((pid)).append(";toUserId").append((toUserId));
		sbf.append(";msg=").append((msg)).append(";sessionId").append((sessionId));
		return sbf.toString();
	}
	
}
