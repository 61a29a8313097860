package me.ixvera.masks.event;

/**
 * 上拉菜单栏 爆照 小红点
 */
public class MLUnreadChangeEvent {
    /**
     * Signal-only event for the menu red dot.
     */
    public MLUnreadChangeEvent() {
    }
}
