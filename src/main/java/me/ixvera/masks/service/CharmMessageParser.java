/*
 * Throttles charm-info refreshes triggered by incoming messages. A message more than 30 s after
 * the last fetch fetches at once. A message inside that window schedules at most one delayed
 * fetch. The timestamp and the pending flag are static and shared by every call.
 */
package me.ixvera.masks.service;

import me.ixvera.masks.api.CharmAPI;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.jivesoftware.smack.packet.Message;

@EBean(scope = EBean.Scope.Singleton)
public class CharmMessageParser {

	private static long charmDownTime = 0;
	private static boolean isStart = false;

	@Background
	public void parse(Message message) {
		long mill = System.currentTimeMillis();
		// Example: with the last fetch at t=0, a message at t=10 s schedules downCharmInfo, which
		// fetches at about t=40 s. A message at t=31 s fetches immediately.
		if (mill - charmDownTime > 30000L) {
			charmDownTime = mill;
			CharmAPI.getCharmInfo();
		} else {
			if (!isStart) {
				isStart = true;
				downCharmInfo();
			}
		}
	}

	@Background(delay = 30000)
	void downCharmInfo() {
		// Clearing the flag lets the next in-window message schedule again, and resetting the time
		// restarts the 30 s window.
		isStart = false;
		charmDownTime = System.currentTimeMillis();
		CharmAPI.getCharmInfo();
	}

}
