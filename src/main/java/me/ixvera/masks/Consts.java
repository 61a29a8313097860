/*
 * Holds process-wide statics: the shared otto event bus and two flags that other screens set and
 * reset.
 */
package me.ixvera.masks;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class Consts {
    /** 全局事件总线，工作线程也会 post，所以不限线程 */
    public static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    /** 服务器说已在别处登录，此时不自动登录 XMPP */
    public static boolean LoginFromOther;

    /** 联系人被改名或恢复，联系人列表需要重新加载 */
    public static boolean contactChange;
}
