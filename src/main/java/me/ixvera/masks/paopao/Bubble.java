/*
 * Serializable bubble record: id, target user id, text, name and creation time.
 */
package me.ixvera.masks.paopao;

import java.io.Serializable;

public class Bubble implements Serializable {
    public long id;
    public long toUserId;
    public String msg;
    public String name;
    public long createTime;

}
