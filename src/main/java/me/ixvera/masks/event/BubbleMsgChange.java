/*
 * Carries one Msg in a public mutable field set by its constructor.
 */
package me.ixvera.masks.event;

import me.ixvera.masks.data.Msg;

public class BubbleMsgChange {

	public Msg msg;
	public BubbleMsgChange(Msg msg) {
		this.msg = msg;
	}
}
