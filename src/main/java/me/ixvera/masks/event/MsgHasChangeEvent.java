/*
 * Carries no fields; posting an instance is itself the message.
 */
package me.ixvera.masks.event;

/**
 *黄色背景 右边消息拉去同步完成
 */
public class MsgHasChangeEvent {

    public MsgHasChangeEvent() {
    }
}
