/*
 * Bundles a reply user id, two mask names and a type flag; the constructor takes meMaskName last,
 * after type.
 */
package me.ixvera.masks.event;

public class CharmMsgEvent {
	public long replyUserId;
	public String meMaskName;
	public String replyMaskName;
	public int type; // 0 保持对方在我的通讯录里，1，我删掉对方
	
	public CharmMsgEvent(long replyUserId, String replyMaskName, int type, String meMaskName) {
		this.replyUserId = replyUserId;
		this.replyMaskName = replyMaskName;
		this.meMaskName = meMaskName;
		this.type = type;
	}
	
}
