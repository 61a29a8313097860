/*
 * Synchronises a charm board with a server over HTTP and mirrors it into local tables: contacts
 * with up and message counts, board messages (CharmMsg) and ups (UpUser). getCharmInfo is the
 * polling entry point: it throttles itself, downloads everything after Globals.lastDownCharmTime,
 * and parseInfo fans the reply out to contact, block, message, up and visibility handlers before
 * storing the new time. The upload calls reconcile a locally created row, found by mobile and
 * time, with the server's id. Static state is shared across calls: the throttle time, the
 * refreshList flag that getCharmInfo returns, and ishaveme. Changes are announced on Consts.BUS.
 */
package me.ixvera.masks.api;

import java.net.URLEncoder;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.daos.CharmMsgDAO;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.daos.UpUserDAO;
import me.ixvera.masks.data.CharmMsg;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.UpUser;
import me.ixvera.masks.event.CharmListRefreshEvent;
import me.ixvera.masks.event.CharmListWarnEvent;
import me.ixvera.masks.event.CharmMsgListRefreshEvent;
import me.ixvera.masks.event.MLUnreadChangeEvent;
import me.ixvera.masks.event.UpuserEvent;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharmAPI {
    private final static Logger log = LogHelper.getLogger(CharmAPI.class);

    /**
     * Raised by arrayToContact when it creates a contact or a count grows; reset by each
     * getCharmInfo call that passes the throttle, then returned by it.
     */
    static boolean refreshList = false;
    /**
     * Wall-clock time of the last getCharmInfo call that passed the 50-second throttle; the
     * initial 0 lets the first call through.
     */
    private static long getCharmInfoTime = 0;
    /**
     * Once true, parseInfo stops calling isHaveMe; isHaveMe sets it true on both of its paths.
     */
    private static boolean ishaveme = false;

    /**
     * 和服务器端同步是否上传了人品榜
     */
    public static void uploadUpInfo(String mobile,long time){
        try {
            // Only the mobile is sent; time serves solely to find the pending local row through
            // UpUserDAO.findUpUserForHttp.
            StringBuffer param = new StringBuffer();
            param.append("mobile").append("=").append(mobile);

            String reslut = HttpUtil.post("charm/upUser.json", param.toString(), true);
            JSONObject jso = new JSONObject(reslut);
            if(jso!=null){
                // State 0 means the server accepted the up and returned its id, mask name and
                // time. The pending local row is updated, or a new row is created for the current
                // user; sendOk becomes 0 either way.
                if(jso.getInt("state")==0){//该用户虚拟名信息
                    String maskname = jso.getString("maskname");
                    long msgId = jso.getLong("upId");
                    long creatAt = jso.getLong("time");
                    UpUser upUser = UpUserDAO.findUpUserForHttp(mobile, time);
                    if (upUser != null) {
                        upUser.upMobile = mobile;
                        upUser.msgId = msgId;
                        upUser.userMaskName = maskname;
                        upUser.creatAt = creatAt;
                        upUser.sendOk = 0;
                        DAOBase.update(upUser);
                    }else{
                        upUser = new UpUser();
                        upUser.upMobile = mobile;
                        upUser.userId = Globals.userId;
                        upUser.msgId = msgId;
                        upUser.userMaskName = maskname;
                        upUser.creatAt = creatAt;
                        upUser.sendOk = 0;
                        DAOBase.create(upUser);
                    }
                    //刷新顶人ui
                    Consts.BUS.post(new UpuserEvent(upUser));
                }else if(jso.getInt("state")==1){//已经有其他人顶过它
                    // State 1 means someone already upped this number. If the server's earlier up
                    // is already stored under its msgId, the pending row is a duplicate and is
                    // deleted; otherwise the pending row takes on the earlier up's id, name and
                    // time.
                    if (jso.has("beforeupUser")) {
                        JSONObject upUserjso = jso.getJSONObject("beforeupUser");
                        UpUser upUser = UpUserDAO.findUpUserForHttp(mobile, time);
                        UpUser beforeUpUser = UpUserDAO.findUpUserByMsgId(upUserjso.getLong("id"));
                        //upuser服务器返回的和本地存的upuser都存在，则删除http:upuser
                        if (beforeUpUser != null && upUser != null) {
                            SqliteArguments arguments = SqliteArguments.getDefaultArguments();
                            arguments.setSelection("id=?");
                            arguments.setSelectionArgs(""+upUser.id);
                            DAOBase.delete(UpUser.class,arguments);
                        } else if (upUser != null) {
                            upUser.upMobile = mobile;
                            upUser.userId = Globals.userId;
                            upUser.msgId = upUserjso.getLong("id");
                            upUser.userMaskName = upUserjso.getString("userMaskName");
                            upUser.creatAt = upUserjso.getLong("creatAt");
                            upUser.sendOk = 0;
                            DAOBase.update(upUser);
                        }
                        // Posted whichever branch ran, carrying the pending row as it was looked
                        // up. Any state other than 0 or 1 changes nothing.
                        Consts.BUS.post(new UpuserEvent(upUser));
                    }
                }
            }
        }catch(Exception e){
            // Network and JSON failures are printed and swallowed, so callers get no signal that
            // anything failed.
            e.printStackTrace();
        }
    }

    /**
     * 录入人品留言
     */
    public static void saveLiuyan(String mobile, String msg, String replayMaskName,long replyId,int type,String createMaskName,long time){
        try {
            log.info("人品榜上传留言：："+msg);
            StringBuffer param = new StringBuffer();
            // The message and mask names are URL-encoded as UTF-8, while the mobile and replyId
            // are appended as they are. Reply fields go out only when type is 1, and
            // createMaskName only when it is non-blank.
            param.append("mobile").append("=").append(mobile);
            param.append("&msg").append("=").append(URLEncoder.encode(msg, "utf-8"));
            if (type == 1) {
                param.append("&replyMaskName").append("=").append(URLEncoder.encode(replayMaskName, "utf-8"));
                param.append("&replyId").append("=").append(replyId);
                if(createMaskName!=null&&createMaskName.trim().length()>0){
                    param.append("&createMaskName").append("=").append(URLEncoder.encode(createMaskName, "utf-8"));
                }
            }
            String reslut = HttpUtil.post("charm/saveCharmMsg.json", param.toString(), true);
            // A null reply skips saveResult, so no row is written and no refresh event is posted.
            if(reslut!=null){
                JSONObject jso = new JSONObject(reslut);
                saveResult(jso, mobile, msg, replayMaskName, replyId, type, time);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Follows the same find-or-update pattern as uploadUpInfo: the row matched by mobile and time
     * gets the server id and timestamps, otherwise a new row is built. Exceptions are printed,
     * and a malformed reply posts no refresh event.
     */
    public static void saveResult(JSONObject jo, String mobile, String msg, String replyMaskName, long replyUserId, int type, long time) {
        try {
            // A reply without a result object throws here, before any lookup, so nothing is
            // stored.
            JSONObject jsonObject = jo.getJSONObject("result");
            CharmMsg charmMsg = CharmMsgDAO.findForSave(mobile,time);
            if (charmMsg != null) {
                charmMsg.createMaskName = jsonObject.getString("createMaskName");
                charmMsg.creatAt = jsonObject.getLong("creatAt");
                charmMsg.msgId = jsonObject.getLong("id");
                charmMsg.sendOk = 0;
                DAOBase.update(charmMsg);
            } else {
                charmMsg = new CharmMsg();
                charmMsg.mobile = mobile;
                charmMsg.creator = Globals.userId;
                charmMsg.createMaskName = jsonObject.getString("createMaskName");
                charmMsg.type = type;
                charmMsg.replyId = replyUserId;
                charmMsg.replyMaskName = replyMaskName;
                charmMsg.creatAt = jsonObject.getLong("creatAt");
                charmMsg.msgId = jsonObject.getLong("id");
                charmMsg.msg = msg;
                DAOBase.create(charmMsg);
            }
            //刷新留言list
            Consts.BUS.post(new CharmMsgListRefreshEvent(charmMsg.mobile));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取人品榜信息
     */
    public static synchronized Boolean getCharmInfo(){
        // Calls made less than 50 seconds after the last accepted one return false without any
        // network work; for example, a call 30 s later returns false and one 50 s later proceeds.
        // synchronized keeps two threads from passing this check together.
        if (System.currentTimeMillis() - getCharmInfoTime < 50 * 1000  )
            return false;
        // The time is stamped before the request, so an offline or failed attempt still holds off
        // further calls for 50 seconds.
        getCharmInfoTime = System.currentTimeMillis();
        refreshList=false;
        // A cursor of 0 means no download has completed yet, so messages and ups from that first
        // download are not marked unread.
        final boolean isUnread = Globals.lastDownCharmTime != 0;
        if(NetUtil.networkCheck()){
            try {
                StringBuffer param = new StringBuffer();
                param.append("time").append("=").append(Globals.lastDownCharmTime);

                final String result = HttpUtil.post("charm/list.json", param.toString(), true);
                // Parsed here, so the value returned below tells whether this download raised a
                // contact's ups or messages.
                parseInfo(new JSONObject(result), isUnread);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            log.error("网络不可用.");
        }
        // True only if arrayToContact raised refreshList during this call; offline and failed
        // requests return false.
        return refreshList;
    }

    private static void parseInfo(JSONObject jso, boolean isUnread) {
        try {
            // Any state other than 0 skips all processing, but the two events at the end are still
            // posted.
            if(jso!=null && jso.getInt("state")==0){

                if (jso.has("result")) {
                    JSONArray array = jso.getJSONArray("result");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            //在服务器获取人品榜信息耗时的过程中，用户已经点了登出按钮
                            if(!Globals.isLogin()){
                                return ;
                            }
                            final JSONArray contactArray = array.getJSONArray(i);
                            arrayToContact(contactArray);
                        }
                        // Posted once, after every contact row is updated, and it carries the raw
                        // array.
                        Consts.BUS.post(new CharmListRefreshEvent(array));
                    }
                }
                // Read before the message and up sections because they compare each item's creatAt
                // against it to decide unread state; a missing key throws and abandons everything
                // after it.
                final long lastTime = jso.getLong("lastTime");
                if (jso.has("block")) {//被拉黑的号码，把对应联系人标记为已拉黑
                    JSONArray blockarray = jso.getJSONArray("block");
                    if (blockarray != null && blockarray.length() > 0) {
                        for (int i = 0; i < blockarray.length(); i++) {
                            // Each entry is cast to String; an entry of any other type throws and
                            // ends the parse through the outer catch.
                            parseBlock((String) blockarray.get(i));
                        }
                    }
                }
                if (jso.has("liuyan")) {
                    JSONArray liuyanarray = jso.getJSONArray("liuyan");
                    if (liuyanarray != null&&liuyanarray.length()>0) {
                        for (int i = 0; i < liuyanarray.length(); i++) {
                            final JSONObject charmMsg = liuyanarray.getJSONObject(i);
                            JSONObjectToCharmMsg(charmMsg, isUnread, lastTime);
                        }
                    }
                }
                if (jso.has("upuser")) {
                    JSONArray upuserarray = jso.getJSONArray("upuser");
                    if (upuserarray != null&&upuserarray.length()>0) {
                        for (int i = 0; i < upuserarray.length(); i++) {
                            final JSONObject upUserjso = upuserarray.getJSONObject(i);
                            JSONObjectToUpUser(upUserjso, isUnread,lastTime);
                        }
                    }
                }
                // This section has no null or empty check of its own; an empty array simply skips
                // the loop.
                if(jso.has("visibile")){
                    final JSONArray visibilearray = jso.getJSONArray("visibile");
                    for (int i = 0;i < visibilearray.length();i++){
                        final JSONArray contactArray = visibilearray.getJSONArray(i);
                        arrayToContact_Visibile(contactArray);
                    }
                }

                if(!ishaveme&&Globals.mobile!=null){
                    isHaveMe();
                }
                // thisTime becomes the cursor for the next download and is saved with Globals only
                // after every section ran without an exception; otherwise the old cursor stays and
                // the same range is fetched again.
                Globals.lastDownCharmTime = jso.getLong("thisTime");
                DAOBase.saveAll(Globals.class);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // These posts sit outside the try, so they fire on success, on a non-zero state and after
        // exceptions, but not after the logout return.
        Consts.BUS.post(new MLUnreadChangeEvent());
        Consts.BUS.post(new CharmListWarnEvent());
    }

    /**
     * 自己也顶自己，这里把自己也加到人品榜中
     */
    public static void isHaveMe(){
        // When no contact has the user's own phone, one is created with a fixed label, sortLetters
        // "1" and zero counts.
        Contact contact = ContactDAO.findByPhone(Globals.mobile);
        if(contact!=null){
            ishaveme = true;
        }else{
            ishaveme = true;
            contact = new Contact();
            contact.name="我";
            contact.phone = Globals.mobile;
            contact.sortLetters = "1";
            contact.upnum=0;
            contact.msgnum=0;
            DAOBase.create(contact);
        }

    }

    private static void parseBlock(String mobile) throws JSONException {
                        // The mobile is trimmed before lookup, and numbers with no matching
                        // contact are ignored.
                        Contact contact = ContactDAO.findByPhone(mobile.trim());
                        if (contact != null) {
                            contact.isBlock = 1;
                            DAOBase.update(contact);
                        }
    }

    private static  void arrayToContact(JSONArray array)throws JSONException{
        // Each entry is a positional array of [mobile, upnum, msgnum, uptime].
        String mobile = array.getString(0);
        int upnum = array.getInt(1);
        int msgnum = array.getInt(2);
        long uptime = array.getLong(3);

        Contact contact = ContactDAO.findByPhone(mobile);
        // A missing contact is created only for the user's own number; other unknown numbers are
        // dropped.
        if(contact==null && Globals.mobile!=null && mobile.equals(Globals.mobile)){
            contact = new Contact();
            contact.name="我";
            contact.phone = mobile.trim();
            contact.sortLetters = "1";
            contact.upnum=upnum;
            contact.msgnum=msgnum;
            contact.uptime=uptime;
            DAOBase.create(contact);
            refreshList =true;
        }else if(contact!=null){
            // 有人顶/有留言
            if (contact.upnum<upnum||contact.msgnum<msgnum) {
                refreshList =true;
            }
            contact.upnum=upnum;
            contact.msgnum=msgnum;
            contact.uptime=uptime;
            DAOBase.update(contact);
        }
    }

    private static void JSONObjectToCharmMsg(JSONObject json, boolean isUnread,long lastTime)throws JSONException{
        long msgId = json.getLong("id");
        // Messages already stored under this server id are skipped entirely, so a changed isDelete
        // on a known message is not applied here.
        CharmMsg charmMsg = CharmMsgDAO.findByMsgId(msgId);
        if (charmMsg == null) {
            charmMsg = new CharmMsg();
            charmMsg.mobile = json.getString("mobile");
            charmMsg.creator = json.getLong("creator");
            charmMsg.createMaskName = json.getString("createMaskName");
            charmMsg.type = json.getInt("type");
            charmMsg.replyId = json.getLong("replyId");
            charmMsg.replyMaskName = json.getString("replyMaskName");
            charmMsg.creatAt = json.getLong("creatAt");
            charmMsg.msgId = json.getLong("id");
            charmMsg.isDelete = json.getInt("isDelete");
            charmMsg.msg=json.getString("msg");
            DAOBase.create(charmMsg);
            // A new message flags its board unread only after a first download, only when it is
            // newer than lastTime, and only when it replies to the user or was left on the user's
            // number by someone else. For example, with lastTime 1000, creatAt 1200 and replyId
            // equal to Globals.userId, the contact for charmMsg.mobile is flagged.
            if (isUnread && charmMsg.creatAt > lastTime  && (charmMsg.replyId == Globals.userId
                    ||(Globals.mobile != null && charmMsg.mobile.equals(Globals.mobile) && charmMsg.creator != Globals.userId))) {//给自己的留言
                Contact contact = ContactDAO.findByPhone(charmMsg.mobile);
                // unreadMsgnum is used here as a 0/1 flag; a non-zero value is left as it is.
                if(contact!=null&&contact.unreadMsgnum==0){
                    contact.unreadMsgnum=1;
                    DAOBase.update(contact);
                }
            }
        }
    }

    /**
     * 设置是否允许留言
     */
    public static JSONObject setVisible(int visibile){
        // Returns the server's reply, or null on any failure.
        JSONObject jso = null;
        try {
            StringBuffer param = new StringBuffer();
            param.append("state").append("=").append(visibile);

            String reslut = HttpUtil.post("charm/setVisible.json", param.toString(), true);
            jso = new JSONObject(reslut);
            // The global setting is updated and saved only when the post returned parseable JSON.
            Globals.msgVisibile = visibile;
            DAOBase.saveAll(Globals.class);
        }catch(Exception e){
            e.printStackTrace();
        }
        return jso;
    }

    private static void arrayToContact_Visibile(JSONArray array)throws JSONException{
        // Each entry is a positional array of [mobile, visibility flag, modify time].
        String mobile = array.getString(0);
        int visibile = array.getInt(1);//0允许留言，1禁止留言
        long visibileModifyTime = array.getLong(2);//禁止留言操作设置时间

        // The user's own number also drives the global setting, which is saved only when it
        // changed.
        if(Globals.mobile!=null&&mobile.equals(Globals.mobile)){
            if(visibile!=Globals.msgVisibile ){//禁止留言状态变化
                Globals.msgVisibile = visibile;
                DAOBase.saveAll(Globals.class);
            }
        }

        Contact contact = ContactDAO.findByPhone(mobile.trim());
        if(contact!=null){
            contact.visibile = visibile;
            contact.visibileModifyTime =visibileModifyTime;
            DAOBase.update(contact);
        }
    }


    /**
     * 删除留言，isBlock是否拉黑
     */
    public static JSONObject deleteMsg(long msgId,boolean isBlock) {
        JSONObject jso = null;
        try {
            StringBuffer param = new StringBuffer();
            param.append("msgId").append("=").append(msgId);
            // isBlock is sent as the literal true or false; no local rows are touched, and the
            // reply or null is returned.
            param.append("&isBlock").append("=").append(isBlock);
            String reslut = HttpUtil.post("charm/deleteMsg.json", param.toString(), true);
            jso = new JSONObject(reslut);
        }catch(Exception e){
            e.printStackTrace();
        }
        return jso;
    }

    private static void JSONObjectToUpUser(JSONObject jso,boolean isUnread,long lastTime)throws JSONException{
        long msgId = jso.getLong("id");
        // Ups already stored under this server id are skipped.
        UpUser upUser = UpUserDAO.findUpUserByMsgId(msgId);
        if (upUser == null) {
            upUser = new UpUser();
            upUser.msgId = msgId;
            upUser.upMobile = jso.getString("upMobile");
            upUser.creatAt = jso.getLong("creatAt");
            upUser.userId = jso.getLong("userId");
            upUser.userMaskName = jso.getString("userMaskName");
            DAOBase.createOrUpdate(upUser);
            // Only ups of the user's own number by another user, newer than lastTime and after a
            // first download, flag unread, and the flag goes on the user's own contact row.
            if (isUnread && upUser.creatAt > lastTime && (Globals.mobile != null
                    && upUser.upMobile.equals(Globals.mobile) && upUser.userId != Globals.userId)) {

                Contact contact = ContactDAO.findByPhone(Globals.mobile);
                if(contact!=null&&contact.unreadMsgnum==0){
                    contact.unreadMsgnum=1;
                    DAOBase.update(contact);
                }
            }
        }
    }
}
