/*
 * Wraps a Topic, and its constructor calls DAOBase.createOrUpdate on that topic before keeping it.
 */
package me.ixvera.masks.event;

import me.ixvera.masks.data.Topic;
import me.ixvera.masks.utils.ormlite.DAOBase;

/** 
 * push回来的 事件。 创建话题和上推
 */
public class TopicCreateEvent {
	public Topic topic;

	public TopicCreateEvent(Topic topic) {
		DAOBase.createOrUpdate(topic);
		this.topic = topic;
	}

}
