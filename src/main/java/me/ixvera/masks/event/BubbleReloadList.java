/*
 * Carries no data; an instance's type alone is the whole signal.
 */
package me.ixvera.masks.event;

/**
 * 气泡活动在首页被点击
 */
public class BubbleReloadList {


    public BubbleReloadList() {
    }
}
