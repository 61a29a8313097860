/*
 * Mapping of a topic reply in the reply table, unique by server sysId, with mask names, content,
 * floor level, creator and a client-only msgType. getNameDisplay picks the author label for a
 * given Topic. Once an unlocked topic has passed its endTime, real identities are shown: "me", the
 * friend's contact name, or the mask name marked as friend-of-friend. Otherwise the mask name is
 * shown, tagged when the creator is the current user.
 */
package me.ixvera.masks.data;

import android.net.Uri;

import java.io.Serializable;

import me.ixvera.masks.Globals;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.provider.DataBaseContentProvider;
import me.ixvera.masks.utils.ormlite.DatabaseField;

public class Reply  implements Serializable{	
	public static final String _TABLE = Reply.class.getSimpleName().toLowerCase();
	public static final Uri URL = DataBaseContentProvider.getTableUri(_TABLE);
	// 回复Id 本地自增
	@DatabaseField(generatedId = true)
	public int id;
	// 回复服务器Id
	@DatabaseField(unique = true)
	public long sysId;
	// 话题Id
	@DatabaseField
	public long topicId;
	// 匿名名称
	@DatabaseField
	public String maskName;
	// 回复匿名
	@DatabaseField
	public long replyTo;
	
	@DatabaseField
	public String replyMaskName;
	// 回复内容
	@DatabaseField
	public String msg;
	// 创建回复的时间
	@DatabaseField
	public long createAt;
	// 发送是否成功
	@DatabaseField
	public int sendok;
	// 楼层数
	@DatabaseField
	public int level;
	// 发送人
	@DatabaseField
	public long creator;
	
	// 消息类型(仅供客户端使用)
	/*
	 * type 细则：
	 * 
	 * 1,私聊-被叫-我接到回复，
	 * 
	 * 2，私聊-被叫-对方接到回复，（该情况分解为两种主要情况：　　分享主题、分享给xxx）
	 * 
	 * 3，私聊-主叫-我接到回复，（该情况分解为两种主要情况：　　主动、被动）
	 * 
	 * 4，私聊-主叫-对方接到回复
	 * 
	 * 5，圈子-创建-我接到回复
	 * 
	 * 6，圈子-加入-我接到回复
	 * 
	 * 7，圈子-创建-对方接到回复
	 * 
	 * 8，圈子-通知(系统消息)
	 */
	@DatabaseField
	public int msgType;
	
	/**
	 * Never returns null; a missing mask name becomes an empty string.
	 */
	public String getMaskName() {
		return maskName == null ?"":maskName;
	}
	
	public String getNameDisplay(Topic topic){
		String creatorName = "";
		// Same expiry test as the inverse of Topic.isSecret: the topic is unlocked and its endTime
		// is at or before now.
		if(topic.topicType == Topic.TYPE_UNLOCKED && (topic.endTime - System.currentTimeMillis()) <=0){
			if(creator == Globals.userId){
				creatorName = "我";
			} else if(ContactDAO.isFriend(creator)){
				Contact cnt = ContactDAO.findByUserId(creator);
				if(cnt.name == null || cnt.name.equals("")){
					creatorName = "未备注姓名的朋友";
				} else {
					creatorName = cnt.name+"(真)";
				}
			} else {
				creatorName = maskName+"(朋友的朋友)";
			}
		} else {
			// The userId > 0 check means a zero or negative user id never matches a creator, even
			// one of 0.
			if(Globals.userId > 0 && Globals.userId == creator){
				creatorName = getMaskName() + "(我)";
			} else {
				creatorName = maskName;
			}
		}
		return creatorName;
	}
}
