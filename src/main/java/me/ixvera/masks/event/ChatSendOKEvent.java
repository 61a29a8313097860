/*
 * Pairs a pid string with a long createAt, both public fields filled by the constructor.
 */
package me.ixvera.masks.event;

/**
 * 黄色背景继续倒计时
 */
public class ChatSendOKEvent {

    public String pid;

    public long createAt;

    public ChatSendOKEvent(String pid,long createAt) {
        this.pid = pid;
        this.createAt = createAt;
    }
}
