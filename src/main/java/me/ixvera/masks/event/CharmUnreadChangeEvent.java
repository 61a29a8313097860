/*
 * Carries no data; the instance type alone serves as the notification.
 */
package me.ixvera.masks.event;

/**
 * 暧昧通知
 */
public class CharmUnreadChangeEvent {

    public CharmUnreadChangeEvent() {
    }
}
