/*
 * Carries one mobile string in a public field set by its constructor.
 */
package me.ixvera.masks.event;

public class CharmMsgListRefreshEvent {
	public String mobile;
	
	public CharmMsgListRefreshEvent(String mobile) {
		this.mobile = mobile;
	}

}
