/*
 * Stand-in for the app's backend HTTP API (the host named by BaseApplication.IP_API), which can't be
 * had. A small in-memory server for the tests and the local start, written from what the client
 * sends and reads (ref/api.md), over HTTPS with the XMPP stand-in's key. It serves, under /api/:
 *  - accounts: registBySimId.jspx, sms/recnum.json, user/login.jspx, user/loginById.jspx,
 *    user/loginDeviceId.json, qq/register.jspx, findCode.jspx, registByCode.jspx, registByMobile.jspx
 *  - chat fallbacks: chat/offline.json, chat/history.json (the XMPP stand-in's undelivered chats)
 *  - charm board: charm/upUser.json, saveCharmMsg.json, list.json, setVisible.json, deleteMsg.json
 *    (likes and messages on phone numbers; a change is pushed with subject "charm")
 *  - contacts: contact/block.json, unblock.json, delete.json, undelete.json, rename.json, registered.json
 *  - bubbles: bubble/saveBubble.json, bubble/getBubble.json (one thrown by another user),
 *    bubble/getBubbleById.json
 *  - topics and replies: topic/create.json, newTopics.json, prev.json, delete.json, report.json,
 *    upTopic.json, loadMyBeforeTopic.json, loadMyAfterTopic.json, getTopicById.json, visit.json,
 *    lastTwenty.json, getLastTopicTime.json; reply/newReplys.json, loadDateByTopicId.json,
 *    create.json. A user sees his own topics, the secretary's and those of the numbers in his
 *    address book; creating, replying, liking and deleting push subject "topic" messages.
 *  - misc: feedback/create.json, debug/isDebug.jspx, debug/uploadFile.jspx (multipart),
 *    GET update.xml and the APK it points at (apk/..., with Range resume).
 * Every answer is built from the state the requests made; state codes follow utils/Constant.ST.
 * An endpoint is one handler method registered by path in the constructor.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {

    /** A file sent to debug/uploadFile.jspx. */
    public record Upload(String deviceId, String fileName, byte[] data) {}

    /** The number the client texts "<simId>" to, so the server learns the SIM's phone number. */
    public static final String SMS_RECEIVER = "10690000001";
    static final String WELCOME = "欢迎！在这里你可以匿名地和通讯录里的朋友说悄悄话，对方不会知道你是谁。";
    // utils/Constant.ST
    static final int OK = 0, TOKEN_LOST = 3, TOKEN_ERROR = 4, PARAM_ERROR = 5, NO_ROLE = 10,
            USER_EXISTS = 100000, USER_NOT_EXIST = 100001, MOBILE_ERROR = 100002, UNREGISTERED = 100100,
            CODE_ERROR = 100102, WRONG_PASSWORD = 100110;

    static final class User {
        final long id;
        String mobile, password, deviceId, token, simId, qqOpenId, nickname;
        final Map<String, Entry> book = new LinkedHashMap<>(); // phone -> this user's contact entry
        final Set<Long> blocked = new LinkedHashSet<>(), reported = new LinkedHashSet<>();
        User(long id) { this.id = id; }
        Entry entry(String phone) { return book.computeIfAbsent(phone, k -> new Entry()); }
    }

    static final class Entry { String name; boolean deleted; }

    /** A request: form fields (and multipart files), and the exchange. */
    final class Req {
        final HttpExchange ex;
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();
        Req(HttpExchange ex) { this.ex = ex; }
        String s(String k) { return p.get(k); }
        String need(String k) { String v = p.get(k); if (v == null || v.isEmpty()) throw new Fail(PARAM_ERROR); return v; }
        long num(String k) { try { return Long.parseLong(need(k).trim()); } catch (NumberFormatException e) { throw new Fail(PARAM_ERROR); } }
        /** The logged-in user: the token must be the one of the user's latest login. */
        User user() {
            String t = p.get("token");
            if (t == null || t.isEmpty()) throw new Fail(TOKEN_LOST);
            Long id = byToken.get(t);
            User u = id == null ? null : users.get(id);
            if (u == null || !t.equals(u.token)) throw new Fail(TOKEN_ERROR);
            return u;
        }
    }

    interface Handler { Object handle(Req q) throws Exception; }

    static final class Fail extends RuntimeException {
        final int state;
        Fail(int state) { super(null, null, false, false); this.state = state; }
    }

    /** A non-JSON answer. */
    record Raw(int status, String type, byte[] data, Map<String, String> headers) {}

    private final HttpsServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t; });
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> byToken = new HashMap<>(); // every token issued -> user id
    private final Map<String, String> codes = new HashMap<>();  // mobile -> verification code
    private final List<String> feedback = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final Set<String> debugDevices = new HashSet<>();
    private final SecureRandom rnd = new SecureRandom();
    private long nextId = 1001; // 1 is the system secretary
    private String latestVersion = "1.0", latestDescription = "";
    private byte[] apk = placeholderApk("1.0");
    private volatile XmppServer xmpp;

    public ApiServer(int port) {
        try {
            http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(XmppServer.serverContext()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.setExecutor(pool);
        http.createContext("/api/", this::serve);
        // 1.A accounts
        on("registBySimId.jspx", this::registBySimId);
        on("sms/recnum.json", this::smsRecnum);
        on("user/login.jspx", this::login);
        on("user/loginById.jspx", this::loginById);
        on("user/loginDeviceId.json", this::loginDeviceId);
        on("qq/register.jspx", this::qqRegister);
        on("findCode.jspx", this::findCode);
        on("registByCode.jspx", this::registByCode);
        on("registByMobile.jspx", this::registByMobile);
        // 1.F chat over HTTP
        on("chat/offline.json", this::chatOffline);
        on("chat/history.json", this::chatHistory);
        // 1.G contacts
        on("contact/block.json", this::block);
        on("contact/unblock.json", this::unblock);
        on("contact/delete.json", q -> contactFlag(q, true));
        on("contact/undelete.json", q -> contactFlag(q, false));
        on("contact/rename.json", this::rename);
        on("contact/registered.json", this::contactRegistered);
        // 1.D charm board
        on("charm/upUser.json", this::charmUpUser);
        on("charm/saveCharmMsg.json", this::charmSaveMsg);
        on("charm/list.json", this::charmList);
        on("charm/setVisible.json", this::charmSetVisible);
        on("charm/deleteMsg.json", this::charmDeleteMsg);
        // 1.B topics, 1.C replies
        on("topic/create.json", this::topicCreate);
        on("topic/newTopics.json", this::newTopics);
        on("topic/prev.json", this::topicPrev);
        on("topic/delete.json", this::topicDelete);
        on("topic/report.json", this::topicReport);
        on("topic/upTopic.json", this::upTopic);
        on("topic/loadMyBeforeTopic.json", q -> myTopics(q, true));
        on("topic/loadMyAfterTopic.json", q -> myTopics(q, false));
        on("topic/getTopicById.json", this::getTopicById);
        on("topic/visit.json", this::topicVisit);
        on("topic/lastTwenty.json", this::lastTwenty);
        on("topic/getLastTopicTime.json", this::lastTopicTime);
        on("reply/newReplys.json", this::newReplys);
        on("reply/loadDateByTopicId.json", this::repliesOfTopic);
        on("reply/create.json", this::replyCreate);
        // 1.H misc
        on("feedback/create.json", this::feedbackCreate);
        on("debug/isDebug.jspx", this::isDebug);
        on("debug/uploadFile.jspx", this::uploadFile);
        on("update.xml", this::updateXml);
        // 1.E bubbles
        on("bubble/saveBubble.json", this::saveBubble);
        on("bubble/getBubble.json", this::getBubble);
        on("bubble/getBubbleById.json", this::getBubbleById);
    }

    // ---------------------------------------------------------------- public API

    public void start() { http.start(); }
    public int getPort() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Checks an XMPP login: the user name is the decimal user id, the password the account's. */
    public XmppServer.Authenticator authenticator() {
        return (user, password) -> {
            synchronized (ApiServer.this) {
                try {
                    User u = users.get(Long.parseLong(user.replaceAll("@.*$", "").trim()));
                    return u != null && u.password != null && u.password.equals(password);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        };
    }

    /** Joins the XMPP stand-in: pushes go through it, and its undelivered chats feed chat/offline.json. */
    public void setXmpp(XmppServer xmpp) { this.xmpp = xmpp; }

    /** The verification code last made for a mobile (the SMS a real user would get), or null. */
    public synchronized String lastCode(String mobile) { return codes.get(norm(mobile)); }

    /** The id of the user registered with this phone number, or 0. */
    public synchronized long registered(String phone) {
        String m = norm(phone);
        for (User u : users.values()) if (m != null && m.equals(u.mobile)) return u.id;
        return 0;
    }

    /** An SMS arriving at SMS_RECEIVER: "<simId>" from a phone binds that number to the SIM's account. */
    public synchronized boolean receiveSms(String fromMobile, String text) {
        Matcher mt = Pattern.compile("<([^>]+)>").matcher(text == null ? "" : text);
        String m = norm(fromMobile);
        if (!mt.find() || !valid(m) || registered(m) != 0) return false;
        for (User u : users.values())
            if (mt.group(1).equals(u.simId) && u.mobile == null) { u.mobile = m; return true; }
        return false;
    }

    /** An account made directly (as if registered earlier); returns its id. */
    public synchronized long addUser(String mobile, String password) {
        User u = newUser();
        u.mobile = norm(mobile);
        u.password = password;
        return u.id;
    }

    /** Puts phone numbers into a user's address book as the server knows it. */
    public synchronized void addContacts(long userId, String... phones) {
        User u = users.get(userId);
        if (u != null) for (String ph : phones) if (norm(ph) != null) u.entry(norm(ph));
    }

    /** True when user has blocked peer (contact/block.json). */
    public synchronized boolean isBlocked(long userId, long peer) {
        User u = users.get(userId);
        return u != null && u.blocked.contains(peer);
    }

    public synchronized void setDebugDevice(String deviceId, boolean debug) {
        if (debug) debugDevices.add(deviceId); else debugDevices.remove(deviceId);
    }
    public synchronized List<String> feedback() { return new ArrayList<>(feedback); }
    public synchronized List<Upload> uploads() { return new ArrayList<>(uploads); }

    /** The version update.xml announces; the client offers an update when it differs from its own. */
    public synchronized void setLatestVersion(String version, String description) {
        setLatestVersion(version, description, placeholderApk(version));
    }
    public synchronized void setLatestVersion(String version, String description, byte[] apkBytes) {
        latestVersion = version; latestDescription = description == null ? "" : description; apk = apkBytes;
    }

    // ---------------------------------------------------------------- 1.A accounts

    Object registBySimId(Req q) throws Exception {
        String simId = q.need("simId"), password = q.need("password");
        User u = null;
        for (User x : users.values()) if (simId.equals(x.simId)) u = x;
        if (u == null) { u = newUser(); u.simId = simId; }
        u.password = password; // one-key register again = reset the password
        u.nickname = q.s("nickname");
        JSONObject o = signIn(u, q.s("deviceId")).put("welcome", WELCOME);
        if (u.mobile != null) o.put("mobile", u.mobile);
        return o;
    }

    Object smsRecnum(Req q) throws Exception {
        User u = q.user();
        return u.mobile != null ? new JSONObject().put("mobile", u.mobile) : new JSONObject().put("rec", SMS_RECEIVER);
    }

    Object login(Req q) throws Exception {
        User u = byMobile(norm(q.s("mobile")));
        if (u == null) return state(UNREGISTERED);                          // no id: "用户未注册"
        if (!Objects.equals(u.password, q.s("password"))) return state(WRONG_PASSWORD).put("id", 0); // "密码错误"
        return signIn(u, q.s("deviceId"));
    }

    Object loginById(Req q) throws Exception {
        User u = users.get(q.num("userId"));
        if (u == null) return state(USER_NOT_EXIST);
        if (!Objects.equals(u.password, q.s("password"))) return state(WRONG_PASSWORD);
        if (!Objects.equals(u.token, q.s("token")) || !Objects.equals(u.deviceId, q.s("deviceId")))
            return state(TOKEN_ERROR); // signed in on another device since
        return new JSONObject().put("id", u.id);
    }

    Object loginDeviceId(Req q) throws Exception {
        Long id = byToken.get(q.s("token")); // any token this user was ever given
        User u = id == null ? null : users.get(id);
        return u == null ? state(TOKEN_ERROR) : state(OK).put("deviceId", u.deviceId);
    }

    Object qqRegister(Req q) throws Exception {
        String openId = q.need("openId");
        User u = null;
        for (User x : users.values()) if (openId.equals(x.qqOpenId)) u = x;
        if (u == null) { u = newUser(); u.qqOpenId = openId; u.password = randomText(12); }
        return signIn(u, q.s("deviceId")).put("password", u.password).put("welcome", WELCOME);
    }

    Object findCode(Req q) throws Exception {
        String m = norm(q.s("mobile"));
        if (!valid(m)) return state(MOBILE_ERROR);
        if (byMobile(m) != null) return state(USER_EXISTS); // "用户已经存在"
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        codes.put(m, code);
        return state(OK);
    }

    Object registByCode(Req q) throws Exception {
        String m = norm(q.s("mobile"));
        if (!valid(m)) return state(MOBILE_ERROR);
        String code = q.s("code");
        if (code == null || !code.equals(codes.get(m))) return state(CODE_ERROR); // "验证码错误"
        if (byMobile(m) != null) return state(USER_EXISTS);
        String password = q.need("password");
        codes.remove(m);
        User u = newUser();
        u.mobile = m; u.password = password; u.nickname = q.s("nickname");
        return signIn(u, q.s("deviceId")).put("state", OK).put("welcome", WELCOME);
    }

    Object registByMobile(Req q) throws Exception {
        String m = norm(q.s("mobile"));
        if (!valid(m)) return state(MOBILE_ERROR);
        String password = q.need("password");
        User u = byMobile(m);
        if (u == null) { u = newUser(); u.mobile = m; }
        u.password = password; // registering the same number again resets the password
        u.nickname = q.s("nickname");
        return signIn(u, q.s("deviceId")).put("welcome", WELCOME);
    }

    // ---------------------------------------------------------------- 1.F chat

    /** Takes the user's chats the XMPP stand-in holds undelivered (none when it is not joined). */
    private List<XmppServer.Chat> undelivered(User u) {
        XmppServer x = xmpp;
        return x == null ? List.of() : x.undelivered(u.id);
    }

    Object chatOffline(Req q) throws Exception {
        JSONArray a = new JSONArray();
        for (XmppServer.Chat c : undelivered(q.user()))
            a.put(new JSONArray().put(c.fromUserId()).put(c.body()).put(c.pid()).put(c.createAt())
                    .put(c.sessionId()).put(c.msgType()));
        return a;
    }

    Object chatHistory(Req q) throws Exception { // pid (the client's newest chat) is not needed: taking is destructive
        JSONArray a = new JSONArray();
        for (XmppServer.Chat c : undelivered(q.user()))
            a.put(new JSONObject().put("sendType", c.msgType()).put("pid", c.pid()).put("message", c.body())
                    .put("fromJID", c.fromUserId()).put("sendtime", c.createAt()).put("sessionId", c.sessionId()));
        return a;
    }

    // ---------------------------------------------------------------- one-to-one chat: outages

    private final Map<String, Handler> parked = new HashMap<>();

    /** Takes an endpoint down (it answers 503 with an HTML page, as a failing server does) or back up. */
    public synchronized void setDown(String path, boolean down) {
        if (down && !parked.containsKey(path))
            parked.put(path, routes.put(path, q -> new Raw(503, "text/html",
                    "<html><body>503</body></html>".getBytes(StandardCharsets.US_ASCII), Map.of())));
        else if (!down && parked.containsKey(path))
            routes.put(path, parked.remove(path));
    }

    // ---------------------------------------------------------------- 1.G contacts

    Object block(Req q) throws Exception {
        User u = q.user();
        long peer = q.num("userId");
        if (!users.containsKey(peer)) return state(USER_NOT_EXIST);
        u.blocked.add(peer);
        if ("1".equals(q.s("st"))) u.reported.add(peer);
        return state(OK);
    }

    Object unblock(Req q) throws Exception {
        User u = q.user();
        u.blocked.remove(q.num("userId"));
        return state(OK);
    }

    Object contactFlag(Req q, boolean deleted) throws Exception {
        User u = q.user();
        String m = norm(q.need("mobile"));
        if (m == null) return state(PARAM_ERROR);
        u.entry(m).deleted = deleted;
        return state(OK);
    }

    Object rename(Req q) throws Exception {
        User u = q.user();
        String m = norm(q.need("mobile"));
        if (m == null) return state(PARAM_ERROR);
        u.entry(m).name = q.need("name");
        return state(OK);
    }

    /** Which of the given numbers (mobiles, comma-separated) belong to registered users; they join the user's address book. */
    Object contactRegistered(Req q) throws Exception {
        User u = q.user();
        JSONArray a = new JSONArray();
        String ms = q.s("mobiles");
        if (ms != null) for (String ph : ms.split(",")) {
            String m = norm(ph);
            if (m == null) continue;
            u.entry(m);
            if (registered(m) != 0) a.put(new JSONObject().put("mobile", m).put("userId", registered(m)));
        }
        return state(OK).put("result", a);
    }

    /** A user's address-book entry as the server keeps it: deleted (contact/delete.json) and name (rename.json). */
    public synchronized boolean isDeleted(long userId, String phone) {
        User u = users.get(userId);
        return u != null && u.book.containsKey(norm(phone)) && u.book.get(norm(phone)).deleted;
    }
    public synchronized String contactName(long userId, String phone) {
        User u = users.get(userId);
        return u == null || !u.book.containsKey(norm(phone)) ? null : u.book.get(norm(phone)).name;
    }

    // ---------------------------------------------------------------- 1.D charm board

    /** A like ("顶") of a phone number, at most one a day from each user. */
    static final class Up { long id, userId, creatAt; String upMobile, userMaskName; }
    /** A message ("留言") on a phone number's board; type 1 replies to user replyId. */
    static final class Note { long id, creator, replyId, creatAt; int type, isDelete; String mobile, msg, createMaskName, replyMaskName; }

    private final List<Up> ups = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, String> masks = new HashMap<>();      // "userId@mobile" -> the user's mask on that board
    private final Map<String, long[]> visibility = new HashMap<>(); // owner's mobile -> {0 all may write / 1 only me, set at}
    private final Map<String, Set<Long>> barred = new HashMap<>();  // board mobile -> writers its owner barred
    private long charmId = 1, charmClock;
    private static final String[] MASK_A = {"红", "橙", "黄", "绿", "青", "蓝", "紫", "白", "黑", "灰"},
            MASK_B = {"狐狸", "熊猫", "海豚", "刺猬", "松鼠", "企鹅", "鲸鱼", "猫头鹰"};

    Object charmUpUser(Req q) throws Exception {
        User u = q.user();
        String m = norm(q.need("mobile"));
        for (Up x : ups) // state 1: liked already today; the earlier like
            if (x.userId == u.id && x.upMobile.equals(m) && day(x.creatAt).equals(day(System.currentTimeMillis())))
                return state(1).put("beforeupUser", new JSONObject().put("id", x.id).put("userMaskName", x.userMaskName)
                        .put("creatAt", x.creatAt));
        Up x = new Up();
        x.id = charmId++; x.userId = u.id; x.upMobile = m; x.userMaskName = mask(u.id, m); x.creatAt = charmNow();
        ups.add(x);
        charmPush(m, u.id);
        return state(OK).put("maskname", x.userMaskName).put("upId", x.id).put("time", x.creatAt);
    }

    Object charmSaveMsg(Req q) throws Exception {
        User u = q.user();
        String m = norm(q.need("mobile"));
        long[] v = visibility.getOrDefault(m, new long[2]);
        if (!m.equals(u.mobile) && (v[0] == 1 || barred.getOrDefault(m, Set.of()).contains(u.id))) return state(NO_ROLE);
        Note n = new Note();
        n.id = charmId++; n.mobile = m; n.creator = u.id; n.msg = q.need("msg"); n.creatAt = charmNow();
        n.type = q.p.containsKey("replyId") ? 1 : 0;
        n.replyId = n.type == 1 ? q.num("replyId") : 0;
        n.replyMaskName = n.type == 1 ? q.need("replyMaskName") : "";
        String cm = q.s("createMaskName"); // the mask the writer has on this thread
        n.createMaskName = cm != null && !cm.isEmpty() ? cm : mask(u.id, m);
        notes.add(n);
        charmPush(m, u.id, n.replyId);
        return state(OK).put("result", new JSONObject().put("createMaskName", n.createMaskName).put("creatAt", n.creatAt)
                .put("id", n.id));
    }

    /** Counts for the user's contacts and own number, and what changed on their boards since time. */
    Object charmList(Req q) throws Exception {
        User u = q.user();
        long time = q.p.containsKey("time") ? q.num("time") : 0;
        Set<String> boards = new LinkedHashSet<>(u.book.keySet());
        if (u.mobile != null) boards.add(u.mobile);
        JSONArray result = new JSONArray(), block = new JSONArray(), liuyan = new JSONArray(), upuser = new JSONArray(),
                visibile = new JSONArray();
        for (String m : boards) {
            int upnum = 0, msgnum = 0;
            long uptime = 0; // my latest like of this number
            for (Up x : ups) if (x.upMobile.equals(m)) {
                upnum++;
                if (x.userId == u.id) uptime = Math.max(uptime, x.creatAt);
                if (x.creatAt > time) upuser.put(new JSONObject().put("id", x.id).put("upMobile", m).put("creatAt", x.creatAt)
                        .put("userId", x.userId).put("userMaskName", x.userMaskName));
            }
            for (Note n : notes) if (n.mobile.equals(m)) {
                if (n.isDelete == 0) msgnum++;
                if (n.creatAt > time) liuyan.put(new JSONObject().put("id", n.id).put("mobile", m).put("creator", n.creator)
                        .put("createMaskName", n.createMaskName).put("type", n.type).put("replyId", n.replyId)
                        .put("replyMaskName", n.replyMaskName).put("creatAt", n.creatAt).put("isDelete", n.isDelete)
                        .put("msg", n.msg));
            }
            result.put(new JSONArray().put(m).put(upnum).put(msgnum).put(uptime));
            if (barred.getOrDefault(m, Set.of()).contains(u.id)) block.put(m);
            long[] v = visibility.get(m);
            if (v != null && v[1] > time) visibile.put(new JSONArray().put(m).put(v[0]).put(v[1]));
        }
        return state(OK).put("result", result).put("lastTime", time).put("block", block).put("liuyan", liuyan)
                .put("upuser", upuser).put("visibile", visibile).put("thisTime", charmNow());
    }

    Object charmSetVisible(Req q) throws Exception {
        User u = q.user();
        String st = q.need("state");
        if (u.mobile == null || !st.matches("[01]")) return state(PARAM_ERROR);
        visibility.put(u.mobile, new long[] {Long.parseLong(st), charmNow()});
        charmPush(u.mobile, u.id);
        return state(OK);
    }

    /** The board's owner may delete any message on it (and bar its writer), a writer their own. */
    Object charmDeleteMsg(Req q) throws Exception {
        User u = q.user();
        long id = q.num("msgId");
        Note n = null;
        for (Note x : notes) if (x.id == id) n = x;
        if (n == null) return state(PARAM_ERROR);
        boolean owner = n.mobile.equals(u.mobile), bar = owner && n.creator != u.id && "true".equals(q.s("isBlock"));
        if (!owner && n.creator != u.id) return state(NO_ROLE);
        n.isDelete = 1;
        if (bar) barred.computeIfAbsent(n.mobile, k -> new LinkedHashSet<>()).add(n.creator);
        charmPush(n.mobile, u.id, bar ? n.creator : 0);
        return state(OK);
    }

    /** The user's mask name on a board, made once, unique. */
    private String mask(long userId, String mobile) {
        String k = userId + "@" + mobile, s = masks.get(k);
        if (s != null) return s;
        String base = MASK_A[rnd.nextInt(MASK_A.length)] + MASK_B[rnd.nextInt(MASK_B.length)];
        s = base;
        for (int i = 2; masks.containsValue(s); i++) s = base + i;
        masks.put(k, s);
        return s;
    }

    /** Milliseconds, strictly increasing, so an item made after a list answer is newer than its thisTime. */
    private long charmNow() { return charmClock = Math.max(charmClock + 1, System.currentTimeMillis()); }

    private static java.time.LocalDate day(long ms) {
        return java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
    }

    /** Tells the board's owner, everyone holding its number and any extra user (not the actor) to sync. */
    private void charmPush(String mobile, long actor, long... extra) {
        Set<Long> to = new LinkedHashSet<>();
        for (User x : users.values()) if (mobile.equals(x.mobile) || x.book.containsKey(mobile)) to.add(x.id);
        for (long e : extra) if (e != 0) to.add(e);
        to.remove(actor);
        for (long id : to) push(id, "charm", mobile);
    }

    // ---------------------------------------------------------------- 1.B topics, 1.C replies

    static final long SECRETARY = 1;
    static final int TOPIC_REPLY = 101, TOPIC_CREATE = 102, TOPIC_DELETE = 104, TOPIC_UP = 105; // Constant.MsgType
    static final String[] MASKS = {"蒙面侠", "夜行者", "路人甲", "独行客", "白衣人", "隐士", "过客", "旅人",
            "小狐狸", "猫头鹰", "影子", "稻草人"};

    static final class Topic {
        final long id, creator, creatTime;
        final String nickname, descripte, background;
        final int topicType;
        long revealAt, lastModifyTime;
        boolean deleted;
        Set<Long> audience; // who sees a secretary topic; null = everyone
        final Set<Long> ups = new HashSet<>(), visits = new HashSet<>(), hidden = new HashSet<>(), reports = new HashSet<>();
        final Map<Long, String> masks = new HashMap<>(); // user -> his mask on this topic
        final List<Reply> replies = new ArrayList<>();
        Topic(long id, long creator, long creatTime, String nickname, String descripte, String background, int topicType) {
            this.id = id; this.creator = creator; this.creatTime = creatTime; this.nickname = nickname;
            this.descripte = descripte; this.background = background; this.topicType = topicType;
            masks.put(creator, nickname);
        }
    }

    record Reply(long id, int msgType, long createAt, long topicId, String msg, long creator, String mask, int level,
                 long replyTo, String replyMask) {}

    private final Map<Long, Topic> topics = new LinkedHashMap<>();
    private long nextTopicId = 1, nextReplyId = 1, clock;

    /** A topic by the secretary (user 1) for these users (everyone when none are named); returns its id. */
    public synchronized long secretaryTopic(String text, Long... userIds) {
        Topic t = newTopic(SECRETARY, "疯狂的小秘书", text, "#FF9933", 0, 0);
        if (userIds.length > 0) t.audience = Set.of(userIds);
        return t.id;
    }

    /** Time passes for one topic: a timed topic reveals its author ms sooner. */
    public synchronized void elapse(long topicId, long ms) {
        Topic t = topics.get(topicId);
        if (t != null) t.revealAt -= ms;
    }

    /** The ids of the users who reported the topic (topic/report.json). */
    public synchronized Set<Long> reports(long topicId) {
        Topic t = topics.get(topicId);
        return t == null ? Set.of() : new HashSet<>(t.reports);
    }

    Object topicCreate(Req q) throws Exception {
        User u = q.user();
        int type = (int) q.num("topicType");
        long hours = type == 1 ? q.num("continueTime") : 0;
        String bg = q.s("background");
        Topic t = newTopic(u.id, q.need("nickname"), q.need("descripte").trim(), bg == null || bg.isEmpty() ? "#66CCCC" : bg,
                type, hours * 3_600_000L);
        for (User v : users.values())
            if (v.id != u.id && sees(v, t)) push(v.id, "topic", new JSONObject().put("msgType", TOPIC_CREATE)
                    .put("userId", u.id).put("topicId", t.id).toString());
        return state(OK).put("topic", topicObject(t));
    }

    /** Topics changed (made, liked, replied to, deleted) since time, last changed first. */
    Object newTopics(Req q) throws Exception {
        User u = q.user();
        long time = q.num("time");
        List<Topic> l = sorted(u, t -> t.lastModifyTime > time && (time > 0 || !t.deleted), "lastModifyTime");
        // a first sync takes the newest 20; prev.json serves the older ones
        return state(OK).put("topics", page(l, time > 0 ? l.size() : 20, u)).put("nowTime", now());
    }

    /** Older topics than the cursor (a lastModifyTime; -1 = none), 40 a page. */
    Object topicPrev(Req q) throws Exception {
        User u = q.user();
        long time = q.num("time");
        return page(sorted(u, t -> !t.deleted && (time <= 0 || t.lastModifyTime < time), "lastModifyTime"), 40, u);
    }

    Object topicDelete(Req q) throws Exception {
        User u = q.user();
        Topic t = topics.get(q.num("id"));
        if (t == null) return state(PARAM_ERROR);
        if (t.creator != u.id) { t.hidden.add(u.id); return state(OK); } // gone for this user only
        if (!t.deleted) {
            t.deleted = true;
            t.lastModifyTime = now();
            for (User v : users.values())
                if (v.id != u.id && sees(v, t)) push(v.id, "topic",
                        new JSONObject().put("msgType", TOPIC_DELETE).put("topicId", t.id).toString());
        }
        return state(OK);
    }

    Object topicReport(Req q) throws Exception {
        User u = q.user();
        Topic t = topics.get(q.num("id"));
        if (t == null) return state(PARAM_ERROR);
        t.reports.add(u.id);
        return state(OK);
    }

    /** A like; state 1 when the topic is gone. */
    Object upTopic(Req q) throws Exception {
        User u = q.user();
        Topic t = topics.get(q.num("id"));
        if (t == null || t.deleted) return state(1);
        if (t.ups.add(u.id)) {
            t.lastModifyTime = now();
            if (t.creator != u.id) push(t.creator, "topic",
                    new JSONObject().put("msgType", TOPIC_UP).put("topicId", t.id).toString());
        }
        return state(OK);
    }

    /** The user's own topics, newest first, 20 a page: older than creatTime, or (after) newer than it. */
    Object myTopics(Req q, boolean before) throws Exception {
        User u = q.user();
        long time = q.num("creatTime");
        return page(sorted(u, t -> t.creator == u.id && !t.deleted
                && (before ? time <= 0 || t.creatTime < time : t.creatTime > time), "creatTime"), 20, u);
    }

    Object getTopicById(Req q) throws Exception {
        User u = q.user();
        Topic t = topics.get(q.num("id"));
        if (t == null) return new JSONObject().put("isDelete", 1);
        return new JSONObject().put("topic", topicObject(t)).put("isDelete", t.deleted || t.hidden.contains(u.id) ? 1 : 0);
    }

    Object topicVisit(Req q) throws Exception {
        User u = q.user();
        Topic t = topics.get(q.num("id"));
        if (t == null) return state(PARAM_ERROR);
        t.visits.add(u.id);
        return state(OK);
    }

    /** The 20 newest topics, then the newest secretary topic last. */
    Object lastTwenty(Req q) throws Exception {
        User u = q.user();
        JSONArray a = page(sorted(u, t -> !t.deleted && t.creator != SECRETARY, "creatTime"), 20, u);
        List<Topic> sec = sorted(u, t -> !t.deleted && t.creator == SECRETARY, "creatTime");
        if (!sec.isEmpty()) a.put(topicArray(sec.get(0), u));
        return a;
    }

    Object lastTopicTime(Req q) throws Exception {
        User u = q.user();
        List<Topic> l = sorted(u, t -> !t.deleted && t.creator != u.id, "creatTime");
        return state(OK).put("lastTopicTime", l.isEmpty() ? 0 : l.get(0).creatTime);
    }

    /** Others' replies since time on the topics the user wrote or took part in, newest first. */
    Object newReplys(Req q) throws Exception {
        User u = q.user();
        long time = q.num("time");
        List<Reply> l = new ArrayList<>();
        for (Topic t : topics.values())
            if (!t.deleted && sees(u, t) && involved(u.id, t))
                for (Reply r : t.replies) if (r.createAt() > time && r.creator() != u.id) l.add(r);
        l.sort((x, y) -> Long.compare(y.createAt(), x.createAt()));
        JSONArray a = new JSONArray();
        for (Reply r : l) a.put(replyArray(r));
        return state(OK).put("replys", a).put("nowTime", now());
    }

    /** The topic's replies outside the client's range [before, after] (all when both are 0). */
    Object repliesOfTopic(Req q) throws Exception {
        q.user();
        Topic t = topics.get(q.num("topicId"));
        long before = q.num("before"), after = q.num("after");
        JSONArray a = new JSONArray();
        if (t != null) for (Reply r : t.replies)
            if (before == 0 && after == 0 || r.createAt() < before || r.createAt() > after) a.put(replyArray(r));
        return a;
    }

    /** A comment (level 0) or a reply to replyTo (level 2); state 2 when the topic is gone. */
    Object replyCreate(Req q) throws Exception {
        User u = q.user();
        Topic t = topics.get(q.num("topicId"));
        if (t == null || t.deleted) return state(2);
        long to = q.num("replyTo");
        Reply r = new Reply(nextReplyId++, (int) q.num("msgType"), now(), t.id, q.need("msg"), u.id, mask(t, u.id),
                (int) q.num("level"), to, to > 0 ? mask(t, to) : "");
        t.replies.add(r);
        t.lastModifyTime = r.createAt();
        Set<Long> told = new LinkedHashSet<>(List.of(t.creator, to));
        for (Reply x : t.replies) told.add(x.creator());
        told.remove(u.id);
        for (long id : told)
            if (users.containsKey(id)) push(id, "topic",
                    new JSONObject().put("msgType", TOPIC_REPLY).put("topicId", t.id).toString());
        return state(OK).put("replyCount", t.replies.size());
    }

    private Topic newTopic(long creator, String nickname, String text, String background, int type, long revealAfter) {
        long now = now();
        Topic t = new Topic(nextTopicId++, creator, now, nickname, text, background, type);
        t.revealAt = now + revealAfter;
        t.lastModifyTime = now;
        topics.put(t.id, t);
        return t;
    }

    /** Does v see t: his own, the secretary's for him, or a topic of a number in his address book. */
    private boolean sees(User v, Topic t) {
        if (t.hidden.contains(v.id)) return false;
        if (t.creator == SECRETARY) return t.audience == null || t.audience.contains(v.id);
        if (t.creator == v.id) return true;
        User c = users.get(t.creator);
        Entry e = c == null || c.mobile == null ? null : v.book.get(c.mobile);
        return e != null && !e.deleted;
    }

    private static boolean involved(long uid, Topic t) {
        if (t.creator == uid) return true;
        for (Reply r : t.replies) if (r.creator() == uid || r.replyTo() == uid) return true;
        return false;
    }

    /** The user's mask on the topic, given the first time he is named there. */
    private String mask(Topic t, long uid) {
        String m = t.masks.get(uid);
        if (m != null) return m;
        List<String> free = new ArrayList<>(List.of(MASKS));
        free.removeAll(t.masks.values());
        m = free.isEmpty() ? "面具" + (t.masks.size() + 1) : free.get(rnd.nextInt(free.size()));
        t.masks.put(uid, m);
        return m;
    }

    private List<Topic> sorted(User u, java.util.function.Predicate<Topic> p, String by) {
        List<Topic> l = new ArrayList<>();
        for (Topic t : topics.values()) if (sees(u, t) && p.test(t)) l.add(t);
        l.sort(Comparator.comparingLong((Topic t) -> by.equals("creatTime") ? t.creatTime : t.lastModifyTime).reversed());
        return l;
    }

    private JSONArray page(List<Topic> l, int size, User u) {
        JSONArray a = new JSONArray();
        for (Topic t : l.subList(0, Math.min(size, l.size()))) a.put(topicArray(t, u));
        return a;
    }

    /** Milliseconds until a timed topic reveals its author (negative once revealed); 0 for others. */
    private static long remaining(Topic t) { return t.topicType == 1 ? t.revealAt - System.currentTimeMillis() : 0; }

    /** ref/api.md §0.7, as user u sees it. */
    private static JSONArray topicArray(Topic t, User u) {
        return new JSONArray().put(t.nickname).put(t.descripte).put(t.id).put(remaining(t)).put(t.replies.size())
                .put(t.topicType).put(t.ups.size()).put(t.deleted ? 1 : 0)
                .put(t.lastModifyTime).put(t.background).put(t.creator).put(t.creatTime)
                .put(t.visits.contains(u.id) ? 1 : 0).put(t.ups.contains(u.id) ? 1 : 0);
    }

    /** ref/api.md §0.8. */
    private static JSONObject topicObject(Topic t) throws Exception {
        return new JSONObject().put("background", t.background).put("creator", t.creator).put("creatTime", t.creatTime)
                .put("descripte", t.descripte).put("endTime", remaining(t)).put("nickname", t.nickname)
                .put("replyCount", t.replies.size()).put("topicType", t.topicType).put("upCount", t.ups.size())
                .put("id", t.id).put("lastModifyTime", t.lastModifyTime);
    }

    /** ref/api.md §0.9. */
    private static JSONArray replyArray(Reply r) {
        return new JSONArray().put(r.id()).put(r.msgType()).put(r.createAt()).put(r.topicId()).put(r.msg())
                .put(r.creator()).put(r.mask()).put(r.level()).put(r.replyTo()).put(r.replyMask());
    }

    /** Server time in ms, strictly rising, so a cursor never skips a change made in the same ms. */
    private long now() { return clock = Math.max(clock + 1, System.currentTimeMillis()); }

    // ---------------------------------------------------------------- 1.H misc

    Object feedbackCreate(Req q) throws Exception {
        User u = q.user();
        String msg = q.need("msg");
        feedback.add(u.id + ":" + msg);
        return state(OK);
    }

    Object isDebug(Req q) throws Exception { return state(debugDevices.contains(q.s("deviceId")) ? OK : NO_ROLE); }

    Object uploadFile(Req q) throws Exception {
        Upload f = q.files.get("upfile");
        if (f == null) return state(PARAM_ERROR);
        uploads.add(new Upload(q.s("deviceId"), f.fileName(), f.data()));
        return state(OK);
    }

    Object updateXml(Req q) throws Exception {
        String host = q.ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + getPort();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><update><version>" + xml(latestVersion)
                + "</version><description>" + xml(latestDescription) + "</description><path>https://" + xml(host)
                + "/api/apk/masks-" + xml(latestVersion) + ".apk</path></update>";
        return new Raw(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    /** GET apk/masks-<version>.apk, honouring "Range: bytes=N-" with 206. */
    Object apk(Req q, String name) throws Exception {
        if (!name.equals("masks-" + latestVersion + ".apk")) return new Raw(404, "text/plain", new byte[0], Map.of());
        String range = q.ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m == null || !m.find()) return new Raw(200, "application/vnd.android.package-archive", apk, Map.of());
        long from = Long.parseLong(m.group(1));
        if (from > apk.length) return new Raw(416, "text/plain", new byte[0], Map.of("Content-Range", "bytes */" + apk.length));
        return new Raw(206, "application/vnd.android.package-archive", Arrays.copyOfRange(apk, (int) from, apk.length),
                Map.of("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length));
    }

    // ---------------------------------------------------------------- 1.E bubbles

    /** A bubble thrown into the sky: its id, the thrower, the thrower's mask name, text and time. */
    public record Bubble(long id, long userId, String name, String msg, long time) {}

    private final List<Bubble> bubbles = new ArrayList<>();
    private long nextBubbleId = 2001;

    /** The bubbles thrown so far, oldest first. */
    public synchronized List<Bubble> bubbles() { return new ArrayList<>(bubbles); }

    /** Empties the sky. */
    public synchronized void clearBubbles() { bubbles.clear(); }

    Object saveBubble(Req q) throws Exception {
        User u = q.user();
        bubbles.add(new Bubble(nextBubbleId++, u.id, q.need("name"), q.need("message"), System.currentTimeMillis()));
        return state(OK);
    }

    /** A bubble thrown by another user, picked at random: [userId, name, msg, time, id]; [] when there is none. */
    Object getBubble(Req q) throws Exception {
        User u = q.user();
        List<Bubble> others = new ArrayList<>();
        for (Bubble b : bubbles) if (b.userId() != u.id) others.add(b);
        JSONArray a = new JSONArray();
        if (!others.isEmpty()) {
            Bubble b = others.get(rnd.nextInt(others.size()));
            a.put(b.userId()).put(b.name()).put(b.msg()).put(b.time()).put(b.id());
        }
        return state(OK).put("bubble", a);
    }

    Object getBubbleById(Req q) throws Exception {
        q.user();
        long id = q.num("id");
        for (Bubble b : bubbles) if (b.id() == id) return state(OK).put("msg", b.msg()).put("time", b.time());
        return state(PARAM_ERROR);
    }

    // ---------------------------------------------------------------- shared account logic

    private User newUser() {
        User u = new User(nextId++);
        users.put(u.id, u);
        return u;
    }

    private User byMobile(String m) {
        for (User u : users.values()) if (m != null && m.equals(u.mobile)) return u;
        return null;
    }

    /** A fresh session on deviceId: a new token (older ones stop working); the login answer. */
    private JSONObject signIn(User u, String deviceId) throws Exception {
        u.deviceId = deviceId;
        u.token = randomText(32);
        byToken.put(u.token, u.id);
        return new JSONObject().put("id", u.id).put("token", u.token).put("contacts", contacts(u));
    }

    /** The user's address book as the server knows it: mobile, userId (0 = not registered), state, name. */
    private JSONArray contacts(User u) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Entry> e : u.book.entrySet()) {
            long peer = registered(e.getKey());
            User p = users.get(peer);
            int state = (e.getValue().deleted ? 2 : 0) | (p != null && p.blocked.contains(u.id) ? 4 : 0);
            JSONObject c = new JSONObject().put("mobile", e.getKey()).put("userId", peer).put("state", state);
            if (e.getValue().name != null) c.put("name", e.getValue().name);
            a.put(c);
        }
        return a;
    }

    /** Phone number as digits only, without a leading 86 country code; null if none. */
    static String norm(String phone) {
        if (phone == null) return null;
        String d = phone.replaceAll("\\D", "");
        if (d.length() == 13 && d.startsWith("86")) d = d.substring(2);
        return d.isEmpty() ? null : d;
    }

    static boolean valid(String m) { return m != null && m.matches("1\\d{10}"); }

    private String randomText(int n) {
        String abc = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(rnd.nextInt(abc.length())));
        return b.toString();
    }

    private static JSONObject state(int s) throws Exception { return new JSONObject().put("state", s); }

    /** A server push over the XMPP stand-in, if one is joined. */
    void push(long toUserId, String subject, String body) {
        XmppServer x = xmpp;
        if (x != null) x.push(toUserId, subject, body);
    }

    // ---------------------------------------------------------------- transport

    private void on(String path, Handler h) { routes.put(path, h); }

    private void serve(HttpExchange ex) throws IOException {
        Object out;
        try {
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            Req q = new Req(ex);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), q.p);
            if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) multipart(body, ct, q);
            else form(new String(body, StandardCharsets.ISO_8859_1), q.p);
            Handler h = routes.get(path);
            synchronized (this) {
                if (h != null) out = h.handle(q);
                else if (path.startsWith("apk/")) out = apk(q, path.substring(4));
                else out = new Raw(404, "application/json", "{\"state\":99}".getBytes(StandardCharsets.US_ASCII), Map.of());
            }
        } catch (Fail f) {
            out = "{\"state\":" + f.state + "}";
        } catch (Exception e) {
            e.printStackTrace();
            out = "{\"state\":1}"; // sysError
        }
        Raw r = out instanceof Raw raw ? raw
                : new Raw(200, "application/json; charset=UTF-8", ascii(out.toString()).getBytes(StandardCharsets.US_ASCII), Map.of());
        r.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Content-Type", r.type());
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status(), r.data().length == 0 || head ? -1 : r.data().length);
        try (OutputStream os = ex.getResponseBody()) { if (!head) os.write(r.data()); }
    }

    /** key=value&...; a bare word is a key with an empty value. Values are URL-decoded as UTF-8. */
    private static void form(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            into.putIfAbsent(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // a raw '%' the client did not encode
            return s.replace('+', ' ');
        }
    }

    private static void multipart(byte[] body, String contentType, Req q) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // CRLF before the delimiter
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) q.files.put(name.group(1), new Upload(null, file.group(1), data));
                else q.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** JSON text with non-ASCII as \\uXXXX, so the client's default-charset read can't garble it. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x80) b.append(c); else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private static String xml(String s) {
        StringBuilder b = new StringBuilder();
        s.codePoints().forEach(c -> {
            if (c == '<') b.append("&lt;"); else if (c == '>') b.append("&gt;"); else if (c == '&') b.append("&amp;");
            else if (c >= 0x80) b.append("&#").append(c).append(';'); else b.append((char) c);
        });
        return b.toString();
    }

    /** Bytes served as the APK: a small zip naming the version (nothing here installs it). */
    private static byte[] placeholderApk(String version) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(bo)) {
                z.putNextEntry(new ZipEntry("version.txt"));
                z.write(version.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            return bo.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
