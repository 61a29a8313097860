/*
 * Carries one Topic reference in a public field set by the constructor.
 */
package me.ixvera.masks.event;

import me.ixvera.masks.data.Topic;

public class TopicUpEvent {
	public Topic topic;
	public TopicUpEvent(Topic topic) {
		this.topic = topic;
	}
}
