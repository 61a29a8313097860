/*
 * Carries one topic id, taken from the constructor's topic_id argument.
 */
package me.ixvera.masks.event;

public class LastReplyLoadSuccess {
	public long topicId;
	public LastReplyLoadSuccess(long topic_id) {
		this.topicId = topic_id;
	}
}
