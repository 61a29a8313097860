/*
 * Mapping of a topic post in the topic table, unique by server sysId, with counters, read and like
 * flags, type, duration, creator and endTime. Whether the author is still hidden is computed from
 * topicType and endTime against the current clock. Locked topics are always hidden, and unlocked
 * ones stay hidden until endTime passes. getNickname turns that state, plus Globals.userId and
 * ContactDAO friendship, into the author label, and getLeftTime formats the remaining time.
 */
package me.ixvera.masks.data;

import android.content.Context;
import android.net.Uri;

import java.io.Serializable;

import me.ixvera.masks.Globals;
import me.ixvera.masks.Utils;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.provider.DataBaseContentProvider;
import me.ixvera.masks.utils.ormlite.DatabaseField;

public class Topic implements Serializable{

	public static final String _TABLE = Topic.class.getSimpleName().toLowerCase();
	public static final Uri URL = DataBaseContentProvider.getTableUri(_TABLE);
	
	public static final int TYPE_LOCKED = 0;
	
	public static final int TYPE_UNLOCKED = 1;
	
	// 自增 本地Id
	@DatabaseField(generatedId = true)
	public int id;
	// 服务器Id
	@DatabaseField(unique = true)
	public long sysId;
	// 话题内容 
	@DatabaseField
	public String descripte;
	// 发表话题后，匿名名称
	@DatabaseField
	public String nickname;
	// 话题被点赞的总数
	@DatabaseField
	public int upCount;
	// 话题被回复的总数
	@DatabaseField	
	public int replyCount;
	// 最后一次修改时间
	@DatabaseField	
	public long lastModifyTime;
	// 创建时间	
	@DatabaseField
	public long creatTime;
	//话题是否已读
	@DatabaseField	
	public int isRead;
	//话题是否点过赞，0：没有，1：点过
	@DatabaseField	
	public int isUp;
	
	//改条话题是否在最近有了新回复
	@DatabaseField	
	public int isHaveNewReply;
	
	@DatabaseField
	public String background;
	
	//话题类型
	@DatabaseField	
	public int topicType;
	
	//持续时间
	@DatabaseField
	public int continueTime;
	
	//创建者
	@DatabaseField
	public long creator;
	
	//结束时间
	@DatabaseField
	public long endTime;
	
	//是否看过
	@DatabaseField
	public int isVisit;
	
	public String getLeftTime(){
		String leftTime;
		// Remaining whole seconds. For example, 3725 s gives hour 1, min 2 and sec 5, which
		// formats as 1 hour 2 minutes. After endTime the value is negative, so the seconds branch
		// is taken and shows zero or less.
		int lefts = (int) ((endTime - System.currentTimeMillis())/1000);
		int sec = lefts%60;
		int min = (lefts/60)%60;
		int hour = lefts/3600;
		if(hour>0){
			leftTime = hour+"小时"+min+"分钟";
		}else if(min>0){
			leftTime = min+"分钟";
		}else{
			leftTime = sec+"秒";
		}
		// Any value of 24 hours or more is replaced by a fixed 23h59m text, overriding what was
		// built above.
		if(hour>=24){
			leftTime = "23小时59分钟";
		}
		return leftTime;
	}
	public boolean isSecret() {
		// Locked topics are always secret; unlocked ones stay secret while endTime is still in the
		// future.
		return topicType == TYPE_LOCKED || (topicType == TYPE_UNLOCKED&&(endTime - System.currentTimeMillis())>0) ;
	}
	
	public String getNickname() {
		// A null nickname falls back to a fixed default name before any suffix is added.
		String ret = nickname == null ? "蜡笔小新":nickname;
		if(topicType == TYPE_UNLOCKED&&(endTime - System.currentTimeMillis())<=0){
			if(Globals.userId > 0 && Globals.userId == creator){
				ret = "我";
			} else if(ContactDAO.isFriend(creator)){
				Contact cnt = ContactDAO.findByUserId(creator);
				if(cnt.name == null || cnt.name.equals("")){
					ret = "未备注姓名的朋友";
				} else {
					ret = cnt.name+"(真)";
				}
			} else {
				ret += "(朋友的朋友)";
			}
		} else {
			// While the topic is secret, the nickname is kept and a relationship suffix is added:
			// me, friend, or friend of friend.
			if(Globals.userId > 0 && Globals.userId == creator){
				ret += "(我)";
			} else if(ContactDAO.isFriend(creator)){
				ret += "(朋友)";
			} else {
				ret += "(朋友的朋友)";
			}
		}
		return ret ;
	}
	
	/**
	 * Same preview rule as Msg.getSubMsg, applied to descripte.
	 */
	public String getSubMsg(int i){
		if(i > 0 && descripte != null && descripte.length()>i ){
			return descripte.substring(0, i)+" ...";
		}
		return descripte;
	}
	
	/**
	 * Delegates to Utils.chat with this topic and its creator id.
	 */
	public void chat(Context ctx){
		Utils.chat(ctx, this, this.creator);
	}
	
}
