/*
 * Carries no data; only its type tells receivers what happened.
 */
package me.ixvera.masks.event;

/**
 * 暧昧好友列表心跳
 */
public class CharmListWarnEvent {

    public CharmListWarnEvent() {
    }
}
