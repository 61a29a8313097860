/*
 * Holds a LinkedList of Topic by reference, so later changes to that list show through.
 */
package me.ixvera.masks.event;

import java.util.LinkedList;

import me.ixvera.masks.data.Topic;

public class HasTopicUpdate {
	public LinkedList<Topic> topics;
	public HasTopicUpdate(LinkedList<Topic> topics) {
		this.topics = topics;
	}
}
