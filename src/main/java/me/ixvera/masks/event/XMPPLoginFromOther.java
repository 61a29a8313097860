/*
 * Carries no data; an instance's type is the entire notice.
 */
package me.ixvera.masks.event;

/**
 * 别处登录 退出
 */
public class XMPPLoginFromOther {

    public XMPPLoginFromOther() {
    }
}
