/*
 * Mapping of a conversation entry in the msg table, one row per unique sessionId, holding type,
 * unread count, update time and peer ids. getName produces the display title. A stored name wins
 * and is shortened when long. Otherwise, for types 0 and 100, the title comes from the sessionId
 * through getNameFromSessionId, which consults Globals.userId and ContactDAO. getSubMsg gives a
 * shortened preview of the message text.
 */
package me.ixvera.masks.data;

import android.net.Uri;

import java.io.Serializable;

import me.ixvera.masks.Globals;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.provider.DataBaseContentProvider;
import me.ixvera.masks.utils.ormlite.DatabaseField;

/**
 * 私聊消息Msg
 *
 */
public class Msg implements Serializable{
	public static final String _TABLE = Msg.class.getSimpleName().toLowerCase();
	public static final Uri URL = DataBaseContentProvider.getTableUri(_TABLE);
	
	//自增主键
	@DatabaseField(generatedId=true)
	public int id;	
	
	/**
	 * 私信类型
	 * 类型type说明 ：
	 * 1:通知用户回复
	 * 2：通知用户首次发表话题
	 * 3：xxx赞了xxx话题
	 * 4：xxx回复了xxx帖子
	 * 5：私信
	 * 6：通知用户在冒泡司令部被回复
	 * 7：私信置顶
	 * 10：冲种通知
	 * 11：加我公众号为好友
	 * xxx：表示userId所对应的上面的xxx行为
	 * 
	 * 100: 系统消息
	 * 101: 系统通知
	 * 
	 */
	@DatabaseField
	public int type;
	
	
	@DatabaseField
	public String msg;
	
	@DatabaseField
	public int msgState;
	
	@DatabaseField
	public int orderNum;
	
	//消息未读条数
	@DatabaseField
	public int num;
	
	// 消息生成时间
	@DatabaseField
	public long updateTime;
	
	@DatabaseField(unique=true)
	public String sessionId;
	
	//对话用户名，前面加上type作为显示名，后面传入toUserId作为聊天时的名称
	@DatabaseField
	public String name;
	
	// 接受者Id
	@DatabaseField
	public long toUserId;
	// 创建者Id
	@DatabaseField
	public long orwerId;
	/**
	 * The sessionId is split on ';'. With sysId 1 the second part is returned. A blank id gives
	 * the callee label. An id starting with the own user id plus ';' gives the caller label,
	 * prefixed by the contact name when ContactDAO finds one for sysId. Otherwise exactly three
	 * parts are required. If the first part has no comma, part two is returned with the callee
	 * label. If it has one, part two or the text after the comma is returned with the
	 * both-anonymous label. For example, "5,7;x;y" with userId 9 gives 7 with that label.
	 */
	public static String getNameFromSessionId(String sessionId, long sysId){
		String ret = "";
		if(sysId == 1){
			ret = sessionId.split(";")[1];
		} else if(sessionId == null || sessionId.trim().length() == 0){
			ret = "(我是被叫)";
		} else if(sessionId.startsWith(Globals.userId+";")){
			Contact cnt = ContactDAO.findByUserId(sysId);
			if(cnt != null){
				ret = cnt.name + " (我是主叫)";
			} else {
				ret = "(我是主叫)";
			}
		} else {
			String[] strs = sessionId.split(";");
			if(strs.length != 3){
				ret = "";
			} else {
				int i = strs[0].indexOf(",");
				if(i < 0){
					ret = strs[1]+"(我是被叫)";
				} else {
					if(strs[0].startsWith(Globals.userId+","))
						ret = strs[1]+" (双向匿名)";
					else
						ret = strs[0].substring(i+1)+" (双向匿名)";
				}
			}
		}
		return ret;		
	}
	/**
	 * Copies only the text from the chat; the other fields are untouched.
	 */
	public void setMsg(Chat chat){
		this.msg = chat.msg;
	}
	public String getName() {
		if(name != null && name.length() > 0){
			// Names longer than 20 characters are cut to the first 16 plus an ellipsis, so a
			// 25-character name shows 16 characters.
			return name.length()>20?name.substring(0, 16)+"……":name;
		}
		// Here name is null or empty, so every branch except the session-derived one returns an
		// empty string.
		if(type == 0 || type == 100){
			//私聊
			return getNameFromSessionId(this.sessionId, this.toUserId);
		} else if(type < 0){
			//系统通知
			return name == null ? "" : name.length()>20?name.substring(0, 15)+"……":name;
		} else  if(name != null){
			return name;
		} else {
			//系统消息
			return "";
		}
	}
	/**
	 * Truncates only when i is positive and msg is longer than i. For example, i=5 and "abcdefg"
	 * give "abcde ...". A null msg returns null.
	 */
	public String getSubMsg(int i){
		if(i > 0 && msg != null && msg.length()>i ){
			return msg.substring(0, i)+" ...";
		}
		return msg;
	}
}
