/*
 * Carries no data; only the instance type serves as the signal.
 */
package me.ixvera.masks.event;

/**
 * 回复成功后让listview跳到底部
 */
public class ListViewToTop {

    public ListViewToTop() {
    }
}
