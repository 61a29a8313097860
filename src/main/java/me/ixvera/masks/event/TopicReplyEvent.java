/*
 * Pairs a topic id with a reply count, both public constructor-set fields.
 */
package me.ixvera.masks.event;

public class TopicReplyEvent {
	public long topicId;
	public int replyCount;
	public TopicReplyEvent(long topicId, int replyCount) {
		this.topicId = topicId;
		this.replyCount = replyCount;
	}

}
