/*
 * Carries one UpUser reference in a public field, set by the constructor.
 */
package me.ixvera.masks.event;

import me.ixvera.masks.data.UpUser;

public class UpuserEvent {
	public UpUser upUser;
	public UpuserEvent(UpUser upUser) {
		this.upUser = upUser;
	}

}
