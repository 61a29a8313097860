package me.ixvera.masks;

import me.ixvera.masks.daos.TopicDAO;
import me.ixvera.masks.utils.ormlite.DAOBase;

/**
 * 全局用户状态。每个 public static 字段都以 keyval 行保存(DAOBase.saveAll)，
 * 启动时由 BaseApplication 调 load() 读回。只放 int、long、String 字段，
 * 这是 LangUtil.toObject 能读回的类型。
 */
public class Globals {
    /** 当前登录用户 id，0 为未登录 */
    public static long userId;
    /**
     * Saved as "" when null, and load() turns that back into null, so readers see either null or a
     * value.
     */
    public static String mobile;
    public static String token;
    public static String password;

    /** 通知声音，1 开 0 关 */
    public static int notifyVoice = 1;
    /** 通知震动，1 开 0 关 */
    public static int notifyShake = 1;

    /** 注册短信已发次数 */
    public static int smsSendRegistCount;
    /** 上次发注册短信的时间(毫秒) */
    public static long smsSendLastTime;

    /** 0 所有人可留言，1 禁止留言 */
    public static int msgVisibile;

    /** 已经看过的最新话题时间，用来统计新话题 */
    public static long lastTopicTime;
    public static long lastDownTopicTime;
    public static long lastDownReplyTime;
    public static long lastDownCharmTime;

    /** XMPP 服务器，null/0 时 XMPP 用默认值 */
    public static String openfireServe;
    public static int openfirePort;

    /**
     * 从 keyval 表读回所有字段，DAOBase.init 之后调用。
     * 保存时 null 写成 ""，这里再变回 null。
     */
    public static synchronized void load() {
        DAOBase.loadKeyVal(Globals.class, null);
        mobile = emptyToNull(mobile);
        token = emptyToNull(token);
        password = emptyToNull(password);
        openfireServe = emptyToNull(openfireServe);
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * Needs both a positive userId and a non-empty token. Either one alone counts as logged out.
     */
    public static boolean isLogin() {
        return userId > 0 && token != null && token.length() > 0;
    }

    /** 保存全部字段(整表重写，所以串行执行) */
    public static synchronized void saveAll() {
        DAOBase.saveAll(Globals.class);
    }

    /** 退出登录：清掉会话和同步游标，保留手机号和设置 */
    public static synchronized void resetGlobas() {
        // mobile, the notify settings and the XMPP server are kept. Everything else here is
        // zeroed, then written in one saveAll.
        userId = 0;
        token = null;
        password = null;
        smsSendRegistCount = 0;
        smsSendLastTime = 0;
        msgVisibile = 0;
        lastTopicTime = 0;
        lastDownTopicTime = 0;
        lastDownReplyTime = 0;
        lastDownCharmTime = 0;
        saveAll();
    }

    /** 新话题数已经显示过，记下别人最新话题的时间，下次不再算新的 */
    public static void setLastTopicTime() {
        // Also writes every other field, because saveAll always rewrites the whole set.
        lastTopicTime = TopicDAO.findLastTopicTime();
        saveAll();
    }
}
