/*
 * Carries no fields, so receivers learn nothing beyond its type.
 */
package me.ixvera.masks.event;

/**
 * 聊天未读消息数量改变 通知刷新气泡数量
 */
public class ReFreshBubbleUnreadNum {

    public ReFreshBubbleUnreadNum() {
    }
}
