/*
 * Holds the server result codes and the numeric message types shared with the client. ST pairs
 * each result code with a description and turns it into JSON with "state" and "description" keys,
 * optionally with a "result" payload. getST maps a received number back to a constant. TipMsgType
 * and MsgType only pair a type number with a label.
 */
package me.ixvera.masks.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器端常量和相关定义
 * 
 * @see ST 返回码
 * @see TipMsgType 提示消息类型
 * @see MsgType 普通消息类型
 */
public class Constant {

    /**
     * 服务器处理结果的状态标示</br>
     */
    public static enum ST {
        /**
         * getST returns the first constant in declaration order whose number matches. So 100200
         * resolves to userIsBlockUser, and 100000 resolves to userRegistExist, not to the later
         * constants that share those numbers.
         */
        unknow(-1, "未知状态"),
        ok(0, ""),
        sysError(1, "系统错误"),
        netError(2, "网络错误"),
        tokenLost(3, "缺少参数token"),
        tokenError(4, "缺少参数token"),
        paramError(5, "参数错误"),
        belongError(6, "数据所属错误"),
        smsGetwayError(7, "短信网关不可用"),
        userNotLogin(8, "用户未登录"),
        norole(10, "没有权限"),
        unknowError(99, "未知错误"),
        userRegistExist(100000, "用户已注册"),
        userNotExist(100001, "用户不存在"),
        userRegMobError(100002, "手机号不正确"),
        userUnregist(100100, "用户未注册"),
        userForgetTooMany(100101, "发送密码次数太多"),
        userRegistVerfyError(100102, "校验码错误"),
        userIsBlockUser(100200, "用户已存在于黑名单"),
        userSmsSendMax(100200, "下发短信太多"),
        SmsSendDefeated(100400, "发送短信失败"),
        loginWrongPassword(100110, "密码错误"),
        groupNameNotAvailable(110011, "圈子名称已被使用"),
        contactNotExist(200000, "联系人不存在"),
        activateSMSFailed(111111, "激活失败"),
        roomExist(300000, "圈子已存在"),
        roomNotExist(300001, "圈子不存在"),
        roomCreateNotAllowed(300002, "只能注册1个圈子"),
        roomCreateException(300003, "创建圈子失败"),
        creatRoomTooMore(100000, "创建房间太频繁"),
        XMPPError(400000, "聊天服务器异常");
        /**
         * These fields are public and can be changed on the shared enum constants. A change
         * through the setters or by direct assignment is seen by every later lookup and JSON call
         * in the process.
         */
        public int state;
        public String description;

        private ST(int state, String description) {
            this.state = state;
            this.description = description;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Produces the same two keys as getJsonObject(), but as a string built by hand with state
         * first. For ok it yields {"state":0,"description":""}.
         */
        public String toJson() {
            return "{\"state\":" + this.state + ",\"description\":\"" + this.description + "\"}";
        }

        /**
         * Scans values() in order. A number that matches no constant, such as 42, yields unknow
         * rather than null.
         */
        public static ST getST(int st) {
            for (ST e : ST.values()) {
                if (e.state == st) {
                    return e;
                }
            }
            return unknow;
        }

        /**
         * Starts from the two-key object built below and adds the payload under "result". If put
         * throws a JSONException, it is printed and the object is returned without the payload.
         */
        public JSONObject getJsonObject(Object result) {
            JSONObject json = getJsonObject();
            try {
                json.put("result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        public JSONObject getJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("description", this.description);
                json.put("state", this.state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * 客户端显示的本地提示消息类型
     */
    public static enum TipMsgType {
        /**
         * Local tip types use negative numbers, while MsgType uses 0 and 101 to 105, so a type
         * number alone tells the two sets apart.
         */
        topicReply(-1, "话题有新回复"),
        topicCreate(-2, "创建新话题"),
        topicDecipher(-3, "话题解密");
        public int type;
        public String description;

        private TipMsgType(int type, String description) {
            this.type = type;
            this.description = description;
        }
    }

    /**
     * 客户端发送的服务器消息类型
     */
    public static enum MsgType {
        word(0, "普通文字消息"),
        topicReply(101, "话题有新回复"),
        topicCreate(102, "创建新话题"),
        topicDecipher(103, "话题解密"),
        topicDelete(104, "话题删除"),
        topicUp(105, "话题点赞");
        public int type;
        public String description;

        private MsgType(int type, String description) {
            this.type = type;
            this.description = description;
        }
    }

}
