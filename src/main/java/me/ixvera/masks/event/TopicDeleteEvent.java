/*
 * Carries a topic id, and its constructor first calls TopicDAO.deleteBySysId with it.
 */
package me.ixvera.masks.event;

import me.ixvera.masks.daos.TopicDAO;

public class TopicDeleteEvent {
	public long topicId;
	public TopicDeleteEvent(long topicId) {
		TopicDAO.deleteBySysId(topicId);
		this.topicId = topicId;
	}
}
